package com.taldator.bowman;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the game under Robolectric, the Android host here, and lets the engine
 * stand-in's lines show. Not part of the test run: see the README for the command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame {
	@Test
	public void start() throws Exception {
		ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
		com.taldator.natives.GameJobsTest.idle();
		game.pause().stop().destroy();
	}
}
