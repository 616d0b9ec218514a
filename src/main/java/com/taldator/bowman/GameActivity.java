/*
 * Runs a native game engine on a full-screen surface with a banner along the bottom, and feeds it
 * touches, key presses and lifecycle pauses through NativeConnection. It also exposes JS_ methods
 * the engine calls for platform services: leaderboards and achievements, in-app purchase, sharing,
 * store links, screenshots and stored counters. The version-check SDK reports on its own thread,
 * and mHandler moves each report to the main thread. Shared state ties these together:
 * mIsInGaming, set by the engine, decides how Back is handled, and mAppData, set by the SDK,
 * decides whether a redeem offer appears. onCreate must load mPrefs before countOpen, and must
 * start the engine before any input reaches it.
 */
package com.taldator.bowman;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.evletra.ads.sdk.CheckerEventListener;
import com.evletra.ads.sdk.FeatureListActivity;
import com.evletra.ads.sdk.RecommendApp;
import com.evletra.ads.sdk.VersionChecker;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.games.GamesClient;
import com.taldator.natives.NativeConnection;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;

public class GameActivity extends Activity implements CheckerEventListener,
		GooglePlayServicesClient.ConnectionCallbacks {

	/**
	 * Set to the newest instance in onCreate, so code without a Context can reach the activity.
	 */
	public static GameActivity mGameContext = null;

	/**
	 * The Configuration orientation value at creation; the shown code never updates it.
	 */
	public int mOpenFlag;

	private static final String TAG = "GameActivity";
	private static final int REQUEST_PURCHASE = 1001;
	private static final int REQUEST_GAMES = 1002;
	/**
	 * Milliseconds per day; countOpen divides local-time milliseconds by this to get a day number.
	 */
	private static final long DAY_MILLIS = 24 * 60 * 60 * 1000;

	private NativeConnection mNativeConnection;
	private GameSurfaceView mSurface;
	private AdView mAdView;
	private VersionChecker mVersionChecker;
	private GamesClient mGamesClient;
	/**
	 * Null until the billing bind connects and again after a disconnect; JS_Purchase checks it
	 * before each use.
	 */
	private IInAppBillingService mBillingService = null;
	private SharedPreferences mPrefs;
	/**
	 * The latest data the SDK fetched, or null before any arrives; only its "redeem" field is
	 * read.
	 */
	private JSONObject mAppData = null;
	/**
	 * Set only by the engine through JS_SetIsInGaming; while true, Back opens the pause screen and
	 * the engine never sees it.
	 */
	private boolean mIsInGaming = false;
	private int mScreenWidth;
	private int mScreenHeight;

	private ServiceConnection mBillingConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName name, IBinder service) {
			// asInterface gives null for a null binder, which leaves purchasing unavailable.
			mBillingService = IInAppBillingService.Stub.asInterface(service);
		}

		public void onServiceDisconnected(ComponentName name) {
			mBillingService = null;
		}
	};

	// The SDK's listener calls arrive on its thread: handle them on the main thread.
	private Handler mHandler = new Handler(Looper.getMainLooper()) {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case VersionChecker.Defs.BRING_USER_TO_UPDATE:
				new AlertDialog.Builder(GameActivity.this)
						.setTitle(R.string.update_title)
						.setMessage(R.string.update_message)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								// OK sends the user to this app's own store page.
								JS_Rate();
							}
						})
						.setNegativeButton(android.R.string.cancel, null)
						.show();
				break;
			case VersionChecker.Defs.UPDATE_APP_DATA:
				// Each fetch replaces the previous data, so the redeem checks always see the
				// newest value.
				mAppData = (JSONObject)msg.obj;
				break;
			case VersionChecker.Defs.NO_UPDATE:
				showToast(getString(R.string.no_update));
				break;
			case VersionChecker.Defs.POP_RECOMMEND_APP:
				showRecommendApp((RecommendApp)msg.obj);
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mGameContext = this;
		// Must come before countOpen, which reads and writes these preferences.
		mPrefs = getSharedPreferences("bowman", Context.MODE_PRIVATE);
		countOpen();
		mOpenFlag = getResources().getConfiguration().orientation;

		DisplayMetrics dm = getResources().getDisplayMetrics();
		mScreenWidth = dm.widthPixels;
		mScreenHeight = dm.heightPixels;
		// The bitmap uses the same RGB_565 format that is passed to the surface.
		Bitmap bmp = Bitmap.createBitmap(mScreenWidth, mScreenHeight, Bitmap.Config.RGB_565);
		mSurface = new GameSurfaceView(this, mScreenWidth, mScreenHeight, bmp, PixelFormat.RGB_565);

		mAdView = new AdView(this);
		mAdView.setAdSize(AdSize.BANNER);
		mAdView.setAdListener(new ToastAdListener(this));
		// Stays hidden until the engine calls JS_ShowBanner.
		mAdView.setVisibility(View.GONE);
		FrameLayout layout = new FrameLayout(this);
		layout.addView(mSurface);
		layout.addView(mAdView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
		setContentView(layout);
		mAdView.loadAd(new AdRequest.Builder().build());

		mNativeConnection = new NativeConnection(this, mSurface);
		// The engine is set up in this order: init, load assets, create, then start.
		mNativeConnection.init();
		mNativeConnection.loadDataAsset();
		mNativeConnection.CreateGamer();
		mNativeConnection.StartPlayer();

		mGamesClient = new GamesClient.Builder(this, this).create();

		Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		billing.setPackage("com.android.vending");
		// The bind completes later, on mBillingConnection; until then purchases report as
		// unavailable.
		bindService(billing, mBillingConnection, Context.BIND_AUTO_CREATE);

		mVersionChecker = new VersionChecker(this, this, BuildConfig.DEBUG);
		// The check runs on the SDK's thread, and its results come back through the listener
		// methods below.
		mVersionChecker.checkUpdateinThread(true, true);
	}

	// Counts this start: open times, and consecutive days of starts.
	private void countOpen() {
		long now = System.currentTimeMillis();
		// Shifts to local time before dividing, so days change at local midnight. With an offset
		// of +2h, 23:00 UTC on day 100 gives local 01:00, counted as day 101.
		long today = (now + TimeZone.getDefault().getOffset(now)) / DAY_MILLIS;
		long lastDay = mPrefs.getLong("last_open_day", -1);
		int days = mPrefs.getInt("continue_days", 0);
		// A second start on the same day keeps the streak. A start on the next day extends it,
		// e.g. last 100, today 101, days 4 gives 5. A longer gap, or the first run (stored -1),
		// resets it to 1.
		if (lastDay != today) {
			days = lastDay == today - 1 ? days + 1 : 1;
		}
		// open_times grows on every start, even several on the same day; commit writes
		// synchronously.
		mPrefs.edit()
				.putInt("open_times", mPrefs.getInt("open_times", 0) + 1)
				.putInt("continue_days", days)
				.putLong("last_open_day", today)
				.commit();
	}

	/**
	 * Reads the whole asset into memory in 4096-byte chunks, then copies it into a direct buffer
	 * for the engine, writing the byte count into length[0].
	 */
	public ByteBuffer getAssetFile(String folder, String name, int[] length) {
		try {
			InputStream in = getAssets().open(name);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			in.close();
			ByteBuffer buffer = ByteBuffer.allocateDirect(out.size());
			buffer.put(out.toByteArray());
			// The caller must pass an array with at least one element.
			length[0] = out.size();
			return buffer;
		} catch (Exception e) {
			e.printStackTrace();
			// On any failure the result is null and length[0] is left unchanged.
			return null;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The engine pauses and resumes together with the activity.
		mNativeConnection.PauseGame();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mNativeConnection.ResumeGame();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindService(mBillingConnection);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Coordinates are cut to whole pixels, and the raw action code goes to the engine.
		mNativeConnection.PushTapEvent((int)event.getX(), (int)event.getY(), event.getAction());
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back during play opens the pause screen. The matching key-up is also held back at
		// onKeyUp, so the engine sees neither half.
		if (keyCode == KeyEvent.KEYCODE_BACK && mIsInGaming) {
			JS_ShowPauseActivity();
		} else {
			// 0 marks a key-down here, and onKeyUp sends 1 for the key-up.
			mNativeConnection.QueueKeyEvent(0, keyCode);
		}
		// Every key is consumed, so Back never closes the activity by default.
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode != KeyEvent.KEYCODE_BACK || !mIsInGaming) {
			mNativeConnection.QueueKeyEvent(1, keyCode);
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful purchase that comes with data is handled. The productId from the
		// purchase JSON goes to the engine, and a parse failure is logged and dropped.
		if (requestCode == REQUEST_PURCHASE && resultCode == RESULT_OK && data != null) {
			try {
				JSONObject purchase = new JSONObject(data.getStringExtra("INAPP_PURCHASE_DATA"));
				mNativeConnection.IAPRes(purchase.getString("productId"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void showToast(final String text) {
		// Posts to the UI thread, so callers on any thread can show a toast.
		runOnUiThread(new Runnable() {

			public void run() {
				Toast.makeText(GameActivity.this, text, Toast.LENGTH_SHORT).show();
			}
		});
	}

	private void setBannerVisibility(final int visibility) {
		runOnUiThread(new Runnable() {

			public void run() {
				mAdView.setVisibility(visibility);
			}
		});
	}

	private void openURL(String url) {
		try {
			// Catching Throwable also covers the case where no app can open the URI.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	private void showRecommendApp(RecommendApp app) {
		Intent intent = new Intent(this, RecommendAppActivity.class);
		intent.putExtra("recommend_app", app);
		startActivity(intent);
	}

	/* CheckerEventListener: called on the SDK's thread */

	public void hasUpdate(JSONObject js) {
		// Each listener method only posts a message; mHandler does the work on the main thread.
		mHandler.sendEmptyMessage(VersionChecker.Defs.BRING_USER_TO_UPDATE);
	}

	public void onFetchedData(JSONObject js) {
		mHandler.obtainMessage(VersionChecker.Defs.UPDATE_APP_DATA, js).sendToTarget();
	}

	public void noUpdateNotification() {
		mHandler.sendEmptyMessage(VersionChecker.Defs.NO_UPDATE);
	}

	public void onPkgUpdateNotifcation(List<String> uplist) {
		Log.d(TAG, "packages to update: " + uplist);
	}

	public void onFetchedRecommendApp(RecommendApp recommendApp) {
		mHandler.obtainMessage(VersionChecker.Defs.POP_RECOMMEND_APP, recommendApp).sendToTarget();
	}

	public void onSavedRecommendAppData(List<RecommendApp> recommendapplist) {
		Log.d(TAG, "saved recommended apps: " + recommendapplist.size());
	}

	/* GooglePlayServicesClient.ConnectionCallbacks */

	public void onConnected(Bundle connectionHint) {
		Log.d(TAG, "signed in");
	}

	public void onDisconnected() {
		Log.d(TAG, "signed out");
	}

	/* Calls from the engine (NativeConnection.NativeMsgHandler) */

	public void JS_SubmitScore(String score) {
		if (mGamesClient.isConnected()) {
			// The score must be a decimal integer string; when no one is signed in it is dropped.
			mGamesClient.submitScore(getString(R.string.leaderboard_id), Long.parseLong(score));
		}
	}

	public String JS_GetMyAPKpath() {
		return getPackageCodePath();
	}

	public String JS_GetOpenTimes() {
		// The engine reads numbers as strings, so counters and times are returned as text.
		return "" + mPrefs.getInt("open_times", 0);
	}

	public String JS_GetCurrentTime() {
		// Wall-clock time, unlike JS_GetCurrentTick, which uses uptime and does not jump when the
		// clock is changed.
		return "" + System.currentTimeMillis();
	}

	public String JS_GetContinueDays() {
		return "" + mPrefs.getInt("continue_days", 0);
	}

	public void JS_PlayButtonSound() {
		mSurface.playSoundEffect(SoundEffectConstants.CLICK);
	}

	public boolean JS_IsPackageNameInstalled(String packageName) {
		try {
			// A lookup that throws NameNotFoundException means the package is not installed.
			getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public int JS_GetScreenHeight() {
		return mScreenHeight;
	}

	public int JS_GetScreenWidth() {
		return mScreenWidth;
	}

	public void JS_GotoMarket(String packageName) {
		openURL("market://details?id=" + packageName);
	}

	public void JS_GotoBrowser(String url) {
		openURL(url);
	}

	public void JS_ShowBanner() {
		setBannerVisibility(View.VISIBLE);
	}

	public void JS_HideBanner() {
		setBannerVisibility(View.GONE);
	}

	public String JS_GetCurrentTick() {
		return "" + SystemClock.uptimeMillis();
	}

	public void JS_QuitGame() {
		// finish only schedules the close, so the engine is told to close right after.
		finish();
		mNativeConnection.CloseGame();
	}

	public void JS_ShowFeature() {
		startActivity(new Intent(this, FeatureListActivity.class));
	}

	public void JS_NotifyGameOver() {
		// Null when the SDK has no saved app, and then nothing is shown.
		RecommendApp app = mVersionChecker.getSavedRecommendAppByOrder(this);
		if (app != null) {
			showRecommendApp(app);
		}
	}

	public void JS_ShareMyGame(String text) {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_TEXT, text);
		startActivity(Intent.createChooser(send, getString(R.string.share)));
	}

	public void JS_Rate() {
		JS_GotoMarket(getPackageName());
	}

	public void JS_SaveScreen() {
		// The file name carries the current milliseconds, e.g. bowman_1700000000000.png, in the
		// app's external Pictures folder.
		File file = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES),
				"bowman_" + System.currentTimeMillis() + ".png");
		try {
			FileOutputStream out = new FileOutputStream(file);
			// PNG is lossless, so the quality value of 100 has no effect.
			GameSurfaceView.GetSurfaceBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			showToast(getString(R.string.screen_saved, file.getPath()));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void JS_ShowPauseScreen() {
		startActivity(new Intent(this, PauseActivity.class));
	}

	public void JS_SetIsInGaming(boolean isInGaming) {
		mIsInGaming = isInGaming;
	}

	public void JS_Purchase(String product) {
		if (mBillingService == null) {
			showToast(getString(R.string.purchase_unavailable));
			return;
		}
		try {
			// Asks billing API version 3 for an "inapp" buy intent with an empty payload. Its
			// result returns to onActivityResult under REQUEST_PURCHASE, and any exception shows
			// the unavailable toast.
			Bundle buy = mBillingService.getBuyIntent(3, getPackageName(), product, "inapp", "");
			PendingIntent pending = buy.getParcelable("BUY_INTENT");
			startIntentSenderForResult(pending.getIntentSender(), REQUEST_PURCHASE, new Intent(), 0, 0, 0);
		} catch (Exception e) {
			showToast(getString(R.string.purchase_unavailable));
		}
	}

	public void JS_ShowPauseActivity() {
		Intent intent = new Intent(this, PauseActivity.class);
		// The extra is null when no recommended app is saved.
		intent.putExtra("recommend_app", mVersionChecker.getSavedRecommendAppByOrder(this));
		startActivity(intent);
	}

	public void JS_SendGAEvent(String param) {
		EasyTracker.getInstance(this).send(MapBuilder.createEvent("game", param, null, null).build());
	}

	public void JS_UpdateHighScore(String param) {
		// Expects "leaderboardId,score", e.g. "board1,250" submits 250 to board1.
		String[] board = param.split(",");
		if (mGamesClient.isConnected()) {
			mGamesClient.submitScore(board[0], Long.parseLong(board[1]));
		}
	}

	public void JS_ShowLeaderboard(String leaderboardId) {
		if (mGamesClient.isConnected()) {
			// When not signed in, this starts sign-in instead of showing the board, so the engine
			// has to call again afterwards.
			startActivityForResult(mGamesClient.getLeaderboardIntent(leaderboardId), REQUEST_GAMES);
		} else {
			mGamesClient.connect();
		}
	}

	public void JS_UnlockArchievement(String achievementId) {
		if (mGamesClient.isConnected()) {
			mGamesClient.unlockAchievement(achievementId);
		}
	}

	public void JS_UserLoginGooglePlus() {
		mGamesClient.connect();
	}

	public void JS_UserLogoutGooglePlus() {
		mGamesClient.signOut();
	}

	public void JS_ShowArchievement() {
		if (mGamesClient.isConnected()) {
			startActivityForResult(mGamesClient.getAchievementsIntent(), REQUEST_GAMES);
		} else {
			mGamesClient.connect();
		}
	}

	public boolean JS_HasLoginGoolgePlus() {
		return mGamesClient.isConnected();
	}

	public String JS_GetUserGoolgePlusName() {
		// Null when no one is signed in.
		return mGamesClient.isConnected() ? mGamesClient.getCurrentPlayer().getDisplayName() : null;
	}

	public boolean JS_ShouldShowRedeem() {
		// optInt gives 0 when "redeem" is missing, so the offer needs fetched data, a positive
		// amount, and no earlier acceptance.
		return mAppData != null && mAppData.optInt("redeem") > 0
				&& !mPrefs.getBoolean("redeem_taken", false);
	}

	public void JS_ShowRedeemDialog() {
		if (!JS_ShouldShowRedeem()) {
			return;
		}
		// The amount is read once and captured, so a later fetch cannot change the dialog's
		// points.
		final int points = mAppData.optInt("redeem");
		runOnUiThread(new Runnable() {

			public void run() {
				new AlertDialog.Builder(GameActivity.this)
						.setMessage(getString(R.string.redeem_message, points))
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								// The flag is set only on OK, so Cancel leaves the offer open for
								// later.
								NativeConnection.AddPoints(points);
								mPrefs.edit().putBoolean("redeem_taken", true).commit();
							}
						})
						.setNegativeButton(android.R.string.cancel, null)
						.show();
			}
		});
	}
}
