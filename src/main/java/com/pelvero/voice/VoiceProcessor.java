package com.pelvero.voice;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusEncoder;
import io.github.jaredmdobson.concentus.OpusException;

public class VoiceProcessor {
    private static final int MAX_PACKET = 1275;

    /**
     * Encodes 16-bit mono PCM at the recording's rate to Opus, frameMillis milliseconds a frame.
     * Each packet is written after its length in two bytes, so the stream can be split again.
     * A partial last frame is dropped.
     */
    public static byte[] encode(int frameMillis, byte[] pcm) throws OpusException, IOException {
        OpusEncoder encoder = new OpusEncoder(AudioJavaHandler.SAMPLE_RATE, 1, OpusApplication.OPUS_APPLICATION_VOIP);
        int frameSize = AudioJavaHandler.SAMPLE_RATE * frameMillis / 1000;
        short[] samples = new short[frameSize];
        byte[] packet = new byte[MAX_PACKET];
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int offset = 0; offset + frameSize * 2 <= pcm.length; offset += frameSize * 2) {
            ByteBuffer.wrap(pcm, offset, frameSize * 2).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
            int length = encoder.encode(samples, 0, frameSize, packet, 0, MAX_PACKET);
            out.writeShort(length);
            out.write(packet, 0, length);
        }
        return bytes.toByteArray();
    }
}
