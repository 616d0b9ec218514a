/*
 * Pause screen whose three menu rows resume, restart through NativeConnection.GameRetry, or return
 * to the game menu through NativeConnection.GotoGameMenu, each closing the activity afterwards. If
 * the intent carries a RecommendApp parcel under "recommend_app", its promotion image is shown,
 * and tapping it opens the click URL built by RecommendAppActivity.formatClickUrl and closes the
 * screen.
 */
package com.taldator.bowman;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evletra.ads.sdk.RecommendApp;
import com.taldator.natives.NativeConnection;

import java.io.File;
import java.io.FileInputStream;

public class PauseActivity extends Activity {
	
	private RecommendApp mRecommendApp = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pause);
		mRecommendApp = getIntent().getParcelableExtra("recommend_app");
		Log.e("RecommendAppActivity", "r:" + mRecommendApp);
		String path = null;
		String downloadUrl = null;
		// Without a recommendation both path and downloadUrl stay null, which hides the promotion
		// image below.
		if (mRecommendApp != null) {
			path = mRecommendApp.getPromotionImagePath();
			downloadUrl = RecommendAppActivity.formatClickUrl(this, 
					mRecommendApp.getAdunitId(), 
					mRecommendApp.getAdgroupId(), 
					mRecommendApp.getHash(), 
					mRecommendApp.getDownloadPath(),
					mRecommendApp.getSig());
			Log.d("Recommend", downloadUrl);
		}
		// Copied into a final local so the anonymous click listener further down can capture it.
		final String url = downloadUrl;
		LinearLayout resume = (LinearLayout)findViewById(R.id.pause_menu_resume);
		LinearLayout retry = (LinearLayout)findViewById(R.id.pause_menu_retry);
		LinearLayout menu = (LinearLayout)findViewById(R.id.pause_menu_menu);
		
		resume.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				finish();
			}
		});
		
		retry.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				NativeConnection.GameRetry();
				finish();
			}
		});
		
		menu.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				NativeConnection.GotoGameMenu();
				finish();
			}
		});
		
		ImageView promotion = (ImageView)findViewById(R.id.pause_menu_promotion);
		// INVISIBLE hides the image but keeps its space in the layout, so the menu rows keep their
		// positions.
		if (path != null) {
			promotion.setVisibility(View.VISIBLE);
			File imgFile = new File(path);
			Bitmap bmImg = decodeFile(imgFile);
			promotion.setImageBitmap(bmImg);
		} else {
			promotion.setVisibility(View.INVISIBLE);
		}
		promotion.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				openURL(url);
				finish();
			}
		});
	}
	
    /**
     * Decodes the whole image at full resolution (sample size 1), opening the file twice. Returns
     * null if the file can't be opened or decoded: exceptions are printed, and Errors such as
     * running out of memory are caught silently, both leaving b null.
     */
    public static Bitmap decodeFile(File f) {
        Bitmap b = null;
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            FileInputStream fis = new FileInputStream(f);
            BitmapFactory.decodeStream(fis, null, o);
            fis.close();
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = 1;
            fis = new FileInputStream(f);
            b = BitmapFactory.decodeStream(fis, null, o2);
            fis.close();
             
        } catch (Exception e) { 
             e.printStackTrace();
        } catch (Error e) {
        	
    	}
        return b;
    }
 	
	public boolean onKeyUp (int keyCode, KeyEvent event)
    {
		return super.onKeyUp(keyCode, event);
    }
	
	/**
	 * Hands the URL to whichever activity handles ACTION_VIEW; any failure, including having no
	 * handler, is printed and ignored.
	 */
	private void openURL(String url) {
		try {
			Log.e("PauseActivity", "open url:" + url.length());
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(intent);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
}
