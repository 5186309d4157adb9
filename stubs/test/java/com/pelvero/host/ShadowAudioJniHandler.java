/*
 * Stand-in for the game's native library (the host, not rebuilt here): Robolectric runs this in
 * place of AudioJniHandler's native methods, logs each call and keeps it for the caller to read.
 * Robolectric does not reset this static state between tests.
 */
package com.pelvero.host;

import android.util.Log;

import com.pelvero.voice.AudioJniHandler;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AudioJniHandler.class)
public class ShadowAudioJniHandler {
    public static final List<Object[]> recordCalls = new ArrayList<>();
    public static final List<Object[]> playCalls = new ArrayList<>();

    @Implementation
    protected static void nativeRecordStatusNotify(boolean result, String param) {
        Log.i("native", "nativeRecordStatusNotify " + result + " " + param);
        recordCalls.add(new Object[]{result, param});
    }

    @Implementation
    protected static void nativePlayStatusNotify(boolean result, String param) {
        Log.i("native", "nativePlayStatusNotify " + result + " " + param);
        playCalls.add(new Object[]{result, param});
    }
}
