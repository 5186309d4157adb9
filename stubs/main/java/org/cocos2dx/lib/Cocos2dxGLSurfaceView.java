/*
 * Stand-in for the cocos2d-x engine's GL view (the host, not rebuilt here). With no renderer
 * there is no GL thread, so queueEvent runs each event on the main looper in its place.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
    }

    @Override
    public void queueEvent(Runnable event) {
        mHandler.post(event);
    }
}
