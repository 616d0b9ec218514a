/*
 * Drives GameActivity and NativeConnection, which carries calls between the game's Java side and
 * its engine. Calls that reach the engine appear as text in the file named by the PIIGAME4N_LOG
 * environment variable: the before-step empties it, and engine() idles every looper and then reads
 * it back. Calls coming from the engine are made with msg, which passes an id and a string to
 * NativeConnection.NativeMsgHandler and returns its answer. Every test starts from a freshly
 * set-up GameActivity, and NativeConnection.sInstance gives access to its surface, engine handler
 * and sound. idle, saveApp and png are public static and are also used by SdkTest.
 */
package com.taldator.natives;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.android.vending.billing.IInAppBillingService;
import com.evletra.ads.sdk.FeatureListActivity;
import com.evletra.ads.sdk.RecommendApp;
import com.taldator.bowman.GameActivity;
import com.taldator.bowman.PauseActivity;
import com.taldator.bowman.RecommendAppActivity;
import com.taldator.bowman.R;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GameJobsTest {
	/**
	 * PIIGAME4N_LOG must be set: new File(null) throws NullPointerException, and the class then
	 * fails to load.
	 */
	static final File ENGINE_LOG = new File(System.getenv("PIIGAME4N_LOG"));

	ActivityController<GameActivity> controller;
	GameActivity game;

	@Before
	public void start() throws Exception {
		// Opening the file without append empties it, so each test reads only the engine lines it
		// caused.
		new FileOutputStream(ENGINE_LOG).close();
		// Full setup starts the engine before each test, so the startup calls are already in the
		// log.
		controller = Robolectric.buildActivity(GameActivity.class).setup();
		game = controller.get();
	}

	/** Runs what the engine's, the sound's and the main looper hold now. */
	public static void idle() {
		// Background loopers run first, so anything they post to the main looper is handled by the
		// final main-looper idle; loopers whose threads have ended are skipped.
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
				shadowOf(looper).idle();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** What reached the engine stand-in. */
	static String engine() throws Exception {
		// Idles first so that calls still queued for the engine have been made before the file is
		// read.
		idle();
		return new String(Files.readAllBytes(ENGINE_LOG.toPath()));
	}

	static Handler handler() {
		// The engine's handler; its looper is the one the pause and quit tests hold or advance.
		return (Handler)NativeConnection.sInstance.mGameHandler;
	}

	static String msg(int id, String param) {
		return NativeConnection.NativeMsgHandler(id, param);
	}

	/**
	 * Reads the game activity's own started-intent queue after idling, so intents started by
	 * posted work are included.
	 */
	Intent started() {
		idle();
		return shadowOf(game).getNextStartedActivity();
	}

	/** Saves one recommended app as the SDK does, with its icon and maybe a promotion image. */
	public static RecommendApp saveApp(Context context, boolean promotion) throws Exception {
		// The entry in the saved "recommend_strings" format; its icon file, and its promotion
		// image when asked for, are written under getFilesDir() as packagename_icon.png and
		// packagename_pro.png.
		JSONObject app = new JSONObject().put("packagename", "com.example.bow").put("title", "Bow")
				.put("promotion", "Shoot").put("link", "http://example.com/bow").put("id", 7)
				.put("adgroup_id", 8).put("hash", "h").put("sig", "s").put("expire", 0);
		png(new File(context.getFilesDir(), "com.example.bow_icon.png"));
		if (promotion) {
			app.put("promotion_image_url", "http://example.com/pro.png");
			png(new File(context.getFilesDir(), "com.example.bow_pro.png"));
		}
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("recommend_strings", new JSONArray().put(app).toString())
				.putLong("recommend_timestamp", System.currentTimeMillis()).commit();
		// The returned object mirrors the saved entry, so tests can pass it as the "recommend_app"
		// extra.
		return new RecommendApp("com.example.bow", "Bow", "Shoot",
				context.getFilesDir() + "/com.example.bow_icon.png",
				promotion ? context.getFilesDir() + "/com.example.bow_pro.png" : null,
				"http://example.com/bow", 7, 8, "h", "s", 0);
	}

	public static void png(File file) throws Exception {
		FileOutputStream out = new FileOutputStream(file);
		// A 4×4 ARGB_8888 bitmap written as PNG; any image that decodes is enough for the icon and
		// promotion files.
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	static Object field(Object owner, String name) throws Exception {
		// getDeclaredField looks only on the object's exact runtime class, not its superclasses;
		// setAccessible allows reading private fields such as mPcmPlay.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	@Test
	public void startBringsTheEngineUp() throws Exception {
		String engine = engine();
		assertTrue(engine.contains("fillAssetFile1(buffer, 44) = 1"));
		// The engine starts with the files directory and a 320×470 size, the same width and height
		// that messages 8 and 7 return and that the saved screen PNG has.
		assertTrue(engine.contains("StartGame(\"" + game.getFilesDir().getPath() + "\", null, 320, 470, 1)"));
		assertTrue(NativeConnection.sInstance.mSurface.isShown());
		assertEquals("onAdFailedToLoad(No fill)", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void surfaceChangeGivesTheViewANewBitmap() throws Exception {
		// A width of 0 is not passed on; a 200×100 change reaches the engine with a new bitmap of
		// exactly that size, which GetSurfaceView returns.
		NativeConnection.sInstance.mSurface.surfaceChanged(null, 0, 0, 100);
		assertFalse(engine().contains("SurfaceChangeNotify"));
		NativeConnection.sInstance.mSurface.surfaceChanged(null, 0, 200, 100);
		assertTrue(engine().contains("SurfaceChangeNotify(bitmap, 200, 100)"));
		Bitmap bmp = NativeConnection.GetSurfaceView();
		assertEquals(200, bmp.getWidth());
		assertEquals(100, bmp.getHeight());
	}

	@Test
	public void touchAndKeysReachTheEngineAndBackInGamePauses() throws Exception {
		// A touch down at (10, 20) and key A (keycode 29) down and up reach the engine as the
		// three calls checked below.
		game.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
		String engine = engine();
		assertTrue(engine.contains("ProcessTouchEvent(1, 10, 20, 0)"));
		assertTrue(engine.contains("ProcessKeyEvent(1, 0, 29)"));
		assertTrue(engine.contains("ProcessKeyEvent(1, 1, 29)"));

		// After message 21 with "true", Back goes to no engine call: it opens PauseActivity and
		// the game keeps running.
		msg(21, "true");
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(engine().contains("ProcessKeyEvent(1, 0, 4)"));
		assertEquals(PauseActivity.class.getName(), started().getComponent().getClassName());
		assertFalse(game.isFinishing());
	}

	@Test
	public void pausingStopsTheEngineTickAndResumingRestartsIt() throws Exception {
		Looper engineLooper = handler().getLooper();
		// Message 2 on the engine handler is queued while the game runs. Pausing sends control 6,
		// and after 5 ms of engine-looper time no message 2 is left; resuming sends 7 and queues
		// it again.
		assertTrue(handler().hasMessages(2));
		controller.pause();
		assertTrue(engine().contains("GameMsgCenterControl(6, 0, 0)"));
		shadowOf(engineLooper).idleFor(java.time.Duration.ofMillis(5));
		assertFalse(handler().hasMessages(2));
		controller.resume();
		assertTrue(engine().contains("GameMsgCenterControl(7, 0, 0)"));
		assertTrue(handler().hasMessages(2));
	}

	@Test
	public void pauseMenuResumesRetriesAndGoesToTheMenu() throws Exception {
		// Without the "recommend_app" extra the promotion view is invisible. Resume and retry each
		// finish the screen, so every click uses a newly built PauseActivity; retry and menu reach
		// the engine as GameRetry and GotoGameMenu.
		PauseActivity pause = Robolectric.buildActivity(PauseActivity.class).setup().get();
		assertEquals(View.INVISIBLE, pause.findViewById(R.id.pause_menu_promotion).getVisibility());
		pause.findViewById(R.id.pause_menu_resume).performClick();
		assertTrue(pause.isFinishing());
		pause = Robolectric.buildActivity(PauseActivity.class).setup().get();
		pause.findViewById(R.id.pause_menu_retry).performClick();
		assertTrue(pause.isFinishing());
		pause = Robolectric.buildActivity(PauseActivity.class).setup().get();
		pause.findViewById(R.id.pause_menu_menu).performClick();
		String engine = engine();
		assertTrue(engine.contains("NotifyMenuCommand(\"MenuData\", \"GameRetry\", null)"));
		assertTrue(engine.contains("NotifyMenuCommand(\"MenuData\", \"GotoGameMenu\", null)"));
	}

	@Test
	public void pauseMenuPromotesTheRecommendedApp() throws Exception {
		// With a saved app passed as the extra, the promotion shows; clicking it opens an
		// ACTION_VIEW intent carrying the app's encoded link and finishes the pause screen.
		RecommendApp app = saveApp(game, true);
		PauseActivity pause = Robolectric.buildActivity(PauseActivity.class,
				new Intent(game, PauseActivity.class).putExtra("recommend_app", app)).setup().get();
		View promotion = pause.findViewById(R.id.pause_menu_promotion);
		assertEquals(View.VISIBLE, promotion.getVisibility());
		promotion.performClick();
		Intent click = shadowOf(pause).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, click.getAction());
		assertTrue(click.getDataString().contains("&url=" + android.net.Uri.encode("http://example.com/bow")));
		assertTrue(pause.isFinishing());
	}

	@Test
	public void soundOpensFeedsAndClosesATrack() throws Exception {
		// Feeding before any device is open returns 0. The first two InitSoundDevice calls return
		// 0 and the last two return 1, after which the track is playing and a feed returns 1.
		assertEquals(0, NativeConnection.FeedSoundBuffer(new short[4], 4));
		assertEquals(0, NativeConnection.InitSoundDevice(3, 44100, 2, 24));
		assertEquals(0, NativeConnection.InitSoundDevice(3, 44100, 3, 16));
		assertEquals(1, NativeConnection.InitSoundDevice(3, 22050, 1, 8));
		assertEquals(1, NativeConnection.InitSoundDevice(3, 44100, 2, 16));
		// The sound object and its track and play thread are private, so they are read through
		// field().
		Object sound = field(NativeConnection.sInstance, "mPcmPlay");
		AudioTrack track = (AudioTrack)field(sound, "mAudioTrack");
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());
		assertEquals(1, NativeConnection.FeedSoundBuffer(new short[4], 4));
		Thread playback = (Thread)field(sound, "mPlayThread");
		// Closing ends the play thread, which is joined for up to 10 seconds, and releases the
		// track, so its state is STATE_UNINITIALIZED.
		NativeConnection.CloseAudioDevice();
		playback.join(10000);
		assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());
	}

	@Test
	public void engineQueries() throws Exception {
		// Message 2 gives "1" after this test's single start. The exact uptime match for message
		// 13 works because Robolectric's clock does not advance between the two reads.
		assertEquals(game.getPackageCodePath(), msg(1, null));
		assertEquals("1", msg(2, null));
		assertEquals("1", msg(4, null));
		assertTrue(Math.abs(Long.parseLong(msg(3, null)) - System.currentTimeMillis()) < 60000);
		assertEquals("true", msg(6, "com.taldator.bowman"));
		assertNull(msg(6, "com.example.none"));
		assertEquals("470", msg(7, null));
		assertEquals("320", msg(8, null));
		assertEquals("" + android.os.SystemClock.uptimeMillis(), msg(13, null));
	}

	/**
	 * Seeds the "bowman" preferences with a last-open day and a streak, starts one more
	 * GameActivity, and returns the streak that message 4 reports.
	 */
	int startAfter(long lastDay, int days) {
		SharedPreferences prefs = game.getSharedPreferences("bowman", Context.MODE_PRIVATE);
		prefs.edit().putLong("last_open_day", lastDay).putInt("continue_days", days).commit();
		Robolectric.buildActivity(GameActivity.class).setup();
		return Integer.parseInt(msg(4, null));
	}

	@Test
	public void openTimesAndConsecutiveDays() {
		// The first start already stored today's day number, which the cases below count from.
		long today = game.getSharedPreferences("bowman", Context.MODE_PRIVATE).getLong("last_open_day", 0);
		// Same day: the streak stays 3. Day before: it grows to 4. Two days back: it starts over
		// at 1. Message 2 then counts four starts: the before-step's plus the three here.
		assertEquals(3, startAfter(today, 3));
		assertEquals(4, startAfter(today - 1, 3));
		assertEquals(1, startAfter(today - 2, 3));
		assertEquals("4", msg(2, null));
	}

	@Test
	public void linksOut() {
		// Message 9 opens the market page of the given package, 18 the game's own, 10 a browser
		// view of the URL, and 17 a chooser around a text/plain share of the text.
		msg(9, "com.example.bow");
		assertEquals("market://details?id=com.example.bow", started().getDataString());
		msg(18, null);
		assertEquals("market://details?id=com.taldator.bowman", started().getDataString());
		msg(10, "http://example.com/");
		Intent browser = started();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://example.com/", browser.getDataString());
		msg(17, "I scored 10");
		Intent chooser = started();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/plain", share.getType());
		assertEquals("I scored 10", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void bannerShowsAndHides() {
		// The banner is the second child of the surface's parent; it starts GONE, message 11 shows
		// it and message 12 hides it.
		View banner = ((ViewGroup)NativeConnection.sInstance.mSurface.getParent()).getChildAt(1);
		assertEquals(View.GONE, banner.getVisibility());
		msg(11, null);
		assertEquals(View.VISIBLE, banner.getVisibility());
		msg(12, null);
		assertEquals(View.GONE, banner.getVisibility());
	}

	@Test
	public void screens() throws Exception {
		// Message 15 opens the feature list. Message 16 starts nothing while no app is saved and
		// RecommendAppActivity once one is. Message 20, and message 23 after saving, open
		// PauseActivity, and only the latter carries the saved app.
		msg(15, null);
		assertEquals(FeatureListActivity.class.getName(), started().getComponent().getClassName());
		msg(16, null);
		assertNull(started());
		msg(20, null);
		Intent pause = started();
		assertEquals(PauseActivity.class.getName(), pause.getComponent().getClassName());
		assertNull(pause.getParcelableExtra("recommend_app"));

		saveApp(game, false);
		msg(16, null);
		Intent over = started();
		assertEquals(RecommendAppActivity.class.getName(), over.getComponent().getClassName());
		assertEquals("com.example.bow", ((RecommendApp)over.getParcelableExtra("recommend_app")).getPackageName());
		msg(23, null);
		pause = started();
		assertEquals(PauseActivity.class.getName(), pause.getComponent().getClassName());
		assertEquals("Bow", ((RecommendApp)pause.getParcelableExtra("recommend_app")).getTitle());
	}

	@Test
	public void saveScreenWritesThePng() {
		// Message 19 writes the screen to the external Pictures directory and reports the path in
		// the toast; the image is the game's 320×470 size.
		msg(19, null);
		String path = ShadowToast.getTextOfLatestToast().replace("Screen saved to ", "");
		assertTrue(path.startsWith(game.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES).getPath()));
		Bitmap png = BitmapFactory.decodeFile(path);
		assertEquals(320, png.getWidth());
		assertEquals(470, png.getHeight());
	}

	@Test
	public void purchaseIsUnpaidWithoutBilling() throws Exception {
		// With no billing service bound, message 22 only shows a toast and nothing reaches the
		// engine.
		msg(22, "arrows");
		assertEquals("Purchase is unavailable", ShadowToast.getTextOfLatestToast());
		assertFalse(engine().contains("InAppPurchase"));
	}

	@Test
	public void purchaseThroughABoundBillingService() throws Exception {
		final PendingIntent buy = PendingIntent.getActivity(game, 0, new Intent("buy"), PendingIntent.FLAG_IMMUTABLE);
		// Binding to com.android.vending's Billing component now yields this service, whose
		// getBuyIntent returns the PendingIntent under "BUY_INTENT".
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName("com.android.vending", "Billing"), new IInAppBillingService.Stub() {
					public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
							String developerPayload) {
						Bundle bundle = new Bundle();
						bundle.putParcelable("BUY_INTENT", buy);
						return bundle;
					}
				});
		// A new GameActivity is needed so that it binds at create with the service registered
		// above; idle delivers the connection before the purchase.
		game = Robolectric.buildActivity(GameActivity.class).setup().get();
		idle();
		msg(22, "arrows");
		// Message 22 launches the buy intent for a result; answering that request with RESULT_OK
		// and purchase data for productId "arrows" passes InAppPurchase "arrows" to the engine.
		int request = shadowOf(game).getLastIntentSenderRequest().requestCode;
		shadowOf(game).callOnActivityResult(request, Activity.RESULT_OK,
				new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"arrows\"}"));
		assertTrue(engine().contains("NotifyMenuCommand(\"MenuData\", \"InAppPurchase\", \"arrows\")"));
	}

	@Test
	public void analyticsEventCarriesTheEnginesText() {
		// Message 24 sends an analytics hit in category game with the given text as its action.
		msg(24, "level_2");
		assertEquals("hit {category=game, action=level_2, label=null, value=null}",
				ShadowLog.getLogsForTag("GAv3").get(0).msg);
	}

	@Test
	public void playGamesSignedOutAndIn() {
		// Signed out, messages 31 and 32 return null, a score and an achievement log nothing, and
		// message 26 starts no activity; after it, 31 reports "true" and 32 the player name.
		assertNull(msg(31, null));
		assertNull(msg(32, null));
		msg(0, "100");
		msg(27, "first_hit");
		assertTrue(ShadowLog.getLogsForTag("GamesClient").isEmpty());
		msg(26, "board");
		assertNull(started());
		assertEquals("true", msg(31, null));
		assertEquals("Stand-in Player", msg(32, null));

		// Signed in, message 0 submits to bowman_leaderboard, message 25 parses "board2,300" as a
		// board and a score, and 27 unlocks the achievement, logged in that order.
		msg(0, "100");
		msg(25, "board2,300");
		msg(27, "first_hit");
		assertEquals("submitScore bowman_leaderboard 100", ShadowLog.getLogsForTag("GamesClient").get(0).msg);
		assertEquals("submitScore board2 300", ShadowLog.getLogsForTag("GamesClient").get(1).msg);
		assertEquals("unlockAchievement first_hit", ShadowLog.getLogsForTag("GamesClient").get(2).msg);
		// Message 26 opens the board named in its text, 30 opens achievements, and 29 signs out,
		// so 31 returns null again.
		msg(26, "board");
		assertEquals("board", started().getStringExtra("leaderboard_id"));
		msg(30, null);
		assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", started().getAction());
		msg(29, null);
		assertNull(msg(31, null));
	}

	@Test
	public void redeemOffersServerPointsOnce() throws Exception {
		// Before any fetched data, message 33 returns null and 34 shows no dialog. With redeem 50,
		// 33 reports "true" and 34 offers the points; accepting sends GameAddPoints 50, and 33 is
		// null afterwards, so the offer is made once.
		assertNull(msg(33, null));
		msg(34, null);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		game.onFetchedData(new JSONObject("{\"redeem\":50}"));
		idle();
		assertEquals("true", msg(33, null));
		msg(34, null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(engine().contains("NotifyMenuCommand(\"MenuData\", \"GameAddPoints\", \"50\")"));
		assertNull(msg(33, null));
	}

	@Test
	public void deviceInfo() {
		// r() returns 5 here, getUniqueId gives the same value on repeated calls, and the submit
		// link is the game's package name.
		assertEquals(5, NativeConnection.r());
		assertEquals(NativeConnection.getUniqueId(), NativeConnection.getUniqueId());
		assertEquals("com.taldator.bowman", NativeConnection.sInstance.getSubmitLink());
	}

	@Test
	public void quitFinishesAndClosesTheEngine() {
		Looper engineLooper = handler().getLooper();
		// Pausing the engine looper keeps what message 14 posts from running, so it can be checked
		// and removed before the looper runs again.
		shadowOf(engineLooper).pause();
		msg(14, null);
		assertTrue(game.isFinishing());
		// the engine ends the process on this message: take it off before the looper runs on
		assertTrue(handler().hasMessages(5));
		handler().removeMessages(5);
		shadowOf(engineLooper).unPause();
	}
}
