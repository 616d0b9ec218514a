/*
 * Shows a short toast for each ad lifecycle callback of the Mobile Ads AdListener so ad loading
 * can be watched on screen. For a failed load, the AdRequest error code is turned into a readable
 * reason.
 */
package com.taldator.bowman;

import android.content.Context;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;

public class ToastAdListener extends AdListener{
	
	/**
	 * Every Toast.makeText call uses this context, which is held for as long as the listener
	 * lives.
	 */
	private Context mContext;
	
	public ToastAdListener(Context context){
		mContext = context;
	}

    @Override  
    public void onAdLoaded() {
    	Toast.makeText(mContext, "onAdLoaded()", Toast.LENGTH_SHORT).show();
    }  
  
    @Override  
    public void onAdFailedToLoad(int errorCode) {
    	String errorReason = "";
        // A code outside these four cases leaves the reason empty, so the toast reads
        // "onAdFailedToLoad()".
        switch(errorCode) {
            case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                errorReason = "Internal error";
                break;
            case AdRequest.ERROR_CODE_INVALID_REQUEST:
                errorReason = "Invalid request";
                break;
            case AdRequest.ERROR_CODE_NETWORK_ERROR:
                errorReason = "Network Error";
                break;
            case AdRequest.ERROR_CODE_NO_FILL:
                errorReason = "No fill";
                break;
        }
        Toast.makeText(mContext, String.format("onAdFailedToLoad(%s)", errorReason), Toast.LENGTH_SHORT).show();
    }  
       
    @Override  
    public void onAdOpened() {  
        Toast.makeText(mContext, "onAdOpened()", Toast.LENGTH_SHORT).show();
    }  
  
    @Override  
    public void onAdClosed() {  
        Toast.makeText(mContext, "onAdClosed()", Toast.LENGTH_SHORT).show();
    }  

    @Override
    public void onAdLeftApplication() {  
        Toast.makeText(mContext, "onAdLeftApplication()", Toast.LENGTH_SHORT).show();
    }  
}
