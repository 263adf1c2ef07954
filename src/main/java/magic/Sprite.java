/*
 * Holds the state of one game object as package-visible fields: identity, health, motion,
 * animation and combat counters. The update and drawing code reads and writes these fields
 * directly.
 */
package magic;

class Sprite {
    /**
     * Byte fields wrap on overflow, so 127 plus 1 becomes -128, and any counter kept in them must
     * stay within -128 to 127.
     */
    protected byte type, side;
    protected int life;
    protected int maxLife;
    protected byte damage;
    protected byte acceleration;
    protected byte maxSpeed;
    protected byte state;
    protected byte timer;
    protected byte points;
    protected byte throttle;
    protected byte velocityX;
    protected byte velocityY;
    protected byte climbSpeed;
    protected byte friction;
    protected byte heading;
    protected byte headingScale;
    protected byte frames;
    protected byte frameDelay;
    protected byte shotLife;
    protected byte aggression;
    protected byte missed;
    protected int animFrame;
    /**
     * Position, altitude and size are ints, so they are not held to the byte range.
     */
    protected int posX;
    protected int posY;
    protected int altitude;
    protected int width;
    protected int height;
    
    protected byte cooldown;
    protected byte flag = 0;
    protected byte weight;
    protected byte canMoveX;
    protected byte canMoveY;
    protected byte hitFlash;
    protected byte crew;
    protected byte driverLife;
    
    
  

    /**
     * type and side both start at i and damage starts at 1. Other fields keep
     * their zero defaults.
     */
    Sprite(byte i) {
        type = i;
        side = i;
        life = 0;
        damage = 1;
        state = 0;
      
    }

    
}
