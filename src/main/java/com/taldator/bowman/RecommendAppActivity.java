/*
 * Shows a recommendation passed in the intent as a RecommendApp parcel under "recommend_app". It
 * is shown either as a full-window promotion image or as a layout with an icon, title, description
 * and two buttons. Both variants open the same click URL from formatClickUrl, and once the UI is
 * set up an impression URL is reported through DataCollector. formatClickUrl is static so
 * PauseActivity can build the same link, and the decoded bitmap is kept in mIconBmp so onDestroy
 * can recycle it.
 */
package com.taldator.bowman;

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

import com.evletra.ads.sdk.DataCollector;
import com.evletra.ads.sdk.RecommendApp;

import java.util.Locale;

@SuppressWarnings("deprecation")
public class RecommendAppActivity extends Activity {

	private Button mPositiveButton;

	private Button mNegativeButton;

	private TextView mAppTitleTextView;

	private TextView mAppDescriptionTextView;

	private ImageView mAppIconImageView;
	
	private ImageView closeBtn;

	/**
	 * Holds whichever bitmap was decoded, the promotion image or the icon, so onDestroy can free
	 * it.
	 */
	private Bitmap mIconBmp = null;

	private RecommendApp mRecommendApp = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mRecommendApp = getIntent().getParcelableExtra("recommend_app");
		// With no parcel the activity finishes without setting any content or sending an
		// impression.
		if (mRecommendApp == null) {
			finish();
		} else {
			// check promotion image
			String promotionPath = mRecommendApp.getPromotionImagePath();
			final String url = formatClickUrl(this, 
					mRecommendApp.getAdunitId(), 
					mRecommendApp.getAdgroupId(), 
					mRecommendApp.getHash(), 
					mRecommendApp.getDownloadPath(),
					mRecommendApp.getSig());
			Log.d("Recommend", url);
			
			if (promotionPath != null){             
	            // requestWindowFeature must run before setContentView, which is why it comes first
	            // in this branch.
	            requestWindowFeature(Window.FEATURE_NO_TITLE);
	    		
	    		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); // hide background
	            setContentView(R.layout.recommend_big_promotion);
	            mAppIconImageView = (ImageView) findViewById(R.id.into_pro);    
	            closeBtn =(ImageView)findViewById(R.id.close_pro);
	            mIconBmp = BitmapFactory.decodeFile(promotionPath);
				// If the promotion image can't be decoded, the activity finishes and returns
				// early, so no impression is sent for it.
				if (mIconBmp != null) { 			
					mAppIconImageView.setImageBitmap(mIconBmp);
				}else {
					finish();
					return;
				}
				mAppIconImageView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						openURL(url);
					}
				});
				
				closeBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});
	           
	        }else {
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
				// An icon that fails to decode leaves the layout's own image in place instead of
				// closing the screen.
				if (mIconBmp != null) {
					mAppIconImageView.setImageBitmap(mIconBmp);
				}
				
				mPositiveButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						openURL(url);
					}
				});
				
				mNegativeButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});
			}
			// Reached after either layout is set up, so one impression is reported for each
			// successful onCreate.
			if (mRecommendApp != null) {
				String impressionUrl = DataCollector.formatImpressionUrl(this, 
						mRecommendApp.getAdunitId(), 
						mRecommendApp.getAdgroupId(), 
						mRecommendApp.getHash());
				Log.d("Recommend", impressionUrl);
				DataCollector.sendRecommendImpression(impressionUrl);
			}
		}
	}
	
	/**
	 * Builds the click-tracking URL from query parameters in a fixed order: package name, default
	 * locale, Android ID, Wi-Fi MAC, SIM operator, API level, network type, a constant type of 2,
	 * ad group, ad unit, hash, target URL and signature. Only mac and realurl are URI-encoded;
	 * every other value is appended as it is.
	 */
	public static String formatClickUrl(Context pCtx, int adunitID, int adgroupID, String hash, String realurl, String sig) {

		// Concatenating with "" turns a null ANDROID_ID into the text "null" instead of a null
		// reference.
		String aid = "" + Settings.Secure.getString(pCtx.getContentResolver(), Settings.Secure.ANDROID_ID);
		
		// mac and sim stay empty if their services throw, because those exceptions are discarded;
		// a null MAC becomes "null" through +=.
		String mac = "";
		try {
			WifiManager wifiMan = (WifiManager) pCtx.getSystemService(Context.WIFI_SERVICE);
			mac += wifiMan.getConnectionInfo().getMacAddress();
		} catch (Exception e) {
			
		}
		
		String sim = "";
		try {
			TelephonyManager tMgr =(TelephonyManager)pCtx.getSystemService(Context.TELEPHONY_SERVICE);
			if (tMgr != null)
				sim = tMgr.getSimOperator();
		} catch (Exception e) {
			
		}
			
		StringBuilder url = new StringBuilder();
		// Stays 0 when neither network is up or when the lookup throws. Mobile is checked first,
		// so a device with both up reports 0; for example, mobile DISCONNECTED and Wi-Fi CONNECTED
		// gives 1.
		int nType = 0;

		// 0-mobile 1-wifi
		try {
			ConnectivityManager conMan = (ConnectivityManager) pCtx.getSystemService(Context.CONNECTIVITY_SERVICE);
		    
		    //mobile 3G Data Network
		    NetworkInfo mobileInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		    // getNetworkInfo can return null for mobile on devices without that network type, so
		    // the state then stays null.
		    NetworkInfo.State mobile = mobileInfo == null ? null : mobileInfo.getState();
		    //wifi
		    NetworkInfo.State wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState(); 
		    
		    if(mobile == NetworkInfo.State.CONNECTED||mobile==NetworkInfo.State.CONNECTING)
		    {
		    	nType = 0;
		    }
		    else if(wifi == NetworkInfo.State.CONNECTED||wifi==NetworkInfo.State.CONNECTING)
		    {
		    	nType = 1;
		    }
		} catch (Exception e) {
			
		}
		
		
		url.append("https://c.evletra.com/rd.php?pname=");
		url.append(pCtx.getPackageName());
		
		url.append("&lang=" + Locale.getDefault());
		url.append("&aid=" + aid);
		
		url.append("&mac=" + Uri.encode(mac));
		url.append("&sim=" + sim);
		
		// Build.VERSION.SDK is the API level as a string, and Integer.valueOf parses it, so "19"
		// becomes 19.
		url.append("&api=" + Integer.valueOf(Build.VERSION.SDK));
		url.append("&ntype=" + nType);
		url.append("&type=2");
		url.append("&adgroup=" + adgroupID);
		url.append("&adunit="+adunitID);
		url.append("&hash=" + hash);
		url.append("&url=" + Uri.encode(realurl));
		url.append("&sig="+sig);
	
		return url.toString();
	}
    @Override
    public void onDestroy(){
    	super.onDestroy();
    	// Frees the decoded bitmap's pixel memory once the activity is gone; it must not be drawn
    	// after this.
    	if (mIconBmp != null){
    		mIconBmp.recycle();
    	}
    }
    private void openURL(String url) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(intent);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Open details in google market.
	 */
	private void showDetailsInGoogleMarket(String packageName) {
		// Uses the market: scheme when the store package is installed, otherwise the web address.
		// Both carry a referrer whose campaign is this app's package name.
		if (isGoogleMarketInstalled()) {
			openURL("market://details?id="
					+ packageName
					+ "&referrer=utm_source%3Dgoogle%26utm_medium%3Drecommend%26utm_term%3Dinfolife%26utm_campaign%3D"
					+ getPackageName());
		} else {
			openURL("http://market.android.com/details?id="
					+ packageName
					+ "&referrer=utm_source%3Dgoogle%26utm_medium%3Drecommend%26utm_term%3Dinfolife%26utm_campaign%3D"
					+ getPackageName());
		}
	}

	/**
	 * Check if app have been installed.
	 */
	private boolean checkAppInstalled(String packageName) {
		// getPackageInfo throws NameNotFoundException for a package that isn't installed, and the
		// catch below turns that into false.
		PackageManager packageManager = getPackageManager();
		boolean isInstalled;

		try {
			// installed
			packageManager.getPackageInfo(packageName, 0);
			isInstalled = true;
		} catch (PackageManager.NameNotFoundException e) {
			isInstalled = false;
		}

		return isInstalled;
	}
	/**
	 * Check if google market is installed.
	 */
	private boolean isGoogleMarketInstalled() {
		return checkAppInstalled("com.android.vending");
	}
}
