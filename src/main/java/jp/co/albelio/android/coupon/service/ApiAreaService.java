/*
 * Requests the area list from the given URL and parses the reply into area records only on HTTP
 * 200.
 */
package jp.co.albelio.android.coupon.service;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

import java.util.List;

import jp.co.albelio.android.coupon.dto.ApiAreaDto;
import jp.co.albelio.android.coupon.parser.ApiParser;

/**
 * エリア一覧API
 */
public class ApiAreaService extends ApiService {

	public static List<ApiAreaDto> getAreaList(String url) throws Exception {
		HttpResponse response = getApiResponse(url, "Android/HISCoupon 1.0");
		// Stays null, not empty, when no response or a non-200 status comes back.
		List<ApiAreaDto> areaList = null;
		if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			areaList = ApiParser.parseArea(response);
		}
		return areaList;
	}
}
