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
        maxSounds = com.nokia.mid.sound.Sound.getConcurrentSoundCount(1);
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
    

    
    
}
