/*
 * Stand-in for the Google Maps view: a plain view that holds one map and follows the lifecycle calls
 * that the activity forwards to it. It draws no tiles.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

	private final GoogleMap mMap = new GoogleMap();
	private String mLifecycleState = "new";

	public MapView(Context context) {
		super(context);
	}

	public GoogleMap getMap() {
		// Never null here; the real view's getMap could return null when the map is not yet
		// available.
		return mMap;
	}

	public void onCreate(Bundle savedInstanceState) {
		setLifecycleState("created");
	}

	public void onResume() {
		setLifecycleState("resumed");
	}

	public void onPause() {
		setLifecycleState("paused");
	}

	public void onLowMemory() {
		setLifecycleState("low memory");
	}

	public void onDestroy() {
		setLifecycleState("destroyed");
	}

	/** The last lifecycle call that reached this view. */
	public String getLifecycleState() {
		return mLifecycleState;
	}

	private void setLifecycleState(String state) {
		mLifecycleState = state;
		Log.i("MapView", state);
	}
}
