/*
 * Static client for the coupon API, built on ApiService's GET helper. Coupon lookups parse the
 * response body into CouponInfoDto objects through ApiParser. The register, release, shop-log,
 * install and call-log requests build a query URL by hand and go through execute, which reads the
 * body as a plain integer status. Those wrapper methods catch every Throwable and fall back to
 * ApiService.SC_ERROR, so callers see network, HTTP and parse failures as a single code.
 */
package jp.co.albelio.android.coupon.service;

import android.net.Uri;

import java.io.IOException;
import java.util.List;

import jp.co.albelio.android.coupon.config.ApplicationConfig;
import jp.co.albelio.android.coupon.dto.CouponInfoDto;
import jp.co.albelio.android.coupon.parser.ApiParser;
import jp.co.albelio.android.coupon.util.CouponUtils;
import jp.co.albelio.android.coupon.util.LogUtil;
import jp.co.albelio.android.coupon.util.StringUtils;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParserException;

public class ApiCouponService extends ApiService {

    /**
     * Registration modes for registCoupon; only REGIST_TYPE_RELEASE changes the request, by adding
     * release=1.
     */
    public static int REGIST_TYPE_GET = 1;
    public static int REGIST_TYPE_RELEASE = 2;

	public static List<CouponInfoDto> getCouponList(String url) throws ClientProtocolException, IOException, IllegalStateException, XmlPullParserException, IllegalArgumentException, IllegalAccessException, SecurityException, NoSuchFieldException {
		String userAgent = "Android/HISCoupon 1.0";
		HttpResponse response = getApiResponse(url, userAgent);
		List<CouponInfoDto> couponList = null;
        // A null response or any status other than 200 yields null rather than an empty list.
        if(response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			couponList = ApiParser.parseCoupon(response);
			// Local start and expiry dates are filled in on the parsed objects before the list is
			// returned.
			couponList = resetCouponTime(couponList);
		}

		return couponList;
	}

	public static int execute(String url) throws Throwable {
		int ret = SC_ERROR;

        String userAgent = "Android/HISCoupon 1.0";
        HttpResponse httpResponse = getApiResponse(url, userAgent);
        // The whole body must be an integer: a body of "0" gives 0, which is SC_OK. Text with
        // other characters makes Integer.parseInt throw NumberFormatException, and a non-200
        // status leaves SC_ERROR.
        if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            byte[] bArray = EntityUtils.toByteArray(httpResponse.getEntity());
            String response = new String( bArray);
            ret = Integer.parseInt(response);
        }

		return ret;
	}

	/**
	 * クーポンを登録
	 */
	public static int registCoupon(CouponInfoDto couponInfo, int registType, String deviceId, String campaignCode) {
		int ret = ApiService.SC_ERROR;

		StringBuilder sb = new StringBuilder();
		// Values are appended without encoding, giving for example
		// <regist-url>?shop=12&coupon=34&deviceId=abc; the campaign code is added only when it is
		// non-empty.
		sb.append(ApplicationConfig.getCouponRegistUrl()).append("?");
		sb.append(PRM_SHOP).append("=").append(couponInfo.id);
		sb.append("&").append(PRM_COUPON).append("=").append(couponInfo.couponId);
		sb.append("&").append(PRM_DEVICE_ID).append("=").append(deviceId);
		if(StringUtils.isEmpty(campaignCode) == false) {
			sb.append("&").append(PRM_CAMPAIGN_CODE).append("=").append(campaignCode);
		}
		if(registType == REGIST_TYPE_RELEASE) {
			sb.append("&release=1");
		}
		
		try {
			ret = execute(sb.toString());
		} catch (Throwable e) { }
		return ret;
	}
	
	/**
	 * クーポン取得
	 * @param shopId
	 */
	public static CouponInfoDto getCopuon(String shopId) {
		String url = Uri.parse(ApplicationConfig.getCouponApiUrl())
			.buildUpon().appendQueryParameter("shopid", shopId)
			.build().toString();

		try {
			String userAgent = "Android/HISCoupon 1.0";
			HttpResponse response = getApiResponse(url, userAgent);
			List<CouponInfoDto> couponList = ApiParser.parseCoupon(response);
			// Exactly one coupon is required. An empty list or several matches return null, as
			// does any exception, which is only logged.
			if(couponList != null && couponList.size() == 1) {
				return couponList.get(0);
			}
		} catch(Exception e) {
			LogUtil.e(e);
		}

		return null;
	}

    /**
     * クーポン取得(指定のlangIdのクーポン情報)
     * @param shopId
     * @param languageId
     */
    public static CouponInfoDto getCopuon(String shopId, String languageId) {
        String url = Uri.parse(ApplicationConfig.getCouponApiUrl())
                .buildUpon().appendQueryParameter("shopid", shopId)
                .build().toString();

        try {
            String userAgent = "Android/HISCoupon 1.0";
            // Same request as the single-argument overload, except that lang is set to languageId
            // instead of the device locale code.
            HttpResponse response = getApiResponse(url, userAgent, languageId);
            List<CouponInfoDto> couponList = ApiParser.parseCoupon(response);
            if(couponList != null && couponList.size() == 1) {
                return couponList.get(0);
            }
        } catch(Exception e) {
            LogUtil.e(e);
        }

        return null;
    }
    
    public static int logShopDetail(CouponInfoDto couponInfo) {
		int ret = ApiService.SC_ERROR;

		StringBuilder sb = new StringBuilder();
		sb.append(ApplicationConfig.getShopLogApiUrl()).append("?");
		sb.append(PRM_SHOP).append("=").append(couponInfo.id);
		sb.append("&").append(PRM_COUPON).append("=").append(couponInfo.couponId);
		
		try {
			ret = execute(sb.toString()); 
		} catch (Throwable e) { }
		return ret;
    }

	/**
	 * Reports the device to the install endpoint, adding the campaign code when it is non-empty,
	 * and returns the integer result or SC_ERROR.
	 */
	public static int deviceInstall(String deviceId, String deviceType, String campaignCode) {
		int ret = ApiService.SC_ERROR;

		StringBuilder sb = new StringBuilder();
		sb.append(ApplicationConfig.registDeviceInstallApiUrl()).append("?");
		sb.append(PRM_DEVICE_ID).append("=").append(deviceId);
		sb.append("&").append(PRM_DEVICE_TYPE).append("=").append(deviceType);
		if(StringUtils.isEmpty(campaignCode) == false) {
			sb.append("&").append(PRM_CAMPAIGN_CODE).append("=").append(campaignCode);
		}
		
		try {
			ret = execute(sb.toString()); 
		} catch (Throwable e) { }
		return ret;
	}
	
	private static List<CouponInfoDto> resetCouponTime(List<CouponInfoDto> couponList) {
		// Mutates each coupon in place and returns the same list. Each derived date is computed
		// from the remaining or preparation time against receivedTime, and is set only when that
		// source field is non-empty.
		for(CouponInfoDto coupon : couponList) {
			if(StringUtils.isNotEmpty(coupon.couponRemainTime)) {
				coupon.localExpireDate = CouponUtils.getCaluclatedDate(coupon.couponRemainTime, coupon.receivedTime);
			}
			if(StringUtils.isNotEmpty(coupon.couponPrepareTime)) {
				coupon.localStartDate = CouponUtils.getCaluclatedDate(coupon.couponPrepareTime, coupon.receivedTime);
			}
		}
		return couponList;
	}

	public static int registCouponCall(String deviceId, String couponId, String shopId, String tel) {
		int ret = ApiService.SC_ERROR;

		StringBuilder sb = new StringBuilder();
		sb.append(ApplicationConfig.getCouponCallApiUrl()).append("?");
		sb.append(PRM_DEVICE_ID).append("=").append(deviceId);
		sb.append("&").append(PRM_COUPON_ID).append("=").append(couponId);
		sb.append("&").append(PRM_SHOP_ID).append("=").append(shopId);
		// Only the phone number is percent-encoded here; the device, coupon and shop ids go in as
		// given.
		sb.append("&").append(PRM_TEL).append("=").append(Uri.encode(tel));

		try {
			ret = execute(sb.toString());
		} catch (Throwable e) { }
		return ret;
	}
}
