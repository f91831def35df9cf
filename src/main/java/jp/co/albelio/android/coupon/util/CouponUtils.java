/*
 * Turns a coupon's date strings into expiry and start states and display texts, and maps category
 * ids to colors and map pin drawables. getCouponExpireString drives the date path: it picks
 * between expired, not yet started, a plain date and a remaining-time countdown by calling
 * isExpired, isNotStated and getCouponStartString. Every date check reads the coupon through
 * getCouponExpireValue or getCouponStartValue, so a non-empty local date always wins over the
 * coupon's own date. Dates are parsed with the API pattern yyyy/MM/dd HH:mm:ss in the device's
 * default time zone.
 */
package jp.co.albelio.android.coupon.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.format.Time;

import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import jp.co.albelio.android.coupon.R;
import jp.co.albelio.android.coupon.dto.CouponExpireDto;
import jp.co.albelio.android.coupon.dto.CouponInfoDto;
import jp.co.albelio.android.coupon.overlay.PinItemizedOverlay;

/*****************************************************************************/
/**
 * クーポンのヘルパー
 */
/*****************************************************************************/
public class CouponUtils {


	/* ****************************************************************************/
	/* 定数 */
	/* ****************************************************************************/
	/**
	 * APIから取得した日時のフォーマット
	 */
	private static final String API_DATE_FORMAT = "yyyy/MM/dd HH:mm:ss";

	/**
	 * 画面表示時で利用するフォーマット 年-月-日
	 */
	private static final String DISPLAY_DATE_FORMAT_YMD = "yyyy/MM/dd";

	/**
	 * 画面表示時で利用するフォーマット 月-日-時-分
	 */
	private static final String DISPLAY_DATE_FORMAT_MDHM = "MM/dd HH:mm";

	/**
	 * 画面表示時用の時刻フォーマット
	 */
	private static final String DISPLAY_TIME_FORMAT = "%H:%M:%S";

    /**
     * 表示・詳細用の利用可能情報を取得する
     * @param context
     * @param coupon
     * @return
     */
    public static CouponExpireDto getCouponExpireString(Context context, CouponInfoDto coupon) {
        // The label starts as the expiry label and is replaced only in the not-started and
        // remaining-time cases; if a parse fails, the dto comes back with this label and no value
        // set.
        CouponExpireDto expireDto = new CouponExpireDto();
        expireDto.label = context.getString(R.string.label_expire);
        try {
            SimpleDateFormat format = new SimpleDateFormat(API_DATE_FORMAT);
            // Parsed here only for the 24-hour comparison; isExpired and isNotStated parse their
            // dates again on their own.
            Date dCouponExpire = format.parse(getCouponExpireValue(coupon));
            Date dNow = new Date();
            // Expiry is checked first, so a coupon past its expiry shows as expired even if its
            // start is still ahead.
            if (isExpired(coupon)) {
                expireDto.value = context.getString(R.string.label_expired);
            } else if(isNotStated(coupon)){
                // Passing false keeps the bare MM/dd HH:mm start text, because the label itself
                // switches to the start-time label.
                expireDto.value = getCouponStartString(context, coupon, false);
                expireDto.label = context.getString(R.string.label_start_time);
            } else {
                // More than 24 hours left shows the expiry date: an expiry three days ahead shows
                // as its yyyy/MM/dd date, while one 90 minutes ahead falls through to the
                // countdown.
                Date dTommorow = new Date(dNow.getTime() + 24 * 60 * 60 * 1000);
                if (dCouponExpire.after(dTommorow)) {
                    //日付
                    SimpleDateFormat outFormat = new SimpleDateFormat(DISPLAY_DATE_FORMAT_YMD);
                    SimpleDateFormat inFormat = new SimpleDateFormat(API_DATE_FORMAT);
                    expireDto.value = outFormat.format(inFormat.parse(getCouponExpireValue(coupon)));
                } else {
                    //残り時間
                    long lRemainTime = dCouponExpire.getTime() - dNow.getTime();
                    // The remaining milliseconds are set as an instant in GMT so its clock fields
                    // read as a duration: 5,400,000 ms left formats as 01:30:00. This branch only
                    // runs with at most 24 hours left.
                    Time time = new Time("GMT");
                    time.set(lRemainTime);
                    expireDto.value = time.format(DISPLAY_TIME_FORMAT);
                    expireDto.label = context.getString(R.string.label_remain_time);
                }
            }

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return expireDto;
    }

    /**
     * 有効期限切れかどうかを判定する
     * @param coupon
     * @return
     */
    public static boolean isExpired(CouponInfoDto coupon) {
        // Starts as true so that an unparsable expiry date counts as expired.
        boolean ret = true;
        try {
            SimpleDateFormat format = new SimpleDateFormat(API_DATE_FORMAT);
            Date dCouponExpire = format.parse(getCouponExpireValue(coupon));
            Date dNow = new Date();
            ret = dCouponExpire.before(dNow);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * 掲載開始前かどうかを判定する
     * @param coupon
     * @return
     */
    public static boolean isNotStated(CouponInfoDto coupon) {
        // Starts as false so that an unparsable start date counts as already started.
        boolean ret = false;
        try {
            SimpleDateFormat format = new SimpleDateFormat(API_DATE_FORMAT);
            Date dCouponStart = format.parse(getCouponStartValue(coupon));
            Date dNow = new Date();
            if (dCouponStart.after(dNow)) {
                ret = true;
            }

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return ret;
    }

	/**
	 * 掲載開始日付を取得
	 *
	 * @param context
	 * @param coupon
	 * @param addSuffix 接頭辞追加フラグ
	 * @return
	 */
	public static String getCouponStartString(Context context, CouponInfoDto coupon, boolean addSuffix) {
	    String ret = "";
	    try {
            SimpleDateFormat inFormat = new SimpleDateFormat(API_DATE_FORMAT);
            SimpleDateFormat outFormat = new SimpleDateFormat(DISPLAY_DATE_FORMAT_MDHM);
            ret = outFormat.format(inFormat.parse(getCouponStartValue(coupon)));
            // With the flag set, the formatted date is passed as the first MessageFormat argument
            // of the label_start_from pattern.
            if (addSuffix) {
                ret = MessageFormat.format(context.getString(R.string.label_start_from), ret);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
	    return ret;
	}

    /**
     * Both strings are parsed as long, so a non-numeric value throws NumberFormatException.
     */
    public static String getCaluclatedDate(String value, String now) {
        return getCaluclatedDate(Long.valueOf(value), Long.valueOf(now));
    }

    /**
     * value is an offset in seconds and now a time in milliseconds: value 3600 with now 0 gives
     * one hour after the epoch, formatted in the API pattern in the default time zone.
     */
    public static String getCaluclatedDate(long value, long now) {
        SimpleDateFormat format = new SimpleDateFormat(API_DATE_FORMAT);
        return format.format(new Date((now + value * 1000)));
    }

    /**
     * A null or empty local expiry date falls back to couponExpireDate.
     */
    private static String getCouponExpireValue(CouponInfoDto coupon) {
        return (coupon.localExpireDate !=null && !coupon.localExpireDate.isEmpty()) ? coupon.localExpireDate : coupon.couponExpireDate;
    }

    /**
     * The same fallback rule as for the expiry date, applied to the start date.
     */
    private static String getCouponStartValue(CouponInfoDto coupon) {
        return (coupon.localStartDate !=null && !coupon.localStartDate.isEmpty()) ? coupon.localStartDate : coupon.couponStartDate;
    }

    // カテゴリIDごとの表示色（該当なしは黒）
    public static int getCategoryColor(String nCategoryId){

	   // Ids are compared as exact strings, so "750" matches but "0750" or " 750" does not, and
	   // any id without a match gets black.
	   return
               nCategoryId.equals("750")?Color.rgb(138,190,83):
                       nCategoryId.equals("800")?Color.rgb(39,143,211):
                           nCategoryId.equals("400")?Color.rgb(249,73,242):
                               nCategoryId.equals("700")?Color.rgb(140,141,141):
                               nCategoryId.equals("600")?Color.rgb(75,161,58):
                               nCategoryId.equals("200")?Color.rgb(172,57,204):
                               nCategoryId.equals("100")?Color.rgb(219,135,5):
                               nCategoryId.equals("300")?Color.rgb(116,35,20):
                               nCategoryId.equals("898")?Color.rgb(1,104,183):
                               nCategoryId.equals("899")?Color.rgb(212,73,41):
                               nCategoryId.equals("900")?Color.rgb(19,65,155):
                               nCategoryId.equals("990")?Color.rgb(17,83,26):
                                              Color.rgb(0,0,0);
   }



    /**
     * marker_color is a drawable resource id, such as one returned by getPinResouce, not a color
     * value; the overlay draws its pins with that drawable.
     */
    public static PinItemizedOverlay getCategoryPinItemizedOverlay(Context context,int marker_color){
        Drawable pinColor =	context.getResources().getDrawable(marker_color);/*マーカーの色*/
       PinItemizedOverlay overlay = new PinItemizedOverlay(pinColor, context);/*マーカー*/

       return overlay;
	}

    public static int getPinResouce(int key){

		// The map is rebuilt on every call; its keys are the same category ids that
		// getCategoryColor takes as strings.
		Map<Integer, Integer> mPinColorMap = new HashMap<Integer, Integer>(){
			{
				put(100, R.drawable.marker_100);
				put(200, R.drawable.marker_200);
				put(300, R.drawable.marker_300);
				put(400, R.drawable.marker_400);
				put(600, R.drawable.marker_600);
				put(700, R.drawable.marker_700);
				put(750, R.drawable.marker_750);
				put(800, R.drawable.marker_800);
				put(898, R.drawable.marker_898);
				put(899, R.drawable.marker_899);
				put(900, R.drawable.marker_900);
				put(990, R.drawable.marker_990);
			}

		};

		Integer res = mPinColorMap.get(key);
	    // A key without an entry, for example 500, gets marker_default.
	    int pinResouce = res == null ? R.drawable.marker_default : res;
            return   pinResouce;
	    }
}
