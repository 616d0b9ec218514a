/*
 * Shows a featured-apps page from the app server in a WebView with JavaScript enabled, under a
 * Sherlock action bar that has an up button and a progress bar. onCreate builds the page URL from
 * the same device and network fields that DataCollector sends. It then wires three things: a
 * WebViewClient that keeps app-server links inside the WebView and sends other links to openURL; a
 * chrome client that feeds load progress into the action bar; and a JavaScript object named
 * "android" whose methods call openURL and checkAppInstalled.
 */
package com.evletra.ads.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import java.util.Locale;

public class FeatureListActivity extends SherlockActivity {
    public static final String TAG = FeatureListActivity.class.getName();
    private String mFeaturedAppsURL;
    private WebView mFeaturedAppsWebView;
    private int count = 0;
    
    @Override
 	public boolean onOptionsItemSelected(MenuItem item) {
 		// The up (home) button closes the activity; every item still goes on to the superclass.
 		switch (item.getItemId()) {
 		case android.R.id.home:
 			finish();
 			break;
 		}
 		return super.onOptionsItemSelected(item);
 	}
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// The theme is set before super.onCreate so it applies when the window is created.
    	this.setTheme(mobi.infolife.common.sherlock.R.style.Theme_ATMTheme);
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which is called further down.
        requestWindowFeature(Window.FEATURE_PROGRESS);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
	    String str = "" + Settings.Secure.getString(this.getContentResolver(),
	    Settings.Secure.ANDROID_ID);
        String mac = "";
	    try{
	    	WifiManager wm = (WifiManager)this.getSystemService(Context.WIFI_SERVICE);
	    	mac += wm.getConnectionInfo().getMacAddress();
	    }catch(Exception e){
	    	
	    }
	    
	    String sim = "";
	    try{
	    	TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
	    	if(tm!=null)sim = tm.getSimOperator();
	    }catch(Exception e){
	    	
	    }
	    // Same rule as DataCollector: 0 for mobile or for no connection, 1 only when Wi-Fi alone
	    // is up or coming up.
	    int nType = 0;
    	try{
	    	ConnectivityManager conMan = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
	    	NetworkInfo mobileInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	    	NetworkInfo.State mobile = mobileInfo == null ? null : mobileInfo.getState();
	    	NetworkInfo.State wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
	    	if (mobile == NetworkInfo.State.CONNECTED || mobile == NetworkInfo.State.CONNECTING) {
	    		nType = 0;
	    	}else if (wifi == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTING){
	    		nType = 1;
	    	}
    	}catch(Exception e){
    		
    	}
	    mFeaturedAppsURL = "https://"+Config.AppServer+"/f.php?"
	        + "pname=" + getPackageName() + "&lang=" + Locale.getDefault() + "&aid=" + str
	        + "&mac=" + Uri.encode(mac) + "&sim=" + sim;
        
        // parseInt throws NumberFormatException if the SDK string is not numeric. DataCollector
        // falls back to 0 in that case instead.
        mFeaturedAppsURL += "&api=" + Integer.parseInt(Build.VERSION.SDK);
    	mFeaturedAppsURL += "&ntype=" + nType;
	    
	    // Logs the full URL, device identifiers included, at verbose level.
	    Log.v(TAG, mFeaturedAppsURL);
        mFeaturedAppsWebView = new WebView(this);
        setContentView(mFeaturedAppsWebView);
        mFeaturedAppsWebView.getSettings().setJavaScriptEnabled(true);
        mFeaturedAppsWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        mFeaturedAppsWebView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
				//只有应用服务器的https页面在此打开（页面可调用android接口），其余链接交给外部应用
				if (url.startsWith("https://" + Config.AppServer + "/")) {
					view.loadUrl(url);
				} else {
					openURL(url, null);
				}
				// Returning true tells the WebView the URL is handled here, so it never loads the
				// link on its own.
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}
		});
        mFeaturedAppsWebView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onReceivedTitle(WebView view, String title) {
            }

            @Override
            public void onProgressChanged(WebView view, int progress) {
                // Window.PROGRESS_END is 10000, so a WebView progress of 50 becomes 5000, which is
                // half the bar.
                FeatureListActivity.this.setSupportProgress(progress * Window.PROGRESS_END / 100);
                super.onProgressChanged(view, progress);
            }
        });
        // An instance is exposed to page script under the name "android", so page scripts call
        // android.openLink and android.isAppInstalled.
        class JsCallback{
        	public void openLink(String url, String backurl){
        		openURL(url, backurl);
        	}
        	public boolean isAppInstalled(String packageName){
        		return checkAppInstalled(packageName);
        	}
        }
        mFeaturedAppsWebView.addJavascriptInterface(new JsCallback(),"android");
        mFeaturedAppsWebView.loadUrl(mFeaturedAppsURL);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    /**
     * Tries an ACTION_VIEW intent for url. If that throws, for example because no app handles the
     * link, it opens backurl instead, but only when backurl starts with "http". A failure in the
     * fallback startActivity is outside the try.
     */
    private void openURL(String url, String backurl) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        } catch(Throwable t) {
        	if (backurl!=null&&backurl.startsWith("http")){
        		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(backurl));
                startActivity(intent);
        	}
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
}
