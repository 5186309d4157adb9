/*
 * Starts camera capture, album picking and square cropping for a host Activity through static
 * calls, and can instead scale a chosen image to fit requested bounds. The static fields act as
 * one shared session: openCamera or openAlbum saves the photo path, target size and mode, and
 * resizeOrCrop, cropPicture, resizePicture, openCameraAfterPermit and capturedNotify read them
 * later. initFromJava must run first, with a Context that is an Activity, and a GYBaseActivity if
 * resizePicture is used. Results return to that activity under request codes 997 (album), 998
 * (camera) and 999 (crop). capturedNotify reports on the GL thread whether the file at the saved
 * path exists.
 */
package com.pelvero.jni.camera;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.pelvero.GYBaseActivity;
import com.pelvero.utils.LanguageHelper;
import com.pelvero.utils.ResourceUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;

public class CameraManager {
    /**
     * Mode read by resizeOrCrop: 0 means scale the image, any other value means crop it. The
     * default of 1 means crop.
     */
    private static int mDoWhat = 1;
    /**
     * Cast to Activity on every launch, so it must be one. Null until initFromJava runs, and every
     * method that uses it fails before then.
     */
    private static Context mContext = null;
    /**
     * Output file for camera capture, crop and resize. Also the source image when cropPicture or
     * resizePicture get a null Uri.
     */
    private static String mPhotoPath = "";
    private static int mRequireWidth = 1;
    private static int mRequireHeight = 1;

    public static void initFromJava(Context context){
        mContext = context;
    }

    public static void setPath(String path){
        mPhotoPath = path;
    }

    /**
     * Repeats openCamera with the path, size and mode saved by the last openCamera or openAlbum
     * call.
     */
    public static void openCameraAfterPermit(){
        openCamera(mPhotoPath,mRequireWidth,mRequireHeight,mDoWhat);
    }

    public static void openAlbum(String path,int requireWidth,int requireHeight,final int doWhat){
        mPhotoPath = path;
        mRequireWidth = requireWidth;
        mRequireHeight = requireHeight;
        mDoWhat = doWhat;
        // If any activity answers ACTION_PICK on external images, it is started directly.
        // Otherwise a chooser over ACTION_GET_CONTENT is shown, with the same pick intent offered
        // as an extra option.
        Intent albumIntent = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        List<ResolveInfo> list = mContext.getPackageManager().queryIntentActivities(albumIntent, PackageManager.MATCH_DEFAULT_ONLY);
        if (list.size() > 0) {
            albumIntent.setType("image/*");
            ((Activity) mContext).startActivityForResult(albumIntent, 997);
        } else {
            Intent getImageIntent = new Intent(Intent.ACTION_GET_CONTENT);
            getImageIntent.setType("image/*");
            Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            pickIntent.setType("image/*");
            Intent chooserIntent = Intent.createChooser(getImageIntent, "Select Image");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { pickIntent });
            ((Activity) mContext).startActivityForResult(chooserIntent, 997);
        }
    }

    public static void openCamera(String path, int requireWidth, int requireHeight, final int doWhat){
        mPhotoPath = path;
        mRequireWidth = requireWidth;
        mRequireHeight = requireHeight;
        mDoWhat = doWhat;
        // From API 23 on, a denied CAMERA permission stops the launch. A rationale toast may show,
        // then a dialog whose confirm button requests the permission with request code 2. The
        // fields above are already saved, so openCameraAfterPermit can retry with the same
        // arguments.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if(mContext.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED){
                if(((Activity) mContext).shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)){
                    Toast.makeText(mContext, LanguageHelper.getString(ResourceUtils.getStringId(mContext, "gy_camera")),Toast.LENGTH_LONG).show();
                }
                AlertDialog.Builder permitAlert = new AlertDialog.Builder(mContext);
                permitAlert.setTitle("游戏需要相机权限以保存和分享图片");
                permitAlert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((Activity) mContext).requestPermissions(new String[]{Manifest.permission.CAMERA},2);
                    }
                });
                permitAlert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Toast.makeText(mContext, "游戏需要相机权限保存和分享图片,请到设置->应用管理中授予相机权限", Toast.LENGTH_LONG).show();
                    }
                });
                permitAlert.show();
                return;
            }
        }
        Intent intent = new Intent();
        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE); //action is capture
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The camera app writes the full image to this file. capturedNotify later checks that the
        // same path exists.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(path)));
        Log.e("cocos2d-x debug", "openCamera: path = " + path);
        ((Activity) mContext).startActivityForResult(intent, 998);
    }

    /**
     * A null Uri means crop the file at mPhotoPath, as after a capture. The result is always
     * written back to mPhotoPath, so the source file may be overwritten. aspectX and aspectY of 1
     * give a square crop box. outputX and outputY are the saved target size when this is called
     * from resizeOrCrop.
     */
    public static void cropPicture(Uri path,int outputWidth ,int outputHeight){
        Uri currentPathUri = null;
        if(path == null){
            currentPathUri = Uri.fromFile(new File(mPhotoPath));
        }else {
            currentPathUri = path;
        }
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(currentPathUri, "image/*");// 已经选择的图片Uri
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);// 裁剪框比例
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", outputWidth);// 输出图片大小
        intent.putExtra("outputY", outputHeight);
        intent.putExtra("outputFormat", "JPEG");
        intent.putExtra("noFaceDetection", true);
        intent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(new File(mPhotoPath)));// 相片最终裁剪后存放的路径
        ((Activity) mContext).startActivityForResult(intent, 999);
    }

    public static void resizeOrCrop(Uri path){
        // Example: openAlbum(path, 200, 200, 0) leads here to resizePicture. Any non-zero mode
        // leads to a 200x200 crop.
        if(mDoWhat == 0){
            resizePicture(path);
        }else{
            cropPicture(path,mRequireWidth,mRequireHeight);
        }
    }

    /**
     * Decodes the image from the Uri, or from mPhotoPath when the Uri is null. It scales the image
     * by one factor so it fits inside the target size while keeping its aspect ratio, then writes
     * it as JPEG to mPhotoPath. afterResize is called on the activity in every outcome.
     */
    public static void resizePicture(Uri path){
        if(path == null){
            path = Uri.fromFile(new File(mPhotoPath));
        }
        Bitmap bitmap = null;
        try {
            bitmap = MediaStore.Images.Media.getBitmap(mContext.getContentResolver(), path);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (bitmap == null) {
            // Nothing could be read, so nothing is written; the activity is still told.
            ((GYBaseActivity) mContext).afterResize();
            return;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        // 计算缩放比例
        float scaleWidth = (float) mRequireWidth / w;
        float scaleHeight = (float) mRequireHeight / h;
        // The smaller factor wins, so both sides fit. Example: an 800x600 image with target
        // 200x100 gives 0.25 and 0.1667; the scale is 0.1667, giving about 133x100. Images smaller
        // than the target are enlarged: 100x100 into 200x200 gives scale 2.
        float scale =  scaleWidth > scaleHeight ? scaleHeight : scaleWidth;

        Matrix mtx = new Matrix();
        mtx.postScale(scale, scale);

        // The last argument turns on bilinear filtering for the matrix scale. The original bitmap
        // reference is replaced by the scaled one.
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, true);
        File resizedImage = new File(mPhotoPath);
        FileOutputStream out = null;
        // JPEG at quality 100 overwrites the file at mPhotoPath. The finally block calls
        // afterResize whether the write succeeds or throws.
        try {
            out = new FileOutputStream(resizedImage);
            if (bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
                out.flush();
            }
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            ((GYBaseActivity) mContext).afterResize();
        }
    }

    /**
     * Queued to the GL view's thread, so the native callback runs there and not on the UI thread.
     * It passes whether the file at mPhotoPath exists, along with the path itself.
     */
    public static void capturedNotify(){
        Cocos2dxActivity.getGLView().queueEvent(new Runnable() {
            @Override
            public void run() {
                nativeCapturedNotify(new File(mPhotoPath).exists(), mPhotoPath);
            }
        });
    }

    /**
     * Implemented in native code that receives the capture result.
     */
    static native void nativeCapturedNotify(boolean capture,String value);
}
