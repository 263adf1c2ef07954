package magic;

/**
 * Holds game-object state in compact byte fields. Most values must stay within -128..127.
 */
class Sprite {
    protected byte initialPosition, homePosition;
    protected int screenHeight;
    protected int mode;
    protected byte speed;
    protected byte direction;
    protected byte health;
    protected byte state;
    protected byte timer;
    protected byte points;
    protected byte level;
    protected byte wait;
    protected byte offsetY;
    protected byte orientation;
    protected byte jumpTimer;
    protected byte delay;
    protected byte lastSpawn;
    protected byte index;
    protected byte charge;
    protected byte velocityY;
    protected byte bounce;
    protected byte missed;
    protected int jump;
    protected int screenWidth;
    protected int score;
    protected int maxScore;
    protected int total;
    protected int caseCount;
    
    protected byte quality;
    protected byte flag = 0;
    protected byte weight;
    protected byte flagSteer;
    protected byte stepped;
    protected byte hitFlash;
    protected byte count;
    protected byte color;
    
    
  

    /**
     * initialPosition and homePosition both start at i and speed starts at 1. Other fields keep
     * their zero defaults.
     */
    Sprite(byte i) {
        initialPosition = i;
        homePosition = i;
        screenHeight = 0;
        speed = 1;
        state = 0;
      
    }

    
}
