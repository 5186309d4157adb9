/*
 * Callbacks through which AudioJavaHandler reports each finished recording or playback, with its
 * file.
 */
package com.pelvero.voice;

public interface AudioResultNotifier {
    void recordStatusNotify(boolean result, String fileName);

    void playStatusNotify(boolean result, String fileName);
}
