package com.taldator.bowman;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.evletra.ads.sdk.SdkTest;
import com.taldator.natives.NativeConnection;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.AdServerStandIn;

/**
 * Starts the game under Robolectric, the Android host here, with the stand-in of the
 * SDK's servers serving stubs/standin-data, and lets the engine stand-in's lines show.
 * Then starts it again, as a player would, when the saved recommended app pops up.
 * With -Dbowman.quit it then quits as the engine's message 14 does, which ends the
 * process. Not part of the test run: see the README for the command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame {
	@Test
	public void start() throws Exception {
		// The path is relative to the working directory the run starts in.
		AdServerStandIn server = new AdServerStandIn(new File("stubs/standin-data"), Integer.getInteger("http.proxyPort"));
		try {
			ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
			SdkTest.awaitSdk();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			System.out.println("game: showing " + (dialog == null ? "the game" : shadowOf(dialog).getTitle()));
			// The first game is destroyed before the second start, as when a player leaves and
			// opens it again.
			game.pause().stop().destroy();

			Robolectric.buildActivity(GameActivity.class).setup();
			SdkTest.awaitSdk();
			System.out.println("game: second start opened "
					+ shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
			// Message 14 ends the process, so the sleep only gives it time. If the process lives
			// on, finally still stops the server.
			if (Boolean.getBoolean("bowman.quit")) {
				System.out.println("game: quit");
				NativeConnection.NativeMsgHandler(14, null);
				Thread.sleep(5000);
			}
		} finally {
			server.stop();
		}
	}
}
