/*
 * Saves a coupon straight into the coupons table from toCouponSaveValues, then reads it back three
 * ways: by row id, by couponId and in the saved list. A field that was set comes back as set, and
 * an unset name comes back null, so the columns that saving and reading use must line up.
 */
package jp.co.albelio.android.coupon.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import jp.co.albelio.android.coupon.AppTestBase;
import jp.co.albelio.android.coupon.dto.CouponInfoDto;

public class DbHelperTest extends AppTestBase {

	@Test
	public void savedCouponReadsBackWithEveryField() {
		CouponInfoDto coupon = new CouponInfoDto();
		coupon.id = "1000001";
		coupon.couponId = "1000001001";
		coupon.couponCode = "ABC123";
		coupon.externalLinkUrl5 = "https://grill.example/5";
		long row = app().database.insert("coupons", null, coupon.toCouponSaveValues());

		CouponInfoDto read = app().getCouponByPrimaryKey(row);
		assertEquals("ABC123", read.couponCode);
		assertEquals("https://grill.example/5", read.externalLinkUrl5);
		assertNull(read.name);
		assertEquals(1, app().getSavedCoupons().size());
		assertEquals("1000001", app().getCouponByCouponId("1000001001").id);
	}
}
