/*
 * Stand-in for a Google Play games player (a sign-in service, not rebuilt here).
 */
package com.google.android.gms.games;

/**
 * A final class here, while in Play games services Player is an interface.
 */
public final class Player {
	private final String mDisplayName;

	Player(String displayName) {
		mDisplayName = displayName;
	}

	public String getDisplayName() {
		return mDisplayName;
	}
}
