/*
 * Splash screen that decides where the app starts. On first launch it shows a one-time info dialog
 * and remembers in the default shared preferences that it was acknowledged. initializeProcess then
 * starts the device install task, checks Google Play services and routes onward. Routing opens
 * SurveyActivity for a result until the survey is answered. Once it is, routing uploads the survey
 * answers in the background while those answers are not yet registered, waits 500 ms, opens the
 * shop detail or coupon map screen depending on the launch extras, and finishes the splash.
 */
package jp.co.albelio.android.coupon.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Window;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.melbero.android.sdk.MelberoServices;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.co.albelio.android.coupon.AppBean;
import jp.co.albelio.android.coupon.R;
import jp.co.albelio.android.coupon.config.ApplicationConfig;
import jp.co.albelio.android.coupon.task.DeviceInstallTask;
import jp.co.albelio.android.coupon.util.MelberoSettings;

/**
 * Silences the lint warning about locale-dependent formatting, which covers the String.format call
 * that builds the survey POST body with %d.
 */
@SuppressLint("DefaultLocale")
public class SplashActivity extends Activity {
    
    /**
     * Launch intent extras, kept as a field because initializeProcess may run later from a dialog
     * callback and still needs them; null when the intent carried none.
     */
    public Bundle extras;
    /**
     * Set only in the else branch of onCreate, before initializeProcess or any survey upload can
     * read it.
     */
    private AppBean appBean;
    /**
     * Default preferences holding the announce flag, the survey answers and the two survey
     * registration flags shared by routing and the upload task.
     */
    private SharedPreferences mSharedPref;

    @Override
    public void onCreate(Bundle savedInstaceState) {
        super.onCreate(savedInstaceState);
        Log.d(TAG, "onCreate()");
        // Must come before setContentView, since Android rejects window feature requests after
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.splash);
        // アプリ起動時のIntent
        Intent intent = getIntent();
        // IntentからBundleを取得
        extras = intent.getExtras();
        mSharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        
        // Starts false so that a failed date parse in the catch below leaves the app treated as
        // not expired.
        boolean lIsExpired = false;
        
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
            Date now = new Date();
            lIsExpired = now.after(dateFormat.parse("2017/04/01"));            
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        
        // 有料版のみライセンス有効期限をチェックし、期限切れの場合はダイアログを表示して終了
        if (!"free".equals("free") && lIsExpired) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(SplashActivity.this);
            // Not cancelable, so back cannot dismiss it; OK is the only way out, and it finishes
            // the activity.
            alertDialog.setCancelable(false);
            alertDialog.setTitle("ライセンス有効期限");
            alertDialog.setMessage("ライセンスの有効期限が切れています。ExampleTravelクーポンDX(2017年度版)をご購入頂くかフリー版をインストールして下さい。");
            alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SplashActivity.this.finish();
                }
            });
            alertDialog.create().show();
        } else {        
            // インスタンス取得
            appBean = (AppBean)this.getApplication();

            // Tamecco案内を表示済みかチェック
            Boolean isDisplayedMelberoAnnounce = mSharedPref.getBoolean("isDisplayedMelberoAnnounce", false);
            
            // The flag is written only when OK is tapped, so if the app is closed before the tap,
            // the dialog appears again on the next launch; initializeProcess waits for the tap.
            if (!isDisplayedMelberoAnnounce) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(SplashActivity.this);
                alertDialog.setCancelable(false);
                alertDialog.setTitle(R.string.splash_info_set_title);
                alertDialog.setMessage(R.string.splash_info_set_message);
                alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // commit writes synchronously, so the flag is stored before initialization
                        // begins.
                        mSharedPref.edit().putBoolean("isDisplayedMelberoAnnounce", true).commit();
                        
                        // 初期処理
                        initializeProcess();
                        
                    }
                });
                alertDialog.create().show();                
            } else {
                // 初期処理
                initializeProcess();
            }
        }
    }
    
    /**
     * The install task runs asynchronously; checkPlayServices' return value is not used here, so
     * routing proceeds whatever it reports.
     */
    private void initializeProcess() {
        // デバイスインストールAPI実行
        executeDeviceInstallTask();

        // Google Play Service チェック
        checkPlayServices();

        // クーポンMAP画面表示処理
        startCouponMapActivity(extras);
    }

    /**
     * デバイスインストールAPI実行
     */
    private void executeDeviceInstallTask() {
        // An AsyncTask instance can execute only once, so each call creates a new task; this
        // method runs again after the survey returns.
        DeviceInstallTask deviceInstallTask = new DeviceInstallTask();
        String deviceId = appBean.getDeviceID();
        String deviceType = "2"; // Android
        
        // キャンペーンコードを取得し、デバイスインストールAPIに渡す。
        String campaignCode = appBean.getCampaignCode();
        
        // Arguments are passed positionally as device ID, device type, campaign code.
        deviceInstallTask.execute(deviceId, deviceType, campaignCode);
    }

    /**
     * 画面の遷移後の処理
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent lIntent) {
        super.onActivityResult(requestCode, resultCode, lIntent);

        // 12345 is the request code used by startSurveyActivity; other codes, including the Play
        // services dialog code, fall to default and are ignored.
        switch (requestCode) {
        // アンケート画面からの戻り
            case 12345:
                // resultCode：遷移先の画面の終了時に設定したステート RESULT_OK or RESULT_CANCELED
                if (resultCode == RESULT_OK) {
                    // On OK the install task is re-sent, and routing runs with null extras, so the
                    // launch notification data is not reused; if survey_answered is still "0", the
                    // survey screen opens again. On cancel nothing happens and the splash stays.
                    executeDeviceInstallTask();
                    this.startCouponMapActivity(null);
                }
                break;
            default:
                break;
        }
    }

    /**
     * アンケート画面表示処理
     */
    private void startSurveyActivity() {
        Intent lIntent = new Intent(this, SurveyActivity.class);
        // Must match the case label in onActivityResult.
        int lRequestCode = 12345;
        startActivityForResult(lIntent, lRequestCode);
    }

    /**
     * クーポンMAP画面表示処理
     * 
     * @param lExtras
     *            起動時のIntentのExtras
     */
    private void startCouponMapActivity(final Bundle lExtras) {
        // Created on the UI thread from onCreate or a dialog click, so the delayed Runnable also
        // runs on the UI thread and may start activities.
        Handler handler = new Handler();

        // Both targets are built up front; the Runnable picks one based on the extras.
        final Intent intent = new Intent(this, CouponMapActivity.class);
        final Intent intentShopDetail = new Intent(this, ShopDetailActivity.class);
        
        // Check "Survey Complete"
        if (mSharedPref.getString("survey_answered", "0").equals("0")) {
            // Start "SurveyActivity"
            startSurveyActivity();
        } else {
            // Either flag still "0" triggers an upload; both become "1" together only when the
            // server replies "0". The upload runs alongside the 500 ms delay and is not tied to
            // this activity finishing.
            String lSurveyResistedFlag = mSharedPref.getString("survey_resisted", "0");
            String lSurveyResistedWithDeviceInstallInfoFlag = mSharedPref.getString("survey_device_install_resisted", "0");
            if (lSurveyResistedFlag.equals("0") || lSurveyResistedWithDeviceInstallInfoFlag.equals("0")) registerInBackgroundSurveyData();
            // The 500 ms delay keeps the splash visible before navigation.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Example: extras with coupon_id "12" and no notification_id skip analytics
                    // and open the shop detail with only coupon_id; with notification_id set but
                    // coupon_id empty, analytics is logged and the shop and language IDs are
                    // copied, but the coupon map opens.
                    if (lExtras != null) {
                        String notificationId = lExtras.getString("notification_id");
                        if (notificationId != null && !notificationId.isEmpty()) {
                            Log.d(TAG, "logEventNotificationOpened");
                            MelberoServices.Analytics.logEventNotificationOpened(notificationId);
                            
                            // 店舗IDを取得し、店舗詳細画面に渡す。
                            String shopId = lExtras.getString("shop_id");
                            intentShopDetail.putExtra("shop_id", shopId);
                            // 言語IDを取得し、店舗詳細画面に渡す。
                            String languageId = lExtras.getString("language_id");
                            intentShopDetail.putExtra("language_id", languageId);
                            // Tameccoからのインテント
                            MelberoSettings.bReqDownloadByMelberoNotifyFlg = true;
                        }
                        
                        // クーポンIDが null または空文字の場合は、クーポンMAP画面に遷移
                        String CouponId = lExtras.getString("coupon_id");
                        if (CouponId != null && !CouponId.isEmpty()) {
                            // クーポンIDを取得し、店舗詳細画面に渡す。
                            intentShopDetail.putExtra("coupon_id", CouponId);
                            // 店舗詳細画面へ遷移
                            startActivity(intentShopDetail);
                        } else {
                            startActivity(intent);
                        }
                    } else {
                        startActivity(intent);
                    }
                    // close "SplashActivity"
                    finish();
                }
            }, 500);
        }
    }
    
    /***
     * PUSHに使用する変数
     * 
     * **/
    private final String TAG = SplashActivity.class.getSimpleName();
    /**
     * Request code for the Play services error dialog.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private static final String PROJECT_NUMBER = "YOUR_GCM_PROJECT_NUMBER";

    private GoogleCloudMessaging gcm;
    private Context context;

    /**
     * Google Play Service Install Check
     * 
     * @return boolean
     */
    private boolean checkPlayServices() {
        // Returns true only on SUCCESS; a recoverable error shows the resolution dialog, and an
        // unrecoverable one finishes the activity, both returning false.
        Log.d(TAG, "Google Play Service Install Check Start");
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            Log.d(TAG, "Google Play Service Connect Error!");
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode))
                GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            else {
                Log.i(TAG, "This device is not supported.");
                finish();
            }
            return false;
        } else Log.d(TAG, "Google Play Service Connect Succes!");
        return true;
    }

    /**
     * アンケート結果送信処理
     * 
     * @return void
     */
    private void registerInBackgroundSurveyData() {
        Log.d(TAG, "registerInBackgroundSurveyData Start");
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                Log.d(TAG, "Survey Registration Start");
                // Stays empty on success; IOExceptions are caught inside postSurveyToServer, so
                // only other exceptions turn into "Error :" plus their message.
                String msg = "";
                try {
                    postSurveyToServer();
                    Log.d(TAG, "Survey Registration Finish!");
                } catch (Exception ex) {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }

            /*** アンケート登録Web API呼び出し内部処理 ***/
            private void postSurveyToServer() {
                URL url;
                HttpURLConnection urlConn = null;
                InputStream in = null;

                try {
                    // Base URL comes from ApplicationConfig with a fixed endpoint path appended.
                    url = new URL(ApplicationConfig.getSurveyServerUrl() + "/api/questionnaireRegist");
                    urlConn = (HttpURLConnection)url.openConnection();
                    urlConn.setRequestMethod("POST");
                    // Required for HttpURLConnection to allow writing a request body.
                    urlConn.setDoOutput(true); // post送信を可能にする
                    urlConn.setRequestProperty("User-Agent", "Android/SampleCoupon 1.0");
                    int lAppType = "free".equals("free") ? 0 : 1;
                    String deviceId = appBean.getDeviceID();
                    // Form-encoded body; missing answers fall back to q1=1, q2=1, q3=3, q4=8,
                    // q5=4.
                    String postDataSample = String.format("appType=%d&q1=%s&q2=%s&q3=%s&q4=%s&q5=%s&deviceId=%s",
                    		lAppType, mSharedPref.getString("survey_answer1", "1"),
                    		mSharedPref.getString("survey_answer2", "1"), 
                    		mSharedPref.getString("survey_answer3", "3"), 
                    		mSharedPref.getString("survey_answer4", "8"), 
                    		mSharedPref.getString("survey_answer5", "4"), 
                    		deviceId);
                    // Closing the PrintStream closes the connection's output stream, completing
                    // the body before the response is read.
                    PrintStream ps = new PrintStream(urlConn.getOutputStream());
                    ps.print(postDataSample); // ストリーム流しこむ
                    ps.close();
                    in = urlConn.getInputStream();
                    BufferedReader br = new BufferedReader(new InputStreamReader(in));
                    StringBuffer bufStr = new StringBuffer();
                    String temp;
                    // Lines are joined without separators, so a reply of "0" followed by a newline
                    // still compares equal to "0".
                    while ((temp = br.readLine()) != null)
                        bufStr.append(temp);
                    Log.d(TAG, bufStr.toString());
                    // Only an exact "0" marks the answers as registered; any other reply leaves
                    // the flags at "0", so the next launch uploads again.
                    if (bufStr.toString().equals("0")) {
                        SharedPreferences.Editor editor = mSharedPref.edit();
                        editor.putString("survey_resisted", "1");
                        editor.putString("survey_device_install_resisted", "1");
                        editor.commit();
                    }
                } catch (IOException e) {
                    Log.d(this.getClass().toString(), e.toString());
                } finally {
                    try {
                        // The connection is disconnected before the input stream is closed; a
                        // failure in either is only logged.
                        if (urlConn != null) {
                            urlConn.disconnect();
                            urlConn = null;
                        }
                        if (in != null) {
                            in.close();
                            in = null;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }
            }

            /*** 登録完了時点の結果ログを出力 ***/
            @Override
            protected void onPostExecute(String msg) {
                // Runs on the UI thread after the upload; msg is empty on success.
                Log.d(TAG, "onPostExecute: " + msg);
            }
        }.execute(null, null, null);
        // Logged right after scheduling, before the upload completes.
        Log.d(TAG, "registerInBackgroundSurveyData Finish");
    }
}
