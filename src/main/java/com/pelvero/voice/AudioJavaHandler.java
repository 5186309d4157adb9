/*
 * startRecord starts a thread that reads the microphone at 16 kHz, in buffers of the minimum size,
 * and writes the raw bytes to the file until mRecording is cleared. stopRecord clears the flag,
 * joins that thread and reports once through recordStatusNotify. startPlay starts a thread that
 * streams a file into an AudioTrack until end of file or until stopPlay clears mPlaying, and that
 * thread reports through playStatusNotify. The two volatile flags carry the caller's stop request
 * to the workers, and init must have run before the first report.
 */
package com.pelvero.voice;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Records 16-bit mono PCM from the microphone into a file and plays such files, each on its own
 * thread. Results go to the notifier given to init.
 */
public class AudioJavaHandler {
    /**
     * VoiceProcessor uses this same rate, so encoding matches the rate the file was recorded at.
     */
    static final int SAMPLE_RATE = 16000;
    private AudioResultNotifier mNotifier = null;
    private Thread mRecordThread = null;
    private String mRecordFile = null;
    private volatile boolean mRecording = false;
    /**
     * The record thread writes this, and stopRecord reads it after join, which orders the write
     * before the read.
     */
    private boolean mRecordSucceed = false;
    private volatile boolean mPlaying = false;

    public void init(AudioResultNotifier notifier) {
        mNotifier = notifier;
    }

    public void startRecord(final String fileName) {
        mRecordFile = fileName;
        mRecording = true;
        mRecordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                mRecordSucceed = record(fileName);
            }
        });
        mRecordThread.start();
    }

    private boolean record(String fileName) {
        int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        try (FileOutputStream out = new FileOutputStream(fileName)) {
            recorder.startRecording();
            byte[] buffer = new byte[bufferSize];
            while (mRecording) {
                int read = recorder.read(buffer, 0, bufferSize);
                // A negative count is an AudioRecord error code. The file keeps the bytes written
                // before it.
                if (read < 0) {
                    return false;
                }
                out.write(buffer, 0, read);
            }
            // Reached only after mRecording is cleared. The finally block releases the recorder on
            // every path.
            recorder.stop();
            return true;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return false;
        } finally {
            recorder.release();
        }
    }

    /**
     * Ends the recording. A cancel deletes the file and is reported as a failure.
     */
    public void stopRecord(boolean cancel) {
        // With no recording running there is nothing to report, so a stop before any start, or a
        // second stop, does nothing.
        if (mRecordThread == null) {
            return;
        }
        mRecording = false;
        try {
            // Waits until the file is complete and mRecordSucceed is final, before the file is
            // deleted or reported.
            mRecordThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        mRecordThread = null;
        if (cancel) {
            new File(mRecordFile).delete();
        }
        // A cancel reports false even when the recording worked. A plain stop reports the thread's
        // result.
        mNotifier.recordStatusNotify(!cancel && mRecordSucceed, mRecordFile);
    }

    public void startPlay(final String fileName) {
        mPlaying = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                mNotifier.playStatusNotify(play(fileName), fileName);
            }
        }).start();
    }

    private boolean play(String fileName) {
        int bufferSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        try (FileInputStream in = new FileInputStream(fileName)) {
            AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
            try {
                track.play();
                byte[] buffer = new byte[bufferSize];
                int read;
                // Ends at end of file, when read returns -1, or once stopPlay clears mPlaying. An
                // early stop still returns true.
                while (mPlaying && (read = in.read(buffer)) > 0) {
                    track.write(buffer, 0, read);
                }
                track.stop();
            } finally {
                track.release();
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public void stopPlay() {
        mPlaying = false;
    }
}
