/*
 * Stand-in for the phone's Nokia sound API (com.nokia.mid.sound.Sound), which no registry serves.
 * The phone's speaker is not rebuilt: the tune is kept and only the playing state is tracked.
 */
package com.nokia.mid.sound;

public class Sound {

    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;

    private final byte[] data;
    private final int type;
    private int state = SOUND_STOPPED;

    public Sound(byte[] data, int type) {
        this.data = data;
        this.type = type;
    }

    public void play(int loops) {
        state = SOUND_PLAYING;
    }

    public void stop() {
        state = SOUND_STOPPED;
    }

    public int getState() {
        return state;
    }
}
