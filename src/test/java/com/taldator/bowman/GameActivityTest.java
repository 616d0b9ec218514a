package com.taldator.bowman;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
	static final File ENGINE_LOG = new File(System.getenv("PIIGAME4N_LOG"));

	GameActivity game;

	@Before
	public void start() throws Exception {
		new FileOutputStream(ENGINE_LOG).close();
		game = Robolectric.buildActivity(GameActivity.class).setup().get();
	}

	/** Runs what the engine's, the sound's and the main looper hold now. */
	static void idle() {
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
				shadowOf(looper).idle();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** What reached the engine stand-in. */
	static String engine() throws Exception {
		idle();
		return new String(Files.readAllBytes(ENGINE_LOG.toPath()));
	}

	@Test
	public void startBringsTheEngineUp() throws Exception {
		String engine = engine();
		assertTrue(engine.contains("fillAssetFile1(buffer, 44) = 1"));
		assertTrue(engine.contains("StartGame(\"" + game.getFilesDir().getPath() + "\", null"));
		assertTrue(GameSurfaceView.sInstance.isShown());
	}
}
