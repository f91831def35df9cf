/*
 * Checks how CouponUtils turns a coupon's start and expiry strings into the label and value it
 * shows, and how its expiry and start checks treat unparsable dates and the local dates that take
 * precedence. Past and near-future dates are built from the current clock, and far ones are fixed
 * in 2099, so each case falls into one branch whatever day the test runs.
 */
package jp.co.albelio.android.coupon.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;

import jp.co.albelio.android.coupon.AppTestBase;
import jp.co.albelio.android.coupon.R;
import jp.co.albelio.android.coupon.dto.CouponExpireDto;
import jp.co.albelio.android.coupon.dto.CouponInfoDto;

public class CouponUtilsTest extends AppTestBase {

	/**
	 * Formats now plus the given hours, which may be negative or fractional, in the yyyy/MM/dd
	 * HH:mm:ss form the coupons use; 2.5 hours gives 9,000,000 ms ahead, and the cast drops any
	 * fraction of a millisecond.
	 */
	private static String inHours(double hours) {
		return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(System.currentTimeMillis() + (long) (hours * 3600000)));
	}

	private static CouponInfoDto coupon(String start, String expire) {
		CouponInfoDto coupon = new CouponInfoDto();
		coupon.couponStartDate = start;
		coupon.couponExpireDate = expire;
		return coupon;
	}

	@Test
	public void expiryTextFollowsTheDates() {
		CouponExpireDto expired = CouponUtils.getCouponExpireString(app(), coupon(inHours(-48), inHours(-1)));
		assertEquals(app().getString(R.string.label_expired), expired.value);

		CouponExpireDto notStarted = CouponUtils.getCouponExpireString(app(), coupon("2099/01/02 10:30:00", "2099/12/31 23:59:59"));
		assertEquals(app().getString(R.string.label_start_time), notStarted.label);
		assertEquals("01/02 10:30", notStarted.value);

		CouponExpireDto days = CouponUtils.getCouponExpireString(app(), coupon(inHours(-1), "2099/12/31 23:59:59"));
		assertEquals(app().getString(R.string.label_expire), days.label);
		assertEquals("2099/12/31", days.value);

		CouponExpireDto hours = CouponUtils.getCouponExpireString(app(), coupon(inHours(-1), inHours(2.5)));
		assertEquals(app().getString(R.string.label_remain_time), hours.label);
		// Time passes between building the date and this call, and the format drops milliseconds,
		// so 2.5 hours can read 02:29 as well as 02:30.
		assertTrue(hours.value, hours.value.startsWith("02:29") || hours.value.startsWith("02:30"));
	}

	@Test
	public void localDatesWinAndUnparsableDatesCountAsExpiredAndStarted() {
		CouponInfoDto coupon = coupon("not a date", "not a date");
		assertTrue(CouponUtils.isExpired(coupon));
		assertFalse(CouponUtils.isNotStated(coupon));
		// The coupon counts as unexpired only if this local expiry is used in place of the
		// unparsable server one.
		coupon.localExpireDate = CouponUtils.getCaluclatedDate(3600, System.currentTimeMillis());
		assertFalse(CouponUtils.isExpired(coupon));

		// The dates shown are the local ones that the checks use.
		CouponInfoDto held = coupon(inHours(-1), "2099/12/31 23:59:59");
		held.localExpireDate = "2098/06/30 12:00:00";
		assertEquals("2098/06/30", CouponUtils.getCouponExpireString(app(), held).value);
		held.localStartDate = "2098/01/02 10:30:00";
		assertEquals("01/02 10:30", CouponUtils.getCouponExpireString(app(), held).value);
	}
}
