package com.pelvero.voice;

public interface AudioResultNotifier {
    void recordStatusNotify(boolean result, String fileName);

    void playStatusNotfiy(boolean result, String fileName);
}
