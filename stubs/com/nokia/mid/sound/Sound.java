/*
 * Stand-in for the Nokia UI API's Sound, the phone's speaker, which no registry serves. It is a
 * device, so this plays nothing; it only answers the calls the game makes.
 */
package com.nokia.mid.sound;

public class Sound {

    public Sound(byte[] data, int type) {
    }

    public void play(int loops) {
    }

    public void stop() {
    }

    /**
     * How many sounds of the given type the speaker plays at once: one.
     */
    public static int getConcurrentSoundCount(int type) {
        return 1;
    }
}
