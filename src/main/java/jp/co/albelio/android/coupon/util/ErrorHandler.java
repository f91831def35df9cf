/*
 * Shows error text to the user as a long toast; showApiError supplies the connection-failure
 * message from resources.
 */
package jp.co.albelio.android.coupon.util;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import jp.co.albelio.android.coupon.R;

public class ErrorHandler extends Activity{

	public static void showErrorMsg(Context context, String msg){
		Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
	}

	public static void showApiError(Context context){
		String msg = context.getString(R.string.msg_connection_faild);
		showErrorMsg(context, msg);
	}

}
