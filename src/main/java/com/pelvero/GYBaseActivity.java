package com.pelvero;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.pelvero.jni.camera.CameraManager;
import com.pelvero.jni.notification.PushNotificationCenter;
import com.pelvero.utils.LanguageHelper;
import com.pelvero.voice.AudioJniHandler;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * Hands the activity to the Java parts that native code calls, and passes camera, album and crop
 * results and the camera permission answer back to CameraManager.
 */
public class GYBaseActivity extends Cocos2dxActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CameraManager.initFromJava(this);
        AudioJniHandler.getInstance().initFromJava(this);
        PushNotificationCenter.initFromJava(this);
        LanguageHelper.initFromJava(this);
    }

    /**
     * 997 is an album pick, 998 a capture and 999 a finished crop (see CameraManager). A finished
     * crop, or a result that is not OK, is reported at once.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode < 997 || requestCode > 999) {
            return;
        }
        if (resultCode != RESULT_OK || requestCode == 999) {
            CameraManager.capturedNotify();
        } else if (requestCode == 997) {
            CameraManager.resizeOrCrop(data.getData());
        } else {
            CameraManager.resizeOrCrop(null);
        }
    }

    public void afterResize() {
        CameraManager.capturedNotify();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 2 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            CameraManager.openCameraAfterPermit();
        }
    }
}
