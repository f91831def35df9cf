/*
 * Builds the shop detail screen from one CouponInfoDto and wires its rows and buttons to link
 * opening, dialing, coupon saving, navigation and the bottom menu. onCreate keeps a coupon ID, or
 * a shop ID and language ID, from the launching intent. onResume then either starts a
 * CouponDownloadTask with those IDs or renders the coupon already held in AppBean. Rendering goes
 * through ViewCreate both from onResume and from applyResults, which receives a downloaded coupon.
 * The inherited coupon field, the expiry Timer and the image fields carry state between rendering
 * and the save, call and navigation handlers.
 */
package jp.co.albelio.android.coupon.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.albelio.android.coupon.AppBean;
import jp.co.albelio.android.coupon.R;
import jp.co.albelio.android.coupon.adapter.ShopDetailGalleryAdapter;
import jp.co.albelio.android.coupon.dto.CouponExpireDto;
import jp.co.albelio.android.coupon.dto.CouponInfoDto;
import jp.co.albelio.android.coupon.overlay.MarkerItemizedOverlay;
import jp.co.albelio.android.coupon.service.ImageService;
import jp.co.albelio.android.coupon.task.CouponCallTask;
import jp.co.albelio.android.coupon.task.CouponDownloadTask;
import jp.co.albelio.android.coupon.task.CouponSaveTask;
import jp.co.albelio.android.coupon.task.ShopDetailLogTask;
import jp.co.albelio.android.coupon.util.CouponUtils;
import jp.co.albelio.android.coupon.util.StringUtils;
import jp.co.albelio.android.coupon.util.MelberoSettings;
import jp.co.albelio.android.coupon.view.MutableLinkMovementMethod;
import jp.co.albelio.android.coupon.view.MutableLinkMovementMethod.OnUrlClickListener;
import jp.co.albelio.android.coupon.view.PagerIndicator;

/**
 * Uses appBean, coupon, cancelListener, onNaviButtonClick and setPopupWindow without declaring
 * them, so they come from RouteSearchMapActivity.
 */
public class ShopDetailActivity extends RouteSearchMapActivity {
    // クーポンIDの桁数
    static final int COUPON_ID_LENGTH = 10;

    /**
     * Drives the once-a-second expiry countdown. It stays null until the first countdown is
     * scheduled, and both onStop and each new countdown cancel it.
     */
    private Timer expireTimer = null;

   /**
    * Filled in setContent from ImageService's small image cache only, so it stays null when the
    * cache has nothing.
    */
   public Bitmap smallImage = null;
   public String smallImageFileName = null;
   /**
    * Filled in setContent from the middle image cache, or on a cache miss later by a background
    * AsyncTask, so it can still be null after rendering.
    */
   public Bitmap middleImage = null;
   public String middleImageFileName = null;

   /**
    * Created while the activity is constructed on the main thread, so Runnables posted from the
    * Timer thread run where views may be changed.
    */
   private final Handler mHandler = new Handler();

   /**
    * Stays empty unless onCreate got a coupon_id of exactly COUPON_ID_LENGTH characters. A
    * non-empty value makes onResume download by shop ID instead of reading AppBean.
    */
   private String mNotifyCouponId  =""; 

   // プッシュ通知からのアクセス時に渡されるshop_id, language_idを保持
   private String mNotifyShopIdFromMelbero     = "";
   /**
    * Set only when the static MelberoSettings notify flag is true in onCreate. Either value is
    * null if the extras lack that key, because Bundle.getString returns null for a missing key.
    */
   private String mNotifyLanguageIdFromMelbero = "";

   @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setContent, because window features can no longer be requested once the
        // content view is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.shop_detail);

        // インテントの取得
        Bundle lExtra = getIntent().getExtras();
        // エクストラデータがナルではない
        if(lExtra != null){
        	// クーポンIDを取得
        	String lCouponId = lExtra.getString("coupon_id");
        	    // 桁数が正しいクーポンIDのみ保持
        	   if(lCouponId != null && lCouponId.length()==COUPON_ID_LENGTH) {
        	       // The length check keeps onResume's substring(0, 7) in range. A null ID, or one
        	       // of 9 or 11 characters, leaves mNotifyCouponId empty and sends onResume down
        	       // the AppBean path.
        	       mNotifyCouponId = lCouponId;
        	     
        	   }

        	// タメッコプッシュ通知から起動された場合
        	if(MelberoSettings.bReqDownloadByMelberoNotifyFlg){

                // shop_idを取得
                String lShopId = lExtra.getString("shop_id");
                mNotifyShopIdFromMelbero     = lShopId;

                // language_idを取得
                String lLanguageId = lExtra.getString("language_id");
                mNotifyLanguageIdFromMelbero = lLanguageId;

            }

        }

        getSharedPreferences("user_prefs", MODE_PRIVATE);

        // Only needs the content view, so it runs once here, while every coupon-dependent part
        // waits for onResume.
        setUpLayout();

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Puts back the coupon saved in onSaveInstanceState before the superclass restores views.
        // In the AppBean path, onResume later replaces it with getShopDetailInfo().
        coupon = savedInstanceState
        .getParcelable(CouponInfoDto.PARAM_NAME);

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppBean lAppBean = appBean; 

        // タメッコプッシュ通知からの呼出時
        if (MelberoSettings.bReqDownloadByMelberoNotifyFlg)
        {
            // 店舗ID＋言語IDでクーポンを取得
            CouponDownloadTask lTask = new CouponDownloadTask(this);
            // The flag is a static in MelberoSettings, so this branch is taken on every resume
            // while it stays true, and each resume starts a new download with the same two IDs.
            lTask.execute(mNotifyShopIdFromMelbero, mNotifyLanguageIdFromMelbero);
        }

        else
        {
            // メンバ変数にクーポンIDが設定されている場合、以下の処理を行う
            if ( ! mNotifyCouponId.isEmpty() )
            {
                // クーポンIDの先頭７文字を取得（＝店舗ID）
                String lShopId = mNotifyCouponId.substring(0, 7);

                // 店舗IDを使ってクーポンデータを取得
                CouponDownloadTask lTask = new CouponDownloadTask(this);
                // With a ten-character ID such as "1234567890", the shop ID passed here is
                // "1234567". This download is repeated on every resume while mNotifyCouponId is
                // set.
                lTask.execute(lShopId);
            }

            // クーポンIDが設定されていない場合
            else
            {
                // アプリ内で保持している詳細情報を表示する
                coupon = lAppBean.getShopDetailInfo();
                // A null detail leaves the screen as setUpLayout left it, with no shop data, map
                // pin or gallery filled in.
                if (coupon != null) {
                    ViewCreate(coupon, lAppBean);
                }
            }
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the coupon so onRestoreInstanceState can restore it, which requires CouponInfoDto
        // to stay Parcelable.
        outState.putParcelable(CouponInfoDto.PARAM_NAME, coupon);
        super.onSaveInstanceState(outState);
    }

    /**
     * Cancels the countdown so its TimerTask stops posting view updates while the screen is not
     * visible. A later render that reaches the countdown branch schedules a fresh Timer.
     */
    public void onStop() {
        super.onStop();
        if(expireTimer != null) {
            expireTimer.cancel();
        }
    }

    // 画面の各部品を設定する
    private void ViewCreate(CouponInfoDto nCoupon, AppBean nAppBean) {
        // setContent runs first because it stores the map point in appBean, sets coupon when still
        // null and sends the detail log. The navigation button handler set up afterwards reads
        // that coupon field.
        setContent(nAppBean, nCoupon);
        setUpMapView(nCoupon);
        setUpNavigation(nAppBean, nCoupon);
        // Recomputed on each render so the badge follows the current size of appBean.myCoupon.
        resetCouponCounter(nAppBean);
        setUpGallery(nCoupon);
        setPopupWindow(nCoupon);
    }

    private void requestLog(AppBean nAppBean, CouponInfoDto nCoupon) {
        // shopDetailLogReqested lives on AppBean and this method never clears it, so the log is
        // sent at most once across renders and across instances of this activity.
        if (!nAppBean.shopDetailLogReqested) {
            ShopDetailLogTask task = new ShopDetailLogTask();
            task.execute(nCoupon);
            nAppBean.shopDetailLogReqested = true;
        }
    }

    // コンテント設定
    private void setContent(AppBean nAppBean, CouponInfoDto nCoupon) {

        requestLog(nAppBean, nCoupon);

        TextView vShopName = (TextView) findViewById(R.id.shopDetailName);
        TextView vShopName2 = (TextView) findViewById(R.id.shopDetailName2);
        TextView vCategoryName = (TextView) findViewById(R.id.shopDetailCategoryName);
        TextView vExpired = (TextView) findViewById(R.id.shopDetailExpiredMsg);
        // Final because the countdown's posted Runnable writes the expiry value and label into
        // these two views.
        final TextView vExpireDate = (TextView)findViewById(R.id.shopDetailExpire);
        final TextView vExpireLabel = (TextView) findViewById(R.id.shopDetailLabelExpire);

                // applyTextView hides a view whose text is empty, so a missing second name or
                // category collapses instead of leaving a blank line.
                applyTextView(vShopName, nCoupon.name);
                applyTextView(vShopName2, nCoupon.name2);
                applyTextView(vCategoryName, nCoupon.categoryName);

        {
            // Each of the five external link slots follows the same rule: an empty URL hides its
            // row, otherwise the text is shown as an HTML anchor and a tap opens the URL.
            if (StringUtils.isEmpty(nCoupon.externalLinkUrl1)) {
                findViewById(R.id.shopDetailLink1Row).setVisibility(View.GONE);
            } else {
                TextView vWeb = (TextView) findViewById(R.id.shopDetailLink1Web);
                // The URL and link text are joined into an anchor only for display. The tap is
                // handled by the click listener below, whatever part of the view is touched.
                vWeb.setText(Html.fromHtml("<a href='" + nCoupon.externalLinkUrl1
                        + "'>" + nCoupon.externalLinkText1 + "</a>"));

                // The Intent is built once per render and reused on every tap of this view.
                Uri uWeb = Uri.parse(nCoupon.externalLinkUrl1);
                final Intent intent = new Intent(Intent.ACTION_VIEW, uWeb);

                vWeb.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        startActivity(intent);
                    }
                });
            }
            if (StringUtils.isEmpty(nCoupon.externalLinkUrl2)) {
                findViewById(R.id.shopDetailLink2Row).setVisibility(View.GONE);
            } else {
                TextView vWeb = (TextView) findViewById(R.id.shopDetailLink2Web);
                vWeb.setText(Html.fromHtml("<a href='" + nCoupon.externalLinkUrl2
                        + "'>" + nCoupon.externalLinkText2 + "</a>"));

                Uri uWeb = Uri.parse(nCoupon.externalLinkUrl2);
                final Intent intent = new Intent(Intent.ACTION_VIEW, uWeb);

                vWeb.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        startActivity(intent);
                    }
                });
            }
            if (StringUtils.isEmpty(nCoupon.externalLinkUrl3)) {
                findViewById(R.id.shopDetailLink3Row).setVisibility(View.GONE);
            } else {
                TextView vWeb = (TextView) findViewById(R.id.shopDetailLink3Web);
                vWeb.setText(Html.fromHtml("<a href='" + nCoupon.externalLinkUrl3
                        + "'>" + nCoupon.externalLinkText3 + "</a>"));

                Uri uWeb = Uri.parse(nCoupon.externalLinkUrl3);
                final Intent intent = new Intent(Intent.ACTION_VIEW, uWeb);

                vWeb.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        startActivity(intent);
                    }
                });
            }
            if (StringUtils.isEmpty(nCoupon.externalLinkUrl4)) {
                findViewById(R.id.shopDetailLink4Row).setVisibility(View.GONE);
            } else {
                TextView vWeb = (TextView) findViewById(R.id.shopDetailLink4Web);
                vWeb.setText(Html.fromHtml("<a href='" + nCoupon.externalLinkUrl4
                        + "'>" + nCoupon.externalLinkText4 + "</a>"));

                Uri uWeb = Uri.parse(nCoupon.externalLinkUrl4);
                final Intent intent = new Intent(Intent.ACTION_VIEW, uWeb);

                vWeb.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        startActivity(intent);
                    }
                });
            }
            if (StringUtils.isEmpty(nCoupon.externalLinkUrl5)) {
                findViewById(R.id.shopDetailLink5Row).setVisibility(View.GONE);
            } else {
                TextView vWeb = (TextView) findViewById(R.id.shopDetailLink5Web);
                vWeb.setText(Html.fromHtml("<a href='" + nCoupon.externalLinkUrl5
                        + "'>" + nCoupon.externalLinkText5 + "</a>"));

                Uri uWeb = Uri.parse(nCoupon.externalLinkUrl5);
                final Intent intent = new Intent(Intent.ACTION_VIEW, uWeb);

                vWeb.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        startActivity(intent);
                    }
                });
            }
        }

        // The remaining info rows share one rule: an empty field hides the whole row, otherwise
        // the field text goes into the row's TextView.
        if (StringUtils.isEmpty(nCoupon.businessHours)) {
            findViewById(R.id.shopDetailBusinessHourRow).setVisibility(View.GONE);
        } else {
            TextView vBusinessHour = (TextView) findViewById(R.id.shopDetailBusinessHour);
            vBusinessHour.setText(nCoupon.businessHours);
        }

        if (StringUtils.isEmpty(nCoupon.address)) {
            View vAddressRow = findViewById(R.id.shopDetailAddressRow);
            vAddressRow.setVisibility(View.GONE);
        } else {
            TextView vAddress = (TextView) findViewById(R.id.shopDetailAddress);
            vAddress.setText(nCoupon.address);
        }

        if (StringUtils.isEmpty(nCoupon.access)) {
            findViewById(R.id.shopDetailAccessRow).setVisibility(View.GONE);
        } else {
            TextView vAccess = (TextView) findViewById(R.id.shopDetailAccess);
            vAccess.setText(nCoupon.access);
        }

        // The phone row is the only info row with two tap targets, the number's movement method
        // and the call button, and both do the same two steps.
        if (StringUtils.isEmpty(nCoupon.tel)) {
            findViewById(R.id.shopDetailPhoneRow).setVisibility(View.GONE);
        } else {
            final TextView vPhone = (TextView) findViewById(R.id.shopDetailPhone);
            Button bPhone = (Button) findViewById(R.id.shopDetailLinkPhone);
            vPhone.setText(nCoupon.tel);
            // The number is used as stored after the "tel:" prefix. ACTION_DIAL opens the dialer
            // with the number filled in but does not place the call.
            Uri uPhnoe = Uri.parse("tel:" + nCoupon.tel);
            final Intent intent = new Intent(Intent.ACTION_DIAL, uPhnoe);

            // Both the link listener and the button start CouponCallTask before launching the
            // dialer, so the call request is sent whether or not the user then dials.
            MutableLinkMovementMethod mutableLinkMovementMethod = new MutableLinkMovementMethod();
            mutableLinkMovementMethod
                    .setOnUrlClickListener(new OnUrlClickListener() {

                        @Override
                        public void onUrlClick(TextView widget,
                                               Uri uri) {
                            startCouponCallTask(nCoupon);
                            startActivity(intent);
                        }
                    });
            vPhone.setMovementMethod(mutableLinkMovementMethod);

            bPhone.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {

                    startCouponCallTask(nCoupon);
                    startActivity(intent);
                }
            });
        }

        if (StringUtils.isEmpty(nCoupon.holiday)) {
            findViewById(R.id.shopDetailHolidayRow).setVisibility(View.GONE);
        } else {
            TextView vHoliday = (TextView) findViewById(R.id.shopDetailHoliday);
            vHoliday.setText(nCoupon.holiday);
        }

        if (StringUtils.isEmpty(nCoupon.fax)) {
            findViewById(R.id.shopDetailFaxRow).setVisibility(View.GONE);
        } else {
            TextView vFax = (TextView) findViewById(R.id.shopDetailFax);
            vFax.setText(nCoupon.fax);
        }

        if (StringUtils.isEmpty(nCoupon.rate)) {
            findViewById(R.id.shopDetailRateRow).setVisibility(View.GONE);
        } else {
            TextView vRate = (TextView) findViewById(R.id.shopDetailRate);
            vRate.setText(nCoupon.rate);
        }

        // Unlike the five external links, the web address is shown as plain text and only the
        // button beside it opens it.
        if (StringUtils.isEmpty(nCoupon.web)) {
            findViewById(R.id.shopDetailWebRow).setVisibility(View.GONE);
        } else {
            final TextView vWeb = (TextView) findViewById(R.id.shopDetailWeb);
            Button bWeb = (Button) findViewById(R.id.shopDetailLinkWeb);
            vWeb.setText(nCoupon.web);

            Uri uWeb = Uri.parse(nCoupon.web);
            final Intent intent = new Intent(Intent.ACTION_VIEW, uWeb);

            bWeb.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    startActivity(intent);
                }
            });
        }

        if (StringUtils.isEmpty(nCoupon.comment)) {
            findViewById(R.id.shopDetailCommentRow).setVisibility(View.GONE);
        } else {
            TextView vComment = (TextView) findViewById(R.id.shopDetailComment);
            vComment.setText(nCoupon.comment);
        }

        if (StringUtils.isEmpty(nCoupon.jobOffer)) {
            findViewById(R.id.shopDetailJobOfferRow).setVisibility(View.GONE);
        } else {
            TextView vComment = (TextView) findViewById(R.id.shopDetailJobOffer);
            vComment.setText(nCoupon.jobOffer);
        }

        // For categoryId "999", the shop id fills the branch number row and the coupon, confirm,
        // button and category views are hidden. A null categoryId makes equals throw here.
        if (nCoupon.categoryId.equals("999")) {
            TextView vBranchNumber = (TextView) findViewById(R.id.shopDetailBranchNumber);
            vBranchNumber.setText(nCoupon.id);

            findViewById(R.id.shopDetailBranchNumberRow).setVisibility(View.VISIBLE);
            findViewById(R.id.shopDetailMiddleImageBranch).setVisibility(View.VISIBLE);

            findViewById(R.id.shopDetailLabelShopInfo).setVisibility(View.GONE);
            findViewById(R.id.shopDetailCouponBlock).setVisibility(View.GONE);
            findViewById(R.id.shopDetailConfirm).setVisibility(View.GONE);
            findViewById(R.id.shopDetailButtonBlock).setVisibility(View.GONE);
            findViewById(R.id.shopDetailCategoryName).setVisibility(View.GONE);
        } else {
            final TextView vCouponTitle;
            final TextView vCouponTitle2;
            TextView vCouponDiscount;
            TextView vCouponContent;
            TextView vCouponContent2;
            final TextView vCouponCount;
            // Without a couponId, the else branch below hides the coupon block, the button block
            // and the confirm row instead.
            if (StringUtils.isNotEmpty(nCoupon.couponId)) {
                vCouponTitle = (TextView) findViewById(R.id.shopDetailCouponTitle);
                vCouponTitle2 = (TextView) findViewById(R.id.shopDetailCouponTitle2);
                vCouponDiscount = (TextView) findViewById(R.id.shopDetailCouponDiscount);
                vCouponContent = (TextView) findViewById(R.id.shopDetailCouponContent);
                vCouponContent2 = (TextView) findViewById(R.id.shopDetailCouponContent2);

                vCouponCount = (TextView) findViewById(R.id.shopDetailRemainCount);

                final View vExpireBlock = findViewById(R.id.shopDetailExpireBlock);

                // Three count layouts are possible. couponTimesale "0" shows the download count.
                // Otherwise, a couponDLType other than "0" shows remaining count against issued
                // count. Anything else shows no count row.
                if("0".equals(nCoupon.couponTimesale))
                {
                    findViewById(R.id.shopDetailCountRow).setVisibility(View.GONE);
                    findViewById(R.id.shopDetailDownloadCountRow).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.shopDetailDownloadCount)).setText(nCoupon.couponDownloadCount);
                }else if(!"0".equals(nCoupon.couponDLType)){
	                // 残り枚数と発行枚数を表示
	                findViewById(R.id.shopDetailCountRow).setVisibility(View.VISIBLE);
	                // With remaining "5" and ticketing "20", this shows "5" and the issued view
	                // shows " / " plus the publish count label plus " 20".
	                vCouponCount.setText(nCoupon.couponRemainCount);
					String publishCount = " / "
							+ getString(R.string.label_coupon_publish_count)
							+ " " + nCoupon.couponTicketingCount;
					TextView ticketingCountTextView = (TextView) findViewById(R.id.shopDetailTicketingCount);
					ticketingCountTextView.setText(publishCount);
					ticketingCountTextView.setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.shopDetailCountRow).setVisibility(View.GONE);
                }

                // After the content lines, couponDisplayType, which must parse as an int, picks
                // what is shown. Type 0 shows the title lines, 1 the amount with its suffix
                // string, and 2 the percent with its suffix. Any other value shows neither.
                applyTextView(vCouponContent, nCoupon.couponContent);
                applyTextView(vCouponContent2, nCoupon.couponContent2);

                switch(Integer.parseInt(nCoupon.couponDisplayType)) {
                // クーポン表示形式が「金額／割引％」ではなく「クーポンタイトル」の場合
                case 0 :
                        applyTextView(vCouponTitle, nCoupon.couponTitle);
                        applyTextView(vCouponTitle2, nCoupon.couponTitle2);
                        break;
                    case 1 :    // 金額
                       vCouponDiscount.setText(nCoupon.couponDiscountAmount + this.getResources().getString(R.string.coupon_discount_amount_safix));
                        vCouponDiscount.setVisibility(View.VISIBLE);
                       break;
                    case 2 :    // 割引％
                       vCouponDiscount.setText(nCoupon.couponDiscountPercent + this.getResources().getString(R.string.coupon_discount_percent_safix));
                       vCouponDiscount.setVisibility(View.VISIBLE);
                       break;
                    default :
                       break;
                }

                // DLタイプが"0"の場合は期限表示なし
                if("0".equals(nCoupon.couponDLType)) {
                    // First of four exclusive expiry cases, tested in order. DL type "0" hides
                    // expiry, an expired coupon shows the expired message, a coupon that has not
                    // started shows its start string, and only a running coupon gets the live
                    // countdown.
                    vExpireBlock.setVisibility(View.GONE);
                }else if (CouponUtils.isExpired(nCoupon)) {
                    vExpired.setVisibility(View.VISIBLE);
                    vExpireBlock.setVisibility(View.GONE);
                // 有効期限(開始)表示
                }else if(CouponUtils.isNotStated(nCoupon)){
                    TextView vCouponStart = (TextView) findViewById(R.id.shopDetailCouponStart);
                    View vCouponRow = (View)findViewById(R.id.shopDetailExpireRow);
                    vCouponStart.setText(CouponUtils.getCouponStartString(this,nCoupon,true));
                    vCouponStart.setVisibility(View.VISIBLE);
                    vCouponRow.setVisibility(View.GONE);
                } else {
                    // 残り期限を1秒ごとに更新
                    // A resume or download result without a stop comes here again, so the previous
                    // timer is cancelled first.
                    if(expireTimer != null) {
                        // Cancelling an already cancelled Timer does nothing, so a Timer that
                        // onStop cancelled can safely be cancelled again here.
                        expireTimer.cancel();
                    }
                    expireTimer = new Timer();
                    // The first tick comes after 1000 ms and then every 1000 ms. Until the first
                    // tick, the expiry views keep whatever text they already held.
                    expireTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // Computed on the Timer's own thread at each tick. Only the finished
                            // CouponExpireDto is handed to mHandler, because views may be changed
                            // only on the main thread.
                            final CouponExpireDto expire = CouponUtils.getCouponExpireString(ShopDetailActivity.this, nCoupon);
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    vExpireDate.setText(expire.value);
                                    vExpireLabel.setText(expire.label);
                                }
                            });
                        }
                    }, 1000, 1000);
                }

                // プリント依頼の場合、取得ボタンを隠してメッセージを表示
                if("1".equals(nCoupon.couponPrintRequest))
                {
                    // Print request and members-only are checked separately. Each hides the get
                    // button and the confirm row, and when both apply, both messages are shown.
                    findViewById(R.id.shopDetailBtnGetCoupon).setVisibility(View.GONE);
                    findViewById(R.id.shopDetailConfirm).setVisibility(View.GONE);
                    findViewById(R.id.CoupponPrintRequetMagTextView).setVisibility(View.VISIBLE);
                }

                // 会員アプリリンク表示処理
                if("1".equals(nCoupon.couponMembersAppLimited) && "free".equals("free"))
                {
                    // Entered whenever couponMembersAppLimited is "1". The string resource is
                    // parsed as HTML, and LinkMovementMethod makes the links inside it tappable.
                    findViewById(R.id.shopDetailBtnGetCoupon).setVisibility(View.GONE);
                    findViewById(R.id.shopDetailConfirm).setVisibility(View.GONE);
                    TextView lAppLink = (TextView)findViewById(R.id.CouponMembersOnlyMagTextView);
                    final CharSequence lMsgChar = Html.fromHtml(getString(R.string.label_coupon_members_only_confirm));
                    lAppLink.setText(lMsgChar);
                    lAppLink.setVisibility(View.VISIBLE);
                    MovementMethod lMethod = LinkMovementMethod.getInstance();
                    lAppLink.setMovementMethod(lMethod);
                }

                // DL type "0" hides the get button even when the print and members checks above
                // left it visible.
                if("0".equals(nCoupon.couponDLType)) {
                    findViewById(R.id.shopDetailBtnGetCoupon).setVisibility(View.GONE);
                }

            } else {
                findViewById(R.id.shopDetailCouponBlock).setVisibility(View.GONE);
                findViewById(R.id.shopDetailButtonBlock).setVisibility(View.GONE);

                findViewById(R.id.shopDetailConfirm).setVisibility(View.GONE);
            }
        }

        // Runs when either middle image field is set. The cache is tried first, and the AsyncTask
        // below loads the image only on a miss.
        if (StringUtils.isNotEmpty(nCoupon.couponImageMiddle)
            || StringUtils.isNotEmpty(nCoupon.shopImageMiddle)) {
            Bitmap middleImage = ImageService.getMiddleImageCache(nCoupon);

            // The file name is stored even when the bitmap has to be loaded, so
            // middleImageFileName can be set while middleImage is still null.
            middleImageFileName = ImageService.getMiddleImageFileName(nCoupon);
            if (middleImage != null) {
                this.middleImage = middleImage;
            } else {
                // doInBackground writes the bitmap straight into middleImage and returns nothing,
                // so the task does no work afterwards on the main thread.
                new AsyncTask<CouponInfoDto, Void, Void>() {

                    @Override
                    protected Void doInBackground(CouponInfoDto... params) {
                        CouponInfoDto coupon = params[0];
                        Bitmap middleImage = ImageService
                                .getMiddleImage(coupon);
                        ShopDetailActivity.this.middleImage = middleImage;
                        return null;
                    }

                }.execute(nCoupon);
            }
        }
        // The small image is only read from cache here. A miss leaves smallImage null, and nothing
        // in this activity loads it.
        smallImage = ImageService.getSmallImageCache(nCoupon);
        smallImageFileName = ImageService.getSmallImageFileName(nCoupon);

        {
            // Converts decimal degrees to the integer microdegrees GeoPoint takes, by a float
            // multiply then rounding. For example, "35.5" becomes 35500000. A null or non-numeric
            // lat or lon throws.
            int lat = Math.round(Float.parseFloat(nCoupon.lat) * 1E6F);
            int lon = Math.round(Float.parseFloat(nCoupon.lon) * 1E6F);

            GeoPoint point = new GeoPoint(lat, lon);
            appBean.setMapSettings(point);
            // coupon is only filled when still null, so a coupon restored or taken from AppBean
            // keeps priority over nCoupon for the navigation handler.
            if (coupon == null) {
                coupon = nCoupon;
            }
        }
    }

    /**
     * Sends the device ID, shop id, couponId and tel, in that order. The device ID is read from
     * appBean at each tap.
     */
    private void startCouponCallTask(CouponInfoDto nCoupon) {
        String deviceId = appBean.getDeviceID();
        CouponCallTask couponCallTask = new CouponCallTask();
        couponCallTask.execute(new String[]{deviceId, nCoupon.id,
                nCoupon.couponId, nCoupon.tel});
    }

    // ナビゲーション設定
    private void setUpNavigation(AppBean nAppBean,
                                 final CouponInfoDto nCoupon) {

        // A tap is checked in this order: no coupons left, coupon already in appBean.myCoupon, and
        // otherwise a Yes/No confirmation before saving.
        findViewById(R.id.shopDetailBtnGetCoupon).setOnClickListener(
                new OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // Uses the counts in nCoupon as rendered, not fresh data. A null
                        // couponRemainCount makes equals throw here.
                        if(nCoupon.couponRemainCount.equals("0")){
                            new AlertDialog.Builder(ShopDetailActivity.this)
                            .setMessage(R.string.msg_coupon_remain_count_empty)
                            .setPositiveButton(R.string.msg_ok,
                               new DialogInterface.OnClickListener() {
                                   @Override
                                   public void onClick(DialogInterface dialog,
                                                       int which) {
                                   }
                               }).show();
                        } else if (nAppBean.myCoupon.containsKey(nCoupon.couponId)) {
                            new AlertDialog.Builder(ShopDetailActivity.this)
                            .setMessage(R.string.msg_coupon_arlady_dowonloaded)
                            .setPositiveButton(R.string.msg_ok,
                               new DialogInterface.OnClickListener() {
                                   @Override
                                   public void onClick(DialogInterface dialog,
                                                       int which) {
                                   }
                               }).show();
                        } else {
                            // Only reached when coupons remain and couponId is not yet in
                            // myCoupon. No does nothing, and Yes starts the save.
                            new AlertDialog.Builder(ShopDetailActivity.this)
                                    .setTitle(R.string.label_confirm)
                                    .setMessage(R.string.cfm_download_coupon)
                                    .setNegativeButton(
                                            R.string.label_no,
                                            new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int which) {
                                                }
                                            })
                                    .setPositiveButton(
                                            R.string.label_yes,
                                            new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int which) {
                                                    // The device ID and campaign code are read when Yes
                                                    // is tapped, then passed with the coupon to
                                                    // CouponSaveTask, which also gets this activity.
                                                    String deviceId = appBean
                                                            .getDeviceID();
                                                    // 【キャンペ】キャンペーンコードを取得
                                                    String campaignCode = appBean
                                                            .getCampaignCode();
                                                    CouponSaveTask task = new CouponSaveTask(
                                                            ShopDetailActivity.this);
                                                    task.execute(nCoupon,
                                                            deviceId,
                                                            campaignCode);
                                                }
                                            }).show();
                        }
                    }
                });


        // My coupon and coupon search finish this screen after starting their target. Information
        // leaves it on the back stack.
        final Button bMyCoupon = (Button) findViewById(R.id.MenuButtonMyCoupon);
        final Intent iMyCoupon = new Intent(this, MyCouponActivity.class);

        bMyCoupon.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(iMyCoupon);
                finish();
            }
        });

        final Button bCouponSearch = (Button) findViewById(R.id.MenuButtonCouponSearch);
        final Intent iCouponSearch;
        // Reopens the class of the last coupon search screen if appBean recorded one, otherwise
        // the coupon map. Only the class is reused, so a new instance is started.
        if (appBean.lastCouponSearchActivity == null) {
            iCouponSearch = new Intent(this, CouponMapActivity.class);
        } else {
            iCouponSearch = new Intent(this, appBean.lastCouponSearchActivity
                    .getClass());
        }

        bCouponSearch.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(iCouponSearch);
                finish();
            }
        });

        final Button binformation = (Button) findViewById(R.id.MenuButtonInformation);
        final Intent iInformation = new Intent(this, InformationActivity.class);

        binformation.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(iInformation);
            }
        });

        // ナビボタンにリスナーを設定
        final Button bNavi = (Button) findViewById(R.id.shopDetailNaviButton);
        // The dialog asks first. Yes hands off to the inherited onNaviButtonClick, and No uses the
        // inherited cancelListener.
        bNavi.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ShopDetailActivity.this);
                builder.setMessage(R.string.msg_open_navigation)
                       .setPositiveButton(ShopDetailActivity.this.getString(R.string.label_yes), new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int id) {
                               onNaviButtonClick();
                           }
                       })
                       .setNegativeButton(ShopDetailActivity.this.getString(R.string.label_no), cancelListener);
                builder.show();
            }
        });

        // ナビコンボタンにリスナーを設定
        Button lButtonNaviCon = (Button) findViewById(R.id.shopDetailNaviConButton);
        lButtonNaviCon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Uri uri;
                // ナビコンアプリがインストールされているか確認
                if (isNaviconInstalled()) {
                    // Reads the coupon field, not nCoupon, and drops the last eight characters of
                    // lat and lon. For example, "12.3456789012" becomes "12.34". A value shorter
                    // than eight characters makes substring throw.
                    String latStr = coupon.lat.substring(0, coupon.lat.length()-8);
                    String lngStr = coupon.lon.substring(0, coupon.lon.length()-8);
                    // The tel parameter keeps digits only, so "03-1234-5678" becomes "0312345678".
                    // A null tel throws here.
                    uri = Uri.parse("navicon://navicon.denso.co.jp/setPOI").buildUpon()
                    .appendQueryParameter("ver", "1.4")
                    .appendQueryParameter("ll", latStr + "," + lngStr)
                    .appendQueryParameter("appName", "NAVICON_APP_NAME")
                    .appendQueryParameter("title", coupon.name)
                    .appendQueryParameter("tel", coupon.tel.replaceAll("[^0-9]", ""))
                    .appendQueryParameter("callURL", "hiscoupon://coupon_map")
                    .build();
                } else {
                    // When isNaviconInstalled is false, the store page for that package is opened
                    // instead of the app.
                    uri = Uri.parse("https://play.google.com/store/apps/details?id=jp.co.denso.navicon.view");
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // If no activity matches the URI, a chooser for the same intent is started as a
                // second attempt.
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    startActivity(Intent.createChooser(intent, null));
                }
            }
        });
    }

    // レイアウト設定
    private void setUpLayout() {
        LayoutInflater inflater = (LayoutInflater) this
                .getSystemService(LAYOUT_INFLATER_SERVICE);
        // The header text is fixed, so the shop_detail layout must contain TweetHeaderTitle and
        // BottomNvigation.
        TextView header = (TextView) this.findViewById(R.id.TweetHeaderTitle);
        header.setText(R.string.label_shop_info);

        // Attaches the bottom menu to BottomNvigation, so the menu buttons found later in
        // setUpNavigation and resetCouponCounter exist only after this call.
        inflater.inflate(
                R.layout.bottom_navigation,
                (ViewGroup) findViewById(R.id.BottomNvigation));

        // Marks coupon search as the active menu entry by swapping its background.
        findViewById(R.id.MenuButtonCouponSearch).setBackgroundResource(
                R.drawable.bg_menu_coupon_search_on);
    }

    public void resetCouponCounter(AppBean nAppBean) {
        TextView vMyCouponCount = (TextView) findViewById(R.id.MenuButtonMyCouponCount);
        // INVISIBLE keeps the badge's space in the menu layout when myCoupon is empty, unlike
        // GONE.
        if (nAppBean.myCoupon.size() > 0) {
            vMyCouponCount.setText(String.valueOf(nAppBean.myCoupon.size()));
            vMyCouponCount.setVisibility(View.VISIBLE);
        } else {
            vMyCouponCount.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * A result of 0 means success, -1 means no coupons left, and any other value shows the
     * connection failure toast. A null result throws on unboxing at the first comparison.
     */
    public void showAfterSaveDialog(Integer result, final CouponInfoDto nCoupon){

        if (result == 0) {
            final Intent intent;
                intent = new Intent(this, CouponViewActivity.class);
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setMessage(R.string.msg_download_succeed)
                    .setPositiveButton(R.string.msg_ok,
                            new DialogInterface.OnClickListener() {
                                // 实现OK按钮的监听事件
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    // The extras are added when OK is tapped. The coupon view
                                    // screen gets the couponId and the OPEN_REFERED_SAVE flag, and
                                    // this activity is not finished.
                                    intent.putExtra("BUNDLE_KEY_COUPON_ID",
                                            nCoupon.couponId);
                                    intent.putExtra("OPEN_REFERED_SAVE", true);
                                    startActivity(intent);
                                }
                            }).show();

        } else if (result == -1) {
                Toast.makeText(this,
                        getResources().getString(R.string.msg_coupon_remain_count_empty),
                        Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this,
                    getResources().getString(R.string.msg_download_connection_faild),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the text and makes the view VISIBLE, or hides it with GONE when StringUtils finds the
     * text empty. Setting VISIBLE explicitly undoes a GONE left by an earlier render.
     */
    private void applyTextView(TextView view, final String text) {
        if (StringUtils.isNotEmpty(text)) {
                    view.setText(text);
                    view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Centers the map on the coupon's point and shows a single pin chosen by category.
     */
    private void setUpMapView(CouponInfoDto nCoupon) {
        MapView mapView = (MapView) findViewById(R.id.shopDetailMap);

        MapController mapController = mapView.getController();

        // Uses the DTO's integer getters, not the float parsing in setContent, so the two points
        // may be computed differently.
        int lat = nCoupon.getLatitude();
        int lon = nCoupon.getLongitude();

        GeoPoint point = new GeoPoint(lat, lon);
        mapController.setCenter(point);
        // Zoom is fixed at 17 whatever point is shown.
        mapController.setZoom(17);
        mapView.invalidate();

        // categoryId must be numeric or parseInt throws. CouponUtils.getPinResouce maps it to the
        // pin drawable.
        int iCategoryId = Integer.parseInt(nCoupon.categoryId);
        int pinResouce = CouponUtils.getPinResouce(iCategoryId);

        Drawable pin = getResources().getDrawable(pinResouce);

        MarkerItemizedOverlay pinItemizedOverlay = new MarkerItemizedOverlay(pin);
        pinItemizedOverlay.addPoint(point);

        // Each resume or download result comes here, so the previous pin is replaced, not added to.
        mapView.getOverlays().clear();
        mapView.getOverlays().add(pinItemizedOverlay);
    }

    /**
     * Adds each non-empty middle image with its caption in slot order and skips empty slots, so
     * the list holds 0 to 4 items. For example, with only slots 1 and 3 set, there are two items
     * at positions 0 and 1.
     */
    private void setUpGallery(CouponInfoDto nCoupon) {
        // ギャラリーの範囲はmax４。
        ArrayList<ShopDetailGalleryAdapter.GalleryItem> itemList = new ArrayList<ShopDetailGalleryAdapter.GalleryItem>(4);
        // クーポン画像[中]１
        if (!TextUtils.isEmpty(nCoupon.couponImageMiddle)) {
            itemList.add(new ShopDetailGalleryAdapter.GalleryItem(nCoupon.couponImageMiddle, nCoupon.couponImageCaption));
        }
        // クーポン画像[中]２
        if (!TextUtils.isEmpty(nCoupon.couponImageMiddle2)) {
            itemList.add(new ShopDetailGalleryAdapter.GalleryItem(nCoupon.couponImageMiddle2, nCoupon.couponImageCaption2));
        }
        // クーポン画像[中]３
        if (!TextUtils.isEmpty(nCoupon.couponImageMiddle3)) {
            itemList.add(new ShopDetailGalleryAdapter.GalleryItem(nCoupon.couponImageMiddle3, nCoupon.couponImageCaption3));
        }
        // クーポン画像[中]４
        if (!TextUtils.isEmpty(nCoupon.couponImageMiddle4)) {
            itemList.add(new ShopDetailGalleryAdapter.GalleryItem(nCoupon.couponImageMiddle4, nCoupon.couponImageCaption4));
        }

        Gallery gallery = (Gallery) findViewById(R.id.Gallery);
        // A new adapter is built on every render, replacing the gallery's previous items.
        ShopDetailGalleryAdapter adapter = new ShopDetailGalleryAdapter(getApplicationContext(),itemList);
        gallery.setAdapter(adapter);

        final PagerIndicator pagerIndicator = (PagerIndicator) findViewById(R.id.PagerIndicator);
        // The indicator count equals the item count, and each gallery selection moves the
        // indicator to that position.
        pagerIndicator.setCount(itemList.size());
        gallery.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long id) {

                pagerIndicator.setCurrentPosition(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }

    /**
     * A non-null coupon renders through ViewCreate. A null one shows a dialog whose OK opens the
     * coupon map and finishes this screen.
     */
    public void applyResults(CouponInfoDto nCoupon) {
        if (nCoupon != null) {
            ViewCreate(nCoupon, appBean);
        }
        // データがnullの場合
        else {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            // Not cancelable, so the back key cannot dismiss the dialog and OK is the only way
            // out.
            alertDialog.setCancelable(false);
            alertDialog.setMessage(R.string.msg_coupon_download_faild);
            alertDialog.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        // 実现OK按钮的监听事件
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startCouponMapActivity();
                            finish();
                        }
                    });

            alertDialog.create().show();
        }
    }

    private void startCouponMapActivity() {
        Intent intent = new Intent(this, CouponMapActivity.class);
        // REORDER_TO_FRONT brings an existing coupon map activity forward instead of stacking a
        // new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    /**
     * Returns true only when the package manager finds the package. NameNotFoundException means it
     * is not installed and leaves ret false.
     */
    private boolean isNaviconInstalled() {
        boolean ret = false;
        try {
            PackageInfo info = getPackageManager().getPackageInfo("jp.co.denso.navicon.view", PackageManager.GET_META_DATA);
            if (info != null) {
                ret = true;
            }
        } catch (NameNotFoundException e) {
        }
        return ret;
    }

}
