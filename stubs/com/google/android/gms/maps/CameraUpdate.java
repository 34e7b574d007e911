/*
 * Stand-in for a Google Maps camera move: the position the camera is to take.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

	private final CameraPosition mCameraPosition;

	CameraUpdate(CameraPosition cameraPosition) {
		mCameraPosition = cameraPosition;
	}

	CameraPosition getCameraPosition() {
		return mCameraPosition;
	}
}
