/*
 * Fetches the category list and parses it with ApiParser. Any exception from the request or the
 * parser is passed on to the caller.
 */
package jp.co.albelio.android.coupon.service;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

import java.util.List;

import jp.co.albelio.android.coupon.dto.ApiCategoryDto;
import jp.co.albelio.android.coupon.parser.ApiParser;

/**
 * カテゴリ一覧API
 */
public class ApiCategoryService extends ApiService {

	/**
	 * A null response or a non-200 status gives null, not an empty list.
	 */
	public static List<ApiCategoryDto> getCategoryList(String url) throws Exception {
		// Sends a fixed User-Agent string along with the request.
		HttpResponse response = getApiResponse(url, "Android/HISCoupon 1.0");
		List<ApiCategoryDto> categoryList = null;
		if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			// Parsing runs only for a 200 response. Every other case keeps the null set above.
			categoryList = ApiParser.parseCategory(response);
		}
		return categoryList;
	}
}
