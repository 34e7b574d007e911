/*
 * Stand-in for cocos2d-x's GL view (the engine's Java side is not part of this project): a plain
 * GLSurfaceView whose renderer is the engine's.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;

/**
 * Unlike cocos2d-x's view, this one handles no touch input.
 */
public class Cocos2dxGLSurfaceView extends GLSurfaceView {

	public Cocos2dxGLSurfaceView(Context context) {
		super(context);
	}

	public void setCocos2dxRenderer(Cocos2dxRenderer renderer) {
		setRenderer(renderer);
	}
}
