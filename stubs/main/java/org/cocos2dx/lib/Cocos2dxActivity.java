/*
 * Stand-in for the cocos2d-x engine's activity (the host, not rebuilt here): an Activity that
 * shows the engine's GL view and hands it out through getGLView(), with no renderer or native
 * library behind it.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {
    private static Cocos2dxGLSurfaceView sGLView = null;

    public static Cocos2dxGLSurfaceView getGLView() {
        return sGLView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sGLView = new Cocos2dxGLSurfaceView(this);
        setContentView(sGLView);
    }
}
