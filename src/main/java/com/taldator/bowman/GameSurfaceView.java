/*
 * Draws a Bitmap onto this SurfaceView each time Update is called, but only while the surface
 * exists, that is, between surfaceCreated and surfaceDestroyed. Size changes are forwarded to
 * NativeConnection.ChangeSurface, and notifySurfaceChangedSucc later installs the replacement
 * bitmap and dimensions. The most recently constructed view is kept in a static field so
 * GetSurfaceBitmap can return its current bitmap.
 */
package com.taldator.bowman;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.taldator.natives.NativeConnection;

public class GameSurfaceView extends SurfaceView implements
		SurfaceHolder.Callback 
{
	public int mWidth;
	public int mHeight;
	public int mFormat;
	/**
	 * True only between surfaceCreated and surfaceDestroyed; Update checks it before it tries to
	 * lock the canvas.
	 */
	private boolean mDrawable;
	private SurfaceHolder mHolder; 
	private Context mContext;
	
	public Bitmap mBmp;
	
	static GameSurfaceView sInstance = null;
	
	public GameSurfaceView(Context c, int width, int height, Bitmap bmp, int format) {
		super(c);
		sInstance = this;
		mContext = c;
		mWidth = width;
		mHeight = height;
		mFormat = format;
		mDrawable = false;
		mHolder = getHolder();				
		mHolder.addCallback(this);
		mBmp = bmp;
	}
	
	public void surfaceCreated(SurfaceHolder holder) {
		holder.setFormat(mFormat);
		mDrawable = true;
	}
	
	public void notifySurfaceChangedSucc(Bitmap bmp, int width, int height){
		mWidth = width;
		mHeight = height;
		// The old bitmap is recycled, so anyone who got it from GetSurfaceBitmap must fetch it
		// again.
		mBmp.recycle();
		mBmp = bmp;
	}
	
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		NativeConnection.ChangeSurface(width, height);
    }

	public void surfaceDestroyed(SurfaceHolder holder) {
		mDrawable = false;
	}
	
	public boolean Update(){
		if (mDrawable){
			Canvas cvs = mHolder.lockCanvas();
			// lockCanvas can return null even while drawable; then nothing is posted and Update
			// returns false.
			if (cvs != null){
				cvs.drawBitmap(mBmp, 0, 0, null);
				mHolder.unlockCanvasAndPost(cvs);
				return true;
			}
		}
		return false;
	}
	
	static Bitmap GetSurfaceBitmap(){
		return sInstance != null ? sInstance.mBmp : null;
	}
}
