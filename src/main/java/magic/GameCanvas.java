/*
 * Runs a small game's startup screens, menus, task briefings and play view on one full-screen
 * canvas, choosing by screenMode and then by the numeric menu state in state. Key presses either
 * set static held and pressed flags on Level during play, or move between menu states behind the
 * inputCooldown gate. drawCurrentState draws the screen for the current state and advances the
 * timed ones. The first paint opens a ScoreStore, reads the saved task and schedules a
 * GameUpdateTask every 100 ms. Best scores use records 1 to 3, one per difficulty, and record 8
 * holds the task reached, while record 0xf is read before resuming. A tune is decoded from hex
 * into a Sound once in the constructor and started on the first play frame when sound is on.
 */
package magic;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas that drives both the menus and play. screenMode picks the path: in
 * Main.playMode, keys go to handleKeyAction and paint draws the level; otherwise keys and drawing
 * follow the menu states in state.
 */
class GameCanvas extends FullCanvas
{

    /**
     * Both dimensions are 0 until the first paint, which then sets them to 161 by 208 on every
     * call. The key gate and every centered menu position are derived from them.
     */
    public int       screenWidth;
    public int       screenHeight;          
    /**
     * The menu selection is 1-based and wraps within each menu: 1 to 2 in the pause and settings
     * menus, 1 to 7 in the main menu, and 1 to 4 in state 14.
     */
    public int       menuCursor;
    /**
     * These are the menu state codes used below. 12 is loading, 13 the legal screen, 100 the logo,
     * 103 the title, and 0 the state after loading. 4 is the main menu, 5 a task briefing, 11 the
     * task stats, 2 the final result, 1 pause, 8 the story and help, 9 high scores, 101 about and
     * 102 settings. 14 and 15 draw nothing.
     */
    public int       state;

    /**
     * This is set to 1 whenever a menu key or a timed screen accepts a state change.
     */
    byte       inputPending;
    /**
     * This byte is the gate for menu keys and menu drawing, which both need it above screenWidth/2
     * - 5, that is 75 once the width is 161. Transitions lower it by 2, 4, 5 or 120, and two of
     * them set it to -5. Byte arithmetic wraps: (byte)(-100 - 120) is -220 + 256 = 36.
     */
    byte       inputCooldown;            
    byte       scrollOffset;
    byte idleTicks;
    /**
     * The settings menus toggle this flag. paint reads it before starting the tune on the first
     * play frame.
     */
    public static boolean    soundEnabled = true;
    /**
     * Difficulty cycles 1, 2, 3 and back to 1. The value also serves as the record number for that
     * difficulty's best score in saveScore and drawHighScores.
     */
    public static int    difficulty = 1;
    /**
     * The bottom loading caption in drawCurrentState appears only while this is above 20.
     */
    public static int        loadCounter;
                       
    /**
     * This flag is 0 or 1. At 1, the briefing key reads record 0xf into savedLevel and calls
     * loadProgress after startLevel. The flag is cleared there, and a new game also sets it to 0.
     */
    int              refreshPending;
    /**
     * 0 means no loading is in progress. A key in state 12 sets it to 2 and the state-12 paint
     * sets it to 11. Above 1 it counts up on each paint, and once past 10 the assets load and it
     * returns to 0. From 2 it takes nine paints (3, 4, ..., 11); from 11 it loads on the same
     * paint.
     */
    int              loadingTimer;
    
    /**
     * This counts play frames while messageDone is 1, and drawLevelStats shows it as minutes and
     * seconds. New game and continue reset it to 0.
     */
    int              elapsedTicks;               
    /**
     * displayText and textWidth are scratch values that every draw method overwrites.
     */
    String           displayText;
    Image            backgroundImage;
    int              textWidth;
    /**
     * This rises by 2 on each drawMessage call and returns to 0 when the message ends.
     */
    int              animTicks;                  
    /**
     * 0 while the start-of-task message rises, 1 once it has finished. At 1, paint updates units
     * and projectiles and advances the clock. Starting a level from the briefing sets it back to
     * 0.
     */
    int              messageDone;
    /**
     * Text is drawn twice, first in shadowColor offset by one pixel and then in white or the
     * yellow highlight. The constructor sets shadowColor to black; grayColor is set but not drawn
     * with.
     */
    int              shadowColor;
    int              grayColor;
    int              highlightColor;
    int              whiteColor;
    /**
     * This is one pixel more than the chosen font's height, and it spaces every menu row and
     * cursor.
     */
    private int        lineHeight;
      
    public int       screenMode;
    public Font       font;
    public Main       midlet;

    /**
     * The store is null until the first paint creates and opens it. saveScore, saveProgress,
     * loadProgress and drawHighScores all use it.
     */
    public ScoreStore recordStore;

    private Display    display;
    /**
     * A null timer makes paint run the first-paint setup. stopTimer cancels it and sets it to
     * null, so the next paint opens a new store and schedules a new task.
     */
    public Timer      timer;

    /**
     * The task is only kept long enough to schedule it, then set to null. The timer keeps it
     * running.
     */
    private TimerTask  tickTask;
    
   public Level    gameState;
    
    public SoundPlayer     soundPlayer;

    /**
     * One counter serves the legal, logo and title screens in turn, and none of them resets it.
     * The legal screen moves on at 10, the logo at 20 and the title at 30, so each screen lasts
     * about ten paints. The loading caption also needs it above 20.
     */
    public int        frameCounter;
     /**
      * Both images are set to null when the main menu is drawn.
      */
     public Image titleImage,logoImage; 
    
private boolean showLoadingCaption = true;
    
    /**
     * Only slot 0 is filled, in the constructor.
     */
    static Sound sounds[]; 
    /**
     * The tune plays when this is 1 on a play frame, which then raises it to 3. Each later play
     * frame adds 1, and at 310 paint resets it to 1, so the tune starts again on every 308th play
     * frame. Stopping the tune in the pause or main menu also resets it to 1.
     */
    public static int    paintCounter = 1;
    
    Random rand = new Random();

    public GameCanvas(Main midlet)
    {    
        menuCursor = 1;
        // The start state is loading, 12. Its first gated paint sets loadingTimer to 11, loads the
        // assets and moves to state 0, and the next gated paint moves to the main menu, state 4.
        state = 12;
        refreshPending = 0;
        loadingTimer = 0;
    animTicks = 0;
        messageDone = 0;
        shadowColor = 0;
        grayColor = 0x444444;
        highlightColor = 0xffff00;
        whiteColor = 0xffffff;
        lineHeight = 20;
        this.midlet=midlet;
        // Level gets this canvas before any image loads. The code below stores the legal image in
        // its spareImage field.
        gameState=new Level(this);
        soundPlayer=new SoundPlayer(this);
        display=Display.getDisplay(midlet);
     
        elapsedTicks=0;
        scrollOffset = -60;
        // If the legal image fails to load, the error is ignored and spareImage stays as it was.
        // After loading finishes it is replaced by the title heading.
        try
        {
            gameState.spareImage = Image.createImage("/legal.png");
        }
        catch(Exception e) { }
        font = Font.getDefaultFont();
        // The small plain system font replaces the default font fetched just before. lineHeight
        // follows from this font, so every menu spacing depends on it.
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        lineHeight = font.getHeight() + 1;
        frameCounter = 0;
        // The logo loads only if the title image loaded first. On an IOException the stack trace
        // is printed and any image not yet loaded stays null.
        try
        {
           titleImage = Image.createImage("/titleheading.png");
            logoImage = Image.createImage("/logo1.png");
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
  
        sounds = new Sound[3];
        // Any failure while decoding or building the sound is swallowed and leaves sounds[0] null.
        // The stop calls in drawCurrentState and hideNotify catch exceptions around it.
        try {
             // Title tune in Nokia tone format, stored as hex
             sounds[0] = new Sound(decodeHex(                                         "024a3a4004009d168389491620e30c44d24e30d10e30d30bc4c24d30c10d30c30d44e209a0e34d20aa0c20bc4ac49b524d08389491620e3124624d25585da6126986085526225e25624d84285584284d04d842846283914918a0e10d44c3524d255a5da6084106184286225e25625e261200024a3a4004009b168389491620e30c44d24e30d10e30d30bc4c24d30c10d30c30d44e209a0e34d20aa0c20bc4ac49b524d08389491620e3124624d25585da6126986085524e2462838c214491610a20e34850850e30850d44c44d44c10820ba4e2525484106184286225e25625e2608000024a3a400401ff1683142142143152144988a0c44c50850851262283142f52142f42142144978a0bc4bd485125e282f52d52142d52144968a0b44b5485125a282d52b42142142b42142144958a0ac4ad0850851256282b42952142952144948a0a44a54851252282952742142142752144938a09c49d085085124e282742552142542142144928a094495485124a282552752142752144938a09c49d524e882b5495a20bd525ea83142142143142142144988a0c44c50850851262283142f52142f52144978a0bc4bd485125e282f52d42142142d52144968a0b44b5085085125a282d42b52142b42142144958a0ac4ad4851256282b52352142352144918a08c48d4851246282352742142142742142144938a09c49d085085124e282743152143152144988a0c44c54851262283152f42142142f52144978a0bc4bd085085125e282f42b52142b4000024a3a400400031600024a3a400400031600024a3a400400031600024a3a400400031600024a3a400400031600024a3a400400031600024a3a400401"
), 1);
            
        }
        catch(Exception e) { }

    }
    /**
     * A later paint sees the null timer and runs the whole first-paint setup again.
     */
    public void stopTimer(){
            if(timer != null) {
                timer.cancel();
                timer = null;
            }
        }
    /**
     * Acts on the canvas in Main.gameCanvas, not on this. Setting screenMode to Main.menuMode
     * leaves play mode, so keys stop going to handleKeyAction.
     */
    void switchScreen(int newState)
    {
       
        Main.gameCanvas.screenMode = Main.menuMode;
        Main.gameCanvas.state = newState;
    }
    /**
     * Each flag is cleared both by raw key code and by game action, since a direction can arrive
     * either way: -1 to -4 are the arrow keys. Only the held flags are cleared here. The ...Pressed
     * flags set in handleKeyAction stay set.
     */
    protected void keyReleased(int keyCode)
    {
        int gameAction = super.getGameAction(keyCode);
        switch(keyCode) {
    case -4: 
        Level.rightHeld = false;
        break;

    case -3: 
        Level.leftHeld = false;
        break;

    case -2: 
        Level.downHeld = false;
        break;

    case -1: 
        Level.upHeld = false;
        break;

    case KEY_POUND: 
        Level.poundHeld = false;
        break;

    case KEY_STAR: 
        Level.fireHeld = false;
        break;

    case KEY_NUM0: 
        Level.key0Held = false;
        break;

    case KEY_NUM1: 
        Level.key1Held = false;
        break;

    case KEY_NUM2: 
        Level.upAltHeld = false;
        break;

    case KEY_NUM3: 
        Level.key3Held = false;
        break;

    case KEY_NUM4: 
        Level.leftAltHeld = false;
        break;

    case KEY_NUM5: 
        Level.key5Held = false;
        break;

    case KEY_NUM6: 
        Level.rightAltHeld = false;
        break;

    case KEY_NUM7: 
        Level.key7Held = false;
        break;

    case KEY_NUM8: 
        Level.downAltHeld = false;
        break;

    case KEY_NUM9: 
        Level.key9Held = false;
        break;
}
// The game-action pass runs after the raw-code pass, so an arrow key can clear the same flag
// twice, which does no harm. FIRE clears fireActionHeld, a separate flag from fireHeld, which the
// star key clears.
switch(gameAction) {
    case UP: 
        Level.upHeld = false;
        break;

    case LEFT: 
        Level.leftHeld = false;
        break;

    case RIGHT: 
        Level.rightHeld = false;
        break;

    case DOWN: 
        Level.downHeld = false;
        break;

    case FIRE: 
        Level.fireActionHeld = false;
        break;

    default:
        break;
}
    }

    /**
     * Repeats are handled as new presses. During play they set the pressed flags again; in menus
     * they step the cursor, still behind the cooldown gate.
     */
    protected void keyRepeated(int keyCode) {
      this.keyPressed(keyCode);
    }

    // Game Play Keys
    protected void handleKeyAction(int keyCode, int gameAction) {
     // Code -6 leaves play for the pause menu, state 1, with the cursor on its first entry. Held
     // flags that are already set stay as they are.
     switch(keyCode) {
    case -6:
        switchScreen(1);
        menuCursor = 1;
        break;

    // Each key sets a held flag, which keyReleased clears on release, and a pressed flag, which no
    // code in this class clears.
    case -4: 
        Level.rightHeld = true;
        Level.rightPressed = true;
        break;

    case -3: 
        Level.leftHeld = true;
        Level.leftPressed = true;
        break;

    case -2: 
        Level.downHeld = true;
        Level.downPressed = true;
        break;

    case -1: 
        Level.upHeld = true;
        Level.upPressed = true;
        break;

    case KEY_POUND: 
        Level.poundHeld = true;
        Level.selectNextPressed = true;
        break;

    case KEY_STAR: 
        Level.fireHeld = true;
        Level.fireAltPressed = true;
        break;

    case KEY_NUM0: 
        Level.key0Held = true;
        Level.key0Pressed = true;
        break;

    case KEY_NUM1: 
        Level.key1Held = true;
        Level.key1Pressed = true;
        break;

    case KEY_NUM2: 
        Level.upAltHeld = true;
        Level.upAltPressed = true;
        break;

    case KEY_NUM3: 
        Level.key3Held = true;
        Level.key3Pressed = true;
        break;

    case KEY_NUM4: 
        Level.leftAltHeld = true;
        Level.leftAltPressed = true;
        break;

    case KEY_NUM5: 
        Level.key5Held = true;
        Level.key5Pressed = true;
        break;

    case KEY_NUM6: 
        Level.rightAltHeld = true;
        Level.rightAltPressed = true;
        break;

    case KEY_NUM7: 
        Level.key7Held = true;
        Level.key7Pressed = true;
        break;

    case KEY_NUM8: 
        Level.downAltHeld = true;
        Level.downAltPressed = true;
        break;

    case KEY_NUM9: 
        Level.key9Held = true;
        Level.key9Pressed = true;
        break;

    default:
        break;
}
// The FIRE check runs after the raw-code switch, so a number key that the device maps to FIRE sets
// both its own flags and the fire flags.
switch(gameAction) {
    case FIRE: 
        Level.fireActionHeld = true;
        Level.firePressed = true;
        break;

    default:
        break;
}
    }
     
    /**
     * keyCode is the raw key and gameAction its game action. Outside play, a key is dropped while
     * inputCooldown is at or below screenWidth/2 - 5. Each accepted transition subtracts from
     * inputCooldown, so a value just above the gate closes it again, e.g. 78 - 5 = 73.
     */
    protected void keyPressed(int keyCode) {
        int gameAction=super.getGameAction(keyCode);
            // In play mode the cooldown gate is skipped, so play keys are never dropped by it.
            if(screenMode == Main.playMode) {
                this.handleKeyAction(keyCode, gameAction);
                return;
            }
     
             
            // Before the first paint, screenWidth is 0 and the threshold is 0/2 - 5 = -5. After
            // it, the threshold is 161/2 - 5 = 75, using integer division.
            if( inputCooldown<= (screenWidth/2)- 5)
                return;
            switch(state) {
                // Any key on state 0 goes straight to the main menu.
                case 0: {
                     state=4;
                        inputPending=1;
                        inputCooldown = (byte)(inputCooldown - 5);
                        return;
                }
                case 1: {
                    // Star, pound and -6 all count as FIRE in this menu, and the same mapping is
                    // repeated in states 4, 14 and 102.
                    if(keyCode == KEY_STAR || keyCode == KEY_POUND || keyCode == -6) {
                        gameAction = FIRE;
                    }
                    switch(gameAction) {
                        case UP:
                            // Moving UP from entry 1 wraps to the last entry, 2, and DOWN from 2
                            // wraps back to 1.
                            --menuCursor;
                            if(menuCursor < 1) {
                                menuCursor = 2;
                            }
                            return;
                        case DOWN:
                            ++menuCursor;
                            if(menuCursor > 2) {
                                menuCursor = 1;
                            }
                            return;
                        case FIRE:
                            switch(menuCursor) {
                                case 1:
                                    // Resume lowers the cooldown by only 2 and sets state to
                                    // Main.startState. This code does not change screenMode.
                                    inputPending=1;
                                    inputCooldown = (byte)(inputCooldown - 2);
                                    state=Main.startState;
                                    return;
                                case 2:
                                    // Quit returns to the main menu and puts its cursor back on
                                    // the first entry.
                                    state=4;
                                    inputPending=1;
                                    inputCooldown = (byte)(inputCooldown - 5);
                                    menuCursor = 1;
                                    break;
                            }
                            break;
                    }
                    return;
                }
                case 2: {
                    // Any key on the result screen saves the score if it beats the stored best,
                    // then returns to the main menu.
                    this.saveScore();
                    inputPending=1;
                    inputCooldown = (byte)(inputCooldown - 2);
                    state=4;
                    return;
                }
                case 4: {
                    if(keyCode == KEY_STAR || keyCode == KEY_POUND || keyCode == -6) {
                        gameAction = FIRE;
                    }
                    // The seven entries follow drawMainMenu's rows from top to bottom, and UP and
                    // DOWN wrap between 1 and 7.
                    switch(gameAction) {
                        case UP:
                            --menuCursor;
                            if(menuCursor < 1) {
                                menuCursor = 7;
                            }
                            return;
                        case DOWN:
                            ++menuCursor;
                            if(menuCursor > 7) {
                                menuCursor = 1;
                            }
                            return;
                        case FIRE:
                            switch(menuCursor) {
                                case 1:
                                    // New game starts at task 0, clears resume mode and the play
                                    // clock, then shows the first briefing.
                                    state = 5;
                                    refreshPending = 0;
                                    gameState.currentLevel = 0;
                                    gameState.resetCounters();
                                    inputPending=1;
                                    inputCooldown = (byte)(inputCooldown - 5);
                                    elapsedTicks = 0;
                                    return;
                                case 2:
                                    state = 5;
                                    // Continue resumes at the task read from record 8 into
                                    // savedLevel on the first paint.
                                    gameState.currentLevel = gameState.savedLevel;
                                    gameState.resetCounters();
                                    inputPending=1;
                                    inputCooldown = (byte)(inputCooldown - 5);
                                    elapsedTicks = 0;
                                    return;
                                case 3:
                                    // Settings opens state 102 with its cursor on the first row.
                                    state = 102;
                                    menuCursor = 1;
                                    return;
                                case 4:
                                    // About breaks out without lowering inputCooldown, unlike the
                                    // other entries.
                                    state = 101;
                                    break;
                                case 5:
                                    state = 8;
                                    menuCursor = 1;
                                    inputPending=1;
                                    inputCooldown = (byte)(inputCooldown - 5);
                                    return;
                                case 6:
                                    state = 9;
                                    inputPending=1;
                                    inputCooldown = (byte)(inputCooldown - 5);
                                    return;
                                case 7:
                                    // Exit hands control to the midlet through destroyApp(false).
                                    midlet.destroyApp(false);
                                    return;
                            }
                            break;
                    }
                    return;
                }
                case 5: {
                    // Any key on a briefing starts that task. The score is checked against the
                    // stored best before anything else happens.
                    gameState.unusedCounter = 1;
                    inputPending=1;
                    inputCooldown = (byte)(inputCooldown - 5);
                    this.saveScore();
                    // A currentLevel above 5 has no briefing, so the result screen is shown
                    // instead of starting a level.
                    if(gameState.currentLevel > 5) {
                        this.saveScore();
                        System.out.println("UpdatedScore");
                        state = 2;
                        return;
                    }
                    state=Main.startState;
                    // With refreshPending at 1, savedLevel comes from record 0xf before the level
                    // starts, and loadProgress then overrides currentLevel from record 8.
                    if(refreshPending == 1) {
                        recordStore.findScoreRecord(0xf);
                        gameState.savedLevel = recordStore.getScore();
                    }
                    gameState.startLevel();
                    if(refreshPending == 1) {
                        this.loadProgress();
                    }
                    refreshPending=0;
                    // Clearing messageDone makes paint show the rising start message before units
                    // and projectiles update.
                    messageDone = 0;
                    break;
                }
                case 8: {
                    // Only key code -7 leaves this screen, back to the main menu, and any other
                    // key is ignored. States 9 and 15 behave the same way.
                    if(keyCode == -7) {
                        inputPending=1;
                        inputCooldown = (byte)(inputCooldown - 5);
                        state = 4;
                    }
                    return;
                }
                case 9: {
                    if(keyCode == -7) {
                        inputPending=1;
                        inputCooldown = (byte)(inputCooldown - 5);
                        state = 4;
                    }
                    return;
                }
                // Task complete. finishedLevel keeps the finished task: tasks 0 to 4 lead to the
                // next briefing, task 5 and above to the end result. The level is advanced and saved
                // as progress before savedLevel is set, so continue picks up the next task.
                case 11: {
                    inputPending=1;
                    inputCooldown = (byte)(inputCooldown - 4);
                    int finishedLevel = gameState.currentLevel;
                    if(finishedLevel < 5) {
                        state = 5;
                    }
                    else {
                        state = 2;
                    }
                    ++gameState.currentLevel;
                    this.saveProgress();
                    gameState.savedLevel = gameState.currentLevel;
                    // finishedLevel 5 moves to state 2 through the branch above and saves 6 as
                    // progress, but this score save needs 6 or more. For example, finishing task 4
                    // gives state 5, currentLevel 5, and 5 written to record 8.
                    if(finishedLevel > 5) {
                        this.saveScore();
                        System.out.println("UpdatedScore");
                        state = 2;
                    }
                    return;
                }
                case 12: {
                    // A key during loading starts the loading count at 2. The count keeps running
                    // because drawCurrentState updates loadingTimer outside the cooldown gate.
                    // Subtracting 120 closes the gate for later keys.
                    loadingTimer = 2;
                    inputPending=1;
                    inputCooldown = (byte)(inputCooldown - 120);
                    break;
                }
                case 13: {
                    // A key on the legal screen goes back to state 12 instead of waiting for the
                    // timed screens.
                    state = 12;
                    return;
                }
                case 14: {
                    // This four-entry menu opens the story screen (1), cycles difficulty (2),
                    // toggles sound (3) and returns to the main menu (4). drawCurrentState draws
                    // nothing for state 14.
                    if(keyCode == KEY_STAR || keyCode == KEY_POUND || keyCode == -6) {
                        gameAction = FIRE;
                    }
                    switch(gameAction) {
                        case UP:
                            --menuCursor;
                            if(menuCursor < 1) {
                                menuCursor = 4;
                            }
                            return;
                        case DOWN:
                            ++menuCursor;
                            if(menuCursor > 4) {
                                menuCursor = 1;
                            }
                            return;
                        case FIRE:
                            switch(menuCursor) {
                                case 1:
                                    state = 8;
                                    inputPending=1;
                                    inputCooldown = (byte)(inputCooldown - 5);
                                    return;
                                case 2:
                                    // Difficulty steps 1 to 2 to 3, then back to 1.
                                    ++GameCanvas.difficulty;
                                    if(GameCanvas.difficulty > 3) {
                                        GameCanvas.difficulty = 1;
                                    }
                                    return;
                                case 3:
                                    if(!GameCanvas.soundEnabled) {
                                        GameCanvas.soundEnabled = true;
                                        return;
                                    }
                                    GameCanvas.soundEnabled = false;
                                    return;
                                case 4:
                                    state = 4;
                                    menuCursor = 1;
                                    inputPending=1;
                                    inputCooldown = (byte)(inputCooldown - 5);
                                    return;
                            }
                            break;
                    }
                    return;
                }
                case 15: {
                    if(keyCode == -7) {
                        inputPending=1;
                        inputCooldown = (byte)(inputCooldown - 5);
                        state = 4;
                    }
                    return;
                }
                case 101: {
                    if(keyCode == -7) {
                        inputPending=1;
                        // Leaving About sets the cooldown straight to -5 instead of subtracting
                        // from it.
                        inputCooldown = -5;
                        state = 4;
                    }
                    return;
                }
                case 102: {
                    // After a -7, execution carries on into the menu switch below. The same key
                    // can therefore also move the cursor or act on an entry if it maps to a game
                    // action.
                    if(keyCode == -7) {
                        inputPending=1;
                        inputCooldown = -5;
                        state = 4;
                    }
                    if(keyCode == KEY_STAR || keyCode == KEY_POUND || keyCode == -6) {
                        gameAction = FIRE;
                    }
                    switch(gameAction) {
                        case UP:
                            --menuCursor;
                            if(menuCursor < 1) {
                                menuCursor = 2;
                            }
                            return;
                        case DOWN:
                            ++menuCursor;
                            if(menuCursor > 2) {
                                menuCursor = 1;
                            }
                            return;
                        case FIRE:
                            // The two entries match drawSettings' rows: difficulty first, then
                            // sound.
                            switch(menuCursor) {
                                case 1:
                                    ++GameCanvas.difficulty;
                                    if(GameCanvas.difficulty > 3) {
                                        GameCanvas.difficulty = 1;
                                    }
                                    return;
                                case 2:
                                    if(GameCanvas.soundEnabled) {
                                        GameCanvas.soundEnabled = false;
                                        return;
                                    }
                                    GameCanvas.soundEnabled = true;
                                    break;
                            }
                            break;
                    }
                    return;
                }
            }
        
    }
    
    void drawMessage(Graphics g)
    {
        // Two steps per call. The message ends when animTicks passes 30, which happens on the 16th
        // call, at 32.
        ++animTicks;
        ++animTicks;
    String text = "准备接受新的挑战吧！";
        int width = font.stringWidth(text);
        g.setColor(shadowColor);
        // Anchor 24 is TOP|RIGHT, so x marks the right edge. Adding width/2 to the center centers
        // the text, and +10 moves it right. The text rises from mid-screen by animTicks pixels,
        // with the shadow one pixel down and to the right.
        g.drawString(text, screenWidth / 2 + width / 2 + 1 + 10, screenHeight / 2 - animTicks + 1, 24);
        g.setColor(whiteColor);
        g.drawString(text, screenWidth / 2 + width / 2 + 10, screenHeight / 2 - animTicks, 24);
        if(animTicks > 30)
        {
            messageDone = 1;
            animTicks = 0;
        }
    }
    
    protected void paint(Graphics graphics)
    {
    		// This is the wrap point for the tune counter. Resetting to 1 here makes the tune
    		// replay on this same play frame.
    		if(paintCounter == 310) {
    			paintCounter = 1; 
    		}
            // A null timer marks the first paint. The record store is opened, the continue level
            // is read from record 8 into savedLevel, and the update task starts at a 100 ms
            // period.
            if(timer == null) {
                recordStore = new ScoreStore();
                recordStore.openStore();
                recordStore.saveSettings( 1);
                recordStore.findScoreRecord( 1);
                recordStore.findScoreRecord(8);
                gameState.savedLevel = recordStore.getScore();
                // Tasks are numbered 0 to 5, so a saved task above 5 falls back to 0.
                if(Level.savedLevel > 5)
                    Level.savedLevel = 0;
                timer = new Timer();
                tickTask = new GameUpdateTask(this);
                timer.schedule(tickTask, 100,100);
                tickTask = null;
            }
            // The view and screen sizes are fixed values, set again on every paint regardless of
            // the canvas's real size.
            Level.viewWidth = 192;
            Level.viewHeight = 223;
            screenHeight = 208;
            screenWidth = 161;
          graphics.setFont(font);
            // In any mode other than play, the menu state machine draws the frame and no level
            // code runs.
            if(screenMode != Main.playMode) {
                this.drawCurrentState(graphics);
                return;
            }
            // On the first play frame the tune starts if sound is on. The extra increment here,
            // plus the one below, leaves the counter at 3.
            if(paintCounter == 1)
            {
            	 if(soundEnabled)
            		 this.playSound(0);
            	 
                paintCounter++;
            }

             paintCounter++;
      
            // Level's own frame counter advances on every play frame, even while the start message
            // is showing.
            gameState.frameCounter++;
            // Until the start message finishes, nothing moves and the clock stands still, but the
            // level is still drawn.
            if(messageDone == 1)
            {
                // Play time advances by one 100 ms tick per painted frame.
                elapsedTicks++;
                gameState.updateUnits(graphics);
                gameState.updateProjectiles(graphics);
            }
            // Layers are drawn in order, so later calls paint over earlier ones: map, units,
            // projectiles, overlay tiles, markers, then the HUD.
            gameState.renderMap(graphics);
            gameState.renderUnits(graphics);
            gameState.renderProjectiles(graphics);
            gameState.renderOverlayTiles(graphics);
            gameState.renderMarkers(graphics);
            gameState.drawHud(graphics);
            // The start message is drawn last so it sits above the HUD.
            if(messageDone != 1)
                drawMessage(graphics);

    
    }
    
    protected void saveScore()
    {
    	      // Each difficulty's best score is kept in the record numbered by that difficulty, 1
    	      // to 3.
    	      recordStore.findScoreRecord(difficulty);
            int i = recordStore.getScore();
            // A stored 0 always counts as beaten, so even a score of 0 is written the first time.
            // Otherwise only a strictly higher score replaces the stored one.
            if(i < gameState.score || i == 0)
            {
                // saveSettings is called with the record number before saveScore, the same order
                // saveProgress uses with record 8.
                recordStore.saveSettings(difficulty);
                recordStore.saveScore(gameState.score, 0);
            }
    }
    
   

    protected void saveProgress()
    { 
        // Record 8 receives the task reached. The first paint reads it back into savedLevel, and
        // loadProgress reads it into currentLevel.
        recordStore.saveSettings(0x08);
        recordStore.saveScore(gameState.currentLevel, 0);
    }

    protected void loadProgress()
    {
        System.out.println("hello");
        recordStore.findScoreRecord(0xf);
        // Record 8 is applied only when record 0xf holds 1 to 5. With 0 or 6, for example,
        // currentLevel keeps the value it already has.
        if(recordStore.getScore() > 0 && recordStore.getScore() < 6)
        {
            recordStore.findScoreRecord(8);
            gameState.currentLevel = recordStore.getScore();
        }
    }

    void drawStory(Graphics g)
    {
        // The story text is drawn as fixed rows 20 pixels apart from y = 10, with a larger gap
        // before the three control lines at 140. Anchor 0 means top-left.
        g.setColor(255, 255, 255);
        g.drawString("你正混入一场正义与黑暗之间", 10, 10, 0);
        g.drawString("的战争，在这个艰巨而又光荣", 10, 30, 0);
        g.drawString("的使命中，你逐渐成长起来，", 10, 50, 0);
        g.drawString("成为一名英勇善战的领袖，并", 10, 70, 0);
        g.drawString("且带领你的手下战胜了黑暗势", 10, 90, 0);
        g.drawString("力，光荣的完成了任务。", 10, 110, 0);
        g.drawString("方向键控制移动，OK键开火，", 10, 140, 0);
        g.drawString("按0是进入或者跳出龙的身体", 10, 160, 0);
        g.drawString("按#键可切换当前控制人物", 10, 180, 0);
    }
    
    void drawBlank(Graphics g)
    {
    }

    void drawEmpty(Graphics g)
    {
    }

    void drawMainMenu(Graphics g)
    {
        g.setColor(255, 255, 255);
        // The seven labels sit 16 pixels apart from y = 55, in the same order as the state-4 key
        // handler's entries.
        g.drawString("开始游戏", 60, 55, 0);
        g.drawString("继续游戏", 60, 71, 0);
        g.drawString("游戏设置", 60, 87, 0);
        g.drawString("游戏关于", 60, 103, 0);
        g.drawString("游戏帮助", 60, 119, 0);
        g.drawString("高分记录", 60, 135, 0);
        g.drawString("退出游戏", 60, 151, 0);
        // Redraw the selected entry in yellow
        g.setColor(255, 255, 0);
        if(menuCursor == 1)
            g.drawString("开始游戏", 60, 55, 0);
        if(menuCursor == 2)
            g.drawString("继续游戏", 60, 71, 0);
        if(menuCursor == 4)
            g.drawString("游戏关于", 60, 103, 0);
        if(menuCursor == 5)
            g.drawString("游戏帮助", 60, 119, 0);
        if(menuCursor == 6)
            g.drawString("高分记录", 60, 135, 0);
        if(menuCursor == 7)
            g.drawString("退出游戏", 60, 151, 0);
        if(menuCursor == 3)
            g.drawString("游戏设置", 60, 87, 0);
        // The cursor's center y is screenHeight/2 - 4*lineHeight + menuCursor*lineHeight + 6, and
        // anchor 3 centers the image on that point. With lineHeight 16, entry 1 gives 104 - 64 +
        // 16 + 6 = 62, and each step down adds one lineHeight.
        g.drawImage(gameState.cursorImage, 50, screenHeight / 2 - lineHeight * 4 + menuCursor * lineHeight + 4 + 2, 3);
    }

    void drawTaskText(Graphics g)
    {
        g.setColor(255, 255, 255);
        // The briefing text follows currentLevel 0 to 5. Any other value leaves only the cleared
        // background.
        switch(gameState.currentLevel)
        {
            case 0:
                g.drawString("任务一", 70, 50, 0);
                g.drawString("逃亡", 75, 70, 0);
                g.drawString("你要寻找到失散的队友，", 25, 85, 0);
                g.drawString("冲破被黑暗法师控制的森", 25, 100, 0);
                g.drawString("林，返回营地。", 25, 115, 0);
                break;
            case 1:
                g.drawString("任务二", 70, 50, 0);
                g.drawString("坚守", 75, 70, 0);
                g.drawString("率领营地内的兄弟保护这", 25, 85, 0);
                g.drawString("片土地，直到援军的到来。", 25, 100, 0);
                break;
            case 2:
                g.drawString("任务三", 70, 50, 0);
                g.drawString("春晓之巨龙", 55, 70, 0);
                g.drawString("友军的巨龙部队已经赶来，", 25, 85, 0);
                g.drawString("领导巨龙军团进入城市。", 25, 100, 0);
                break;
            case 3:
                g.drawString("任务四", 70, 50, 0);
                g.drawString("使命", 75, 70, 0);
                g.drawString("你被推举成勇士，混入黑", 25, 85, 0);
                g.drawString("暗法师协会，一举歼灭他", 25, 100, 0);
                g.drawString("们。", 25, 115, 0);
                break;
            case 4:
                g.drawString("任务五", 70, 50, 0);
                g.drawString("陷阱", 75, 70, 0);
                g.drawString("友军被围困在高山上，带", 25, 85, 0);
                g.drawString("领你的兄弟去救援他们。", 25, 100, 0);
                break;
            case 5:
                g.drawString("任务六", 70, 50, 0);
                g.drawString("胜利", 75, 70, 0);
                g.drawString("敌人只剩下最后1座堡垒，", 25, 85, 0);
                g.drawString("去占领他吧。", 25, 100, 0);
                break;
        }
    }

    /**
     * Three rows read records 1, 2 and 3 through the store, which holds easy, medium and nightmare
     * best scores. Each row is centered with the same TOP|RIGHT half-width offset that drawMessage
     * uses.
     */
    void drawHighScores(Graphics g)
    {
        displayText = "最高得分:";
        textWidth = font.stringWidth(displayText);
        g.setColor(shadowColor);
        g.drawString(displayText, screenWidth / 2 + textWidth / 2 + 1, screenHeight / 2 - lineHeight * 2 + 1, 24);
        g.setColor(whiteColor);
        g.drawString(displayText, screenWidth / 2 + textWidth / 2, screenHeight / 2 - lineHeight * 2, 24);
        recordStore.findScoreRecord(1);
        int easyScore = recordStore.getScore();
        displayText = "简单 :" + easyScore;
        textWidth = font.stringWidth(displayText);
        g.setColor(shadowColor);
        g.drawString(displayText, screenWidth / 2 + textWidth / 2 + 1, screenHeight / 2 - lineHeight * 1 + 1, 24);
        g.setColor(highlightColor);
        g.drawString(displayText, screenWidth / 2 + textWidth / 2, screenHeight / 2 - lineHeight * 1, 24);
        recordStore.findScoreRecord(2);
        int normalScore = recordStore.getScore();
        displayText = "中等 :" + normalScore;
        textWidth = font.stringWidth(displayText);
        g.setColor(shadowColor);
        g.drawString(displayText, screenWidth / 2 + textWidth / 2 + 1, screenHeight / 2 + lineHeight * 0 + 1, 24);
        g.setColor(highlightColor);
        g.drawString(displayText, screenWidth / 2 + textWidth / 2, screenHeight / 2 + lineHeight * 0, 24);
        recordStore.findScoreRecord(3);
        int nightmareScore = recordStore.getScore();
        displayText = "噩梦 :" + nightmareScore;
        textWidth = font.stringWidth(displayText);
        g.setColor(shadowColor);
        g.drawString(displayText, screenWidth / 2 + textWidth / 2 + 1, screenHeight / 2 + lineHeight * 1 + 1, 24);
        g.setColor(highlightColor);
        g.drawString(displayText, screenWidth / 2 + textWidth / 2, screenHeight / 2 + lineHeight * 1, 24);
    }

    void drawPauseMenu(Graphics g)
    {
        displayText = "游戏暂停";
        textWidth = font.stringWidth(displayText);
        g.setColor(shadowColor);
        g.drawString(displayText, screenWidth / 2 + textWidth / 2 + 1, screenHeight / 2 - lineHeight * 2 + 1, 24);
        g.setColor(whiteColor);
        g.drawString(displayText, screenWidth / 2 + textWidth / 2, screenHeight / 2 - lineHeight * 2, 24);
        displayText = "恢复";
        textWidth = font.stringWidth(displayText);
        // The selected entry is drawn one pixel lower and in the highlight color, so it appears to
        // shift down.
        if(menuCursor == 1)
        {
            g.setColor(shadowColor);
            g.drawString(displayText, screenWidth / 2 - 20 + 1, screenHeight / 2 + 2, 20);
            g.setColor(highlightColor);
            g.drawString(displayText, screenWidth / 2 - 20, screenHeight / 2 + 1, 20);
        }
        else
        {
            g.setColor(shadowColor);
            g.drawString(displayText, screenWidth / 2 - 20 + 1, screenHeight / 2 + 1, 20);
            g.setColor(whiteColor);
            g.drawString(displayText, screenWidth / 2 - 20, screenHeight / 2, 20);
        }
        displayText = "退出";
        textWidth = font.stringWidth(displayText);
        if(menuCursor == 2)
        {
            g.setColor(shadowColor);
            g.drawString(displayText, screenWidth / 2 - 20 + 1, screenHeight / 2 + lineHeight + 2, 20);
            g.setColor(highlightColor);
            g.drawString(displayText, screenWidth / 2 - 20, screenHeight / 2 + lineHeight + 1, 20);
        }
        else
        {
            g.setColor(shadowColor);
            g.drawString(displayText, screenWidth / 2 - 20 + 1, screenHeight / 2 + lineHeight + 1, 20);
            g.setColor(whiteColor);
            g.drawString(displayText, screenWidth / 2 - 20, screenHeight / 2 + lineHeight, 20);
        }
        // The cursor sits 28 pixels left of center. Its y moves by one lineHeight per entry so it
        // lines up with the 'resume' and 'quit' rows.
        g.drawImage(gameState.cursorImage, screenWidth / 2 - 28, screenHeight / 2 - 6 + menuCursor * lineHeight, 3);
    }

    void drawTaskResult(Graphics g)
    {
        // currentLevel above 5 means all six tasks are done. savedLevel is reset so that continue
        // starts over from the first task.
        if(gameState.currentLevel > 5)
        {
            Level.savedLevel = 0;
            displayText = "任务完成!";
            textWidth = font.stringWidth(displayText);
            g.setColor(shadowColor);
            g.drawString(displayText, screenWidth / 2 + textWidth / 2 + 1, screenHeight / 2 - lineHeight * 3 + 1, 24);
            g.setColor(whiteColor);
            g.drawString(displayText, screenWidth / 2 + textWidth / 2, screenHeight / 2 - lineHeight * 3, 24);
            displayText = "我们胜利了！";
            textWidth = font.stringWidth(displayText);
            g.setColor(shadowColor);
            g.drawString(displayText, screenWidth / 2 + textWidth / 2 + 1, screenHeight / 2 - lineHeight * 1 + 1, 24);
            g.setColor(highlightColor);
            g.drawString(displayText, screenWidth / 2 + textWidth / 2, screenHeight / 2 - lineHeight * 1, 24);
            displayText = "可以回家了!!";
            textWidth = font.stringWidth(displayText);
            g.setColor(shadowColor);
            g.drawString(displayText, screenWidth / 2 + textWidth / 2 + 1, screenHeight / 2 + lineHeight * 1 + 1, 24);
            g.setColor(highlightColor);
            g.drawString(displayText, screenWidth / 2 + textWidth / 2, screenHeight / 2 + lineHeight * 1, 24);
        }
        else
        {
            displayText = "你的任务失败";
            textWidth = font.stringWidth(displayText);
            g.setColor(shadowColor);
            g.drawString(displayText, screenWidth / 2 + textWidth / 2 + 1, screenHeight / 2 - lineHeight * 1 + 1, 24);
            g.setColor(highlightColor);
            g.drawString(displayText, screenWidth / 2 + textWidth / 2, screenHeight / 2 - lineHeight * 1, 24);
        }
    }

    void drawLevelStats(Graphics g)
    {
        g.setColor(highlightColor);
        displayText = "任务结束!";
        textWidth = font.stringWidth(displayText);
        g.setColor(shadowColor);
        g.drawString(displayText, screenWidth / 2 + textWidth / 2 + 1, screenHeight / 2 - lineHeight * 3 + 1, 24);
        g.setColor(whiteColor);
        g.drawString(displayText, screenWidth / 2 + textWidth / 2, screenHeight / 2 - lineHeight * 3, 24);
        // The shot and kill counts are static fields on Level, left-aligned 45 pixels left of
        // center.
        displayText = "开火 : " + Level.shotsFired;
        textWidth = font.stringWidth(displayText);
        g.setColor(shadowColor);
        g.drawString(displayText, screenWidth / 2 - 45 + 1, screenHeight / 2 - lineHeight * 2 + 1, 20);
        g.setColor(highlightColor);
        g.drawString(displayText, screenWidth / 2 - 45, screenHeight / 2 - lineHeight * 2, 20);
        displayText = "杀死敌人 : " + Level.killCount;
        textWidth = font.stringWidth(displayText);
        g.setColor(shadowColor);
        g.drawString(displayText, screenWidth / 2 - 45 + 1, screenHeight / 2 - lineHeight * 1 + 1, 20);
        g.setColor(highlightColor);
        g.drawString(displayText, screenWidth / 2 - 45, screenHeight / 2 - lineHeight * 1, 20);
        // One tick is 100 ms: 600 ticks per minute, 10 per second
        int minutes = elapsedTicks / 600;
        // For example, 754 ticks gives 754/600 = 1 minute and (754 - 600)/10 = 15 seconds, shown
        // as 1:15. For 605 ticks the seconds come to 0, and the branch below pads that to 1:00.
        int seconds = (elapsedTicks - minutes * 600) / 10;
        if(seconds < 10)
            displayText = "用时 : " + minutes + ":0" + seconds;
        else
            displayText = "用时 : " + minutes + ":" + seconds;
        textWidth = font.stringWidth(displayText);
        g.setColor(shadowColor);
        g.drawString(displayText, screenWidth / 2 - 45 + 1, screenHeight / 2 + lineHeight * 0 + 1, 20);
        g.setColor(highlightColor);
        g.drawString(displayText, screenWidth / 2 - 45, screenHeight / 2 + lineHeight * 0, 20);
        // Integer division happens at each step, from left to right. For example, 12 kills and 40
        // shots give 120 / (40/4 + 1) = 120/11 = 10, then times 100 = 1000. With no shots fired
        // the divisor is still 1.
        int points = Level.killCount * 10 / (Level.shotsFired / 4 + 1) * 100;
        displayText = "得分 : " + points;
        textWidth = font.stringWidth(displayText);
        g.setColor(shadowColor);
        g.drawString(displayText, screenWidth / 2 - 45 + 1, screenHeight / 2 + lineHeight * 1 + 1, 20);
        g.setColor(whiteColor);
        g.drawString(displayText, screenWidth / 2 - 45, screenHeight / 2 + lineHeight * 1, 20);
    }

    void drawLegal(Graphics g)
    {
        // Anchor 3 centers the image, here 7 pixels up and left of the screen center.
        g.drawImage(gameState.spareImage, screenWidth / 2 - 7, screenHeight / 2 - 7, 3);
    }

    void drawAbout(Graphics g)
    {
        g.setColor(255, 255, 255);
        g.drawString("游戏关于", 60, 10, 0);
        // Each label and its value sit on their own rows, 18 pixels apart from y = 28.
        g.drawString("发行单位", 5, 28, 0);
        g.drawString("示例游戏工作室", 5, 46, 0);
        g.drawString("网站地址", 5, 64, 0);
        g.drawString("www.publisher.example", 5, 82, 0);
        g.drawString("邮箱地址", 5, 100, 0);
        g.drawString("support@publisher.example", 5, 118, 0);
        g.drawString("客服电话", 5, 136, 0);
        g.drawString("000-00000000", 5, 154, 0);
        g.drawString("", 5, 179, 0);
    }

    void drawSettings(Graphics g)
    {
        String level;
        // Only 1 and 2 have their own labels; any other value shows the nightmare label.
        if(difficulty == 1)
            level = "简单";
        else if(difficulty == 2)
            level = "中等";
        else
            level = "噩梦";
        displayText = "难度 " + level;
        textWidth = font.stringWidth(displayText);
        g.setColor(shadowColor);
        if(menuCursor == 1)
        {
            // The shadow and the colored text share one position, so only the second color shows.
            // The selected row is yellow and the other white.
            g.drawString(displayText, screenWidth / 2 - 30, screenHeight / 2 - lineHeight * 1, 20);
            g.setColor(highlightColor);
            g.drawString(displayText, screenWidth / 2 - 30, screenHeight / 2 - lineHeight * 1, 20);
        }
        else
        {
            g.drawString(displayText, screenWidth / 2 - 30, screenHeight / 2 - lineHeight * 1, 20);
            g.setColor(whiteColor);
            g.drawString(displayText, screenWidth / 2 - 30, screenHeight / 2 - lineHeight * 1, 20);
        }
        String onOff;
        if(soundEnabled)
            onOff = "开";
        else
            onOff = "关";
        displayText = "声音 " + onOff;
        textWidth = font.stringWidth(displayText);
        g.setColor(shadowColor);
        if(menuCursor == 2)
        {
            g.drawString(displayText, screenWidth / 2 - 30, screenHeight / 2 - lineHeight * 0, 20);
            g.setColor(highlightColor);
            g.drawString(displayText, screenWidth / 2 - 30, screenHeight / 2 - lineHeight * 0, 20);
        }
        else
        {
            g.drawString(displayText, screenWidth / 2 - 30, screenHeight / 2 - lineHeight * 0, 20);
            g.setColor(whiteColor);
            g.drawString(displayText, screenWidth / 2 - 30, screenHeight / 2 - lineHeight * 0, 20);
        }
        // With the sum over screenHeight/2 - 3*lineHeight + menuCursor*lineHeight + 22, entry 1
        // puts the cursor at 104 - 2*lineHeight + 22, one lineHeight above entry 2's position.
        g.drawImage(gameState.cursorImage, screenWidth / 2 - 38, screenHeight / 2 - lineHeight * 3 + menuCursor * lineHeight + 4 + 18, 3);
    }
    
    void drawTitleImage(Graphics g)
    {
        g.drawImage(titleImage, 0, 0, 0);
     }
    void drawLogoScreen(Graphics g)
    {
        g.setColor(0xffffff);
        // The fill covers 176 by 208 before the logo is drawn, so any part the image leaves
        // uncovered shows white.
        g.fillRect(0, 0, 176, 208);
        g.drawImage(logoImage, 0, 0, 0);
     }
    void drawCurrentState(Graphics g)
    {
        g.setColor(0);
        // The clear covers (161 + 15) by (208 + 16), that is 176 by 224, wider than the fixed
        // screenWidth used to center text.
        g.fillRect(0, 0, screenWidth+15, screenHeight+16); 
        if(state == 0)
            g.setColor(0xeeeeee);
     
        // Drawing passes the same gate as menu keys. While it is closed, only the black clear and
        // any running loading count below happen.
        if(inputCooldown > (screenWidth/2) - 5)
        {
        switch(state)
        {
            // State 0 also advances to the main menu on its own, on the first paint that passes
            // the gate.
            case 0: {
                 state = 4;
                  inputPending = 1;
                   inputCooldown = (byte)(inputCooldown - 5);
                   break; 
            }
            case 1: {
            	drawPauseMenu(g);	
            	
            	 // Pausing stops the tune and resets paintCounter, so the tune starts again on the
            	 // first frame after resuming play. The try block catches the exception raised
            	 // when sounds[0] is null.
            	 try {
                     sounds[0].stop(); 
            	       paintCounter=1;
                 } catch (Exception e) { 
                 }
                
                break;
            }
            case 4: {
            	
              	// The title and logo images are released once the main menu is reached, and
              	// System.gc() asks the runtime to reclaim them.
              	titleImage=null;
              	logoImage=null;
                System.gc(); 
              	   try {
                         sounds[0].stop(); 
                	       paintCounter=1;
                     } catch (Exception e) { 
                     }
              	   
                 drawMainMenu(g);
                 // showLoadingCaption is cleared only here, which turns off the bottom loading
                 // caption for the rest of the run.
                 showLoadingCaption = false;
                
                break;
            }
            case 5: {
            	
            	drawTaskText(g);
            	break;
            }
            case 8: {
            	drawStory(g);
            	break;
            }
            case 9: {
                drawHighScores(g);
                break;
            }
            case 11: {
            	drawLevelStats(g);
            	break;
            }
           
            case 2: {
            	drawTaskResult(g);
            	break;
            }
            case 12: {
            	 // Setting 11 here makes the loading block below load the assets on this same
            	 // call, because the next step raises the count to 12.
            	 loadingTimer=11;   
               inputPending = 1;
                 inputCooldown = (byte)(inputCooldown - 120);
               break;
            }
            // The timed chain runs 13, then 100, then 103, then 12. Each screen waits for the
            // shared frameCounter to reach 10, 20 and then 30.
            case 13: {
                frameCounter++;
                drawLegal(g);
                if(frameCounter == 10)
                    state = 100;
                break;
            }
            case 100: {
               frameCounter++;
               drawLogoScreen(g);
                if(frameCounter == 20)
                    state = 103;
                break;
            }
           
            case 14: {
            	drawEmpty(g);
                break;
            }
            case 15: {
            	drawBlank(g);
            	break;
            }
            case 101: {
            	drawAbout(g);
               break;
          
            }
            case 102: {
            	drawSettings(g);
            	break;
            }
            case 103: {
            	frameCounter++;
            	drawTitleImage(g);
            	if(frameCounter == 30) 
            	{
            		state = 12;
            	}
            	break; 
            }
             }
    
        // The bottom caption is left off the menu, pause, briefing, story and blank screens. It
        // also needs loadCounter and frameCounter both above 20 and must come before the main menu
        // is first shown.
        if( state != 8 &&  state != 15 && state != 4 &&  state != 1 &&  state != 14
                && state != 5 && loadCounter > 20 &&  showLoadingCaption &&  frameCounter > 20)
        {
            displayText = "加载中.....";
            textWidth = font.stringWidth(displayText);
            g.setColor(shadowColor);
            g.drawString(displayText, screenWidth / 2 + textWidth / 2 + 1, screenHeight - lineHeight * 1 + 1 - 15, 24);
            g.setColor(highlightColor);
            g.drawString(displayText,  screenWidth / 2 + textWidth / 2, screenHeight - lineHeight * 1 - 15, 24);
        }
        }
        // This block sits outside the gate, so a count started by a key in state 12 keeps
        // advancing even while the gate is closed.
        if(loadingTimer > 1)
        { 
        	++loadingTimer;
        	 displayText = "加载中.....";
             textWidth = font.stringWidth(displayText);
             g.setColor(shadowColor);
              g.setColor(highlightColor);
             g.drawString(displayText, screenWidth / 2 + textWidth / 2, screenHeight/2 + 4 - lineHeight * 2 , 24);
            if( loadingTimer > 10)
            {
            try
            {
                // After loading, the title heading replaces the legal image in spareImage, and
                // backgroundImage shares the same object.
                gameState.spareImage = Image.createImage("/titleheading.png"); 
            }
            catch(Exception e)
            {
            }
            backgroundImage = gameState.spareImage;
            // Setting state 0 makes the next gated paint move to the main menu. The Level asset
            // loaders run once, in the order shown, before loadingTimer returns to 0.
            state = 0;
            gameState.openPakIndex();
            gameState.loadHudImages();
            gameState.loadAllImages();
            loadingTimer = 0;  	
            }
        }
    }
    
    public void onLoad(){
        
    }
    public void onUnload(){
         
    }
    /**
     * Losing the screen leaves play for the pause menu and stops the tune.
     */
    public void hideNotify(){
                // Losing the display goes through switchScreen, so the shared canvas leaves play
                // mode for the pause menu, state 1.
                switchScreen(1);
              try {
                    sounds[0].stop(); 
               } catch (Exception e) { 
               }
   }
   public void showNotify(){
   }

// Parses a string of hex digit pairs into bytes
private static byte[] decodeHex(String hex) throws Exception {
    byte[] bytes;
    // Input of odd length cannot form whole pairs, so it is rejected before any bytes are
    // allocated.
    if (hex.length() % 2 != 0) throw new Exception("E");
    bytes = new byte[hex.length() / 2];
    for (int i=0; i<bytes.length; i++) {
      String pair = hex.substring(i*2, i*2+2);
      // Integer.parseInt accepts a leading minus sign, so a pair such as "-1" would parse as -1.
      // This check rejects it first.
      if (pair.charAt(0) == '-') throw new Exception("E");
      int value;
      try {
        value = Integer.parseInt(pair, 16);
      } catch (NumberFormatException e) {
        // The exception message includes the pair that failed to parse.
        throw new Exception("E" + pair);
      }
      // Values 128 to 255 wrap to negative bytes, for example 0xff becomes -1.
      bytes[i] = (byte)value;
    }
    return bytes;
  }
public void playSound(int index)
{
	// The argument 1 is the loop count, so the sound plays once for each call.
	sounds[index].play(1);
}
}
