/*
 * Tests the camera and album flows through GYActivity under Robolectric. Each test calls
 * CameraManager, checks the intent started for result, and answers it as the other app would. It
 * then checks the JPEG written to path and the single call the native side received.
 * ShadowCameraManager records those calls, so the list is cleared before each test and between
 * phases. Picture sizes come from bitmap size hints, so no real image is decoded.
 */
package com.pelvero;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.pelvero.host.ShadowCameraManager;
import com.pelvero.jni.camera.CameraManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    private GYActivity activity;
    private String path;

    @Before
    public void setUp() {
        // The captured-call list is static, so calls left over from an earlier test would break
        // the count of one.
        ShadowCameraManager.capturedCalls.clear();
        activity = StartTest.launch();
        path = new File(activity.getFilesDir(), "photo.jpg").getPath();
    }

    /**
     * Pops the oldest intent started for result and checks its action and request code: 997 album,
     * 998 capture, 999 crop, 2 permission.
     */
    private ShadowActivity.IntentForResult nextStarted(String action, int requestCode) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(action, started.intent.getAction());
        assertEquals(requestCode, started.requestCode);
        return started;
    }

    private void answer(ShadowActivity.IntentForResult started, int resultCode, Intent data) {
        // receiveResult goes through onActivityResult. Idling the main looper lets queued
        // main-thread work finish before the asserts.
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertNotified(boolean exists) {
        assertEquals(1, ShadowCameraManager.capturedCalls.size());
        // Each captured call is the pair of whether the file exists and its path.
        assertArrayEquals(new Object[]{exists, path}, ShadowCameraManager.capturedCalls.get(0));
    }

    private void assertJpeg(int width, int height) throws IOException {
        BufferedImage image = ImageIO.read(new File(path));
        assertEquals(width, image.getWidth());
        assertEquals(height, image.getHeight());
    }

    @Test
    public void cameraPictureIsScaledIntoTheBox() throws IOException {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CameraManager.openCamera(path, 200, 200, 0);
        ShadowActivity.IntentForResult capture = nextStarted(MediaStore.ACTION_IMAGE_CAPTURE, 998);
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(Uri.fromFile(new File(path)), output);
        // The hint is 1000 by 500 into a 200 by 200 box. The width limits, at a factor of 0.2,
        // giving 200 by 100 with the aspect kept.
        ShadowBitmapFactory.provideWidthAndHeightHints(output, 1000, 500);
        // A capture result carries no data. The picture is the file named in EXTRA_OUTPUT, so
        // resizeOrCrop receives null.
        answer(capture, Activity.RESULT_OK, null);
        assertJpeg(200, 100);
        assertNotified(true);
    }

    @Test
    public void albumPictureIsScaledIntoTheBox() throws IOException {
        CameraManager.openAlbum(path, 200, 200, 0);
        ShadowActivity.IntentForResult pick = nextStarted(Intent.ACTION_CHOOSER, 997);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The hint is 400 by 800 into 200 by 200. The height limits, at a factor of 0.25, giving
        // 100 by 200.
        ShadowBitmapFactory.provideWidthAndHeightHints(picked, 400, 800);
        // An album result carries the picked image in its data URI, which onActivityResult passes
        // on to resizeOrCrop.
        answer(pick, Activity.RESULT_OK, new Intent().setData(picked));
        assertJpeg(100, 200);
        assertNotified(true);
    }

    @Test
    public void cameraPermissionIsAskedThenTheCameraOpens() {
        // With a rationale due, openCamera shows the gy_camera text as a toast and a dialog before
        // asking.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        CameraManager.openCamera(path, 300, 200, 0);
        assertEquals(activity.getString(activity.getResources().getIdentifier("gy_camera", "string", "com.pelvero")),
                ShadowToast.getTextOfLatestToast());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Request code 2 is the one onRequestPermissionsResult checks before calling
        // openCameraAfterPermit.
        assertEquals(2, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
        // Robolectric records the permission request as an activity started for result, so it is
        // popped here to reach the capture intent next.
        nextStarted("android.content.pm.action.REQUEST_PERMISSIONS", 2);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Called directly, as Android would after the user answers. A granted first result opens
        // the camera.
        activity.onRequestPermissionsResult(2, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent capture = nextStarted(MediaStore.ACTION_IMAGE_CAPTURE, 998).intent;
        assertEquals(Uri.fromFile(new File(path)), capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
    }

    @Test
    public void cropResultAndCancelledCaptureReachTheNativeSide() throws IOException {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // A last argument of 1 leads to a crop intent. With 0, as above, the capture is scaled
        // instead.
        CameraManager.openCamera(path, 120, 120, 1);
        answer(nextStarted(MediaStore.ACTION_IMAGE_CAPTURE, 998), Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult crop = nextStarted("com.android.camera.action.CROP", 999);
        assertEquals(120, crop.intent.getIntExtra("outputX", 0));
        assertEquals(Uri.fromFile(new File(path)), crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // No crop app runs, so the file it would write is created here, and the report then says
        // the file exists.
        assertTrue(new File(path).createNewFile());
        // A 999 result is reported at once, with no resize.
        answer(crop, Activity.RESULT_OK, null);
        assertNotified(true);

        ShadowCameraManager.capturedCalls.clear();
        assertTrue(new File(path).delete());
        CameraManager.openCamera(path, 120, 120, 0);
        // A cancelled capture skips resizing and reports that no file exists, since the file was
        // deleted above.
        answer(nextStarted(MediaStore.ACTION_IMAGE_CAPTURE, 998), Activity.RESULT_CANCELED, null);
        assertNotified(false);
    }
}
