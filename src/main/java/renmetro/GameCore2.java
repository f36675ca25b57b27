/*
 * Holds one game session and its menus in a single object. The constructor allocates the fixed
 * pools and reads the saved records. A loading step in renderMenu later reads the packed images
 * from one stream, in a fixed order. Each call of render runs either renderGame or renderMenu.
 * renderGame applies input to the player, moves actors and shots, resolves hits and tile triggers,
 * then draws map layers, sprites and the HUD. updateStateMachine, throttled to one step per 300
 * ms, moves between screens and starts levels through startLevel. Three pieces of shared state tie
 * the methods together: static key flags read by updatePlayer and moveMenuCursor, the playerIndex
 * and cameraTarget pair, and a tile grid that play itself rewrites.
 */
package renmetro;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runs one play session and the menus around it: the tile map, a pool of 120 actors, a pool of 80
 * projectile slots that also holds visual effects and map pickups, the camera, the HUD and the
 * menu state machine. Several Sprite fields are used for other things than their names say, so go
 * by the code. lift is the height above the ground, drawn as an upward offset, and life is an
 * actor's hit points or a projectile's frames left; 0 marks a free slot. cooldown is the facing,
 * and frames holds six inventory slots of item id plus a stored byte.
 */
final class GameCore2 {

    /**
     * Advanced once per render call, in menus as well as in play. Many periodic rules read its
     * remainder: friction acts on even frames, trails shift every second or third frame, tile 58
     * bursts when (frameCounter + col + row) % 20 is 0, and switch tiles react on frames divisible
     * by 10.
     */
    int frameCounter;
    /**
     * Indexed [column][row], that is tiles[x][y], and sized mapWidth by mapHeight by loadMap.
     * triggerTile, drawMap and checkTileCollision all rewrite entries during play, so the grid is
     * live level state rather than a copy of the file.
     */
    private short[][] tiles;
    /**
     * Maps a tile id to a column of mapStrip and is filled by loadSpriteTables. Ids with no entry
     * stay 0 and draw strip column 0. Its 142 entries cover ids 0 to 141.
     */
    public short[] tileFrameIndex;
    /**
     * One horizontal strip of 16-px tiles. drawMap shows column n by drawing the whole strip
     * shifted left by n * tileSize under a clip one tile in size.
     */
    public Image mapStrip;
    /**
     * Indexed by item id minus 80, so pickup ids 90-98 use entries 10-18. Entry 0 is drawn as the
     * body of a kind-9 actor.
     */
    public Image[] itemIcons;
    /**
     * Bodies for actors, indexed [kind][frame] and filled in pak order by loadSpriteTables.
     * drawActors picks the frame from the facing and the animation tick posX.
     */
    public Image[][] spriteFrames;
    /**
     * Images for effects, shots and shadows, indexed [kind][frame]. Several slots share one Image,
     * so some animations play forwards and then back without extra images.
     */
    public Image[][] effectFrames;
    public Image legalImage;
    public Image titleHeading;
    public Image menuCursor;
    public GameCore app;
    /**
     * Set by the constructor to the newest instance.
     */
    public static GameCore2 instance;

    /**
     * Read as a signed byte from the map header. The initial 1 lets the constructor allocate a 1 x
     * 1 grid before any map is loaded.
     */
    static byte mapHeight = 1;

    static byte mapWidth = 1;

    /**
     * Ping-pong counter for the blinking bars. drawMap moves it one step per call between 0 and
     * 13, and renderGame calls drawMap twice per frame.
     */
    static int swayOffset = 0;
    static int swayDirection = 0;
    /**
     * Six recent positions per actor, step 0 being the newest: [id][step][0], [1] and [2] hold x,
     * y and a sideways flag. Only kind-0 actors draw a tail from them.
     */
    public int[][][] creatureTrails;
    /**
     * Six recent points per projectile slot. spawnProjectile resets them to the spawn point and
     * drawProjectileTails shifts them.
     */
    public int[][][] projectileTrails;
    /**
     * Copy of the player's six inventory slots, carried from one level to the next by
     * saveInventory and restoreInventory.
     */
    public byte[][] savedInventory;
    /**
     * World pixel shown at the screen's top-left corner; toScreenX and toScreenY subtract it.
     */
    int cameraX;
    int cameraY;
    /**
     * Forty drops of two ints, shared by both rain routines with swapped meaning. drawRainLeft
     * treats [0] as y and [1] as an x that grows; drawRainDown treats [0] as x and [1] as a y that
     * grows. A drop whose [1] is 0 or past the edge is idle.
     */
    public int[][] rainDrops;
    /**
     * Count of live on-screen actors whose side (startKind) is not 0, rebuilt in drawActors.
     * steerCreature reads it during the next frame's update, because updates run before drawing.
     */
    byte nearbyEnemies = 0;

    /**
     * tileSize must equal 1 << tileShift, and drawMap also tests the screen size against a literal
     * 16, so all three must change together.
     */
    static byte tileSize = 16;

    static int tileShift = 4;
    /**
     * Inventory slot 0-5 used for firing, dropping items and the HUD strip.
     */
    static byte selectedSlot;
    /**
     * Index of the actor the keys steer. spawnMapCreatures makes it slot 0, and transformActor
     * moves it when the player boards or leaves a host. cameraTarget is always set to the same
     * value.
     */
    static byte playerIndex = 0;
    static byte cameraTarget;
    /**
     * Permutation of actor indices sorted by ground line in drawActors. It keeps its order between
     * frames, so the bubble sort usually needs few passes.
     */
    byte[] updateOrder;
    Sprite[] actors = new Sprite[120];

    /**
     * Kinds below 10 are effects, 10-28 are shots, and 90-98 are pickups. A slot is free when
     * life is 0.
     */
    Sprite[] projectiles = new Sprite[80];
    /**
     * Level index offered by the main menu's continue entry. It is set after each cleared level
     * and reset to 0 by the ending screen.
     */
    static int savedLevel;
    /**
     * Level number, counted from 0. startLevel loads /maps/level<levelIndex + 1>.MAP, and enemy
     * life, rank and aggression all grow with it.
     */
    static int levelIndex;
    /**
     * Score drawn on the previous HUD frame. When the two differ, the score is drawn yellow for
     * that frame.
     */
    static int lastScoreShown;
    /**
     * score feeds the best score per difficulty, while kills and shots appear only on the level
     * stats screen.
     */
    static int score;
    static int kills;
    static int shots;
    /**
     * Held direction and action flags. startLevel clears all of them. The Third and Fourth groups,
     * keyFivePressed and the two Queued flags are also cleared at the end of every updatePlayer,
     * so they count for one frame each.
     */
    static boolean keyUp;
    static boolean keyDown;
    static boolean keyLeft;
    static boolean keyRight;
    static boolean keyUpAlt;
    static boolean keyLeftAlt;
    static boolean keyFiveHeld;
    static boolean keyRightAlt;
    static boolean keyDownAlt;
    static boolean useItem;
    static boolean actionKey;
    static boolean walkHeld;
    static boolean fireKey;
    static boolean menuBackPressed;
    static boolean keyUpThird;
    static boolean keyDownThird;
    static boolean keyLeftThird;
    static boolean keyRightThird;
    static boolean firePressed;
    static boolean keyReleased;
    static boolean keyUpFourth;
    static boolean keyLeftFourth;
    static boolean keyFivePressed;
    static boolean keyRightFourth;
    static boolean keyDownFourth;
    static boolean useItemQueued;
    static boolean actionQueued;
    /**
     * Shared loop counter used by several methods. A loop over it must not call another method
     * that also uses it; the shown callers keep to that rule.
     */
    static int loopIndex;
    /**
     * Canvas size, read once in the constructor. halfWidth and halfHeight are its integer halves.
     */
    static int screenWidth;

    static int screenHeight;

    static int halfWidth;

    static int halfHeight;

    /**
     * Two-line caption drawn in the HUD panel while captionTimer counts down from 50 to 0.
     */
    public String captionLine1;

    public String captionLine2;

    public int captionTimer;

    /**
     * True when the sorted pak resource was found. Its index entries lack the 26 extra bytes that
     * the unsorted pak has before each size.
     */
    boolean sortedPakFound = false;
    /**
     * Scratch buffer of 2048 bytes; every packed image must fit in it.
     */
    byte[] readBuffer;
    DataInputStream pakStream;
    /**
     * Byte length of each packed image, in stream order, despite the field's name. readPakImage
     * consumes them starting at pakIndex.
     */
    short[] pakOffsets;
    /**
     * Next pak entry to read. It is reset to 0 after openPakIndex has read the index.
     */
    short pakIndex = 0;
    short pakCount = 0;
    int textStyle = 0;
    int shadowColor = 0x444444;
    int highlightColor = 0xdddddd;
    int whiteColor = 0xffffff;

    /**
     * Cursor into the current menu, counted from 1; moveMenuCursor wraps it.
     */
    public int menuSelection = 1;

    /**
     * Screen shown while gameMode is not wwMain.initialState. renderMenu draws 1 pause, 2 game
     * over or ending, 4 main menu, 5 briefing, 8 help, 9 high scores, 11 level stats, 12 credits,
     * 13 logo and 15 options. State 0 is the step after loading finishes. The game starts at 13.
     */
    public int screenState = 13;

    byte stateDelay;

    public static int musicOn = 1;

    /**
     * Ranges 1 to 3. It multiplies most enemy life and aggression, and shrinks the range of the
     * attack roll in steerCreature.
     */
    public static int difficulty = 1;

    /**
     * Menu counter wrapping between 0 and 40. Prompts are drawn only above 20, which makes them
     * blink.
     */
    public static int blinkTimer;

    public static int effectsOn = 1;

    public static byte captionsOn = 1;
    /**
     * 1 when the level was started from the continue entry; it is cleared once the level has
     * started.
     */
    int isContinue = 0;
    /**
     * Loading countdown. State 12 sets it to 2, renderMenu increments it on each frame while it is
     * above 1, and once it passes 10 every asset is loaded.
     */
    int fadeTimer = 0;
    /**
     * Grows by 8 per game frame. drawStats reads 600 as one minute and 10 as one second.
     */
    int gameTime;
    String textBuffer;
    Image headingImage;
    Image panelLeft;
    Image panelMid;
    Image panelRight;
    Image footerLeft;
    Image footerMid;
    Image footerRight;

    /**
     * Equals wwMain.initialState during play. render then runs a game frame; otherwise it draws
     * the menus.
     */
    public int gameMode = 1;
    /**
     * Pickup bob. drawSprites pass 1 steps flickerPhase through 0-8 and moves flickerOffset up
     * four steps, holds for one, then down four, so the offset returns to its start every nine
     * frames.
     */
    int flickerPhase = 0;
    int flickerOffset = 0;

    private int panelStep = 20;

    private int footerStep = 28;

    /**
     * Top of the caption panel; drawHud slides it between -50 and 0.
     */
    private int captionY = -50;
    /**
     * Best scores for difficulty 1, 2 and 3 respectively.
     */
    int bestEasy;
    int bestMedium;
    int bestHard;
    OptionsStore saveManager;
    SoundPlayer soundPlayer;
    /**
     * 1 while the briefing screen (5) is shown. renderMenu then paints the green backdrop and top
     * panel instead of the heading.
     */
    int transitionFlag = 0;
    /**
     * Cycles 0-15 in drawAlerts. Markers are drawn only on values 1 and 2, so they blink.
     */
    int sparkFrame = 0;
    /**
     * updateStateMachine does nothing until the clock passes this time. Each handled step pushes
     * it 300 ms ahead, and level end or death push it 1200 ms ahead.
     */
    long nextActionTime;
    Random random = new Random();
    /**
     * Gun offsets for a kind-1 actor. The first gun uses row cooldown / 2 (heading 0-7) and the
     * second gun row 10 + heading; rows 8 and 9 are never indexed by that code.
     */
    int aimOffsets[][] = {
        {
            16, -25
        }, {
            20, -25
        }, {
            8, -12
        }, {
            6, -14
        }, {
            -16, -12
        }, {
            -16, -12
        }, {
            -10, -28
        }, {
            -10, -28
        }, new int[0], new int[0], {
            -16, -25
        }, {
            -20, -25
        }, {
            8, -28
        }, {
            6, -28
        }, {
            16, -12
        }, {
            16, -12
        }, {
            -10, -12
        }, {
            -10, -12
        }
    };

    /**
     * Muzzle offset from a kind-2 shooter's position, indexed by heading 0-7 (cooldown / 2).
     */
    int muzzleOffsets[][] = {
        {
            4, -20
        }, {
            0, -20
        }, {
            8, -12
        }, {
            6, -14
        }, {
            -4, -12
        }, {
            0, -12
        }, {
            -5, -16
        }, {
            -4, -14
        }
    };

    /**
     * Allocates every pool at full size and reads only the logo image; the packed assets wait for
     * the loading step in renderMenu. Each actor gets its own six-slot inventory array, while
     * projectile slots get none. A missing logo resource leaves legalImage null, and renderMenu's
     * backdrop checks for that.
     */
    GameCore2(GameCore game) {
        instance = this;
        app = game;
        saveManager = new OptionsStore(this);
        soundPlayer = new SoundPlayer(this);
        screenWidth = app.canvasWidth();
        screenHeight = app.canvasHeight();
        halfWidth = screenWidth / 2;
        halfHeight = screenHeight / 2;
        creatureTrails = new int[120][6][3];
        projectileTrails = new int[80][6][3];
        // mapWidth and mapHeight are still 1 unless a map was loaded before, so this grid is only
        // a placeholder until loadMap runs.
        tiles = new short[mapWidth][mapHeight];
        rainDrops = new int[40][2];
        updateOrder = new byte[120];
        savedInventory = new byte[6][2];
        loopIndex = 0;
        while (loopIndex < 120) {
            // Actors start with life 0, which marks every slot as free for spawnCreature.
            actors[loopIndex] = new Sprite((byte)0);
            // Draw order starts as the identity permutation.
            updateOrder[loopIndex] = (byte)loopIndex;
            actors[loopIndex].frames = new byte[6][2];
            loopIndex++;
        }
        loopIndex = 0;
        while (loopIndex < 80) {
            projectiles[loopIndex] = new Sprite((byte)10);
            loopIndex++;
        }
        itemIcons = new Image[20];
        tileFrameIndex = new short[142];
        spriteFrames = new Image[10][17];
        effectFrames = new Image[30][10];
        // Stored progress is read before the options.
        initRecords();
        loadRecords();
        try {
            legalImage = Image.createImage("/legal.png");
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Magnitude of a random int, so callers can take % for a range: nextRandom() % 5 - 2 gives -2
     * to 2.
     */
    public final int nextRandom() {
        return Math.abs(this.random.nextInt());
    }

    /**
     * Called once all packed images are read. It drops the stream and the scratch buffer so their
     * memory can be reclaimed.
     */
    public final void closePakStream() {
        try
        {
            System.out.println("Free image index in.close");
            pakStream.close();
            pakStream = null;
            System.out.println("Free image index closed fine");
            readBuffer = null;
            System.gc();
            return;
        }
        catch (Exception exception)
        {
            System.out.println("failed to close stream!");
            return;
        }
    }

    /**
     * Reads the pak index and leaves the stream at the first image, so readPakImage must then be
     * called in exactly the stored order. It prefers /spakdata and falls back to /pakdata. Any
     * exception is printed and swallowed, leaving the index partly filled.
     */
    public final void openPakIndex()
    {
        // Allocated here and released by closePakStream once loading ends.
        readBuffer = new byte[2048];
        try {
            InputStream is;
            if ((is = (getClass().getResourceAsStream("/spakdata"))) == null) {
                sortedPakFound = false;
                System.out.println("NOT USING SortedPakData");
                pakStream = new DataInputStream(getClass().getResourceAsStream("/pakdata"));
            }
            else {
                pakStream = new DataInputStream(is);
                sortedPakFound = true;
                System.out.println("USING SortedPakData");
            }

            // little-endian entry count, then a little-endian size per entry
            pakStream.read(readBuffer, 0, 1);
            byte countLow = readBuffer[0];
            pakStream.read(readBuffer, 0, 1);
            // The entry count is little-endian: bytes 0x2C then 0x01 give 0x012C, which is 300
            // entries.
            pakCount = (short)((readBuffer[0] & 0xff) << 8 | countLow & 0xff);
            System.out.println((new StringBuffer()).append("num files in (s)pakdata ").append(pakCount).toString());
            pakOffsets = new short[pakCount];
            // Relies on pakIndex being 0 on entry, as it is during the single load.
            while ((this.pakIndex) < this.pakCount) {
                if (!sortedPakFound) {
                    // the unsorted pak has 26 more bytes before each size
                    loopIndex = 0;
                    // These 24 bytes plus the two single-byte reads below make up the 26 skipped
                    // bytes.
                    while (loopIndex < 24) {
                        pakStream.readByte();
                        loopIndex++;
                    }
                    pakStream.read(readBuffer, 0, 1);
                    pakStream.read(readBuffer, 0, 1);
                }
                pakStream.read(readBuffer, 0, 1);
                byte sizeLow = readBuffer[0];
                pakStream.read(readBuffer, 0, 1);
                byte sizeHigh = readBuffer[0];
                // Sizes are little-endian like the count, and each size must stay within the
                // 2048-byte readBuffer.
                pakOffsets[this.pakIndex] = (short)((sizeHigh & 0xff) << 8 | sizeLow & 0xff);
                this.pakIndex++;
            }
            // Rewound so that the first readPakImage decodes entry 0, which follows the index in
            // the stream.
            this.pakIndex = 0;
            return;
        }
        catch (Exception exception)
        {
            System.out.println("failed to open stream in index?");
            return;
        }
    }

    /**
     * Decodes the next packed image: it reads exactly the stored length into readBuffer and passes
     * those bytes to Image.createImage. On any failure it returns null and leaves pakIndex
     * unchanged, so every later read would be out of step.
     */
    public final Image readPakImage()
    {
        try
        {
            for(int i = 0; i < pakOffsets[pakIndex]; i++)
                readBuffer[i] = pakStream.readByte();

            Image image = Image.createImage(readBuffer, 0, pakOffsets[pakIndex]);
            pakIndex++;
            return image;
        }
        catch(Exception exception)
        {
            System.out.println("failed to read from stream in image load?");
            return null;
        }
    }

    /**
     * Reads the first eight pak entries in order. The second is consumed and dropped so that
     * loadSpriteTables starts at the right entry. Must run after openPakIndex and before
     * loadSpriteTables.
     */
    public final void loadHudImages()
    {
        try {
            menuCursor = readPakImage();
            readPakImage();
            panelLeft = readPakImage();
            this.panelMid = this.readPakImage();
            panelRight = this.readPakImage();
            footerLeft = this.readPakImage();
            footerMid = this.readPakImage();
            footerRight = this.readPakImage();
            return;
        }
        catch (Exception e) {
            return;
        }
    }

    /**
     * Fills the tile-to-strip table, then reads the remaining pak entries in a fixed order, closes
     * the pak and loads the map strip. Moving any read shifts every later image into the wrong
     * slot. Returns effectFrames[0][0]; on any exception it sets that slot to null and returns
     * null.
     */
    public final Image loadSpriteTables()
    {
        try
        {
            // Tile ids that share an entry draw the same strip column. For example, ids 1, 9, 16
            // and 18 all show column 1.
            tileFrameIndex[0] = 0;
            tileFrameIndex[1] = 1;
            tileFrameIndex[2] = 2;
            tileFrameIndex[3] = 3;
            tileFrameIndex[4] = 4;
            tileFrameIndex[6] = 5;
            tileFrameIndex[7] = 6;
            tileFrameIndex[8] = 2;
            tileFrameIndex[9] = 1;
            tileFrameIndex[10] = 7;
            tileFrameIndex[11] = 8;
            tileFrameIndex[12] = 9;
            tileFrameIndex[13] = 10;
            tileFrameIndex[14] = 11;
            tileFrameIndex[15] = 12;
            tileFrameIndex[16] = 1;
            tileFrameIndex[17] = 2;
            tileFrameIndex[18] = 1;
            tileFrameIndex[19] = 2;
            tileFrameIndex[20] = 5;
            tileFrameIndex[21] = 6;
            tileFrameIndex[23] = 18;
            tileFrameIndex[24] = 19;
            tileFrameIndex[25] = 13;
            tileFrameIndex[26] = 14;
            tileFrameIndex[27] = 15;
            tileFrameIndex[28] = 15;
            tileFrameIndex[29] = 16;
            tileFrameIndex[30] = 17;
            tileFrameIndex[31] = 18;
            tileFrameIndex[32] = 19;
            tileFrameIndex[33] = 20;
            tileFrameIndex[34] = 21;
            tileFrameIndex[35] = 22;
            tileFrameIndex[36] = 23;
            tileFrameIndex[37] = 24;
            tileFrameIndex[38] = 25;
            tileFrameIndex[39] = 26;
            tileFrameIndex[40] = 27;
            tileFrameIndex[41] = 28;
            tileFrameIndex[42] = 29;
            tileFrameIndex[43] = 30;
            tileFrameIndex[44] = 31;
            tileFrameIndex[45] = 13;
            tileFrameIndex[46] = 18;
            tileFrameIndex[47] = 19;
            tileFrameIndex[48] = 28;
            tileFrameIndex[49] = 29;
            tileFrameIndex[52] = 14;
            tileFrameIndex[53] = 15;
            tileFrameIndex[54] = 15;
            tileFrameIndex[55] = 2;
            tileFrameIndex[56] = 1;
            tileFrameIndex[57] = 2;
            tileFrameIndex[58] = 2;
            tileFrameIndex[60] = 18;
            tileFrameIndex[61] = 19;
            tileFrameIndex[62] = 32;
            tileFrameIndex[63] = 33;
            tileFrameIndex[64] = 34;
            tileFrameIndex[67] = 35;
            tileFrameIndex[68] = 36;
            tileFrameIndex[69] = 37;
            tileFrameIndex[101] = 1;
            tileFrameIndex[102] = 2;
            tileFrameIndex[103] = 26;
            tileFrameIndex[104] = 27;
            tileFrameIndex[105] = 26;
            tileFrameIndex[106] = 27;
            tileFrameIndex[107] = 30;
            tileFrameIndex[108] = 31;
            tileFrameIndex[109] = 30;
            tileFrameIndex[110] = 31;
            tileFrameIndex[111] = 24;
            tileFrameIndex[112] = 25;
            tileFrameIndex[113] = 24;
            tileFrameIndex[114] = 25;
            tileFrameIndex[115] = 1;
            tileFrameIndex[116] = 2;
            tileFrameIndex[117] = 1;
            tileFrameIndex[118] = 2;
            tileFrameIndex[119] = 1;
            tileFrameIndex[120] = 2;
            tileFrameIndex[121] = 5;
            tileFrameIndex[122] = 6;
            tileFrameIndex[123] = 22;
            tileFrameIndex[124] = 23;
            tileFrameIndex[125] = 22;
            tileFrameIndex[126] = 23;
            tileFrameIndex[127] = 20;
            tileFrameIndex[128] = 21;
            tileFrameIndex[129] = 20;
            tileFrameIndex[130] = 21;
            tileFrameIndex[131] = 16;
            tileFrameIndex[132] = 17;
            tileFrameIndex[133] = 16;
            tileFrameIndex[134] = 17;
            tileFrameIndex[135] = 26;
            tileFrameIndex[136] = 27;
            tileFrameIndex[137] = 30;
            tileFrameIndex[138] = 31;
            tileFrameIndex[139] = 24;
            tileFrameIndex[140] = 25;
            itemIcons[0] = this.readPakImage();
            itemIcons[10] = this.readPakImage();
            itemIcons[11] = this.readPakImage();
            itemIcons[12] = this.readPakImage();
            // Item 93's icon doubles as the only image of thrown shot 15.
            effectFrames[15][0] = itemIcons[13] = this.readPakImage();
            itemIcons[14] = this.readPakImage();
            itemIcons[15] = this.readPakImage();
            itemIcons[16] = this.readPakImage();
            itemIcons[17] = this.readPakImage();
            itemIcons[18] = this.readPakImage();
            // Kind 1 has 17 frames: four facings of four walk frames (0-15), plus frame 16 for an
            // empty host. Frames 0 and 2 of each facing share one image. drawActors picks cooldown
            // / lives / 2 * stance + posX / targetId, so cooldown 9 and posX 5 give 2 * 4 + 2,
            // which is frame 10.
            spriteFrames[1][0] = spriteFrames[1][2] = this.readPakImage();
            spriteFrames[1][1] = this.readPakImage();
            spriteFrames[1][3] = this.readPakImage();
            spriteFrames[1][4] = spriteFrames[1][6] = this.readPakImage();
            spriteFrames[1][5] = this.readPakImage();
            spriteFrames[1][7] = this.readPakImage();
            spriteFrames[1][8] = spriteFrames[1][10] = this.readPakImage();
            spriteFrames[1][9] = this.readPakImage();
            spriteFrames[1][11] = this.readPakImage();
            spriteFrames[1][12] = spriteFrames[1][14] = this.readPakImage();
            spriteFrames[1][13] = this.readPakImage();
            spriteFrames[1][15] = this.readPakImage();
            spriteFrames[1][16] = this.readPakImage();
            // Kind 2 uses the same 16-frame layout without the extra frame.
            spriteFrames[2][0] = spriteFrames[2][2] = this.readPakImage();
            spriteFrames[2][1] = this.readPakImage();
            spriteFrames[2][3] = this.readPakImage();
            spriteFrames[2][4] = spriteFrames[2][6] = this.readPakImage();
            spriteFrames[2][5] = this.readPakImage();
            spriteFrames[2][7] = this.readPakImage();
            spriteFrames[2][8] = spriteFrames[2][10] = this.readPakImage();
            spriteFrames[2][9] = this.readPakImage();
            spriteFrames[2][11] = this.readPakImage();
            spriteFrames[2][12] = spriteFrames[2][14] = this.readPakImage();
            spriteFrames[2][13] = this.readPakImage();
            spriteFrames[2][15] = this.readPakImage();
            // Kinds 3-8 have three frames each, cycled by posX / targetId with stance 3 and
            // targetId 1.
            spriteFrames[3][0] = this.readPakImage();
            spriteFrames[3][1] = this.readPakImage();
            spriteFrames[3][2] = this.readPakImage();
            spriteFrames[4][0] = this.readPakImage();
            spriteFrames[4][1] = this.readPakImage();
            spriteFrames[4][2] = this.readPakImage();
            spriteFrames[5][0] = this.readPakImage();
            spriteFrames[5][1] = this.readPakImage();
            spriteFrames[5][2] = this.readPakImage();
            spriteFrames[6][0] = this.readPakImage();
            spriteFrames[6][1] = this.readPakImage();
            spriteFrames[6][2] = this.readPakImage();
            spriteFrames[7][0] = this.readPakImage();
            spriteFrames[7][1] = this.readPakImage();
            spriteFrames[7][2] = this.readPakImage();
            spriteFrames[8][0] = this.readPakImage();
            spriteFrames[8][1] = this.readPakImage();
            spriteFrames[8][2] = this.readPakImage();
            // Nine frames mirrored around frame 4. The kind-0 burst debris (nine frames, one tick
            // each) therefore plays forwards and then back.
            effectFrames[0][8] = effectFrames[0][0] = this.readPakImage();
            effectFrames[0][7] = effectFrames[0][1] = this.readPakImage();
            effectFrames[0][6] = effectFrames[0][2] = this.readPakImage();
            effectFrames[0][5] = effectFrames[0][3] = this.readPakImage();
            effectFrames[0][4] = this.readPakImage();
            effectFrames[1][2] = effectFrames[1][0] = this.readPakImage();
            effectFrames[1][1] = this.readPakImage();
            System.out.println("Heya 6");
            effectFrames[2][0] = this.readPakImage();
            effectFrames[2][1] = this.readPakImage();
            effectFrames[2][2] = this.readPakImage();
            effectFrames[3][0] = this.readPakImage();
            effectFrames[4][0] = this.readPakImage();
            effectFrames[4][1] = this.readPakImage();
            effectFrames[4][2] = this.readPakImage();
            // Shot images 10-12 are shared with slots 20-22.
            effectFrames[10][0] = effectFrames[20][0] = this.readPakImage();
            effectFrames[11][0] = effectFrames[21][0] = this.readPakImage();
            effectFrames[12][0] = effectFrames[22][0] = this.readPakImage();
            effectFrames[5][0] = this.readPakImage();
            effectFrames[5][1] = this.readPakImage();
            // Seven-frame smoke animations, mirrored around frame 3.
            effectFrames[6][0] = effectFrames[6][6] = this.readPakImage();
            effectFrames[6][1] = effectFrames[6][5] = this.readPakImage();
            effectFrames[6][2] = effectFrames[6][4] = this.readPakImage();
            effectFrames[6][3] = this.readPakImage();
            effectFrames[7][0] = effectFrames[7][6] = this.readPakImage();
            effectFrames[7][1] = effectFrames[7][5] = this.readPakImage();
            effectFrames[7][2] = effectFrames[7][4] = this.readPakImage();
            effectFrames[7][3] = this.readPakImage();
            effectFrames[8][1] = this.readPakImage();
            effectFrames[8][2] = this.readPakImage();
            effectFrames[8][3] = this.readPakImage();
            // Kinds 9 and 13 share one seven-frame animation built from four images.
            effectFrames[9][0] = effectFrames[13][0] = this.readPakImage();
            effectFrames[13][5] = effectFrames[13][1] = effectFrames[9][5] = effectFrames[9][1] = this.readPakImage();
            effectFrames[13][3] = effectFrames[13][2] = effectFrames[9][3] = effectFrames[9][2] = this.readPakImage();
            effectFrames[13][6] = effectFrames[13][4] = effectFrames[9][6] = effectFrames[9][4] = this.readPakImage();
            effectFrames[10][2] = effectFrames[10][0] = this.readPakImage();
            effectFrames[10][1] = this.readPakImage();
            // Last packed image. The pak is closed right after, so any added entry must be read
            // before this point.
            effectFrames[16][0] = this.readPakImage();
            closePakStream();
            System.gc();
            // The tile strip is a separate resource, not part of the pak.
            mapStrip = Image.createImage("/mapstrip.png");
            return effectFrames[0][0];
        }
        catch (Exception exception1)
        {
            return effectFrames[0][0] = null;
        }
    }

    /**
     * Seeds every trail point at its owner's current position so the first tail frames do not
     * streak from stale data. It also resets the inventory cursor and the player's rank (state),
     * then snaps the camera with mode 1. Actor points are offset by (16, 32); resetTrails, which
     * startLevel runs next, rewrites the points of kinds 0 and 1 with plain positions.
     */
    final void initTrails()
    {
        selectedSlot = 0;
        for (byte actor = 0; actor < 120; actor++)
        {
            for (byte step = 5; step >= 0; step--)
            {
                creatureTrails[actor][step][0] = actors[actor].x + 16;
                creatureTrails[actor][step][1] = actors[actor].y + 32;
            }

        }

        for (byte shot = 0; shot < 80; shot++)
        {
            for (byte step = 5; step >= 0; step--)
            {
                projectileTrails[shot][step][0] = projectiles[shot].x;
                projectileTrails[shot][step][1] = projectiles[shot].y;
            }

        }

        // The player's rank feeds the shot-life and damage bonus in creatureAttack, so it starts
        // each level at 0.
        actors[playerIndex].state = 0;
        updateCamera(1);
    }

    /**
     * Used by the continue entry. A new game resets only score here, and startLevel zeroes kills
     * and shots anyway.
     */
    public final void resetCounters()
    {
        shots = 0;
        kills = 0;
        score = 0;
    }

    /**
     * Map format: one byte of width, one byte of height, then width * height unsigned tile ids row
     * by row, stored transposed as tiles[col][row]. Any failure, including a missing resource, is
     * swallowed and leaves either the previous grid or a partly filled one.
     */
    public final void loadMap(String s)
    {
        System.out.println("Start of loadmapholeeeee");
        try
        {
            byte header[] = new byte[4];
            DataInputStream datainputstream = new DataInputStream(getClass().getResourceAsStream(s));
            datainputstream.read(header, 0, 1);
            mapWidth = header[0];
            datainputstream.read(header, 0, 1);
            mapHeight = header[0];
            tiles = new short[mapWidth][mapHeight];
            // Cleared first, so a file that ends early leaves tile 0 in the rest, which isBlocking
            // treats as solid.
            for(int row = 0; row < mapHeight; row++)
            {
                for(int col = 0; col < mapWidth; col++)
                    tiles[col][row] = 0;

            }

            for(int row = 0; row < mapHeight; row++)
            {
                for(int col = 0; col < mapWidth; col++)
                    tiles[col][row] = (short)datainputstream.readUnsignedByte();

            }

            System.out.println("Im at a in.close");
            datainputstream.close();
            System.out.println("Load Map in closed");
            return;
        }
        catch(Exception exception)
        {
            return;
        }
    }

    /**
     * Clears keys still held from the menu so the player does not move or fire on the first frame.
     * Then, in order: load the map, free every pool slot, spawn from the map's markers, and seed
     * trails from the spawned positions.
     */
    public final void startLevel()
    {
        frameCounter = 0;
        fireKey = false;
        walkHeld = false;
        actionKey = false;
        useItem = false;
        keyDownAlt = false;
        keyRightAlt = false;
        keyFiveHeld = false;
        keyLeftAlt = false;
        keyUpAlt = false;
        keyRight = false;
        keyLeft = false;
        keyDown = false;
        keyUp = false;
        actionQueued = false;
        useItemQueued = false;
        keyDownFourth = false;
        keyRightFourth = false;
        keyFivePressed = false;
        keyLeftFourth = false;
        keyUpFourth = false;
        keyRightThird = false;
        keyLeftThird = false;
        keyDownThird = false;
        keyUpThird = false;
        System.out.println((new StringBuffer()).append("Level ").append(levelIndex).toString());
        loadMap((new StringBuffer()).append("/maps/level").append(levelIndex + 1).append(".MAP").toString());
        // Freeing every projectile slot also removes effects and pickups left from the previous
        // level.
        for(int i = 0; i < 80; i++)
            projectiles[i].life = 0;

        for(int i = 0; i < 120; i++)
            actors[i].life = 0;

        kills = 0;
        shots = 0;
        selectedSlot = 0;
        spawnMapCreatures();
        initTrails();
        resetTrails();
    }

    /**
     * Scans the map for marker tiles and turns each into an actor or pickup placed on its tile,
     * replacing the marker with the tile directly above it. A marker must not sit in row 0,
     * because its replacement is read from row - 1. The player is spawned first into the empty
     * pool and so lands in slot 0, with a facing chosen per level.
     */
    final void spawnMapCreatures()
    {
        byte slot = 0;
        for(int i = 0; i < 120; i++)
            actors[i].life = 0;

        // Facings use the 16-step cooldown scale: 4 faces right, 8 down and 0 up.
        playerIndex = cameraTarget = spawnCreature((byte)2, 0);
        if(levelIndex == 0)
            actors[cameraTarget].cooldown = 4;
        if(levelIndex == 1)
            actors[cameraTarget].cooldown = 8;
        if(levelIndex == 2)
            actors[cameraTarget].cooldown = 0;
        if(levelIndex == 3)
            actors[cameraTarget].cooldown = 4;
        if(levelIndex == 4)
            actors[cameraTarget].cooldown = 4;
        // spawn markers in the map are replaced by the tile above them
        for(int row = 0; row < mapHeight; row++)
        {
            for(int col = 0; col < mapWidth; col++)
            {
                switch(tiles[col][row])
                {
                // Tile 70 only positions the player spawned above. Tiles 71-74 add side-0 actors
                // of kinds 8, 1, 0 and 2, tile 80 adds a kind-9 actor on side 9, and tiles 81-85
                // add side-1 actors of kinds 3 to 7. Each actor stands at the tile's corner plus 4
                // px on both axes.
                case 70:
                    actors[cameraTarget].x = col * tileSize + 4;
                    actors[cameraTarget].y = row * tileSize + 4;
                    tiles[col][row] = tiles[col][row - 1];
                    break;

                case 71:
                    slot = spawnCreature((byte)8, 0);
                    actors[slot].x = col * tileSize + 4;
                    actors[slot].y = row * tileSize + 4;
                    tiles[col][row] = tiles[col][row - 1];
                    System.out.println((new StringBuffer()).append("spawned enemy 108 at ").append(col).append(" ").append(row).toString());
                    break;

                case 72:
                    slot = spawnCreature((byte)1, 0);
                    actors[slot].x = col * tileSize + 4;
                    actors[slot].y = row * tileSize + 4;
                    tiles[col][row] = tiles[col][row - 1];
                    System.out.println((new StringBuffer()).append("spawned enemy 72 at ").append(col).append(" ").append(row).toString());
                    break;

                case 73:
                    slot = spawnCreature((byte)0, 0);
                    actors[slot].x = col * tileSize + 4;
                    actors[slot].y = row * tileSize + 4;
                    tiles[col][row] = tiles[col][row - 1];
                    System.out.println((new StringBuffer()).append("spawned enemy 73 at ").append(col).append(" ").append(row).toString());
                    break;

                case 74:
                    slot = spawnCreature((byte)2, 0);
                    actors[slot].x = col * tileSize + 4;
                    actors[slot].y = row * tileSize + 4;
                    tiles[col][row] = tiles[col][row - 1];
                    System.out.println((new StringBuffer()).append("spawned enemy 73 at ").append(col).append(" ").append(row).toString());
                    break;

                case 80:
                    slot = spawnCreature((byte)9, 9);
                    actors[slot].x = col * tileSize + 4;
                    actors[slot].y = row * tileSize + 4;
                    tiles[col][row] = tiles[col][row - 1];
                    break;

                case 81:
                    slot = spawnCreature((byte)3, 1);
                    actors[slot].x = col * tileSize + 4;
                    actors[slot].y = row * tileSize + 4;
                    tiles[col][row] = tiles[col][row - 1];
                    System.out.println((new StringBuffer()).append("spawned enemy 71 at ").append(col).append(" ").append(row).toString());
                    break;

                case 82:
                    slot = spawnCreature((byte)4, 1);
                    actors[slot].x = col * tileSize + 4;
                    actors[slot].y = row * tileSize + 4;
                    tiles[col][row] = tiles[col][row - 1];
                    System.out.println((new StringBuffer()).append("spawned enemy 105 at ").append(col).append(" ").append(row).toString());
                    break;

                case 83:
                    slot = spawnCreature((byte)5, 1);
                    actors[slot].x = col * tileSize + 4;
                    actors[slot].y = row * tileSize + 4;
                    tiles[col][row] = tiles[col][row - 1];
                    System.out.println((new StringBuffer()).append("spawned enemy 106 at ").append(col).append(" ").append(row).toString());
                    break;

                case 84:
                    slot = spawnCreature((byte)6, 1);
                    actors[slot].x = col * tileSize + 4;
                    actors[slot].y = row * tileSize + 4;
                    tiles[col][row] = tiles[col][row - 1];
                    System.out.println((new StringBuffer()).append("spawned enemy 107 at ").append(col).append(" ").append(row).toString());
                    break;

                case 85:
                    slot = spawnCreature((byte)7, 1);
                    actors[slot].x = col * tileSize + 4;
                    actors[slot].y = row * tileSize + 4;
                    tiles[col][row] = tiles[col][row - 1];
                    System.out.println((new StringBuffer()).append("spawned enemy 108 at ").append(col).append(" ").append(row).toString());
                    break;

                // Tiles 90-98 become pickups with the same id. spawnProjectile is handed tile
                // coordinates, and the block below moves the pickup to the tile centre.
                case 90:
                    slot = (byte)spawnProjectile(col, row, 0, (byte)90, (byte)0);
                    break;

                case 91:
                    slot = (byte)spawnProjectile(col, row, 0, (byte)91, (byte)0);
                    break;

                case 92:
                    slot = (byte)spawnProjectile(col, row, 0, (byte)92, (byte)0);
                    break;

                case 93:
                    slot = (byte)spawnProjectile(col, row, 0, (byte)93, (byte)0);
                    break;

                case 94:
                    slot = (byte)spawnProjectile(col, row, 0, (byte)94, (byte)0);
                    break;

                case 95:
                    slot = (byte)spawnProjectile(col, row, 0, (byte)95, (byte)0);
                    break;

                case 96:
                    slot = (byte)spawnProjectile(col, row, 0, (byte)96, (byte)0);
                    break;

                case 97:
                    slot = (byte)spawnProjectile(col, row, 0, (byte)97, (byte)0);
                    break;

                case 98:
                    slot = (byte)spawnProjectile(col, row, 0, (byte)98, (byte)0);
                    break;

                default:
                    break;
                }
                // For a pickup tile, slot holds the index returned just above. tileSize >> 1
                // centres it: column 3 gives x 56.
                if(tiles[col][row] >= 90 && tiles[col][row] <= 100)
                {
                    projectiles[slot].x = col * tileSize + (tileSize >> 1);
                    projectiles[slot].y = row * tileSize + (tileSize >> 1);
                    tiles[col][row] = tiles[col][row - 1];
                }
            }

        }

        System.out.println("restarted creatures");
    }

    /**
     * Claims the first free actor slot (life 0), fills it from a per-kind table and returns its
     * index, or 120 when every slot is taken; callers that index with the result must check for
     * 120. Kinds 3-7 scale with levelIndex and difficulty, while the other kinds have fixed stats.
     * side is stored in startKind and decides which shots hurt the actor.
     */
    final byte spawnCreature(byte kind, int side)
    {
        Bounds rectangle = new Bounds();
        byte slot;
        // Linear scan, so freed slots are reused lowest index first.
        for(slot = 0; slot < 120 && actors[slot].life != 0; slot++);
        if(slot == 120)
            return slot;
        actors[slot].x = 10;
        actors[slot].y = 10;
        // Default position is tile (10, 10), that is (160, 160); callers then move the actor.
        actors[slot].x *= 16;
        actors[slot].y *= 16;
        actors[slot].boxWidth = 20;
        actors[slot].boxHeight = 20;
        // lift 0 means on the ground, and thrust 0 with posX 0 means standing at the first
        // animation frame.
        actors[slot].lift = 0;
        rectangle.width = actors[slot].boxWidth;
        rectangle.height = actors[slot].boxHeight;
        rectangle.x = actors[slot].x;
        rectangle.y = actors[slot].y;
        actors[slot].dx = 0;
        actors[slot].dy = 0;
        actors[slot].thrust = 0;
        actors[slot].posX = 0;
        // Per kind: stance is frames per walk cycle, targetId frames per step, maxLife and life
        // the hit points, soundId friction, direction acceleration, animFrame top speed and level
        // the damage dealt.
        actors[slot].kind = kind;
        // startKind is 0 for the player's side, 1 for enemies and 9 for the kind-9 actors placed
        // by the map.
        actors[slot].startKind = (byte)side;
        // lives is the divisor from cooldown to heading. Every kind below sets it to 2, which maps
        // the 16 facing steps onto 8 headings.
        actors[slot].lives = 1;
        actors[slot].state = 0;
        // Kinds 0 and 1 are hosts; steerCreature moves them only once they are occupied (layer 1).
        if(kind == 0)
        {
            actors[slot].stance = 0;
            actors[slot].targetId = 1;
            actors[slot].maxLife = 100;
            actors[slot].life = 100;
            actors[slot].soundId = 1;
            actors[slot].direction = 3;
            actors[slot].animFrame = 9;
            actors[slot].level = 2;
            actors[slot].lives = 2;
            actors[slot].boxWidth = 26;
            actors[slot].boxHeight = 22;
        } else
        if(kind == 1)
        {
            actors[slot].stance = 4;
            actors[slot].targetId = 2;
            actors[slot].maxLife = 200;
            actors[slot].life = 200;
            actors[slot].soundId = 1;
            actors[slot].direction = 2;
            actors[slot].animFrame = 3;
            actors[slot].level = 5;
            actors[slot].lives = 2;
            actors[slot].boxWidth = 40;
            actors[slot].boxHeight = 22;
        } else
        if(kind == 2)
        {
            actors[slot].stance = 4;
            actors[slot].targetId = 2;
            actors[slot].maxLife = 100;
            actors[slot].life = 100;
            actors[slot].soundId = 2;
            actors[slot].direction = 3;
            actors[slot].animFrame = 4;
            actors[slot].level = 2;
            actors[slot].level = 10;
            actors[slot].lives = 2;
            actors[slot].boxWidth = 18;
            actors[slot].boxHeight = 18;
            // moveX works as aggression. steerCreature turns toward the target when a roll out of
            // 25 falls below it, and it also gates attacks.
            actors[slot].moveX = (byte)(4 + nextRandom() % 8);
        } else
        if(kind == 3)
        {
            actors[slot].stance = 3;
            actors[slot].targetId = 1;
            // Example at levelIndex 2, rank 1 and difficulty 2: life = (10 + 6 + 1) * 2 = 34. With
            // nextRandom() % 3 = 1, moveX = (6 + 2 + 1) * 2 = 18.
            actors[slot].state = (byte)(nextRandom() % (1 + levelIndex));
            actors[slot].maxLife = (10 + levelIndex * 3) + actors[slot].state;
            actors[slot].life = (10 + levelIndex * 3) + actors[slot].state;
            actors[slot].maxLife *= difficulty;
            actors[slot].life *= difficulty;
            actors[slot].soundId = 1;
            actors[slot].direction = 2;
            actors[slot].animFrame = 3;
            actors[slot].level = 5;
            actors[slot].moveX = (byte)((6 + levelIndex + nextRandom() % 3) * difficulty);
            actors[slot].lives = 2;
            actors[slot].boxWidth = 15;
            actors[slot].boxHeight = 15;
        } else
        if(kind == 4)
        {
            actors[slot].stance = 3;
            actors[slot].targetId = 1;
            actors[slot].state = (byte)(nextRandom() % (1 + levelIndex));
            actors[slot].maxLife = (30 + levelIndex * 4) + actors[slot].state;
            actors[slot].life = (30 + levelIndex * 4) + actors[slot].state;
            actors[slot].maxLife *= difficulty;
            actors[slot].life *= difficulty;
            actors[slot].soundId = 1;
            actors[slot].direction = 2;
            actors[slot].animFrame = 3;
            actors[slot].level = 7;
            actors[slot].moveX = (byte)((6 + levelIndex + nextRandom() % 3) * difficulty);
            actors[slot].lives = 2;
            actors[slot].boxWidth = 20;
            actors[slot].boxHeight = 22;
        } else
        if(kind == 5)
        {
            actors[slot].stance = 3;
            actors[slot].targetId = 1;
            actors[slot].state = (byte)(nextRandom() % (1 + levelIndex));
            actors[slot].maxLife = (50 + levelIndex * 5) + actors[slot].state;
            actors[slot].life = (50 + levelIndex * 5) + actors[slot].state;
            actors[slot].maxLife *= difficulty;
            actors[slot].life *= difficulty;
            actors[slot].soundId = 1;
            actors[slot].direction = 2;
            actors[slot].animFrame = 3;
            actors[slot].level = 10;
            actors[slot].moveX = (byte)((6 + levelIndex + nextRandom() % 3) * difficulty);
            actors[slot].lives = 2;
            actors[slot].boxWidth = 28;
            actors[slot].boxHeight = 25;
        } else
        if(kind == 6)
        {
            actors[slot].stance = 3;
            actors[slot].targetId = 1;
            actors[slot].state = (byte)(nextRandom() % (1 + levelIndex));
            actors[slot].maxLife = (200 + levelIndex * 5) + actors[slot].state;
            actors[slot].life = (200 + levelIndex * 5) + actors[slot].state;
            actors[slot].maxLife *= difficulty;
            actors[slot].life *= difficulty;
            actors[slot].soundId = 1;
            actors[slot].direction = 2;
            actors[slot].animFrame = 2;
            actors[slot].level = 11;
            actors[slot].moveX = (byte)((6 + levelIndex + nextRandom() % 3) * difficulty);
            actors[slot].lives = 2;
            actors[slot].boxWidth = 37;
            actors[slot].boxHeight = 39;
        } else
        if(kind == 7)
        {
            actors[slot].stance = 3;
            actors[slot].targetId = 1;
            actors[slot].state = (byte)(nextRandom() % (1 + levelIndex));
            actors[slot].maxLife = (750 + levelIndex * 5) + actors[slot].state;
            actors[slot].life = (750 + levelIndex * 5) + actors[slot].state;
            actors[slot].maxLife *= difficulty;
            actors[slot].life *= difficulty;
            actors[slot].soundId = 1;
            actors[slot].direction = 2;
            actors[slot].animFrame = 2;
            actors[slot].level = 15;
            actors[slot].moveX = (byte)((6 + levelIndex + nextRandom() % 3) * difficulty);
            actors[slot].lives = 2;
            actors[slot].boxWidth = 62;
            actors[slot].boxHeight = 50;
        } else
        if(kind == 8)
        {
            actors[slot].stance = 3;
            actors[slot].targetId = 1;
            actors[slot].state = (byte)(nextRandom() % (1 + levelIndex));
            actors[slot].maxLife = 30;
            actors[slot].life = 30;
            actors[slot].soundId = 1;
            actors[slot].direction = 2;
            actors[slot].animFrame = 3;
            actors[slot].level = 1;
            actors[slot].moveX = (byte)((6 + levelIndex + nextRandom() % 3) * difficulty);
            actors[slot].level = 5;
            actors[slot].lives = 2;
            actors[slot].boxWidth = 14;
            actors[slot].boxHeight = 15;
        } else
        {
            // Kind 9, and any kind not listed above: 10 life, no acceleration and no top speed.
            actors[slot].stance = 0;
            actors[slot].targetId = 1;
            actors[slot].maxLife = 10;
            actors[slot].life = 10;
            actors[slot].soundId = 1;
            actors[slot].direction = 0;
            actors[slot].animFrame = 0;
            actors[slot].level = 0;
            actors[slot].lives = 2;
            actors[slot].boxWidth = 22;
            actors[slot].boxHeight = 18;
        }
        // layer 0 marks a host as empty; transformActor sets 1 when a kind 2 or 3 moves in.
        actors[slot].layer = 0;
        // Random starting facing from 0 to 14 on the 16-step scale.
        actors[slot].cooldown = (byte)(nextRandom() % 15);
        actors[slot].moveY = 0;
        actors[slot].priority = 8;
        loopIndex = 0;
        loopIndex = 0;
        while(loopIndex < 6)
        {
            // Empty inventory: item id 0 in every slot.
            actors[slot].frames[loopIndex][0] = 0;
            actors[slot].frames[loopIndex][1] = 0;
            loopIndex++;
        }

        return slot;
    }

    /**
     * Converts world x to screen x; drawing code culls on results outside the screen.
     */
    final int toScreenX(int i)
    {
        return i - cameraX;
    }

    final int toScreenY(int i)
    {
        return i - cameraY;
    }

    /**
     * Mode 0 eases halfway toward centring the camera target each frame. With cameraX 100, target
     * x 300 and halfWidth 88, the goal is 212 and the new cameraX is 156. Any other mode snaps
     * straight to the goal. The result is clamped to the map.
     */
    final void updateCamera(int mode)
    {
        if(mode == 0)
        {
            cameraX = (cameraX + actors[cameraTarget].x - halfWidth) / 2;
            cameraY = (cameraY + actors[cameraTarget].y - halfHeight) / 2;
        } else
        {
            cameraX = actors[cameraTarget].x - halfWidth;
            cameraY = actors[cameraTarget].y - halfHeight;
        }
        if(cameraX < 0)
            cameraX = 0;
        if(cameraX > mapWidth * tileSize - screenWidth)
            cameraX = mapWidth * tileSize - screenWidth;
        if(cameraY < 0)
            cameraY = 0;
        // The view may scroll one tile past the last map row.
        if(cameraY > mapHeight * tileSize - screenHeight + 1 * tileSize)
            cameraY = mapHeight * tileSize - screenHeight + 1 * tileSize;
    }

    /**
     * Animates rain drifting right; drawMap uses it behind the game map. An idle drop restarts on
     * one frame in 20 at x 2 on a random row. Its shade, y * 40 % 9, is fixed by that row and sets
     * both speed (1 + shade px per frame) and colour: a grey ramp in mode 0, a green one in mode
     * 1. Row 50 gives 2000 % 9 = 2, so that drop moves 3 px per frame as a 1 x 1 dot.
     */
    public final void drawRainLeft(Graphics g, int mode)
    {
        int shade = 1;
        for(int drop = 0; drop < 40; drop++)
        {
            if(rainDrops[drop][1] <= screenWidth && rainDrops[drop][1] != 0)
            {
                if(rainDrops[drop][0] >= 1)
                {
                    shade = rainDrops[drop][0] * 40 % 9;
                    rainDrops[drop][1] += 1 + shade;
                    if(mode == 0)
                        g.setColor(0x666666 + shade * 0x111111);
                    else
                        g.setColor(26112 + shade * 4352);
                }
            } else
            if(nextRandom() % 20 == 1)
            {
                rainDrops[drop][0] = 1 + nextRandom() % (screenHeight - 2);
                rainDrops[drop][1] = 2;
            }
            // Drops with a shade above 5, the fastest ones, are drawn 2 x 2.
            if(rainDrops[drop][0] >= 1)
            {
                if(shade > 5)
                    g.fillRect(rainDrops[drop][1], rainDrops[drop][0], 2, 2);
                else
                    g.fillRect(rainDrops[drop][1], rainDrops[drop][0], 1, 1);
            }
        }
    }

    /**
     * Draws the visible tiles of one layer. Layer 0 clears the screen, draws rain, then every tile
     * outside the overhead set; layer 1 draws the overhead set over the actors. Drawing also runs
     * tile logic: it spawns ambient effects, fires tile-58 bursts and rewrites tiles 23, 24, 60
     * and 61. Those things therefore happen only for tiles on screen and only while the game
     * renders.
     */
    final void drawMap(Graphics graphics, int layer)
    {
        if(layer == 0)
        {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight + 16);
            drawRainLeft(graphics, 0);
        }
        if(swayDirection == 0)
        {
            swayOffset++;
            if(swayOffset > 12)
                swayDirection = 1;
        } else
        {
            swayOffset--;
            if(swayOffset < 1)
                swayDirection = 0;
        }
        // Visible range in tiles. On a 176-px-wide screen with cameraX 40: firstCol is 2, lastCol
        // is 2 + 11 + 1 = 14, and offsetX 8 is the part of column 2 scrolled off the left edge.
        int firstCol = cameraX >> tileShift;
        int firstRow = cameraY >> tileShift;
        int lastCol = firstCol + (screenWidth >> tileShift) + 1;
        int lastRow = firstRow + (screenHeight >> tileShift) + 0;
        if(screenWidth % 16 != 0)
            lastCol++;
        if(screenHeight % 16 != 0)
            lastRow++;
        int offsetX = cameraX - firstCol * tileSize;
        int offsetY = cameraY - firstRow * tileSize;
        // Clamping keeps both loops inside the grid at the right and bottom edges.
        if(lastCol > mapWidth)
            lastCol = mapWidth;
        if(lastRow > mapHeight)
            lastRow = mapHeight;
        for(int row = firstRow; row < lastRow; row++)
        {
            for(int col = firstCol; col < lastCol; col++)
            {
                short tile = tiles[col][row];
                if(layer == 0)
                {
                    // ground layer: everything except the overhead tiles
                    if((tile < 25 || tile > 36) && tile != 0 && tile != 46 && tile != 47 && tile != 45 && tile != 52 && tile != 53 && tile != 54 && (tile < 123 || tile > 134))
                    {
                        // Tiles 20 and 21 change their look with the tile above: 48 or 49 above
                        // selects strip ids 62 or 63, otherwise 12 or 13. triggerTile reads the
                        // same neighbour.
                        if(tile == 20)
                        {
                            if(tiles[col][row - 1] == 48)
                                tile = 62;
                            else
                                tile = 12;
                        } else
                        if(tile == 21)
                        {
                            if(tiles[col][row - 1] == 49)
                                tile = 63;
                            else
                                tile = 13;
                        }
                        if(tile != 0)
                        {
                            // Clip to the one cell, draw the strip shifted left by its column,
                            // then restore the full-screen clip. Anchor 20 is TOP | LEFT.
                            graphics.setClip((col - firstCol) * tileSize - offsetX, (row - firstRow) * tileSize - offsetY, tileSize, tileSize);
                            drawBitmap(graphics, mapStrip, ((col - firstCol) * tileSize - offsetX) - tileFrameIndex[tile] * tileSize, (row - firstRow) * tileSize - offsetY, 20);
                            graphics.setClip(0, 0, screenWidth, screenHeight);
                        }
                    }
                    // With effects on, tiles above 102 get a second strip column drawn over the
                    // base one, chosen by group. Column 67 is used for the ids in the first list,
                    // 64 for 105, 109 and 113, 69 for 117, 118 and 135-140, and 68 for all others.
                    if(tile > 102 && effectsOn == 1)
                    {
                        if(tile != 103 && tile != 104 && tile != 107 && tile != 108 && tile != 111 && tile != 112 && tile != 115 && tile != 116 && tile != 123 && tile != 124 && tile != 127 && tile != 128 && tile != 131 && tile != 132)
                        {
                            if(tile != 105 && tile != 109 && tile != 113)
                            {
                                if(tile != 117 && tile != 118 && tile != 135 && tile != 136 && tile != 137 && tile != 138 && tile != 139 && tile != 140)
                                {
                                    graphics.setClip((col - firstCol) * tileSize - offsetX, (row - firstRow) * tileSize - offsetY, tileSize, tileSize);
                                    drawBitmap(graphics, mapStrip, ((col - firstCol) * tileSize - offsetX) - tileFrameIndex[68] * tileSize, (row - firstRow) * tileSize - offsetY, 20);
                                    graphics.setClip(0, 0, screenWidth, screenHeight);
                                } else
                                {
                                    graphics.setClip((col - firstCol) * tileSize - offsetX, (row - firstRow) * tileSize - offsetY, tileSize, tileSize);
                                    drawBitmap(graphics, mapStrip, ((col - firstCol) * tileSize - offsetX) - tileFrameIndex[69] * tileSize, (row - firstRow) * tileSize - offsetY, 20);
                                    graphics.setClip(0, 0, screenWidth, screenHeight);
                                }
                            } else
                            {
                                graphics.setClip((col - firstCol) * tileSize - offsetX, (row - firstRow) * tileSize - offsetY, tileSize, tileSize);
                                drawBitmap(graphics, mapStrip, ((col - firstCol) * tileSize - offsetX) - tileFrameIndex[64] * tileSize, (row - firstRow) * tileSize - offsetY, 20);
                                graphics.setClip(0, 0, screenWidth, screenHeight);
                            }
                        } else
                        {
                            graphics.setClip((col - firstCol) * tileSize - offsetX, (row - firstRow) * tileSize - offsetY, tileSize, tileSize);
                            drawBitmap(graphics, mapStrip, ((col - firstCol) * tileSize - offsetX) - tileFrameIndex[67] * tileSize, (row - firstRow) * tileSize - offsetY, 20);
                            graphics.setClip(0, 0, screenWidth, screenHeight);
                        }
                    } else
                    if(tile != 10 && tile != 11 && tile != 68)
                    {
                        // Tiles 23 and 24 are drawn once and then permanently replaced by 14 and
                        // 15.
                        if(tile == 23)
                        {
                            tiles[col][row] = 14;
                        } else
                        if(tile == 24)
                        {
                            tiles[col][row] = 15;
                        } else
                        if(tile == 42)
                        {
                            // Tiles 42 and 49 get a short green or red bar straddling the left
                            // edge of their cell.
                            graphics.setColor(65280);
                            graphics.fillRect(((col - firstCol) * tileSize - offsetX) - 4, ((row - firstRow) * tileSize - offsetY) + 9, 8, 2);
                        } else
                        if(tile == 49)
                        {
                            graphics.setColor(0xff0000);
                            graphics.fillRect(((col - firstCol) * tileSize - offsetX) - 4, ((row - firstRow) * tileSize - offsetY) + 9, 8, 2);
                        } else
                        if(tile == 55 && effectsOn == 1 && nextRandom() % 8 == 0)
                        {
                            // Tile 55 emits a kind-7 effect on about one frame in eight, two rows
                            // above the tile, with a random drift of -2 to 2 on each axis.
                            spawnEffect(7, (col * tileSize - 10 + 8) + nextRandom() % 10, (row - 2) * tileSize + 2 - nextRandom() % 4, -2 + nextRandom() % 5, -2 + nextRandom() % 5, 2, 7, 1, 4, 4, 3);
                        }
                    } else
                    if(effectsOn == 1 && nextRandom() % 4 == 0)
                    {
                        // Tiles 10, 11 and 68 puff a rising kind-6 effect on one frame in four
                        // while effects are on.
                        spawnEffect(6, (col * tileSize - 2 + 8) + nextRandom() % 4, (row * tileSize + 8) - nextRandom() % 4, 0, -1, -1, 5, 1, 2, 6, 2);
                    }
                    // Tiles 56 and 57 spawn effects when (frameCounter + col + row) % 3 is 0, so
                    // neighbouring tiles take turns, and they always draw an extra image over the
                    // cell. checkTileCollision makes the same tiles hurt kinds 0, 2 and 8.
                    if(tile == 56 || tile == 57)
                    {
                        if((frameCounter + col + row) % 3 == 0)
                        {
                            spawnEffect(9, (col * tileSize + 6) + nextRandom() % 4, row * tileSize + nextRandom() % 2, 0, -1, 1, 7, 1, 2, 6, 1);
                            spawnEffect(6, (col * tileSize + 6) + nextRandom() % 4, row * tileSize - 8, 0, -1, -1, 5, 1, 2, 4, 2);
                        }
                        drawBitmap(graphics, effectFrames[8][2], ((col - firstCol) * tileSize - offsetX) - 2, (row - firstRow) * tileSize - offsetY, 20);
                    }
                    // Tile 58 explodes every 20 frames through spawnBurst, with radius 24 and 10
                    // damage, hurting actors of either side nearby, but only while the tile is on
                    // screen.
                    if(tile == 58 && (frameCounter + col + row) % 20 == 0)
                        spawnBurst(col * tileSize, row * tileSize - 8, 24, 10);
                } else
                {
                    // overhead layer
                    if((tile >= 25 && tile <= 36) || tile == 0 || tile == 46 || tile == 47 || tile == 45 || tile == 52 || tile == 53 || tile == 54 || (tile >= 123 && tile <= 134))
                    {
                        if(tile != 0)
                        {
                            graphics.setClip((col - firstCol) * tileSize - offsetX, (row - firstRow) * tileSize - offsetY, tileSize, tileSize);
                            drawBitmap(graphics, mapStrip, ((col - firstCol) * tileSize - offsetX) - tileFrameIndex[tile] * tileSize, (row - firstRow) * tileSize - offsetY, 20);
                            graphics.setClip(0, 0, screenWidth, screenHeight);
                        }
                        // Same overlay groups as layer 0, except that ids 135-140 fall to the
                        // default overlay here.
                        if(tile > 102 && effectsOn == 1)
                        {
                            if(tile != 103 && tile != 104 && tile != 107 && tile != 108 && tile != 111 && tile != 112 && tile != 115 && tile != 116 && tile != 123 && tile != 124 && tile != 127 && tile != 128 && tile != 131 && tile != 132)
                            {
                                if(tile != 105 && tile != 109 && tile != 113)
                                {
                                    if(tile != 117 && tile != 118)
                                    {
                                        graphics.setClip((col - firstCol) * tileSize - offsetX, (row - firstRow) * tileSize - offsetY, tileSize, tileSize);
                                        drawBitmap(graphics, mapStrip, ((col - firstCol) * tileSize - offsetX) - tileFrameIndex[68] * tileSize, (row - firstRow) * tileSize - offsetY, 20);
                                        graphics.setClip(0, 0, screenWidth, screenHeight);
                                    } else
                                    {
                                        graphics.setClip((col - firstCol) * tileSize - offsetX, (row - firstRow) * tileSize - offsetY, tileSize, tileSize);
                                        drawBitmap(graphics, mapStrip, ((col - firstCol) * tileSize - offsetX) - tileFrameIndex[69] * tileSize, (row - firstRow) * tileSize - offsetY, 20);
                                        graphics.setClip(0, 0, screenWidth, screenHeight);
                                    }
                                } else
                                {
                                    graphics.setClip((col - firstCol) * tileSize - offsetX, (row - firstRow) * tileSize - offsetY, tileSize, tileSize);
                                    drawBitmap(graphics, mapStrip, ((col - firstCol) * tileSize - offsetX) - tileFrameIndex[64] * tileSize, (row - firstRow) * tileSize - offsetY, 20);
                                    graphics.setClip(0, 0, screenWidth, screenHeight);
                                }
                            } else
                            {
                                graphics.setClip((col - firstCol) * tileSize - offsetX, (row - firstRow) * tileSize - offsetY, tileSize, tileSize);
                                drawBitmap(graphics, mapStrip, ((col - firstCol) * tileSize - offsetX) - tileFrameIndex[67] * tileSize, (row - firstRow) * tileSize - offsetY, 20);
                                graphics.setClip(0, 0, screenWidth, screenHeight);
                            }
                        } else
                        if(tile == 28)
                        {
                            // Tiles 28, 54 and 53 draw a grey, red or green bar. When tile 52 is
                            // to their left, the bar appears on about half the frames at a random
                            // brightness; otherwise its brightness follows swayOffset. A shot
                            // striking switch tiles 39 or 40 in checkTileCollision can replace
                            // that 52.
                            if(tiles[col - 1][row] == 52)
                            {
                                if(nextRandom() % 2 == 1)
                                {
                                    // 0x808080 + n * 0x80808 raises each channel by 8 per step. n
                                    // is 0-3 here, and swayOffset up to 13 below lifts each
                                    // channel from 0x80 to 0xE8.
                                    graphics.setColor(0x808080 + (nextRandom() % 4) * 0x80808);
                                    graphics.fillRect(((col - firstCol) * tileSize - offsetX) - 12, ((row - firstRow) * tileSize - offsetY) + 2, 24, 3);
                                }
                            } else
                            {
                                graphics.setColor(0x808080 + swayOffset * 0x80808);
                                graphics.fillRect(((col - firstCol) * tileSize - offsetX) - 12, ((row - firstRow) * tileSize - offsetY) + 2, 24, 3);
                            }
                        } else
                        if(tile == 54)
                        {
                            if(tiles[col - 1][row] == 52)
                            {
                                if(nextRandom() % 2 == 1)
                                {
                                    graphics.setColor(0x800000 + (nextRandom() % 4) * 0x80000);
                                    graphics.fillRect(((col - firstCol) * tileSize - offsetX) - 12, ((row - firstRow) * tileSize - offsetY) + 2, 24, 3);
                                }
                            } else
                            {
                                graphics.setColor(0x800000 + swayOffset * 0x80000);
                                graphics.fillRect(((col - firstCol) * tileSize - offsetX) - 12, ((row - firstRow) * tileSize - offsetY) + 2, 24, 3);
                            }
                        } else
                        if(tile == 53)
                        {
                            if(tiles[col - 1][row] == 52)
                            {
                                if(nextRandom() % 2 == 1)
                                {
                                    graphics.setColor(0x8000 + (nextRandom() % 4) * 2048);
                                    graphics.fillRect(((col - firstCol) * tileSize - offsetX) - 12, ((row - firstRow) * tileSize - offsetY) + 2, 24, 3);
                                }
                            } else
                            {
                                graphics.setColor(0x8000 + swayOffset * 2048);
                                graphics.fillRect(((col - firstCol) * tileSize - offsetX) - 12, ((row - firstRow) * tileSize - offsetY) + 2, 24, 3);
                            }
                        } else
                        if(tile == 32)
                        {
                            graphics.setColor(65280);
                            graphics.fillRect(((col - firstCol) * tileSize - offsetX) - 3, ((row - firstRow) * tileSize - offsetY) + 8, 6, 3);
                        } else
                        if(tile == 47)
                        {
                            graphics.setColor(0xff0000);
                            graphics.fillRect(((col - firstCol) * tileSize - offsetX) - 3, ((row - firstRow) * tileSize - offsetY) + 8, 6, 3);
                        } else
                        if(tile == 36 && effectsOn == 1)
                        {
                            // Tile 36 sprinkles six random pixels over a 13 x 5 area each frame.
                            graphics.setColor(2095305);
                            int sparkX = ((col - firstCol) * tileSize - offsetX) - 3;
                            int sparkY = ((row - firstRow) * tileSize - offsetY) + 5;
                            for(int spark = 0; spark < 6; spark++)
                                graphics.fillRect(sparkX + nextRandom() % 13, sparkY + nextRandom() % 5, 1, 1);

                        }
                    }
                    // Tiles 60 and 61, placed by triggerTile, are drawn once in layer 0 and then
                    // turn into 41 and 42 here, with 31 and 32 written to the row above.
                    if(tile == 60)
                    {
                        tiles[col][row] = 41;
                        tiles[col][row - 1] = 31;
                    }
                    if(tile == 61)
                    {
                        tiles[col][row] = 42;
                        tiles[col][row - 1] = 32;
                    }
                }
            }

        }

    }

    /**
     * Moves an occupant between a small creature and a host. A kind 2 or 3 looks for a live, empty
     * kind-0 or kind-1 host within 32 px on both axes. The creature's slot is freed, its life is
     * parked in the host's spawnDelay, and its rank, side, aggression and inventory are copied
     * across. An occupied host does the reverse: it is emptied and stopped, and a new creature is
     * spawned where it stood. Returns 1 when a move happened, else 0.
     */
    final int transformActor(int index)
    {
        int result = 0;
        if(actors[index].kind != 2 && actors[index].kind != 3)
        {
            if(actors[index].kind == 1 || actors[index].kind == 0)
            {
                int x = actors[index].x;
                int y = actors[index].y;
                byte state = actors[index].state;
                int stored = actors[index].spawnDelay;
                int oldIndex = index;
                actors[index].reloadTime = 0;
                actors[index].dy = 0;
                actors[index].dx = 0;
                actors[index].thrust = 0;
                actors[index].layer = 0;
                actors[index].state = 0;
                byte newIndex;
                // The player always leaves as a kind 2. Another side-0 host releases a kind 2, and
                // an enemy host releases a kind 3, plus a second kind 3 at the same spot half the
                // time.
                if(index == playerIndex)
                {
                    byte spawned = spawnCreature((byte)2, 0);
                    cameraTarget = spawned;
                    playerIndex = spawned;
                    newIndex = spawned;
                } else
                if(actors[index].startKind == 0)
                {
                    newIndex = spawnCreature((byte)2, 0);
                } else
                {
                    if(nextRandom() % 2 == 0)
                    {
                        byte extra = spawnCreature((byte)3, 0);
                        actors[extra].x = x;
                        actors[extra].y = y;
                        actors[extra].state = state;
                    }
                    newIndex = spawnCreature((byte)3, 0);
                }
                // Inventory moves with the occupant, and the host's copy is cleared.
                for(int item = 0; item < 6; item++)
                {
                    actors[newIndex].frames[item][0] = actors[oldIndex].frames[item][0];
                    actors[newIndex].frames[item][1] = actors[oldIndex].frames[item][1];
                    actors[oldIndex].frames[item][0] = 0;
                    actors[oldIndex].frames[item][1] = 0;
                }

                result = 1;
                actors[newIndex].x = x;
                actors[newIndex].y = y;
                actors[newIndex].state = state;
                // Life comes from spawnDelay, parked when the creature moved in, not from the new
                // kind's default.
                actors[newIndex].life = stored;
            }
        } else
        {
            // take over a nearby free host
            for(byte other = 0; other < 120; other++)
                if(actors[other].life > 0 && Math.abs(actors[index].x - actors[other].x) < 32 && Math.abs(actors[index].y - actors[other].y) < 32 && actors[other].layer == 0 && (actors[other].kind == 0 || actors[other].kind == 1))
                {
                    // Example: a kind 2 with 60 life boards a kind-1 host. The host keeps its own
                    // 200 life and remembers 60, which the creature gets back on leaving.
                    actors[other].spawnDelay = actors[index].life;
                    actors[index].life = 0;
                    if(index == playerIndex)
                    {
                        cameraTarget = other;
                        playerIndex = other;
                    }
                    // Marking the host as occupied lets steerCreature move it and makes drawActors
                    // use its facing frames.
                    actors[other].layer = 1;
                    actors[other].state = actors[index].state;
                    actors[other].startKind = actors[index].startKind;
                    actors[other].moveX = actors[index].moveX;
                    for(int item = 0; item < 6; item++)
                    {
                        actors[other].frames[item][0] = actors[index].frames[item][0];
                        actors[other].frames[item][1] = actors[index].frames[item][1];
                    }

                    // Setting other to 120 ends the search after the first host is taken.
                    other = 120;
                    result = 1;
                }

        }
        return result;
    }

    /**
     * Single draw call for images. The anchors callers pass are Graphics constants: 3 centre, 20
     * top-left, 24 top-right, 33 bottom-centre, 36 bottom-left and 40 bottom-right.
     */
    public final void drawBitmap(Object obj, Object obj1, int i, int j, int k)
    {
        ((Graphics)obj).drawImage((Image)obj1, i, j, k);
    }

    /**
     * Turns the key flags into the player's facing (cooldown) and thrust for this frame.
     * thrust is cleared first, so the player moves only on frames where a direction is held. Player
     * cooldown values are: keyUp 0 (moves up), keyRight 4 (right), keyDown 8 (down) and keyLeft 12
     * (left). The two-key combinations checked later override these with 2, 6, 10 and 14, the
     * headings in between.
     */
    protected final void updatePlayer(Object obj)
    {
        actors[playerIndex].thrust = 0;
        // The back key pauses the game; the menus take over on the next render.
        if(menuBackPressed)
        {
            setScreen(1);
            menuSelection = 1;
            menuBackPressed = false;
        }
        // Fire first tries to board or leave a host. Only when transformActor finds nothing does
        // it cycle to the next inventory slot.
        if(firePressed)
        {
            if(transformActor(playerIndex) == 0)
            {
                selectedSlot++;
                if(selectedSlot >= 6)
                    selectedSlot = 0;
                soundPlayer.play2(4);
            }
            firePressed = false;
        }
        // walkHeld advances the slot on every frame it is set.
        if(walkHeld)
        {
            selectedSlot++;
            if(selectedSlot >= 6)
                selectedSlot = 0;
        }
        if(keyReleased)
            keyReleased = false;
        if(keyUp || keyUpAlt || keyUpThird || keyUpFourth)
        {
            // A kind-8 player steers like a vehicle: right and left turn the facing by one of 16
            // steps, up drives forward, and down drives backward with thrust -1.
            if(actors[playerIndex].kind != 8)
            {
                actors[playerIndex].cooldown = 0;
                actors[playerIndex].thrust = 1;
            } else
            {
                actors[playerIndex].thrust = 1;
            }
        }
        if(keyRight || keyRightAlt || keyRightThird || keyRightFourth)
        {
            if(actors[playerIndex].kind != 8)
            {
                actors[playerIndex].cooldown = 4;
                actors[playerIndex].thrust = 1;
            } else
            {
                actors[playerIndex].cooldown++;
                if(actors[playerIndex].cooldown > 15)
                    actors[playerIndex].cooldown = 0;
            }
        }
        if(keyDown || keyDownAlt || keyDownThird || keyDownFourth)
        {
            if(actors[playerIndex].kind != 8)
            {
                actors[playerIndex].cooldown = 8;
                actors[playerIndex].thrust = 1;
            } else
            {
                actors[playerIndex].thrust = -1;
            }
        }
        if(keyLeft || keyLeftAlt || keyLeftThird || keyLeftFourth)
        {
            if(actors[playerIndex].kind != 8)
            {
                actors[playerIndex].cooldown = 12;
                actors[playerIndex].thrust = 1;
            } else
            {
                actors[playerIndex].cooldown--;
                if(actors[playerIndex].cooldown < 0)
                    actors[playerIndex].cooldown = 15;
            }
        }
        // Using an item drops it as a pickup at the player's feet with life 20, since pickups do
        // not age, and the stored byte is discarded. checkActorHit needs the pickup strictly above
        // the feet, so the drop is not picked straight back up while the player stays put or moves
        // up.
        if((useItem || useItemQueued) && actors[playerIndex].frames[selectedSlot][0] != 0)
        {
            spawnProjectile(actors[playerIndex].x, actors[playerIndex].y, 0, actors[playerIndex].frames[selectedSlot][0], (byte)0);
            actors[playerIndex].frames[selectedSlot][0] = 0;
            actors[playerIndex].frames[selectedSlot][1] = 0;
        }
        if(actors[playerIndex].kind != 8)
        {
            // Diagonals are tested last, so they override the single directions set above. On the
            // Alt and Fourth key sets the 5-key flags count as down.
            if(keyUpAlt && keyRightAlt || keyUp && keyRight || keyUpFourth && keyRightFourth || keyUpThird && keyRightThird)
            {
                actors[playerIndex].cooldown = 2;
                actors[playerIndex].thrust = 1;
            }
            if((keyDownAlt || keyFiveHeld) && keyRightAlt || keyDown && keyRight || (keyDownFourth || keyFivePressed) && keyRightFourth || keyDownThird && keyRightThird)
            {
                actors[playerIndex].cooldown = 6;
                actors[playerIndex].thrust = 1;
            }
            if((keyDownAlt || keyFiveHeld) && keyLeftAlt || keyDown && keyLeft || (keyDownFourth || keyFivePressed) && keyLeftFourth || keyDownThird && keyLeftThird)
            {
                actors[playerIndex].cooldown = 10;
                actors[playerIndex].thrust = 1;
            }
            if(keyUpAlt && keyLeftAlt || keyUp && keyLeft || keyUpFourth && keyLeftFourth || keyUpThird && keyLeftThird)
            {
                actors[playerIndex].cooldown = 14;
                actors[playerIndex].thrust = 1;
            }
        }
        // tint 0 means ready, and 1 asks updateActors to fire this frame. After creatureAttack
        // sets a reload value t, tint counts down each frame and jumps from 2 to 0. With the key
        // held, the next shot therefore comes t - 1 frames later: t 9 gives one shot every 8
        // frames, t 2 one shot per frame.
        if((actionKey || actionQueued) && actors[playerIndex].tint == 0)
            actors[playerIndex].tint = 1;
        if(fireKey && actors[playerIndex].tint == 0)
            actors[playerIndex].tint = 1;
        // One-frame inputs are consumed here.
        actionQueued = false;
        useItemQueued = false;
        keyDownFourth = false;
        keyRightFourth = false;
        keyFivePressed = false;
        keyLeftFourth = false;
        keyUpFourth = false;
        keyRightThird = false;
        keyLeftThird = false;
        keyDownThird = false;
        keyUpThird = false;
    }

    /**
     * One movement step. While thrust is nonzero the actor is thrusting: its animation advances and
     * its velocity grows by direction * thrust along the heading, capped at animFrame on each axis.
     * A thrust of -1 thrusts backwards. applyX and applyY let moveActor allow thrust on only one
     * axis after a collision. Example for a fresh kind-2 actor (direction 3, animFrame 4, soundId
     * 2): holding a direction gives 3 then 4 px per frame, and after release friction takes 2 off
     * every second frame, so it stops within four frames.
     */
    protected final void applyPhysics(Sprite sprite, byte applyX, byte applyY, int index)
    {
        if(sprite.thrust != 0)
        {
            // posX is the animation tick. It wraps at stance * targetId, which is 4 * 2 = 8 ticks
            // for kinds 1 and 2.
            sprite.posX++;
            if(sprite.posX >= sprite.stance * sprite.targetId)
                sprite.posX = 0;
            // eight headings, clockwise from up
            switch(sprite.cooldown / sprite.lives)
            {
            // Example: actors have lives 2, so cooldown 6 is heading 3, which adds to both dx and
            // dy. Projectiles have lives 1 and store the heading directly.
            case 0:
                if(applyY == 1)
                    sprite.dy -= sprite.direction * sprite.thrust;
                break;

            case 1:
                if(applyX == 1)
                    sprite.dx += sprite.direction * sprite.thrust;
                if(applyY == 1)
                    sprite.dy -= sprite.direction * sprite.thrust;
                break;

            case 2:
                if(applyX == 1)
                    sprite.dx += sprite.direction * sprite.thrust;
                break;

            case 3:
                if(applyX == 1)
                    sprite.dx += sprite.direction * sprite.thrust;
                if(applyY == 1)
                    sprite.dy += sprite.direction * sprite.thrust;
                break;

            case 4:
                if(applyY == 1)
                    sprite.dy += sprite.direction * sprite.thrust;
                break;

            case 5:
                if(applyX == 1)
                    sprite.dx -= sprite.direction * sprite.thrust;
                if(applyY == 1)
                    sprite.dy += sprite.direction * sprite.thrust;
                break;

            case 6:
                if(applyX == 1)
                    sprite.dx -= sprite.direction * sprite.thrust;
                break;

            case 7:
                if(applyX == 1)
                    sprite.dx -= sprite.direction * sprite.thrust;
                if(applyY == 1)
                    sprite.dy -= sprite.direction * sprite.thrust;
                break;

            default:
                break;
            }
            // animFrame caps speed on each axis separately, so a diagonal mover reaches the cap on
            // both axes.
            byte maxSpeed = sprite.animFrame;
            if(sprite.dx > maxSpeed)
                sprite.dx = maxSpeed;
            if(sprite.dy > maxSpeed)
                sprite.dy = maxSpeed;
            if(sprite.dx < -maxSpeed)
                sprite.dx = (byte)(-maxSpeed);
            if(sprite.dy < -maxSpeed)
                sprite.dy = (byte)(-maxSpeed);
        }
        // Friction (soundId) acts on even frames only and stops at zero without reversing the
        // direction.
        if(frameCounter % 2 == 0)
        {
            if(sprite.dx > 0)
            {
                sprite.dx -= sprite.soundId;
                if(sprite.dx < 0)
                    sprite.dx = 0;
            }
            if(sprite.dx < 0)
            {
                sprite.dx += sprite.soundId;
                if(sprite.dx > 0)
                    sprite.dx = 0;
            }
            if(sprite.dy > 0)
            {
                sprite.dy -= sprite.soundId;
                if(sprite.dy < 0)
                    sprite.dy = 0;
            }
            if(sprite.dy < 0)
            {
                sprite.dy += sprite.soundId;
                if(sprite.dy > 0)
                    sprite.dy = 0;
            }
        }
        // moveY is added after the cap, so an effect's drift can push past maxSpeed. Burst debris
        // with dy -8, upward thrust 1 and moveY 2 gains 1 per frame (-9, then -7), so it rises and
        // then falls.
        sprite.dy += sprite.moveY;
        // An airborne actor that is thrusting undoes the tick added above, so its walk animation
        // holds still.
        if(sprite.lift > 0 && sprite.kind < 10 && sprite.thrust != 0)
        {
            sprite.posX--;
            if(sprite.posX < 0)
                sprite.posX = 0;
        }
        // reloadTime is the vertical speed of lift and drops by 1 each frame as gravity. Kind
        // 2 falls on only two frames out of four.
        if(frameCounter % 4 <= 1 || sprite.kind != 2)
            sprite.reloadTime--;
        // A player with no velocity returns to its standing frame.
        if(sprite.dx == 0 && sprite.dy == 0 && index == playerIndex)
            sprite.posX = 0;
        sprite.x += sprite.dx;
        sprite.y += sprite.dy;
        // lift changes by the vertical speed; dropping below 0 means landing.
        sprite.lift += sprite.reloadTime;
        if(sprite.lift < 0)
        {
            // Thrown shot 15 bounces and loses 2 of speed each time: launched at 5, it meets the
            // ground moving at -5, rebounds at 3, later at 1, then stays down.
            if(sprite.kind == 15 && sprite.reloadTime < 0)
                sprite.reloadTime = (byte)Math.max((-sprite.reloadTime) - 2, 0);
            else
                sprite.reloadTime = 0;
            sprite.lift = 0;
        }
        // active holds the verdict of the most recent isBlocking call for this sprite, which is
        // true on tiles 64, 67, 68 and 69. A sprite moving on the ground there gets a hop of speed
        // 3.
        if(sprite.lift == 0 && sprite.reloadTime == 0 && sprite.active && (sprite.dx != 0 || sprite.dy != 0))
            sprite.reloadTime = 3;
    }

    /**
     * Fires the weapon of actor id. A side-0 kind 2 fires according to its item in the selected
     * slot, a side-0 kind 1 fires two guns, and side-1 actors fire their own shot kinds. Shot
     * life is 8 + priority + 5 * bonus frames, which is 16 at rank 0 with priority 8. bonus is the
     * rank (state), halved for the player.
     */
    final void creatureAttack(byte id)
    {
        // Each player call counts as a shot, except while holding item 90; that item also cancels
        // the attack by zeroing tint.
        if(id == playerIndex)
        {
            if(actors[id].frames[selectedSlot][0] == 90 && actors[id].kind == 2)
            {
                actors[id].tint = 0;
                return;
            }
            shots++;
        }
        int bonus = actors[id].state;
        if(id == playerIndex)
            bonus = actors[id].state / 2;
        int first = 80;
        int second = 80;
        if(actors[id].startKind == 0)
        {
            if(actors[id].kind == 2)
            {
                if(actors[id].frames[selectedSlot][0] == 95)
                {
                    // Item 95 fires shot 10 at speed 9 for 20 damage with reload tint 9, one shot
                    // per 8 frames while held. The muzzle position jitters by a pixel.
                    first = spawnProjectile((actors[id].x + muzzleOffsets[actors[id].cooldown / 2][0] + nextRandom() % 2) - 1, (actors[id].y + muzzleOffsets[actors[id].cooldown / 2][1]) - nextRandom() % 2, actors[id].cooldown / 2, (byte)10, (byte)9);
                    actors[id].tint = 9;
                    if(first < 80)
                    {
                        projectiles[first].level = 20;
                        projectiles[first].life = 8 + actors[id].priority + bonus * 5;
                        soundPlayer.play2(5);
                    }
                } else
                if(actors[id].frames[selectedSlot][0] == 96)
                {
                    // Item 96 fires shot 11 at speed 9 for 2 damage, with up to 3 px of jitter.
                    // Its tint of 2 lets it fire every frame.
                    first = spawnProjectile((actors[id].x + muzzleOffsets[actors[id].cooldown / 2][0] + nextRandom() % 7) - 3, (actors[id].y + muzzleOffsets[actors[id].cooldown / 2][1]) - nextRandom() % 7, actors[id].cooldown / 2, (byte)11, (byte)9);
                    actors[id].tint = 2;
                    if(first < 80)
                    {
                        projectiles[first].level = 2;
                        projectiles[first].life = 8 + actors[id].priority + bonus * 5;
                        soundPlayer.play2(12);
                    }
                } else
                if(actors[id].frames[selectedSlot][0] == 97)
                {
                    // Item 97 fires shot 12 at speed 8 for 30 damage on contact plus its end
                    // burst. Tint 19 allows one shot per 18 frames, and the shot trails smoke.
                    first = spawnProjectile((actors[id].x + muzzleOffsets[actors[id].cooldown / 2][0] + nextRandom() % 2) - 1, (actors[id].y + muzzleOffsets[actors[id].cooldown / 2][1]) - nextRandom() % 2, actors[id].cooldown / 2, (byte)12, (byte)8);
                    actors[id].tint = 19;
                    if(first < 80)
                    {
                        projectiles[first].level = 30;
                        projectiles[first].life = 8 + actors[id].priority + bonus * 5;
                        soundPlayer.play2(3);
                    }
                } else
                if(actors[id].frames[selectedSlot][0] == 91)
                {
                    // Item 91 fires shot 13 with a six-frame animation and a fixed life of 8
                    // frames. posX -1 makes the first physics step land on frame 0.
                    first = spawnProjectile((actors[id].x + muzzleOffsets[actors[id].cooldown / 2][0] + nextRandom() % 8) - 4, (actors[id].y + muzzleOffsets[actors[id].cooldown / 2][1]) + nextRandom() % 8 - 4, actors[id].cooldown / 2, (byte)13, (byte)9);
                    actors[id].tint = 2;
                    if(first < 80)
                    {
                        projectiles[first].level = 3;
                        projectiles[first].stance = 6;
                        projectiles[first].targetId = 1;
                        projectiles[first].life = 8;
                        projectiles[first].posX = -1;
                        soundPlayer.play2(2);
                    }
                } else
                if(actors[id].frames[selectedSlot][0] == 92)
                {
                    // Item 92 fires shot 14 for 4 damage, with two animation frames of two ticks
                    // each. Tint 4 allows one shot per 3 frames.
                    first = spawnProjectile((actors[id].x + muzzleOffsets[actors[id].cooldown / 2][0] + nextRandom() % 2) - 1, (actors[id].y + muzzleOffsets[actors[id].cooldown / 2][1]) - nextRandom() % 2, actors[id].cooldown / 2, (byte)14, (byte)6);
                    actors[id].tint = 4;
                    if(first < 80)
                    {
                        projectiles[first].stance = 2;
                        projectiles[first].targetId = 2;
                        projectiles[first].level = 4;
                        projectiles[first].life = 8 + actors[id].priority + bonus * 5;
                        soundPlayer.play2(5);
                    }
                } else
                if(actors[id].frames[selectedSlot][0] == 93)
                {
                    // Shot 15 is thrown. It starts with lift speed 5, no thrust,
                    // friction 1 and a 50-frame life, and it bounces in applyPhysics.
                    first = spawnProjectile((actors[id].x + muzzleOffsets[actors[id].cooldown / 2][0] + nextRandom() % 2) - 1, (actors[id].y + muzzleOffsets[actors[id].cooldown / 2][1]) - nextRandom() % 2, actors[id].cooldown / 2, (byte)15, (byte)8);
                    actors[id].tint = 19;
                    if(first < 80)
                    {
                        projectiles[first].reloadTime = 5;
                        projectiles[first].level = 15;
                        projectiles[first].life = 50;
                        projectiles[first].soundId = 1;
                        projectiles[first].thrust = 0;
                        soundPlayer.play2(3);
                    }
                } else
                if(actors[id].frames[selectedSlot][0] == 94)
                {
                    // Item 94 fires slow shot 16 (speed 4) for 40 damage on contact and a large
                    // burst when it ends. Tint 29 allows one shot per 28 frames.
                    first = spawnProjectile((actors[id].x + muzzleOffsets[actors[id].cooldown / 2][0] + nextRandom() % 2) - 1, (actors[id].y + muzzleOffsets[actors[id].cooldown / 2][1]) - nextRandom() % 2, actors[id].cooldown / 2, (byte)16, (byte)4);
                    actors[id].tint = 29;
                    if(first < 80)
                    {
                        projectiles[first].level = 40;
                        projectiles[first].life = 8 + actors[id].priority + bonus * 5;
                    }
                }
            } else
            if(actors[id].kind == 1)
            {
                // A side-0 kind 1 can fire every frame (tint 2). Its first gun adds shot 14 only
                // on frames where frameCounter % 3 is 1, and its second gun adds shot 13 on each
                // call.
                actors[id].tint = 2;
                if(frameCounter % 3 == 1 && (first = spawnProjectile((actors[id].x + aimOffsets[actors[id].cooldown / 2][0] + nextRandom() % 2) - 1, (actors[id].y + aimOffsets[actors[id].cooldown / 2][1]) - nextRandom() % 2, actors[id].cooldown / 2, (byte)14, (byte)6)) < 80)
                {
                    projectiles[first].stance = 2;
                    projectiles[first].targetId = 2;
                    projectiles[first].level = 4;
                    projectiles[first].life = 8 + actors[id].priority + bonus * 5;
                    soundPlayer.play2(5);
                }
                if((second = spawnProjectile((actors[id].x + aimOffsets[10 + actors[id].cooldown / 2][0] + nextRandom() % 8) - 4, (actors[id].y + aimOffsets[10 + actors[id].cooldown / 2][1]) + nextRandom() % 8 - 4, actors[id].cooldown / 2, (byte)13, (byte)9)) < 80)
                {
                    projectiles[second].level = 3;
                    projectiles[second].stance = 6;
                    projectiles[second].targetId = 1;
                    projectiles[second].life = 8;
                    projectiles[second].posX = -1;
                    soundPlayer.play2(2);
                }
            }
        } else
        if(actors[id].startKind == 1)
        {
            // Enemies fire from just above their position. Kind 7 fires shot 23 for 20 damage; the
            // rest fire shot 24 for 5, or 10 for kind 4 and 15 for kind 5. Tints 9 and 24 allow at
            // most one shot per 8 or 23 frames.
            if(actors[id].kind == 7)
            {
                first = spawnProjectile(actors[id].x + nextRandom() % 2 + 1, (actors[id].y - 3) - nextRandom() % 2, actors[id].cooldown / 2, (byte)23, (byte)7);
                actors[id].tint = 9;
                if(first < 80)
                {
                    projectiles[first].stance = 3;
                    projectiles[first].targetId = 1;
                    projectiles[first].level = 20;
                    projectiles[first].life = 8 + actors[id].priority + bonus * 5;
                    soundPlayer.play2(11);
                }
            } else
            {
                first = spawnProjectile(actors[id].x + nextRandom() % 2 + 1, (actors[id].y - 3) - nextRandom() % 2, actors[id].cooldown / 2, (byte)24, (byte)7);
                actors[id].tint = 24;
                if(first < 80)
                {
                    projectiles[first].stance = 3;
                    projectiles[first].targetId = 1;
                    projectiles[first].level = 5;
                    if(actors[id].kind == 4)
                        projectiles[first].level = 10;
                    if(actors[id].kind == 5)
                        projectiles[first].level = 15;
                    projectiles[first].life = 8 + actors[id].priority + bonus * 5;
                    soundPlayer.play2(11);
                }
            }
        }
        if(first < 80)
        {
            // A shot records its shooter's side, which checkActorHit compares, and the shooter's
            // index in state, which scoring and tail colours read.
            projectiles[first].startKind = actors[id].startKind;
            projectiles[first].state = id;
            // For kind-2 and kind-3 shooters the shot gets friction 0 unless it was set to 1 (shot
            // 15), and a 4 x 4 box.
            if(actors[id].kind == 2 || actors[id].kind == 3)
            {
                if(projectiles[first].soundId != 1)
                    projectiles[first].soundId = 0;
                if(projectiles[first].level == 0)
                    projectiles[first].level = actors[id].level + bonus * 5;
                projectiles[first].startKind = actors[id].startKind;
                if(projectiles[first].life == 0)
                    projectiles[first].life = 8 + actors[id].priority + bonus * 5;
                projectiles[first].boxWidth = 4;
                projectiles[first].boxHeight = 4;
                projectiles[first].moveY = 1;
            }
            // Every shot ends with moveY 0, so no shot drifts.
            projectiles[first].moveY = 0;
        }
        if(second < 80)
        {
            projectiles[second].startKind = actors[id].startKind;
            projectiles[second].state = id;
            projectiles[second].moveY = 0;
        }
    }

    /**
     * AI for every actor except the player, run after that actor has moved. Only actors with at
     * least 5 life act, and only kinds 2-8 or occupied hosts; empty hosts and kind 9 never steer.
     * Every steering actor heads for the camera target, which is the player, whichever side it is
     * on.
     */
    final void steerCreature(byte id)
    {
        if(actors[id].life >= 5)
        {
            if(actors[id].kind == 3 || actors[id].kind == 2 || actors[id].kind == 4 || actors[id].kind == 5 || actors[id].kind == 6 || actors[id].kind == 7 || actors[id].kind == 8 || actors[id].layer != 0)
            {
                // With chance moveX / 25 per frame the actor turns toward its goal. Kind 8 aims
                // straight at the player each time. Others refresh the goal only on frames
                // divisible by 10, adding up to 24 px of random error on each axis.
                if(nextRandom() % 25 < actors[id].moveX)
                {
                    actors[id].cooldown = 0;
                    if(actors[id].kind == 8)
                    {
                        actors[id].fireRate = actors[cameraTarget].x;
                        actors[id].rotation = actors[cameraTarget].y;
                    } else
                    if(frameCounter % 10 == 0)
                    {
                        actors[id].fireRate = actors[cameraTarget].x;
                        actors[id].rotation = actors[cameraTarget].y;
                        actors[id].rotation += -24 + nextRandom() % 48;
                        actors[id].fireRate += -24 + nextRandom() % 48;
                    }
                    // Picks heading 0-7 toward the goal: diagonals first, then a straight heading
                    // if one axis matches. Example: an actor at (100, 200) with goal (150, 120)
                    // has x smaller and y greater, so it takes heading 1 (up-right), stored as
                    // cooldown 2.
                    if(actors[id].x < actors[id].fireRate && actors[id].y < actors[id].rotation)
                        actors[id].cooldown = 3;
                    if(actors[id].x > actors[id].fireRate && actors[id].y < actors[id].rotation)
                        actors[id].cooldown = 5;
                    if(actors[id].x < actors[id].fireRate && actors[id].y > actors[id].rotation)
                        actors[id].cooldown = 1;
                    if(actors[id].x > actors[id].fireRate && actors[id].y > actors[id].rotation)
                        actors[id].cooldown = 7;
                    if(actors[id].cooldown == 0)
                    {
                        if(actors[id].x < actors[id].fireRate)
                            actors[id].cooldown = 2;
                        if(actors[id].x > actors[id].fireRate)
                            actors[id].cooldown = 6;
                        if(actors[id].y < actors[id].rotation)
                            actors[id].cooldown = 4;
                        if(actors[id].y > actors[id].rotation)
                            actors[id].cooldown = 0;
                    }
                    // Doubled onto the 16-step facing scale and clamped to 0-15.
                    actors[id].cooldown *= 2;
                    if(actors[id].cooldown > 15)
                        actors[id].cooldown = 15;
                    if(actors[id].cooldown < 0)
                        actors[id].cooldown = 0;
                    actors[id].thrust = 1;
                }
                // Random wandering: a new even facing on one frame in 20, and a stop on one frame
                // in 40.
                if(nextRandom() % 20 == 1)
                {
                    actors[id].cooldown = (byte)(nextRandom() % 8 * 2);
                    actors[id].thrust = 1;
                }
                // A kind-2 follower sometimes halts while the player stands still and no enemy is
                // on screen.
                if(actors[id].kind == 2 && actors[playerIndex].thrust == 0 && nearbyEnemies == 0 && nextRandom() % 5 == 1)
                    actors[id].thrust = 0;
                if(nextRandom() % 40 == 1)
                    actors[id].thrust = 0;
                // Attack roll. At difficulty 2 the roll is out of 60, so moveX 18 attacks on 30%
                // of frames, but only while some actor not on side 0 was on screen last frame and
                // the reload tint is 0.
                if(nextRandom() % (80 - difficulty * 10) < actors[id].moveX && actors[id].tint == 0 && nearbyEnemies > 0)
                    actors[id].tint = 1;
                // Kind 7 adds a side-1 kind 4 within 16 px on about one frame in 50, while the
                // pool has room.
                if(actors[id].kind == 7 && nextRandom() % 50 == 0)
                {
                    System.out.println("Spawn Adolesent");
                    byte spawned;
                    if((spawned = spawnCreature((byte)4, 1)) != 120)
                    {
                        actors[spawned].x = (actors[id].x - 16) + nextRandom() % 33;
                        actors[spawned].y = (actors[id].y - 16) + nextRandom() % 33;
                    }
                }
            }
        }
    }

    /**
     * Effects share the projectile pool: a slot is claimed through spawnProjectile, then velocity,
     * drift, life and animation are overwritten. Heading stays 0, so each frame the effect is also
     * pushed upward by speed, capped at maxSpeed. Returns the slot, or 80 when the pool is full
     * and nothing was made.
     */
    final int spawnEffect(int type, int x, int y, int dx, int dy, int gravity,
            int life, int speed, int maxSpeed, int frameCount, int frameDelay)
    {
        int slot;
        if((slot = spawnProjectile(x, y, 0, (byte)type, (byte)speed)) < 80)
        {
            projectiles[slot].kind = (byte)type;
            projectiles[slot].dx = (byte)dx;
            projectiles[slot].dy = (byte)dy;
            projectiles[slot].moveY = (byte)gravity;
            projectiles[slot].life = (byte)life;
            projectiles[slot].direction = (byte)speed;
            projectiles[slot].animFrame = (byte)maxSpeed;
            projectiles[slot].stance = (byte)frameCount;
            projectiles[slot].targetId = (byte)frameDelay;
        }
        return slot;
    }

    /**
     * Moves one actor for a frame, sliding along walls. It first runs full physics from the start
     * state; if the box hits a blocking tile it retries with only vertical thrust, then only
     * horizontal, recording in power (x allowed) and defense (y allowed) which axes are free. It
     * then restores the start state and runs physics once for real with those flags, fires trigger
     * tiles around the new position, and checks enemy contact for the player.
     */
    final void moveActor(byte id)
    {
        Bounds rectangle = new Bounds();
        int startX = actors[id].x;
        int startY = actors[id].y;
        int startLift = actors[id].lift;
        byte startDx = actors[id].dx;
        byte startDy = actors[id].dy;
        byte startReload = actors[id].reloadTime;
        int startFrame = actors[id].posX;
        actors[id].power = 1;
        actors[id].defense = 1;
        applyPhysics(actors[id], (byte)1, (byte)1, id);
        byte newDx = actors[id].dx;
        byte newDy = actors[id].dy;
        rectangle.width = actors[id].boxWidth;
        rectangle.height = actors[id].boxHeight;
        rectangle.x = actors[id].x;
        rectangle.y = actors[id].y;
        short hit;
        // on collision retry with only one axis, then the other
        if((hit = checkTileCollision(rectangle, id, 0, 0)) != -1)
        {
            // Touching tile 101 or 102 ends the level for the player: the stats screen (11)
            // follows after 1200 ms.
            if(id == playerIndex && (hit == 101 || hit == 102))
            {
                nextActionTime = System.currentTimeMillis() + 1200L;
                soundPlayer.play2(14);
                setScreen(11);
            }
            actors[id].x = startX;
            actors[id].y = startY;
            // The first retry drops horizontal speed and keeps vertical speed.
            actors[id].dx = 0;
            actors[id].dy = startDy;
            actors[id].posX = startFrame;
            applyPhysics(actors[id], (byte)0, (byte)1, id);
            rectangle.width = actors[id].boxWidth;
            rectangle.height = actors[id].boxHeight;
            rectangle.x = actors[id].x;
            rectangle.y = actors[id].y;
            short hitY;
            if((hitY = checkTileCollision(rectangle, id, 0, 0)) != -1)
            {
                if(id == playerIndex && (hitY == 101 || hitY == 102))
                    setScreen(11);
                actors[id].defense = 0;
                actors[id].x = startX;
                actors[id].y = startY;
                actors[id].dx = startDx;
                actors[id].dy = 0;
                actors[id].posX = startFrame;
                applyPhysics(actors[id], (byte)1, (byte)0, id);
                rectangle.width = actors[id].boxWidth;
                rectangle.height = actors[id].boxHeight;
                rectangle.x = actors[id].x;
                rectangle.y = actors[id].y;
                short hitX;
                if((hitX = checkTileCollision(rectangle, id, 0, 0)) != -1)
                    actors[id].power = 0;
                if(id == playerIndex && (hitX == 101 || hitX == 102))
                    setScreen(11);
            } else
            {
                // The vertical-only retry was clear, so only x is blocked.
                actors[id].power = 0;
            }
        }
        actors[id].x = startX;
        actors[id].y = startY;
        actors[id].lift = startLift;
        actors[id].dx = startDx;
        actors[id].dy = startDy;
        actors[id].reloadTime = startReload;
        actors[id].posX = startFrame;
        // A blocked kind 0 on the ground bounces off the wall with lift speed (2 + |trial speed|)
        // >> 2 on the faster axis; a speed of 9 gives 11 >> 2 = 2.
        if(actors[id].power == 0)
        {
            actors[id].dx = 0;
            if(actors[id].lift == 0 && actors[id].kind == 0)
            {
                if(Math.abs(startDx) > Math.abs(startDy))
                    actors[id].reloadTime = (byte)(2 + Math.abs(newDx) >> 2);
                else
                    actors[id].reloadTime = (byte)(2 + Math.abs(newDy) >> 2);
            }
        }
        if(actors[id].defense == 0)
        {
            actors[id].dy = 0;
            if(actors[id].lift == 0 && actors[id].kind == 0)
            {
                if(Math.abs(startDx) > Math.abs(startDy))
                    actors[id].reloadTime = (byte)(2 + Math.abs(newDx) >> 2);
                else
                    actors[id].reloadTime = (byte)(2 + Math.abs(newDy) >> 2);
            }
        }
        // Kind 3 hops at random, more often on later levels: on one frame in 50 - 3 * levelIndex,
        // with speed 2-4.
        if(actors[id].kind == 3 && nextRandom() % (50 - levelIndex * 3) == 0 && actors[id].lift == 0)
            actors[id].reloadTime = (byte)(2 + nextRandom() % 3);
        applyPhysics(actors[id], actors[id].power, actors[id].defense, id);
        // Six trigger points: the centre and both box edges, each 4 and 12 px above the feet.
        triggerTile(id, actors[id].x >> tileShift, actors[id].y - 4 >> tileShift);
        triggerTile(id, actors[id].x - actors[id].boxWidth / 2 >> tileShift, actors[id].y - 4 >> tileShift);
        triggerTile(id, actors[id].x + actors[id].boxWidth / 2 >> tileShift, actors[id].y - 4 >> tileShift);
        triggerTile(id, actors[id].x >> tileShift, actors[id].y - 12 >> tileShift);
        triggerTile(id, actors[id].x - actors[id].boxWidth / 2 >> tileShift, actors[id].y - 12 >> tileShift);
        triggerTile(id, actors[id].x + actors[id].boxWidth / 2 >> tileShift, actors[id].y - 12 >> tileShift);
        // Only the side-0 player checks contact, using the box from the last trial position;
        // checkActorContact shifts it up by half its height.
        if(id == playerIndex && actors[id].startKind == 0)
            checkActorContact(rectangle, id);
    }

    /**
     * Applies tile changes when a point of an actor lands on a trigger tile; x and y are tile
     * coordinates. Each trigger is a pair two tiles wide with the left id at x and the right id at
     * x + 1, so the right-hand ids 47, 21, 19, 32 and 17 write from x - 1. Two five-row layouts
     * swap. Layout A reads, top to bottom, 18 19, 9 8, 23 24, 6 7, 16 17. Layout B reads 9 8, 9 8,
     * 60 61, 20 21, 1 2.
     */
    final void triggerTile(int actor, int x, int y)
    {
        if(46 == tiles[x][y])
        {
            // With item 98, the player replaces the 2 x 2 block at 46 and 47 with 31 32 over 41
            // 42. Without it, only the player hears sound 19, and nothing changes.
            if(1 == hasItem(98, playerIndex) && actor == playerIndex)
            {
                tiles[x][y] = 31;
                tiles[x + 1][y] = 32;
                tiles[x][y + 1] = 41;
                tiles[x + 1][y + 1] = 42;
                return;
            }
            if(actor == playerIndex)
            {
                soundPlayer.play2(19);
                return;
            }
        } else
        if(47 == tiles[x][y])
        {
            if(1 == hasItem(98, playerIndex) && actor == playerIndex)
            {
                tiles[x - 1][y] = 31;
                tiles[x][y] = 32;
                tiles[x - 1][y + 1] = 41;
                tiles[x][y + 1] = 42;
                return;
            }
            if(actor == playerIndex)
            {
                soundPlayer.play2(19);
                return;
            }
        } else
        if(20 == tiles[x][y])
        {
            // Any actor stepping on 20 or 21 without 48 or 49 above rewrites the pair's columns
            // into layout A, from three rows above down to one row below.
            if(48 != tiles[x][y - 1])
            {
                soundPlayer.play2(1);
                tiles[x][y + 1] = 16;
                tiles[x + 1][y + 1] = 17;
                tiles[x][y] = 6;
                tiles[x + 1][y] = 7;
                tiles[x][y - 1] = 23;
                tiles[x + 1][y - 1] = 24;
                tiles[x][y - 2] = 9;
                tiles[x + 1][y - 2] = 8;
                tiles[x][y - 3] = 18;
                tiles[x + 1][y - 3] = 19;
                return;
            }
            // With 48 above, the two rows above turn into 31 32 over 41 42, but only for the
            // player holding item 98.
            if(1 == hasItem(98, playerIndex) && actor == playerIndex)
            {
                tiles[x][y - 1] = 41;
                tiles[x + 1][y - 1] = 42;
                tiles[x][y - 2] = 31;
                tiles[x + 1][y - 2] = 32;
                return;
            }
            if(actor == playerIndex)
            {
                soundPlayer.play2(19);
                return;
            }
        } else
        if(21 == tiles[x][y])
        {
            if(49 != tiles[x][y - 1])
            {
                soundPlayer.play2(1);
                tiles[x - 1][y + 1] = 16;
                tiles[x][y + 1] = 17;
                tiles[x - 1][y] = 6;
                tiles[x][y] = 7;
                tiles[x - 1][y - 1] = 23;
                tiles[x][y - 1] = 24;
                tiles[x - 1][y - 2] = 9;
                tiles[x][y - 2] = 8;
                tiles[x - 1][y - 3] = 18;
                tiles[x][y - 3] = 19;
                return;
            }
            if(1 == hasItem(98, playerIndex) && actor == playerIndex)
            {
                tiles[x - 1][y - 1] = 41;
                tiles[x][y - 1] = 42;
                tiles[x - 1][y - 2] = 31;
                tiles[x][y - 2] = 32;
                return;
            }
            if(actor == playerIndex)
            {
                soundPlayer.play2(19);
                return;
            }
        } else
        {
            // Stepping on the top of layout A (18 or 19) switches to layout B. This happens only
            // if no live actor's widened box covers the pair two rows down.
            if(18 == tiles[x][y] && 0 == isOccupied(x + 1, y + 2))
            {
                soundPlayer.play2(0);
                tiles[x][y] = 9;
                tiles[x + 1][y] = 8;
                tiles[x][y + 1] = 9;
                tiles[x + 1][y + 1] = 8;
                tiles[x][y + 2] = 60;
                tiles[x + 1][y + 2] = 61;
                tiles[x][y + 3] = 20;
                tiles[x + 1][y + 3] = 21;
                tiles[x][y + 4] = 1;
                tiles[x + 1][y + 4] = 2;
                return;
            }
            if(19 == tiles[x][y] && 0 == isOccupied(x, y + 2))
            {
                soundPlayer.play2(0);
                tiles[x - 1][y] = 9;
                tiles[x][y] = 8;
                tiles[x - 1][y + 1] = 9;
                tiles[x][y + 1] = 8;
                tiles[x - 1][y + 2] = 60;
                tiles[x][y + 2] = 61;
                tiles[x - 1][y + 3] = 20;
                tiles[x][y + 3] = 21;
                tiles[x - 1][y + 4] = 1;
                tiles[x][y + 4] = 2;
                return;
            }
            // Stepping on 31 or 32 switches back to layout A, from one row above to three below,
            // with no occupancy check.
            if(31 == tiles[x][y])
            {
                soundPlayer.play2(1);
                tiles[x][y - 1] = 18;
                tiles[x + 1][y - 1] = 19;
                tiles[x][y] = 9;
                tiles[x + 1][y] = 8;
                tiles[x][y + 1] = 23;
                tiles[x + 1][y + 1] = 24;
                tiles[x][y + 2] = 6;
                tiles[x + 1][y + 2] = 7;
                tiles[x][y + 3] = 16;
                tiles[x + 1][y + 3] = 17;
                return;
            }
            if(32 == tiles[x][y])
            {
                soundPlayer.play2(1);
                tiles[x - 1][y - 1] = 18;
                tiles[x][y - 1] = 19;
                tiles[x - 1][y] = 9;
                tiles[x][y] = 8;
                tiles[x - 1][y + 1] = 23;
                tiles[x][y + 1] = 24;
                tiles[x - 1][y + 2] = 6;
                tiles[x][y + 2] = 7;
                tiles[x - 1][y + 3] = 16;
                tiles[x][y + 3] = 17;
                return;
            }
            // The bottom of layout A (16 or 17) also switches to layout B, which here ends on the
            // trigger row.
            if(16 == tiles[x][y] && 0 == isOccupied(x + 1, y - 2))
            {
                soundPlayer.play2(0);
                tiles[x][y] = 1;
                tiles[x + 1][y] = 2;
                tiles[x][y - 1] = 20;
                tiles[x + 1][y - 1] = 21;
                tiles[x][y - 2] = 60;
                tiles[x + 1][y - 2] = 61;
                tiles[x][y - 3] = 9;
                tiles[x + 1][y - 3] = 8;
                tiles[x][y - 4] = 9;
                tiles[x + 1][y - 4] = 8;
                return;
            }
            if(17 == tiles[x][y] && 0 == isOccupied(x, y - 2))
            {
                soundPlayer.play2(0);
                tiles[x - 1][y] = 1;
                tiles[x][y] = 2;
                tiles[x - 1][y - 1] = 20;
                tiles[x][y - 1] = 21;
                tiles[x - 1][y - 2] = 60;
                tiles[x][y - 2] = 61;
                tiles[x - 1][y - 3] = 9;
                tiles[x][y - 3] = 8;
                tiles[x - 1][y - 4] = 9;
                tiles[x][y - 4] = 8;
            }
        }
    }

    /**
     * Returns 1 if the centre of tile (col, row) lies within a live actor's widened box. The box
     * is extended 24 px further on the left, 16 px on the right, twice the height above and one
     * height below. An actor at x 100 with boxWidth 18 covers x 59-133.
     */
    final int isOccupied(int col, int row)
    {
        int x = col * tileSize + 8;
        int y = row * tileSize + 8;
        for(int i = 0; i < 120; i++)
            if(actors[i].life > 0 && x > (actors[i].x - actors[i].boxWidth) - (tileSize + tileSize / 2) && x < actors[i].x + actors[i].boxWidth + tileSize && y > actors[i].y - actors[i].boxHeight * 2 && y < actors[i].y + actors[i].boxHeight)
                return 1;

        return 0;
    }

    /**
     * Returns 1 if any of the actor's six slots holds the item id; asking for 0 finds an empty
     * slot.
     */
    final int hasItem(int item, int actor)
    {
        for(byte slot = 0; slot < 6; slot++)
            if(item == actors[actor].frames[slot][0])
                return 1;

        return 0;
    }

    /**
     * Runs input, then handles every live actor within half a screen plus two tiles of the player:
     * attack, reload countdown, movement, then AI. Actors farther away are frozen completely.
     */
    final void updateActors(Object obj)
    {
        updatePlayer(obj);
        for(byte id = 0; id < 120; id++)
            if(actors[id].x > (actors[playerIndex].x - halfWidth) - tileSize * 2 && actors[id].x < actors[playerIndex].x + halfWidth + tileSize * 2 && actors[id].y > (actors[playerIndex].y - halfHeight) - tileSize * 2 && actors[id].y < actors[playerIndex].y + halfHeight + tileSize * 2 && actors[id].life > 0)
            {
                if(actors[id].mode > 0)
                    actors[id].mode--;
                if(actors[id].tint == 1)
                    creatureAttack(id);
                if(actors[id].tint > 1)
                {
                    if(actors[id].tint == 2)
                        actors[id].tint = 0;
                    else
                        actors[id].tint--;
                }
                moveActor(id);
                if(id != playerIndex)
                    steerCreature(id);
                // Smoke for damaged kinds 0, 1 and 8. Kinds 0 and 8 smoke below half life, kind 0
                // more below a quarter, and kind 1 only below a quarter.
                if(actors[id].kind != 2 && (actors[id].kind < 3 || actors[id].kind == 8))
                {
                    // smoke from damaged creatures
                    if(actors[id].kind == 0)
                    {
                        if(actors[id].life < actors[id].maxLife / 2)
                            spawnEffect(6, actors[id].x - 2 + nextRandom() % 4, (actors[id].y - nextRandom() % 4) - 13, 0, -1, -1, 7, 1, 2, 7, 1);
                        if(actors[id].life < actors[id].maxLife / 4)
                            spawnEffect(7, actors[id].x - 2 + nextRandom() % 4, (actors[id].y + nextRandom() % 4) - 13, 0, -1, -1, 4, 1, 1, 4, 1);
                    } else
                    if(actors[id].kind == 8)
                    {
                        if(actors[id].life < actors[id].maxLife / 2)
                            spawnEffect(6, actors[id].x - 2 + nextRandom() % 4, (actors[id].y - nextRandom() % 4) - 6, 0, -1, -1, 6, 1, 2, 7, 1);
                    } else
                    if(actors[id].life < actors[id].maxLife / 4)
                    {
                        int smokeX = actors[id].x - 4 + nextRandom() % 9;
                        int smokeY = actors[id].y - 18;
                        spawnEffect(6, smokeX, (smokeY - 2) - nextRandom() % 2, 0, -1, -1, 12, 1, 2, 6, 2);
                        spawnEffect(7, (smokeX - 1) + nextRandom() % 3, smokeY, 0, -1, -1, 4, 1, 1, 4, 1);
                    }
                }
            }

    }

    /**
     * Applies damage from projectile slot shot, or from body contact when direct is 1. At 0 or
     * less the actor's death is scored by the rules below, it sprays debris and its slot is freed.
     * A hit on kind 9 always bursts, and a hit on an enemy sprays one particle. A player host
     * below 20 life ejects its occupant, and a kind-2 player at 0 goes to game over (screen 2)
     * after 1200 ms.
     */
    final void damageActor(byte id, int damage, int unused, int shot, int direct)
    {
        actors[id].life -= damage;
        if(actors[id].life <= 0)
        {
            // Destroying a host (kind 0 or 1) with a player shot gives 2 kills and 50 points. A
            // contact kill gives 1 kill and kind * 10 points, and so does a shot from the player's
            // side. Kind 9 scores nothing.
            if(actors[id].kind < 2)
            {
                if(projectiles[shot].state == playerIndex)
                {
                    kills += 2;
                    score += 50;
                }
            } else
            if(direct == 1)
            {
                kills++;
                if(actors[id].kind != 9)
                    score += actors[id].kind * 10;
            } else
            if(projectiles[shot].startKind == actors[playerIndex].startKind && actors[id].kind != 9)
            {
                kills++;
                score += actors[id].kind * 10;
            }
            // A dying player also adds 2 to kills.
            if(id == playerIndex)
                kills += 2;
            if(actors[id].kind != 9 && actors[id].startKind == 1)
            {
                // Side-1 deaths spray six particles: kind 6 for shot 13, kind 4 otherwise.
                if(projectiles[shot].kind == 13)
                {
                    loopIndex = 0;
                    while(loopIndex < 6)
                    {
                        spawnEffect(6, actors[id].x, actors[id].y, nextRandom() % 8 - 4, (-4) - nextRandom() % 4, 2, 6 + nextRandom() % 6, 1, 14, 3, 3);
                        loopIndex++;
                    }
                } else
                {
                    loopIndex = 0;
                    while(loopIndex < 6)
                    {
                        spawnEffect(4, actors[id].x, actors[id].y, nextRandom() % 8 - 4, (-4) - nextRandom() % 4, 2, 6 + nextRandom() % 6, 1, 14, 3, 3);
                        loopIndex++;
                    }
                }
            }
            actors[id].life = 1;
            // Kind 7 drops item 98, 32 px above where it fell.
            if(actors[id].kind == 7)
            {
                System.out.println("Haya Spawn the FUCING KEY");
                spawnProjectile(actors[id].x, actors[id].y - 32, 0, (byte)98, (byte)0);
            }
            // stopAll runs before the death sound, which is 20 for the player and 10 for others;
            // kind 9 dies silently.
            soundPlayer.stopAll();
            if(actors[id].kind != 9)
            {
                if(id == playerIndex)
                    soundPlayer.play2(20);
                else
                    soundPlayer.play2(10);
            }
            actors[id].life = 0;
        }
        // Any hit on kind 9 bursts with radius 48 and 15 damage. With only 10 life, a kind 9 dies
        // from that burst if the shot did not kill it. Other kind-9 actors within range then burst
        // in turn, so they chain.
        if(actors[id].kind == 9)
            spawnBurst(actors[id].x, actors[id].y, 48, 15);
        else
        if(actors[id].startKind == 1)
        {
            if(projectiles[shot].kind == 13)
            {
                loopIndex = 0;
                while(loopIndex < 1)
                {
                    spawnEffect(6, actors[id].x, actors[id].y, nextRandom() % 8 - 4, (-4) - nextRandom() % 4, 2, 6 + nextRandom() % 6, 1, 14, 3, 3);
                    loopIndex++;
                }
            } else
            {
                loopIndex = 0;
                while(loopIndex < 1)
                {
                    spawnEffect(4, actors[id].x, actors[id].y, nextRandom() % 8 - 4, (-4) - nextRandom() % 4, 2, 6 + nextRandom() % 6, 1, 14, 3, 3);
                    loopIndex++;
                }
            }
            soundPlayer.play2(7);
        } else
        {
            soundPlayer.play2(16);
        }
        // A host player under 20 life loses its occupant, and the empty host stays behind with
        // whatever life it has.
        if(id == playerIndex && actors[id].life < 20 && actors[id].kind != 2)
            transformActor(playerIndex);
        if(id == playerIndex && actors[id].life <= 0 && actors[id].life <= 0 && actors[id].kind == 2)
        {
            nextActionTime = System.currentTimeMillis() + 1200L;
            setScreen(2);
        }
    }

    /**
     * Area and tile damage. It has the same death debris, key drop and kind-9 burst as
     * damageActor, but no score, kill count or death sound, and side-0 victims get no hit sound.
     */
    final void damageActorQuick(byte id, int damage, int unused, int unusedShot)
    {
        actors[id].life -= damage;
        if(actors[id].life <= 0)
        {
            if(actors[id].kind != 9 && actors[id].startKind == 1)
            {
                loopIndex = 0;
                while(loopIndex < 6)
                {
                    spawnEffect(4, actors[id].x, actors[id].y, nextRandom() % 8 - 4, (-4) - nextRandom() % 4, 2, 6 + nextRandom() % 6, 1, 14, 3, 3);
                    loopIndex++;
                }
            }
            actors[id].life = 1;
            if(actors[id].kind == 7)
            {
                System.out.println("Haya Spawn the FUCING KEY");
                spawnProjectile(actors[id].x, actors[id].y - 32, 0, (byte)98, (byte)0);
            }
            actors[id].life = 0;
        }
        if(actors[id].kind == 9)
            spawnBurst(actors[id].x, actors[id].y, 48, 15);
        else
        if(actors[id].startKind == 1)
        {
            loopIndex = 0;
            while(loopIndex < 1)
            {
                spawnEffect(4, actors[id].x, actors[id].y, nextRandom() % 8 - 4, (-4) - nextRandom() % 4, 2, 6 + nextRandom() % 6, 1, 14, 3, 3);
                loopIndex++;
            }
            soundPlayer.play2(7);
        }
        if(id == playerIndex && actors[id].life < 20 && actors[id].kind != 2)
            transformActor(playerIndex);
        if(id == playerIndex && actors[id].life <= 0 && actors[id].life <= 0 && actors[id].kind == 2)
        {
            setScreen(2);
            nextActionTime = System.currentTimeMillis() + 1200L;
        }
    }

    /**
     * Explosion at (x, y): three kind-0 and six kind-7 debris effects, then damage through
     * damageActorQuick to every live actor whose position lies strictly within radius on both
     * axes, player and enemies alike.
     */
    final void spawnBurst(int x, int y, int radius, int damage)
    {
        for(int i = 0; i < 3; i++)
            spawnEffect(0, (x + nextRandom() % 4) - 2, (y + 4) + nextRandom() % 4, nextRandom() % 4 - 3, (-6) - nextRandom() % 6, 2, 6 + nextRandom() % 4, 1, 16, 9, 1);

        for(int i = 0; i < 6; i++)
            spawnEffect(7, (x + nextRandom() % 4) - 2, (y + 4) + nextRandom() % 4, nextRandom() % 4 - 3, (-6) - nextRandom() % 6, 2, 10 + nextRandom() % 4, 1, 16, 4, 3);

        for(int i = 0; i < 120; i++)
            if(actors[i].life > 0 && actors[i].x > x - radius && actors[i].x < x + radius && actors[i].y > y - radius && actors[i].y < y + radius)
                damageActorQuick((byte)i, damage, 1, 0);

        soundPlayer.play2(8);
    }

    /**
     * Advances every live pool slot. Effects and shots lose 1 life per frame, while pickups (90
     * and up) never age. Hits are tested at the slot's position before this frame's movement, with
     * a box 6 px wider than its own.
     */
    final void updateProjectiles(Object obj)
    {
        Bounds rectangle = new Bounds();
        for(byte shot = 0; shot < 80; shot++)
            if(projectiles[shot].life != 0)
            {
                // Shot 12 leaves six smoke effects per frame, and shot 23 leaves one.
                if(projectiles[shot].kind == 12)
                {
                    for(int i = 0; i < 3; i++)
                        spawnEffect(6, (projectiles[shot].x - 2) + nextRandom() % 5, (projectiles[shot].y - 2) + nextRandom() % 5, 0, 0, 0, 4, 0, 0, 4, 1);

                    for(int i = 0; i < 3; i++)
                        spawnEffect(7, (projectiles[shot].x - 2) + nextRandom() % 5, (projectiles[shot].y - 2) + nextRandom() % 5, 0, 0, 0, 5, 0, 0, 6, 2);

                } else
                if(projectiles[shot].kind == 12 || projectiles[shot].kind == 23)
                    spawnEffect(7, projectiles[shot].x + nextRandom() % 2, projectiles[shot].y + nextRandom() % 2, 0, 0, 0, 4, 0, 0, 4, 1);
                if(projectiles[shot].kind < 90 && projectiles[shot].kind != 80)
                    projectiles[shot].life--;
                int oldX = projectiles[shot].x;
                int oldY = projectiles[shot].y;
                applyPhysics(projectiles[shot], (byte)1, (byte)1, shot);
                if(projectiles[shot].posX >= projectiles[shot].stance * projectiles[shot].targetId)
                    projectiles[shot].posX = 0;
                rectangle.width = projectiles[shot].boxWidth + 6;
                rectangle.height = projectiles[shot].boxHeight;
                rectangle.x = oldX;
                rectangle.y = oldY;
                // Pickups are only tested for collection; the returned value is ignored.
                if(projectiles[shot].kind >= 90)
                    checkActorHit(rectangle, shot, 0);
                if(projectiles[shot].kind >= 10 && projectiles[shot].kind <= 28)
                {
                    // checkActorHit also returns 2 when a tile blocks, so walls end shots the same
                    // way as hits, and running out of life does too.
                    if(checkActorHit(rectangle, shot, 0) != 0 || projectiles[shot].life == 0)
                    {
                        // life is held at 1 while the explosion runs, so the effects it spawns
                        // cannot take this slot; the slot is freed right after. Shot 12 explodes
                        // with radius 16 for 10, shot 15 with radius 32 for 10, and shot 16 with
                        // radius 48 for 30.
                        projectiles[shot].life = 1;
                        if(projectiles[shot].kind == 12)
                            spawnBurst(projectiles[shot].x, projectiles[shot].y, 16, 10);
                        else
                        if(projectiles[shot].kind == 15)
                            spawnBurst(projectiles[shot].x, projectiles[shot].y, 32, 10);
                        else
                        if(projectiles[shot].kind == 16)
                            spawnBurst(projectiles[shot].x, projectiles[shot].y, 48, 30);
                        else
                            for(int i = 0; i < 1 + nextRandom() % 2; i++)
                                spawnEffect(7, projectiles[shot].x, projectiles[shot].y, nextRandom() % 8 - 4, (-4) - nextRandom() % 4, 2, 6 + nextRandom() % 6, 1, 16, 4, 3);

                        projectiles[shot].life = 0;
                    }
                    // After a hit life is already 0 and checkActorHit skips actors, so this
                    // second call only tests tiles. It runs with animate on so that switch tiles
                    // 39 and 40 react.
                    if(checkActorHit(rectangle, shot, 1) == 2)
                        projectiles[shot].life = 0;
                }
            }

    }

    /**
     * Pass 0 draws only kind-0 effects, before the actors, so they appear beneath them. Pass 1
     * draws pickups and every other kind over the actors. Frames come from posX / targetId, and
     * anchor 3 centres each image.
     */
    final void drawSprites(Object g, int pass)
    {
        if(pass == 1)
        {
            if(flickerPhase > 8)
                flickerPhase = 0;
            if(flickerPhase < 4)
                flickerOffset++;
            else
            if(flickerPhase > 4)
                flickerOffset--;
            flickerPhase++;
        }
        for(byte shot = 0; shot < 80; shot++)
            if(pass == 0)
            {
                if(projectiles[shot].kind == 0 && pass == 0 && projectiles[shot].life > 0)
                {
                    int x = toScreenX(projectiles[shot].x);
                    int y = toScreenY(projectiles[shot].y);
                    if(x > -tileSize && y > -tileSize && x < screenWidth + tileSize && y < screenHeight + tileSize && projectiles[shot].life > 0)
                        drawBitmap(g, effectFrames[projectiles[shot].kind][projectiles[shot].posX / projectiles[shot].targetId], x, y, 3);
                }
            } else
            if(projectiles[shot].life > 0 && projectiles[shot].kind >= 90)
            {
                int x = toScreenX(projectiles[shot].x);
                int y = toScreenY(projectiles[shot].y);
                // Pickups get a shadow at the base and the item icon bobbing with flickerOffset;
                // they are not culled.
                drawBitmap(g, effectFrames[8][3], x, y + 5, 3);
                drawBitmap(g, itemIcons[projectiles[shot].kind - 80], x, (y - 2) - flickerOffset, 3);
            } else
            if(projectiles[shot].life > 0 && projectiles[shot].kind != 0)
            {
                int x = toScreenX(projectiles[shot].x);
                int y = toScreenY(projectiles[shot].y);
                if(x > -tileSize && y > -tileSize && x < screenWidth + tileSize && y < screenHeight + tileSize && projectiles[shot].life > 0)
                {
                    // Shots 23 and 24 borrow spriteFrames[3] and effectFrames[1]. Shots 10 and 14
                    // both use effectFrames[10] over a smoke frame 9 px below. Shots 15 and 16 get
                    // a ground shadow and are raised by lift.
                    if(projectiles[shot].kind == 23)
                        drawBitmap(g, spriteFrames[3][projectiles[shot].posX / projectiles[shot].targetId], x, y, 3);
                    else
                    if(projectiles[shot].kind == 24)
                        drawBitmap(g, effectFrames[1][projectiles[shot].posX / projectiles[shot].targetId], x, y, 3);
                    else
                    if(projectiles[shot].kind == 13)
                        drawBitmap(g, effectFrames[13][projectiles[shot].posX / projectiles[shot].targetId], x, y - projectiles[shot].lift, 3);
                    else
                    if(projectiles[shot].kind != 14 && projectiles[shot].kind != 10)
                    {
                        if(projectiles[shot].kind == 16)
                        {
                            drawBitmap(g, effectFrames[8][3], x, y + 3, 3);
                            drawBitmap(g, effectFrames[projectiles[shot].kind][0], x, y - projectiles[shot].lift, 3);
                        } else
                        if(projectiles[shot].kind == 15)
                        {
                            drawBitmap(g, effectFrames[8][3], x, y + 3, 3);
                            drawBitmap(g, effectFrames[projectiles[shot].kind][projectiles[shot].posX / projectiles[shot].targetId], x, y - projectiles[shot].lift, 3);
                        } else
                        {
                            drawBitmap(g, effectFrames[projectiles[shot].kind][projectiles[shot].posX / projectiles[shot].targetId], x, y - projectiles[shot].lift, 3);
                        }
                    } else
                    {
                        drawBitmap(g, effectFrames[6][1], x, y + 9, 3);
                        drawBitmap(g, effectFrames[10][projectiles[shot].posX / projectiles[shot].targetId], x, y - projectiles[shot].lift, 3);
                    }
                }
            }

    }

    /**
     * Blinking markers, shown on two frames out of every 16. With item 90 selected, every live
     * actor except kind 9 that is off screen, or is an occupied host, gets one clamped to the
     * screen edge, with hosts drawn 5 px higher. An occupied host lying exactly on the screen edge
     * is marked 18 px right and 12 px down even without the item.
     */
    final void drawAlerts(Object obj)
    {
        if(sparkFrame > 15)
            sparkFrame = 0;
        loopIndex = 119;
        while(loopIndex >= 0)
        {
            if(actors[loopIndex].life > 0)
            {
                int worldX = actors[loopIndex].x;
                int worldY = actors[loopIndex].y;
                int x = toScreenX(worldX);
                int y = toScreenY(worldY);
                if(x >= 0 && y >= 0 && x <= screenWidth && y <= screenHeight - 12 && (x <= 0 || y <= 0 || x >= screenWidth || y >= screenHeight || actors[loopIndex].kind >= 2 || actors[loopIndex].layer <= 0))
                {
                    if(actors[loopIndex].kind < 2 && actors[loopIndex].layer > 0)
                    {
                        x += 18;
                        y += 12;
                        if(sparkFrame == 1)
                            drawBitmap(obj, effectFrames[5][0], x, y, 3);
                        if(sparkFrame == 2)
                            drawBitmap(obj, effectFrames[5][1], x, y, 3);
                    }
                } else
                {
                    // clamp the marker to the screen edge
                    if(x < 0)
                        x = 0;
                    if(x > screenWidth)
                        x = screenWidth;
                    if(y < 0)
                        y = 0;
                    // A marker below the screen is lifted to 28 px above the bottom.
                    if(y > screenHeight)
                        y = screenHeight - 12 - 16;
                    Math.abs(actors[cameraTarget].x - actors[loopIndex].x);
                    Math.abs(actors[cameraTarget].y - actors[loopIndex].y);
                    if(actors[loopIndex].kind < 2)
                        y -= 5;
                    if(actors[playerIndex].frames[selectedSlot][0] == 90 && actors[loopIndex].kind != 9)
                    {
                        if(sparkFrame == 1)
                            drawBitmap(obj, effectFrames[5][0], x, y, 3);
                        if(sparkFrame == 2)
                            drawBitmap(obj, effectFrames[5][1], x, y, 3);
                    }
                }
            }
            loopIndex--;
        }
        sparkFrame++;
    }

    /**
     * Sets every trail point of kinds 0 and 1 to the actor's position. The menus call it when
     * effects are switched back on, because trails are not updated while tails are hidden.
     */
    final void resetTrails()
    {
        loopIndex = 0;
        while(loopIndex < 120)
        {
            if(actors[loopIndex].kind < 2)
            {
                for(int step = 5; step >= 0; step--)
                {
                    int x = actors[loopIndex].x;
                    int y = actors[loopIndex].y;
                    creatureTrails[loopIndex][step][0] = x;
                    creatureTrails[loopIndex][step][1] = y;
                }

            }
            loopIndex++;
        }
    }

    /**
     * Draws a tail for each live kind-0 actor: six segments from the oldest point (step 5) to the
     * actor. The colour starts at 0x606060 and drops by 0x101010 before each segment, so the
     * oldest segment is 0x505050 and the one touching the actor is black. Each segment is drawn
     * three times, shifted one pixel right and one down, and offset (-1, -6) from the points.
     */
    final void drawCreatureTails(Graphics graphics)
    {
        int fade = 1052688;
        for(int id = 0; id < 120; id++)
            if(actors[id].kind == 0 && actors[id].life > 0)
            {
                int color = 0x606060;
                for(int step = 5; step >= 0; step--)
                {
                    int fromX = toScreenX(creatureTrails[id][step][0]);
                    int fromY = toScreenY(creatureTrails[id][step][1]);
                    int nextX;
                    int nextY;
                    if(step == 0)
                    {
                        nextX = actors[id].x;
                        nextY = actors[id].y;
                    } else
                    {
                        nextX = creatureTrails[id][step - 1][0];
                        nextY = creatureTrails[id][step - 1][1];
                    }
                    int toX = toScreenX(nextX);
                    int toY = toScreenY(nextY);
                    graphics.setColor(color -= fade);
                    if(toX > -20 && toX < screenWidth + 20 && toY > -20 && toY < screenHeight + 20)
                    {
                        graphics.drawLine((toX + 11) - 12, (toY + 6) - 12, (fromX + 11) - 12, (fromY + 6) - 12);
                        graphics.drawLine((toX + 11) - 12 + 1, (toY + 6) - 12, (fromX + 11) - 12 + 1, (fromY + 6) - 12);
                        graphics.drawLine((toX + 11) - 12, ((toY + 6) - 12) + 1, (fromX + 11) - 12, ((fromY + 6) - 12) + 1);
                    }
                }

                // History shifts every second frame while the actor moves faster than 1 px on an
                // axis. Looping from step 5 down copies each point before it is overwritten. Step
                // 0 takes the current position and a sideways flag, set when the quarter facing
                // cooldown / (lives * 2) is 1 or 3.
                for(int step = 5; step >= 0; step--)
                    if((Math.abs(actors[id].dx) > 1 || Math.abs(actors[id].dy) > 1) && frameCounter % 2 == 0)
                    {
                        if(step == 0)
                        {
                            int sideways = 0;
                            int x = actors[id].x;
                            int y = actors[id].y;
                            int facing;
                            if((facing = actors[id].cooldown / (actors[id].lives * 2)) == 1 || facing == 3)
                                sideways = 1;
                            creatureTrails[id][step][0] = x;
                            creatureTrails[id][step][1] = y;
                            creatureTrails[id][step][2] = sideways;
                        } else
                        {
                            creatureTrails[id][step][0] = creatureTrails[id][step - 1][0];
                            creatureTrails[id][step][1] = creatureTrails[id][step - 1][1];
                            creatureTrails[id][step][2] = creatureTrails[id][step - 1][2];
                        }
                    }

            }

    }

    /**
     * Tails for shot 12 only. The base colour comes from the shooter's rank, read through the
     * shooter index in state, and brightens by 0x101010 per segment. Points shift every third
     * frame while the shot moves, with the newest point jittered by up to 2 px each way.
     */
    final void drawProjectileTails(Graphics graphics)
    {
        int fade = 1052688;
        for(int shot = 0; shot < 80; shot++)
            if(projectiles[shot].kind == 12 && projectiles[shot].life > 0)
            {
                // tail colour follows the shooter's rank
                int color = 10526880;
                // Rank thresholds 1, 3, 5, 7 and 9; each higher one overrides the lower.
                if(actors[projectiles[shot].state].state > 1)
                    color = 10526720;
                if(actors[projectiles[shot].state].state > 3)
                    color = 11550720;
                if(actors[projectiles[shot].state].state > 5)
                    color = 11534336;
                if(actors[projectiles[shot].state].state > 7)
                    color = 11534512;
                if(actors[projectiles[shot].state].state > 9)
                    color = 176;
                for(int step = 5; step >= 0; step--)
                {
                    int fromX = toScreenX(projectileTrails[shot][step][0]);
                    int fromY = toScreenY(projectileTrails[shot][step][1]);
                    int nextX;
                    int nextY;
                    if(step == 0)
                    {
                        nextX = projectiles[shot].x;
                        nextY = projectiles[shot].y;
                    } else
                    {
                        nextX = projectileTrails[shot][step - 1][0];
                        nextY = projectileTrails[shot][step - 1][1];
                    }
                    int toX = toScreenX(nextX);
                    int toY = toScreenY(nextY);
                    graphics.setColor(color += fade);
                    if(toX > -20 && toX < screenWidth + 20 && toY > -20 && toY < screenHeight + 20)
                        graphics.drawLine(toX - 0, toY - 0, fromX - 0, fromY - 0);
                }

                for(int step = 5; step >= 0; step--)
                    if((Math.abs(projectiles[shot].dx) > 1 || Math.abs(projectiles[shot].dy) > 1) && frameCounter % 3 == 0)
                    {
                        if(step == 0)
                        {
                            int x = projectiles[shot].x + (byte)(nextRandom() % 5 - 2);
                            int y = projectiles[shot].y + (byte)(nextRandom() % 5 - 2);
                            projectileTrails[shot][step][0] = x;
                            projectileTrails[shot][step][1] = y;
                        } else
                        {
                            projectileTrails[shot][step][0] = projectileTrails[shot][step - 1][0];
                            projectileTrails[shot][step][1] = projectileTrails[shot][step - 1][1];
                        }
                    }

            }

    }

    /**
     * Sorts updateOrder by ground line (y - lift) so that actors lower on screen draw later, then
     * draws each live on-screen actor: a shadow per kind, then the body anchored bottom-centre
     * (33) and raised by lift. It also rebuilds nearbyEnemies.
     */
    final void drawActors(Object obj)
    {
        int swapped = 1;
        byte start = 0;
        nearbyEnemies = 0;
        // sort draw order by ground position
        while(swapped == 1)
        {
            swapped = 0;
            for(byte i = start; i < 119; i++)
                if(actors[updateOrder[i]].y - actors[updateOrder[i]].lift > actors[updateOrder[i + 1]].y - actors[updateOrder[i + 1]].lift)
                {
                    byte tmp = updateOrder[i];
                    updateOrder[i] = updateOrder[i + 1];
                    updateOrder[i + 1] = tmp;
                    // The next pass resumes from the last swap index instead of from 0.
                    start = i;
                    swapped = 1;
                }

        }

        for(byte i = 0; i < 120; i++)
            if(actors[updateOrder[i]].life > 0)
            {
                Sprite actor = actors[updateOrder[i]];
                int x = toScreenX(actor.x);
                int y = toScreenY(actor.y);
                if(x > -actor.boxWidth && y > -actor.boxHeight && x < screenWidth + actor.boxWidth && y < screenHeight + actor.boxHeight)
                {
                    if(actor.kind == 1)
                        drawBitmap(obj, effectFrames[8][1], x, y + 5, 33);
                    if(actor.kind == 2)
                        drawBitmap(obj, effectFrames[8][2], x, y + 4, 33);
                    if(actor.kind == 3)
                        drawBitmap(obj, effectFrames[8][3], x, y, 33);
                    if(actor.kind == 4)
                        drawBitmap(obj, effectFrames[8][2], x, y, 33);
                    if(actor.kind == 5)
                        drawBitmap(obj, effectFrames[8][2], x, y, 33);
                    if(actor.kind == 6)
                        drawBitmap(obj, effectFrames[8][1], x, y, 33);
                    if(actor.kind == 9)
                        drawBitmap(obj, effectFrames[8][1], x, y + 4, 33);
                    if(actor.kind == 7 || actor.kind == 9)
                        drawBitmap(obj, effectFrames[8][1], x, y, 33);
                    if(actor.kind == 8)
                        drawBitmap(obj, effectFrames[8][3], x, y - 1, 33);
                    if(actor.kind != 1 && actor.kind != 2)
                    {
                        // Hosts: an empty kind 0 uses frame 4 and an occupied one its quarter
                        // facing 0-3, while an empty kind 1 uses frame 16.
                        if(actor.kind == 0)
                        {
                            if(actor.layer == 0)
                                drawBitmap(obj, spriteFrames[actor.kind][4], x, y - actor.lift, 33);
                            else
                                drawBitmap(obj, spriteFrames[actor.kind][actor.cooldown / (actor.lives * 2)], x, y - actor.lift, 33);
                        } else
                        if(actor.kind == 9)
                            drawBitmap(obj, itemIcons[0], x, y - actor.lift, 33);
                        else
                            drawBitmap(obj, spriteFrames[actor.kind][actor.posX / actor.targetId], x, y - actor.lift, 33);
                    } else
                    {
                        byte kind = actor.kind;
                        if(actor.kind == 1 && actor.layer == 0)
                            drawBitmap(obj, spriteFrames[kind][16], x, y - actor.lift, 33);
                        else
                            drawBitmap(obj, spriteFrames[kind][actor.cooldown / actor.lives / 2 * actor.stance + actor.posX / actor.targetId], x, y - actor.lift, 33);
                    }
                    if(actor.startKind != 0)
                        nearbyEnemies++;
                }
            }

    }

    /**
     * The shot's point (x, y) hits an actor when it lies within half the box width on x and
     * within the box height above the actor's feet. Returns 2 when something was hit or a tile
     * blocks, 0 otherwise. mode is passed on as the animate flag.
     */
    final byte checkActorHit(Bounds rectangle, byte shot, int mode)
    {
        for(int j = 0; j < 120; j++)
            if(actors[j].life > 0 && projectiles[shot].life > 0 && rectangle.x > actors[j].x - actors[j].boxWidth / 2 && rectangle.x < actors[j].x + actors[j].boxWidth / 2 && rectangle.y > actors[j].y - actors[j].boxHeight && rectangle.y < actors[j].y)
            {
                // Only the player collects pickups, into the first empty slot; with all six slots
                // full the pickup stays where it is. The byte stored with it is the pickup's
                // remaining life.
                if(projectiles[shot].kind >= 90)
                {
                    // pickups go into the first empty inventory slot
                    if(j == playerIndex)
                        for(byte slot = 0; slot < 6; slot++)
                            if(actors[j].frames[slot][0] == 0)
                            {
                                actors[j].frames[slot][0] = projectiles[shot].kind;
                                actors[j].frames[slot][1] = (byte)projectiles[shot].life;
                                projectiles[shot].life = 0;
                                soundPlayer.play2(21);
                                captionLine1 = TextStrings.getText(130);
                                if(captionTimer <= 10)
                                    captionTimer = 50;
                                switch(projectiles[shot].kind)
                                {
                                case 90:
                                    captionLine2 = TextStrings.getText(131);
                                    break;

                                case 91:
                                    captionLine2 = TextStrings.getText(132);
                                    break;

                                case 92:
                                    captionLine2 = TextStrings.getText(133);
                                    break;

                                case 93:
                                    captionLine2 = TextStrings.getText(134);
                                    break;

                                case 94:
                                    captionLine2 = TextStrings.getText(135);
                                    break;

                                case 95:
                                    captionLine2 = TextStrings.getText(136);
                                    break;

                                case 96:
                                    captionLine2 = TextStrings.getText(137);
                                    break;

                                case 97:
                                    captionLine2 = TextStrings.getText(138);
                                    break;

                                case 98:
                                    captionLine2 = TextStrings.getText(139);
                                    break;

                                default:
                                    break;
                                }
                                break;
                            }

                } else
                {
                    // Thrown shot 15 hurts any actor on a different side from its thrower.
                    if(projectiles[shot].kind == 15 && actors[j].startKind != projectiles[shot].startKind)
                    {
                        damageActor((byte)j, projectiles[shot].level, 1, shot, 0);
                        return 2;
                    }
                    // Player-side shots 10-16 hit enemies. An enemy kind-0 host is hurt only by
                    // shots 10 and 12 but still absorbs the others. Each hit raises the victim's
                    // aggression (moveX) by 1 or 2.
                    if(actors[j].startKind == 1 && projectiles[shot].kind >= 10 && projectiles[shot].kind <= 16)
                    {
                        if(actors[j].kind == 0 && (projectiles[shot].kind == 12 || projectiles[shot].kind == 10))
                            damageActor((byte)j, projectiles[shot].level, 1, shot, 0);
                        else
                        if(actors[j].kind != 0)
                            damageActor((byte)j, projectiles[shot].level, 1, shot, 0);
                        actors[j].moveX += (byte)(1 + nextRandom() % 2);
                        return 2;
                    }
                    // Enemy shots 20-27 hit player-side actors, the player included. Apart from
                    // kind 9, actors on a shot's own side let it pass.
                    if(actors[j].startKind == 0 && projectiles[shot].kind >= 20 && projectiles[shot].kind <= 27)
                    {
                        damageActor((byte)j, projectiles[shot].level, 1, shot, 0);
                        return 2;
                    }
                    // A side-9 actor takes 100 damage from any shot.
                    if(actors[j].startKind == 9)
                    {
                        damageActor((byte)j, 100, 1, shot, 0);
                        return 2;
                    }
                }
            }

        short tile;
        // mode 1 tells checkTileCollision that a shot is testing, so actor flags and tile damage
        // are skipped.
        if((tile = checkTileCollision(rectangle, shot, 1, mode)) == -1)
            return 0;
        return 2;
    }

    /**
     * Contact test for the player against enemies, using the point half a box above the feet.
     * Returns index + 1 of the first enemy touched, else 0. Enemies with zero damage (level) touch
     * without harm.
     */
    final byte checkActorContact(Bounds rectangle, byte id)
    {
        rectangle.y -= rectangle.height / 2;
        for(int i = 0; i < 120; i++)
            if(i != id && actors[i].life > 0 && actors[i].startKind == 1)
            {
                if(rectangle.x > actors[i].x - actors[i].boxWidth / 2 && rectangle.x < actors[i].x + actors[i].boxWidth / 2 && rectangle.y > actors[i].y - actors[i].boxHeight && rectangle.y < actors[i].y)
                {
                    if(actors[i].level != 0)
                    {
                        // A host player rams a kind 3 for its own level + 10; this counts as a
                        // direct hit for scoring.
                        if(actors[id].kind < 2 && actors[i].kind == 3)
                            damageActor((byte)i, actors[id].level + 10, 0, 0, 1);
                        // The enemy bites back when its rank is at least nextRandom() % 10: a
                        // rank-0 enemy on one frame in 10, a rank-9 enemy on every frame.
                        if(actors[i].state >= nextRandom() % 10)
                            damageActor(id, actors[i].level, 0, 0, 0);
                    }
                    return (byte)(i + 1);
                }
            } else
            if(i != id && actors[i].life > 0 && actors[i].startKind == 0 && actors[i].kind == 8 && rectangle.x > actors[i].x - actors[i].boxWidth / 2 && rectangle.x < actors[i].x + actors[i].boxWidth / 2 && rectangle.y > actors[i].y - actors[i].boxHeight && rectangle.y < actors[i].y && nextRandom() % 20 == 0 && actors[id].life < actors[id].maxLife)
            {
                // healing from a friendly kind-8 creature
                actors[id].life += 4;
                soundPlayer.play2(17);
                // Healing happens on one frame in 20 of contact, only below the maximum (maxLife),
                // and is capped there.
                if(actors[id].life > actors[id].maxLife)
                    actors[id].life = actors[id].maxLife;
            }

        return 0;
    }

    /**
     * Decides whether a tile stops movement. Blocking tiles are every id above 102 except 115-122,
     * ids 26-61 except 31, 32, 46, 47 and 55-58, id 0, and ids 101 and 102. In mode 0 it also sets
     * the actor's active flag, true on 64, 67, 68 and 69, which applyPhysics uses for hops. Id 120
     * or mode 1 skips that, since mode 1 passes a projectile index.
     */
    final boolean isBlocking(int tile, int actor, int mode)
    {
        if(tile != 64 && tile != 67 && tile != 68 && tile != 69)
        {
            if(actor != 120 && mode == 0)
                actors[actor].active = false;
        } else
        if(actor != 120 && mode == 0)
            actors[actor].active = true;
        if(tile > 102)
        {
            if(tile >= 115 && tile <= 122)
                return false;
            return true;
        }
        if((tile >= 26 && tile < 62 && tile != 31 && tile != 32 && tile != 46 && tile != 47 && tile != 55 && tile != 56 && tile != 57 && tile != 58) || tile == 0 || tile == 101 || tile == 102)
            return true;
        return false;
    }

    /**
     * Tests nine points of the box against isBlocking: the left, centre and right columns at the
     * feet, middle and top rows. Returns -1 when none block, 40 when any point falls outside the
     * map, and otherwise the tile under the last blocking point in the order tested. In mode 0, a
     * middle point on tile 56 or 57 costs kinds 0, 2 and 8 two life per call.
     */
    final short checkTileCollision(Bounds rectangle, byte id, int mode, int animate)
    {
        int centerCol = rectangle.x >> tileShift;
        int baseRow = rectangle.y >> tileShift;
        int hitX = 0;
        int hitY = 0;
        int leftCol = rectangle.x - (rectangle.width / 2 - 0) >> tileShift;
        int midRow = rectangle.y - (rectangle.height / 2 - 0) >> tileShift;
        int rightCol = rectangle.x + (rectangle.width / 2 - 0) >> tileShift;
        int topRow = rectangle.y - (rectangle.height - 0) >> tileShift;
        if(centerCol >= 0 && baseRow >= 0 && leftCol >= 0 && topRow >= 0 && topRow <= mapHeight - 1 && rightCol <= mapWidth - 1 && baseRow <= mapHeight - 1 && centerCol <= mapWidth - 1 && midRow <= mapHeight - 1 && leftCol <= mapWidth - 1)
        {
            if(isBlocking(tiles[centerCol][baseRow], id, mode))
            {
                hitX = rectangle.x;
                hitY = rectangle.y;
            }
            short middle = tiles[centerCol][midRow];
            if(isBlocking(middle, id, mode))
            {
                // Later blocking points overwrite earlier ones and are stored at their tile's
                // corner; the first point keeps its pixel position, which maps to the same tile.
                hitX = centerCol << tileShift;
                hitY = midRow << tileShift;
            }
            if((middle == 56 || middle == 57) && mode == 0 && (actors[id].kind == 2 || actors[id].kind == 0 || actors[id].kind == 8))
                damageActorQuick(id, 2, 1, 0);
            if(isBlocking(tiles[leftCol][baseRow], id, mode))
            {
                hitX = leftCol << tileShift;
                hitY = baseRow << tileShift;
            }
            if(isBlocking(tiles[rightCol][baseRow], id, mode))
            {
                hitX = rightCol << tileShift;
                hitY = baseRow << tileShift;
            }
            if(isBlocking(tiles[rightCol][midRow], id, mode))
            {
                hitX = rightCol << tileShift;
                hitY = midRow << tileShift;
            }
            if(isBlocking(tiles[leftCol][midRow], id, mode))
            {
                hitX = leftCol << tileShift;
                hitY = midRow << tileShift;
            }
            if(isBlocking(tiles[centerCol][topRow], id, mode))
            {
                hitX = centerCol << tileShift;
                hitY = topRow << tileShift;
            }
            if(isBlocking(tiles[leftCol][topRow], id, mode))
            {
                hitX = leftCol << tileShift;
                hitY = topRow << tileShift;
            }
            if(isBlocking(tiles[rightCol][topRow], id, mode))
            {
                hitX = rightCol << tileShift;
                hitY = topRow << tileShift;
            }
            if(hitX == 0 && hitY == 0)
                return -1;
            short hitTile = tiles[hitX >> tileShift][hitY >> tileShift];
            // A shot (mode 1 with animate 1) striking tile 39 on a frame divisible by 10 toggles
            // the tile above between 52 and 26, writing 27 to its right when it becomes 26. Tile
            // 40 turns its upper-left neighbour from 52 into 26, with 27 above the hit tile, when
            // that tile above is 28, 53 or 54.
            if(mode == 1 && animate == 1)
            {
                if(hitTile == 40)
                {
                    if(frameCounter % 10 == 0 && (tiles[hitX >> tileShift][(hitY >> tileShift) - 1] == 28 || tiles[hitX >> tileShift][(hitY >> tileShift) - 1] == 53 || tiles[hitX >> tileShift][(hitY >> tileShift) - 1] == 54))
                    {
                        if(tiles[(hitX >> tileShift) - 1][(hitY >> tileShift) - 1] == 52)
                        {
                            tiles[(hitX >> tileShift) - 1][(hitY >> tileShift) - 1] = 26;
                            tiles[hitX >> tileShift][(hitY >> tileShift) - 1] = 27;
                        } else
                        if(tiles[hitX >> tileShift][(hitY >> tileShift) - 1] == 26)
                            tiles[(hitX >> tileShift) - 1][(hitY >> tileShift) - 1] = 52;
                    }
                } else
                if(hitTile == 39 && frameCounter % 10 == 0)
                {
                    if(tiles[hitX >> tileShift][(hitY >> tileShift) - 1] == 52)
                    {
                        tiles[hitX >> tileShift][(hitY >> tileShift) - 1] = 26;
                        tiles[(hitX >> tileShift) + 1][(hitY >> tileShift) - 1] = 27;
                    } else
                    if(tiles[hitX >> tileShift][(hitY >> tileShift) - 1] == 26)
                        tiles[hitX >> tileShift][(hitY >> tileShift) - 1] = 52;
                }
            }
            return tiles[hitX >> tileShift][hitY >> tileShift];
        }
        return 40;
    }

    /**
     * Claims the first free projectile slot with 20 frames of life, an 8 x 8 box, and the heading
     * stored in cooldown with lives 1. Returns 80 when no slot is free. Shot 15 starts at full
     * speed along its heading. Everything else starts still and gains speed each frame, because
     * thrust 1 keeps it thrusting.
     */
    final int spawnProjectile(int x, int y, int heading, byte kind, byte speed)
    {
        int slot;
        for(slot = 0; slot < 80; slot++)
            if(projectiles[slot].life == 0)
            {
                projectiles[slot].life = 20;
                projectiles[slot].boxWidth = 8;
                projectiles[slot].boxHeight = 8;
                projectiles[slot].x = x;
                projectiles[slot].y = y;
                projectiles[slot].posX = 0;
                projectiles[slot].dy = 0;
                projectiles[slot].dx = 0;
                // Shot 15 gets its velocity from the heading at once: heading 3 sets dx and dy to
                // +speed, and heading 0 sets dy to -speed.
                if(kind == 15)
                {
                    if(heading == 0 || heading == 7 || heading == 1)
                        projectiles[slot].dy = (byte)(-speed);
                    if(heading == 4 || heading == 3 || heading == 5)
                        projectiles[slot].dy = speed;
                    if(heading == 2 || heading == 1 || heading == 3)
                        projectiles[slot].dx = speed;
                    if(heading == 6 || heading == 7 || heading == 5)
                        projectiles[slot].dx = (byte)(-speed);
                    Sprite sprite = projectiles[slot];
                    projectiles[slot].direction = speed;
                    sprite.animFrame = speed;
                } else
                {
                    projectiles[slot].dx = 0;
                    // Other kinds start at rest, but their acceleration equals their top speed, so
                    // the first physics step brings them to full speed.
                    projectiles[slot].dy = 0;
                    Sprite sprite = projectiles[slot];
                    projectiles[slot].direction = speed;
                    sprite.animFrame = speed;
                }
                projectiles[slot].kind = kind;
                projectiles[slot].cooldown = (byte)heading;
                projectiles[slot].lives = 1;
                // thrust 1 keeps the slot accelerating along its heading on every frame.
                projectiles[slot].thrust = 1;
                projectiles[slot].level = 1;
                projectiles[slot].soundId = 0;
                projectiles[slot].moveY = 0;
                projectiles[slot].stance = 0;
                projectiles[slot].targetId = 1;
                projectiles[slot].tint = 0;
                projectiles[slot].frameIndex = 0;
                for(int step = 5; step >= 0; step--)
                {
                    projectileTrails[slot][step][0] = projectiles[slot].x;
                    projectileTrails[slot][step][1] = projectiles[slot].y;
                }

                return slot;
            }

        // Here slot is 80, meaning the pool is full.
        return slot;
    }

    /**
     * The score is drawn with a 1-px black shadow, yellow on frames where it changed. Captions
     * show only while captionsOn is 1.
     */
    final void drawHud(Object obj)
    {
        Graphics graphics = (Graphics)obj;
        graphics.setColor(0);
        graphics.drawString((new StringBuffer()).append("").append(score).append("").toString(), (halfWidth - 5) + 1, 3, 20);
        if(lastScoreShown != score)
            graphics.setColor(0xffff00);
        else
            graphics.setColor(0xffffff);
        graphics.drawString((new StringBuffer()).append("").append(score).append("").toString(), halfWidth - 5, 2, 20);
        lastScoreShown = score;
        if(captionsOn == 1)
        {
            if(captionTimer > 0)
            {
                // Caption slide: at 50 the panel starts 50 px above the screen, drops 5 px per
                // frame for 9 frames to -5, sits at 0 from 40 down to 10, then rises 5 px per
                // frame.
                int panelX = 67;
                if(captionTimer == 50)
                    captionY = -50;
                else
                if(captionTimer > 40)
                    captionY += 5;
                else
                if(captionTimer < 10)
                    captionY -= 5;
                else
                    captionY = 0;
                drawBitmap(obj, panelLeft, 0, captionY, 20);
                // Middle panel pieces every 20 px from x 67 fill the gap up to the right piece.
                for(; panelX < screenWidth - 19; panelX += panelStep)
                    drawBitmap(obj, panelMid, panelX, captionY, 20);

                drawBitmap(obj, panelRight, screenWidth, captionY, 24);
                graphics.setColor(0);
                graphics.drawString(captionLine1, 58, captionY + 10, 20);
                graphics.setColor(0xff00);
                graphics.drawString(captionLine1, 59, (captionY + 10) - 1, 20);
                graphics.setColor(0);
                graphics.drawString(captionLine2, 58, captionY + GameCore.fontHeight + 10, 20);
                graphics.setColor(0xff00);
                graphics.drawString(captionLine2, 59, (captionY + GameCore.fontHeight + 10) - 1, 20);
                captionTimer--;
            } else
            {
                // With no caption showing, level-specific captions appear at random, each on one
                // frame in 350.
                if(levelIndex == 0)
                {
                    if(nextRandom() % 350 == 1)
                    {
                        captionLine1 = TextStrings.getText(113);
                        captionLine2 = TextStrings.getText(114);
                        soundPlayer.play2(21);
                        captionTimer = 50;
                    }
                    if(nextRandom() % 350 == 1)
                    {
                        captionLine1 = TextStrings.getText(115);
                        captionLine2 = TextStrings.getText(116);
                        soundPlayer.play2(21);
                        captionTimer = 50;
                    }
                }
                if(levelIndex == 1)
                {
                    if(nextRandom() % 350 == 1)
                    {
                        captionLine1 = TextStrings.getText(117);
                        captionLine2 = TextStrings.getText(118);
                        soundPlayer.play2(21);
                        captionTimer = 50;
                    }
                    if(nextRandom() % 350 == 1)
                    {
                        captionLine1 = TextStrings.getText(128);
                        captionLine2 = TextStrings.getText(129);
                        soundPlayer.play2(21);
                        captionTimer = 50;
                    }
                }
                if(levelIndex == 2 && nextRandom() % 350 == 1)
                {
                    captionLine1 = TextStrings.getText(119);
                    captionLine2 = TextStrings.getText(120);
                    soundPlayer.play2(21);
                    captionTimer = 50;
                }
            }
        }
        // Footer segments are placed every 28 px from x 32 while short of width - 20. slots counts
        // them plus one and sets how many inventory icons fit, up to the six inventory slots: a
        // 176-px screen gets segments at 32-144 and 6 slots.
        int footerX = 32;
        int slots = 1;
        drawBitmap(obj, footerLeft, 0, screenHeight, 36);
        while(footerX < screenWidth - 20)
        {
            drawBitmap(obj, footerMid, footerX, screenHeight, 36);
            footerX += footerStep;
            slots++;
        }
        drawBitmap(obj, footerRight, screenWidth, screenHeight, 40);
        int barDark = 100865;
        int barMain = 65280;
        int barLight = 116481;
        // The bar colour changes at 75, 50 and 25 hit points, absolute rather than relative to the
        // maximum. The bar's maximum is maxLife + 5.
        if(actors[playerIndex].life < 75)
        {
            barDark = 12424961;
            barMain = 16763904;
            barLight = 14923266;
        }
        if(actors[playerIndex].life < 50)
        {
            barDark = 12209154;
            barMain = 16737792;
            barLight = 14834433;
        }
        if(actors[playerIndex].life < 25)
        {
            barDark = 6750465;
            barMain = 16646144;
            barLight = 11141120;
        }
        GameCore.drawProgressBar(18, screenHeight - 31, screenWidth - 11 - 16, 4, actors[playerIndex].life, actors[playerIndex].maxLife + 5, barDark, barMain, barLight);
        // inventory icons, starting at the selected slot
        int position = 1;
        loopIndex = selectedSlot;
        // Up to six icons, starting at the selected slot and wrapping: with slot 4 selected the
        // order is 4, 5, 0, 1, 2, 3. The first sits at x 18, the rest at position * 28 - 10, that
        // is 46, 74, 102 and so on.
        while(loopIndex < selectedSlot + Math.min(slots, 6))
        {
            int slot = loopIndex;
            if(loopIndex > 5)
                slot = loopIndex - 6;
            if(loopIndex < 0)
                slot = 5 + loopIndex + 1;
            if(actors[playerIndex].frames[slot][0] != 0)
            {
                if(position == 1)
                    drawBitmap(obj, itemIcons[actors[playerIndex].frames[slot][0] - 80], 18, screenHeight - 12, 3);
                else
                    drawBitmap(obj, itemIcons[actors[playerIndex].frames[slot][0] - 80], -10 + position * 28, screenHeight - 12, 3);
            }
            position++;
            loopIndex++;
        }
    }

    /**
     * Leaves play for the menus at the given screen; render switches on its next call.
     */
    final void setScreen(int state)
    {
        gameMode = wwMain.startState;
        screenState = state;
    }

    /**
     * Per-tick housekeeping. In menus it cycles blinkTimer, and when screenState equals
     * wwMain.maxState it switches gameMode back to play. During play, if the canvas is no longer
     * shown, it opens the pause menu.
     */
    public final void updateScreenState()
    {
        if(gameMode != wwMain.initialState)
        {
            blinkTimer++;
            if(blinkTimer > 40)
                blinkTimer = 0;
            if(screenState == wwMain.maxState)
            {
                gameMode = wwMain.initialState;
                return;
            }
        } else
        if(!GameCore.canvas.isShown())
        {
            gameMode = wwMain.startState;
            screenState = 1;
        }
    }

    /**
     * Counts the frame, then runs either a game frame or a menu frame.
     */
    public final void render(Graphics g)
    {
        frameCounter++;
        if(gameMode == wwMain.initialState)
        {
            renderGame(g);
            return;
        }
        renderMenu(g);
    }

    /**
     * One game frame. Updates come before drawing, so the picture shows this frame's positions,
     * and the camera eases after movement. Draw order: ground and rain, tails, kind-0 effects,
     * actors, other sprites, overhead tiles, edge markers, HUD.
     */
    public final void renderGame(Graphics graphics)
    {
        gameTime += 8;
        updateActors(graphics);
        updateProjectiles(graphics);
        updateCamera(0);
        drawMap(graphics, 0);
        if(effectsOn == 1)
        {
            drawCreatureTails(graphics);
            drawProjectileTails(graphics);
        }
        drawSprites(graphics, 0);
        drawActors(graphics);
        drawSprites(graphics, 1);
        drawMap(graphics, 1);
        drawAlerts(graphics);
        drawHud(graphics);
    }

    /**
     * Draws the current menu screen over black, with rain and the centred title image behind most
     * screens. The briefing (5) gets a green backdrop and a top panel. A prompt blinks with
     * blinkTimer: text 94 on the main and pause menus, 93 elsewhere. While fadeTimer runs, text 95
     * shows; once it passes 10, every asset is loaded and the state moves to 0.
     */
    public final void renderMenu(Graphics graphics)
    {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight + 16);
        if(screenState != 12 && screenState != 13 && screenState != 5 && screenState != wwMain.maxState)
            drawRainDown(graphics, 0);
        if(screenState != 12 && screenState != 13 && screenState != 5 && screenState != wwMain.maxState && legalImage != null)
            graphics.drawImage(legalImage, screenWidth / 2, screenHeight / 2, 3);
        if(screenState == 5)
            transitionFlag = 1;
        if(screenState != 5)
        {
            headingImage = titleHeading;
            transitionFlag = 0;
        }
        if(screenState != 12 && screenState != 13 && transitionFlag != 1)
            graphics.drawImage(headingImage, screenWidth / 2, 34, 3);
        if(transitionFlag == 1)
        {
            graphics.setColor(13056);
            graphics.fillRect(0, 0, screenWidth, screenHeight + 16);
            drawRainDown(graphics, 1);
            int panelX = 67;
            drawBitmap(graphics, panelLeft, 0, 0, 20);
            for(; panelX < screenWidth - 19; panelX += panelStep)
                drawBitmap(graphics, panelMid, panelX, 0, 20);

            drawBitmap(graphics, panelRight, screenWidth, 0, 24);
        } else
        if(screenState == 0)
            graphics.setColor(15658734);
        switch(screenState)
        {
        case 1:
            drawPauseMenu(graphics);
            break;

        case 2:
            drawGameOver(graphics);
            break;

        case 4:
            drawMainMenu(graphics);
            break;

        case 5:
            drawBriefing(graphics);
            break;

        case 8:
            drawHelp(graphics);
            break;

        case 9:
            drawHighScores(graphics);
            break;

        case 11:
            drawStats(graphics);
            break;

        case 12:
            drawCredits(graphics);
            break;

        case 13:
            drawLogo(graphics);
            break;

        case 15:
            drawOptions(graphics);
            break;

        default:
            break;
        }
        if(screenState != 4 && screenState != 1)
        {
            if(blinkTimer > 20)
            {
                textBuffer = TextStrings.getText(93);
                if(screenState == 5)
                    GameCore.drawShadowText(textBuffer, halfWidth, screenHeight - GameCore.fontHeight * 1, 65280, textStyle, 17);
                else
                    GameCore.drawShadowText(textBuffer, halfWidth, screenHeight - GameCore.fontHeight * 1, highlightColor, textStyle, 17);
            }
        } else
        if(blinkTimer > 20)
        {
            textBuffer = TextStrings.getText(94);
            GameCore.drawShadowText(textBuffer, halfWidth, screenHeight - GameCore.fontHeight * 1, highlightColor, textStyle, 17);
        }
        if(fadeTimer > 1)
        {
            fadeTimer++;
            textBuffer = TextStrings.getText(95);
            GameCore.drawShadowText(textBuffer, halfWidth, halfHeight - GameCore.fontHeight * 2, highlightColor, textStyle, 17);
            if(fadeTimer > 10)
            {
                try
                {
                    // legalImage is released and then reused for the title character image, and
                    // headingImage takes the title heading.
                    legalImage = null;
                    System.gc();
                    legalImage = Image.createImage("/titlechar2.png");
                    titleHeading = Image.createImage("/titleheading.png");
                }
                catch(Exception exception) { }
                headingImage = titleHeading;
                // Pak order: index, HUD entries, then sprite tables; loadSpriteTables closes the
                // pak.
                openPakIndex();
                loadHudImages();
                loadSpriteTables();
                soundPlayer.play2(21);
                screenState = 0;
                fadeTimer = 0;
            }
        }
    }

    /**
     * Same drop model as drawRainLeft with the axes swapped: drops fall from y 2 at a random
     * column.
     */
    public final void drawRainDown(Graphics graphics, int mode)
    {
        int shade = 1;
        for(int drop = 0; drop < 40; drop++)
        {
            if(rainDrops[drop][1] <= screenHeight && rainDrops[drop][1] != 0)
            {
                if(rainDrops[drop][0] >= 1)
                {
                    shade = rainDrops[drop][0] * 40 % 9;
                    rainDrops[drop][1] += 1 + shade;
                    if(mode == 0)
                        graphics.setColor(0x666666 + shade * 0x111111);
                    else
                        graphics.setColor(26112 + shade * 4352);
                }
            } else
            if(nextRandom() % 20 == 1)
            {
                rainDrops[drop][0] = 1 + nextRandom() % (screenWidth - 2);
                rainDrops[drop][1] = 2;
            }
            if(rainDrops[drop][0] >= 1)
            {
                if(shade > 5)
                    graphics.fillRect(rainDrops[drop][0], rainDrops[drop][1], 2, 2);
                else
                    graphics.fillRect(rainDrops[drop][0], rainDrops[drop][1], 1, 1);
            }
        }
    }

    /**
     * Returns true when a confirm or back key is down, so the caller acts on menuSelection, which
     * is 1-based. Otherwise keyUp moves the selection up and keyDown moves it down, wrapping
     * within 1 to count.
     */
    public final boolean moveMenuCursor(int count)
    {
        // Only updateStateMachine calls this, so a held key moves the cursor once per 300 ms step.
        if(!actionKey && !walkHeld && !menuBackPressed && !fireKey)
        {
            if(keyUp)
            {
                menuSelection--;
                if(menuSelection < 1)
                    menuSelection = count;
            } else
            if(keyDown)
            {
                menuSelection++;
                if(menuSelection > count)
                    menuSelection = 1;
            }
            return false;
        }
        menuBackPressed = false;
        return true;
    }

    /**
     * Item 98 is not carried into the next level; its slot is saved empty.
     */
    public final void saveInventory()
    {
        for(byte slot = 0; slot < 6; slot++)
            if(actors[playerIndex].frames[slot][0] == 98)
            {
                savedInventory[slot][0] = 0;
                savedInventory[slot][1] = 0;
            } else
            {
                savedInventory[slot][0] = actors[playerIndex].frames[slot][0];
                savedInventory[slot][1] = actors[playerIndex].frames[slot][1];
            }

    }

    /**
     * Copies the saved slots into the current player, so it must run after startLevel has spawned
     * that player.
     */
    public final void restoreInventory()
    {
        for(byte slot = 0; slot < 6; slot++)
        {
            actors[playerIndex].frames[slot][0] = savedInventory[slot][0];
            actors[playerIndex].frames[slot][1] = savedInventory[slot][1];
        }

    }

    /**
     * Snapshots the inventory first, then hands the flag to saveManager.saveOptions.
     */
    public final void saveProgress(int i)
    {
        saveInventory();
        saveManager.saveOptions(i);
    }

    public final void releaseRecords()
    {
        saveManager.saveProgress();
    }

    /**
     * Keeps the best score for the current difficulty, then writes and rereads the stored
     * progress.
     */
    public final void recordBestScore()
    {
        if(score > bestEasy && difficulty == 1)
            bestEasy = score;
        if(score > bestMedium && difficulty == 2)
            bestMedium = score;
        if(score > bestHard && difficulty == 3)
            bestHard = score;
        saveManager.saveProgress();
        saveManager.loadProgress();
    }

    public final void loadRecords()
    {
        saveManager.loadOptions();
    }

    public final void initRecords()
    {
        saveManager.loadProgress();
    }

    /**
     * Menu and flow logic, acting at most once per 300 ms (nextActionTime). Each case reads the
     * confirm keys through moveMenuCursor or advances a timed screen. Usual flow: 13 logo, 12
     * credits and loading, 0, 4 main menu, 5 briefing, then play. A cleared level shows 11 and
     * returns to 5 until the fifth level is done, when 2 shows the ending.
     */
    public final void updateStateMachine()
    {
        if(nextActionTime < System.currentTimeMillis())
        {
            switch(screenState)
            {
            case 0:
                screenState = 4;
                stateDelay -= 5;
                break;

            case 1:
                // Pause menu: 1 resumes, 2 toggles musicOn, 3 effectsOn, 4 captionsOn, and 5 saves
                // and returns to the main menu.
                if(moveMenuCursor(5))
                {
                    switch(menuSelection)
                    {
                    // Resume saves the records, then sets screenState to wwMain.maxState and
                    // gameMode to wwMain.initialState to return to play.
                    case 1:
                        releaseRecords();
                        screenState = wwMain.maxState;
                        gameMode = wwMain.initialState;
                        stateDelay -= 2;
                        break;

                    case 2:
                        if(musicOn == 0)
                        {
                            musicOn = 1;
                            break;
                        }
                        musicOn = 0;
                        break;

                    case 3:
                        if(effectsOn == 0)
                        {
                            resetTrails();
                            effectsOn = 1;
                            break;
                        }
                        effectsOn = 0;
                        break;

                    case 4:
                        if(captionsOn == 0)
                        {
                            captionsOn = 1;
                            break;
                        }
                        captionsOn = 0;
                        break;

                    case 5:
                        releaseRecords();
                        screenState = 4;
                        stateDelay -= 5;
                        menuSelection = 1;
                        break;

                    default:
                        break;
                    }
                }
                break;

            // Game over or ending: records the best score. After the final level, progress is also
            // saved with flag 1 and the options are reloaded.
            case 2:
                recordBestScore();
                if(levelIndex > 4)
                {
                    saveProgress(1);
                    loadRecords();
                }
                stateDelay -= 2;
                screenState = 4;
                break;

            case 4:
                if(moveMenuCursor(6))
                {
                    switch(menuSelection)
                    {
                    // New game starts at level 0 with score 0; continue starts at savedLevel with
                    // all counters zeroed.
                    case 1:
                        isContinue = 0;
                        score = 0;
                        levelIndex = 0;
                        stateDelay -= 5;
                        gameTime = 0;
                        screenState = 5;
                        soundPlayer.play2(21);
                        break;

                    case 2:
                        isContinue = 1;
                        levelIndex = savedLevel;
                        resetCounters();
                        stateDelay -= 5;
                        gameTime = 0;
                        screenState = 5;
                        soundPlayer.play2(21);
                        break;

                    case 3:
                        screenState = 8;
                        stateDelay -= 5;
                        break;

                    case 4:
                        screenState = 15;
                        menuSelection = 1;
                        stateDelay -= 5;
                        break;

                    case 5:
                        screenState = 9;
                        stateDelay -= 5;
                        break;

                    case 6:
                        app.midlet.destroyApp(false);
                        break;

                    default:
                        break;
                    }
                }
                break;

            // Briefing confirmed: the level is built, and from level 1 on the saved inventory is
            // restored into the new player.
            case 5:
                stateDelay -= 5;
                recordBestScore();
                menuBackPressed = false;
                if(levelIndex > 5)
                {
                    recordBestScore();
                    System.out.println("UpdatedScore");
                    screenState = 2;
                    nextActionTime = System.currentTimeMillis() + 300L;
                    return;
                }
                startLevel();
                if(isContinue == 1)
                    loadRecords();
                if(levelIndex > 0)
                    restoreInventory();
                isContinue = 0;
                screenState = wwMain.maxState;
                gameMode = wwMain.initialState;
                break;

            case 8:
                stateDelay -= 5;
                screenState = 4;
                break;

            case 9:
                stateDelay -= 5;
                screenState = 4;
                break;

            // Level cleared: saves inventory and progress, moves to the next level and remembers
            // it for continue.
            case 11:
                stateDelay -= 4;
                saveInventory();
                levelIndex++;
                saveProgress(0);
                savedLevel = levelIndex;
                if(levelIndex > 4)
                {
                    System.out.println("UpdatedScore");
                    screenState = 2;
                    nextActionTime = System.currentTimeMillis() + 300L;
                    return;
                }
                if(levelIndex <= 4)
                {
                    screenState = 5;
                    soundPlayer.play2(21);
                    break;
                }
                screenState = 2;
                break;

            // Credits end: fadeTimer 2 starts the loading countdown in renderMenu, which then
            // moves to state 0.
            case 12:
                fadeTimer = 2;
                stateDelay -= 120;
                soundPlayer.play2(21);
                break;

            case 13:
                screenState = 12;
                break;

            case 15:
                if(moveMenuCursor(5))
                {
                    switch(menuSelection)
                    {
                    // Changing difficulty restarts from level 0 and saves at once.
                    case 1:
                        difficulty++;
                        if(difficulty > 3)
                            difficulty = 1;
                        levelIndex = 0;
                        saveProgress(0);
                        break;

                    case 2:
                        if(musicOn == 0)
                        {
                            musicOn = 1;
                            break;
                        }
                        musicOn = 0;
                        break;

                    case 3:
                        if(effectsOn == 0)
                        {
                            effectsOn = 1;
                            resetTrails();
                            break;
                        }
                        effectsOn = 0;
                        break;

                    case 4:
                        if(captionsOn == 0)
                        {
                            captionsOn = 1;
                            break;
                        }
                        captionsOn = 0;
                        break;

                    case 5:
                        releaseRecords();
                        loadRecords();
                        screenState = 4;
                        menuSelection = 1;
                        stateDelay -= 5;
                        break;

                    default:
                        break;
                    }
                }
                break;

            default:
                break;
            }
            // Throttle before the next step.
            nextActionTime = System.currentTimeMillis() + 300L;
        }
    }

    /**
     * Help screen: a centred title, then five rows, each with a label at x 7 and a right-aligned
     * value (anchor 24) ending 5 px from the edge.
     */
    final void drawHelp(Graphics graphics)
    {
        int rightX = screenWidth - 5;
        textBuffer = TextStrings.getText(1);
        GameCore.drawShadowText(textBuffer, halfWidth, halfHeight - GameCore.fontHeight * 2, whiteColor, textStyle, 17);
        textBuffer = TextStrings.getText(2);
        GameCore.drawText(textBuffer, 7, halfHeight - GameCore.fontHeight * 1, highlightColor, textStyle);
        textBuffer = TextStrings.getText(3);
        GameCore.drawShadowText(textBuffer, rightX, halfHeight - GameCore.fontHeight * 1, highlightColor, textStyle, 24);
        textBuffer = TextStrings.getText(12);
        GameCore.drawText(textBuffer, 7, halfHeight, highlightColor, textStyle);
        textBuffer = TextStrings.getText(13);
        GameCore.drawShadowText(textBuffer, rightX, halfHeight, highlightColor, textStyle, 24);
        textBuffer = TextStrings.getText(14);
        GameCore.drawText(textBuffer, 7, halfHeight + GameCore.fontHeight * 1, highlightColor, textStyle);
        textBuffer = TextStrings.getText(15);
        GameCore.drawShadowText(textBuffer, rightX, halfHeight + GameCore.fontHeight * 1, highlightColor, textStyle, 24);
        textBuffer = TextStrings.getText(10);
        GameCore.drawText(textBuffer, 7, halfHeight + GameCore.fontHeight * 2, highlightColor, textStyle);
        textBuffer = TextStrings.getText(11);
        GameCore.drawShadowText(textBuffer, rightX, halfHeight + GameCore.fontHeight * 2, highlightColor, textStyle, 24);
        textBuffer = TextStrings.getText(16);
        GameCore.drawText(textBuffer, 7, halfHeight + GameCore.fontHeight * 3, highlightColor, textStyle);
        textBuffer = TextStrings.getText(17);
        GameCore.drawShadowText(textBuffer, rightX, halfHeight + GameCore.fontHeight * 3, highlightColor, textStyle, 24);
    }

    /**
     * Option entries in the order that case 15 of updateStateMachine handles them. Each flag shows
     * text 99 when it is 1 and 100 otherwise.
     */
    final void drawOptions(Graphics graphics)
    {
        String as[] = new String[5];
        String s;
        if(difficulty == 1)
            s = TextStrings.getText(96);
        else
        if(difficulty == 2)
            s = TextStrings.getText(97);
        else
            s = TextStrings.getText(98);
        as[0] = (new StringBuffer()).append(TextStrings.getText(18)).append(" ").append(s).toString();
        String s1;
        if(musicOn == 1)
            s1 = TextStrings.getText(99);
        else
            s1 = TextStrings.getText(100);
        as[1] = (new StringBuffer()).append(TextStrings.getText(19)).append(" ").append(s1).toString();
        String s2;
        if(effectsOn == 1)
            s2 = TextStrings.getText(99);
        else
            s2 = TextStrings.getText(100);
        as[2] = (new StringBuffer()).append(TextStrings.getText(20)).append(" ").append(s2).toString();
        String s3;
        if(captionsOn == 1)
            s3 = TextStrings.getText(99);
        else
            s3 = TextStrings.getText(100);
        as[3] = (new StringBuffer()).append(TextStrings.getText(140)).append(" ").append(s3).toString();
        as[4] = TextStrings.getText(21);
        drawMenu("", as, 5, menuSelection);
    }

    /**
     * Six entries matching case 4. The second shows savedLevel + 1, the 1-based level a continue
     * starts on.
     */
    final void drawMainMenu(Graphics graphics)
    {
        drawMenu("", new String[] {
            TextStrings.getText(22), (new StringBuffer()).append(TextStrings.getText(23)).append(" ").append(savedLevel + 1).toString(), TextStrings.getText(24), TextStrings.getText(25), TextStrings.getText(26), TextStrings.getText(27)
        }, 6, menuSelection);
    }

    /**
     * Title and lines for the current level, centred vertically from screenHeight / 2 - lines *
     * fontHeight / 2 and one line lower. Only levels 0-6 have text.
     */
    final void drawBriefing(Graphics graphics)
    {
        String s = null;
        String as[] = null;
        switch(levelIndex)
        {
        case 0:
            {
                String as1[] = {
                    TextStrings.getText(28), TextStrings.getText(29), TextStrings.getText(30), TextStrings.getText(31), TextStrings.getText(32), TextStrings.getText(33)
                };
                s = TextStrings.getText(121);
                as = as1;
                break;
            }

        case 1:
            {
                String as2[] = {
                    TextStrings.getText(34), TextStrings.getText(35), TextStrings.getText(36), TextStrings.getText(37), TextStrings.getText(38), TextStrings.getText(39)
                };
                s = TextStrings.getText(122);
                as = as2;
                break;
            }

        case 2:
            {
                String as3[] = {
                    TextStrings.getText(40), TextStrings.getText(41), TextStrings.getText(42), TextStrings.getText(43), TextStrings.getText(44), TextStrings.getText(45)
                };
                s = TextStrings.getText(123);
                as = as3;
                break;
            }

        case 3:
            {
                String as4[] = {
                    TextStrings.getText(46), TextStrings.getText(47), TextStrings.getText(48), TextStrings.getText(49), TextStrings.getText(50), TextStrings.getText(51)
                };
                s = TextStrings.getText(124);
                as = as4;
                break;
            }

        case 4:
            {
                String as5[] = {
                    TextStrings.getText(52), TextStrings.getText(53), TextStrings.getText(54), TextStrings.getText(55), TextStrings.getText(56)
                };
                s = TextStrings.getText(125);
                as = as5;
                break;
            }

        case 5:
            {
                String as6[] = {
                    TextStrings.getText(55), TextStrings.getText(56), TextStrings.getText(57), TextStrings.getText(58), TextStrings.getText(59)
                };
                s = TextStrings.getText(126);
                as = as6;
                break;
            }

        case 6:
            {
                String as7[] = {
                    TextStrings.getText(60), TextStrings.getText(61), TextStrings.getText(62), TextStrings.getText(63)
                };
                s = TextStrings.getText(127);
                as = as7;
                break;
            }

        default:
            break;
        }
        GameCore.drawShadowText(s, 60, 20, 65280, textStyle, 20);
        int top;
        int y = (top = screenHeight / 2 - as.length * GameCore.fontHeight / 2) + GameCore.fontHeight;
        for(int line = 0; line < as.length; line++)
        {
            GameCore.drawCenteredText(as[line], y, 65280, textStyle);
            y += GameCore.fontHeight;
        }

    }

    /**
     * Best scores for difficulties 1 to 3 under a title, one per line below the middle.
     */
    final void drawHighScores(Graphics graphics)
    {
        textBuffer = TextStrings.getText(64);
        GameCore.drawCenteredText(textBuffer, halfHeight - GameCore.fontHeight * 2, whiteColor, textStyle);
        textBuffer = (new StringBuffer()).append(TextStrings.getText(65)).append(" ").append(bestEasy).toString();
        GameCore.drawCenteredText(textBuffer, halfHeight + GameCore.fontHeight * 0, whiteColor, textStyle);
        textBuffer = (new StringBuffer()).append(TextStrings.getText(66)).append(" ").append(bestMedium).toString();
        GameCore.drawCenteredText(textBuffer, halfHeight + GameCore.fontHeight * 1, whiteColor, textStyle);
        textBuffer = (new StringBuffer()).append(TextStrings.getText(67)).append(" ").append(bestHard).toString();
        GameCore.drawCenteredText(textBuffer, halfHeight + GameCore.fontHeight * 2, whiteColor, textStyle);
    }

    /**
     * Five entries in the order case 1 handles them: resume, music, effects, captions, then save
     * and leave.
     */
    final void drawPauseMenu(Graphics graphics)
    {
        String as[] = new String[5];
        as[0] = TextStrings.getText(69);
        String s;
        if(musicOn == 1)
            s = TextStrings.getText(99);
        else
            s = TextStrings.getText(100);
        as[1] = (new StringBuffer()).append(TextStrings.getText(70)).append(" ").append(s).toString();
        String s1;
        if(effectsOn == 1)
            s1 = TextStrings.getText(99);
        else
            s1 = TextStrings.getText(100);
        as[2] = (new StringBuffer()).append(TextStrings.getText(20)).append(" ").append(s1).toString();
        String s2;
        if(captionsOn == 1)
            s2 = TextStrings.getText(99);
        else
            s2 = TextStrings.getText(100);
        as[3] = (new StringBuffer()).append(TextStrings.getText(140)).append(" ").append(s2).toString();
        as[4] = TextStrings.getText(72);
        drawMenu(TextStrings.getText(68), as, 5, menuSelection);
    }

    /**
     * Past the last level this is the ending screen, and it also resets savedLevel to 0, so
     * continue starts over. Otherwise it shows three lines of game-over text.
     */
    final void drawGameOver(Graphics graphics)
    {
        if(levelIndex > 4)
        {
            savedLevel = 0;
            textBuffer = TextStrings.getText(73);
            GameCore.drawCenteredText(textBuffer, halfHeight - GameCore.fontHeight * 1, highlightColor, textStyle);
            textBuffer = TextStrings.getText(74);
            GameCore.drawCenteredText(textBuffer, halfHeight + GameCore.fontHeight * 0, highlightColor, textStyle);
            textBuffer = TextStrings.getText(75);
            GameCore.drawCenteredText(textBuffer, halfHeight + GameCore.fontHeight * 1, highlightColor, textStyle);
            textBuffer = TextStrings.getText(141);
            GameCore.drawCenteredText(textBuffer, halfHeight + GameCore.fontHeight * 2, highlightColor, textStyle);
            textBuffer = TextStrings.getText(142);
            GameCore.drawCenteredText(textBuffer, halfHeight + GameCore.fontHeight * 3, highlightColor, textStyle);
            return;
        }
        textBuffer = TextStrings.getText(76);
        GameCore.drawCenteredText(textBuffer, halfHeight - GameCore.fontHeight * 2, whiteColor, textStyle);
        textBuffer = TextStrings.getText(77);
        GameCore.drawCenteredText(textBuffer, halfHeight + GameCore.fontHeight * 0, highlightColor, textStyle);
        textBuffer = TextStrings.getText(78);
        GameCore.drawCenteredText(textBuffer, halfHeight + GameCore.fontHeight * 2, highlightColor, textStyle);
    }

    /**
     * Stats for the cleared level. A gameTime of 1,234 gives 2 minutes and (1234 - 1200) / 10 = 3
     * seconds, drawn as 2:03 after text 82; two-digit seconds use text 83. The next level number,
     * levelIndex + 2, shows only while it is below 6.
     */
    final void drawStats(Graphics graphics)
    {
        graphics.setColor(highlightColor);
        textBuffer = TextStrings.getText(79);
        GameCore.drawCenteredText(textBuffer, halfHeight - GameCore.fontHeight * 2, whiteColor, textStyle);
        textBuffer = (new StringBuffer()).append(TextStrings.getText(80)).append(shots).toString();
        GameCore.drawText(textBuffer, 30, halfHeight - GameCore.fontHeight * 1, highlightColor, textStyle);
        textBuffer = (new StringBuffer()).append(TextStrings.getText(81)).append(kills).toString();
        GameCore.drawText(textBuffer, 30, halfHeight + GameCore.fontHeight * 0, highlightColor, textStyle);
        int minutes = gameTime / 600;
        int seconds;
        if((seconds = (gameTime - minutes * 600) / 10) < 10)
            textBuffer = (new StringBuffer()).append(TextStrings.getText(82)).append(minutes).append(":0").append(seconds).toString();
        else
            textBuffer = (new StringBuffer()).append(TextStrings.getText(83)).append(minutes).append(":").append(seconds).toString();
        GameCore.drawText(textBuffer, 30, halfHeight + GameCore.fontHeight * 1, highlightColor, textStyle);
        if(levelIndex + 1 + 1 < 6)
        {
            textBuffer = (new StringBuffer()).append(TextStrings.getText(85)).append(levelIndex + 1 + 1).toString();
            GameCore.drawCenteredText(textBuffer, halfHeight + GameCore.fontHeight * 4, highlightColor, textStyle);
        }
    }

    /**
     * Centres the logo image on the screen.
     */
    final void drawLogo(Graphics graphics)
    {
        graphics.drawImage(legalImage, screenWidth / 2, screenHeight / 2, 3);
    }

    /**
     * Seven centred credit lines at fixed font-height offsets around the middle.
     */
    final void drawCredits(Graphics g)
    {
        textBuffer = TextStrings.getText(86);
        GameCore.drawCenteredText(textBuffer, halfHeight - GameCore.fontHeight * 6, whiteColor, textStyle);
        textBuffer = TextStrings.getText(87);
        GameCore.drawCenteredText(textBuffer, halfHeight - GameCore.fontHeight * 5, whiteColor, textStyle);
        textBuffer = TextStrings.getText(88);
        GameCore.drawCenteredText(textBuffer, halfHeight - GameCore.fontHeight * 3, whiteColor, textStyle);
        textBuffer = TextStrings.getText(89);
        GameCore.drawCenteredText(textBuffer, halfHeight - GameCore.fontHeight * 1, whiteColor, textStyle);
        textBuffer = TextStrings.getText(90);
        GameCore.drawCenteredText(textBuffer, halfHeight - GameCore.fontHeight * 0, whiteColor, textStyle);
        textBuffer = TextStrings.getText(91);
        GameCore.drawCenteredText(textBuffer, halfHeight + GameCore.fontHeight * 1, whiteColor, textStyle);
        textBuffer = TextStrings.getText(92);
        GameCore.drawCenteredText(textBuffer, halfHeight + GameCore.fontHeight * 3, whiteColor, textStyle);
    }

    /**
     * Lays out a vertical menu. The first entry's top is fontHeight below halfHeight - count *
     * fontHeight / 2: 5 entries, a 12-px font and halfHeight 104 give 86. Entries share a left
     * edge that centres their average width, or the widest entry when that would run past the
     * screen. The title shows only if it clears the title heading, so titleHeading must already be
     * loaded.
     */
    final void drawMenu(String s, String as[], int count, int selected)
    {
        int y = GameCore.fontHeight + (halfHeight - (count * GameCore.fontHeight >> 1));
        int widest = 0;
        int totalWidth = 0;
        for(int i = 0; i < count; i++)
        {
            textBuffer = as[i];
            int width = GameCore.font.stringWidth(textBuffer);
            totalWidth += width;
            if(width > widest)
                widest = width;
        }

        int average = totalWidth / count;
        int x;
        if(halfWidth + average / 2 > screenWidth)
            x = halfWidth - widest / 2;
        else
            x = halfWidth - average / 2;
        if(y - 2 * GameCore.fontHeight > 24 + titleHeading.getHeight() / 2)
            GameCore.drawCenteredText(s, y - 2 * GameCore.fontHeight, highlightColor, shadowColor);
        for(int i = 0; i < count; i++)
        {
            textBuffer = as[i];
            // The selected entry, counted from 1, is highlighted, with the cursor image 8 px to
            // its left.
            if(selected == i + 1)
            {
                GameCore.drawText(textBuffer, x, y, highlightColor, shadowColor);
                GameCore.drawImage(menuCursor, x - 8, y + GameCore.fontHeight / 2, 3);
            } else
            {
                GameCore.drawText(textBuffer, x, y, whiteColor, shadowColor);
            }
            y += GameCore.fontHeight;
        }

    }
}
