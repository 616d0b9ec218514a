/*
 * Shows one RecommendApp passed in the "recommend_app" Intent extra and reports an impression when
 * it is shown. The app appears either as a full-screen promotion image or as an icon, title and
 * description with two buttons. Clicking the image or the positive button opens the click-tracking
 * URL from formatClickUrl, which wraps the app's download path with device details, ad ids, hash
 * and sig. The close or negative button finishes the activity. The decoded bitmap is kept in
 * mIconBmp so onDestroy can recycle it.
 */
package com.evletra.ads.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;

import mobi.infolife.common.sherlock.R;

public class RecommendAppActivity extends Activity {
    private ImageView mAppIconImageView;
    private TextView mAppTitleTextView;
    private TextView mAppDescriptionTextView;
    private Button mPositiveButton;
    private Button mNegativeButton;
    
    private Bitmap mIconBmp = null;
    private RecommendApp mRecommendApp = null;
    
    private ImageView closeBtn;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRecommendApp = getIntent().getParcelableExtra("recommend_app");
        // A missing extra ends the activity before any layout is set or any tracking is sent.
        if (mRecommendApp == null) {
            finish();
            return;
        }
        String promotionPath = mRecommendApp.getPromotionImagePath();
        // Built once before the layout is chosen, so both click handlers share the same URL.
        final String downloadUrl = formatClickUrl(this, mRecommendApp.getAdunitId(), mRecommendApp.getAdgroupId(), mRecommendApp.getHash()
                , mRecommendApp.getDownloadPath(), mRecommendApp.getSig());
        Log.d("Recommend", downloadUrl);
        // A non-null promotion path selects the full-screen layout. The no-title feature must be
        // requested before setContentView is called.
        if(promotionPath!=null){
        	requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        	setContentView(R.layout.recommend_big_promotion);
        	mAppIconImageView = (ImageView) findViewById(R.id.into_pro);
        	closeBtn = (ImageView) findViewById(R.id.close_pro);
        	mIconBmp = BitmapFactory.decodeFile(promotionPath);
            if (mIconBmp != null) {
                mAppIconImageView.setImageBitmap(mIconBmp);
            } else{
            	// An undecodable promotion file ends the activity. The return also skips the
            	// impression below, so no impression is sent.
            	finish();
            	return;
            }
            mAppIconImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openURL(downloadUrl);
                }
            });
            closeBtn.setOnClickListener(new View.OnClickListener() {
            	@Override
            	public void onClick(View v){
            		finish();
            	}
            });
        }else{
        	setContentView(R.layout.recommend_app);
            setTitle(R.string.recommend_app);
            mAppIconImageView = (ImageView) findViewById(R.id.app_icon_imageview);
            mAppTitleTextView = (TextView) findViewById(R.id.app_title_textview);
            mAppDescriptionTextView = (TextView) findViewById(R.id.app_description_textview);
            mPositiveButton = (Button) findViewById(R.id.positive_button);
            mNegativeButton = (Button) findViewById(R.id.negative_button);
            mAppTitleTextView.setText(mRecommendApp.getTitle());
            mAppDescriptionTextView.setText(mRecommendApp.getDescription());
            mIconBmp = BitmapFactory.decodeFile(mRecommendApp.getIconPath());


            // If the icon cannot be decoded, the layout's own image stays and the screen is still
            // shown.
            if (mIconBmp != null) {
                mAppIconImageView.setImageBitmap(mIconBmp);
            }
            mPositiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openURL(downloadUrl);
                }
            });
            mNegativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        // Always true here because the null case returned earlier; this is reached only after one
        // of the layouts was set.
        if (mRecommendApp != null) {
            String url = DataCollector.formatImpressionUrl(this, mRecommendApp.getAdunitId(), mRecommendApp.getAdgroupId(), mRecommendApp.getHash());
            Log.d("Recommend", url);
            DataCollector.sendRecommendImpression(url);
        }
    }



    public static String formatClickUrl(Context context, int adunitID, int adgroupID, String hash, String realurl, String sig) {
        String str = "" + Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        String mac = "";
        try{
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            mac += wm.getConnectionInfo().getMacAddress();
        } catch (Exception e) {
        }

        String sim = "";
        try{
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) sim = tm.getSimOperator();
        } catch (Exception e) {
        }
        // 0 for mobile or for no connection, 1 only when Wi-Fi alone is connected or connecting; a
        // failed lookup leaves 0.
        int nType = 0;
        try{
            ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mobileInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            NetworkInfo.State mobile = mobileInfo == null ? null : mobileInfo.getState();
            NetworkInfo.State wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
            if (mobile == NetworkInfo.State.CONNECTED || mobile == NetworkInfo.State.CONNECTING) {
                nType = 0;
            } else if (wifi == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTING) {
                nType = 1;
            }
        } catch (Exception e) {

        }
        String url = "https://c.adserver.example/rd.php?" + "pname=" + context.getPackageName() +
                "&lang=" + Locale.getDefault() + "&aid=" + str +
                "&mac=" + Uri.encode(mac) + "&sim=" + sim;
        // Integer.valueOf throws on a non-numeric SDK string, and that exception propagates out
        // through onCreate.
        url += "&api=" + Integer.valueOf(Build.VERSION.SDK);
        url += "&ntype=" + nType;
        url += "&type=2";
        url += "&adgroup=" + adgroupID;
        url += "&adunit=" + adunitID;
        url += "&hash=" + hash;
        url += "&url=" + Uri.encode(realurl);
        url += "&sig=" + sig;
        return url;

    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Once the activity is gone nothing draws the bitmap, so its pixel memory can be freed
        // right away.
        if (mIconBmp != null) {
            mIconBmp.recycle();
        }
    }

    private void openURL(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        } catch(Throwable t) {
            // Failures such as having no app for the link are only logged, and the activity stays
            // open.
            t.printStackTrace();
        }
    }
    /**
     * Uses a market: link when the Play Store package is installed, otherwise the web equivalent.
     * Both carry a referrer whose campaign value is this app's package name.
     */
    private void showDetailsInGoogleMarket(String packageName) {
        if (isGoogleMarketInstalled()) {
            openURL("market://details?id=" + packageName
                    +"&referrer=utm_source%3Dgoogle%26utm_medium%3Drecommend%26utm_term%3Dexamplevendor%26utm_campaign%3D"
                    + getPackageName());
        } else {
            openURL("http://market.android.com/details?id=" + packageName
                    +"&referrer=utm_source%3Dgoogle%26utm_medium%3Drecommend%26utm_term%3Dexamplevendor%26utm_campaign%3D"
                    + getPackageName());
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, and that
     * case maps to false.
     */
    private boolean checkAppInstalled(String packageName){
        PackageManager packageManager = getPackageManager();
        boolean isappinstalled = false;
        try{
            packageManager.getPackageInfo(packageName, 0);
            isappinstalled = true;
        }catch(PackageManager.NameNotFoundException e){
            isappinstalled = false;
        }
        return isappinstalled;
    }
    private boolean isGoogleMarketInstalled() {
        return checkAppInstalled("com.android.vending");
    }
}
