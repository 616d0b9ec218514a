/*
 * Builds an impression-tracking URL from device and network details and sends it with a
 * fire-and-forget HTTP GET. formatImpressionUrl gathers the Android ID, Wi-Fi MAC, SIM operator,
 * API level and network type. Each lookup is wrapped so that a failure leaves an empty or zero
 * value. sendRecommendImpression hands the URL to visitUrl on a new thread. visitUrl opens an
 * AndroidHttpClient with a browser-like user agent and closes it in finally.
 */
package com.evletra.ads.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class DataCollector {
    public static String formatImpressionUrl(Context context, int adunitID, int adgroupID, String hash) {
    	// Concatenating with "" turns a null ANDROID_ID into the text "null" instead of throwing.
    	String str = "" + Settings.Secure.getString(context.getContentResolver(),
    			Settings.Secure.ANDROID_ID);
        String mac = "";
    	try{
    		WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
    		// A null MAC becomes the text "null". Any exception, such as a missing Wi-Fi service,
    		// leaves it empty.
    		mac += wm.getConnectionInfo().getMacAddress();
    	}catch(Exception e){
    		
    	}
    	String sim = "";
    	try{
    		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
    		if(tm!=null)sim = tm.getSimOperator();
    	}catch(Exception e){
    		
    	}
    	// 0 means mobile is connected or connecting, and also means no connection was found. 1 is
    	// set only when mobile is down and Wi-Fi is connected or connecting. If the Wi-Fi info is
    	// null, the exception is swallowed and the value stays 0.
    	int nType = 0;
    	try{
	    	ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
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
    	// Only the MAC is URL-encoded; the package, locale, ID and SIM values are appended as they
    	// are.
    	String url = "https://s.adserver.example/fs.php?" + "pname=" + context.getPackageName() + 
	    			 "&lang=" + Locale.getDefault() + "&aid=" + str +
	    			 "&mac=" + Uri.encode(mac) + "&sim=" + sim;
    	url += "&api=" + getSDKVersionNumber();
    	url += "&ntype=" + nType;
    	url += "&type=2";
    	// Array-style parameters, each carrying a single ad group, unit and hash for this one
    	// impression.
    	url += "&g[]=" + adgroupID;
    	url += "&u[]=" + adunitID;
    	url += "&h[]=" + hash;
    	return url;
    
     }
    
    
    
    /**
     * Returns at once. The request runs on its own thread and its outcome never reaches the
     * caller.
     */
    public static void sendRecommendImpression(final String URL){
    	Thread t = new Thread(new Runnable() {
			public void run() {
				visitUrl(URL);
			}
			});
			t.start();
    } 
    
    
    private static void visitUrl(String url) {
    	AndroidHttpClient hc = AndroidHttpClient.newInstance(getUserAgent());
        HttpGet get = new HttpGet(url);
		try {
			HttpResponse rp = hc.execute(get);
			// The status code is read but not acted on, so every response is treated the same.
			rp.getStatusLine().getStatusCode();
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(hc!=null)hc.close();
		}
    }
    
    private static int getSDKVersionNumber() {
    	 
	    int sdkVersion = 0;
	    try {
	        // Build.VERSION.SDK is a string; if it does not parse, the result falls back to 0.
	        sdkVersion = Integer.valueOf(Build.VERSION.SDK);
	    } catch (NumberFormatException e) { }
	 
	    return sdkVersion;
	}
    
    /**
     * Mimics the stock Android browser string, filled in with the OS release, default locale,
     * device model and SDK level.
     */
    private static String getUserAgent(){
    	return "Mozilla/5.0 (Linux; U; Android "+
            Build.VERSION.RELEASE+"; "+
            Locale.getDefault().toString()+"; "+
            Build.MODEL+
            " Build/"+
            Build.VERSION.SDK+
            ") AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1";
    }
}
