/*
 * Stand-in for the Google Play games client of Google Play services (a sign-in
 * service, not rebuilt here): only the members GameActivity calls. Connecting
 * signs in one stand-in player at once; scores and unlocks are logged, and the
 * leaderboard and achievement screens are returned as intents.
 */
package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.GooglePlayServicesClient.ConnectionCallbacks;

public final class GamesClient {
	private static final String TAG = "GamesClient";

	private final ConnectionCallbacks mCallbacks;
	private Player mPlayer;

	private GamesClient(ConnectionCallbacks callbacks) {
		mCallbacks = callbacks;
	}

	public static final class Builder {
		private final ConnectionCallbacks mCallbacks;

		public Builder(Context context, ConnectionCallbacks callbacks) {
			mCallbacks = callbacks;
		}

		public GamesClient create() {
			return new GamesClient(mCallbacks);
		}
	}

	public void connect() {
		mPlayer = new Player("Stand-in Player");
		mCallbacks.onConnected(null);
	}

	public boolean isConnected() {
		return mPlayer != null;
	}

	public void signOut() {
		mPlayer = null;
		mCallbacks.onDisconnected();
	}

	public Player getCurrentPlayer() {
		return mPlayer;
	}

	public void submitScore(String leaderboardId, long score) {
		Log.i(TAG, "submitScore " + leaderboardId + " " + score);
	}

	public void unlockAchievement(String achievementId) {
		Log.i(TAG, "unlockAchievement " + achievementId);
	}

	public Intent getLeaderboardIntent(String leaderboardId) {
		return new Intent("com.google.android.gms.games.VIEW_LEADERBOARD")
				.putExtra("leaderboard_id", leaderboardId);
	}

	public Intent getAchievementsIntent() {
		return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
	}
}
