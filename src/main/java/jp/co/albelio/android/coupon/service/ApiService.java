/*
 * Base for the API services. Each getApiResponse call creates a new DefaultHttpClient with
 * connection and socket timeouts, optionally sets the user agent, appends a lang query parameter
 * and runs a GET. The raw response is returned for subclasses to parse. The SC_ constants are the
 * integer result codes the subclasses return.
 */
package jp.co.albelio.android.coupon.service;

import java.io.IOException;

import jp.co.albelio.android.coupon.util.LocaleUtil;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public abstract class ApiService {

	public static final int SC_EMPTY = -1;
	public static final int SC_OK = 0;
	public static final int SC_ERROR = -2;

	public static final String PRM_COUPON = "coupon";
	public static final String PRM_SHOP = "shop";
	public static final String PRM_DEVICE_ID = "deviceId";
	public static final String PRM_DEVICE_TYPE = "deviceType";
	public static final String PRM_CAMPAIGN_CODE = "campaignCode";
	public static final String PRM_COUPON_ID = "couponId";
	public static final String PRM_SHOP_ID = "shopId";
	public static final String PRM_TEL = "tel";

	/**
	 * Both timeouts are in milliseconds, so connecting and each read wait up to 5 seconds.
	 */
	private static int connectionTimeout = 5000;

	private static int soTimeout = 5000;

	/**
	 * HttpResponseを取得
	 * @param url
	 * @param userAgetnt
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	protected static HttpResponse getApiResponse(String url, String userAgetnt) throws ClientProtocolException, IOException {
		HttpClient httpClient = new DefaultHttpClient();
		HttpParams httpParams = httpClient.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, connectionTimeout);
		HttpConnectionParams.setSoTimeout(httpParams, soTimeout);
		if (userAgetnt != null) {
			httpParams.setParameter(CoreProtocolPNames.USER_AGENT, userAgetnt);
		}
		// Here the lang value comes from the device locale through LocaleUtil.
		url = addLocaleParam(url);
		HttpUriRequest httpUriRequest = new HttpGet(url);
		HttpResponse httpResponse = httpClient.execute(httpUriRequest);
		return httpResponse;
	}

	protected static HttpResponse getApiResponse(String url, String userAgetnt, String langId) throws ClientProtocolException, IOException {
		HttpClient httpClient = new DefaultHttpClient();
		HttpParams httpParams = httpClient.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, connectionTimeout);
		HttpConnectionParams.setSoTimeout(httpParams, soTimeout);
		if (userAgetnt != null) {
			httpParams.setParameter(CoreProtocolPNames.USER_AGENT, userAgetnt);
		}
		// langId is concatenated as is, so a null langId produces lang=null.
		url = addLocaleParam(url,langId);
		HttpUriRequest httpUriRequest = new HttpGet(url);
		HttpResponse httpResponse = httpClient.execute(httpUriRequest);
		return httpResponse;
	}

	/**
	 * Passes a null user agent, so the user-agent parameter is left unset.
	 */
	protected static HttpResponse getApiResponse(String url) throws ClientProtocolException, IOException {
		return getApiResponse(url, null);
	}


	private static String addLocaleParam(String url) {
		String prm = "";
		if(url.indexOf("?") == -1) {
			prm = "?";
		} else if(!url.endsWith("&")) {
			prm = "&";
		}
		return url + prm + "lang=" +LocaleUtil.getApiLcaleCode();
	}

	private static String addLocaleParam(String url, String langId) {
			String prm = "";
			if(url.indexOf("?") == -1) {
				prm = "?";
			} else if(!url.endsWith("&")) {
				prm = "&";
			}
			return url + prm + "lang=" + langId;
		}
}
