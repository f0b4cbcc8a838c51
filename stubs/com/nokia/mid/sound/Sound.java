/*
 * Stand-in for the Nokia UI API's Sound, which is part of the phone and served by no registry.
 * It keeps whether it is playing; it makes no audio.
 */
package com.nokia.mid.sound;

public class Sound {
    public static final int SOUND_PLAYING = 0;
    private static final int SOUND_STOPPED = 1;

    private int state = SOUND_STOPPED;

    public Sound(byte[] data, int type) {
    }

    /**
     * The loop count is ignored, so this stays playing until stop(); Nokia's Sound stops after its
     * plays.
     */
    public void play(int loop) {
        state = SOUND_PLAYING;
    }

    public void stop() {
        state = SOUND_STOPPED;
    }

    public int getState() {
        return state;
    }
}
