package com.pelvero.voice;

public interface AudioConfig {
    /**
     * Sent as the ordinal in AudioJniHandler's messages.
     */
    enum AudioStatus {
        AudioNativeStartRecord,
        AudioNativeStopRecord,
        AudioNativeCancelRecord,
        AudioNativeStartPlay,
        AudioNativeStopPlay
    }
}
