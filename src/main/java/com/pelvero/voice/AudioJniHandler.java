/*
 * Bridges native game code and Java audio recording and playback. The static entry points wrap an
 * AudioStatus ordinal and an optional path in a Message for the singleton handler, and
 * handleMessage later dispatches it to AudioJavaHandler on that handler's looper thread. Results
 * come back through NativeNotifier. After a successful recording it writes an encoded copy of the
 * file, and every result reaches native code through execNativeCallback on the Cocos2d-x GL
 * thread. initFromJava must run before any message is handled, because handleMessage dereferences
 * the activity and audio handler that it sets.
 */
package com.pelvero.voice;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.pelvero.LogUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AudioJniHandler extends Handler implements AudioConfig {
    /**
     * Created on the first getInstance call; the no-argument Handler constructor binds it to that
     * calling thread's Looper, so the first call must come from a thread that has one.
     */
    private static AudioJniHandler _audioJniHandler = null;
    /**
     * Set once AudioJavaHandler.init has been called with the notifier; cleared by initFromJava so
     * a newly created AudioJavaHandler is initialized on its first start-record or start-play.
     */
    boolean _audioJavaHasInit = false;
    private NativeNotifier _nativeNotifier = null;
    private AudioJavaHandler _audioJavaHandler = null;
    private Activity _activity = null;

    private class NativeNotifier implements AudioResultNotifier {
        public NativeNotifier() {
        }


        /**
         * A false result skips encoding and reports failure straight away. Otherwise the whole
         * recording is read into memory, encoded, and written beside the original with "gy"
         * appended to the path. The path reported to native code is always the original fileName,
         * not the encoded one.
         */
        public void recordStatusNotify(boolean result, String fileName) {
            if (result) {
                String error = "";
                try {
                    FileInputStream fis = new FileInputStream(fileName);
                    byte[] arr = new byte[fis.available() + 1];
                    fis.read(arr);
                    fis.close();

                    // encode
                    LogUtil.LOGD("压缩 %s", fileName + "gy");
                    byte[] encodeData = VoiceProcessor.encode(20, arr);
                    FileOutputStream fileOutputStream = new FileOutputStream(fileName + "gy");
                    fileOutputStream.write(encodeData, 0, encodeData.length);
                    fileOutputStream.close();
                } catch (FileNotFoundException e) {
                    error = "FileNotFoundException " + e.getMessage();
                    e.printStackTrace();
                } catch (IOException e) {
                    error = "IOException " + e.getMessage();
                    e.printStackTrace();
                } catch (Exception e) {
                    error = "Exception " + e.getMessage();
                    e.printStackTrace();
                } finally {
                    // error is still empty only when no catch branch ran, so success is reported
                    // only if reading, encoding and writing all completed without throwing.
                    if (error.isEmpty()) {
                        AudioJniHandler.getInstance().execNativeCallback(true, true, fileName);
                    } else {
                        AudioJniHandler.getInstance().execNativeCallback(true, false, fileName);
                    }
                }
            } else {
                AudioJniHandler.getInstance().execNativeCallback(true, false, fileName);
            }
        }

        /**
         * Playback results need no processing and are forwarded unchanged with isRecord set to
         * false.
         */
        public void playStatusNotify(boolean result, String fileName) {
            AudioJniHandler.getInstance().execNativeCallback(false, result, fileName);
        }
    }


    /**
     * The first argument picks the callback: true goes to the record notifier, false to the play
     * notifier. The native call is queued onto the Cocos2d-x GL thread instead of running on the
     * caller's thread.
     */
    void execNativeCallback(boolean isRecord, boolean succeed, String content) {
        if (content != null) {
            LogUtil.showLog("execNativeCallback: " + content);
        } else {
            LogUtil.showLog("execNativeCallback nullptr");
        }
        Cocos2dxActivity.getGLView().queueEvent(new Runnable() {
            @Override
            public void run() {
                if (isRecord) {
                    nativeRecordStatusNotify(succeed, content);
                } else {
                    nativePlayStatusNotify(succeed, content);
                }
            }
        });
    }

    public static AudioJniHandler getInstance() {
        if (_audioJniHandler == null) {
            _audioJniHandler = new AudioJniHandler();
        }
        return _audioJniHandler;
    }

    public AudioJniHandler() {

    }

    /**
     * Replaces the notifier and audio handler and clears the init flag. Calling it again therefore
     * discards the previous AudioJavaHandler without stopping it here.
     */
    public void initFromJava(Activity activity) {
        _activity = activity;
        _nativeNotifier = new NativeNotifier();
        _audioJavaHandler = new AudioJavaHandler();
        _audioJavaHasInit = false;
    }

    public void onDestory() {
    }

    @Override
    public void handleMessage(Message msg) {

        // msg.what holds the ordinal that invokeMainThreadMethod stored, so values() maps it back
        // to the constant; a what outside the enum's range would throw
        // ArrayIndexOutOfBoundsException.
        AudioConfig.AudioStatus audioStatus = AudioConfig.AudioStatus.values()[msg.what];
        LogUtil.showLog(String.format("handleMessage %d", audioStatus.ordinal()));
        switch (audioStatus) {
            case AudioNativeStartRecord:
                String fileName = (String) msg.obj;
                //权限检查
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { //android 6.0 以上
                    final String[] permissions = {
                            Manifest.permission.INTERNET,
                            Manifest.permission.RECORD_AUDIO,
                            Manifest.permission.ACCESS_NETWORK_STATE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    };
                    // Only permissions that are not yet granted are collected, so the dialog asks
                    // just for the missing ones; on devices below Android 6.0 this whole check is
                    // skipped.
                    final ArrayList<String> toApplyList = new ArrayList<String>();
                    for (String perm : permissions) {
                        if (_activity.checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
                            toApplyList.add(perm);
                        }
                    }
                    // When anything is missing, the recording request is dropped by the return. No
                    // recording starts and no native callback is sent, so native code must call
                    // startRecord again once permission is granted.
                    if (!toApplyList.isEmpty()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
                        builder.setTitle("需要申请录音和存储权限以使用语音聊天功能");
                        builder.setPositiveButton("确定", new AlertDialog.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Request code 3 is what the activity's permission-result callback
                                // will receive for this request.
                                _activity.requestPermissions(toApplyList.toArray(new String[toApplyList.size()]), 3);
                            }
                        });
                        builder.setNegativeButton("取消", new AlertDialog.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Toast.makeText(_activity, "游戏需要录音权限进行语音,请到设置->应用管理中授予录音权限", Toast.LENGTH_LONG).show();
                            }
                        });
                        builder.show();
                        return;
                    }
                }

                // Initialization is deferred until the first start request so that the notifier is
                // attached before any recording or playback begins.
                if (!_audioJavaHasInit) {
                    _audioJavaHasInit = true;
                    _audioJavaHandler.init(_nativeNotifier);
                }
                _audioJavaHandler.startRecord(fileName);
                break;

            case AudioNativeStopRecord:
                // Stop and cancel share stopRecord; stop passes false and cancel passes true.
                _audioJavaHandler.stopRecord(false);
                break;

            case AudioNativeCancelRecord:
                _audioJavaHandler.stopRecord(true);
                break;
            case AudioNativeStartPlay:
                if (!_audioJavaHasInit) {
                    _audioJavaHasInit = true;
                    _audioJavaHandler.init(_nativeNotifier);
                }
                String playFileName = (String) msg.obj;
                _audioJavaHandler.startPlay(playFileName);
                break;

            case AudioNativeStopPlay:
                _audioJavaHandler.stopPlay();
                break;
            // Any status without a case here is only logged; nothing is sent back to native code.
            default:
                Log.e("JoyAudio", "unsupported method: " + audioStatus.name());
        }
    }

    /**
     * Implemented in the native library and invoked only from the GL-thread Runnable queued by
     * execNativeCallback.
     */
    public native static void nativeRecordStatusNotify(boolean result, String param);

    public native static void nativePlayStatusNotify(boolean result, String param);

    /**
     * sendMessage only enqueues the message, so this returns before the work runs, and the work
     * then runs on the handler's looper thread whatever thread the caller is on.
     */
    protected static void invokeMainThreadMethod(AudioConfig.AudioStatus theMethod, Object param) {
        Message msg = AudioJniHandler.getInstance().obtainMessage();
        msg.what = theMethod.ordinal();
        msg.obj = param;
        if (param != null) {
            LogUtil.showLog("invokeMainThreadMethod " + param.toString());
        } else {
            LogUtil.showLog("invokeMainThreadMethod nullptr");
        }
        AudioJniHandler.getInstance().sendMessage(msg);
    }

    /**
     * Always returns true, because the request has only been queued; the real outcome arrives
     * later through nativeRecordStatusNotify.
     */
    public static boolean startRecord(String outputPath) {
        invokeMainThreadMethod(AudioConfig.AudioStatus.AudioNativeStartRecord, outputPath);
        return true;
    }

    public static void stopRecord() {
        invokeMainThreadMethod(AudioConfig.AudioStatus.AudioNativeStopRecord, null);
    }

    /**
     * Like startRecord, the true result means only that the request was queued.
     */
    public static boolean cancelRecord() {
        invokeMainThreadMethod(AudioConfig.AudioStatus.AudioNativeCancelRecord, null);
        return true;
    }

    /**
     * Playback success or failure is reported later through nativePlayStatusNotify, not by this
     * return value.
     */
    public static boolean startPlay(String fileName) {
        invokeMainThreadMethod(AudioConfig.AudioStatus.AudioNativeStartPlay, fileName);
        return true;
    }

    public static void stopPlay() {
        invokeMainThreadMethod(AudioConfig.AudioStatus.AudioNativeStopPlay, null);
    }
}
