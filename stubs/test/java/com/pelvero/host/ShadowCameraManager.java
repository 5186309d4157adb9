/*
 * Stand-in for the game's native library (the host, not rebuilt here): Robolectric runs this in
 * place of CameraManager's native method, logs each call and keeps it for the caller to read.
 * Robolectric does not reset this static state between tests.
 */
package com.pelvero.host;

import android.util.Log;

import com.pelvero.jni.camera.CameraManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CameraManager.class)
public class ShadowCameraManager {
    public static final List<Object[]> capturedCalls = new ArrayList<>();

    @Implementation
    protected static void nativeCapturedNotify(boolean capture, String value) {
        Log.i("native", "nativeCapturedNotify " + capture + " " + value);
        capturedCalls.add(new Object[]{capture, value});
    }
}
