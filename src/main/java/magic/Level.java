/*
 * Runs one top-down battle level: a byte tile map, a fixed pool of unit sprites, a shared pool of
 * projectile and effect sprites, and the image tables used to draw them. loadAllImages must run
 * first, because it ends by calling initUnits to fill both pools; only then can startLevel read a
 * map and turn marker tiles into units. Each frame, updateUnits applies the static key flags to
 * the player and moves, fires and runs AI for units near the player, updateProjectiles moves shots
 * and applies hits through damageUnit, and the render methods draw from the same state. Scores,
 * key flags, view size, playerIndex and cameraTarget are static fields.
 */
package magic;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Level {
   /**
    * Read for frame parity by moveUnit (friction acts on even frames) and by updateUnits (track
    * marks and sound timing); startLevel resets it, and this class never advances it.
    */
   int frameCounter;
   private int stateFlag;

   /**
    * Indexed [column][row]; loadMap replaces it with a mapWidth by mapHeight array. Values 17..19
    * are roofs drawn last, 20..79 plus 12 and 17 block movement in probeTile, 70..73 and 75 are
    * spawn markers, 74 is the goal flag and 104 a medikit.
    */
   private byte[][] tiles;
   /**
    * Indexed by the tile byte itself, so every tile value that renderMap or renderOverlayTiles
    * draws needs an image loaded here.
    */
   public Image[] tileImages;
   /**
    * Row is the unit type, column the frame, chosen as direction plus animation step, which gives
    * 0..8.
    */
   public Image[][] unitImages;
   /**
    * Row is the effect or projectile type (0..23), column the animation frame.
    */
   public Image[][] effectImages;
   public Image spareImage;
   public Image hudHelpImage;
   public Image cursorImage;
   public Image arrowLeftImage;

   private GameCanvas game;

   /**
    * Starts as the side of the constructor's 64 by 64 array; loadMap sets it to the larger map
    * side. Width and height are read as signed bytes, so a map side must be 1..127 tiles.
    */
   static byte mapSize = 64;
   static byte mapHeight = 120;
   static byte mapWidth = 120;
   /**
    * Tile 74 is solid in probeTile; when the player's move is blocked by it, steerUnit switches
    * the game to screen 11.
    */
   static byte flagTile = 74;

   /**
    * Length of tileImages, so tile values must stay below 105.
    */
   static int tileLimit = 105;
   /**
    * Size of the unit pool. spawnUnit also returns this value when every slot is alive, and
    * resetSelection stores it as an index that matches no unit.
    */
   static byte unitSlots = 90;

   /**
    * Unit types, also reused as team ids in side: viperType (0) is the player's team and audiType
    * (1) the enemy team, which gets red radar blips and is hit only by projectile types 10..13.
    */
   static byte viperType = 0;
   static byte audiType = 1;
   static byte marineType = 2;
   static byte boneType = 3;

   /**
    * Cooldown armed when a unit of each type fires; fireWeapon counts it down by one per frame, so
    * a viper fires once per 20 frames.
    */
   static byte viperCooldown = 20;
   static byte audiCooldown = 1;
   static byte marineCooldown = 8;
   static byte boneCooldown = 12;

   static byte unitTypeCount = 6;
   static byte minHealthForAi = 10;
   /**
    * Rows in effectImages, so effect and projectile type codes must be 0..23.
    */
   static byte effectTypeCount = 24;
   /**
    * Size of the shared projectile and effect pool; allocateProjectile returns this value when no
    * slot is free.
    */
   static byte projectileSlots = 64;

   static byte defaultType = 0;
   /**
    * A shot's type is projectileBase plus the shooter's unit type for the player's team, or
    * enemyProjectileBase plus it for the enemy team, giving 10..13 and 20..23. Effects use types
    * below 10 and are never hit-tested.
    */
   static byte projectileBase = 10;
   static byte audiShotType = 11;
   static byte marineShotType = 12;
   static byte boneShotType = 13;
   static byte enemyProjectileBase = 20;
   static byte enemyAudiShotType = 21;
   static byte enemyMarineShotType = 22;
   static byte enemyBoneShotType = 23;

   int unusedCounter;
   int frameStep = 1;
   byte aiMode = 1;
   /**
    * Recounted by every renderUnits call as the live on-screen units whose side is not viperType;
    * updateEnemyAi lets units arm weapons only while it is above 0.
    */
   byte enemyCount = 0;
   int startTile;
   int initialMoveCount = 0;
   /**
    * Pixels per tile; unit and projectile positions are in pixels, and a tile index is position /
    * 16.
    */
   static byte tileSize = 16;
   /**
    * Slot of the unit the keys control. spawnMapUnits, enterOrExitVehicle and selectNextFriend
    * move it, and each time they also set cameraTarget to the same slot.
    */
   static byte playerIndex = 0;
   /**
    * Slot whose position centres the view in every render method and that AI units head toward.
    */
   static byte cameraTarget;

   /**
    * Permutation of unit slots kept between frames; renderUnits re-sorts it each call, so last
    * frame's nearly sorted order needs few swaps.
    */
   byte[] drawOrder;
   Sprite[] units;
   Sprite[] projectiles;

   static int savedLevel;
   /**
    * Zero-based; startLevel loads /maps/level(currentLevel + 1).MAP, and spawnMapUnits, spawnUnit
    * and renderUnits vary starting heading, bone strength and marine images by it.
    */
   static int currentLevel;
   static int lastScore;
   /**
    * Survives startLevel; only resetCounters clears it.
    */
   static int score;
   /**
    * Rises by 2 per vehicle the player destroys, by 1 per infantry killed by the player's side and
    * by 2 when the player's unit dies; each time killCount / 2 goes up, damageUnit posts a
    * promotion message.
    */
   static int killCount;
   /**
    * Player shots counted by fireWeapon, even when the pool is full and no projectile appears; the
    * flag bonus in steerUnit divides by it.
    */
   static int shotsFired;
   static int secondaryCounter;
   static int hitCounter = 0;
   /**
    * Key state flags. This class only reads and clears them: updateSelectedUnit clears the Pressed
    * flags and a few Held ones at the end of each frame so those act on one frame, while the other
    * Held flags stay set across frames. startLevel clears most of them.
    */
   static boolean upHeld;
   static boolean downHeld;
   static boolean leftHeld;
   static boolean rightHeld;
   static boolean key0Held;
   static boolean key1Held;
   static boolean upAltHeld;
   static boolean key3Held;
   static boolean leftAltHeld;
   static boolean key5Held;
   static boolean rightAltHeld;
   static boolean key7Held;
   static boolean downAltHeld;
   static boolean key9Held;
   static boolean key0Pressed;
   static boolean key1Pressed;
   static boolean key3Pressed;
   static boolean key5Pressed;
   static boolean key7Pressed;
   static boolean key9Pressed;
   static boolean firePressed;
   static boolean fireHeld;
   static boolean selectNextHeld;
   static boolean fireActionHeld = false;
   static boolean upPressed;
   static boolean downPressed;
   static boolean leftPressed;
   static boolean rightPressed;
   static boolean poundHeld;
   static boolean starHeld;
   static boolean upAltPressed;
   static boolean upLeftHeld;
   static boolean leftAltPressed;
   static boolean upRightHeld;
   static boolean rightAltPressed;
   static boolean downLeftHeld;
   static boolean downAltPressed;
   static boolean downRightHeld;
   static boolean fireAltPressed;
   static boolean selectNextPressed;
   static boolean centerHeld = false;
   static int slowedIndex;
   static int idleTicks;
   static int idleCounter = 0;
   /**
    * Shared static loop index used by initUnits, openPakIndex, damageUnit and renderMarkers;
    * spawnUnit sets it to 0, so nothing called inside one of those loops may call spawnUnit.
    */
   static int loopCounter;
   /**
    * Screen size in pixels. No method here assigns it; every camera, culling and HUD position is
    * derived from it.
    */
   static int viewWidth;
   static int viewHeight;
   /**
    * Sub-tile scroll in pixels, recomputed by renderMap and renderOverlayTiles from the camera so
    * the tile grid slides smoothly; renderMap shows a worked value.
    */
   public byte offsetX;
   public byte offsetY;
   /**
    * On-screen message pair set by damageUnit and tryPickupMedikit; messageTimer is set to 50 with
    * each one and is not counted down in this class.
    */
   public String messageTitle;
   public String messageBody;
   public int messageTimer;

   /**
    * True when /spakdata was found; its entries hold only offsets, while /pakdata entries carry 26
    * extra bytes each.
    */
   boolean usingSortedPak = false;

   /**
    * Scratch buffer for one-byte reads from the index stream; closeStream drops it.
    */
   byte[] readBuffer;
   DataInputStream pakStream;
   /**
    * One 16-bit offset per index entry, filled by openPakIndex in entry order.
    */
   short[] pakOffsets;
   /**
    * Loop counter in openPakIndex, rewound to 0 afterwards and then counted up by each successful
    * loadImage call.
    */
   short pakIndex = 0;
   short pakFileCount = 0;
   short pakCounter = 0;

   Random random = new Random();

   /**
    * Allocates a default 64 by 64 map and the image tables. The unit and projectile pools stay
    * null until initUnits runs, so no update or render method may be called before that.
    */
   Level(GameCanvas game) {
      this.game = game;
      stateFlag = 1;
      tiles = new byte[mapSize][mapSize];
      drawOrder = new byte[unitSlots];
      tileImages = new Image[tileLimit];
      unitImages = new Image[unitTypeCount][10];
      effectImages = new Image[effectTypeCount][10];
   }

   /**
    * Absolute value of the next int from the shared generator; callers reduce it with % n to
    * choose among n values, for example % 8 - 4 for a small signed offset.
    */
   public int randomInt() {
      return Math.abs(random.nextInt());
   }

   /**
    * Creates every Sprite once. Afterwards slots are reused by testing life == 0, so the pools
    * never grow and no other method creates sprites.
    */
   public void initUnits() {
      units = new Sprite[unitSlots];
      projectiles = new Sprite[projectileSlots];

      loopCounter = 0;

      while (loopCounter < unitSlots) {
         units[loopCounter] = new Sprite(defaultType);
         // drawOrder starts as the identity order 0..89 for renderUnits to sort.
         drawOrder[loopCounter] = (byte)loopCounter;
         loopCounter++;
      }

      loopCounter = 0;

      while (loopCounter < projectileSlots) {
         projectiles[loopCounter] = new Sprite(projectileBase);
         loopCounter++;
      }
   }

   /**
    * Releases the index stream and its buffer. loadAllImages calls it after all images are read;
    * if no stream was opened, close throws NullPointerException, which the catch logs.
    */
   public void closeStream() {
      try {
         pakStream.close();
         pakStream = null;
         readBuffer = null;
         System.gc();
      } catch (Exception stream) {
         System.out.println("failed to close stream!");
      }
   }

   /**
    * Reads the resource index header into pakOffsets. It tries /spakdata first and falls back to
    * /pakdata; both begin with a two-byte little-endian entry count, and each entry ends with a
    * two-byte little-endian offset. A read error is logged and leaves the index incomplete.
    */
   public void openPakIndex() {
      readBuffer = new byte[1024];

      try {
         InputStream input = this.getClass().getResourceAsStream("/spakdata");
         if (input == null) {
            usingSortedPak = false;
            System.out.println("NOT USING SortedPakData");
            pakStream = new DataInputStream(this.getClass().getResourceAsStream("/pakdata"));
         } else {
            pakStream = new DataInputStream(input);
            usingSortedPak = true;
            System.out.println("USING SortedPakData");
         }

         pakStream.read(readBuffer, 0, 1);
         byte countLow = readBuffer[0];
         pakStream.read(readBuffer, 0, 1);
         // Low byte first: bytes 44 then 1 give (1 << 8) | 44 = 300 entries. Masking each byte
         // with 255 stops sign extension for bytes above 127.
         pakFileCount = (short)((readBuffer[0] & 255) << 8 | countLow & 255);
         System.out.println("num files in (s)pakdata " + pakFileCount);
         pakOffsets = new short[pakFileCount];

         // One pass per entry, with pakIndex as the counter; the unsorted format's extra bytes are
         // read and discarded.
         while (pakIndex < pakFileCount) {
            // the unsorted pak stores a 24-byte name and two extra bytes before each offset
            if (!usingSortedPak) {
               loopCounter = 0;

               while (loopCounter < 24) {
                  pakStream.readByte();
                  ++loopCounter;
               }

               pakStream.read(readBuffer, 0, 1);
               pakStream.read(readBuffer, 0, 1);
            }

            pakStream.read(readBuffer, 0, 1);
            byte offsetLow = readBuffer[0];
            pakStream.read(readBuffer, 0, 1);
            byte offsetHigh = readBuffer[0];
            // Same little-endian assembly as the count; an offset above 32767 turns negative in
            // the short.
            pakOffsets[pakIndex] = (short)((offsetHigh & 255) << 8 | offsetLow & 255);
            ++pakIndex;
         }

         // Rewound so that loadImage counts from the first entry.
         pakIndex = 0;
      } catch (Exception ex) {
         System.out.println("failed to open stream in index?");
      }

   }

   /**
    * Loads a PNG from the resource path given through Image.createImage, not through the index
    * stream; pakIndex only counts successful loads. On failure it logs and returns null, and that
    * null is stored in whichever table slot asked for it.
    */
   public Image loadImage(String name) {
      try {
         System.out.println(name);
         Image output;
         output = Image.createImage(name);
         ++pakIndex;
         return output;
      } catch (Exception ex) {
         System.out.println("failed to read from stream in image load?");
         return null;
      }
   }

   /**
    * Loads the three HUD images and returns hudHelpImage, which is null if that load failed, so
    * the caller can test the result.
    */
   public Image loadHudImages() {
      try {
         hudHelpImage = loadImage("/hudhelp.png");
         cursorImage = loadImage("/arrowright.png");
         arrowLeftImage = loadImage("/arrowleft.png");
      } catch (Exception ex) {
      }

      return hudHelpImage;
   }

   /**
    * Fills the tile, unit and effect tables, closes the index stream and then creates both sprite
    * pools through initUnits, so it must run before startLevel. Returns the first smoke image,
    * which is null if that load failed or the catch ran.
    */
   public Image loadAllImages() {
      try {
         // Tiles 0 and 1 share one image; tryPickupMedikit writes tile 1 back where a medikit was
         // taken.
         tileImages[1] = tileImages[0] = loadImage("/sand1.png");
         tileImages[2] = loadImage("/sand2.png");
         tileImages[3] = loadImage("/sand3.png");
         tileImages[4] = loadImage("/sand4.png");
         tileImages[5] = loadImage("/sand5.png");
         tileImages[6] = loadImage("/sandshad1.png");
         tileImages[7] = loadImage("/sandshad2.png");
         tileImages[8] = loadImage("/sandshad3.png");
         tileImages[9] = loadImage("/sandshad4.png");
         tileImages[10] = loadImage("/sandshad5.png");
         tileImages[11] = loadImage("/sandshad6.png");
         tileImages[12] = loadImage("/bridge1.png");
         tileImages[13] = loadImage("/bridge2.png");
         tileImages[14] = loadImage("/bridge3.png");
         tileImages[15] = loadImage("/cliff7.png");
         tileImages[17] = loadImage("/roof3.png");
         tileImages[18] = loadImage("/roof2.png");
         tileImages[19] = loadImage("/roof1.png");
         tileImages[21] = loadImage("/bags1.png");
         tileImages[22] = loadImage("/bags1.png");
         tileImages[23] = loadImage("/bags1.png");
         tileImages[24] = loadImage("/bags1.png");
         tileImages[25] = loadImage("/bags1.png");
         tileImages[26] = loadImage("/bags1.png");
         tileImages[27] = loadImage("/wall1.png");
         tileImages[28] = loadImage("/wall2.png");
         tileImages[29] = loadImage("/wall3.png");
         tileImages[30] = loadImage("/wall4.png");
         tileImages[31] = loadImage("/barb1.png");
         tileImages[32] = loadImage("/barb2.png");
         tileImages[33] = loadImage("/bridge4.png");
         tileImages[34] = loadImage("/bridge5.png");
         tileImages[35] = loadImage("/bridge6.png");
         tileImages[36] = loadImage("/cliff1.png");
         tileImages[37] = loadImage("/cliff1.png");
         tileImages[38] = loadImage("/cliff1.png");
         tileImages[39] = loadImage("/cliff1.png");
         tileImages[40] = loadImage("/cliff1.png");
         tileImages[41] = loadImage("/cliff1.png");
         // Tile values 16, 20, 42..73, 75..101 and 103 get no image here, so a map must not leave
         // them where renderMap draws; markers 70..73 and 75 are overwritten by spawnMapUnits
         // before any drawing.
         tileImages[flagTile] = loadImage("/flag.png");
         tileImages[102] = loadImage("/speedup.png");
         tileImages[104] = loadImage("/clock.png");
         // Each unit row holds two frames per facing: 0..1 up, 2..3 right, 4..5 down, 6..7 left,
         // with 8 repeating 6. renderUnits adds direction (0..7) and animation step (0..1), so a
         // diagonal borrows frames: direction 1 shows up2, then right.
         unitImages[viperType][0] = loadImage("/viperup.png");
         unitImages[viperType][1] = loadImage("/viperup2.png");
         unitImages[viperType][2] = loadImage("/viperright.png");
         unitImages[viperType][3] = loadImage("/viperright2.png");
         unitImages[viperType][4] = loadImage("/viperdown.png");
         unitImages[viperType][5] = loadImage("/viperdown2.png");
         unitImages[viperType][8] = unitImages[viperType][6] = loadImage("/viperleft.png");
         unitImages[viperType][7] = loadImage("/viperleft2.png");
         unitImages[audiType][0] = loadImage("/audiup.png");
         unitImages[audiType][1] = loadImage("/audiup2.png");
         unitImages[audiType][2] = loadImage("/audiright.png");
         unitImages[audiType][3] = loadImage("/audiright2.png");
         unitImages[audiType][4] = loadImage("/audidown.png");
         unitImages[audiType][5] = loadImage("/audidown2.png");
         unitImages[audiType][8] = unitImages[audiType][6] = loadImage("/audileft.png");
         unitImages[audiType][7] = loadImage("/audileft2.png");
         unitImages[marineType][0] = loadImage("/marineup.png");
         unitImages[marineType][1] = loadImage("/marineup2.png");
         unitImages[marineType][2] = loadImage("/marineright.png");
         unitImages[marineType][3] = loadImage("/marineright2.png");
         unitImages[marineType][4] = loadImage("/marinedown.png");
         unitImages[marineType][5] = loadImage("/marinedown2.png");
         unitImages[marineType][8] = unitImages[marineType][6] = loadImage("/marineleft.png");
         unitImages[marineType][7] = loadImage("/marineleft2.png");
         unitImages[boneType][0] = loadImage("/boneup1.png");
         unitImages[boneType][1] = loadImage("/boneup3.png");
         unitImages[boneType][2] = loadImage("/boneright2.png");
         unitImages[boneType][3] = loadImage("/boneright4.png");
         unitImages[boneType][4] = loadImage("/bonedown2.png");
         unitImages[boneType][5] = loadImage("/bonedown3.png");
         unitImages[boneType][8] = unitImages[boneType][6] = loadImage("/boneleft2.png");
         unitImages[boneType][7] = loadImage("/boneleft4.png");
         // Smoke frames are mirrored around smoke5, so a 9-frame effect grows and then shrinks;
         // the dark smoke and flame rows below do the same over 7 frames.
         effectImages[0][8] = effectImages[0][0] = loadImage("/smoke1.png");
         effectImages[0][7] = effectImages[0][1] = loadImage("/smoke2.png");
         effectImages[0][6] = effectImages[0][2] = loadImage("/smoke3.png");
         effectImages[0][5] = effectImages[0][3] = loadImage("/smoke4.png");
         effectImages[0][4] = loadImage("/smoke5.png");
         // Row 2 holds the rank stripe that renderUnits repeats and two images drawn by drawHud.
         effectImages[2][0] = loadImage("/level.png");
         effectImages[2][1] = loadImage("/hud2.png");
         effectImages[2][2] = loadImage("/speedup.png");
         effectImages[3][0] = loadImage("/spark.png");
         effectImages[4][0] = loadImage("/blood2.png");
         effectImages[4][1] = loadImage("/blood3.png");
         effectImages[4][2] = loadImage("/blood4.png");
         // Friendly and enemy shots from the same shooter type share one image, and marine and
         // bone shots share another.
         effectImages[projectileBase][0] = effectImages[enemyProjectileBase][0] = loadImage("/bullet6.png");
         effectImages[audiShotType][0] = effectImages[enemyAudiShotType][0] = loadImage("/bullet7.png");
         effectImages[marineShotType][0] = effectImages[enemyMarineShotType][0] = effectImages[boneShotType][0] = effectImages[enemyBoneShotType][0] = loadImage("/bullet8.png");
         // Radar blips for renderMarkers: index 0 for enemy-side units, index 1 for all others.
         effectImages[5][0] = loadImage("/redblip.png");
         effectImages[5][1] = loadImage("/greenblip.png");
         effectImages[6][0] = effectImages[6][6] = loadImage("/darksmoke2.png");
         effectImages[6][1] = effectImages[6][5] = loadImage("/darksmoke3.png");
         effectImages[6][2] = effectImages[6][4] = loadImage("/darksmoke4.png");
         effectImages[6][3] = loadImage("/darksmoke5.png");
         effectImages[7][0] = effectImages[7][6] = loadImage("/flame1.png");
         effectImages[7][1] = effectImages[7][5] = loadImage("/flame2.png");
         effectImages[7][2] = effectImages[7][4] = loadImage("/flame3.png");
         effectImages[7][3] = loadImage("/flame4.png");
         // Ground marker that renderUnits draws under the player's infantry.
         effectImages[8][0] = loadImage("/select.png");
         effectImages[9][0] = loadImage("/facemouth.png");
         // All images are loaded, so the index stream and buffer are released before the pools are
         // created.
         closeStream();
         System.gc();
         initUnits();
      } catch (Exception ex) {
         effectImages[0][0] = null;
      }

      return effectImages[0][0];
   }

   void resetSelection() {
      // unitSlots (90) matches no unit index (0..89) or projectile index (0..63). moveUnit's
      // reduced speed limit for the unit at index slowedIndex therefore applies to nobody after
      // this.
      slowedIndex = unitSlots;
      // state is the rank shown as stripes and added to shot damage; the player's unit starts
      // every level at rank 0.
      units[playerIndex].state = 0;
   }

   /**
    * Clears all scoring counters. startLevel clears only killCount and shotsFired, so score and
    * the others carry from level to level until this runs.
    */
   public void resetCounters() {
      shotsFired = 0;
      secondaryCounter = 0;
      hitCounter = 0;
      killCount = 0;
      score = 0;
   }

   /**
    * Reads a map resource: one byte width, one byte height, then width × height tile bytes row by
    * row, each row left to right. A 40 by 30 header reads 1200 tile bytes into tiles[40][30].
    * Errors are swallowed; if getResourceAsStream finds nothing, the first read throws and the old
    * map and sizes stay.
    */
   public void loadMap(String path) {
      try {
         byte[] buffer = new byte[4];
         DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(path));
         stream.read(buffer, 0, 1);
         mapSize = mapWidth = buffer[0];
         stream.read(buffer, 0, 1);
         mapHeight = buffer[0];
         if (mapHeight > mapSize) {
            mapSize = mapHeight;
         }

         System.gc();
         tiles = new byte[mapWidth][mapHeight];
         System.gc();

         int column;
         int row;
         for(row = 0; row < mapHeight; ++row) {
            for(column = 0; column < mapWidth; ++column) {
               tiles[column][row] = 0;
            }
         }

         for(row = 0; row < mapHeight; ++row) {
            for(column = 0; column < mapWidth; ++column) {
               // read returns -1 at end of stream without touching buffer, so a short file repeats
               // the last byte read into every remaining tile.
               stream.read(buffer, 0, 1);
               tiles[column][row] = buffer[0];
            }
         }

         stream.close();
         stream = null;
      } catch (Exception ex) {
      }

   }

   /**
    * Starts or restarts the current level: clears input flags and counters, loads its map, frees
    * every projectile and unit slot, places units from the map and resets the player's rank. Needs
    * initUnits to have run, since it writes into both pools.
    */
   public void startLevel() {
      startTile = 0;
      initialMoveCount = 0;
      frameCounter = 0;
      fireActionHeld = false;
      selectNextHeld = false;
      fireHeld = false;
      key9Held = false;
      downAltHeld = false;
      key7Held = false;
      rightAltHeld = false;
      key5Held = false;
      leftAltHeld = false;
      key3Held = false;
      upAltHeld = false;
      key1Held = false;
      key0Held = false;
      rightHeld = false;
      leftHeld = false;
      downHeld = false;
      upHeld = false;
      centerHeld = false;
      selectNextPressed = false;
      fireAltPressed = false;
      downRightHeld = false;
      downAltPressed = false;
      downLeftHeld = false;
      rightAltPressed = false;
      upRightHeld = false;
      leftAltPressed = false;
      upLeftHeld = false;
      upAltPressed = false;
      starHeld = false;
      poundHeld = false;
      rightPressed = false;
      leftPressed = false;
      downPressed = false;
      upPressed = false;
      idleTicks = 0;
      System.out.println("Level " + currentLevel);
      // currentLevel is zero-based, so level 0 loads /maps/level1.MAP.
      loadMap("/maps/level" + (currentLevel + 1) + ".MAP");
      startTile = 4;
      initialMoveCount = 4;

      int slot;
      // life 0 is what marks a slot free; allocateProjectile and spawnUnit choose slots by it.
      for(slot = 0; slot < projectileSlots; ++slot) {
         projectiles[slot].life = 0;
      }

      for(slot = 0; slot < unitSlots; ++slot) {
         units[slot].life = 0;
      }

      killCount = 0;
      shotsFired = 0;
      // Slots are freed first and spawnUnit takes the lowest free one, so the player always gets
      // slot 0.
      spawnMapUnits();
      resetSelection();
   }

   /**
    * Spawns the player as a marine on side viperType, sets its starting heading for levels 0..4,
    * then scans the map for marker tiles and spawns a unit at each marker's pixel position. Only
    * marker 71 creates enemy-side units (bone type on side audiType); markers 72, 73 and 75 add
    * player-side audi, viper and marine units.
    */
   void spawnMapUnits() {
      for(int slot = 0; slot < unitSlots; ++slot) {
         units[slot].life = 0;
      }

      // If the map has no marker 70 the player stays at spawnUnit's default position (160, 160).
      playerIndex = cameraTarget = spawnUnit(marineType, viperType);
      // heading / 2 sets the starting direction: 4 faces right, 8 down, 0 up.
      if (currentLevel == 0) {
         units[cameraTarget].heading = 4;
      }

      if (currentLevel == 1) {
         units[cameraTarget].heading = 8;
      }

      if (currentLevel == 2) {
         units[cameraTarget].heading = 0;
      }

      if (currentLevel == 3) {
         units[cameraTarget].heading = 4;
      }

      if (currentLevel == 4) {
         units[cameraTarget].heading = 4;
      }

      // spawn markers are replaced by the tile to their left
      for(int row = 0; row < mapHeight; ++row) {
         for(int column = 0; column < mapWidth; ++column) {
            // Markers are read row by row, so units take slots in map order. Markers must not sit
            // in column 0, because the replacement reads column - 1, and a map may hold at most 89
            // unit markers besides the player's.
            switch (tiles[column][row]) {
               case 70:
                  units[cameraTarget].posX = column * tileSize;
                  units[cameraTarget].posY = row * tileSize;
                  // Marker 70 only moves the player spawned above; it spawns nothing.
                  tiles[column][row] = tiles[column - 1][row];
                  break;
               case 71: {
                  byte spawned = spawnUnit(boneType, audiType);
                  units[spawned].posX = column * tileSize;
                  units[spawned].posY = row * tileSize;
                  tiles[column][row] = tiles[column - 1][row];
                  System.out.println("spawned enemy 71 at " + column + " " + row);
                  break;
               }
               case 72: {
                  byte spawned = spawnUnit(audiType, viperType);
                  units[spawned].posX = column * tileSize;
                  units[spawned].posY = row * tileSize;
                  tiles[column][row] = tiles[column - 1][row];
                  System.out.println("spawned enemy 72 at " + column + " " + row);
                  break;
               }
               case 73: {
                  byte spawned = spawnUnit(viperType, viperType);
                  units[spawned].posX = column * tileSize;
                  units[spawned].posY = row * tileSize;
                  tiles[column][row] = tiles[column - 1][row];
                  System.out.println("spawned enemy 73 at " + column + " " + row);
                  break;
               }
               case 75: {
                  byte spawned = spawnUnit(marineType, viperType);
                  units[spawned].posX = column * tileSize;
                  units[spawned].posY = row * tileSize;
                  tiles[column][row] = tiles[column - 1][row];
                  System.out.println("spawned enemy 73 at " + column + " " + row);
                  break;
               }
               default:
                  break;
            }
         }
      }

      System.out.println("restarted creatures");
   }

   /**
    * Claims the lowest slot whose life is 0 and fills it with the stats for type, on team team.
    * Returns that slot, or unitSlots without writing anything when all 90 slots are alive, so
    * callers that index the result need a free slot.
    */
   byte spawnUnit(byte type, int team) {
      Bounds bounds = new Bounds();

      byte slot;
      for(slot = 0; slot < unitSlots && units[slot].life != 0; ++slot) {
      }

      if (slot == unitSlots) {
         return slot;
      } else {
         // Default position 10 tiles in on each axis, (160, 160); spawnMapUnits and
         // enterOrExitVehicle overwrite it.
         units[slot].posX = 10;
         units[slot].posY = 10;
         units[slot].posX *= 16;
         units[slot].posY *= 16;
         // 32 by 24 is the vehicle box used for collision, culling and drawing; marine and bone
         // types shrink it to 10 by 10 below.
         units[slot].width = 32;
         units[slot].height = 24;
         units[slot].altitude = 0;
         bounds.width = units[slot].width;
         bounds.height = units[slot].height;
         bounds.left = units[slot].posX;
         bounds.top = units[slot].posY;
         units[slot].velocityX = 0;
         units[slot].velocityY = 0;
         units[slot].throttle = 0;
         units[slot].animFrame = 0;
         units[slot].type = type;
         // team is cast to a byte and becomes side: 0 for the player's team, 1 for the enemy.
         units[slot].side = (byte)team;
         units[slot].headingScale = 1;
         units[slot].state = 0;
         // Life starts at 100 with maxLife as the regen cap. maxSpeed caps velocity, acceleration
         // is added per frame, friction slows the unit, and damage is what its shots do
         // damage.
         if (type == viperType) {
            units[slot].frames = 2;
            units[slot].frameDelay = 2;
            units[slot].maxLife = 100;
            units[slot].life = 100;
            units[slot].friction = 1;
            units[slot].acceleration = 2;
            units[slot].maxSpeed = 3;
            units[slot].damage = 30;
            units[slot].headingScale = 2;
         } else if (type == audiType) {
            units[slot].frames = 2;
            units[slot].frameDelay = 2;
            units[slot].maxLife = 100;
            units[slot].life = 100;
            units[slot].friction = 2;
            units[slot].acceleration = 3;
            units[slot].maxSpeed = 5;
            units[slot].damage = 5;
            units[slot].headingScale = 2;
         } else if (type == marineType) {
            units[slot].frames = 2;
            units[slot].frameDelay = 2;
            units[slot].maxLife = 100;
            units[slot].life = 100;
            units[slot].friction = 2;
            units[slot].acceleration = 3;
            units[slot].maxSpeed = 4;
            units[slot].damage = 10;
            units[slot].headingScale = 2;
            units[slot].width = 10;
            units[slot].height = 10;
            // aggression is used by updateEnemyAi: marines 4..11, bone units 2 + level
            // + 0..2.
            units[slot].aggression = (byte)(4 + randomInt() % 8);
         } else if (type == boneType) {
            units[slot].frames = 2;
            units[slot].frameDelay = 2;
            units[slot].maxLife = 100;
            units[slot].life = 100;
            units[slot].friction = 1;
            units[slot].acceleration = 2;
            units[slot].maxSpeed = 3;
            units[slot].aggression = (byte)(2 + currentLevel + randomInt() % 3);
            units[slot].damage = 5;
            units[slot].headingScale = 2;
            units[slot].width = 10;
            units[slot].height = 10;
            // Bone units also start at a random rank 0..currentLevel, so on level 2 a bone may
            // start at rank 2 and deal 5 + 2 × 5 = 15 per shot.
            units[slot].state = (byte)(randomInt() % (1 + currentLevel));
         }

         units[slot].crew = 0;
         // The starting heading is 0..14, a random direction for units with headingScale 2.
         units[slot].heading = (byte)(randomInt() % 15);
         // Base range added to projectile life in fireWeapon: an infantry shot lives 8 + 8 = 16
         // frames at rank 0, a vehicle shot 5 + 8 = 13.
         units[slot].shotLife = 8;
         // Resets the shared static loop counter that initUnits, openPakIndex, damageUnit and
         // renderMarkers iterate with.
         loopCounter = 0;
         return slot;
      }
   }

   /**
    * Clamps a camera x so the view never shows past a map edge: with a 176-pixel view on a
    * 40-column map (640 px) the result stays within 88..552.
    */
   int clampToViewX(int x) {
      if (x < viewWidth / 2) {
         return viewWidth / 2;
      }

      if (x > mapWidth * tileSize - viewWidth / 2) {
         return mapWidth * tileSize - viewWidth / 2;
      }

      return x;
   }

   /**
    * Same clamp on the vertical axis, using viewHeight and mapHeight.
    */
   int clampToViewY(int y) {
      if (y < viewHeight / 2) {
         return viewHeight / 2;
      }

      if (y > mapHeight * tileSize - viewHeight / 2) {
         return mapHeight * tileSize - viewHeight / 2;
      }

      return y;
   }

   /**
    * Draws the ground tiles around the camera target, skipping roof tiles 17..19, which
    * renderOverlayTiles draws. It finds the centre tile, clamps it half a view from the edges,
    * derives a pixel offset from the clamped camera and draws an extra tile at each side so
    * partial tiles fill the edges.
    */
   void renderMap(Graphics graphics) {
      byte centerColumn = (byte)(units[cameraTarget].posX / tileSize);
      byte centerRow = (byte)(units[cameraTarget].posY / tileSize);
      if (centerColumn >= mapWidth - viewWidth / tileSize / 2) {
         centerColumn = (byte)(mapWidth - viewWidth / tileSize / 2);
      }

      if (centerColumn <= viewWidth / tileSize / 2) {
         centerColumn = (byte)(viewWidth / tileSize / 2);
      }

      if (centerRow >= mapHeight - viewHeight / tileSize / 2) {
         centerRow = (byte)(mapHeight - viewHeight / tileSize / 2);
      }

      if (centerRow <= viewHeight / tileSize / 2) {
         centerRow = (byte)(viewHeight / tileSize / 2);
      }

      int cameraX = this.clampToViewX(units[cameraTarget].posX);
      int cameraY = this.clampToViewY(units[cameraTarget].posY);
      // Example with viewWidth 176 (11 tiles, half 5) and camera x 200: centreColumn 12, offsetX =
      // 16 - (200 - 192) = 8 and firstColumn 7, so column 12 lands at (12 - 7) × 16 - 16 + 8 = 72
      // and world x 200 at 80, the same screen x that renderProjectiles gives it.
      offsetX = (byte)(tileSize - (cameraX - centerColumn * tileSize));
      offsetY = (byte)(tileSize - (cameraY - centerRow * tileSize));
      byte firstColumn = (byte)(centerColumn - viewWidth / tileSize / 2);
      byte firstRow = (byte)(centerRow - viewHeight / tileSize / 2);
      // viewWidth / tileSize + 2 columns cover the partial tiles at both edges, cut off at the
      // map's last column.
      int endColumn = firstColumn + (viewWidth / tileSize + 2);
      if (endColumn > mapWidth) {
         endColumn = mapWidth;
      }

      int endRow = firstRow + (viewHeight / tileSize + 2);
      if (endRow > mapHeight) {
         endRow = mapHeight;
      }

      if (firstRow < 0) {
         firstRow = 0;
      }

      if (firstColumn < 0) {
         firstColumn = 0;
      }

      for(byte row = firstRow; row < endRow; ++row) {
         for(byte column = firstColumn; column < endColumn; ++column) {
            byte tile = tiles[column][row];
            // roof tiles are drawn later by renderOverlayTiles
            if (tile != 17 && tile != 18 && tile != 19) {
               // Tiles above 70 are drawn over the image of the tile to their left, so the flag,
               // speedup and medikit tiles appear on matching ground; such tiles must not sit in
               // column 0.
               if (tile > 70) {
                  // Anchor 20 is Graphics.TOP | Graphics.LEFT, so x and y give the tile's top-left
                  // corner.
                  this.drawImage(graphics, tileImages[tiles[column - 1][row]], (column - firstColumn) * tileSize - tileSize + offsetX, (row - firstRow) * tileSize - tileSize + offsetY, 20);
                  this.drawImage(graphics, tileImages[tile], (column - firstColumn) * tileSize - tileSize + offsetX, (row - firstRow) * tileSize - tileSize + offsetY, 20);
               } else {
                  this.drawImage(graphics, tileImages[tile], (column - firstColumn) * tileSize - tileSize + offsetX, (row - firstRow) * tileSize - tileSize + offsetY, 20);
               }
            }
         }
      }

   }

   // a soldier near an empty vehicle climbs in; a vehicle lets its crew out
   void enterOrExitVehicle(int unitIndex) {
      // Infantry within 32 px of a live, empty vehicle (crew 0) boards it. The first match wins;
      // setting other to unitSlots ends the loop.
      if (units[unitIndex].type == marineType || units[unitIndex].type == boneType) {
         for(byte other = 0; other < unitSlots; ++other) {
            if (units[other].life > 0 && Math.abs(units[unitIndex].posX - units[other].posX) < 32 && Math.abs(units[unitIndex].posY - units[other].posY) < 32 && units[other].crew == 0 && units[other].type != marineType && units[other].type != boneType) {
               // The infantry's life is parked in driverLife and handed back to the driver on exit.
               units[other].driverLife = (byte)units[unitIndex].life;
               // Freeing the infantry slot gives spawnUnit room for the driver created on exit.
               units[unitIndex].life = 0;
               if (unitIndex == playerIndex) {
                  cameraTarget = other;
                  playerIndex = other;
               }

               // The vehicle takes the boarding unit's rank and side, so whoever climbs in decides
               // which team the vehicle fights for.
               units[other].crew = 1;
               units[other].state = units[unitIndex].state;
               units[other].side = units[unitIndex].side;
               other = unitSlots;
            }
         }
      } else if (units[unitIndex].type == audiType || units[unitIndex].type == viperType) {
         // Leaving sets crew 0; the vehicle keeps its own health and stays on the map as an empty
         // vehicle. spawnUnit throws further down if no slot is free.
         int vehicleX = units[unitIndex].posX;
         int vehicleY = units[unitIndex].posY;
         // Rank and stored driver life are saved before the vehicle is reset, then given to the
         // new unit, which is placed 8 px right of and below the vehicle's corner.
         byte rank = units[unitIndex].state;
         byte driverHealth = units[unitIndex].driverLife;
         units[unitIndex].crew = 0;
         units[unitIndex].state = 0;
         byte driver;
         if (unitIndex == playerIndex) {
            byte spawned = spawnUnit(marineType, viperType);
            cameraTarget = spawned;
            playerIndex = spawned;
            driver = spawned;
         } else if (units[unitIndex].side == viperType) {
            driver = spawnUnit(marineType, viperType);
         } else {
            // Half the time a second unit with the same rank leaves as well.
            if (randomInt() % 2 == 0) {
               byte passenger = spawnUnit(boneType, viperType);
               units[passenger].posX = vehicleX + 8;
               units[passenger].posY = vehicleY + 8;
               units[passenger].state = rank;
            }

            driver = spawnUnit(boneType, viperType);
         }

         units[driver].posX = vehicleX + 8;
         units[driver].posY = vehicleY + 8;
         units[driver].state = rank;
         units[driver].life = driverHealth;
      }

   }

   /**
    * Hands control to another live player-side unit within half a screen of the current one,
    * either infantry or a crewed vehicle. It searches slots after playerIndex first and then wraps
    * to slot 0, so repeated calls cycle through the nearby units. Returns 1 after moving
    * playerIndex and cameraTarget, 0 when no unit qualifies.
    */
   int selectNextFriend() {
      byte candidate;
      for(candidate = (byte)(playerIndex + 1); candidate < unitSlots; ++candidate) {
         // The candidate's position is shifted back by half its size before comparing, and both
         // axes must be under half the view.
         if (units[candidate].life > 0 && units[candidate].side == viperType && Math.abs(units[playerIndex].posX - (units[candidate].posX - units[candidate].width / 2)) < viewWidth / 2 && Math.abs(units[playerIndex].posY - (units[candidate].posY - units[candidate].height / 2)) < viewHeight / 2) {
            System.out.println("found friend");
            // type >= marineType covers marine and bone infantry; a vehicle qualifies only with
            // crew, so an empty one is never picked.
            if (units[candidate].type >= marineType) {
               cameraTarget = candidate;
               playerIndex = candidate;
               return 1;
            }

            if (units[candidate].crew > 0) {
               cameraTarget = candidate;
               playerIndex = candidate;
               return 1;
            }
         }
      }

      // The wrap pass also checks the current slot, so a live player with no other friend in range
      // reselects itself and still returns 1.
      for(candidate = 0; candidate < unitSlots; ++candidate) {
         if (units[candidate].life > 0 && units[candidate].side == viperType && Math.abs(units[playerIndex].posX - (units[candidate].posX - units[candidate].width / 2)) < viewWidth / 2 && Math.abs(units[playerIndex].posY - (units[candidate].posY - units[candidate].height / 2)) < viewHeight / 2) {
            if (units[candidate].type >= marineType) {
               cameraTarget = candidate;
               playerIndex = candidate;
               return 1;
            }

            if (units[candidate].crew > 0) {
               cameraTarget = candidate;
               playerIndex = candidate;
               return 1;
            }
         }
      }

      return 0;
   }

   /**
    * Draws only roof tiles 17..19, with the same camera math as renderMap and no underlay; drawn
    * after renderUnits, the roofs cover the units beneath them.
    */
   void renderOverlayTiles(Graphics graphics) {
      byte centerColumn = (byte)(units[cameraTarget].posX / tileSize);
      byte centerRow = (byte)(units[cameraTarget].posY / tileSize);
      if (centerColumn >= mapWidth - viewWidth / tileSize / 2) {
         centerColumn = (byte)(mapWidth - viewWidth / tileSize / 2);
      }

      if (centerColumn <= viewWidth / tileSize / 2) {
         centerColumn = (byte)(viewWidth / tileSize / 2);
      }

      if (centerRow >= mapHeight - viewHeight / tileSize / 2) {
         centerRow = (byte)(mapHeight - viewHeight / tileSize / 2);
      }

      if (centerRow <= viewHeight / tileSize / 2) {
         centerRow = (byte)(viewHeight / tileSize / 2);
      }

      int cameraX = this.clampToViewX(units[cameraTarget].posX);
      int cameraY = this.clampToViewY(units[cameraTarget].posY);
      offsetX = (byte)(tileSize - (cameraX - centerColumn * tileSize));
      offsetY = (byte)(tileSize - (cameraY - centerRow * tileSize));
      byte firstColumn = (byte)(centerColumn - viewWidth / tileSize / 2);
      byte firstRow = (byte)(centerRow - viewHeight / tileSize / 2);
      int endColumn = firstColumn + (viewWidth / tileSize + 2);
      if (endColumn > mapWidth) {
         endColumn = mapWidth;
      }

      int endRow = firstRow + (viewHeight / tileSize + 2);
      if (endRow > mapHeight) {
         endRow = mapHeight;
      }

      if (firstRow < 0) {
         firstRow = 0;
      }

      if (firstColumn < 0) {
         firstColumn = 0;
      }

      for(byte row = firstRow; row < endRow; ++row) {
         for(byte column = firstColumn; column < endColumn; ++column) {
            byte tile = tiles[column][row];
            if (tile > 16 && tile < 20) {
               this.drawImage(graphics, tileImages[tile], (column - firstColumn) * tileSize - tileSize + offsetX, (row - firstRow) * tileSize - tileSize + offsetY, 20);
            }
         }
      }

   }

   /**
    * Anchor 3 used elsewhere is HCENTER | VCENTER. A null image makes drawImage throw.
    */
   public void drawImage(Graphics graphics, Image image, int x, int y, int anchor) {
      graphics.drawImage(image, x, y, anchor);
   }

   /**
    * Applies the player's keys to units[playerIndex] once per frame: vehicle toggle, unit switch,
    * movement and arming the weapon, then clears the one-frame flags.
    */
   protected void updateSelectedUnit(Graphics graphics) {
      // Throttle drops to 0 unless a direction key sets it again, so releasing the keys leaves the
      // unit to friction.
      units[playerIndex].throttle = 0;
      // key0Held is not cleared in this method, so each frame it stays set calls
      // enterOrExitVehicle again.
      if (key0Held) {
         enterOrExitVehicle(playerIndex);
      }

      // selectNextHeld is not cleared below, so holding it switches units on every frame.
      if (selectNextHeld || selectNextPressed) {
         selectNextFriend();
      }

      // All four are tested in turn and a later key overwrites the heading. With two keys held,
      // left beats down, down beats right and right beats up, so up+left gives heading 12.
      if (upHeld || upAltHeld || upPressed || upAltPressed) {
         // The four unit types take the else branch, which sets a fixed heading (0 up, 4 right, 8
         // down, 12 left) and throttle 1. Any other type rotates instead: right and left step the
         // heading by 1 within 0..15, up and down set throttle 1 or -1, and idleTicks counts
         // frames spent pressing toward the heading already held.
         if (units[playerIndex].type != marineType && units[playerIndex].type != boneType && units[playerIndex].type != audiType && units[playerIndex].type != viperType) {
            if (units[playerIndex].heading == 0) {
               ++idleTicks;
            } else {
               idleCounter = 0;
               idleTicks = 0;
            }

            units[playerIndex].throttle = 1;
         } else {
            units[playerIndex].heading = 0;
            units[playerIndex].throttle = 1;
         }
      }

      if (rightHeld || rightAltHeld || rightPressed || rightAltPressed) {
         if (units[playerIndex].type != marineType && units[playerIndex].type != boneType && units[playerIndex].type != audiType && units[playerIndex].type != viperType) {
            if (units[playerIndex].heading == 2) {
               ++idleTicks;
            } else {
               idleCounter = 0;
               idleTicks = 0;
            }

            ++units[playerIndex].heading;
            if (units[playerIndex].heading > 15) {
               units[playerIndex].heading = 0;
            }
         } else {
            units[playerIndex].heading = 4;
            units[playerIndex].throttle = 1;
         }
      }

      if (downHeld || downAltHeld || downPressed || downAltPressed) {
         if (units[playerIndex].type != marineType && units[playerIndex].type != boneType && units[playerIndex].type != audiType && units[playerIndex].type != viperType) {
            if (units[playerIndex].heading == 4) {
               ++idleTicks;
            } else {
               idleCounter = 0;
               idleTicks = 0;
            }

            units[playerIndex].throttle = -1;
         } else {
            units[playerIndex].heading = 8;
            units[playerIndex].throttle = 1;
         }
      }

      if (leftHeld || leftAltHeld || leftPressed || leftAltPressed) {
         if (units[playerIndex].type != marineType && units[playerIndex].type != boneType && units[playerIndex].type != audiType && units[playerIndex].type != viperType) {
            if (units[playerIndex].heading == 6) {
               ++idleTicks;
            } else {
               idleCounter = 0;
               idleTicks = 0;
            }

            --units[playerIndex].heading;
            if (units[playerIndex].heading < 0) {
               units[playerIndex].heading = 15;
            }
         } else {
            units[playerIndex].heading = 12;
            units[playerIndex].throttle = 1;
         }
      }

      // Arms the cooldown only when it is 0; fireWeapon, called from updateUnits, then counts it
      // down and releases the shot. A bone-type unit under player control gets no cooldown here
      // and does not fire.
      if ((fireHeld || fireAltPressed || fireActionHeld) && units[playerIndex].cooldown == 0) {
         if (units[playerIndex].type == marineType) {
            units[playerIndex].cooldown = marineCooldown;
         }

         if (units[playerIndex].type == audiType) {
            units[playerIndex].cooldown = audiCooldown;
         }

         if (units[playerIndex].type == viperType) {
            units[playerIndex].cooldown = viperCooldown;
         }
      }

      // The Pressed flags and a few Held flags are cleared so that one key event acts on a single
      // frame.
      centerHeld = false;
      selectNextPressed = false;
      fireAltPressed = false;
      downRightHeld = false;
      downAltPressed = false;
      downLeftHeld = false;
      rightAltPressed = false;
      upRightHeld = false;
      leftAltPressed = false;
      upLeftHeld = false;
      upAltPressed = false;
      starHeld = false;
      poundHeld = false;
      rightPressed = false;
      leftPressed = false;
      downPressed = false;
      upPressed = false;
   }

   /**
    * Advances one sprite by one frame: throttle adds acceleration along its direction, velocity is
    * capped, friction applies, position and altitude are integrated and the position is clamped to
    * the map. It serves units and projectiles alike; steerUnit calls it up to four times per frame
    * for trial moves and restores state between them.
    */
   protected void moveUnit(Sprite unit, byte moveX, byte moveY, int unitIndex) {
      if (unit.throttle != 0) {
         unit.animFrame++;
         // The animation cycle is frames * frameDelay ticks; units use 2 × 2 = 4, showing step 0,
         // 0, 1, 1. It advances only under throttle.
         if (unit.animFrame >= unit.frames * unit.frameDelay) {
            unit.animFrame = 0;
         }

         // The direction is heading / headingScale, from 0 to 7: 0 up (y falls), 1 up-right, 2
         // right, 3 down-right, 4 down, 5 down-left, 6 left, 7 up-left. moveX and moveY gate each
         // axis, so steerUnit can retry along one axis alone.
         switch (unit.heading / unit.headingScale) {
            case 0:
               if (moveY == 1) {
                  unit.velocityY -= unit.acceleration * unit.throttle;
               }
               break;
            case 1:
               if (moveX == 1) {
                  unit.velocityX += unit.acceleration * unit.throttle;
               }
               if (moveY == 1) {
                  unit.velocityY -= unit.acceleration * unit.throttle;
               }
               break;
            case 2:
               if (moveX == 1) {
                  unit.velocityX += unit.acceleration * unit.throttle;
               }
               break;
            case 3:
               if (moveX == 1) {
                  unit.velocityX += unit.acceleration * unit.throttle;
               }
               if (moveY == 1) {
                  unit.velocityY += unit.acceleration * unit.throttle;
               }
               break;
            case 4:
               if (moveY == 1) {
                  unit.velocityY += unit.acceleration * unit.throttle;
               }
               break;
            case 5:
               if (moveX == 1) {
                  unit.velocityX -= unit.acceleration * unit.throttle;
               }
               if (moveY == 1) {
                  unit.velocityY += unit.acceleration * unit.throttle;
               }
               break;
            case 6:
               if (moveX == 1) {
                  unit.velocityX -= unit.acceleration * unit.throttle;
               }
               break;
            case 7:
               if (moveX == 1) {
                  unit.velocityX -= unit.acceleration * unit.throttle;
               }
               if (moveY == 1) {
                  unit.velocityY -= unit.acceleration * unit.throttle;
               }
               break;
            default:
               break;
         }

         byte limit;
         // Only the sprite whose index equals slowedIndex gets a speed cap two lower. After
         // resetSelection no index matches.
         if (unitIndex == slowedIndex) {
            limit = (byte)(unit.maxSpeed - 2);
         } else {
            limit = unit.maxSpeed;
         }

         // Velocity is capped at ±maxSpeed per axis, for example 3 for a viper or 6 for a bullet.
         if (unit.velocityX > limit) {
            unit.velocityX = limit;
         }

         if (unit.velocityY > limit) {
            unit.velocityY = limit;
         }

         if (unit.velocityX < -limit) {
            unit.velocityX = (byte)(-limit);
         }

         if (unit.velocityY < -limit) {
            unit.velocityY = (byte)(-limit);
         }
      }

      // Friction works on even frames only and never pushes a velocity past 0: 5 with friction 2
      // goes 3, 1, 0.
      if (frameCounter % 2 == 0) {
         if (unit.velocityX > 0 && (unit.velocityX -= unit.friction) < 0) {
            unit.velocityX = 0;
         }

         if (unit.velocityX < 0 && (unit.velocityX += unit.friction) > 0) {
            unit.velocityX = 0;
         }

         if (unit.velocityY > 0 && (unit.velocityY -= unit.friction) < 0) {
            unit.velocityY = 0;
         }

         if (unit.velocityY < 0 && (unit.velocityY += unit.friction) > 0) {
            unit.velocityY = 0;
         }
      }

      // climbSpeed is vertical speed with a gravity of 1 per call, and altitude is the
      // height. Starting from climbSpeed 4 the height runs 3, 5, 6, 6, 5, 3, 0, -4, and then both
      // are reset, so the unit lands after 8 calls. On the ground each call gives -1, which is
      // reset at once.
      --unit.climbSpeed;
      unit.posX += unit.velocityX;
      unit.posY += unit.velocityY;
      unit.altitude += unit.climbSpeed;
      // Vehicle types 0 and 1 stop two tiles before the right and bottom edges so their 32-wide
      // box stays on the map; every other type, projectiles included, stops one tile before. On 40
      // columns that is x up to 608 or 624, and y never goes below 16, so the top row stays out of
      // reach.
      if (unit.type < marineType) {
         if (unit.posX > (mapWidth - 2) * tileSize) {
            unit.posX = (mapWidth - 2) * tileSize;
            unit.velocityX = 0;
         } else if (unit.posX <= 1) {
            unit.posX = 1;
            unit.velocityX = 0;
         }

         if (unit.posY > (mapHeight - 2) * tileSize) {
            unit.posY = (mapHeight - 2) * tileSize;
            unit.velocityY = 0;
         } else if (unit.posY <= tileSize) {
            unit.posY = tileSize;
            unit.velocityY = 0;
         }
      } else {
         if (unit.posX > (mapWidth - 1) * tileSize) {
            unit.posX = (mapWidth - 1) * tileSize;
            unit.velocityX = 0;
         } else if (unit.posX <= 1) {
            unit.posX = 1;
            unit.velocityX = 0;
         }

         if (unit.posY > (mapHeight - 1) * tileSize) {
            unit.posY = (mapHeight - 1) * tileSize;
            unit.velocityY = 0;
         } else if (unit.posY <= tileSize) {
            unit.posY = tileSize;
            unit.velocityY = 0;
         }
      }

      if (unit.altitude < 0) {
         unit.climbSpeed = 0;
         unit.altitude = 0;
      }

   }

   /**
    * Runs for a sprite whose cooldown is above 0. On the first tick of a cooldown it places one
    * projectile for the shooter's side and type, then sets its speed, damage, range and size from
    * the shooter's type and rank.
    */
   void fireWeapon(byte shooterIndex) {
      // This runs only while cooldown > 0, and a shot leaves when cooldown has just dropped to
      // cooldown - 1. A marine armed at 8 fires at 7 and is ready again at 0, so it gets one shot
      // per 8 frames. audiCooldown 1 fires on the same frame it is armed, which gives continuous
      // fire while the key is held.
      --units[shooterIndex].cooldown;
      // a shot leaves on the first tick of each cooldown
      if ((units[shooterIndex].type == marineType && units[shooterIndex].cooldown == marineCooldown - 1) || (units[shooterIndex].type == audiType && units[shooterIndex].cooldown == audiCooldown - 1) || (units[shooterIndex].type == viperType && units[shooterIndex].cooldown == viperCooldown - 1) || (units[shooterIndex].type == boneType && units[shooterIndex].cooldown == boneCooldown - 1)) {
         // Player shots are counted even when the pool is full and no projectile appears.
         if (shooterIndex == playerIndex) {
            ++shotsFired;
         }

         // projectileSlots means no shot; it stays so when no branch below matches, for example an
         // enemy-side marine.
         int slot = projectileSlots;
         if (units[shooterIndex].side == viperType) {
            if (units[shooterIndex].type == marineType) {
               // Shots head along heading / 2, the shooter's 0..15 heading folded to 0..7 for the
               // projectile's headingScale 1.
               slot = allocateProjectile(units[shooterIndex].posX + randomInt() % 2, units[shooterIndex].posY - 1 - randomInt() % 2, units[shooterIndex].heading / 2, (byte)(projectileBase + units[shooterIndex].type), (byte)7);
            } else {
               // Vehicle shots start at a per-direction offset from the sprite's top-left
               // position, near its front edge, with a random pixel of spread on each axis.
               if (units[shooterIndex].heading / units[shooterIndex].headingScale == 0) {
                  slot = allocateProjectile(units[shooterIndex].posX + 6 + randomInt() % 2, units[shooterIndex].posY - 22 + randomInt() % 2, units[shooterIndex].heading / 2, (byte)(projectileBase + units[shooterIndex].type), (byte)7);
               }

               if (units[shooterIndex].heading / units[shooterIndex].headingScale == 1) {
                  slot = allocateProjectile(units[shooterIndex].posX + 24 + randomInt() % 2, units[shooterIndex].posY - 13 + randomInt() % 2, units[shooterIndex].heading / 2, (byte)(projectileBase + units[shooterIndex].type), (byte)7);
               }

               if (units[shooterIndex].heading / units[shooterIndex].headingScale == 2) {
                  slot = allocateProjectile(units[shooterIndex].posX + 28 + randomInt() % 2, units[shooterIndex].posY - 2 + randomInt() % 2, units[shooterIndex].heading / 2, (byte)(projectileBase + units[shooterIndex].type), (byte)7);
               }

               if (units[shooterIndex].heading / units[shooterIndex].headingScale == 3) {
                  slot = allocateProjectile(units[shooterIndex].posX + 22 + randomInt() % 2, units[shooterIndex].posY + 8 + randomInt() % 2, units[shooterIndex].heading / 2, (byte)(projectileBase + units[shooterIndex].type), (byte)7);
               }

               if (units[shooterIndex].heading / units[shooterIndex].headingScale == 4) {
                  slot = allocateProjectile(units[shooterIndex].posX + 9 + randomInt() % 2, units[shooterIndex].posY + 20 + randomInt() % 2, units[shooterIndex].heading / 2, (byte)(projectileBase + units[shooterIndex].type), (byte)7);
               }

               if (units[shooterIndex].heading / units[shooterIndex].headingScale == 5) {
                  slot = allocateProjectile(units[shooterIndex].posX - 12 + randomInt() % 2, units[shooterIndex].posY + 10 + randomInt() % 2, units[shooterIndex].heading / 2, (byte)(projectileBase + units[shooterIndex].type), (byte)7);
               }

               if (units[shooterIndex].heading / units[shooterIndex].headingScale == 6) {
                  slot = allocateProjectile(units[shooterIndex].posX - 16 + randomInt() % 2, units[shooterIndex].posY - 2 + randomInt() % 2, units[shooterIndex].heading / 2, (byte)(projectileBase + units[shooterIndex].type), (byte)7);
               }

               if (units[shooterIndex].heading / units[shooterIndex].headingScale == 7) {
                  slot = allocateProjectile(units[shooterIndex].posX - 11 + randomInt() % 2, units[shooterIndex].posY - 13 + randomInt() % 2, units[shooterIndex].heading / 2, (byte)(projectileBase + units[shooterIndex].type), (byte)7);
               }
            }
         } else {
            // Enemy-side shots start near the sprite's corner with up to 3 px of x spread,
            // whatever the direction.
            if (units[shooterIndex].type == boneType) {
               slot = allocateProjectile(units[shooterIndex].posX + randomInt() % 4, units[shooterIndex].posY - 1 - randomInt() % 2, units[shooterIndex].heading / 2, (byte)(enemyProjectileBase + units[shooterIndex].type), (byte)7);
            }

            if (units[shooterIndex].type == audiType) {
               slot = allocateProjectile(units[shooterIndex].posX + randomInt() % 4, units[shooterIndex].posY + 5 + randomInt() % 2, units[shooterIndex].heading / 2, (byte)(enemyProjectileBase + units[shooterIndex].type), (byte)7);
            }

            if (units[shooterIndex].type == viperType) {
               slot = allocateProjectile(units[shooterIndex].posX + randomInt() % 4, units[shooterIndex].posY + 5 + randomInt() % 2, units[shooterIndex].heading / 2, (byte)(enemyProjectileBase + units[shooterIndex].type), (byte)7);
            }
         }

         // Only a real slot is configured; with the pool full the shot is dropped.
         if (slot < projectileSlots) {
            projectiles[slot].side = units[shooterIndex].side;
            // The projectile's state records the shooter's slot, which damageUnit uses to credit a
            // kill.
            projectiles[slot].state = shooterIndex;
            if (units[shooterIndex].type == marineType || units[shooterIndex].type == boneType) {
               int rank = units[shooterIndex].state;
               // The player's infantry counts only half its rank. A rank 4 marine shot does 10 + 4
               // × 5 = 30 damage and lives 8 + 8 + 8 = 24 frames from an AI marine, but 20 damage
               // and 20 frames from the player.
               if (shooterIndex == playerIndex) {
                  rank = units[shooterIndex].state / 2;
               }

               projectiles[slot].acceleration = 2;
               projectiles[slot].maxSpeed = 6;
               projectiles[slot].friction = 0;
               // damage is what checkProjectileHit passes to damageUnit.
               projectiles[slot].damage = (byte)(units[shooterIndex].damage + rank * 5);
               projectiles[slot].life = 8 + units[shooterIndex].shotLife + rank * 2;
               projectiles[slot].altitude = 6;
               projectiles[slot].width = 6;
               projectiles[slot].height = 6;
            }

            // Audi shots are fast (cap 12) and short-lived at 13 frames, and do 5 + rank × 5.
            if (units[shooterIndex].type == audiType) {
               projectiles[slot].acceleration = 4;
               projectiles[slot].maxSpeed = 12;
               projectiles[slot].friction = 0;
               projectiles[slot].damage = (byte)(units[shooterIndex].damage + units[shooterIndex].state * 5);
               projectiles[slot].life = 5 + units[shooterIndex].shotLife;
               projectiles[slot].width = 4;
               projectiles[slot].height = 4;
            }

            // Viper shells are slow (cap 4) but add 40 to the base 30, which gives 70 at rank 0;
            // probeTile lets the player side's shells flatten wire.
            if (units[shooterIndex].type == viperType) {
               projectiles[slot].acceleration = 2;
               projectiles[slot].maxSpeed = 4;
               projectiles[slot].friction = 0;
               projectiles[slot].damage = (byte)(40 + units[shooterIndex].damage + units[shooterIndex].state * 5);
               projectiles[slot].life = 5 + units[shooterIndex].shotLife;
               projectiles[slot].width = 8;
               projectiles[slot].height = 8;
            }

            // frames 0 makes the animation cycle 0 in moveUnit, so animFrame is reset on every
            // move and the shot always draws frame 0.
            projectiles[slot].frames = 0;
            projectiles[slot].frameDelay = 1;
         }
      }
   }

   /**
    * Decides one frame of movement and firing for every unit except the player's, friendly ones
    * included: a chance to head for a point beside the camera target, random wandering and stops,
    * an extra steering pass for bone units, and a chance to arm the weapon.
    */
   void updateEnemyAi(byte unitIndex) {
      // Units below 10 life neither move by AI nor arm weapons. The check covers infantry and
      // occupied vehicles (crew != 0); empty vehicles stay idle.
      if (units[unitIndex].life >= minHealthForAi) {
         byte previousDelay = units[unitIndex].heading;
         if (units[unitIndex].type == boneType || units[unitIndex].type == marineType || units[unitIndex].crew != 0) {
            // head for a point beside the camera target
            if (randomInt() % 40 < units[unitIndex].aggression) {
               // Heading 0 marks that no diagonal has been chosen yet for the tests below.
               units[unitIndex].heading = 0;
               int targetX = units[cameraTarget].posX;
               int targetY = units[cameraTarget].posY;
               int aimY;
               if (units[cameraTarget].posY > units[unitIndex].posY) {
                  aimY = targetY + (units[cameraTarget].height + 4);
               } else {
                  aimY = targetY - (units[cameraTarget].height + 4);
               }

               int aimX;
               // Heading 0..3 (up through down-right) aims at the target's right side, anything
               // else at its left. aimY lies height + 4 past the target on the far side from
               // this unit.
               if (units[cameraTarget].heading < 8) {
                  aimX = targetX + (units[cameraTarget].width + 4);
               } else {
                  aimX = targetX - (units[cameraTarget].width + 4);
               }

               // Example: a unit at (100, 100) chasing a 10 by 10 target at (200, 100) with
               // heading 4: aimY = 100 - 14 = 86 and aimX = 200 + 14 = 214, so x is less and y
               // greater, and the heading becomes 1, up-right, doubled to 2 below.
               if (units[unitIndex].posX < aimX && units[unitIndex].posY < aimY) {
                  units[unitIndex].heading = 3;
               }

               if (units[unitIndex].posX > aimX && units[unitIndex].posY < aimY) {
                  units[unitIndex].heading = 5;
               }

               if (units[unitIndex].posX < aimX && units[unitIndex].posY > aimY) {
                  units[unitIndex].heading = 1;
               }

               if (units[unitIndex].posX > aimX && units[unitIndex].posY > aimY) {
                  units[unitIndex].heading = 7;
               }

               // No diagonal matched, so the unit is level with the aim point on one axis and
               // moves straight along the other; exactly on the point it keeps heading 0.
               if (units[unitIndex].heading == 0) {
                  if (units[unitIndex].posX < aimX) {
                     units[unitIndex].heading = 2;
                  }

                  if (units[unitIndex].posX > aimX) {
                     units[unitIndex].heading = 6;
                  }

                  if (units[unitIndex].posY < aimY) {
                     units[unitIndex].heading = 4;
                  }

                  if (units[unitIndex].posY > aimY) {
                     units[unitIndex].heading = 0;
                  }
               }

               // The 0..7 direction is doubled to a heading from 0 to 14 because units use
               // headingScale 2. Direction 3 becomes heading 6, which still reads as direction 3.
               units[unitIndex].heading *= 2;
               if (units[unitIndex].heading > 15) {
                  units[unitIndex].heading = 15;
               }

               if (units[unitIndex].heading < 0) {
                  units[unitIndex].heading = 0;
               }

               units[unitIndex].throttle = 1;
            }

            // Infantry re-roll a random heading with chance 1 in 10; when that fails, and for
            // vehicles, a second draw gives 1 in 60. Either way the heading is even, 0..14.
            if (randomInt() % 10 == 1 && units[unitIndex].type >= marineType) {
               units[unitIndex].heading = (byte)(randomInt() % 8 * 2);
               units[unitIndex].throttle = 1;
            } else if (randomInt() % 60 == 1) {
               units[unitIndex].heading = (byte)(randomInt() % 8 * 2);
               units[unitIndex].throttle = 1;
            }

            // AI marines stand still 1 time in 5 while the player is not moving and no enemy was
            // on screen, so they wait with an idle player.
            if (units[unitIndex].type == marineType && units[playerIndex].throttle == 0 && enemyCount == 0 && randomInt() % 5 == 1) {
               units[unitIndex].throttle = 0;
            }

            // A 1 in 40 chance per frame to stop keeps moves short.
            if (randomInt() % 40 == 1) {
               units[unitIndex].throttle = 0;
            }

            // Bones steer once more here on top of the call in updateUnits, so in those frames
            // they move twice.
            if (units[unitIndex].type == boneType && randomInt() % 10 == 1) {
               steerUnit(unitIndex);
            }

            // Shots are armed only in frames where the player's cooldown is 0, and only if the
            // last renderUnits counted a visible unit off the player's side. An aggression of 4
            // gives a 5% chance per frame.
            if (randomInt() % 80 < units[unitIndex].aggression && units[playerIndex].cooldown == 0 && enemyCount > 0) {
               if (units[unitIndex].type == boneType) {
                  units[unitIndex].cooldown = boneCooldown;
               }

               if (units[unitIndex].type == marineType) {
                  units[unitIndex].cooldown = marineCooldown;
               }

               if (units[unitIndex].type == audiType) {
                  units[unitIndex].cooldown = audiCooldown;
               }

               if (units[unitIndex].type == viperType) {
                  units[unitIndex].cooldown = viperCooldown;
               }
            }
         }
      }
   }

   /**
    * Places a visual effect in the projectile pool and returns its slot, or projectileSlots when
    * the pool is full. allocateProjectile gives it heading 0 and throttle 1, so a positive
    * acceleration keeps pushing it upward (y falls) up to maxSpeed, while velocityX keeps its
    * start value because friction is 0.
    */
   int spawnEffect(int type, int posX, int posY, int velocityX, int velocityY, int weight, int life, int acceleration, int maxSpeed, int frames, int frameDelay) {
      // acceleration is passed as the initial cap too; both are overwritten below.
      int slot = allocateProjectile(posX, posY, 0, (byte)type, (byte)acceleration);
      if (slot < projectileSlots) {
         projectiles[slot].type = (byte)type;
         projectiles[slot].velocityX = (byte)velocityX;
         projectiles[slot].velocityY = (byte)velocityY;
         projectiles[slot].weight = (byte)weight;
         // Life 0 frees the slot at once. frames * frameDelay is the animation cycle: frames 9
         // with frameDelay 1 walks images 0..8, and frames must be 10 or fewer.
         projectiles[slot].life = (byte)life;
         projectiles[slot].acceleration = (byte)acceleration;
         projectiles[slot].maxSpeed = (byte)maxSpeed;
         projectiles[slot].frames = (byte)frames;
         projectiles[slot].frameDelay = (byte)frameDelay;
      }

      return slot;
   }

   /**
    * Moves one unit with tile collision. It tries the full move, and if probeTile reports a solid
    * tile it retries with only the y axis, then only the x axis, each from the saved state. The
    * blocked axes are switched off in canMoveX and canMoveY, their velocity is zeroed, and one
    * final moveUnit applies the result. A player blocked by the flag tile ends the level.
    */
   void steerUnit(byte unitIndex) {
      Bounds bounds = new Bounds();
      int previousX = units[unitIndex].posX;
      int previousY = units[unitIndex].posY;
      byte previousVelocityX = units[unitIndex].velocityX;
      byte previousVelocityY = units[unitIndex].velocityY;
      int previousFrame = units[unitIndex].animFrame;
      // canMoveX allows the x axis and canMoveY the y axis for the final move. Both start allowed
      // and are cleared when a trial move along that axis is blocked.
      units[unitIndex].canMoveX = 1;
      units[unitIndex].canMoveY = 1;
      // A fast unit (|vx| + |vy| above 3) gets a 1 in 10 chance of a small hop.
      if (Math.abs(previousVelocityX) + Math.abs(previousVelocityY) > 3 && randomInt() % 10 == 1) {
         units[unitIndex].climbSpeed += 2;
      }

      // Position, velocity and animFrame are restored after each trial move, but climbSpeed and
      // altitude are not. Every probe therefore also advances a hop, and a blocked unit falls
      // faster than a free one.
      moveUnit(units[unitIndex], (byte)1, (byte)1, unitIndex);
      // Velocities after the full trial move set the bounce strength further down.
      byte movedVelocityX = units[unitIndex].velocityX;
      byte movedVelocityY = units[unitIndex].velocityY;
      bounds.width = units[unitIndex].width;
      bounds.height = units[unitIndex].height;
      bounds.left = units[unitIndex].posX;
      bounds.top = units[unitIndex].posY;
      // when blocked, retry the move along each axis alone
      byte hitTile;
      // A nonzero result is the value of a blocking tile.
      if ((hitTile = probeTile(bounds, unitIndex, 0)) != 0) {
         if (unitIndex == playerIndex && hitTile == flagTile) {
            // Only this full-move path adds the flag bonus; the single-axis paths below switch
            // screens without it. Example: 6 kills and 12 shots give 6 × 10 / (12 / 4 + 1) × 100 =
            // 60 / 4 × 100 = 1500.
            int bonus = killCount * 10 / (shotsFired / 4 + 1) * 100;
            score += bonus;
            game.switchScreen(11);
         }

         units[unitIndex].posX = previousX;
         units[unitIndex].posY = previousY;
         units[unitIndex].velocityX = 0;
         units[unitIndex].velocityY = previousVelocityY;
         units[unitIndex].animFrame = previousFrame;
         // Retry along y only, with x velocity zeroed.
         moveUnit(units[unitIndex], (byte)0, (byte)1, unitIndex);
         bounds.width = units[unitIndex].width;
         bounds.height = units[unitIndex].height;
         bounds.left = units[unitIndex].posX;
         bounds.top = units[unitIndex].posY;
         byte hitTileY;
         if ((hitTileY = probeTile(bounds, unitIndex, 0)) != 0) {
            if (unitIndex == playerIndex && hitTileY == flagTile) {
               game.switchScreen(11);
            }

            // y alone is blocked too, so the next trial tries x alone.
            units[unitIndex].canMoveY = 0;
            units[unitIndex].posX = previousX;
            units[unitIndex].posY = previousY;
            units[unitIndex].velocityX = previousVelocityX;
            units[unitIndex].velocityY = 0;
            units[unitIndex].animFrame = previousFrame;
            moveUnit(units[unitIndex], (byte)1, (byte)0, unitIndex);
            bounds.width = units[unitIndex].width;
            bounds.height = units[unitIndex].height;
            bounds.left = units[unitIndex].posX;
            bounds.top = units[unitIndex].posY;
            byte hitTileX;
            if ((hitTileX = probeTile(bounds, unitIndex, 0)) != 0) {
               units[unitIndex].canMoveX = 0;
            }

            if (unitIndex == playerIndex && hitTileX == flagTile) {
               game.switchScreen(11);
            }
         } else {
            // y alone is free, so only the x axis was blocking.
            units[unitIndex].canMoveX = 0;
         }
      }

      // The real move starts again from the state saved before the trials.
      units[unitIndex].posX = previousX;
      units[unitIndex].posY = previousY;
      units[unitIndex].velocityX = previousVelocityX;
      units[unitIndex].velocityY = previousVelocityY;
      units[unitIndex].animFrame = previousFrame;
      if (units[unitIndex].canMoveX == 0) {
         units[unitIndex].velocityX = 0;
         if (units[unitIndex].altitude == 0) {
            // `+` binds tighter than `>>`, so this is (2 + |v|) >> 2. A blocked move at speed 6
            // gives 8 >> 2 = 2, an upward kick that moveUnit turns into a short bounce off the
            // wall. It is applied only while the unit is on the ground (altitude 0).
            if (Math.abs(previousVelocityX) > Math.abs(previousVelocityY)) {
               units[unitIndex].climbSpeed = (byte)(2 + Math.abs(movedVelocityX) >> 2);
            } else {
               units[unitIndex].climbSpeed = (byte)(2 + Math.abs(movedVelocityY) >> 2);
            }
         }
      }

      if (units[unitIndex].canMoveY == 0) {
         units[unitIndex].velocityY = 0;
         if (units[unitIndex].altitude == 0) {
            if (Math.abs(previousVelocityX) > Math.abs(previousVelocityY)) {
               units[unitIndex].climbSpeed = (byte)(2 + Math.abs(movedVelocityX) >> 2);
            } else {
               units[unitIndex].climbSpeed = (byte)(2 + Math.abs(movedVelocityY) >> 2);
            }
         }
      }

      moveUnit(units[unitIndex], units[unitIndex].canMoveX, units[unitIndex].canMoveY, unitIndex);
      // bounds still hold the box from the last trial move, not from the final position, for both
      // player checks.
      if (unitIndex == playerIndex && units[unitIndex].type == marineType) {
         checkUnitCollision(bounds, unitIndex);
      }

      if (unitIndex == playerIndex && units[unitIndex].type >= marineType) {
         checkPlayerTile(bounds, unitIndex);
      }

   }

   /**
    * Per-frame update of all units: player input first, then, for each live unit within half a
    * screen plus two tiles of the player, healing, flag countdown, firing, movement, sound, AI and
    * vehicle effects. Units farther away are frozen until the player comes near.
    */
   void updateUnits(Graphics graphics) {
      updateSelectedUnit(graphics);

      for(byte slot = 0; slot < unitSlots; ++slot) {
         if (units[slot].posX > units[playerIndex].posX - viewWidth / 2 - tileSize * 2 && units[slot].posX < units[playerIndex].posX + viewWidth / 2 + tileSize * 2 && units[slot].posY > units[playerIndex].posY - viewHeight / 2 - tileSize * 2 && units[slot].posY < units[playerIndex].posY + viewHeight / 2 + tileSize * 2 && units[slot].life > 0) {
            // High-rank infantry (rank 6 or more) heal 2 with chance rank / 50 until they reach
            // maxLife. The last step can overshoot: 99 becomes 101.
            if (units[slot].state > 5 && units[slot].type > audiType && randomInt() % 50 < units[slot].state && units[slot].life < units[slot].maxLife) {
               units[slot].life += 2;
            }

            if (units[slot].flag > 0) {
               --units[slot].flag;
            }

            if (units[slot].cooldown > 0) {
               fireWeapon(slot);
            }

            // AI runs after the move, so its new heading and throttle act on the next frame,
            // except for the extra steering pass bones can get.
            steerUnit(slot);
            // Crewed vehicles under throttle call soundPlayer.update() on every third frame,
            // staggered by slot so they do not all fire on the same frame.
            if (units[slot].crew != 0 && units[slot].throttle != 0 && (this.frameCounter + slot) % 3 == 0) {
               game.soundPlayer.update();
            }

            if (slot != playerIndex) {
               updateEnemyAi(slot);
            }

            // Vehicle types only; a track mark needs motion, an even frame and the vehicle within
            // one tile of the view.
            if (units[slot].type != marineType && units[slot].type != boneType) {
               int trackLife = 12;
               // moving vehicles leave track marks behind them
               if (this.frameCounter % 2 == 0 && (units[slot].velocityX != 0 || units[slot].velocityY != 0) && units[slot].posX > units[playerIndex].posX - viewWidth / 2 - tileSize && units[slot].posX < units[playerIndex].posX + viewWidth / 2 + tileSize && units[slot].posY > units[playerIndex].posY - viewHeight / 2 - tileSize && units[slot].posY < units[playerIndex].posY + viewHeight / 2 + tileSize) {
                  // Each direction puts the mark at its own offset from the sprite's corner: a
                  // stationary smoke effect (acceleration 0) living 12 frames, 8 images of 2 ticks
                  // each.
                  if (units[slot].heading / units[slot].headingScale == 0) {
                     this.spawnEffect(0, units[slot].posX + randomInt() % 8 + 4, units[slot].posY + 4 + randomInt() % 8 + 10, 0, 0, 0, trackLife, 0, 3, 8, 2);
                  }

                  if (units[slot].heading / units[slot].headingScale == 1) {
                     this.spawnEffect(0, units[slot].posX + randomInt() % 8 - 6, units[slot].posY + 4 + randomInt() % 8 + 10, 0, 0, 0, trackLife, 0, 3, 8, 2);
                  }

                  if (units[slot].heading / units[slot].headingScale == 2) {
                     this.spawnEffect(0, units[slot].posX + randomInt() % 8 - 10, units[slot].posY - 4 + randomInt() % 8 + 2, 0, 0, 0, trackLife, 0, 3, 8, 2);
                  }

                  if (units[slot].heading / units[slot].headingScale == 3) {
                     this.spawnEffect(0, units[slot].posX + randomInt() % 8 - 6, units[slot].posY - 10 + randomInt() % 8 - 4, 0, 0, 0, trackLife, 0, 3, 8, 2);
                  }

                  if (units[slot].heading / units[slot].headingScale == 4) {
                     this.spawnEffect(0, units[slot].posX + randomInt() % 8 + 5, units[slot].posY - 8 + randomInt() % 8 - 7, 0, 0, 0, trackLife, 0, 3, 8, 2);
                  }

                  if (units[slot].heading / units[slot].headingScale == 5) {
                     this.spawnEffect(0, units[slot].posX + randomInt() % 8 + 15, units[slot].posY - 10 + randomInt() % 8 - 1, 0, 0, 0, trackLife, 0, 3, 8, 2);
                  }

                  if (units[slot].heading / units[slot].headingScale == 6) {
                     this.spawnEffect(0, units[slot].posX + randomInt() % 8 + 21, units[slot].posY - 4 + randomInt() % 8 - 1, 0, 0, 0, trackLife, 0, 3, 8, 2);
                  }

                  if (units[slot].heading / units[slot].headingScale == 7) {
                     this.spawnEffect(0, units[slot].posX + randomInt() % 12 + 14, units[slot].posY + randomInt() % 2 + 16, 0, 0, 0, trackLife, 0, 3, 8, 1);
                  }
               }

               // damaged vehicles smoke and burn
               if (units[slot].life < 80) {
                  // Thresholds are on life out of 100 and apply to empty vehicles as well.
                  this.spawnEffect(6, units[slot].posX + 4 + randomInt() % 4, units[slot].posY - randomInt() % 4, 0, -1, -1, 7, 1, 2, 7, 1);
               }

               if (units[slot].life < 65) {
                  this.spawnEffect(7, units[slot].posX + 4 + randomInt() % 4, units[slot].posY + randomInt() % 4, 0, -1, -1, 4, 1, 1, 4, 1);
               }

               if (units[slot].life < 35) {
                  int smokeX = units[slot].posX + 4 + randomInt() % 9;
                  int smokeY = units[slot].posY - 4 + randomInt() % 12;
                  this.spawnEffect(6, smokeX, smokeY - 2 - randomInt() % 2, 0, -1, -1, 12, 1, 2, 6, 2);
                  this.spawnEffect(7, smokeX - 1 + randomInt() % 3, smokeY, 0, -1, -1, 4, 1, 1, 4, 1);
               }
            }
         }
      }
   }

   /**
    * Applies damageAmount to a unit, with vehicles taking a third or a half. On death it credits
    * the shooter (flag 1, with projectileIdx naming the projectile) with rank and score, spawns
    * debris and posts a warning when a player-side unit falls. Every hit also spawns blood or
    * sparks, ejects the player from a badly damaged vehicle and, when the player dies, tries to
    * hand control to a nearby friend.
    */
   void damageUnit(byte unitIndex, int damageAmount, int flag, byte projectileIdx) {
      if (units[unitIndex].type == viperType) {
         // Damage is the projectile's damage, scaled down with integer division. A 70-point shell
         // takes 23 from a viper and 35 from an audi, and damage under 3 does nothing to a viper.
         units[unitIndex].life -= damageAmount / 3;
      } else if (units[unitIndex].type == audiType) {
         units[unitIndex].life -= damageAmount / 2;
      } else {
         units[unitIndex].life -= damageAmount;
      }

      if (units[unitIndex].life <= 0) {
         if (units[unitIndex].type < marineType) {
            // Credit goes to whatever unit now holds the slot recorded at firing time.
            // checkUnitCollision passes flag 0 and projectile 0: a kill by contact credits no one,
            // and its debris positions come from projectile slot 0.
            if (flag == 1 && units[projectiles[projectileIdx].state].state < 14) {
               // A vehicle kill raises the shooter's rank by 2 and an infantry kill by 1, both
               // only while the rank is under 14, so 15 is the highest rank.
               units[projectiles[projectileIdx].state].state += 2;
            }

            // Vehicle kills score only when the shooter slot is the player's; infantry kills below
            // score whenever the projectile's side matches the player's, so AI allies' kills count
            // too.
            if (flag == 1 && projectiles[projectileIdx].state == playerIndex) {
               int previousRank = killCount / 2;
               killCount += 2;
               score += 50;
               if (killCount / 2 > previousRank) {
                  messageTitle = "You destroyed a tank!";
                  messageBody = "you are promoted!";
                  messageTimer = 50;
               }
            }
         } else {
            if (flag == 1 && units[projectiles[projectileIdx].state].state < 14) {
               units[projectiles[projectileIdx].state].state++;
            }

            if (flag == 1 && projectiles[projectileIdx].side == units[playerIndex].side) {
               int previousRank = killCount / 2;
               ++killCount;
               // An infantry kill is worth 20 plus 5 per victim rank. Example: killCount 3 is rank
               // 1; this kill makes it 4, rank 2, and the promotion message appears.
               score += 20 + units[unitIndex].state * 5;
               if (killCount / 2 > previousRank) {
                  messageTitle = "Congratulations!";
                  messageBody = "you are promoted!";
                  messageTimer = 50;
               }
            }
         }

         if (unitIndex == playerIndex) {
            killCount += 2;
         }

         // Death debris: six blood effects for infantry, six smoke puffs at the projectile's
         // position for vehicles.
         if (units[unitIndex].type >= marineType) {
            for(loopCounter = 0; loopCounter < 6; ++loopCounter) {
               spawnEffect(4, units[unitIndex].posX, units[unitIndex].posY, randomInt() % 8 - 4, -4 - randomInt() % 4, 2, 6 + randomInt() % 6, 1, 14, 3, 3);
            }
         } else {
            for(loopCounter = 0; loopCounter < 6; ++loopCounter) {
               spawnEffect(0, projectiles[projectileIdx].posX + randomInt() % 8 - 4, projectiles[projectileIdx].posY + randomInt() % 8 - 4, randomInt() % 8 - 4, -2 - randomInt() % 10, 2, 10 + randomInt() % 2, 1, 16, 9, 1);
            }
         }

         units[unitIndex].life = 0;
         this.game.soundPlayer.update();
         if (units[unitIndex].side == viperType) {
            messageTitle = "One of your men";
            messageBody = "has been killed!";
            messageTimer = 50;
         }
      }

      // Any hit, fatal or not, also spawns one blood effect for infantry or three sparks at the
      // projectile's position for vehicles.
      if (units[unitIndex].type > audiType) {
         for(loopCounter = 0; loopCounter < 1; ++loopCounter) {
            spawnEffect(4, units[unitIndex].posX, units[unitIndex].posY, randomInt() % 8 - 4, -4 - randomInt() % 4, 2, 6 + randomInt() % 6, 1, 14, 3, 3);
         }
      } else {
         for(loopCounter = 0; loopCounter < 3; ++loopCounter) {
            spawnEffect(3, projectiles[projectileIdx].posX, projectiles[projectileIdx].posY, randomInt() % 8 - 4, -4 - randomInt() % 4, 2, 6 + randomInt() % 6, 1, 16, 1, 30);
         }
      }

      // Below 20 life a player vehicle ejects its driver, who gets the life stored when boarding.
      if (unitIndex == playerIndex && units[unitIndex].life < 20 && units[unitIndex].type != marineType) {
         enterOrExitVehicle(playerIndex);
      }

      // Short-circuit order means selectNextFriend runs only for a dead player, and it moves control
      // to a nearby friend if there is one. Screen 2 is reached only when no friend is found and
      // the dead unit was a marine.
      if (unitIndex == playerIndex && units[unitIndex].life <= 0 && this.selectNextFriend() == 0 && units[unitIndex].life <= 0 && units[unitIndex].type == marineType) {
         this.game.switchScreen(2);
      }

   }

   /**
    * Advances every live projectile and effect one frame. Effects (types below 10) only move and
    * expire; shot types 10..23 are also hit-tested and, on a hit, a solid tile or running out of
    * life, burst into effects and free their slot. Effects spawned here take the lowest free slot,
    * so one placed after the current slot is moved in this same pass.
    */
   void updateProjectiles(Graphics graphics) {
      Bounds bounds = new Bounds();

      for(byte slot = 0; slot < projectileSlots; ++slot) {
         if (projectiles[slot].life != 0) {
            // Marine shots, enemy bone shots and both viper shell types leave a short flame trail
            // each frame.
            if (projectiles[slot].type == projectileBase + marineType || projectiles[slot].type == enemyProjectileBase + boneType) {
               this.spawnEffect(7, projectiles[slot].posX + this.randomInt() % 2, projectiles[slot].posY + this.randomInt() % 2, 0, 0, 0, 4, 0, 0, 4, 1);
            }

            if (projectiles[slot].type == projectileBase + viperType || projectiles[slot].type == enemyProjectileBase + viperType) {
               this.spawnEffect(7, projectiles[slot].posX + this.randomInt() % 2, projectiles[slot].posY + this.randomInt() % 2, 0, 0, 0, 4, 0, 0, 4, 1);
            }

            // life counts down before the move; at 0 the slot is free for allocateProjectile.
            projectiles[slot].life--;
            int previousX = projectiles[slot].posX;
            int previousY = projectiles[slot].posY;
            // Projectile slot numbers are passed as unitIndex, so moveUnit compares them with
            // slowedIndex too.
            this.moveUnit(projectiles[slot], (byte)1, (byte)1, slot);
            if (projectiles[slot].animFrame >= projectiles[slot].frames * projectiles[slot].frameDelay) {
               projectiles[slot].animFrame = 0;
            }

            bounds.width = projectiles[slot].width;
            bounds.height = projectiles[slot].height;
            // The hit box is built from the position before this frame's move, offset by half the
            // size, so hit tests trail the drawn shot by one frame. Like moveUnit, it keeps x off
            // the last column, since a shell fired at the right edge spawns beyond it.
            bounds.left = Math.min(previousX, (mapWidth - 1) * tileSize) + projectiles[slot].width / 2;
            bounds.top = previousY + projectiles[slot].height / 2;
            // Only shot types 10..23 are hit-tested; effects move on to the next slot.
            if (projectiles[slot].type >= projectileBase && projectiles[slot].type <= enemyProjectileBase + boneType) {
               byte hit = this.checkProjectileHit(bounds, slot);
               // A shot that hits or expires bursts: viper shells add three smoke puffs and six
               // flames, every shot adds three sparks, and marine or enemy bone shots add one more
               // smoke puff.
               if (hit != 0 || projectiles[slot].life == 0) {
                  projectiles[slot].life = 1;
                  if (projectiles[slot].type == projectileBase + viperType || projectiles[slot].type == enemyProjectileBase + viperType) {
                     for(int piece = 0; piece < 3; ++piece) {
                        this.spawnEffect(0, projectiles[slot].posX + this.randomInt() % 4 - 2, projectiles[slot].posY + 4 + this.randomInt() % 4, this.randomInt() % 4 - 3, -6 - this.randomInt() % 6, 2, 6 + this.randomInt() % 4, 1, 16, 9, 1);
                     }

                     for(int piece = 0; piece < 6; ++piece) {
                        this.spawnEffect(7, projectiles[slot].posX + this.randomInt() % 4 - 2, projectiles[slot].posY + 4 + this.randomInt() % 4, this.randomInt() % 4 - 3, -6 - this.randomInt() % 6, 2, 10 + this.randomInt() % 4, 1, 16, 4, 3);
                     }
                  }

                  for(int piece = 0; piece < 3; ++piece) {
                     this.spawnEffect(3, projectiles[slot].posX, projectiles[slot].posY, this.randomInt() % 8 - 4, -4 - this.randomInt() % 4, 2, 6 + this.randomInt() % 6, 1, 16, 0, 30);
                  }

                  if (projectiles[slot].type == projectileBase + marineType || projectiles[slot].type == enemyProjectileBase + boneType) {
                     this.spawnEffect(0, projectiles[slot].posX + this.randomInt() % 4 - 2, projectiles[slot].posY + this.randomInt() % 4 - 2, 0, -1, -1, 6 + this.randomInt() % 4, 1, 3, 9, 1);
                  }

                  projectiles[slot].life = 0;
               }

               if (hit == 2) {
                  projectiles[slot].life = 0;
               }
            }
         }
      }
   }

   /**
    * Draws every live projectile and effect centred on its world position shifted by the clamped
    * camera; ones left of or above the screen are skipped. The image is
    * effectImages[type][animFrame / frameDelay], so a spark with frameDelay 30 shows frame 0.
    */
   void renderProjectiles(Graphics graphics) {
      for(byte slot = 0; slot < projectileSlots; ++slot) {
         if (projectiles[slot].life > 0) {
            int worldX = projectiles[slot].posX;
            int worldY = projectiles[slot].posY;
            int cameraX = this.clampToViewX(units[cameraTarget].posX);
            int cameraY = this.clampToViewY(units[cameraTarget].posY);
            // Half the view in whole tiles times tileSize, the same origin renderMap uses, so
            // sprites line up with tiles.
            int screenX = worldX - cameraX + viewWidth / tileSize / 2 * tileSize;
            int screenY = worldY - cameraY + viewHeight / tileSize / 2 * tileSize;
            if (screenX > 0 && screenY > 0 && projectiles[slot].life > 0) {
               this.drawImage(graphics, effectImages[projectiles[slot].type][projectiles[slot].animFrame / projectiles[slot].frameDelay], screenX, screenY, 3);
            }
         }
      }

   }

   // radar blips for off-screen units and occupied vehicles on screen
   void renderMarkers(Graphics graphics) {
      // Runs from the last slot down on the shared loopCounter.
      loopCounter = unitSlots - 1;

      while(loopCounter >= 0) {
         if (units[loopCounter].life > 0) {
            int worldX = units[loopCounter].posX;
            int worldY = units[loopCounter].posY;
            int cameraX = this.clampToViewX(units[cameraTarget].posX);
            int cameraY = this.clampToViewY(units[cameraTarget].posY);
            int screenX = worldX - cameraX + viewWidth / tileSize / 2 * tileSize;
            int screenY = worldY - cameraY + viewHeight / tileSize / 2 * tileSize;
            // A unit gets a blip when it is off any edge, with the bottom 12 px counted as off, or
            // when it is an on-screen crewed vehicle.
            if (screenX < 0 || screenY < 0 || screenX > viewWidth || screenY > viewHeight - 12 || screenX > 0 && screenY > 0 && screenX < viewWidth && screenY < viewHeight && units[loopCounter].type < marineType && units[loopCounter].crew > 0) {
               // Off-screen blips are pinned 4 px inside the left, right and top edges and 20 px
               // above the bottom; a unit in the bottom 12 px band keeps its position.
               if (screenX < 0) {
                  screenX = 4;
               }

               if (screenX > viewWidth) {
                  screenX = viewWidth - 4;
               }

               if (screenY < 0) {
                  screenY = 4;
               }

               if (screenY > viewHeight) {
                  screenY = viewHeight - 12 - 8;
               }

               if (units[loopCounter].type < marineType) {
                  screenX += 9;
                  screenY -= 3;
               }

               // Enemy-side units (side 1) get image index 0, every other side index 1.
               if (units[loopCounter].side == audiType) {
                  this.drawImage(graphics, effectImages[5][0], screenX, screenY, 3);
               } else {
                  this.drawImage(graphics, effectImages[5][1], screenX, screenY, 3);
               }
            }
         }

         --loopCounter;
      }

   }

   /**
    * Sorts drawOrder by depth, then draws every live unit that overlaps the screen in that order,
    * back to front, with its rank stripes. It also recounts enemyCount as the visible live units
    * not on side viperType.
    */
   void renderUnits(Graphics graphics) {
      int swapped = 1;
      int sortStart = 0;
      enemyCount = 0;

      // sort the draw order by ground depth
      while(swapped != 0) {
         swapped = 0;

         for(int order = sortStart; order < unitSlots - 1; ++order) {
            // Depth is posY - altitude, so a hopping unit sorts as if it stood higher on the
            // screen.
            if (units[drawOrder[order]].posY - units[drawOrder[order]].altitude > units[drawOrder[order + 1]].posY - units[drawOrder[order + 1]].altitude) {
               byte swap = drawOrder[order];
               drawOrder[order] = drawOrder[order + 1];
               drawOrder[order + 1] = swap;
               // The next pass starts just before this pass's first swap.
               if (swapped == 0) {
                  sortStart = Math.max(order - 1, 0);
               }
               swapped = 1;
            }
         }
      }

      for(byte order = 0; order < unitSlots; ++order) {
         if (units[drawOrder[order]].life > 0) {
            int worldX = units[drawOrder[order]].posX;
            int worldY = units[drawOrder[order]].posY;
            int cameraX = this.clampToViewX(units[cameraTarget].posX);
            int cameraY = this.clampToViewY(units[cameraTarget].posY);
            // x is centred on posX and y bottom-aligned on posY: a 10 by 10 marine at world x 200,
            // with the camera at x 200 and a 176 px view, starts at screen x 80 - 5 = 75.
            int screenX = worldX - cameraX + viewWidth / tileSize / 2 * tileSize - units[drawOrder[order]].width / 2;
            int screenY = worldY - cameraY + viewHeight / tileSize / 2 * tileSize - units[drawOrder[order]].height;
            // The cull margins of 48 and 32 px keep sprites that start left of or above the screen
            // but still reach into it.
            if (screenX > -48 && screenY > -32 && screenX < viewWidth && screenY < viewHeight) {
               int frameVariant;
               if (units[drawOrder[order]].cooldown > 0) {
                  frameVariant = 1;
               } else if (units[drawOrder[order]].hitFlash > 0 && units[drawOrder[order]].animFrame / units[drawOrder[order]].frameDelay != 0) {
                  frameVariant = 2;
               } else {
                  frameVariant = 0;
               }

               frameVariant = 1;
               // The four unit types skip this block; any other type gets a per-direction offset.
               if (units[drawOrder[order]].type != marineType && units[drawOrder[order]].type != boneType && units[drawOrder[order]].type != audiType && units[drawOrder[order]].type != viperType) {
                  screenY += 18;
                  switch (units[drawOrder[order]].heading / units[drawOrder[order]].headingScale) {
                     case 0:
                        screenX += 14;
                        screenY -= 12;
                        break;
                     case 1:
                        screenX += 7;
                        screenY -= 8;
                        break;
                     case 2:
                        screenX += 8;
                        screenY -= 4;
                        break;
                     case 3:
                        screenX += 8;
                        screenY -= 8;
                        break;
                     case 4:
                        screenX += 16;
                        screenY -= 6;
                        break;
                     case 5:
                        screenX += 4;
                        screenY -= 8;
                        break;
                     case 6:
                        screenX += 2;
                        screenY -= 4;
                        break;
                     case 7:
                        screenX += 2;
                        screenY -= 8;
                        break;
                     default:
                        break;
                  }
               }

               // The player's infantry gets the ground marker, drawn 18 px below the sprite's top
               // and raised by altitude.
               if (drawOrder[order] == playerIndex && (units[drawOrder[order]].type == marineType || units[drawOrder[order]].type == boneType)) {
                  this.drawImage(graphics, effectImages[8][0], screenX, screenY + 8 - units[drawOrder[order]].altitude + 10, 20);
               }

               if (units[drawOrder[order]].type == marineType) {
                  int imageRow = units[drawOrder[order]].type;
                  // On the fourth level (currentLevel 3) marines are drawn with the next row, the
                  // bone images.
                  if (currentLevel == 3) {
                     imageRow = units[drawOrder[order]].type + 1;
                  }

                  // The frame is direction plus animation step. For heading 15 with headingScale 2
                  // that is 7, plus animFrame 3 / frameDelay 2 = 1, which gives index 8. This is why
                  // every unit row fills slot 8.
                  this.drawImage(graphics, unitImages[imageRow][units[drawOrder[order]].heading / units[drawOrder[order]].headingScale + units[drawOrder[order]].animFrame / units[drawOrder[order]].frameDelay], screenX, screenY - units[drawOrder[order]].altitude, 20);
               } else if (units[drawOrder[order]].type == boneType) {
                  this.drawImage(graphics, unitImages[units[drawOrder[order]].type][units[drawOrder[order]].heading / units[drawOrder[order]].headingScale + units[drawOrder[order]].animFrame / units[drawOrder[order]].frameDelay], screenX, screenY - units[drawOrder[order]].altitude, 20);
               } else if (units[drawOrder[order]].type == audiType) {
                  // Vehicle images are shifted by fixed pixel amounts from the box corner;
                  // altitude lifts every sprite.
                  this.drawImage(graphics, unitImages[units[drawOrder[order]].type][units[drawOrder[order]].heading / units[drawOrder[order]].headingScale + units[drawOrder[order]].animFrame / units[drawOrder[order]].frameDelay], screenX + 13, screenY + 4 - units[drawOrder[order]].altitude + 5, 20);
               } else {
                  this.drawImage(graphics, unitImages[units[drawOrder[order]].type][units[drawOrder[order]].heading / units[drawOrder[order]].headingScale + units[drawOrder[order]].animFrame / units[drawOrder[order]].frameDelay], screenX + 10, screenY + 5 - units[drawOrder[order]].altitude, 20);
               }

               // rank stripes
               for(int stripe = 0; stripe < units[drawOrder[order]].state / 2; ++stripe) {
                  // One stripe per two ranks, 2 px apart: rank 5 draws 2 stripes, and the top rank
                  // of 15 draws 7.
                  this.drawImage(graphics, effectImages[2][0], screenX, screenY - units[drawOrder[order]].altitude + stripe * 2, 20);
               }

               // Only units that passed the screen test are counted, so an enemy off screen does
               // not let AI units fire.
               if (units[drawOrder[order]].side != viperType) {
                  enemyCount++;
               }
            }
         }
      }

   }

   /**
    * Returns 1 and writes newType only when the tile holds expectedType, so a pickup happens once.
    */
   int replaceTileIfMatch(int tileX, int tileY, int expectedType, int newType) {
      if (this.tiles[tileX][tileY] == expectedType) {
         this.tiles[tileX][tileY] = (byte)newType;
         return 1;
      } else {
         return 0;
      }
   }

   int tryPickupMedikit(byte unitIndex, int tileX, int tileY) {
      // Tile 104 is the medikit; it becomes ground tile 1 when taken, so it cannot be picked up
      // twice.
      if (this.replaceTileIfMatch(tileX, tileY, 104, 1) == 1) {
         // This heals 40, 50 or 60, capped so life ends at 120 or less. At 90 life a 50 heal
         // becomes 30, and the message shows 30.
         int healing = 40 + this.randomInt() % 3 * 10;
         if (this.units[unitIndex].life + healing > 120) {
            healing = 120 - this.units[unitIndex].life;
         }

         this.units[unitIndex].life += (byte)healing;
         this.messageTitle = "You have found";
         this.messageBody = "a +" + healing + " medikit!";
         this.messageTimer = 50;
         return 1;
      } else {
         return 0;
      }
   }

   /**
    * Checks for a medikit under the centre of the player's box; it returns 0 whatever was picked
    * up.
    */
   byte checkPlayerTile(Bounds bounds, byte unitIndex) {
      if (unitIndex == playerIndex) {
         // Centre pixel to tile: a 10 by 10 box at (100, 50) has centre (105, 55), which is tile
         // (6, 3).
         int centerColumn = (bounds.left + bounds.width / 2) / tileSize;
         int centerRow = (bounds.top + bounds.height / 2) / tileSize;
         this.tryPickupMedikit(unitIndex, centerColumn, centerRow);
      }

      return 0;
   }

   /**
    * Hit-tests one shot against every live unit and then the map. Returns 2 when it damaged a unit
    * of the other side or touched a solid tile, 0 otherwise; only the first hit unit in slot order
    * takes damage.
    */
   byte checkProjectileHit(Bounds bounds, byte projectileIndex) {
      for(int target = 0; target < unitSlots; ++target) {
         // A hit needs one of the shot box's four corners strictly inside the target box
         // posX..posX + width, posY..posY + height; a corner exactly on an edge misses, and a shot
         // larger than the target that surrounds it without a corner inside also misses. A unit of
         // the shooter's own side is passed over and the search goes on.
         if (units[target].life > 0 && (bounds.left < units[target].posX + units[target].width && bounds.top < units[target].posY + units[target].height && bounds.top > units[target].posY && bounds.left > units[target].posX || bounds.left + bounds.width < units[target].posX + units[target].width && bounds.top < units[target].posY + units[target].height && bounds.top > units[target].posY && bounds.left + bounds.width > units[target].posX || bounds.left < units[target].posX + units[target].width && bounds.top + bounds.height < units[target].posY + units[target].height && bounds.top + bounds.height > units[target].posY && bounds.left > units[target].posX || bounds.left + bounds.width < units[target].posX + units[target].width && bounds.top + bounds.height < units[target].posY + units[target].height && bounds.top + bounds.height > units[target].posY && bounds.left + bounds.width > units[target].posX)) {
            // Enemy-side targets take only types 10..13 and player-side targets only 20..23, so
            // shots never hurt their own side.
            if (units[target].side == audiType && projectiles[projectileIndex].type >= projectileBase && projectiles[projectileIndex].type <= projectileBase + boneType) {
               this.damageUnit((byte)target, projectiles[projectileIndex].damage, 1, projectileIndex);
               // Each hit makes the target more aggressive, since aggression drives its steering
               // and firing chances.
               units[target].aggression += (byte)(1 + randomInt() % 2);
               return 2;
            }

            if (units[target].side == viperType && projectiles[projectileIndex].type >= enemyProjectileBase && projectiles[projectileIndex].type <= enemyProjectileBase + boneType) {
               this.damageUnit((byte)target, projectiles[projectileIndex].damage, 1, projectileIndex);
               return 2;
            }
         }
      }

      // Mode 1 lets probeTile flatten wire; a solid tile also returns 2.
      return (byte)(this.probeTile(bounds, projectileIndex, 1) != 0 ? 2 : 0);
   }

   /**
    * Contact test between the player's marine and enemy-side units, with inclusive edges and each
    * target box shifted 5 px left and up. Returns the first touched unit's slot plus 1, or 0 when
    * nothing touches.
    */
   byte checkUnitCollision(Bounds bounds, byte unitIndex) {
      int margin = 5;

      for(int other = 0; other < unitSlots; ++other) {
         if (other != unitIndex && units[other].life > 0 && units[other].side == audiType && (bounds.left <= units[other].posX + units[other].width - margin && bounds.top <= units[other].posY + units[other].height - margin && bounds.top >= units[other].posY - margin && bounds.left >= units[other].posX - margin || bounds.left + bounds.width <= units[other].posX + units[other].width - margin && bounds.top <= units[other].posY + units[other].height - margin && bounds.top >= units[other].posY - margin && bounds.left + bounds.width >= units[other].posX - margin || bounds.left <= units[other].posX + units[other].width - margin && bounds.top + bounds.height <= units[other].posY + units[other].height - margin && bounds.top + bounds.height >= units[other].posY - margin && bounds.left >= units[other].posX - margin || bounds.left + bounds.width <= units[other].posX + units[other].width - margin && bounds.top + bounds.height <= units[other].posY + units[other].height - margin && bounds.top + bounds.height >= units[other].posY - margin && bounds.left + bounds.width >= units[other].posX - margin)) {
            // Contact damages the player with chance (rank + 1) / 10, certain from rank 9, and
            // only if the other unit's damage is nonzero.
            if (units[other].damage != 0 && units[other].state >= this.randomInt() % 10) {
               this.damageUnit(unitIndex, units[other].damage, 0, (byte)0);
            }

            // Returned even when no damage was dealt; adding 1 keeps slot 0 apart from the 0 that
            // means no contact.
            return (byte)(other + 1);
         }
      }

      return 0;
   }

   // returns the solid tile under one of the four corners, or 0
   byte probeTile(Bounds bounds, byte spriteIndex, int mode) {
      // Samples four corners: the left and top edges, and points 4 px in from the right and bottom
      // edges.
      int inset = 4;
      int hitX = 0;
      int hitY = 0;

      // A tile blocks when its value is 20..79, 12 or 17, so tiles such as 0..11, 13..16, 18, 19
      // and the medikit 104 can be crossed.
      if ((tiles[bounds.left / tileSize][bounds.top / tileSize] > 19 && tiles[bounds.left / tileSize][bounds.top / tileSize] < 80) || tiles[bounds.left / tileSize][bounds.top / tileSize] == 12 || tiles[bounds.left / tileSize][bounds.top / tileSize] == 17) {
         hitX = bounds.left;
         hitY = bounds.top;
      }

      if ((tiles[(bounds.left + (bounds.width - inset)) / tileSize][bounds.top / tileSize] > 19 && tiles[(bounds.left + (bounds.width - inset)) / tileSize][bounds.top / tileSize] < 80) || tiles[(bounds.left + (bounds.width - inset)) / tileSize][bounds.top / tileSize] == 12 || tiles[(bounds.left + (bounds.width - inset)) / tileSize][bounds.top / tileSize] == 17) {
         hitX = bounds.left + (bounds.width - inset);
         hitY = bounds.top;
      }

      if ((tiles[bounds.left / tileSize][(bounds.top + (bounds.height - inset)) / tileSize] > 19 && tiles[bounds.left / tileSize][(bounds.top + (bounds.height - inset)) / tileSize] < 80) || tiles[bounds.left / tileSize][(bounds.top + (bounds.height - inset)) / tileSize] == 12 || tiles[bounds.left / tileSize][(bounds.top + (bounds.height - inset)) / tileSize] == 17) {
         hitX = bounds.left;
         hitY = bounds.top + (bounds.height - inset);
      }

      if ((tiles[(bounds.left + (bounds.width - inset)) / tileSize][(bounds.top + (bounds.height - inset)) / tileSize] > 19 && tiles[(bounds.left + (bounds.width - inset)) / tileSize][(bounds.top + (bounds.height - inset)) / tileSize] < 80) || tiles[(bounds.left + (bounds.width - inset)) / tileSize][(bounds.top + (bounds.height - inset)) / tileSize] == 12 || tiles[(bounds.left + (bounds.width - inset)) / tileSize][(bounds.top + (bounds.height - inset)) / tileSize] == 17) {
         hitX = bounds.left + (bounds.width - inset);
         hitY = bounds.top + (bounds.height - inset);
      }

      // When several corners block, the last one tested wins, so bottom-right has the highest
      // priority.
      if (hitX == 0 && hitY == 0) {
         return 0;
      } else {
         // viper shells flatten barbed wire
         if (mode == 1 && projectiles[spriteIndex].type == projectileBase + viperType && (tiles[hitX / tileSize][hitY / tileSize] == 31 || tiles[hitX / tileSize][hitY / tileSize] == 32)) {
            // Only the player side's shells (type 10) do this, not enemy type 20 shells. The tile
            // becomes 5, and since that is nonzero the shell is still stopped.
            tiles[hitX / tileSize][hitY / tileSize] = 5;
         }

         return tiles[hitX / tileSize][hitY / tileSize];
      }
   }

   /**
    * Claims the lowest free slot in the shared pool and resets it to a moving sprite: life 20, 8
    * by 8, heading on the 0..7 scale, throttle 1 and maxSpeed equal to acceleration. Returns the
    * slot, or projectileSlots when all 64 are busy; callers overwrite the fields that differ.
    */
   int allocateProjectile(int posX, int posY, int heading, byte type, byte acceleration) {
      for(int slot = 0; slot < projectileSlots; ++slot) {
         if (projectiles[slot].life == 0) {
            projectiles[slot].life = 20;
            projectiles[slot].width = 8;
            projectiles[slot].height = 8;
            projectiles[slot].posX = posX;
            projectiles[slot].posY = posY;
            projectiles[slot].animFrame = 0;
            projectiles[slot].velocityX = 0;
            projectiles[slot].velocityY = 0;
            projectiles[slot].type = type;
            projectiles[slot].heading = (byte)heading;
            // headingScale 1 makes the direction equal heading (0..7) directly, unlike units,
            // whose heading 0..15 is halved.
            projectiles[slot].headingScale = 1;
            projectiles[slot].acceleration = acceleration;
            projectiles[slot].maxSpeed = acceleration;
            projectiles[slot].throttle = 1;
            projectiles[slot].damage = 1;
            projectiles[slot].friction = 0;
            projectiles[slot].frames = 0;
            projectiles[slot].frameDelay = 1;
            projectiles[slot].cooldown = 0;
            projectiles[slot].hitFlash = 0;
            return slot;
         }
      }

      return this.projectileSlots;
   }

   /**
    * Draws the HUD over the view: player life with a one-pixel drop shadow, a unit-type icon, the
    * level clock, the HUD badge and the score.
    */
   void drawHud(Graphics g) {
      byte speed;
      if (Math.abs(units[playerIndex].velocityX) > Math.abs(units[playerIndex].velocityY)) {
         speed = (byte)Math.abs(units[playerIndex].velocityX);
      } else {
         speed = (byte)Math.abs(units[playerIndex].velocityY);
      }

      g.setColor(0);
      this.game.font.stringWidth("" + units[playerIndex].life);
      g.drawString("" + units[playerIndex].life, this.viewWidth / 2 + 18, this.viewHeight - 11 - 15, 20);
      g.setColor(16746632);
      g.drawString("" + units[playerIndex].life, this.viewWidth / 2 + 18 + 1, this.viewHeight - 11 - 1 - 15, 20);
      if (units[playerIndex].type == marineType) {
         this.drawImage(g, this.tileImages[102], this.viewWidth / 2 + 8, this.viewHeight - 8 - 15, 3);
      } else {
         this.drawImage(g, this.effectImages[2][2], this.viewWidth / 2 + 8, this.viewHeight - 8 - 15, 3);
      }

      g.setColor(0);
      // 600 ticks make a minute and 10 a second: 1234 ticks give 2 minutes and (1234 - 1200) / 10
      // = 3 seconds, shown as 2:03.
      int minutes = this.game.elapsedTicks / 600;
      int seconds = (this.game.elapsedTicks - minutes * 600) / 10;
      if (seconds < 10) {
         g.drawString(minutes + ":0" + seconds, 16, this.viewHeight - 11 - 15, 20);
         g.setColor(11184810);
         g.drawString(minutes + ":0" + seconds, 17, this.viewHeight - 11 - 1 - 15, 20);
      } else {
         g.drawString(minutes + ":" + seconds, 16, this.viewHeight - 11 - 15, 20);
         g.setColor(11184810);
         g.drawString(minutes + ":" + seconds, 17, this.viewHeight - 11 - 1 - 15, 20);
      }

      this.drawImage(g, this.effectImages[2][1], 8, this.viewHeight - 7 - 15, 3);
      g.setColor(0);
      g.drawString(this.score + "", this.viewWidth / 2 - 5 + 1, 3, 20);
      // The changed-score colour lasts exactly one frame, because lastScore is set below on every
      // call.
      if (this.lastScore != this.score) {
         g.setColor(16776960);
      } else {
         g.setColor(16777215);
      }

      g.drawString(this.score + "", this.viewWidth / 2 - 5, 2, 20);
      this.lastScore = this.score;
   }
}
