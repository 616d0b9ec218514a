/*
 * Bridges a native game library and the Android app by turning Java-side touch, key, lifecycle,
 * surface-size and menu calls into Messages for a Handler that lives on its own looper thread, so
 * the native calls made from those paths all run on that single thread. The constructor registers
 * itself in the static sInstance and starts that thread, and init loads the library and waits
 * until the thread has built the handler, so init must finish before any call that posts a
 * message. Static methods let native code call back into Java for the frame bitmap, audio output,
 * device identifiers and a numbered command dispatch to GameActivity. A tick message re-posts
 * itself to keep the game loop running until a pause clears it.
 */
package com.taldator.natives;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.taldator.bowman.GameActivity;
import com.taldator.bowman.GameSurfaceView;
import com.taldator.bowman.Utils;

import java.nio.ByteBuffer;
import java.util.UUID;

public class NativeConnection
{
	/**
	 * Id returned by StartGame and passed to every touch and key call; it stays 0 until
	 * CreateGamer succeeds.
	 */
	private int mGameId;
	private GameThread mPlayThread;
	/**
	 * Assigned on GameThread once its looper is prepared; init polls until it is non-null, and
	 * most posting methods use it without a null check.
	 */
	public GamerHandler mGameHandler = null;
	public GameSurfaceView mSurface;
	private Context mContext;
	/**
	 * Holds the package name, which getSubmitLink returns unchanged.
	 */
	String mTestMyGameFlag=null;

	/**
	 * These are Message.what codes, except MSGCENTER_CLOSE_GAME, which is compared against arg1 of
	 * a MSGCENTER_JAVA_PLAY message.
	 */
	private static final int MSGCENTER_GAME_MOUSEEVENT = 1;
	private static final int MSGCENTER_GAME_CONTROL = 2;
	private static final int MSGCENTER_CLOSE_GAME = 2;
	private static final int MSGCENTER_CHANGE_SURFACE = 4;
	private static final int MSGCENTER_JAVA_PLAY = 5;
	private static final int MSGCENTER_KEY_MSG = 12;

	/**
	 * These travel in arg1 of a MSGCENTER_GAME_CONTROL message and reach GameMsgCenterControl as
	 * its msgtype.
	 */
	private static final int MSGCENTER_TICK = 1;
	private static final int MSGCENTER_PAUSE = 6;
	private static final int MSGCENTER_RESUME = 7;

    /**
     * MSGCENTER_DOCMD is a what code; the TYPE values travel in arg1 and choose which
     * NotifyMenuCommand arguments the handler sends.
     */
    private static final int MSGCENTER_DOCMD = 6;
    private static final int MSGCENTER_DOCMD_TYPE_GOMENU = 1;
    private static final int MSGCENTER_DOCMD_TYPE_PURCHASE_RESULT = 2;
    private static final int MSGCENTER_DOCMD_TYPE_RETRY = 3;
    private static final int MSGCENTER_DOCMD_TYPE_ADDPOINTS = 4;

	/**
	 * Resolved from the library that init loads, so none of these may be called before init
	 * returns true.
	 */
	private native int StartGame(String bmpPath,String path,int width,int height, int orientation);
	private native int ProcessTouchEvent(int gameId, int x, int y, int type);
	private native int ProcessKeyEvent(int gameId, int keycode, int keyvalue);

	private native int GameMsgCenterControl(int msgtype,int cmd,int nRoleInst);
	private native int SurfaceChangeNotify(Bitmap bitmap,int width,int height);

	private native int NotifyMenuCommand(String command, String cmd,String data);
	public  native int fillAssetFile1(ByteBuffer pBuff, int length);	
	public  native void frameCompleteNotify();

	private Utils mPcmPlay;
	
	static NativeConnection sInstance;

	public NativeConnection(Context ctx, GameSurfaceView view)
	{
		// Static callbacks always act on the most recently constructed instance.
		sInstance = this;
		
		mPcmPlay = new Utils(this);

		mContext = ctx;
		mSurface = view;
		mGameId = 0;

		// The handler is created asynchronously inside the thread, so mGameHandler is still null
		// when the constructor returns.
		mPlayThread = new GameThread();
		mPlayThread.start();
		
		mTestMyGameFlag=mContext.getPackageName();
	}
	
	/**
	 * Returns false, without waiting, if the library cannot be loaded; otherwise polls in 1 ms
	 * steps for the handler, and an interrupt ends the wait early yet still returns true.
	 */
	public boolean init()
    {
        try
        {
            System.loadLibrary("piigame4n");
        }
        catch (Throwable e)
        {
            return false;
        }
        
		try
		{
            while (null == mGameHandler)
            {
                Thread.sleep(1);
            }
		}
		catch (Exception e)
		{
		}
		
		return true;
	}
	
	public String getSubmitLink()
	{
		return mTestMyGameFlag;
	}

	public boolean loadDataAsset()
    {
	    // One-element array used as an out-parameter: getAssetFile writes the byte count into
	    // length[0].
	    int[] length = new int[1];
        GameActivity activity = (GameActivity)sInstance.mContext;
	    ByteBuffer assetBuf = activity.getAssetFile("raw","raw/config.in",length);
	    int ret = fillAssetFile1(assetBuf,length[0]); 
	    
        // A nonzero native result is reported as success.
        return ret != 0;
    }
    
    public int CreateGamer()
    {
		String sDataPath = mContext.getFilesDir().getPath();

		try
		{
			// Looks up this app's own package; if that throws NameNotFoundException the game is
			// not started and 0 is returned.
			mContext.getPackageManager().getPackageInfo(mContext.getPackageName(),
				PackageManager.GET_UNINSTALLED_PACKAGES);
			
			// Passes the files directory, a null second path, the current surface size and the
			// activity's mOpenFlag as orientation.
			mGameId = StartGame(sDataPath,null,mSurface.mWidth,mSurface.mHeight,((GameActivity)mContext).mOpenFlag);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
			return 0;
		}

		return mGameId;
	}

	public void PushTapEvent(int x, int y, int type)
	{
		// A Message carries only two int arguments, so the three touch values are boxed into a
		// TouchEvent object.
		TouchEvent item = new TouchEvent(x, y, type);
        Message msg = mGameHandler.obtainMessage(MSGCENTER_GAME_MOUSEEVENT, item);
		mGameHandler.sendMessage(msg);
	}
	
	public void QueueKeyEvent(int type, int keycode)
	{
		// The handler passes arg1 as ProcessKeyEvent's keycode and arg2 as its keyvalue, so type
		// arrives as keycode and keycode as keyvalue.
		Message msg = mGameHandler.obtainMessage(MSGCENTER_KEY_MSG, type, keycode);
		mGameHandler.sendMessage(msg);
	}

	public static void ChangeSurface(int width,int height)
    {
		// Zero or negative sizes and calls made before the handler exists are dropped silently.
		if (sInstance != null && sInstance.mGameHandler != null && width > 0 && height > 0)
        {
            Message msg = sInstance.mGameHandler.obtainMessage(MSGCENTER_CHANGE_SURFACE, width, height);
            sInstance.mGameHandler.sendMessage(msg);
		}
	}

	
	public void IAPRes(String product)
	{
		// The product string rides in obj and reaches native code as the data of an
		// "InAppPurchase" command.
		Message msg = mGameHandler.obtainMessage(MSGCENTER_DOCMD, MSGCENTER_DOCMD_TYPE_PURCHASE_RESULT, 0, product);
		mGameHandler.sendMessage(msg);
	}

    public void gotoGameMenu()
    {
        Message msg = mGameHandler.obtainMessage(MSGCENTER_DOCMD,
                                                 MSGCENTER_DOCMD_TYPE_GOMENU,
                                                 0,"GotoGameMenu");
        mGameHandler.sendMessage(msg);
    }
    /**
     * Static wrappers like this do nothing when no instance has been constructed.
     */
    public static void GotoGameMenu()
    {
		if(sInstance != null)
			sInstance.gotoGameMenu();
    }
    
    public void gameRetry()
    {
        Message msg = mGameHandler.obtainMessage(MSGCENTER_DOCMD,
                                                 MSGCENTER_DOCMD_TYPE_RETRY,
                                                 0,"GameRetry");
        mGameHandler.sendMessage(msg);
    }
    public void addPoints(int points)
    {
        // Points travel in arg2 and are turned into a decimal string by the handler, e.g. 50
        // becomes "50".
        Message msg = mGameHandler.obtainMessage(MSGCENTER_DOCMD,
                                                 MSGCENTER_DOCMD_TYPE_ADDPOINTS,
                                                 points,"GameAddPoints");
        mGameHandler.sendMessage(msg);
    }
    public static void AddPoints(int points)
    {
        if(sInstance != null)
            sInstance.addPoints(points);
    }
    public static void GameRetry()
    {
        if(sInstance != null)
            sInstance.gameRetry();
    }
	public void StartPlayer()
	{
		if (mGameHandler != null)
        {
			// arg2 of 1 marks a self-repeating tick; the null check lets this run before the
			// handler exists.
			Message msg = mGameHandler.obtainMessage(MSGCENTER_GAME_CONTROL, MSGCENTER_TICK, 1);
			mGameHandler.sendMessage(msg);
		}
	}

	public void PauseGame()
	{
		// arg2 of 0 makes the handler clear all queued control messages after passing PAUSE, which
		// stops the tick chain.
		Message msg = mGameHandler.obtainMessage(MSGCENTER_GAME_CONTROL, MSGCENTER_PAUSE, 0);
		mGameHandler.sendMessage(msg);
	}

	public void ResumeGame()
	{
		// arg2 of 2 makes the handler clear queued control messages and post one fresh tick at
		// once, restarting the loop.
		Message msg = mGameHandler.obtainMessage(MSGCENTER_GAME_CONTROL, MSGCENTER_RESUME, 2);
		mGameHandler.sendMessage(msg);
	}

	public void CloseGame()
	{
		// Handled on the game thread by ending the whole process.
		Message msg = mGameHandler.obtainMessage(MSGCENTER_JAVA_PLAY, MSGCENTER_CLOSE_GAME, 0);
		mGameHandler.sendMessage(msg);
	}
	
	public static Bitmap GetSurfaceView()
    {
		return sInstance == null ? null : sInstance.mSurface.mBmp;
	}

	public static int InitSoundDevice(int nStreamType,int nSampleRateInHz,int nNumOfChannels,int bps) 
	{
		// The stream type is not passed on; Utils receives rate, channels, bits per sample and 0.
		return sInstance == null ? 0 : sInstance.mPcmPlay.InitSoundDevice(nSampleRateInHz, nNumOfChannels, bps, 0);
	}
	public static int FeedSoundBuffer(short[] buffer, int len) 
	{
		return sInstance != null && sInstance.mPcmPlay != null
            ? sInstance.mPcmPlay.FeedSoundBuffer(buffer, len) : 0;
	}
	public static void CloseAudioDevice() {
		if(sInstance != null && sInstance.mPcmPlay != null)
			sInstance.mPcmPlay.CloseAudioDevice();
	}
	
	public static void UpdateSurface() {
		if(sInstance != null && sInstance.mSurface != null)
			sInstance.mSurface.Update();		
	}
	

	// Packs the service, receiver and activity counts into one int, one byte each.
	public static int r()
	{
		// sInstance is dereferenced without a null check, unlike the other static callbacks.
		int nComponnetCount = 0;
		try 
		{
			PackageInfo packageInfo = sInstance.mContext.getPackageManager().getPackageInfo(
					sInstance.mContext.getPackageName(), 
					PackageManager.GET_SERVICES | PackageManager.GET_ACTIVITIES | PackageManager.GET_RECEIVERS); 
			if(packageInfo == null){
				nComponnetCount =  0;
			}
			else
			{
				if(packageInfo.services != null)
					nComponnetCount += packageInfo.services.length;
				// Each shift by 256 moves earlier counts up one byte; e.g. 2 services, 3
				// receivers, 10 activities give (2*256+3)*256+10 = 131850, and a count above 255
				// spills into the next byte.
				nComponnetCount *= 256;
				if(packageInfo.receivers != null)
					nComponnetCount += packageInfo.receivers.length;
				nComponnetCount *= 256;
				if(packageInfo.activities != null)
					nComponnetCount += packageInfo.activities.length;
			}
		} 
		catch (PackageManager.NameNotFoundException e) 
		{
			e.printStackTrace();
			return 0;
		}
		return nComponnetCount;
	}
	
    public static String GetIMEI()
    {
        String imeistring = null;
        // Any exception, or no instance, yields null.
        try {
            if(sInstance != null)
            {
                TelephonyManager telephonyMgr = (TelephonyManager)sInstance.mContext.getSystemService(Context.TELEPHONY_SERVICE);
                imeistring = telephonyMgr.getDeviceId();
            }
        } catch (Exception e) {
        }
        return imeistring;
    }

	public static String getUniqueId() {

		try 
		{
			// String concatenation turns a null result into the text "null", so hashCode below
			// never sees null.
			String tmDevice = "" + GetIMEI();

			String androidId = ""
					+ Settings.Secure.getString(sInstance.mContext.getContentResolver(),
							Settings.Secure.ANDROID_ID);

			// Each 64-bit half repeats one 32-bit hash; the int is sign-extended before the OR, so
			// a negative hash makes the upper 32 bits all ones.
			UUID deviceUuid = new UUID(((long) androidId.hashCode() << 32) | androidId.hashCode(),
					((long) tmDevice.hashCode() << 32) | tmDevice.hashCode());
			return deviceUuid.toString();
		}catch (Exception e)
		{
			// Any failure, including a missing instance, returns null.
			return null;
		}
	}
	
	/**
	 * Dispatches a numeric command from native code to GameActivity; query ids return a string,
	 * yes/no queries return "true" or fall through to null, and unknown ids or thrown exceptions
	 * also return null.
	 */
	public static String NativeMsgHandler(int msg_id,String param)
	{
		if(sInstance == null)
			return null;
	
		try
		{
			if(msg_id == 0)
			{
				if(param != null)
					((GameActivity)sInstance.mContext).JS_SubmitScore(param);
			}
			else if(msg_id == 1)
			{
				return ((GameActivity)sInstance.mContext).JS_GetMyAPKpath();
			}
			else if(msg_id == 2)
			{
				return ((GameActivity)sInstance.mContext).JS_GetOpenTimes();
			}
			else if(msg_id == 3)
			{
				return ((GameActivity)sInstance.mContext).JS_GetCurrentTime();
			}
			else if(msg_id == 4)
			{
				return ((GameActivity)sInstance.mContext).JS_GetContinueDays();
			}
			else if(msg_id == 5)
			{
				((GameActivity)sInstance.mContext).JS_PlayButtonSound();
			}
			else if(msg_id == 6)
			{
				// "true" only when param names an installed package; otherwise the method falls
				// through to null.
				if(param != null && ((GameActivity)sInstance.mContext).JS_IsPackageNameInstalled(param))
					return "true";
			}
			else if(msg_id == 7)
			{
				// Numbers are handed back as decimal strings.
				return "" + ((GameActivity)sInstance.mContext).JS_GetScreenHeight();
			}
			else if(msg_id == 8)
			{
				return "" + ((GameActivity)sInstance.mContext).JS_GetScreenWidth();
			}
			else if(msg_id == 9)
			{
				if(param != null)
					((GameActivity)sInstance.mContext).JS_GotoMarket(param);
			}
			else if(msg_id == 10)
			{
				if(param != null)
					((GameActivity)sInstance.mContext).JS_GotoBrowser(param);
			}
			else if(msg_id == 11)
			{
				((GameActivity)sInstance.mContext).JS_ShowBanner();
			}
			else if(msg_id == 12)
			{
				((GameActivity)sInstance.mContext).JS_HideBanner();
			}
			else if(msg_id == 13)
			{
				return ((GameActivity)sInstance.mContext).JS_GetCurrentTick();
			}
			else if(msg_id == 14)
			{
				((GameActivity)sInstance.mContext).JS_QuitGame();
			}
			else if(msg_id == 15)
			{
				((GameActivity)sInstance.mContext).JS_ShowFeature();
			}
			else if(msg_id == 16)
			{
				((GameActivity)sInstance.mContext).JS_NotifyGameOver();
			}
			else if(msg_id == 17)
			{
				((GameActivity)sInstance.mContext).JS_ShareMyGame(param);
			}
			else if(msg_id == 18)
			{
				((GameActivity)sInstance.mContext).JS_Rate();
			}
			else if(msg_id == 19)
			{
				((GameActivity)sInstance.mContext).JS_SaveScreen();
			}
            else if(msg_id == 20)
            {
                ((GameActivity)sInstance.mContext).JS_ShowPauseScreen();
            }
			else if(msg_id == 21)
			{
				// Compared case-insensitively; any value other than "true" sets the flag to false.
				if(param.equalsIgnoreCase("true"))
					((GameActivity)sInstance.mContext).JS_SetIsInGaming(true);
				else
					((GameActivity)sInstance.mContext).JS_SetIsInGaming(false);			
			}
			else if(msg_id == 22)
			{
				((GameActivity)sInstance.mContext).JS_Purchase(param);
			} else if (msg_id == 23) {
                ((GameActivity) sInstance.mContext).JS_ShowPauseActivity();
            } else if (msg_id == 24) {
                ((GameActivity) sInstance.mContext).JS_SendGAEvent(param);
            } else if (msg_id == 25) {
                ((GameActivity) sInstance.mContext).JS_UpdateHighScore(param);
            } else if (msg_id == 26) {
                ((GameActivity) sInstance.mContext).JS_ShowLeaderboard(param);
            } else if (msg_id == 27) {
                ((GameActivity) sInstance.mContext).JS_UnlockArchievement(param);
            } else if (msg_id == 28) {
                ((GameActivity) sInstance.mContext).JS_UserLoginGooglePlus();
            } else if (msg_id == 29) {
                ((GameActivity) sInstance.mContext).JS_UserLogoutGooglePlus();
            } else if (msg_id == 30) {
                ((GameActivity) sInstance.mContext).JS_ShowArchievement();
            } else if (msg_id == 31) {
                if ( ((GameActivity)sInstance.mContext).JS_HasLoginGoolgePlus()) {
                    return "true";
                }
            } else if (msg_id == 32) {
                return ((GameActivity)sInstance.mContext).JS_GetUserGoolgePlusName();
            } else if(msg_id == 33) {
            	if ( ((GameActivity)sInstance.mContext).JS_ShouldShowRedeem()) {
                    return "true";
            	}	
            } else if(msg_id == 34) {
            	((GameActivity)sInstance.mContext).JS_ShowRedeemDialog();
            }
		}
		catch(Exception e)
		{
		}
		return null;
	}
	
	/**
	 * Binds to the looper of the thread that constructs it, which is GameThread.
	 */
	private class GamerHandler extends Handler {
        public GamerHandler() {
            super(Looper.myLooper());
        }

        @Override
        public void handleMessage(Message msg) {
                switch (msg.what) {
                case MSGCENTER_GAME_MOUSEEVENT:
                    TouchEvent item = (TouchEvent)msg.obj;
					if( item != null)
						ProcessTouchEvent(mGameId, item.x, item.y, item.action);
                    break;
                case MSGCENTER_KEY_MSG:
                        ProcessKeyEvent(mGameId, msg.arg1, msg.arg2);
                    break;
                case MSGCENTER_GAME_CONTROL:
                    // arg1 selects the control action; arg2 then decides how the tick chain is
                    // rescheduled.
                    GameMsgCenterControl(msg.arg1, 0, 0);
                            
                    if (msg.arg2 == 1) {
                            Message msg1 = mGameHandler.obtainMessage(MSGCENTER_GAME_CONTROL, MSGCENTER_TICK, 1);
                            // A tick re-posts itself 1 ms later, so the loop continues until a
                            // message with arg2 of 0 or 2 clears the queue.
                            mGameHandler.sendMessageDelayed(msg1, 1);
                    } else if (msg.arg2 == 2) {
                            // Clearing first keeps a single tick chain instead of starting a
                            // second one beside the old.
                            removeMessages(MSGCENTER_GAME_CONTROL);
                            Message msg1 = mGameHandler.obtainMessage(MSGCENTER_GAME_CONTROL, MSGCENTER_TICK, 1);
                            mGameHandler.sendMessage(msg1);
                    } else {
                            removeMessages(MSGCENTER_GAME_CONTROL);
                    }
                    break;
                case MSGCENTER_CHANGE_SURFACE:
						{
							int width = msg.arg1;
							int height = msg.arg2;
							// A new RGB_565 bitmap of the requested size is allocated per change;
							// the surface adopts it only if native code returns a positive result.
							Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
							int nRet = SurfaceChangeNotify(bitmap, width, height);
							if(nRet > 0) {
								mSurface.notifySurfaceChangedSucc(bitmap, width, height);
							}
						}
                    break;				
				case MSGCENTER_JAVA_PLAY:
					if(msg.arg1 == MSGCENTER_CLOSE_GAME) {
						// Ends the entire process, not just this thread.
						System.exit(0);
					}
					break;
                case MSGCENTER_DOCMD:
                        if(msg.arg1 == MSGCENTER_DOCMD_TYPE_GOMENU ||
                           msg.arg1 == MSGCENTER_DOCMD_TYPE_RETRY) {
                            {
                                // For menu and retry the obj string, "GotoGameMenu" or
                                // "GameRetry", is sent as the command itself.
                                String data = (String)msg.obj;
                                if (data != null) {
                                    int nRet = NotifyMenuCommand("MenuData",data,null);
                                    Log.e("MenuData",""+nRet);
                                }
                            }
                        } else if(msg.arg1 == MSGCENTER_DOCMD_TYPE_PURCHASE_RESULT) {
                            {
                                String data = (String)msg.obj;
                                if (data != null) {
                                    int nRet = NotifyMenuCommand("MenuData","InAppPurchase",data);
                                    Log.e("MenuData",""+nRet);
                                }
                            }
                        } else if(msg.arg1 == MSGCENTER_DOCMD_TYPE_ADDPOINTS) {
                            {
                                // The points value comes from arg2 because obj holds only the
                                // label string.
                                String data = ""+ msg.arg2;
                                if (data != null) {
                                    int nRet = NotifyMenuCommand("MenuData","GameAddPoints",data);
                                    Log.e("MenuData",""+nRet);
                                }
                            }
                        }
					break;
                default:
                    break;
                }
        }
	}

/**
 * Plain carrier for one touch so that it fits in a Message's obj field.
 */
private static final class TouchEvent {

    TouchEvent(int _x, int _y, int _action) {
            x = _x;
            y = _y;
            action = _action;
    }

    int x;
    int y;
    int action;
}
private class GameThread extends Thread {
                public GameThread() {
                }

                @Override
                public void run() {
					// prepare must come before the handler is created, and loop blocks here for
					// the rest of the thread's life, dispatching queued messages.
					Looper.prepare();
					mGameHandler = new GamerHandler();
                    Looper.loop();
                }
}

}
