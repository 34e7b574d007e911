/*
 * Stand-in for a Google map: it keeps its map type and the camera that moveCamera sets.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class GoogleMap {

	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;

	private static final float MIN_ZOOM_LEVEL = 2.0f;

	private int mMapType = MAP_TYPE_NORMAL;
	private CameraPosition mCameraPosition = new CameraPosition.Builder()
			.target(new LatLng(0.0, 0.0)).zoom(MIN_ZOOM_LEVEL).build();

	GoogleMap() {
	}

	public void setMapType(int type) {
		mMapType = type;
	}

	public int getMapType() {
		return mMapType;
	}

	public float getMinZoomLevel() {
		// Fixed here, while the real map's minimum depends on location, map type and view size.
		return MIN_ZOOM_LEVEL;
	}

	public void moveCamera(CameraUpdate update) {
		mCameraPosition = update.getCameraPosition();
	}

	public CameraPosition getCameraPosition() {
		return mCameraPosition;
	}
}
