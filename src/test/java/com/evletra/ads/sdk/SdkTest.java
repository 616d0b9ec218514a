/*
 * Exercises the ads SDK under Robolectric against an AdServerStandIn that answers each request
 * with the file of the same name in a temporary folder. Each test writes JSON replies with serve,
 * drives GameActivity, VersionChecker, CheckUpdateTask, the recommend screens or
 * FeatureListActivity, and then checks dialogs, toasts, started intents, saved preferences and the
 * request lines the server recorded. The SDK works on threads named CheckUpdate and posts its
 * results back to loopers, so tests call awaitSdk after each action and before they assert. A new
 * server is started before every test and stopped after it, so server.mRequests holds only that
 * test's traffic.
 */
package com.evletra.ads.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.taldator.bowman.GameActivity;
import com.taldator.bowman.R;
import com.taldator.natives.GameJobsTest;
import com.taldator.natives.NativeConnection;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import standin.AdServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class SdkTest {
	/**
	 * A new directory for every test; serve writes the server's replies into it, named by request
	 * path such as fetch_feature.php.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	AdServerStandIn server;
	/**
	 * The Robolectric application; its shadow owns the package manager and the queue of started
	 * activities that started() reads.
	 */
	Application app = RuntimeEnvironment.getApplication();

	@Before
	public void startServer() throws Exception {
		// Joins any CheckUpdate threads left from an earlier test and runs what they posted,
		// before the new server opens.
		awaitSdk();
		// The port comes from the http.proxyPort system property, so the SDK's requests reach this
		// server whatever host they name, as the f.feature-service.example and s.adserver.example
		// URLs in the checks show.
		server = new AdServerStandIn(folder.getRoot(), Integer.getInteger("http.proxyPort"));
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Writes body.toString() as a reply file; calling it again with the same name overwrites the
	 * file, which later checks use to change the server's answer partway through a test.
	 */
	void serve(String name, Object body) throws Exception {
		Files.write(new File(folder.getRoot(), name).toPath(), body.toString().getBytes());
	}

	/**
	 * One recommend-app entry in the server's format. The icon URL ends in packageName +
	 * "_icon.png" so a test can create the matching file, and expire 0 is an entry the saved-list
	 * checks keep.
	 */
	static JSONObject app(String packageName, String promotionImage) throws Exception {
		return new JSONObject().put("packagename", packageName).put("title", "T").put("promotion", "P")
				.put("icon", "http://icons.example/" + packageName + "_icon.png")
				.put("promotion_image_url", promotionImage).put("link", "http://example.com/" + packageName)
				.put("id", 1).put("adgroup_id", 2).put("hash", "h").put("sig", "s").put("expire", 0);
	}

	/** Waits for the SDK's threads, then runs what they posted. */
	public static void awaitSdk() throws Exception {
		// Threads are joined before the loopers are idled, so whatever they post is already queued
		// when GameJobsTest.idle runs it; the 10-second limit on each join stops a stuck thread
		// from hanging the test.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().startsWith("CheckUpdate")) {
				thread.join(10000);
			}
		}
		GameJobsTest.idle();
	}

	/**
	 * setup() takes the activity through create, start and resume, and that starts the SDK's
	 * update check; awaitSdk lets the check finish before the caller asserts.
	 */
	GameActivity startGame() throws Exception {
		GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
		awaitSdk();
		return game;
	}

	Intent started() {
		// Each call removes one intent from the queue and returns null when none is left, so a
		// test can assert that nothing was started.
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void backgroundCheckAtStartSavesAnAppThatPopsUpOnce() throws Exception {
		// Five apps: the game's own package, one that needs min_sdk_version 99, one whose icon
		// file is never written (see the list below), one with a promotion image, and one more.
		// Only com.example.a is found in the saved list afterwards.
		serve("fetch_feature.php", new JSONObject().put("version_code", 2).put("popup_version", 1)
				.put("data", new JSONObject().put("redeem", 5))
				.put("apps", new JSONArray().put(app("com.taldator.bowman", ""))
						.put(app("com.example.newer", "").put("min_sdk_version", 99))
						.put(app("com.example.noicon", ""))
						.put(app("com.example.a", "http://images.example/a_pro.png"))
						.put(app("com.example.b", ""))));
		for (String name : new String[] {"com.taldator.bowman_icon.png", "com.example.newer_icon.png",
				"com.example.a_icon.png", "com.example.b_icon.png", "a_pro.png"}) {
			GameJobsTest.png(new File(folder.getRoot(), name));
		}
		GameActivity game = startGame();
		// The first request the game makes at start is the fetch_feature.php call with the game's
		// pname.
		assertTrue(server.mRequests.get(0).startsWith("GET https://f.feature-service.example/fetch_feature.php?pname="));
		// version_code 2 in the reply brings up the update dialog;
		// manualCheckShowsProgressThenTheAnswer shows that 1 does not.
		AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Update available", shadowOf(update).getTitle());
		update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		GameJobsTest.idle();
		assertEquals("market://details?id=com.taldator.bowman", started().getDataString());
		// Message 33 answers "true" here because the fetched data carried a redeem value (5).
		assertEquals("true", NativeConnection.NativeMsgHandler(33, null));
		List<RecommendApp> saved = new VersionChecker(game, null, false).getSavedRecommendAppList(game);
		assertEquals(1, saved.size());
		assertEquals("com.example.a", saved.get(0).getPackageName());
		assertTrue(new File(saved.get(0).getPromotionImagePath()).isFile());

		// With the server stopped, the second start can fetch nothing, so the RecommendAppActivity
		// it opens comes from the list saved during the first start. A third start opens nothing
		// because the saved app pops up once only.
		server.stop();
		startGame();
		Intent pop = started();
		assertEquals(com.taldator.bowman.RecommendAppActivity.class.getName(), pop.getComponent().getClassName());
		assertEquals("com.example.a", ((RecommendApp)pop.getParcelableExtra("recommend_app")).getPackageName());
		startGame();
		assertNull(started());
	}

	@Test
	public void savedAppsDropInstalledAndExpiredOnesAndGoRound() throws Exception {
		// The list is saved as if fetched two hours ago. com.example.old (expire 1) is dropped,
		// com.example.ever (expire 0) and com.example.live (expire 5) are kept, and the game's own
		// package, which is installed, is dropped as well.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("recommend_strings", new JSONArray().put(app("com.taldator.bowman", ""))
						.put(app("com.example.old", "").put("expire", 1)).put(app("com.example.ever", ""))
						.put(app("com.example.live", "").put("expire", 5)).toString())
				.putLong("recommend_timestamp", System.currentTimeMillis() - 2 * 3600 * 1000).commit();
		VersionChecker checker = new VersionChecker(app, null, false);
		List<RecommendApp> saved = checker.getSavedRecommendAppList(app);
		assertEquals(2, saved.size());
		assertEquals("com.example.ever", saved.get(0).getPackageName());
		// Each call moves to the next saved entry and wraps round: with [ever, live] the calls
		// give live, ever, then live again.
		assertEquals("com.example.live", checker.getSavedRecommendAppByOrder(app).getPackageName());
		assertEquals("com.example.ever", checker.getSavedRecommendAppByOrder(app).getPackageName());
		assertEquals("com.example.live", checker.getSavedRecommendAppByOrder(app).getPackageName());
	}

	@Test
	public void customPackagesUpdateListsInstalledOnesWithAHigherVersion() throws Exception {
		// The reply lists the installed game at version 2, com.example.same at 3 (installed here
		// at the same 3) and com.example.none at 9 (not installed); only the first is expected in
		// the result.
		serve("check_updates.php", "[{\"packagename\":\"com.taldator.bowman\",\"version_code\":2},"
				+ "{\"packagename\":\"com.example.same\",\"version_code\":3},"
				+ "{\"packagename\":\"com.example.none\",\"version_code\":9}]");
		PackageInfo same = new PackageInfo();
		same.packageName = "com.example.same";
		same.versionCode = 3;
		shadowOf(app.getPackageManager()).installPackage(same);
		GameActivity game = startGame();
		// Removes the last-check time that startGame stored, so the stored time from that check
		// does not carry into the call below.
		PreferenceManager.getDefaultSharedPreferences(app).edit().remove("lastchecktime").commit();
		new VersionChecker(game, game, false).checkUpdateinThread(false, false,
				Arrays.asList("com.taldator.bowman", "com.example.same", "com.example.none"));
		awaitSdk();
		// The result is read from the last log line under the GameActivity tag.
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("GameActivity");
		assertEquals("packages to update: [com.taldator.bowman]", logs.get(logs.size() - 1).msg);
	}

	@Test
	public void manualCheckShowsProgressThenTheAnswer() throws Exception {
		serve("fetch_feature.php", "{\"version_code\":1}");
		GameActivity game = startGame();
		// The progress dialog is showing straight after execute(), before the result arrives;
		// get() then waits for the background work, and idle runs the posted result that closes
		// the dialog and shows the toast.
		CheckUpdateTask task = new CheckUpdateTask(game, game, "Checking", "Wait");
		task.execute();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		task.get();
		GameJobsTest.idle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Bowman is up to date", ShadowToast.getTextOfLatestToast());

		// The same task, run against a reply of version_code 2, ends with the update dialog
		// instead of the toast.
		serve("fetch_feature.php", "{\"version_code\":2}");
		new CheckUpdateTask(game, game, "Checking", "Wait").execute().get();
		GameJobsTest.idle();
		assertEquals("Update available", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		task = new CheckUpdateTask(game, game, "Checking", "Wait");
		task.execute();
		// Cancelling the progress dialog cancels the running task.
		ShadowDialog.getLatestDialog().cancel();
		GameJobsTest.idle();
		assertTrue(task.isCancelled());
	}

	@Test
	public void checksAnswerFromTheServersCurrentData() throws Exception {
		serve("fetch_feature.php", "{\"version_code\":1}");
		GameActivity game = startGame();
		VersionChecker checker = new VersionChecker(game, game, false);
		// checkUpdateOnly answers from the reply as it is when it is called: false for
		// version_code 1, then true once the file says 2.
		assertFalse(checker.checkUpdateOnly());
		serve("fetch_feature.php", "{\"version_code\":2}");
		checker.checkUpdateinThreadIgnoreInterval();
		awaitSdk();
		assertEquals("Update available", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertTrue(checker.checkUpdateOnly());

		// With the last-check time removed, checkUpdateinThread(true, false) shows exactly one
		// more dialog than were already shown.
		int shown = ShadowDialog.getShownDialogs().size();
		PreferenceManager.getDefaultSharedPreferences(app).edit().remove("lastchecktime").commit();
		new VersionChecker(game, game, false).checkUpdateinThread(true, false);
		awaitSdk();
		assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
	}

	/**
	 * Builds the screen through its whole lifecycle, with the app under the "recommend_app" extra
	 * that both recommend screens read.
	 */
	Activity show(Class<? extends Activity> screen, RecommendApp recommendApp) {
		return Robolectric.buildActivity(screen, new Intent(app, screen).putExtra("recommend_app", recommendApp))
				.setup().get();
	}

	void assertClickUrl(Activity screen) {
		// A click goes out through an https rd.php link that carries the game's pname and ends
		// with the app's link, URI-encoded, and its sig.
		String url = shadowOf(screen).getNextStartedActivity().getDataString();
		assertTrue(url.startsWith("https://"));
		assertTrue(url.contains("/rd.php?pname=com.taldator.bowman"));
		assertTrue(url.endsWith("&url=" + Uri.encode("http://example.com/bow") + "&sig=s"));
	}

	@Test
	public void recommendAppScreens() throws Exception {
		for (Class<? extends Activity> screen : Arrays.asList(RecommendAppActivity.class,
				com.taldator.bowman.RecommendAppActivity.class)) {
			// Started without the extra, each screen finishes at once.
			assertTrue(Robolectric.buildActivity(screen).setup().get().isFinishing());
			// With a promotion image the screen has no title view and the click target is
			// into_pro; without one it shows the title and description and has positive and
			// negative buttons.
			Activity big = show(screen, GameJobsTest.saveApp(app, true));
			assertNull(big.findViewById(R.id.app_title_textview));
			big.findViewById(R.id.into_pro).performClick();
			assertClickUrl(big);
			Activity small = show(screen, GameJobsTest.saveApp(app, false));
			assertEquals("Bow", ((TextView)small.findViewById(R.id.app_title_textview)).getText().toString());
			assertEquals("Shoot", ((TextView)small.findViewById(R.id.app_description_textview)).getText().toString());
			small.findViewById(R.id.positive_button).performClick();
			assertClickUrl(small);
			small.findViewById(R.id.negative_button).performClick();
			assertTrue(small.isFinishing());
		}
		// Polls for up to 100 × 50 ms = 5 seconds until four requests arrive: one fs.php request
		// for each of the four screens shown (two screen classes, shown twice each).
		for (int i = 0; i < 100 && server.mRequests.size() < 4; i++) {
			Thread.sleep(50);
		}
		assertEquals(4, server.mRequests.size());
		for (String request : server.mRequests) {
			assertTrue(request.startsWith("GET https://s.adserver.example/fs.php?pname=com.taldator.bowman"));
		}
	}

	@Test
	public void featureListLoadsThePageAndAnswersIt() throws Exception {
		FeatureListActivity features = Robolectric.buildActivity(FeatureListActivity.class).setup().get();
		// The feature list's content view holds the WebView as its first child.
		WebView page = (WebView)((ViewGroup)features.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("https://f.adserver.example/f.php?pname=com.taldator.bowman"));
		// The page's JavaScript interface is registered under "android"; its methods are found by
		// reflection on the runtime class, and setAccessible lets invoke call them whatever that
		// class's access.
		Object js = shadowOf(page).getJavascriptInterface("android");
		Method isAppInstalled = js.getClass().getMethod("isAppInstalled", String.class);
		Method openLink = js.getClass().getMethod("openLink", String.class, String.class);
		isAppInstalled.setAccessible(true);
		openLink.setAccessible(true);
		assertEquals(true, isAppInstalled.invoke(js, "com.taldator.bowman"));
		assertEquals(false, isAppInstalled.invoke(js, "com.example.none"));

		Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.com/back"));
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(browser, new ResolveInfo());
		shadowOf(app).checkActivities(true);
		openLink.invoke(js, "market://details?id=com.example.a", "http://example.com/back");
		assertEquals("http://example.com/back", started().getDataString());
		// With a null fallback, an http link that resolves is opened directly.
		openLink.invoke(js, "http://example.com/back", null);
		assertEquals("http://example.com/back", started().getDataString());

		WebViewClient client = shadowOf(page).getWebViewClient();
		// A link on f.adserver.example loads inside the WebView; any other host leaves the page as
		// it was and is opened as an intent.
		client.shouldOverrideUrlLoading(page, "https://f.adserver.example/more.php");
		assertEquals("https://f.adserver.example/more.php", shadowOf(page).getLastLoadedUrl());
		client.shouldOverrideUrlLoading(page, "http://example.com/back");
		assertEquals("https://f.adserver.example/more.php", shadowOf(page).getLastLoadedUrl());
		assertEquals("http://example.com/back", started().getDataString());

		// The action-bar home item finishes the screen.
		shadowOf(features).clickMenuItem(android.R.id.home);
		assertTrue(features.isFinishing());
	}

	@Test
	public void recommendAppSurvivesTheParcel() {
		RecommendApp sent = new RecommendApp("p", "t", "d", "i", "pro", "l", 1, 2, "h", "s", 3);
		Parcel parcel = Parcel.obtain();
		sent.writeToParcel(parcel, 0);
		// Rewinds the parcel so that createFromParcel reads from the first value written.
		parcel.setDataPosition(0);
		RecommendApp got = RecommendApp.CREATOR.createFromParcel(parcel);
		assertEquals(Arrays.asList("p", "t", "d", "i", "pro", "l", 1, 2, "h", "s", 3),
				Arrays.asList(got.getPackageName(), got.getTitle(), got.getDescription(), got.getIconPath(),
						got.getPromotionImagePath(), got.getDownloadPath(), got.getAdunitId(), got.getAdgroupId(),
						got.getHash(), got.getSig(), got.getExpireTime()));
	}
}
