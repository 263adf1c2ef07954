package magic;

import com.nokia.mid.sound.Sound;

class SoundPlayer {

    Sound[] sounds = {null, null, null, null, null, null, null, null, null, null, null};
    int maxSounds = 0;
    int activeCount = 0;
    long lastPlayTime;
    byte[][] soundData = new byte[0][];
    private GameCanvas game;


    public SoundPlayer(GameCanvas game) {
        this.game = game;
    
        // Asks the Nokia sound API how many sounds of the given type can play at once.
        maxSounds = Sound.getConcurrentSoundCount(1);
        System.out.println("Max Number We Can Play " + maxSounds);
    }

    public void setVolume(int vol) {
       
    }

    public void stopAll() {
        try {
            activeCount = 0;
            // The bound of 11 must match the length of the sounds array.
            for (int i = 0; i < 11; i++) {
                if (sounds[i] != null) {
                    sounds[i].stop();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Plays the next effect sound while sound is on and fewer than maxSounds are playing. With no
     * sound data there is none to play, and it does nothing.
     */
    public void update() {
        long now = System.currentTimeMillis();
        // Effects are short: those started a tick (100 ms) or more ago have finished.
        if (now - lastPlayTime >= 100) {
            activeCount = 0;
        }
        if (!GameCanvas.soundEnabled || soundData.length == 0 || activeCount >= maxSounds) {
            return;
        }
        int index = activeCount % soundData.length;
        if (sounds[index] == null) {
            sounds[index] = new Sound(soundData[index], 1);
        }
        sounds[index].play(1);
        activeCount++;
        lastPlayTime = now;
    }
    

    
    
}
