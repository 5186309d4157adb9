/*
 * Tests recording and playback through AudioJniHandler under Robolectric, with a fake microphone
 * and an AudioTrack listener that collects the bytes played. Recording and playing run on worker
 * threads, so each test polls while idling the main looper. It then reads the single result call
 * that ShadowAudioJniHandler captured. The recording test also decodes the length-prefixed Opus
 * file written beside the PCM file.
 */
package com.pelvero;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.pelvero.host.ShadowAudioJniHandler;
import com.pelvero.voice.AudioJniHandler;

import io.github.jaredmdobson.concentus.OpusDecoder;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
    private GYActivity activity;
    private String path;
    /**
     * Collects every buffer written to any AudioTrack during the test.
     */
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    /**
     * With holdPlayback set, the listener blocks the playback thread on this latch, so a stop can
     * arrive while bytes remain.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private volatile boolean holdPlayback = false;
    /**
     * Runs on the playback thread, inside AudioTrack.write.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
        played.write(data, 0, data.length);
        if (holdPlayback) {
            try {
                release.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    };

    @Before
    public void setUp() {
        // The captured-call lists are static and would carry over between tests otherwise.
        ShadowAudioJniHandler.recordCalls.clear();
        ShadowAudioJniHandler.playCalls.clear();
        activity = StartTest.launch();
        path = new File(activity.getFilesDir(), "voice").getPath();
        // A microphone that gives 10 ms of a tone per read, at the pace of a real one.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
                // 320 bytes is 160 samples, which is 10 ms at 16 kHz.
                int length = Math.min(size, 320);
                for (int i = 0; i < length; i += 2) {
                    // Only the high byte of each little-endian sample is set, giving plus or minus
                    // 40 times 256. The sign flips every 16 samples, a 500 Hz square wave at 16
                    // kHz.
                    data[offset + i + 1] = (byte) (i % 64 < 32 ? 40 : -40);
                }
                try {
                    // The sleep paces reads like real hardware, so 300 ms of recording gives about
                    // 30 reads.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                return length;
            }
        });
        ShadowAudioTrack.addAudioDataListener(listener);
    }

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
        ShadowAudioTrack.removeAudioDataListener(listener);
    }

    private void grant() {
        // Recording needs these permissions. missingPermissionAsksAndRecordsNothing grants only
        // INTERNET in order to see the request.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private void record(long millis) throws InterruptedException {
        AudioJniHandler.startRecord(path);
        // Idling lets the main-thread work queued by startRecord run, and the sleep lets the
        // record thread fill the file.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(millis);
    }

    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Polls at most 500 times with 10 ms sleeps, about 5 seconds, and idles the main looper
        // each time so that main-thread work runs.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static Object[] await(List<Object[]> calls) throws InterruptedException {
        waitUntil(() -> !calls.isEmpty());
        // Exactly one report is expected, so a second report fails here.
        assertEquals(1, calls.size());
        return calls.get(0);
    }

    @Test
    public void recordingIsSavedAndEncodedToOpus() throws Exception {
        grant();
        record(300);
        AudioJniHandler.stopRecord();
        assertArrayEquals(new Object[]{true, path}, await(ShadowAudioJniHandler.recordCalls));

        long pcmLength = new File(path).length();
        // 3200 bytes is 100 ms of 16-bit mono at 16 kHz, a floor for 300 ms of recording.
        assertTrue(pcmLength >= 3200);
        OpusDecoder decoder = new OpusDecoder(16000, 1);
        short[] frame = new short[320];
        int packets = 0;
        // The encoded file is the PCM path with "gy" appended, stored as pairs of a 2-byte length
        // and a packet.
        try (DataInputStream in = new DataInputStream(new FileInputStream(path + "gy"))) {
            while (in.available() > 0) {
                byte[] packet = new byte[in.readUnsignedShort()];
                in.readFully(packet);
                // Each packet must decode to 320 samples, one 20 ms frame.
                assertEquals(320, decoder.decode(packet, 0, packet.length, frame, 0, 320, false));
                packets++;
            }
        }
        // A 20 ms frame is 640 bytes and a partial last frame is dropped, so integer division
        // gives the count. For example, 4480 bytes gives 7 packets.
        assertEquals(pcmLength / 640, packets);
    }

    @Test
    public void cancelledRecordingLeavesNoFile() throws Exception {
        grant();
        record(50);
        AudioJniHandler.cancelRecord();
        assertArrayEquals(new Object[]{false, path}, await(ShadowAudioJniHandler.recordCalls));
        // The cancel deleted the PCM file, and no Opus file was made from it.
        assertFalse(new File(path).exists());
        assertFalse(new File(path + "gy").exists());
    }

    @Test
    public void missingPermissionAsksAndRecordsNothing() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        record(50);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Request code 3 asks for the three permissions other than INTERNET, which was already
        // granted.
        assertEquals(3, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        assertFalse(new File(path).exists());
        // With permission missing, nothing is recorded and no result is reported.
        assertTrue(ShadowAudioJniHandler.recordCalls.isEmpty());
    }

    @Test
    public void fileIsPlayedToTheEnd() throws Exception {
        byte[] pcm = new byte[20000];
        for (int i = 0; i < pcm.length; i++) {
            // The byte values cycle, so any dropped or reordered chunk would change the array
            // compared below.
            pcm[i] = (byte) i;
        }
        Files.write(new File(path).toPath(), pcm);
        AudioJniHandler.startPlay(path);
        assertArrayEquals(new Object[]{true, path}, await(ShadowAudioJniHandler.playCalls));
        // The whole file was played byte for byte, so every read was written to the track.
        assertArrayEquals(pcm, played.toByteArray());
    }

    @Test
    public void stopPlayEndsEarlyAndAnUnreadableFileFails() throws Exception {
        Files.write(new File(path).toPath(), new byte[200000]);
        holdPlayback = true;
        AudioJniHandler.startPlay(path);
        // Waits for the first buffer. The listener then blocks the playback thread until release.
        waitUntil(() -> played.size() > 0);
        AudioJniHandler.stopPlay();
        shadowOf(Looper.getMainLooper()).idle();
        // Once unblocked after stopPlay, the loop sees mPlaying cleared at its next check and
        // ends.
        release.countDown();
        // An early stop still reports success.
        assertArrayEquals(new Object[]{true, path}, await(ShadowAudioJniHandler.playCalls));
        assertTrue(played.size() > 0 && played.size() < 200000);

        ShadowAudioJniHandler.playCalls.clear();
        // A file that cannot be opened reports false, with the requested path.
        AudioJniHandler.startPlay(path + "missing");
        assertArrayEquals(new Object[]{false, path + "missing"}, await(ShadowAudioJniHandler.playCalls));
    }
}
