/*
 * Stand-in for Google Play services' client callbacks (a sign-in service,
 * not rebuilt here): only what GameActivity implements.
 */
package com.google.android.gms.common;

import android.os.Bundle;

public interface GooglePlayServicesClient {
	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onDisconnected();
	}
}
