/*
 * Tests the API services and the XML parser against the test server and one hand-built response.
 * They cover a coupon search over a rectangle, a single shop, the category and area lists, a parse
 * failure on an element the parser does not know, and the call-log task.
 */
package jp.co.albelio.android.coupon.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.apache.http.HttpVersion;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.junit.Test;

import java.util.List;

import jp.co.albelio.android.coupon.AppTestBase;
import jp.co.albelio.android.coupon.config.ApplicationConfig;
import jp.co.albelio.android.coupon.dto.ApiAreaDto;
import jp.co.albelio.android.coupon.dto.ApiCategoryDto;
import jp.co.albelio.android.coupon.dto.CouponInfoDto;
import jp.co.albelio.android.coupon.parser.ApiParser;
import jp.co.albelio.android.coupon.task.CouponCallTask;

public class ApiCouponServiceTest extends AppTestBase {

	@Test
	public void parsesTheCouponListOfARectangle() throws Exception {
		long before = System.currentTimeMillis();
		List<CouponInfoDto> coupons = ApiCouponService.getCouponList(ApplicationConfig.getCouponApiUrl()
				+ "?north=35.7&south=35.68&east=139.71&west=139.69&categories=100_200");
		assertEquals(2, coupons.size());
		CouponInfoDto grill = coupons.get(0);
		assertEquals("1000001", grill.id);
		assertEquals("1000001001", grill.couponId);
		// getLatitude returns millionths of a degree, so 35.6901 becomes 35690100.
		assertEquals(35690100, grill.getLatitude());
		// receivedTime is stamped with the current time in milliseconds while parsing, so it is no
		// earlier than "before".
		assertTrue(Long.parseLong(grill.receivedTime) >= before);
		// The time sale's remaining seconds become a local expiry.
		assertNotNull(coupons.get(1).localExpireDate);
		// Only a time-sale coupon gets a local expiry; a normal coupon's stays null.
		assertNull(grill.localExpireDate);
	}

	@Test
	public void getsOneShopAndListsAndFailsOnAnUnknownElement() throws Exception {
		assertEquals("難波たこ焼き本舗", ApiCouponService.getCopuon("2000001").name);
		// An unknown shop yields null rather than an exception.
		assertNull(ApiCouponService.getCopuon("9999999"));
		List<ApiCategoryDto> categories = ApiCategoryService.getCategoryList(ApplicationConfig.getCategoryApiUrl());
		assertEquals("000", categories.get(0).id);
		BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
		// The "color" element has no matching field, so parsing throws NoSuchFieldException.
		response.setEntity(new StringEntity("<coupons><coupon><id>1</id><color>red</color></coupon></coupons>", "UTF-8"));
		try {
			ApiParser.parseCoupon(response);
			fail();
		} catch (NoSuchFieldException expected) {
		}
		List<ApiAreaDto> areas = ApiAreaService.getAreaList(ApplicationConfig.getAreaApiUrl());
		// The area's latitude stays a string, with six decimals.
		assertEquals("34.666000", areas.get(1).lat);
	}

	@Test
	public void callLogReachesTheServerWithShopAndCouponIds() throws Exception {
		// Both callers pass device id, shop id, coupon id and phone, in that order.
		int result = new CouponCallTask().execute("device1", "1000001", "1000001001", "03-1234-5678").get();
		// The task returns 0 when the server accepts the log.
		assertEquals(0, result);
		assertEquals("1000001", server.requests("/api/couponCall").get(0).params.get("shopId"));
		assertEquals("1000001001", server.requests("/api/couponCall").get(0).params.get("couponId"));
	}
}
