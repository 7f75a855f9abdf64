/*
 * Runs the map-walking, dialogue, shop, status and turn-based battle screen of the game as one
 * full-screen canvas. A background thread asks for a repaint about every 150 ms while the canvas
 * is shown. Each paint takes the pending key, sends it either to player movement or to the topmost
 * active game object, then redraws the map, sprites, player and that object. Game objects are byte
 * arrays loaded per stage from bundled resources and pushed on activeObjects: byte 4 selects the
 * behaviour and byte 5 holds status bits, and startObjectAction, drawObject, applyKeyToObject and
 * finishObjectAction carry each object from start to completion. Story flags in flags mark objects
 * as permanently done across maps and are stored with the party's stats in a record store, and
 * loadTiles and MenuCanvas.menuFont must be ready before the first map is entered and drawn.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The constructor stores the new canvas in instance, and several fields are static, so other
 * screens read and set this state directly; layout values that depend on the screen size are fixed
 * up in the constructor.
 */
public class RpgCanvas extends GameCanvas implements Runnable {
    /**
     * Must be set before paint handles the menu shortcut, which calls setCurrent on it.
     */
    static Display display;
    static RpgCanvas instance;

    /**
     * Selects which collision boxes, objects and texts loadMap and loadMessages keep: entries
     * whose group byte equals it, or whose high nibble is 0xF, which count as global.
     */
    short stageId;
    /**
     * Entry point within the stage; loadMap matches it against the entry list to pick the spawn
     * tile and facing, and triggerEvents matches it to pick the event rows.
     */
    short areaId;
    /**
     * Holds the last pressed key until paint consumes it; KEY_NUM0 is written back whenever the
     * key has been used or should be dropped.
     */
    int pendingKey = Canvas.KEY_NUM0;
    /**
     * Copy of the key seen at the start of the most recent paint.
     */
    int lastKey = Canvas.KEY_NUM0;
    /**
     * Set on release; paint then clears pendingKey after drawing, so a key held down is handled
     * again on every frame while a released key is handled once.
     */
    boolean keyIdle = true;
    long frameTime = 0L;

    /**
     * Text table indexed by text id; loadMessages fills the current stage's entries and clears
     * other stage-specific ones, and entries 7 and 8 are overwritten at run time with generated
     * messages for dialogue objects.
     */
    static String[] texts = new String[300];
    /**
     * Labels for the open list menu; each list object stores, per row, an index into this array
     * plus an id, so the array is rebuilt every time a list is opened.
     */
    static String[] choices = new String[50];
    static Image tileSheet;
    /**
     * Tiles cut by loadTiles; the low seven bits of a map byte index this array and bit 7 mirrors
     * the tile.
     */
    static Image[] tiles;

    /**
     * Top-left corner of the view in map pixels; scrollCamera and loadMap keep it between mapLeft
     * and mapRight - screenWidth + tileWidth, and the matching vertical range.
     */
    short cameraX;
    short cameraY;
    /**
     * Size of mapData in tiles, computed in loadMap from the inclusive pixel bounds.
     */
    short mapHeight;
    short mapWidth;
    static short tileWidth = 16;
    static short tileHeight = 16;
    /**
     * Layout size used for most drawing and for the camera limits; some drawing uses getWidth and
     * getHeight instead.
     */
    static int screenWidth = 240;
    static int screenHeight = 240;
    int panelX = 0;
    /**
     * With a 240-pixel screen the battle panel starts at (240 - 108) / 2 = 66, and panelHeight
     * below is 240 - 132 - 8 = 100.
     */
    int panelY = (screenHeight - 108) / 2;
    int rowHeight = 28;
    int padding = 8;
    int lineHeight = 13;
    int panelWidth = screenWidth;
    int panelHeight = screenHeight - 2 * panelY - 8;
    final int barHeight = 25;
    final int buttonWidth = 30;
    final int buttonHeight = 55;
    /**
     * Tile bytes of the map rectangle only, row by row, mapWidth per row; the value 127 in the low
     * bits draws nothing and lets the backdrop strip show.
     */
    byte[] mapData;
    /**
     * Which layer of the tile resource this map uses, read from the map table.
     */
    int layerIndex;
    /**
     * Spawn position in pixels, from the entry list (tile units multiplied by 16).
     */
    int spawnX;
    int spawnY;
    /**
     * Map bounds in pixels; mapRight and mapBottom are the left and top edges of the last tile, so
     * the map ends one tile further.
     */
    int mapLeft;
    int mapRight;
    int mapTop;
    int mapBottom;
    /**
     * Distance in pixels scrollCamera keeps between the player and the view edges, and how far
     * loadMap places the camera up and left of the spawn point.
     */
    short viewMargin = 64;
    /**
     * When set, drawFrame redraws the map, sprites and player; otherwise only the overlays are
     * drawn that frame.
     */
    boolean repaintNeeded;
    /**
     * Number of entries in spriteData; each entry takes spriteStride shorts: kind tag, image
     * index, x, top y, and a bottom y used to sort against the player's feet. The 300-short array
     * holds at most 60 entries.
     */
    short spriteCount;
    int spriteStride = 5;
    short[] spriteData = new short[300];
    /**
     * Dialogue box geometry; the constructor widens the box to screenWidth - 8 and moves it to
     * four pixels above the bottom.
     */
    static int menuBoxWidth = 124;
    static int menuBoxHeight = 40;
    static int menuBoxY = 79;
    static short lineSpacing = 14;
    static short textOffsetX = 2;
    static short textX = 24;
    static short textY = 4;
    /**
     * A dialogue page shows lineCount lines of charsPerLine characters, so 28 characters per page.
     */
    static short lineCount = 2;
    static short charsPerLine = 14;
    static int menuTextColor;
    static int screenRight;
    static int screenBottom;
    static short menuX = 0;
    static short menuY = 0;
    static short itemSpacing = 14;
    static short itemTextX = 18;
    /**
     * Reads MenuCanvas.menuFont during class initialisation, so that font must exist before this
     * class is first used.
     */
    static int headerHeight = MenuCanvas.menuFont.getHeight() * 2 + 4;
    /**
     * Rows of [area, stage, object id...] read by loadMap; triggerEvents shows the listed objects
     * when a map entry matches the first two bytes.
     */
    byte[][] eventTable;
    /**
     * Objects of the current stage and the global group, at most 110, filled by loadMap in file
     * order.
     */
    short objectCount;
    byte[][] objects = new byte[110][];
    /**
     * Stack of objects in play; the last element not marked with bit 8 of byte 5 receives keys and
     * is drawn on top.
     */
    Vector activeObjects = new Vector();
    /**
     * Number of used entries in flags; each flag is an object id plus 256 times its group byte,
     * kept without duplicates by setFlagObject.
     */
    short flagCount;
    short[] flags = new short[400];
    /**
     * Trigger rectangles in tile units for this stage: [stage, status, left, top, right, bottom,
     * link count, linked ids...]; bit 0 of the status byte disables a box until
     * clearCollisionFlags runs.
     */
    byte[][] collisionBoxes = new byte[110][];
    short collisionCount;
    /**
     * Per enemy type, indexed by the type byte stored in a battle object: portrait key, packed
     * level and category, and name text id.
     */
    short[] portraitIds;
    short[] enemyLevels;
    short[] enemyNameIds;
    /**
     * Per image frame (key >> 10): cut width and cut height that drawSprite uses to split an
     * image.
     */
    short[] imageCutWidth;
    short[] imageCutHeight;
    Image[] enemyImages = new Image[2];
    /**
     * Packed sprite key of the current enemy: key >> 10 is the cut-table frame and also offsets
     * the image group passed to loadPatchedImage, bits 8 and 9 are the draw mode, and the low byte
     * is the image id.
     */
    int portraitKey;
    /**
     * Frame counter of the current animation; battle drawing resets it to 0 whenever the battle
     * state changes.
     */
    short animFrame;
    /**
     * Value shown by the state-11 effect; bit 0x8000 marks an HP gain and the low 15 bits hold the
     * amount.
     */
    short actionEffect;
    /**
     * Row selected in a list menu; 255 means the list was cancelled. For a battle it also carries
     * the outcome to finishObjectAction: 0 victory, 1 defeat, 2 flight.
     */
    int cursorIndex;
    /**
     * First visible row of a list menu.
     */
    int scrollOffset;
    /**
     * Experience earned by the current battle, added when the last enemy falls and shared out by
     * finishObjectAction.
     */
    short totalGain;
    short subState;
    /**
     * Battle command chosen by each ally: 0 attack, 1 skill list, 2 flee, 3 item list; the wheel
     * in drawObject shows the selected one at the top.
     */
    short[] menuSel = new short[2];
    /**
     * Skill id of the current player attack (modeSingle to modeMagic), or 99 for a plain attack;
     * calcDamage and the attack animation branch on it.
     */
    short attackMode;
    /**
     * Character index reached by readText in the current dialogue text.
     */
    int textPos;
    String message;
    /**
     * Ally the status-screen item list applies items to; forced to 0 when the party has one
     * member.
     */
    int selectedUnit;
    /**
     * Shop mode: 0 lists the merchant's goods for buying, 1 lists the party's inventory for
     * selling.
     */
    int tradeMode;
    boolean criticalHit;
    /**
     * HP of up to three enemies; the formation's last index is enemyCounts[battleFormation -
     * enemyOffset], so a stored count of 2 means three enemies.
     */
    int[] enemyHp = new int[3];
    /**
     * Roll between 95 and 109 made at a hit frame; damage is multiplied by it and divided by 100.
     */
    int damagePercent;
    /**
     * Last collision box whose rectangle the player touched; battle start clears its bit 0 and a
     * win sets it, so the same box cannot start that fight again until clearCollisionFlags runs.
     */
    static byte[] selectedObject;
    /**
     * Shop cursor and scroll positions kept separately for the buy and sell lists, so switching
     * with left and right returns to where each list was.
     */
    static int buyCursor;
    static int sellCursor;
    static int buyScroll;
    static int sellScroll;
    /**
     * Rows a list shows at once; every list opened here sets it to visibleRowsMax.
     */
    static int visibleRows;
    static short visibleRowsMax = 11;
    /**
     * Number of battle commands on the wheel, and the wrap limit for menuSel.
     */
    static short rowCount = 4;
    static Image playerImage;
    static Image altImage;
    /**
     * Per item slot: text id of the item's name and its price, loaded with the map data.
     */
    static short[] itemIds;
    static int[] itemPrice;
    /**
     * Tile ids the player can walk on; isWalkable compares the low seven bits of a map byte with
     * each entry.
     */
    byte[] tileKeys;
    int mapFlags;
    /**
     * Backdrop tile drawn under the map; bit 7 mirrors it, and -1 in the map table means the
     * layer's own fill tile is used.
     */
    byte tileFillId;
    /**
     * When on, movePlayer slides the player sideways around obstacles instead of stopping;
     * KEY_NUM9 toggles it in paint.
     */
    boolean slideMode = false;
    String[] unitNames = {"吕布", ""};
    /**
     * Number of party members used by the battle loops; the arrays below are sized for two.
     */
    short unitCount = 1;
    /**
     * Per ally: its own index while able to fight, -1 once its HP reaches 0 in battle;
     * unitSlotsBackup restores the values after the battle.
     */
    int[] unitSlots = new int[2];
    int[] unitSlotsBackup = new int[2];
    /**
     * Bit 0 is set once an ally has acted this round and cleared when a new round starts.
     */
    int[] unitFlags = new int[2];
    int currentUnit;
    int actionUnit;
    int targetUnit;
    int[] maxHp = new int[2];
    int[] curHp = new int[2];
    int[] maxMp = new int[2];
    int[] curMp = new int[2];
    int[] level = new int[2];
    int[] statBonus = new int[2];
    /**
     * expGained is the total experience shown on the status screen; expBar is progress toward the
     * next level, starts negative, and a level is gained once it reaches 0.
     */
    int[] expGained = new int[2];
    int[] expBar = new int[2];
    int gold;
    short[] inventory = new short[50];
    short[][] equipment = new short[2][4]; // 0 weapon, 1 armor, 2 treasure, 3 mount
    short[] skillCount = new short[2];
    /**
     * Single attack and defense values derived from the level by applyLevel and used by both
     * damage formulas.
     */
    short attack;
    short defense;
    /**
     * Per-ally bonuses set by equipping: weapon attack, armor defense, and a treasure percentage
     * added to skill damage.
     */
    int[] weaponAttack = new int[2];
    int[] armorDefense = new int[2];
    int[] treasureBonus = new int[2];
    /**
     * Skill ids, also used as attack modes, as positions in skillTextIds and as keys for
     * getSkillCost.
     */
    static short modeSingle = 0;
    static short modeSkill = 1;
    static short modeItem = 2;
    static short modeMagic = 3;
    static short[] skillTextIds = {234, 235, 236, 237};
    /**
     * Per-ally list of learned skill ids, skillCount[u] long, with room for six.
     */
    short[][] skillList = new short[2][6];
    /**
     * Level at which skill r is learned in gainExp; -100 never falls inside a level-up range, so
     * those skills come only from initPlayerStats.
     */
    short[] skillLevels = {-100, 6, -100, 12};
    /**
     * Two bytes per item describing what useItem changes.
     */
    byte[] itemStatBytes;
    /**
     * Player position in map pixels, the top-left of the sprite box.
     */
    short playerX;
    short playerY;
    /**
     * Direction 0 down, 1 left, 2 right, 3 up, as set by moveByKey and read by isBlockedAt.
     */
    short facing;
    short moveStep = 8;
    short walkFrame;
    short spriteW;
    short spriteH;
    /**
     * Collision box inside the sprite; loadMap sets it to a 12 x 8 area 24 pixels down, so only
     * the feet test the map.
     */
    short hitboxX;
    short hitboxY;
    short hitboxW;
    short hitboxH;
    /**
     * Flips the side movePlayer tries next after a slide fails.
     */
    boolean turnAround;
    /**
     * Successful steps since the last regeneration; reset to 0 when a battle starts or after 30
     * steps.
     */
    short stepCount;
    /**
     * True only while the canvas is shown; run skips repaints otherwise.
     */
    boolean running = false;
    Thread thread;
    /**
     * A strip one tile high and one tile wider than the canvas, filled with the backdrop tile by
     * loadMap and drawn once per tile row.
     */
    Image tileBuffer = null;
    /**
     * Per object index: number of enemies in that battle minus one, filled for battle objects of
     * the current stage.
     */
    static short[] enemyCounts = new short[120];
    /**
     * True while the player is choosing which enemy to hit.
     */
    static boolean pickingTarget;
    /**
     * Enemy index targeted by the player, or the enemy attacking during the enemy phase.
     */
    static short selectedIndex;
    /**
     * Alternates each frame so the target marker bobs up and down by two pixels.
     */
    static boolean triangleRaised;
    /**
     * HP of enemy 0 at battle start; every enemy HP bar is drawn as a fraction of it.
     */
    static int enemyMaxHp;
    /**
     * Enemy attacks made this round; 3 is set when a battle ends, and selectNextAlive sets 0 to
     * begin an enemy phase.
     */
    static short enemyTurns = 3;
    /**
     * Pixels drawSprite raises a sprite by; set together with the overlay flags for mounted
     * figures.
     */
    static short mountLift;
    static boolean mountOverlay;
    /**
     * True from the start of the enemy phase until the command menu takes its next key.
     */
    static boolean enemyPhase;
    static boolean mirroredMountOverlay;
    /**
     * Set by the magic attack so the state-8 damage step hits every enemy; cleared after that
     * damage is applied.
     */
    static boolean multiTargetFlag;
    /**
     * Subtracted from battleFormation when indexing enemyCounts; 1 only for battles on stage 6.
     */
    static short enemyOffset;
    static boolean leftOverlay;
    static boolean rightOverlay;
    /**
     * True while the screen is touched; drawFrame then highlights the pressed d-pad direction.
     */
    boolean pointerDown;
    /**
     * Index into enemyCounts for the running battle; findObjectById sets it to the id whenever it
     * returns a battle object from the stage list.
     */
    short battleFormation;
    /**
     * Stage shown, used by drawMapName and by the black-screen check in drawMapTiles.
     */
    int stageIndex;
    /**
     * Entry point of the current map; a lost battle returns the player there.
     */
    int startPoint;
    /**
     * Counts calls to enterMap.
     */
    int loadCount = 0;
    /**
     * Source of the random term in the damage and experience formulas.
     */
    Random random = new Random();

    RpgCanvas() {
        // Passing false keeps key events flowing to keyPressed and keyReleased.
        super(false);
        // The screen draws its own soft keys and on-screen pad over the whole 240 x 320 display.
        setFullScreenMode(true);
        menuBoxWidth = screenWidth - 8;
        menuBoxY = screenHeight - menuBoxHeight - 4;
        screenRight = screenWidth - 1;
        screenBottom = screenHeight - 1;
        // The repaint thread starts before instance is set; run only calls repaint while running
        // is true, which showNotify first sets.
        thread = new Thread(this);
        thread.start();
        instance = this;
    }

    /**
     * Busy-waits, yielding, for 150 ms between repaint requests, giving about six to seven frames
     * a second; the loop never ends.
     */
    public final void run() {
        long sleep = 150L;
        while (true) {
            long start = System.currentTimeMillis();
            while (System.currentTimeMillis() - start < sleep) {
                Thread.yield();
            }
            if (running) {
                repaint();
            }
        }
    }

    /**
     * Draws text at its top-left corner (anchor 20 is TOP | LEFT) with a one-pixel white outline
     * made of four shifted copies, then the black text on top, and leaves the colour set to black.
     */
    public static final void drawOutlinedText(Graphics g, String text, int x, int y) {
        g.setColor(0xFFFFFF);
        g.drawString(text, x - 1, y, 20);
        g.drawString(text, x + 1, y, 20);
        g.drawString(text, x, y - 1, 20);
        g.drawString(text, x, y + 1, 20);
        g.setColor(0);
        g.drawString(text, x, y, 20);
    }

    /**
     * With no visible object on the stack the key moves the player, and paint goes on to the
     * shortcut keys only when moveByKey returns bit 2; otherwise the key goes to the top object
     * and paint just redraws.
     */
    public final boolean isMoveAllowed(int key) {
        if (!hasObjects()) {
            return (moveByKey(key) & 2) != 0;
        }
        if (handleKeyAction(key)) {
            repaintNeeded = true;
        }
        return false;
    }

    /**
     * Only records the key; paint acts on it in the next frame.
     */
    public final void keyPressed(int key) {
        pendingKey = key;
        keyIdle = false;
    }

    public final void keyReleased(int key) {
        repaintNeeded = true;
        keyIdle = true;
    }

    /**
     * A drag repeats the press handling, so holding a finger on the d-pad keeps choosing a
     * direction.
     */
    public void pointerDragged(int x, int y) {
        pointerPressed(x, y);
    }

    /**
     * Each tap goes to the first handler that claims it: the battle screen, the dialogue box, the
     * status screen; taps on soft key areas 1 and 3 are left for pointerReleased; the item list is
     * tried next, and only when the d-pad is shown does the tap become a direction relative to the
     * player's centre on screen.
     */
    public void pointerPressed(int x, int y) {
        pointerDown = true;
        if (!handleBattlePointer(x, y) && !handleDialoguePointer(x, y) && !handleStatusPointer(x, y)
                && GameMidlet.hitSoftKey(this, x, y) != 1 && GameMidlet.hitSoftKey(this, x, y) != 3
                && isDpadShown() && !handleItemPointer(x, y)) {
            keyPressed(GameMidlet.hitDpad(this, x, y, playerX + spriteW / 2 - cameraX, playerY + spriteH / 2 - cameraY));
        }
    }

    public void pointerReleased(int x, int y) {
        pointerDown = false;
        // Soft keys act on release: area 1 becomes -5 and area 3 becomes -6. In a dialogue the
        // press has already sent -6 from anywhere in the box, so release sends nothing more.
        if (getTopObjectType() != 2) {
            if (GameMidlet.hitSoftKey(this, x, y) == 1) {
                keyPressed(-5);
            } else if (GameMidlet.hitSoftKey(this, x, y) == 3) {
                keyPressed(-6);
            }
        }
        // Releasing sets keyIdle, so paint handles the pending key once and then clears it.
        keyReleased(pendingKey);
        repaint();
    }

    public final void hideNotify() {
        // Stops repaint requests while another screen is shown.
        running = false;
    }

    public final void showNotify() {
        // Drops any key left from before the canvas was hidden and forces a full redraw.
        System.gc();
        pendingKey = Canvas.KEY_NUM0;
        running = true;
        repaintNeeded = true;
        repaint();
    }

    /**
     * Splits text at the two-character marker "/n", a slash and an n rather than a newline. Part 1
     * returns what follows it and any other part what precedes it; without a marker the whole text
     * is part 1 and the other part is empty. Example: "ab/ncd" gives "cd" for part 1 and "ab"
     * otherwise.
     */
    public final String splitLine(String text, int part) {
        int sep = text.indexOf("/n");
        String after;
        String before;
        if (-1 == sep) {
            after = text;
            before = "";
        } else {
            before = text.substring(0, sep);
            after = text.substring(sep + 2);
        }
        if (part == 1) {
            return after;
        }
        return before;
    }

    public final void paint(Graphics g) {
        // The key is read once here, so a keyPressed arriving during paint is left for the next
        // frame.
        lastKey = pendingKey;
        int key = pendingKey;
        int dir = GameMidlet.mapShortcutKey(key);
        // When the key was used by an object or movement was stopped, it is dropped and only a
        // redraw happens; the shortcut keys below are reached only when isMoveAllowed returns
        // true.
        if (!isMoveAllowed(key)) {
            pendingKey = Canvas.KEY_NUM0;
            drawFrame(g);
            return;
        }
        if (key == Canvas.KEY_NUM9) {
            slideMode = !slideMode;
        }
        // Shortcut 4 opens the status screen: a type-11 object with id -5, five rows (four
        // equipment slots and the item view) and the cursor on row 0.
        if (dir == 4) {
            byte[] obj = new byte[27];
            initObject(obj, (byte) -5, (byte) 11);
            obj[11] = 5;
            obj[7] = 0;
            showObject(obj);
            pendingKey = Canvas.KEY_NUM0;
        }
        // Leaves for the menu without drawing. That canvas keeps a reference back here through
        // previousScreen.
        if (dir == 2) {
            MenuCanvas menu = new MenuCanvas();
            menu.previousScreen = this;
            menu.refreshStartLabel();
            display.setCurrent(menu);
            return;
        }
        // Released keys are consumed after this frame; held keys stay pending and repeat.
        drawFrame(g);
        if (keyIdle) {
            pendingKey = Canvas.KEY_NUM0;
        }
    }

    /**
     * Order matters: map tiles, then sprites whose bottom edge is at or above the player's feet,
     * the player, then the sprites below, so figures overlap by depth. Overlays, the map name and
     * soft keys are drawn every frame.
     */
    public final void drawFrame(Graphics g) {
        if (repaintNeeded) {
            repaintNeeded = false;
            drawMapTiles(g, tileWidth, tileHeight, cameraX - mapLeft, cameraY - mapTop, screenWidth, screenHeight);
            drawSprites(g, playerY + hitboxY + hitboxH, false);
            // The player is hidden while a battle is on top.
            if (getTopObjectType() != 3) {
                drawPlayer(g);
            }
            drawSprites(g, playerY + hitboxY + hitboxH, true);
        }
        drawObjects(g);
        drawMapName(g);
        if (isDpadShown()) {
            int active = 0;
            if (pointerDown) {
                active = pendingKey;
            }
            GameMidlet.drawDpad(this, g, active);
        }
        if (!hasObjects()) {
            GameMidlet.drawLeftSoftKey(g, "状态");
            GameMidlet.drawRightSoftKey(g, "菜单");
        }
    }

    /**
     * Draws the tile range covering the view. Example: offsetX 40 with 16-pixel tiles and a
     * 240-pixel view gives columns 2 to (40 + 239) / 16 = 17. The backdrop strip is drawn first on
     * every row when the fill tile exists, and cells outside the map are filled black.
     */
    protected final void drawMapTiles(Graphics g, int tileW, int tileH, int offsetX, int offsetY, int viewW, int viewH) {
        int startCol = offsetX / tileW;
        int endCol = (offsetX + viewW - 1) / tileW;
        int startRow = offsetY / tileH;
        int endRow = (offsetY + viewH - 1) / tileH;
        if ((tileFillId & 127) < tiles.length) {
            for (int row = startRow; row <= endRow; row++) {
                g.drawImage(tileBuffer, startCol * tileW - (cameraX - mapLeft), row * tileH - (cameraY - mapTop), 20);
            }
        }
        // x starts one tile to the left because the inner loop adds a tile width before drawing
        // each cell.
        int x = startCol * tileW - (cameraX - mapLeft) - tileW;
        int y = startRow * tileH - (cameraY - mapTop);
        int maxCol = mapRight / 16;
        int maxRow = mapBottom / 16;
        byte[] obj = getTopObject();
        for (int row = startRow; row <= endRow; row++) {
            for (int col = startCol; col <= endCol; col++) {
                x += tileW;
                if (row >= 0 && col >= 0 && row <= maxRow && col <= maxCol) {
                    byte raw = mapData[row * mapWidth + col];
                    // Tiles with low bits 127 are empty. During a battle, tiles inside the battle
                    // panel's band, more than a tile from its top and bottom edges, are skipped
                    // because the panel is drawn over them.
                    if (127 != (raw & 127)
                            && (obj == null || obj[4] != 3 || y < panelY + tileH || y > panelY + panelHeight - tileH)) {
                        Image tile = tiles[raw & 127];
                        if (null != tile) {
                            // Bit 7 mirrors the tile horizontally.
                            if ((raw & 128) != 0) {
                                g.drawRegion(tile, 0, 0, tile.getWidth(), tile.getHeight(), Sprite.TRANS_MIRROR, x, y, 20);
                            } else {
                                g.drawImage(tile, x, y, 20);
                            }
                        }
                    }
                } else {
                    g.setColor(0);
                    g.fillRect(x, y, tileW, tileH);
                }
            }
            y += tileH;
            x = startCol * tileW - (cameraX - mapLeft) - tileW;
        }
        // On stage 16 the map layer is covered with black.
        if (stageIndex == 16) {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, getWidth(), getHeight());
        }
    }

    /**
     * Maps a sprite kind to its image: 127 and -8 use the tile cut from the map sheet at that
     * index, -4 uses altImage, -5 the player image, and every other kind has no image.
     */
    public final Image getTileImage(int tileType, int index) {
        if (tileType != 127 && tileType != -8) {
            if (tileType == -4) {
                return altImage;
            }
            if (tileType == -5) {
                return playerImage;
            }
            return null;
        }
        return tiles[index & 127];
    }

    /**
     * Kinds -4 and -7 keep 35-pixel frames stacked vertically, so index 2 is drawn 70 pixels up to
     * bring the third frame into the clip.
     */
    public final int getSpriteOffsetY(int tileType, int index) {
        if (tileType != -4 && tileType != -7) {
            return 0;
        }
        return -(index * 35);
    }

    /**
     * A new game begins at entry 0 of stage 16 and then shows that entry's events.
     */
    public final void startGame() {
        enterMap(0, 16);
        triggerEvents(0, 16);
    }

    /**
     * Hands out the next count characters of text obj[16] and advances textPos, returning null
     * once the end was already reached. Example: a 30-character text at position 28 asked for 14
     * returns the last 2 and leaves the position at 30.
     */
    protected final String readText(byte[] obj, int count) {
        int type = obj[16] & 255;
        if (texts[type].length() == textPos) {
            return null;
        }
        if (count > texts[type].length() - textPos) {
            count = texts[type].length() - textPos;
        }
        textPos += count;
        return texts[type].substring(textPos - count, textPos);
    }

    /**
     * True once readText has handed out the whole text, which drawObject does while drawing the
     * last page.
     */
    protected final boolean isTextDone(byte[] obj) {
        return texts[obj[16] & 255].length() == textPos;
    }

    /**
     * Finds the topmost object not marked with bit 8; if every lower one is marked, the bottom
     * element is used anyway. An object whose id byte is -1 takes no keys.
     */
    public final boolean handleKeyAction(int key) {
        if (activeObjects.size() <= 0) {
            return false;
        }
        int count = activeObjects.size();
        byte[] obj;
        do {
            obj = (byte[]) activeObjects.elementAt(count - 1);
            count--;
        } while ((obj[5] & 8) != 0 && count > 0);
        if ((obj[2] & 255) == 255) {
            return false;
        }
        boolean handled = applyKeyToObject(obj, key);
        // Objects the key marked done (bit 0) are swept off the stack before returning.
        for (int i = activeObjects.size() - 1; i >= 0; i--) {
            if ((((byte[]) activeObjects.elementAt(i))[5] & 1) != 0) {
                activeObjects.removeElementAt(i);
            }
        }
        // Battle and list keys report unused, so isMoveAllowed does not mark the map layer for
        // redraw.
        if (obj[4] == 3 || obj[4] == 8) {
            handled = false;
        }
        return handled;
    }

    public final void clearObjects() {
        // Resets flagCount too, which forgets every story flag.
        flagCount = 0;
        activeObjects.removeAllElements();
    }

    /**
     * True when at least one active object is not marked with bit 8.
     */
    public final boolean hasObjects() {
        if (activeObjects.size() <= 0) {
            return false;
        }
        for (int i = 0; i < activeObjects.size(); i++) {
            if ((((byte[]) activeObjects.elementAt(i))[5] & 8) == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes one probe point just inside the hitbox edge facing the move (3 top, 0 bottom, 1 left,
     * 2 right), converts it to tiles and checks the stage's collision boxes. Example: hitbox x 102
     * and width 12 moving up probe x 108. It reports blocked only when a box showed at least one
     * object.
     */
    public final boolean isBlockedAt(int direction, short x, short y, short w, short h) {
        int probeX = 0;
        int probeY = 0;
        if (direction == 3) {
            probeX = x + w / 2;
            probeY = y + 1;
        } else if (direction == 0) {
            probeX = x + w / 2;
            probeY = y + h - 1;
        } else if (direction == 1) {
            probeX = x + 1;
            probeY = y + h / 2;
        } else if (direction == 2) {
            probeX = x + w - 1;
            probeY = y + h / 2;
        }
        for (short i = 0; i < collisionCount; i++) {
            if (hitTestObject(collisionBoxes[i], (short) (probeX / tileWidth), (short) (probeY / tileHeight))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Searches active objects first, matching the current stage or a global group, then the
     * stage's object list without a stage check. Returning a battle object from that list also
     * sets battleFormation to its id.
     */
    public final byte[] findObjectById(byte id) {
        for (int i = 0; i < activeObjects.size(); i++) {
            byte[] obj = (byte[]) activeObjects.elementAt(i);
            if (obj[2] == id && (obj[3] == stageId || (obj[3] & 240) == 240)) {
                return obj;
            }
        }
        for (int i = 0; i < objectCount; i++) {
            if (objects[i] != null && objects[i][2] == id) {
                if (objects[i][4] == 3) {
                    battleFormation = (short) id;
                }
                return objects[i];
            }
        }
        return null;
    }

    /**
     * Draws only the topmost unmarked object. If it finished during this draw and is not a battle,
     * the method runs again so the object now on top appears in the same frame.
     */
    public final void drawObjects(Graphics g) {
        if (activeObjects.size() <= 0) {
            return;
        }
        int i = activeObjects.size() - 1;
        byte[] obj;
        do {
            obj = (byte[]) activeObjects.elementAt(i);
            i--;
        } while ((obj[5] & 8) != 0 && i >= 0);
        if ((obj[5] & 8) != 0) {
            return;
        }
        boolean reentered = drawObject(g, obj);
        byte type = obj[4];
        for (int j = activeObjects.size() - 1; j >= 0; j--) {
            if ((((byte[]) activeObjects.elementAt(j))[5] & 1) != 0) {
                activeObjects.removeElementAt(j);
            }
        }
        if (reentered && type != 3) {
            drawObjects(g);
        }
    }

    /**
     * Rebuilds sprite entries for every object not marked done; loadMap clears the sprite table
     * first, so enterMap calls this after each load.
     */
    public final void refreshObjects() {
        for (int i = 0; i < objectCount; i++) {
            byte[] obj = objects[i];
            if ((obj[5] & 8) == 0) {
                setObjectVisible(obj, true);
            }
        }
    }

    /**
     * Handles a key for one object by its type and returns whether the key was used. Soft key 1
     * acts as confirm and soft key 3 as cancel throughout.
     */
    public final boolean applyKeyToObject(byte[] obj, int key) {
        int gameAction = getGameAction(key);
        int softKey = GameMidlet.mapSoftKey(key);
        // Dialogue: either soft key turns the page; when the last page is already showing the
        // dialogue is marked done, and finishObjectAction then either completes it or moves to the
        // next page.
        if (obj[4] == 2) {
            if (softKey == 1 || softKey == 3) {
                if (isTextDone(obj)) {
                    obj[5] |= 1;
                }
                finishObjectAction(obj);
            }
        } else {
            if (obj[4] != 11) {
                // List menu: obj[1] names the object that opened it, which decides what the chosen
                // row does.
                if (obj[4] == 8) {
                    byte[] linked = findObjectById(obj[1]);
                    if (softKey == 1) {
                        // An empty list turns confirm into a cancel.
                        if (obj[11] == 0) {
                            cursorIndex = 255;
                        }
                        obj[5] |= 1;
                    } else if (softKey == 3) {
                        cursorIndex = 255;
                        obj[5] |= 1;
                    } else if (Canvas.UP == gameAction) {
                        cursorIndex--;
                        if (cursorIndex < scrollOffset) {
                            if (cursorIndex < 0) {
                                cursorIndex = (short) (obj[11] - 1);
                                if (obj[11] >= visibleRows) {
                                    scrollOffset = (short) (cursorIndex + 1 - visibleRows);
                                } else {
                                    scrollOffset = 0;
                                }
                            } else {
                                scrollOffset = cursorIndex;
                            }
                        }
                    } else if (Canvas.DOWN == gameAction) {
                        // Down wraps to row 0 with scroll 0, or scrolls by one when the cursor
                        // passes the bottom visible row.
                        cursorIndex++;
                        if (cursorIndex > obj[11] - 1) {
                            cursorIndex = 0;
                            scrollOffset = 0;
                        } else if (cursorIndex >= scrollOffset + visibleRows) {
                            if (obj[11] >= visibleRows) {
                                scrollOffset = (short) (cursorIndex + 1 - visibleRows);
                            } else {
                                scrollOffset = 0;
                            }
                        }
                    } else if (Canvas.LEFT == gameAction) {
                        if (linked != null && linked[4] == 15 && tradeMode == 1) {
                            sellScroll = scrollOffset;
                            sellCursor = cursorIndex;
                            tradeMode = 0;
                            setupBuyMenu(obj, linked);
                        }
                    } else {
                        if (Canvas.RIGHT != gameAction) {
                            return false;
                        }
                        if (linked != null && linked[4] == 15 && tradeMode == 0) {
                            buyScroll = scrollOffset;
                            buyCursor = cursorIndex;
                            tradeMode = 1;
                            setupSellMenu(obj, linked);
                        }
                    }
                    // Completes the list if it was marked done; the key counts as used only when
                    // the list belongs to a shop or to no object.
                    finishObjectAction(obj);
                    if (linked != null && linked[4] != 15) {
                        return false;
                    }
                    return true;
                }
                if (obj[4] == 3) {
                    // KEY_NUM3 and KEY_NUM1 use the first stocked item in inventory slots 0-2 and
                    // 3-5 respectively.
                    int[] keysTable = {Canvas.KEY_NUM3, Canvas.KEY_NUM3, Canvas.KEY_NUM3, Canvas.KEY_NUM1, Canvas.KEY_NUM1, Canvas.KEY_NUM1};
                    // Target choice below starts from the current target and steps until it finds
                    // an enemy with HP left.
                    int index = selectedIndex;
                    int searching = 1;
                    // While pickingTarget is set, an enemy target is being picked. Up and down cycle
                    // through living enemies, wrapping at the formation size. Precondition: at
                    // least one enemy still has HP.
                    if (pickingTarget && Canvas.UP == gameAction) {
                        while (searching == 1) {
                            if (--index < 0) {
                                // enemyCounts holds the enemy count minus one, so this is the last
                                // enemy's index.
                                index = enemyCounts[battleFormation - enemyOffset];
                            }
                            if (enemyHp[index] > 0 && index >= 0) {
                                selectedIndex = (short) index;
                                searching = 0;
                            }
                        }
                    } else if (pickingTarget && Canvas.DOWN == gameAction) {
                        while (searching == 1) {
                            index++;
                            if (index > enemyCounts[battleFormation - enemyOffset]) {
                                index = 0;
                            }
                            if (enemyHp[index] > 0 && index >= 0) {
                                selectedIndex = (short) index;
                                searching = 0;
                            }
                        }
                    } else if (softKey == 3) {
                        if (pickingTarget) {
                            pickingTarget = false;
                        } else if (obj[7] == 12 || obj[7] == 7 || obj[7] == 14) {
                            if (obj[7] == 14) {
                                curMp[currentUnit] += getSkillCost(currentUnit, attackMode);
                            }
                            obj[7] = 1;
                        }
                    } else if (key != Canvas.KEY_NUM1 && key != Canvas.KEY_NUM3) {
                        // Confirm acts only outside the enemy phase and for an ally that has not
                        // acted this round.
                        if (!enemyPhase && softKey == 1 && (unitFlags[currentUnit] & 1) == 0) {
                            if (obj[7] == 1) {
                                if (menuSel[currentUnit] == 1) {
                                    // The first confirm on skill opens a list of skills whose cost
                                    // fits the current MP; each row stores the choice index and
                                    // the skill id, and onChoiceSelected continues from there.
                                    if (!pickingTarget) {
                                        criticalHit = false;
                                        obj[7] = 7;
                                        byte[] listObj = new byte[10 + 2 * skillCount[currentUnit] + 10];
                                        initObject(listObj, (byte) -5, (byte) 8);
                                        visibleRows = visibleRowsMax;
                                        message = "没有可用绝技";
                                        byte selectable = 0;
                                        for (short skill = 0; skill < skillCount[currentUnit]; skill++) {
                                            if (getSkillCost(currentUnit, skillList[currentUnit][skill]) <= curMp[currentUnit]) {
                                                choices[skill] = texts[skillTextIds[skillList[currentUnit][skill]]];
                                                listObj[11 + selectable * 2 + 1] = (byte) skill;
                                                listObj[11 + selectable * 2 + 2] = (byte) skillList[currentUnit][skill];
                                                selectable++;
                                            }
                                        }
                                        listObj[11] = selectable;
                                        listObj[1] = obj[2];
                                        showObject(listObj);
                                        return true;
                                    }
                                    // With a target already picked, confirm starts the attack
                                    // animation in state 6.
                                    subState = 0;
                                    obj[7] = 6;
                                    // A clock roll of about 1 in 6 sets criticalHit, which scales
                                    // this attack's damage by 170%.
                                    if (System.currentTimeMillis() / 10L % 6L == 0L) {
                                        criticalHit = true;
                                    } else {
                                        criticalHit = false;
                                    }
                                    animFrame = 0;
                                    pickingTarget = false;
                                } else {
                                    // Plain attack: with one enemy left it is targeted and hit at
                                    // once; otherwise the first confirm starts target picking and
                                    // the second starts the attack.
                                    if (menuSel[currentUnit] == 0) {
                                        short alive = 0;
                                        short lastIdx = 0;
                                        for (short e = 0; e < enemyCounts[battleFormation - enemyOffset] + 1; e++) {
                                            if (enemyHp[e] > 0) {
                                                alive++;
                                                lastIdx = e;
                                            }
                                        }
                                        if (alive == 1) {
                                            pickingTarget = true;
                                            selectedIndex = lastIdx;
                                        }
                                        if (!pickingTarget) {
                                            pickingTarget = true;
                                            // Counting down leaves selectedIndex on the lowest
                                            // living index.
                                            for (short e = (short) (enemyCounts[battleFormation - enemyOffset] + 1); e > 0; e--) {
                                                if (enemyHp[e - 1] > 0) {
                                                    selectedIndex = (short) (e - 1);
                                                }
                                            }
                                            return true;
                                        }
                                        subState = 0;
                                        obj[7] = 6;
                                        if (System.currentTimeMillis() / 10L % 6L == 0L) {
                                            criticalHit = true;
                                        } else {
                                            criticalHit = false;
                                        }
                                        // 99 marks a plain attack, distinct from skill modes 0..3.
                                        // calcDamage then applies no mode bonus and no treasure
                                        // bonus.
                                        attackMode = 99;
                                        animFrame = 0;
                                        pickingTarget = false;
                                        return true;
                                    }
                                    // Flee ends the battle with outcome 2.
                                    if (menuSel[currentUnit] == 2) {
                                        obj[5] |= 1;
                                        cursorIndex = 2;
                                        return finishObjectAction(obj);
                                    }
                                    // Item opens a list of the stocked consumables in slots 8 to
                                    // 13.
                                    if (menuSel[currentUnit] == 3) {
                                        obj[7] = 12;
                                        byte[] listObj = new byte[150];
                                        initObject(listObj, (byte) -5, (byte) 8);
                                        visibleRows = visibleRowsMax;
                                        message = "没有可用物品";
                                        byte selectable = 0;
                                        for (byte type = 8; type < 14; type++) {
                                            if (inventory[type] > 0) {
                                                choices[selectable] = texts[itemIds[type]] + "  " + inventory[type] + " 个";
                                                listObj[11 + selectable * 2 + 1] = selectable;
                                                listObj[11 + selectable * 2 + 2] = type;
                                                selectable++;
                                            }
                                        }
                                        listObj[11] = selectable;
                                        listObj[1] = obj[2];
                                        showObject(listObj);
                                        return true;
                                    }
                                    obj[5] |= 1;
                                }
                            } else if (obj[7] == 14) {
                                if (attackMode == modeItem) {
                                    healActionUnit(68);
                                }
                                obj[7] = 11;
                                animFrame = 0;
                            }
                            return true;
                        }
                        // Keys other than confirm in the command menu: first any enemy attacks
                        // still owed this round are started, then the end of an enemy phase is
                        // taken, and only then do direction keys turn the wheel.
                        if (obj[7] == 1) {
                            // If the formation's last enemy is dead, one fewer enemy attack is
                            // owed.
                            int lastDead = 0;
                            if (enemyHp[enemyCounts[battleFormation - enemyOffset]] == 0) {
                                lastDead = 1;
                            }
                            // enemyTurns counts enemy attacks this round. Each new one moves to
                            // the next enemy and enters state 5.
                            if (enemyTurns < enemyCounts[battleFormation - enemyOffset] - lastDead) {
                                short deadCount = 0;
                                enemyTurns++;
                                for (short e = 0; e < enemyCounts[battleFormation - enemyOffset] + 1; e++) {
                                    if (enemyHp[e] <= 0) {
                                        deadCount++;
                                    }
                                }
                                // The attack goes on only while some enemy is alive; selectedIndex
                                // moves to the next attacker.
                                if (enemyCounts[battleFormation - enemyOffset] - deadCount > 0) {
                                    obj[7] = 5;
                                    selectedIndex++;
                                }
                            } else if (enemyPhase) {
                                enemyPhase = false;
                                menuSel[currentUnit] = 0;
                            } else if (Canvas.UP != gameAction && Canvas.LEFT != gameAction || (unitFlags[currentUnit] & 1) != 0 || pickingTarget) {
                                if ((Canvas.DOWN == gameAction || Canvas.RIGHT == gameAction) && (unitFlags[currentUnit] & 1) == 0 && !pickingTarget) {
                                    menuSel[currentUnit]++;
                                    if (menuSel[currentUnit] >= rowCount) {
                                        menuSel[currentUnit] = 0;
                                    }
                                }
                            } else {
                                menuSel[currentUnit]--;
                                if (menuSel[currentUnit] < 0) {
                                    menuSel[currentUnit] = (short) (rowCount - 1);
                                }
                            }
                        } else {
                            if (obj[7] != 14) {
                                return false;
                            }
                            // Up and down cycle the heal target through allies still standing; at
                            // least one must be standing or the loop does not end.
                            if (Canvas.UP == gameAction) {
                                do {
                                    actionUnit++;
                                    if (actionUnit >= unitCount) {
                                        actionUnit = 0;
                                    }
                                } while (unitSlots[actionUnit] == -1);
                            } else if (Canvas.DOWN == gameAction) {
                                do {
                                    actionUnit--;
                                    if (actionUnit < 0) {
                                        actionUnit = unitCount - 1;
                                    }
                                } while (unitSlots[actionUnit] == -1);
                            }
                        }
                    } else if ((unitFlags[currentUnit] & 1) == 0) {
                        for (short slot = 0; slot < keysTable.length; slot++) {
                            if (inventory[slot] > 0 && keysTable[slot] == key) {
                                actionEffect = useItem(slot, currentUnit);
                                animFrame = 0;
                                actionUnit = currentUnit;
                                obj[7] = 11;
                                break;
                            }
                        }
                    }
                    finishObjectAction(obj);
                    return false;
                }
                return false;
            }
            // Status screen: confirm opens the item list for the highlighted row. Rows map to
            // inventory slots: 0 to slots 0-3, 1 to 4-7, 2 to 19-21, 3 to 14-16, and 4 to 8-13
            // plus slots 17, 18, 22 and 23.
            if (softKey == 1) {
                byte[] listObj = new byte[120];
                message = "没有可用物品";
                // The list takes id -3 and names the status screen as its owner, so
                // onChoiceSelected applies the chosen item.
                initObject(listObj, (byte) -3, (byte) 8);
                visibleRows = visibleRowsMax;
                int start = 0;
                int end = 0;
                if (obj[7] == 0) {
                    start = 0;
                    end = 4;
                }
                if (obj[7] == 1) {
                    start = 4;
                    end = 8;
                }
                if (obj[7] == 2) {
                    start = 19;
                    end = 22;
                }
                if (obj[7] == 3) {
                    start = 14;
                    end = 17;
                }
                if (obj[7] == 4) {
                    start = 8;
                    end = 14;
                }
                byte selectable = 0;
                for (byte type = (byte) start; type < end; type++) {
                    if (inventory[type] > 0) {
                        choices[selectable] = texts[itemIds[type]] + " " + inventory[type] + " 个";
                        listObj[11 + selectable * 2 + 1] = selectable;
                        listObj[11 + selectable * 2 + 2] = type;
                        selectable++;
                    }
                }
                if (obj[7] == 4) {
                    if (inventory[17] > 0) {
                        choices[selectable] = texts[itemIds[17]] + " " + inventory[17] + " 个";
                        listObj[11 + selectable * 2 + 1] = selectable;
                        listObj[11 + selectable * 2 + 2] = 17;
                        selectable++;
                    }
                    if (inventory[18] > 0) {
                        choices[selectable] = texts[itemIds[18]] + " " + inventory[18] + " 个";
                        listObj[11 + selectable * 2 + 1] = selectable;
                        listObj[11 + selectable * 2 + 2] = 18;
                        selectable++;
                    }
                    if (inventory[22] > 0) {
                        choices[selectable] = texts[itemIds[22]] + " " + inventory[22] + " 个";
                        listObj[11 + selectable * 2 + 1] = selectable;
                        listObj[11 + selectable * 2 + 2] = 22;
                        selectable++;
                    }
                    if (inventory[23] > 0) {
                        choices[selectable] = texts[itemIds[23]] + " " + inventory[23] + " 个";
                        listObj[11 + selectable * 2 + 1] = selectable;
                        listObj[11 + selectable * 2 + 2] = 23;
                        selectable++;
                    }
                }
                listObj[11] = selectable;
                listObj[1] = obj[2];
                showObject(listObj);
            } else if (softKey == 3) {
                obj[7] = -1;
                obj[5] |= 1;
            } else if (Canvas.UP == gameAction) {
                obj[7]--;
                if (obj[7] < 0) {
                    obj[7] = (byte) (obj[11] - 1);
                }
            } else {
                if (Canvas.DOWN != gameAction) {
                    return false;
                }
                obj[7]++;
                if (obj[7] > obj[11] - 1) {
                    obj[7] = 0;
                }
            }
            // A one-member party always applies items to ally 0.
            if (unitCount == 1) {
                selectedUnit = 0;
            }
            finishObjectAction(obj);
        }
        return true;
    }

    /**
     * Box bounds are inclusive and checked in tile units, and a box with bit 0 set in its status
     * byte is ignored. A hit records the box in selectedObject and shows each linked object not
     * already marked done, returning true only if one was shown.
     */
    public final boolean hitTestObject(byte[] data, short x, short y) {
        boolean hit = false;
        if ((short) data[2] <= x && (short) data[3] <= y && (short) data[4] >= x && (short) data[5] >= y
                && (data[1] & 1) == 0) {
            selectedObject = data;
            byte linkCount = data[6];
            for (short i = 0; i < linkCount; i++) {
                byte[] obj = findObjectById(data[6 + i + 1]);
                if (obj != null && (obj[5] & 8) == 0) {
                    hit = true;
                    showObject(obj);
                }
            }
            return hit;
        }
        return false;
    }

    /**
     * Splits the image at the cut size of frame key >> 10 and draws it in two clipped passes; mode
     * bit 0 (bit 8 of the key) drops the second pass. When mirrored is false and the image is at
     * least two pixels wider than the cut, the part right of the cut is used: width 60 and cut 22
     * give drawX = x - 22 and a 38-pixel clip.
     */
    public void drawSprite(Graphics g, Image image, int x, int y, boolean mirrored, int key) {
        int frame = key >> 10;
        int mode = key >> 8 & 3;
        if (image == null) {
            return;
        }
        int width = image.getWidth();
        int drawX;
        int clipW;
        if (!mirrored && width - imageCutWidth[frame] >= 2) {
            drawX = x - imageCutWidth[frame];
            clipW = width - imageCutWidth[frame];
        } else {
            drawX = x;
            clipW = imageCutWidth[frame];
        }
        g.setClip(x, y + imageCutHeight[frame] - mountLift, clipW, getHeight());
        g.drawImage(image, drawX, y - imageCutHeight[frame] - mountLift, 20);
        if ((mode & 1) == 0) {
            g.setClip(x, y - mountLift, clipW, imageCutHeight[frame]);
            g.drawImage(image, drawX, y - imageCutHeight[frame] - mountLift, 20);
        }
        // Optional overlays are switched on by the static overlay flags, and callers must reset
        // those flags after each call.
        if (mountOverlay) {
            Image mount = GameMidlet.loadImage(12);
            g.setClip(x, y - mountLift + 13, 36, 36);
            g.drawImage(mount, x, y - mountLift + 13, 20);
        }
        if (mirroredMountOverlay) {
            Image mount = GameMidlet.loadImage(12);
            g.setClip(x - 6, y - mountLift + 13, 36, 36);
            g.drawRegion(mount, 0, 0, mount.getWidth(), mount.getHeight(), Sprite.TRANS_MIRROR, x - 6, y - mountLift + 13, 20);
        }
        if (leftOverlay) {
            g.setClip(x - 16, y - mountLift + 4, 16, 16);
            g.drawImage(MenuCanvas.backgroundImage, drawX - 16, y - imageCutHeight[frame] - mountLift + 4 - 64, 20);
        }
        if (rightOverlay) {
            g.setClip(x + clipW, y - mountLift + 3, 16, 16);
            g.drawRegion(MenuCanvas.backgroundImage, 0, 64, 16, 16, Sprite.TRANS_MIRROR, x + clipW, y - mountLift + 3, 20);
        }
        // Restores the full clip, since callers draw more after this.
        g.setClip(0, 0, getWidth(), getHeight());
    }

    /**
     * Clears the done bit, sets bit 0x10 (started), then prepares the object by type. Returning
     * true tells showObject the object needs no more frames and can be removed; false keeps it on
     * the stack.
     */
    protected final boolean startObjectAction(byte[] data) {
        data[5] &= ~1;
        data[5] |= 0x10;
        // Type 20 returns to the menu screen, first setting its flag when bit 0x20 asks for it.
        if (data[4] == 20) {
            if ((data[5] & 0x20) != 0) {
                setFlagObject(data);
            }
            GameMidlet.instance.returnToMenu();
        }
        // A dialogue starts at page 0 and text position 0; finishObjectAction then moves it to
        // page 1.
        if (data[4] == 2) {
            data[12] = 0;
            textPos = 0;
            return finishObjectAction(data);
        }
        // A shop opens a buy list with fresh cursors and stays under it.
        if (data[4] == 15) {
            tradeMode = 0;
            byte[] merchant = new byte[120];
            buyCursor = 0;
            sellCursor = 0;
            buyScroll = 0;
            sellScroll = 0;
            scrollOffset = 0;
            initObject(merchant, (byte) -3, (byte) 8);
            visibleRows = visibleRowsMax;
            setupBuyMenu(merchant, data);
            showObject(merchant);
            return false;
        }
        // Types 4, 13, 16 and 17 only reset the animation frame here and run in drawObject.
        if (data[4] != 4 && data[4] != 13 && data[4] != 17 && data[4] != 16) {
            // Battle set-up: party and cursors reset, party slots backed up so fallen allies come
            // back afterwards, and the box in selectedObject re-armed until the battle is won.
            if (data[4] == 3) {
                stepCount = 0;
                scrollOffset = 0;
                cursorIndex = 0;
                currentUnit = 0;
                System.arraycopy(unitSlots, 0, unitSlotsBackup, 0, 2);
                selectedObject[1] &= ~1;
                data[7] = 0;
                // A negative battleFormation, from an id stored as a negative byte, becomes
                // objectCount + id + 25; for example 40 objects and id -30 give 35.
                if (battleFormation < 0) {
                    battleFormation = (short) (byte) (objectCount + battleFormation + 25);
                    enemyOffset = 0;
                } else if (stageId == 6) {
                    enemyOffset = 1;
                } else {
                    enemyOffset = 0;
                }
                setEnemyHp(data);
                totalGain = 0;
                // Loads the enemy's portrait and the first ally's image; the image group is 6 plus
                // key >> 10 and the low byte picks the image.
                portraitKey = portraitIds[data[11]];
                enemyImages[0] = GameMidlet.loadPatchedImage(6 + (portraitKey >> 10), portraitKey & 0xff);
                GameMidlet.images[0] = GameMidlet.loadPatchedImage(6 + (portraitIds[0] >> 10), portraitIds[0] & 0xff);
                System.gc();
                return finishObjectAction(data);
            }
            // A list reopened after a choice keeps its cursor but clamps it into the new row
            // count, and a cancelled cursor of 255 restarts at row 0. An empty list leaves the
            // cursor at -1.
            if (data[4] == 8) {
                if (cursorIndex == 255) {
                    cursorIndex = 0;
                    scrollOffset = 0;
                }
                while (cursorIndex >= data[11]) {
                    cursorIndex--;
                    scrollOffset--;
                    if (scrollOffset < 0) {
                        scrollOffset = 0;
                    }
                }
                data[5] &= ~1;
                return finishObjectAction(data);
            }
            if (data[4] == 11) {
                scrollOffset = 0;
                data[5] &= ~1;
                return finishObjectAction(data);
            }
            if (data[4] == 21 && (data[5] & 0x20) != 0) {
                setFlagObject(data);
            }
            // Type 12 refills HP and MP of the whole party.
            if (data[4] == 12) {
                for (int i = 0; i < unitCount; i++) {
                    curHp[i] = maxHp[i];
                    curMp[i] = maxMp[i];
                }
                if ((data[5] & 0x20) != 0) {
                    setFlagObject(data);
                }
            }
            // Reward: payload pairs of (item slot, count); slot 99 means silver in hundreds, so a
            // count of 3 adds 300, capped at 9999. It builds the message in texts[8] and shows it
            // as a dialogue with the player icon.
            if (data[4] == 5) {
                data[5] |= 1;
                texts[8] = "得到 ";
                for (int i = 0; i < data[11]; i++) {
                    if (i > 0) {
                        texts[8] = texts[8] + "和 ";
                    }
                    if (data[11 + i * 2 + 1] == 99) {
                        gold += data[11 + i * 2 + 2] * 100;
                        if (gold > 9999) {
                            gold = 9999;
                        }
                        texts[8] = texts[8] + (data[11 + i * 2 + 2] * 100) + " 两银子";
                    } else {
                        inventory[data[11 + i * 2 + 1]] += data[11 + i * 2 + 2];
                        String itemName = splitLine(texts[itemIds[data[11 + i * 2 + 1]]], 1);
                        texts[8] = texts[8] + data[11 + i * 2 + 2] + " 个" + itemName;
                    }
                }
                byte[] dialogue = new byte[27];
                initObject(dialogue, (byte) -5, (byte) 2);
                dialogue[13] = -5;
                dialogue[14] = 0;
                dialogue[15] = 1;
                dialogue[16] = 8;
                showObject(dialogue);
                if ((data[5] & 0x20) != 0) {
                    setFlagObject(data);
                }
            }
            // Type 19 stays to be handled in drawObject; the remaining types are done at once.
            if (data[4] == 19) {
                return false;
            }
            return true;
        }
        animFrame = 0;
        return false;
    }

    /**
     * Up to 9 characters fit on one line at the top of the list screen; longer text wraps once
     * after the ninth.
     */
    public final void drawSmallText(Graphics g, String text) {
        g.setColor(0);
        if (text.length() > 9) {
            g.drawString(text.substring(0, 9), 4, 4, 20);
            g.drawString(text.substring(9, text.length()), 4, 18, 20);
        } else {
            g.drawString(text, 4, 11, 20);
        }
    }

    /**
     * Draws one object and returns true when it is finished, is null, or is already done or
     * marked. An object with an owner draws that owner first, except list menus, which cover the
     * screen.
     */
    protected final boolean drawObject(Graphics g, byte[] data) {
        if (data != null && (data[5] & 1) == 0 && (data[5] & 8) == 0) {
            if (data[1] != -1 && data[4] != 8) {
                drawObject(g, findObjectById(data[1]));
            }
            // Objects pushed without a start (see showObject) are started on their first draw.
            if ((data[5] & 0x10) == 0) {
                startObjectAction(data);
            }
            boolean done = false;
            // Types 7, 12 and 21 finish on their first draw.
            if (data[4] == 7 || data[4] == 12 || data[4] == 21) {
                data[5] |= 1;
                data[5] &= ~0x10;
                done = true;
            }
            // Flag switch: the low 3 bits of byte 11 count (id, group) entries from byte 12, and
            // bit 3 plus the entry index decides whether that entry's flag is cleared (bit set) or
            // set. Example: 0x0A has two entries; the first is cleared and the second set. An id
            // not found gets a fresh 27-byte array with just its id and group, so the flag can
            // still change.
            if (data[4] == 19) {
                short mask = 8;
                for (int i = 0; i < (data[11] & 7); i++) {
                    byte[] child = findObjectById(data[12 + i * 2]);
                    if (null == child || child[3] != data[12 + i * 2 + 1]) {
                        child = new byte[27];
                        child[3] = data[12 + i * 2 + 1];
                        child[2] = data[12 + i * 2];
                        child[5] = 0;
                    }
                    if ((mask & data[11]) != 0) {
                        clearFlagObject(child);
                    } else {
                        setFlagObject(child);
                    }
                    mask <<= 1;
                    repaintNeeded = true;
                }
                data[5] |= 1;
                done = true;
            }
            // Caption screen: frames 2 to 24 show the text on black, 7 characters per line, and
            // from frame 26 it is finished. Example: 16 characters give lines of 7, 7 and 2.
            if (data[4] == 17) {
                animFrame++;
                if (animFrame > 1 && animFrame < 25) {
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.setFont(MenuCanvas.menuFont);
                    int total = texts[data[11] & 0xff].length();
                    for (int line = 0; line < total / 7 + 1 && line * 7 < total; line++) {
                        int end = (line + 1) * 7 > total ? total : (line + 1) * 7;
                        String text = texts[data[11] & 0xff].substring(line * 7, end);
                        if (text != null && text.length() > 0) {
                            drawOutlinedText(g, text, 25, 60 + 17 * line);
                        }
                    }
                }
                if (animFrame > 25) {
                    repaintNeeded = true;
                    data[5] |= 1;
                    data[5] &= ~0x10;
                    done = true;
                }
            }
            // Map change: byte 11 is the entry point, byte 12 the stage, byte 13's low nibble the
            // wipe style and its high nibble the mode. Frame 0 shows the loading text, frame 1
            // loads the map, frames up to 6 draw the wipe, then the entry's events run. Mode 0x20
            // loads and finishes on the first draw.
            if (data[4] == 4) {
                repaintNeeded = true;
                int steps = 7;
                if (animFrame == 0) {
                    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
                    drawOutlinedText(g, "地图载入中……", 14, 56);
                    repaintNeeded = false;
                }
                if (animFrame == 1 || (data[13] & 0xf0) == 32) {
                    enterMap(data[11], data[12]);
                }
                if (animFrame < steps && (data[13] & 0xf0) != 32) {
                    g.setColor(0);
                    if ((data[13] & 0xf) == 0) {
                        g.fillRect(0, 0, screenWidth, screenHeight);
                    }
                    if ((data[13] & 0xf) == 1) {
                        // Style 1 shrinks a centred black box: at frame 3 on a 240-pixel screen it
                        // starts at 240 * 3 / 2 / 7 = 51 and is 240 - 102 = 138 wide.
                        g.fillRect(getWidth() * animFrame / 2 / steps, screenHeight * animFrame / 2 / steps,
                                screenWidth - screenWidth * animFrame / steps, screenHeight - screenHeight * animFrame / steps);
                    } else if ((data[13] & 0xf) == 2) {
                        // Style 2 draws a black border that narrows as rest falls; styles 3 to 6
                        // each slide a black area off one edge.
                        int rest = steps - animFrame;
                        g.fillRect(0, 0, screenWidth, screenHeight * rest / 2 / steps);
                        g.fillRect(0, screenHeight * rest / 2 / steps, screenWidth * rest / 2 / steps,
                                screenHeight - screenHeight * rest * 2 / 2 / steps);
                        g.fillRect(getWidth() - screenWidth * rest / 2 / steps, screenHeight * rest / 2 / steps,
                                screenWidth * rest / 2 / steps, screenHeight - screenHeight * rest * 2 / 2 / steps);
                        g.fillRect(0, screenHeight - screenHeight * rest / 2 / steps - 1, screenWidth, screenHeight * rest / 2 / steps);
                    } else if ((data[13] & 0xf) == 3) {
                        g.fillRect(0, screenHeight * animFrame / steps, screenWidth, screenHeight);
                    } else if ((data[13] & 0xf) == 4) {
                        g.fillRect(0, 0, screenWidth, screenHeight - screenHeight * animFrame / steps);
                    } else if ((data[13] & 0xf) == 5) {
                        g.fillRect(getWidth() * animFrame / steps, 0, screenWidth, screenHeight);
                    } else if ((data[13] & 0xf) == 6) {
                        g.fillRect(0, 0, screenWidth - screenWidth * animFrame / steps, screenHeight);
                    }
                    // Mode 0x10 keeps the loading text on screen during the wipe.
                    if ((data[13] & 0xf0) == 16) {
                        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
                        drawOutlinedText(g, "地图载入中……", 14, 56);
                    }
                    animFrame++;
                } else {
                    data[5] |= 1;
                    data[5] &= ~0x10;
                    done = true;
                    triggerEvents(areaId, stageId);
                    repaintNeeded = true;
                }
            }
            // Dialogue box with an optional icon from kind byte 13 and index byte 14; kind -5 is
            // the player sheet shifted 44 pixels left in a 38-pixel clip.
            if (data[4] == 2) {
                g.setColor(0xFFFFFF);
                g.fillRoundRect(2, menuBoxY, menuBoxWidth, menuBoxHeight, 6, 6);
                g.setColor(2776237);
                g.drawRoundRect(2, menuBoxY, menuBoxWidth, menuBoxHeight, 6, 6);
                g.setColor(menuTextColor);
                g.setFont(MenuCanvas.menuFont);
                if (data[13] != -1 && data[14] != -1) {
                    Image icon = getTileImage(data[13], data[14]);
                    int iconHeight = 35;
                    int xOffset = 0;
                    if (data[13] == -5) {
                        xOffset = -44;
                        iconHeight = 38;
                    }
                    int spriteOffset = getSpriteOffsetY(data[13], data[14]);
                    g.setClip(2 + textOffsetX, menuBoxY + textY, 20, iconHeight);
                    g.drawImage(icon, 2 + textOffsetX + xOffset, menuBoxY + textY + spriteOffset, 20);
                    g.setClip(0, 0, screenWidth, screenHeight);
                }
                // The text is read again from the start on every draw, skipping whole pages until
                // page byte 12, and only that page is drawn. Example: at 28 characters a page,
                // page 2 shows characters 28 to 55.
                textPos = 0;
                String[] lines = new String[lineCount];
                for (int page = 0; page < data[12]; page++) {
                    for (int j = 0; j < lineCount; j++) {
                        lines[j] = readText(data, charsPerLine);
                        if (page == data[12] - 1 && lines[j] != null) {
                            g.drawString(lines[j], 2 + textX, menuBoxY + textY + j * lineSpacing, 20);
                        }
                    }
                }
            }
            // List screen: full-screen panel, header, two soft key labels, shop mode labels with
            // the active one plain, and the visible rows. Each choice is split at "/n": the part
            // after it is the row label and the part before it is shown at the top for the
            // selected row.
            if (data[4] == 8) {
                byte[] target = findObjectById(data[1]);
                g.setColor(-788529153);
                g.fillRect(0, 0, screenRight, screenBottom);
                g.setFont(MenuCanvas.menuFont);
                g.setColor(0, 128, 255);
                g.fillRect(0, 0, screenRight, headerHeight);
                g.setColor(0);
                g.drawRect(0, 0, screenRight, screenBottom);
                g.drawRect(2, 2, screenRight - 4, screenBottom - 4);
                drawOutlinedText(g, "返回", menuX + 2, menuY + screenBottom - MenuCanvas.menuFont.getHeight());
                drawOutlinedText(g, "确定", menuX + screenRight - MenuCanvas.menuFont.stringWidth("返回"),
                        menuY + screenBottom - MenuCanvas.menuFont.getHeight());
                if (target != null && target[4] == 15) {
                    if (tradeMode == 0) {
                        g.setColor(2303);
                        g.drawString("买", 47, screenHeight - 18, 20);
                        drawOutlinedText(g, "卖", 61, screenHeight - 17);
                    } else {
                        drawOutlinedText(g, "买", 47, screenHeight - 17);
                        g.setColor(2303);
                        g.drawString("卖", 61, screenHeight - 18, 20);
                    }
                    g.setColor(0xFF0000);
                }
                // An empty list shows the message prepared when it was built.
                if (data[11] == 0) {
                    drawSmallText(g, message);
                }
                Image arrow = GameMidlet.loadImage(13);
                g.setFont(MenuCanvas.menuFont);
                for (int row = scrollOffset; row < scrollOffset + visibleRows && row < data[11]; row++) {
                    String entry = choices[data[11 + row * 2 + 1] & 0xff];
                    int sep = entry.indexOf("/n");
                    String label;
                    String detail;
                    if (-1 == sep) {
                        label = entry;
                        detail = "";
                    } else {
                        detail = entry.substring(0, sep);
                        label = entry.substring(sep + 2);
                    }
                    if (entry == null) {
                        break;
                    }
                    if (row == cursorIndex) {
                        drawSmallText(g, detail);
                        g.setColor(255);
                        g.setClip(menuX, menuY + headerHeight + (row - scrollOffset) * itemSpacing - 6, 16, 16);
                        // The arrow image is drawn 80 pixels up so its 16-pixel cell at that
                        // offset falls inside the clip.
                        g.drawImage(arrow, menuX, menuY + headerHeight + (row - scrollOffset) * itemSpacing - 6 - 80, 20);
                        g.setClip(0, 0, getWidth(), getHeight());
                    } else {
                        g.setColor(0);
                    }
                    g.drawString(label, menuX + itemTextX, menuY + headerHeight + (row - scrollOffset) * itemSpacing, 20);
                }
                g.setClip(0, 0, getWidth(), getHeight());
                g.setColor(0xFF0000);
                g.drawString("金钱:" + gold, 141, screenHeight - 17, 20);
            }
            if (data[4] == 3) {
                // Byte 7 is the battle state: 0 set-up, 1 command menu, 5 enemy attack, 6 player
                // attack animation, 7 skill list open, 8 damage on enemies, 9 damage on allies, 11
                // effect on an ally, 12 item list open, 14 heal target choice.
                byte state = data[7];
                g.setColor(0);
                g.fillRect(panelX, panelY, panelWidth, panelHeight);
                // Battle panel frame built from backgroundImage cells, each shown through a 16×16
                // clip.
                for (int i = 0; i < getWidth() / 16 + 1; i++) {
                    g.setClip(i * 16, panelY, 16, 9);
                    g.drawImage(MenuCanvas.backgroundImage, i * 16 - 48, -48 + panelY, 20);
                    g.setClip(i * 16, panelY + panelHeight, 16, 9);
                    g.drawImage(MenuCanvas.backgroundImage, i * 16 - 48, panelY + panelHeight - 48, 20);
                    g.setClip(0, 0, getWidth(), getHeight());
                }
                int gap = 3;
                for (int i = 0; i < screenWidth / 16; i++) {
                    g.setClip(i * 16, panelY + panelHeight - 16, 16, 16);
                    g.drawImage(MenuCanvas.backgroundImage, i * 16 - 16, panelY + panelHeight - 16 - 64, 20);
                }
                // The lower part of the panel is stepped: three rows, each starting one tile
                // further left than the one above.
                int middle = getWidth() / 16 - 2 * gap;
                for (int i = 0; i < gap; i++) {
                    g.setClip((gap - 1 - i) * 16, panelY + panelHeight - 16 * (gap + 1 - i), 16, 16);
                    g.drawImage(MenuCanvas.backgroundImage, (gap - 1 - i) * 16 - 16, panelY + panelHeight - 16 * (gap + 1 - i) - 48, 20);
                    for (int k = 0; k < middle + 2 * i; k++) {
                        g.setClip((gap - i + k) * 16, panelY + panelHeight - 16 * (gap + 1 - i), 16, 16);
                        g.drawImage(MenuCanvas.backgroundImage, (gap - i + k) * 16 - 32, panelY + panelHeight - 16 * (gap + 1 - i) - 64, 20);
                    }
                    g.setClip((middle + gap + i) * 16, panelY + panelHeight - 16 * (gap + 1 - i), 16, 16);
                    g.drawImage(MenuCanvas.backgroundImage, (middle + gap + i) * 16 - 32, panelY + panelHeight - 16 * (gap + 1 - i) - 48, 20);
                }
                g.setClip(0, 0, screenWidth, screenHeight);
                // Enemy name from the type in byte 11, in a framed tag at the panel's top left.
                String enemyName = texts[enemyNameIds[data[11]]];
                int len = MenuCanvas.menuFont.stringWidth(enemyName);
                g.setColor(5376513);
                g.fillRect(0, panelY, len + 4, MenuCanvas.menuFont.getHeight());
                g.setColor(16172083);
                g.drawRect(0, panelY, len + 4, MenuCanvas.menuFont.getHeight());
                g.setColor(16777215);
                g.setFont(MenuCanvas.menuFont);
                g.drawString(enemyName, 2, panelY + 1, 20);
                int baseY = panelY + rowHeight + 48;
                int barX = panelX + panelWidth - 55 + 8;
                // HP and MP of ally 0 as 22-pixel bars; 50 of 100 HP fills 11 pixels.
                drawHpBar(g, barX + 4, baseY - 48 - 8, 22 * curHp[0] / maxHp[0], 22, 914538, 501063);
                drawHpBar(g, barX + 4, baseY - 48 - 2, 22 * curMp[0] / maxMp[0], 22, 4820988, 1845199);
                // Enemies of category 2 or 4 are drawn raised on a mount.
                if (enemyLevels[data[11]] / 50 == 2 || enemyLevels[data[11]] / 50 == 4) {
                    mountLift = 12;
                    mountOverlay = true;
                }
                if (state != 5) {
                    // In state 8 the hit enemy, or every enemy for magic, shakes by one pixel on
                    // alternate frames.
                    if (state == 8) {
                        for (int e = 0; e < enemyCounts[battleFormation - enemyOffset] + 1; e++) {
                            if (enemyHp[e] > 0) {
                                if (attackMode == modeMagic) {
                                    drawSprite(g, enemyImages[0], panelX + 30 + animFrame % 2 - e * 10, panelY + rowHeight + e * 12, true, portraitKey);
                                } else if (e == selectedIndex) {
                                    drawSprite(g, enemyImages[0], panelX + 30 + animFrame % 2 - e * 10, panelY + rowHeight + e * 12, true, portraitKey);
                                } else {
                                    drawSprite(g, enemyImages[0], panelX + 30 - e * 10, panelY + rowHeight + e * 12, true, portraitKey);
                                }
                                drawHpBar(g, panelX + 30 - e * 10, panelY + rowHeight + e * 12 - 10, 22 * enemyHp[e] / enemyMaxHp, 22, 914538, 501063);
                            }
                        }
                    } else {
                        for (int e = 0; e < enemyCounts[battleFormation - enemyOffset] + 1; e++) {
                            short x = (short) (panelX + 30 - e * 10);
                            short y = (short) (panelY + rowHeight + e * 12);
                            if (enemyHp[e] > 0) {
                                drawSprite(g, enemyImages[0], x, y, true, portraitKey);
                                drawHpBar(g, x, y - 10, 22 * enemyHp[e] / enemyMaxHp, 22, 914538, 501063);
                            }
                            // The marker over the target alternates between two heights each
                            // frame, and the left soft key label changes while picking.
                            if (e == selectedIndex && pickingTarget) {
                                if (triangleRaised) {
                                    g.setColor(2237183);
                                    g.fillTriangle(x + 10, y - 12, x + 18, y - 12, x + 14, y - 6);
                                    g.setColor(16776994);
                                    g.fillTriangle(x + 10, y - 11, x + 18, y - 11, x + 14, y - 7);
                                    triangleRaised = false;
                                } else {
                                    g.setColor(2237183);
                                    g.fillTriangle(x + 10, y - 12 - 2, x + 18, y - 12 - 2, x + 14, y - 6 - 2);
                                    g.setColor(16776994);
                                    g.fillTriangle(x + 10, y - 11 - 2, x + 18, y - 11 - 2, x + 14, y - 7 - 2);
                                    triangleRaised = true;
                                }
                                GameMidlet.drawLeftSoftKey(g, "取消");
                            }
                        }
                    }
                }
                // The overlay flags are shared statics and must be cleared after each sprite group.
                mountLift = 0;
                mountOverlay = false;
                int actX = panelX + panelWidth - 55 + 12;
                int actY = 25 + panelY + rowHeight - 9;
                // Command wheel: four slots round a circle of radius 16 centred on the panel's
                // bottom edge; slot i shows option menuSel + i wrapped, so the chosen option
                // always sits at the top and its label in the centre. handleBattlePointer uses the
                // same geometry.
                if (state == 1 || state == 14) {
                    int cx = screenWidth - 57;
                    int cy = panelY + panelHeight;
                    int radius = 16;
                    g.setColor(0);
                    int box = 18;
                    g.drawRect(cx - box / 2, cy - radius - box / 2, box - 1, box - 1);
                    g.drawArc(cx - (radius - 5), cy - (radius - 5), 2 * (radius - 5), 2 * (radius - 5), 0, 360);
                    int[] dx = {0, -100, 0, 100};
                    int[] dy = {-100, 0, 100, 0};
                    String[] labels = {"攻", "技", "逃", "物"};
                    int idx = menuSel[currentUnit];
                    for (int i = 0; i < rowCount; i++) {
                        int mx = radius * dx[i] / 100 + cx;
                        int my = cy + radius * dy[i] / 100;
                        g.setClip(mx - 8, my - 8, 16, 16);
                        // idx * 16 picks the option's icon row in backgroundImage.
                        g.drawImage(MenuCanvas.backgroundImage, mx - 8, my - 8 - idx * 16, 20);
                        g.setClip(0, 0, getWidth(), getHeight());
                        idx++;
                        if (idx >= rowCount) {
                            idx = 0;
                        }
                    }
                    g.setFont(MenuCanvas.menuFont);
                    drawOutlinedText(g, labels[menuSel[currentUnit]], cx - 6, cy - 6);
                }
                // Advances once per battle draw; the hit frames below count on it.
                animFrame++;
                // Allies are drawn from the last to the first, each 20 pixels up and right of the
                // previous one.
                for (int u = unitCount - 1; u >= 0; u--) {
                    int ux = actX + u * 20;
                    int uy = actY - u * 20 - 10;
                    if (unitSlots[u] != -1) {
                        // A mount item 14 to 16 in ally 0's mount slot draws every ally with the
                        // mount overlay.
                        if (equipment[0][3] > 13 && equipment[0][3] < 17) {
                            mirroredMountOverlay = true;
                            mountLift = 10;
                        }
                        rightOverlay = true;
                        if (state == 9 && (targetUnit == u || targetUnit == 255)) {
                            drawSprite(g, GameMidlet.images[u], ux + animFrame % 2 * 2, uy, false, portraitIds[u]);
                        } else if (state != 6 || currentUnit != u) {
                            drawSprite(g, GameMidlet.images[u], ux, uy, false, portraitIds[u]);
                        }
                        rightOverlay = false;
                        mirroredMountOverlay = false;
                        mountLift = 0;
                        // The acting ally is drawn mirrored at a separate attack position, and the
                        // animation depends on attackMode. At the hit frame a damage roll of 95 to
                        // 109 percent is made and the state moves to 8.
                        if (state == 6 && currentUnit == u) {
                            unitFlags[currentUnit] |= 1;
                            int attackY = actY - 13 - 10 - currentUnit * 20 + selectedIndex * 10;
                            if (attackMode == 99) {
                                if (equipment[0][3] > 13 && equipment[0][3] < 17) {
                                    mirroredMountOverlay = true;
                                    mountLift = 10;
                                }
                                leftOverlay = true;
                                drawSprite(g, GameMidlet.images[u], actX - 19 - 20, attackY, true, portraitIds[u]);
                                mirroredMountOverlay = false;
                                mountLift = 0;
                                leftOverlay = false;
                                if (animFrame == 2) {
                                    // A plain attack hits at frame 2 and costs no MP.
                                    damagePercent = (int) (System.currentTimeMillis() / 10L % 15L) + 95;
                                    data[7] = 8;
                                }
                            } else if (attackMode == modeSingle) {
                                if (equipment[0][3] > 13 && equipment[0][3] < 17) {
                                    mirroredMountOverlay = true;
                                    mountLift = 10;
                                }
                                leftOverlay = true;
                                drawSprite(g, GameMidlet.images[u], actX - 19 - 20, attackY, true, portraitIds[u]);
                                leftOverlay = false;
                                mirroredMountOverlay = false;
                                mountLift = 0;
                                g.setClip(actX - 19 - 20 - animFrame * 8, attackY, 32, 48);
                                g.drawImage(MenuCanvas.backgroundImage, actX - 19 - 20 - 16 - animFrame * 8, attackY, 20);
                                g.setClip(0, 0, getWidth(), getHeight());
                                if (animFrame == 5) {
                                    damagePercent = (int) (System.currentTimeMillis() / 10L % 15L) + 95;
                                    data[7] = 8;
                                    // Skill MP is paid at the hit frame.
                                    curMp[currentUnit] -= getSkillCost(currentUnit, attackMode);
                                }
                            } else if (attackMode == modeSkill) {
                                if (equipment[0][3] > 13 && equipment[0][3] < 17) {
                                    mirroredMountOverlay = true;
                                    mountLift = 10;
                                }
                                leftOverlay = true;
                                drawSprite(g, GameMidlet.images[u], actX - 19 - 20, attackY, true, portraitIds[u]);
                                leftOverlay = false;
                                mirroredMountOverlay = false;
                                mountLift = 0;
                                int startY = (screenHeight - 48) / 2;
                                int lightColor = 16777215;
                                int darkColor = 5492213;
                                int[] firstBright = {-1, 2, 3, -4, -12, 13, -14};
                                int[] secondBright = {2, 14, -15};
                                int[] firstDark = {9, -17, 18, 19, 20, 21, 22, -23};
                                int[] secondDark = {-5, 6, -7, -18, 19, -20};
                                int[] brightLines;
                                int[] darkLines;
                                // Frames 0 to 2 use the first pair of offset tables and frames 3
                                // and 4 the second; from frame 5 no lines are drawn.
                                if (animFrame < 3) {
                                    brightLines = firstBright;
                                    darkLines = firstDark;
                                } else if (animFrame < 5) {
                                    brightLines = secondBright;
                                    darkLines = secondDark;
                                } else {
                                    brightLines = null;
                                    darkLines = null;
                                }
                                // negative offsets are drawn in the dark colour, mirrored above the centre line
                                if (brightLines != null) {
                                    for (int n = 0; n < brightLines.length; n++) {
                                        if (brightLines[n] < 0) {
                                            g.setColor(darkColor);
                                            g.drawLine(0, startY - brightLines[n] + selectedIndex * 10, screenWidth - 1,
                                                    startY - brightLines[n] + selectedIndex * 10);
                                        } else {
                                            g.setColor(lightColor);
                                            g.drawLine(0, startY + brightLines[n] + selectedIndex * 10, screenWidth - 1,
                                                    startY + brightLines[n] + selectedIndex * 10);
                                        }
                                    }
                                }
                                if (darkLines != null) {
                                    for (int n = 0; n < darkLines.length; n++) {
                                        if (darkLines[n] < 0) {
                                            g.setColor(darkColor);
                                            g.drawLine(0, startY - darkLines[n] + selectedIndex * 10, screenWidth - 1,
                                                    startY - darkLines[n] + selectedIndex * 10);
                                        } else {
                                            g.setColor(lightColor);
                                            g.drawLine(0, startY + darkLines[n] + selectedIndex * 10, screenWidth - 1,
                                                    startY + darkLines[n] + selectedIndex * 10);
                                        }
                                    }
                                }
                                if (animFrame == 5) {
                                    damagePercent = (int) (System.currentTimeMillis() / 10L % 15L) + 95;
                                    data[7] = 8;
                                    curMp[currentUnit] -= getSkillCost(currentUnit, attackMode);
                                }
                            } else if (attackMode == modeItem) {
                                rightOverlay = true;
                                if (equipment[0][3] > 13 && equipment[0][3] < 17) {
                                    mirroredMountOverlay = true;
                                    mountLift = 10;
                                }
                                drawSprite(g, GameMidlet.images[u], ux, uy, false, portraitIds[u]);
                                actionUnit = currentUnit;
                                mirroredMountOverlay = false;
                                mountLift = 0;
                                rightOverlay = false;
                                if (getUnitCountAlive() == 1) {
                                    healActionUnit(68);
                                    curMp[currentUnit] -= getSkillCost(currentUnit, attackMode);
                                    data[7] = 11;
                                } else {
                                    // Paid now; a cancel in state 14 gives it back.
                                    curMp[currentUnit] -= getSkillCost(currentUnit, attackMode);
                                    data[7] = 14;
                                }
                                unitFlags[currentUnit] &= ~1;
                            } else if (attackMode == modeMagic) {
                                multiTargetFlag = true;
                                if (equipment[0][3] > 13 && equipment[0][3] < 17) {
                                    mirroredMountOverlay = true;
                                    mountLift = 10;
                                }
                                leftOverlay = true;
                                drawSprite(g, GameMidlet.images[u], actX - 19 - 20, attackY, true, portraitIds[u]);
                                mirroredMountOverlay = false;
                                mountLift = 0;
                                leftOverlay = false;
                                g.setClip(actX - 19 - 20 - animFrame * 12, attackY, 32, 48);
                                g.drawImage(MenuCanvas.backgroundImage, actX - 19 - 20 - 16 - animFrame * 12, attackY, 20);
                                g.setClip(actX - 19 - 20 - animFrame * 8 + 35, attackY + 10, 32, 48);
                                g.drawImage(MenuCanvas.backgroundImage, actX - 19 - 20 - 16 - animFrame * 8 + 35, attackY + 10, 20);
                                g.setClip(actX - 19 - 20 - animFrame * 10 + 60, attackY - 5, 32, 48);
                                g.drawImage(MenuCanvas.backgroundImage, actX - 19 - 20 - 16 - animFrame * 10 + 60, attackY - 5, 20);
                                g.setClip(0, 0, getWidth(), getHeight());
                                if (animFrame == 5) {
                                    damagePercent = (int) (System.currentTimeMillis() / 10L % 15L) + 95;
                                    curMp[currentUnit] -= getSkillCost(currentUnit, attackMode);
                                    data[7] = 8;
                                }
                            }
                        } else if (state == 11 && actionUnit == u) {
                            if (animFrame < 4) {
                                g.setColor(16777215);
                                g.drawArc(ux + (3 - animFrame) * 5, uy + 20 - animFrame * 5, animFrame * 10, animFrame * 10, 0, 360);
                                String effect = "+" + (actionEffect & 0x7fff);
                                if ((actionEffect & 0x8000) != 0) {
                                    g.setColor(16776960);
                                } else {
                                    g.setColor(255);
                                }
                                g.drawString(effect, ux - 6, uy - 6 - animFrame * 3, 20);
                            } else {
                                data[7] = 1;
                            }
                        } else if (data[7] == 9 && (targetUnit == u || targetUnit == 255)) {
                            // From frame 3 the enemy damage is applied once, to the target or to
                            // every ally when targetUnit is 255; the state then leaves 9, so the
                            // next ally drawn does not apply it again. Allies reaching 0 HP leave
                            // the party (slot -1).
                            if (animFrame >= 3) {
                                for (int t = 0; t < unitCount; t++) {
                                    if (unitSlots[t] != -1 && (targetUnit == 255 || targetUnit == t)) {
                                        int damage = calcEnemyDamage((short) data[11], attackMode, t) * damagePercent / 100;
                                        curHp[t] -= damage;
                                        if (curHp[t] <= 0) {
                                            curHp[t] = 0;
                                            unitSlots[t] = -1;
                                        }
                                    }
                                }
                                int alive;
                                for (alive = 0; alive < unitCount && unitSlots[alive] == -1; alive++) {
                                }
                                if (alive == unitCount) {
                                    data[5] |= 1;
                                    cursorIndex = 1;
                                    return finishObjectAction(data);
                                }
                                if (targetUnit == 255) {
                                    for (int t = 0; t < unitCount; t++) {
                                        if (currentUnit == t && unitSlots[t] == -1) {
                                            advanceUnit();
                                        }
                                    }
                                } else if (unitSlots[targetUnit] == -1 && currentUnit == targetUnit) {
                                    advanceUnit();
                                }
                                data[7] = 1;
                                for (int t = 0; t < 2; t++) {
                                    unitFlags[t] = 0;
                                }
                                // Skips drawing this ally's damage number on the frame the damage
                                // is applied.
                                continue;
                            }
                            // Before frame 3 the expected damage floats above the ally, recomputed
                            // on each frame.
                            int damage = calcEnemyDamage((short) data[11], attackMode, u) * damagePercent / 100;
                            String effect = "-" + damage;
                            g.setColor(16777215);
                            g.drawString(effect, ux - 6, uy - 6 - animFrame * 3, 20);
                        }
                    }
                }
                // Player damage: frames 0 to 4 show the number over the target, or every living
                // enemy, and frame 5 subtracts it. Example: calcDamage 150 at 100 percent with a
                // critical hit gives 150 * 170 / 100 = 255.
                if (state == 8) {
                    if (animFrame < 5) {
                        if (multiTargetFlag) {
                            for (int e = 0; e < enemyCounts[battleFormation - enemyOffset] + 1; e++) {
                                int point = calcDamage((short) data[11], attackMode) * damagePercent / 100;
                                if (criticalHit) {
                                    point = point * 170 / 100;
                                }
                                String effect = "-" + point;
                                g.setColor(16777215);
                                if (enemyHp[e] > 0) {
                                    g.drawString(effect, panelX + 30 + 16 - e * 6, panelY + rowHeight - animFrame * 2 + e * 16, 20);
                                }
                            }
                        } else {
                            int point = calcDamage((short) data[11], attackMode) * damagePercent / 100;
                            if (criticalHit) {
                                point = point * 170 / 100;
                            }
                            String effect = "-" + point;
                            g.setColor(16777215);
                            g.drawString(effect, panelX + 30 + 16, panelY + rowHeight - animFrame * 2, 20);
                        }
                    }
                    if (animFrame == 5) {
                        if (multiTargetFlag) {
                            for (int e = 0; e < enemyCounts[battleFormation - enemyOffset] + 1; e++) {
                                int point = calcDamage((short) data[11], attackMode) * damagePercent / 100;
                                if (criticalHit) {
                                    point = point * 170 / 100;
                                }
                                enemyHp[e] -= point;
                            }
                            multiTargetFlag = false;
                        } else {
                            int point = calcDamage((short) data[11], attackMode) * damagePercent / 100;
                            if (criticalHit) {
                                point = point * 170 / 100;
                            }
                            enemyHp[selectedIndex] -= point;
                        }
                        // Negative HP is clamped so bars and living checks see 0.
                        if (enemyHp[0] <= 0) {
                            enemyHp[0] = 0;
                        }
                        if (enemyHp[1] <= 0) {
                            enemyHp[1] = 0;
                        }
                        if (enemyHp[2] <= 0) {
                            enemyHp[2] = 0;
                        }
                        short count = 0;
                        for (short e = 0; e < enemyCounts[battleFormation - enemyOffset] + 1; e++) {
                            if (enemyHp[e] <= 0) {
                                count++;
                            }
                        }
                        // All enemies are down when the dead count exceeds the stored count: three
                        // enemies (stored 2) with three dead give -1.
                        if (enemyCounts[battleFormation - enemyOffset] - count < 0) {
                            totalGain += calcExp((short) data[11]);
                            enemyHp[0] = 0;
                            enemyHp[1] = 0;
                            enemyHp[2] = 0;
                            cursorIndex = 0;
                            data[5] |= 1;
                            return finishObjectAction(data);
                        }
                        // Otherwise the next ally acts, or the enemy phase begins.
                        selectNextAlive(data);
                    }
                }
                if (state == 5) {
                    // Dead attackers are skipped, moving to the next index and counting their
                    // turn.
                    if (selectedIndex < 3) {
                        do {
                            if (enemyHp[selectedIndex] > 0) {
                                break;
                            }
                            selectedIndex++;
                            enemyTurns++;
                        } while (selectedIndex <= 2);
                    }
                    if (enemyLevels[data[11]] / 50 == 2 || enemyLevels[data[11]] / 50 == 4) {
                        mountLift = 12;
                        mountOverlay = true;
                    }
                    int offsetX = 0;
                    int offsetY = 0;
                    int steps = 4;
                    // At frame 1 the target is chosen from the clock: when the clock value is not
                    // a multiple of 9, one standing ally (the guess moved forward past fallen
                    // ones), otherwise every ally (255).
                    if (animFrame == 1) {
                        if (System.currentTimeMillis() / 20L % 9L != 0L) {
                            targetUnit = (int) (System.currentTimeMillis() / 20L % unitCount);
                            while (unitSlots[targetUnit] == -1) {
                                targetUnit++;
                                if (targetUnit == unitCount) {
                                    targetUnit = 0;
                                }
                            }
                        } else {
                            targetUnit = 255;
                        }
                    }
                    // lane places the effect on the target's row; an attack on everyone uses the
                    // middle.
                    int lane = targetUnit * 2;
                    if (targetUnit == 255) {
                        lane = 1;
                    }
                    // Enemy category (enemyLevels / 50) picks the attack motion: 0, 2 and 4 lunge,
                    // 1 throws three projectiles, 3 and 4 move next to the ally.
                    if (enemyLevels[data[11]] / 50 == 0 || enemyLevels[data[11]] / 50 == 2 || enemyLevels[data[11]] / 50 == 4) {
                        offsetX = 5;
                        offsetY = rowHeight + 5;
                    }
                    if (enemyLevels[data[11]] / 50 == 1) {
                        offsetX = 5;
                        offsetY = rowHeight + 5;
                        for (int j = 0; j < 3; j++) {
                            g.setClip(actX + 10 * lane + 28 - (steps - animFrame) * (20 + lane * 3) - j * 10,
                                    actY - 10 * lane + rowHeight + 22 - (steps - animFrame) * (23 - lane * 3) - j * 6, 16, 24);
                            g.drawImage(MenuCanvas.backgroundImage, actX + 10 * lane + 28 - (steps - animFrame) * (20 + lane * 3) - j * 10 - 48,
                                    actY - 10 * lane + rowHeight + 22 - (steps - animFrame) * (23 - lane * 3) - j * 6, 20);
                        }
                    }
                    if (enemyLevels[data[11]] / 50 == 3 || enemyLevels[data[11]] / 50 == 4) {
                        // Category 3 and 4 enemies move beside the ally; the gap depends on how
                        // much of the image lies right of its cut width.
                        if (enemyImages[0].getWidth() - imageCutWidth[portraitKey >> 10] < 5) {
                            offsetX = actX + 10 * lane - enemyImages[0].getWidth() - 10;
                        } else {
                            offsetX = actX + 10 * lane - (enemyImages[0].getWidth() - imageCutWidth[portraitKey >> 10]) - 30;
                        }
                        offsetY = actY - 10 * lane - 15 - 5;
                    }
                    for (int e = 0; e < enemyCounts[battleFormation - enemyOffset] + 1; e++) {
                        short x = (short) (panelX + 30 - e * 10);
                        short y = (short) (panelY + rowHeight + e * 12);
                        if (enemyHp[e] > 0) {
                            if (e != selectedIndex) {
                                drawSprite(g, enemyImages[0], x, y, true, portraitKey);
                                drawHpBar(g, x, y - 10, 22 * enemyHp[e] / enemyMaxHp, 22, 914538, 501063);
                            } else {
                                drawSprite(g, enemyImages[0], panelX + 30 + offsetX + 5 + 17, panelY + rowHeight + offsetY - 20 - 5, false, portraitKey);
                                drawHpBar(g, x, y - 10, 22 * enemyHp[e] / enemyMaxHp, 22, 914538, 501063);
                            }
                        }
                    }
                    // After 4 frames the damage roll is made and the state moves to 9.
                    if (animFrame >= steps) {
                        damagePercent = (int) (System.currentTimeMillis() / 10L % 15L) + 95;
                        data[7] = 9;
                    }
                }
                // Any state change restarts the frame count for the next animation.
                if (state != data[7]) {
                    animFrame = 0;
                }
            }
            // Status screen for ally 0: portrait box, HP and MP bars with numbers, level,
            // experience, the four equipment names, and a red box around the row in byte 7.
            if (data[4] == 11) {
                int margin = 2;
                int boxX = 11;
                int boxY = 9;
                int boxW = 36;
                int boxH = 37;
                g.setColor(192, 192, 192);
                g.fillRect(0, 0, getWidth(), screenHeight);
                drawTiledBackground(g, this);
                g.setColor(193, 125, 234);
                g.fillRect(boxX, boxY, boxW, boxH);
                g.setColor(128, 64, 0);
                g.drawRect(boxX, boxY, boxW, boxH);
                g.setColor(0);
                g.drawRect(boxX + 1, boxY + 1, boxW - 2, boxH - 2);
                g.setClip(boxX + 4, boxY, spriteW, boxH - 2);
                g.drawImage(playerImage, -spriteW * 2 + boxX + 4, boxY + 2, 20);
                g.setClip(0, 0, getWidth(), getHeight());
                int barW = 44;
                String[] statLabels = {"命:", "", "气:", "", "等级:", "经验:"};
                Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
                g.setFont(font);
                g.setColor(0);
                for (int i = 0; i < 6; i++) {
                    int rowY = boxY + boxH + margin + i * 17;
                    g.setColor(0);
                    g.drawString(statLabels[i], margin, rowY + 1, 20);
                    if (i == 0) {
                        g.setColor(92, 92, 92);
                        g.fillRect(margin + font.stringWidth(statLabels[i]), rowY + 6, barW, 4);
                        g.setColor(914538);
                        // Bar width is 44 pixels times curHp over maxHp; 30 of 60 HP fills 22.
                        g.fillRect(margin + font.stringWidth(statLabels[i]), rowY + 6, curHp[0] * barW / maxHp[0], 4);
                    } else if (i == 1) {
                        String msg = "" + curHp[0] + "/" + maxHp[0];
                        g.setColor(0);
                        g.drawString(msg, margin + font.stringWidth(statLabels[0]) + barW - font.stringWidth(msg), rowY + 1, 20);
                    } else if (i == 2) {
                        g.setColor(92, 92, 92);
                        g.fillRect(margin + font.stringWidth(statLabels[i]), rowY + 6, barW, 4);
                        g.setColor(0, 0, 255);
                        g.fillRect(margin + font.stringWidth(statLabels[i]), rowY + 6, curMp[0] * barW / maxMp[0], 4);
                    } else if (i == 3) {
                        String msg = "" + curMp[0] + "/" + maxMp[0];
                        g.setColor(0);
                        g.drawString(msg, margin + font.stringWidth(statLabels[0]) + barW - font.stringWidth(msg), rowY + 1, 20);
                    }
                    if (i == 4) {
                        // The shown level is offset by MenuCanvas.levelOffset, the same offset used in
                        // level-up messages.
                        String levelText = " " + (level[0] + MenuCanvas.levelOffset);
                        g.setColor(0);
                        g.drawString(levelText, margin + font.stringWidth(statLabels[i]), rowY + 3, 20);
                    }
                    if (i == 5) {
                        String expText = " " + expGained[0];
                        g.setColor(0);
                        g.drawString(expText, margin + font.stringWidth(statLabels[i]), rowY + 3, 20);
                    }
                }
                int sepX = 100;
                g.setColor(0);
                g.drawLine(sepX, 10, sepX, 100);
                g.setColor(128, 64, 0);
                g.drawLine(sepX + 1, 10, sepX + 1, 100);
                int spacing = 22;
                String[] equLabels = {"武器:", "防具:", "宝:", "坐骑:", "     "};
                for (int i = 0; i < 5; i++) {
                    g.setColor(0);
                    g.drawString(equLabels[i], sepX + 6, 16 + i * spacing, 20);
                    g.drawLine(sepX + 6 + font.stringWidth(equLabels[i]), 16 + i * spacing + font.getHeight(),
                            getWidth() - 4, 16 + i * spacing + font.getHeight());
                }
                // Names are the part of each item text after "/n", or the whole text; an empty
                // slot (-1) shows a fixed label.
                int i;
                for (i = 0; i < 4; i++) {
                    String name;
                    if (equipment[0][i] != -1) {
                        g.setColor(128, 64, 0);
                        int sep = texts[itemIds[equipment[0][i]]].indexOf("/n");
                        if (-1 == sep) {
                            name = texts[itemIds[equipment[0][i]]];
                        } else {
                            name = texts[itemIds[equipment[0][i]]].substring(sep + 2);
                        }
                    } else {
                        name = "无";
                    }
                    g.drawString(name, sepX + 6 + font.stringWidth(equLabels[i]), 16 + i * spacing, 20);
                }
                g.setColor(0);
                String viewItems = "查看物品";
                g.drawString(viewItems, sepX + 6 + font.stringWidth(equLabels[i]), 16 + i * spacing, 20);
                g.setColor(255, 0, 0);
                // The highlight is as wide as a fixed three-character name for rows 0, 1 and 3,
                // and as the item-view label for rows 2 and 4.
                g.drawRect(sepX + 6 + font.stringWidth(equLabels[data[7]]), 16 + data[7] * spacing - 1,
                        data[7] != 2 && data[7] != 4 ? font.stringWidth("青铜甲") : font.stringWidth(viewItems),
                        font.getHeight() + 1);
                g.drawRect(sepX + 6 + font.stringWidth(equLabels[data[7]]) - 1, 16 + data[7] * spacing - 2,
                        data[7] != 2 && data[7] != 4 ? font.stringWidth("青铜甲") : font.stringWidth(viewItems),
                        font.getHeight() + 3);
                drawOutlinedText(g, "返回", 0, getHeight() - font.getHeight());
                g.setClip(0, 0, getWidth(), getHeight());
            }
            // Objects with bit 0x20 record a permanent flag when they finish.
            if (done && (data[5] & 0x20) != 0) {
                setFlagObject(data);
            }
            return done;
        }
        return true;
    }

    /** Gives every enemy of the battle's formation its start HP, by the enemy type in byte 11. */
    protected final void setEnemyHp(byte[] data) {
        for (int i = 0; i < enemyCounts[battleFormation - enemyOffset] + 1; i++) {
            // Enemy HP from getEnemyHp, scaled ×1.5 for enemy categories 2 and 4
            // (enemyLevels / 50). Example: enemyLevels 3 gives 134 × 210 / 100 = 281 HP.
            enemyHp[i] = getEnemyHp((short) data[11]);
            if (enemyLevels[data[11]] / 50 == 2 || enemyLevels[data[11]] / 50 == 4) {
                enemyHp[i] = enemyHp[i] * 150 / 100;
            }
        }
        // Bit 0x20 triples enemy 0's HP; since enemyMaxHp is taken from enemy 0, the other
        // enemies' bars then fill only a third.
        if ((data[5] & 0x20) != 0) {
            enemyHp[0] = enemyHp[0] * 3;
        }
        enemyMaxHp = enemyHp[0];
    }

    /**
     * Completes or advances an object by type and returns true when the caller may treat it as
     * finished.
     */
    protected final boolean finishObjectAction(byte[] data) {
        // Dialogue: when done, the object named by byte 0 gets its flag, the dialogue gets its own
        // flag if bit 0x20 asks, and id 3 in group 12 sends the game back to the menu. When not
        // done, the page count moves on.
        if (data[4] == 2) {
            if ((data[5] & 1) != 0) {
                if (data[0] != -1) {
                    byte[] targetObj = findObjectById(data[0]);
                    if (null != targetObj) {
                        setFlagObject(targetObj);
                    }
                }
                if ((data[5] & 0x20) != 0) {
                    setFlagObject(data);
                }
                data[5] &= ~0x10;
                if (data[2] == 3 && data[3] == 12) {
                    GameMidlet.instance.returnToMenu();
                    data[5] |= 1;
                    return true;
                }
                return true;
            }
            data[12]++;
            return false;
        }
        // List: when done, the chosen row's id (255 on cancel) goes to the owner's
        // onChoiceSelected. When that returns false the list stays open, and a shop list is
        // rebuilt for its mode so counts and prices are current.
        if (data[4] == 8) {
            if ((data[5] & 1) != 0) {
                short id;
                if (cursorIndex == 255) {
                    id = 255;
                } else {
                    id = (short) data[11 + cursorIndex * 2 + 2];
                }
                if (data[1] != -1) {
                    byte[] merchantObj = findObjectById(data[1]);
                    if (onChoiceSelected(id, merchantObj)) {
                        data[1] = -1;
                        return true;
                    }
                    data[5] &= ~1;
                    if (merchantObj != null && merchantObj[4] == 15) {
                        if (tradeMode == 1) {
                            sellCursor = cursorIndex;
                            sellScroll = scrollOffset;
                            setupSellMenu(data, merchantObj);
                        } else {
                            buyCursor = cursorIndex;
                            buyScroll = scrollOffset;
                            setupBuyMenu(data, merchantObj);
                        }
                    }
                    return false;
                }
                return true;
            }
            return false;
        }
        // Battle finished; the outcome comes from cursorIndex: 0 win, 1 defeat, 2 flight.
        if (data[4] == 3) {
            if ((data[5] & 1) != 0) {
                // The 0x40 flag gives a win a second round: the flag is consumed, the formation
                // gets its start HP back, the next portrait is loaded, and the command menu reopens.
                if ((data[5] & 0x40) != 0 && 0 == cursorIndex) {
                    // Clearing 0x41 drops the done bit and the extra-round bit together.
                    data[5] &= ~0x41;
                    setEnemyHp(data);
                    data[7] = 1;
                    unitFlags[0] &= ~1;
                    unitFlags[1] &= ~1;
                    portraitKey++;
                    enemyImages[0] = GameMidlet.loadPatchedImage(6 + (portraitKey >> 10), portraitKey & 0xff);
                    return false;
                }
                data[5] &= ~0x10;
                enemyImages[0] = null;
                System.gc();
                String msg = null;
                if (0 == cursorIndex) {
                    enemyTurns = 3;
                    String result = "战斗胜利。";
                    // Victory reward: byte 12 times 8 in silver, capped at 9999, and byte 13 item
                    // kinds with (slot, count) pairs from byte 14. Example: byte 12 of 25 adds
                    // 200.
                    if (data[12] != 0 || data[13] != 0) {
                        result = result + "得到 ";
                    }
                    if (data[12] != 0) {
                        String withGold = result + (data[12] & 0xff) * 8 + " 两银子";
                        gold += (data[12] & 0xff) * 8;
                        if (gold > 9999) {
                            gold = 9999;
                        }
                        result = withGold + "，";
                    }
                    for (int i = 0; i < data[13]; i++) {
                        String withItem = result + data[13 + i * 2 + 2] + " 个"
                                + splitLine(texts[itemIds[data[13 + i * 2 + 1]]], 1);
                        result = withItem + "，";
                        inventory[data[13 + i * 2 + 1]] += data[13 + i * 2 + 2];
                    }
                    // The current ally gets all the experience and the other four fifths; a fallen
                    // ally 0 also drops to four fifths of its share. Example: a total of 50 with
                    // ally 0 current gives 50 and 40.
                    int[] expGain = new int[2];
                    expGain[currentUnit] = totalGain;
                    expGain[1 - currentUnit] = totalGain * 4 / 5;
                    if (unitSlots[0] == -1) {
                        expGain[0] = expGain[0] * 4 / 5;
                    }
                    msg = result + gainExp(expGain[0], 0);
                    if (unitCount > 1) {
                        String withSep = msg + "，";
                        msg = withSep + gainExp(expGain[1], 1);
                    }
                    // Disables the collision box recorded in selectedObject.
                    selectedObject[1] |= 1;
                    if ((data[5] & 0x20) != 0) {
                        setFlagObject(data);
                    }
                    // Winning battle 14 or 15 in group 8 while both are flagged sets the flags of
                    // objects 20 to 23; winning battle 5 in group 6 shows object 6.
                    if ((data[2] & 0xfe) == 14 && data[3] == 8 && (findObjectById((byte) 14)[5] & 8) > 0
                            && (findObjectById((byte) 15)[5] & 8) > 0) {
                        setFlagObject(findObjectById((byte) 20));
                        setFlagObject(findObjectById((byte) 21));
                        setFlagObject(findObjectById((byte) 22));
                        setFlagObject(findObjectById((byte) 23));
                    }
                    if (data[2] == 5 && data[3] == 6) {
                        showObject(findObjectById((byte) 6));
                    }
                }
                // A defeat moves the party back to the map's entry point, re-arms every box and
                // resets the step count.
                if (1 == cursorIndex) {
                    enterMap(startPoint, stageId);
                    clearCollisionFlags();
                    stepCount = 0;
                    enemyTurns = 3;
                    msg = "下次一定不能轻敌";
                }
                if (2 == cursorIndex) {
                    enemyTurns = 3;
                    msg = "哼，不与你们一般见识。";
                }
                // Allies that fell rejoin after any outcome.
                System.arraycopy(unitSlotsBackup, 0, unitSlots, 0, 2);
                // The outcome message goes in texts[7] and is shown as a dialogue with the player
                // icon; the battle images are then released.
                byte[] dialogue = new byte[27];
                initObject(dialogue, (byte) -5, (byte) 2);
                dialogue[13] = -5;
                dialogue[14] = 0;
                texts[7] = msg;
                dialogue[15] = 1;
                dialogue[16] = 7;
                showObject(dialogue);
                GameMidlet.images[3] = null;
                GameMidlet.images[2] = null;
                GameMidlet.images[1] = null;
                GameMidlet.images[0] = null;
                System.gc();
                return true;
            }
            // The first call after set-up opens the command menu with no ally marked as acted.
            if (data[7] == 0) {
                data[7] = 1;
                for (int i = 0; i < 2; i++) {
                    unitFlags[i] = 0;
                }
                return false;
            }
            return false;
        }
        return false;
    }

    /**
     * Acts on a list choice for the object that opened the list; id 255 means cancel. Returns true
     * when the list should close.
     */
    protected final boolean onChoiceSelected(short id, byte[] host) {
        if (host[4] == 3) {
            // Skill chosen: skills 0 and 1 wait for a target unless one enemy is left; skills 2
            // and 3 start at once.
            if (host[7] == 7) {
                if (id != 255) {
                    attackMode = id;
                    short alive = 0;
                    short lastIdx = 0;
                    for (short e = 0; e < enemyCounts[battleFormation - enemyOffset] + 1; e++) {
                        if (enemyHp[e] > 0) {
                            alive++;
                            lastIdx = e;
                        }
                    }
                    if (alive == 1) {
                        pickingTarget = true;
                        selectedIndex = lastIdx;
                    }
                    if (attackMode != modeSkill && attackMode != modeSingle || pickingTarget) {
                        host[7] = 6;
                        animFrame = 0;
                        pickingTarget = false;
                        return true;
                    }
                    host[7] = 1;
                    pickingTarget = true;
                    return true;
                }
                host[7] = 1;
            } else if (host[7] == 12) {
                if (id == 255) {
                    host[7] = 1;
                } else {
                    actionEffect = useItem(id, currentUnit);
                    if (actionEffect != -1 && actionEffect != -2) {
                        animFrame = 0;
                        actionUnit = currentUnit;
                        host[7] = 11;
                    } else {
                        host[7] = 1;
                    }
                }
            } else if (host[7] == 0) {
                return finishObjectAction(host);
            }
            return true;
        }
        // Status screen: uses or equips the item on selectedUnit, then shows a message; slots
        // below 8, 14 to 16, and 19 and above are worded as equipping.
        if (host[4] == 11) {
            if (id == 255) {
                return true;
            }
            if (useItem(id, selectedUnit) == -2) {
                texts[7] = "此物品无法使用！";
            } else {
                String itemName = splitLine(texts[itemIds[id]], 1);
                texts[7] = "使用了一个" + itemName;
                if (id < 8 || id == 19 || id >= 20 || id > 13 && id < 17) {
                    texts[7] = "装备" + itemName;
                }
            }
            // Forwards KEY_NUM5 to the status screen before the result dialogue is pushed above it.
            applyKeyToObject(host, Canvas.KEY_NUM5);
            byte[] dialogue = new byte[27];
            initObject(dialogue, (byte) -5, (byte) 2);
            dialogue[1] = -3;
            dialogue[13] = -1;
            dialogue[14] = -1;
            dialogue[15] = 1;
            dialogue[16] = 7;
            showObject(dialogue);
            return true;
        }
        // Shop: buying costs the full price; selling gives half, so a price of 120 returns 60, and
        // price 0 cannot be sold. Buying any item while slot 23 is stocked sets flag 51 of group
        // 4. Returning false keeps the list open for more trades.
        if (host[4] == 15) {
            if (id != 255) {
                if (tradeMode == 0) {
                    if (itemPrice[id] > gold) {
                        texts[7] = "你的银两不够！";
                    } else {
                        texts[7] = "购买了一个" + splitLine(texts[itemIds[id]], 1);
                        inventory[id]++;
                        if (inventory[23] > 0) {
                            byte[] flagObj = new byte[27];
                            flagObj[3] = 4;
                            flagObj[2] = 51;
                            flagObj[5] = 0;
                            setFlagObject(flagObj);
                        }
                        gold -= itemPrice[id];
                        if (gold < 0) {
                            gold = 0;
                        }
                    }
                } else if (itemPrice[id] == 0) {
                    texts[7] = "此物品不能买卖！";
                } else {
                    texts[7] = "卖出了一个" + splitLine(texts[itemIds[id]], 1);
                    inventory[id]--;
                    gold += itemPrice[id] / 2;
                    if (gold > 9999) {
                        gold = 9999;
                    }
                }
                byte[] dialogue = new byte[27];
                initObject(dialogue, (byte) -5, (byte) 2);
                dialogue[1] = -3;
                dialogue[13] = -1;
                dialogue[14] = -1;
                dialogue[15] = 1;
                dialogue[16] = 7;
                showObject(dialogue);
                return false;
            }
            // Cancel closes the shop itself.
            host[5] |= 1;
            if ((host[5] & 0x20) != 0) {
                setFlagObject(host);
            }
            return true;
        }
        // Other owners are simply marked done.
        host[5] |= 1;
        finishObjectAction(host);
        return false;
    }

    /**
     * Adds or removes the sprite entry of an object that has a map position (bit 2 of byte 5);
     * global objects get none. Byte 6's top two bits give the kind and the rest the index; bytes 9
     * and 10 are the tile row and column.
     */
    public final void setObjectVisible(byte[] data, boolean visible) {
        if ((data[5] & 2) == 0) {
            return;
        }
        if ((data[3] & 0xf0) == 240) {
            return;
        }
        int tag = -11;
        int bottomOffset = -128;
        int topOffset = 0;
        // 0x40 is a tall figure whose top is one tile above its row and whose sort edge is one
        // tile below; 0x80 a mirrored tile; 0x00 a tile; 0xC0 keeps tag -11, a text label, with a
        // sort edge 128 pixels up. Example: kind 0x40 at row 5, column 7 gives x 112, top 64,
        // bottom 96.
        if ((data[6] & 0xc0) == 64) {
            tag = -4;
            topOffset = 16;
            bottomOffset = 16;
        } else if ((data[6] & 0xc0) == 128) {
            tag = -8;
            topOffset = 0;
            bottomOffset = 16;
        } else if ((data[6] & 0xc0) == 0) {
            tag = 127;
            topOffset = 0;
            bottomOffset = 16;
        }
        byte index = (byte) (data[6] & ~0xc0);
        // Removal finds the first entry with the same kind, index and position, then shifts the
        // following entries down by one; if none matches, nothing changes.
        if (!visible) {
            int idx;
            for (idx = 0; idx < spriteCount; idx++) {
                int base = idx * spriteStride;
                if (spriteData[base + 0] != -1 && spriteData[base + 0] == tag && spriteData[base + 1] == index
                        && spriteData[base + 2] == data[10] * 16 && spriteData[base + 3] == data[9] * 16 - topOffset) {
                    spriteCount--;
                    break;
                }
            }
            for (; idx < spriteCount; idx++) {
                int base = idx * spriteStride;
                spriteData[base + 0] = spriteData[base + spriteStride + 0];
                spriteData[base + 1] = spriteData[base + spriteStride + 1];
                spriteData[base + 2] = spriteData[base + spriteStride + 2];
                spriteData[base + 3] = spriteData[base + spriteStride + 3];
                spriteData[base + 4] = spriteData[base + spriteStride + 4];
            }
        } else {
            // Adding appends without checking for an existing entry.
            int base = spriteCount * spriteStride;
            spriteData[base + 0] = (short) tag;
            spriteData[base + 1] = (short) index;
            spriteData[base + 2] = (short) (data[10] * 16);
            spriteData[base + 3] = (short) (data[9] * 16 - topOffset);
            spriteData[base + 4] = (short) (data[9] * 16 + bottomOffset);
            spriteCount++;
        }
        repaintNeeded = true;
    }

    /**
     * New runtime objects belong to the current stage, have no owner or target (-1) and no status
     * bits.
     */
    public final void initObject(byte[] data, byte id, byte type) {
        data[2] = id;
        data[3] = (byte) stageId;
        data[4] = type;
        data[5] = 0;
        data[1] = -1;
        data[0] = -1;
    }

    /**
     * Pushes the object on the stack. Types 4, 13, 3, 19, 20, 12 and 21 start on their first draw;
     * the rest start now and are removed again at once if the start reports nothing left to show.
     */
    public final void showObject(byte[] data) {
        activeObjects.addElement(data);
        if (data[4] != 4 && data[4] != 13 && data[4] != 3 && data[4] != 19 && data[4] != 20 && data[4] != 12 && data[4] != 21) {
            if (startObjectAction(data)) {
                removeObject(data);
            }
        } else {
            data[5] &= ~1;
        }
    }

    public final void removeObject(byte[] data) {
        activeObjects.removeElement(data);
    }

    public final void clearCollisionFlags() {
        for (short i = 0; i < collisionCount; i++) {
            collisionBoxes[i][1] &= ~1;
        }
    }

    /**
     * Reads one map's description from the bundled resources: collision boxes, map bounds and
     * backdrop, entry points, events, item table, image cuts, enemy types and objects from the
     * first, tiles from the second, then the stage's texts. Any exception shows an alert with its
     * message.
     */
    protected final void loadMap(short map) {
        try {
            mapData = null;
            System.gc();
            InputStream in = getClass().getResourceAsStream("/oje");
            in.read();
            in.read();
            in.read();
            // Header bytes are skipped; two-byte counts are big-endian.
            int totalEntries = in.read() * 256 + in.read();
            collisionCount = 0;
            byte boxStage = 0;
            int remaining = 0;
            // Boxes come in runs sharing a stage byte, each run starting with the stage and its
            // length. A box is left, top, a size byte (width high nibble, height low nibble) and
            // its linked ids; right and bottom are stored inclusive as left + width and top +
            // height.
            for (int idx = 0; idx < totalEntries; idx++) {
                if (remaining == 0) {
                    boxStage = (byte) in.read();
                    remaining = in.read();
                }
                remaining--;
                int left = in.read();
                int top = in.read();
                int size = in.read();
                int boxHeight = size & 0xf;
                int boxWidth = size >> 4;
                int linkCount = in.read();
                byte[] box = new byte[linkCount + 7];
                box[0] = boxStage;
                box[1] = 0;
                box[2] = (byte) left;
                box[3] = (byte) top;
                box[4] = (byte) (boxWidth + left);
                box[5] = (byte) (boxHeight + top);
                box[6] = (byte) linkCount;
                for (int z = 0; z < box[6]; z++) {
                    box[6 + z + 1] = (byte) in.read();
                }
                if (box[0] == stageId || (box[0] & 0xf0) == 240) {
                    collisionBoxes[collisionCount++] = box;
                }
            }
            // Map table: six bytes per map (layer, left, top, right, bottom in tiles, backdrop
            // tile); the loader skips to the requested map and then past the rest.
            int mapCount = in.read();
            in.skip(map * 6);
            layerIndex = in.read();
            mapLeft = in.read() * 16;
            mapTop = in.read() * 16;
            mapRight = in.read() * 16;
            mapBottom = in.read() * 16;
            tileFillId = (byte) in.read();
            in.skip((mapCount - 1 - map) * 6);
            // Entry points of four bytes: facing in the top 3 bits and area in the low 5, stage,
            // then tile x and y. The first match wins; with none, the last entry's values remain.
            int entryCount = in.read();
            int entry;
            for (entry = 0; entry < entryCount; entry++) {
                int packed = in.read();
                facing = (short) (packed >> 5);
                int area = packed & 0x1f;
                int stage = in.read();
                spawnX = in.read() * 16;
                spawnY = in.read() * 16;
                if (area == areaId && stage == stageId) {
                    break;
                }
            }
            // The camera starts viewMargin up and left of the spawn, clamped to the map. Example:
            // spawn x 40 gives -24, raised to mapLeft.
            cameraX = (short) (spawnX - viewMargin);
            if (cameraX < mapLeft) {
                cameraX = (short) mapLeft;
            }
            if (cameraX > mapRight - screenWidth + tileWidth) {
                cameraX = (short) (mapRight - screenWidth + tileWidth);
            }
            cameraY = (short) (spawnY - viewMargin);
            if (cameraY < mapTop) {
                cameraY = (short) mapTop;
            }
            if (cameraY > mapBottom - screenHeight + tileHeight) {
                cameraY = (short) (mapBottom - screenHeight + tileHeight);
            }
            in.skip((entryCount - 1 - entry) * 4);
            // Events: a count, then rows each preceded by its length.
            int eventLength = in.read();
            eventTable = new byte[eventLength][];
            for (int idx = 0; idx < eventLength; idx++) {
                int length = in.read();
                eventTable[idx] = new byte[length];
                in.read(eventTable[idx], 0, length);
            }
            int itemLength = in.read();
            itemIds = new short[itemLength];
            itemPrice = new int[itemLength];
            itemStatBytes = new byte[itemLength * 2];
            for (int idx = 0; idx < itemLength; idx++) {
                itemIds[idx] = (short) (in.read() * 256 + in.read());
                // Price is packed as high byte times 1024 plus low byte times 4; bytes 1 and 10
                // give 1064.
                itemPrice[idx] = in.read() * 1024 + in.read() * 4;
                itemStatBytes[idx * 2] = (byte) in.read();
                itemStatBytes[idx * 2 + 1] = (byte) in.read();
            }
            int cutLength = in.read();
            imageCutWidth = new short[cutLength];
            imageCutHeight = new short[cutLength];
            for (int idx = 0; idx < cutLength; idx++) {
                imageCutWidth[idx] = (short) in.read();
                imageCutHeight[idx] = (short) in.read();
            }
            // Enemy types: two-byte name id, one level byte, two-byte portrait key.
            int enemyTypes = in.read();
            portraitIds = new short[enemyTypes];
            enemyLevels = new short[enemyTypes];
            enemyNameIds = new short[enemyTypes];
            for (int idx = 0; idx < enemyTypes; idx++) {
                enemyNameIds[idx] = (short) (in.read() * 256 + in.read());
                // For enemies, enemyLevels % 50 is the level and enemyLevels / 50 the category used
                // by the battle code.
                enemyLevels[idx] = (short) in.read();
                portraitIds[idx] = (short) (in.read() * 256 + in.read());
            }
            spriteCount = 0;
            byte[] iconTypes = {-4, -5, 127, -1};
            // Objects are read inside their own try, so a short resource keeps the objects read so
            // far.
            try {
                int declaredCount = in.read() * 256 + in.read();
                objectCount = 0;
                byte group = 0;
                int groupRemaining = 0;
                int rowRemaining = 0;
                int identifier = 0;
                // Objects are grouped twice: runs sharing a group byte, and runs of consecutive
                // ids starting at a given id.
                for (int idx = 0; idx < declaredCount; idx++) {
                    if (groupRemaining == 0) {
                        group = (byte) in.read();
                        groupRemaining = in.read();
                    }
                    groupRemaining--;
                    if (rowRemaining == 0) {
                        identifier = in.read();
                        rowRemaining = in.read();
                    }
                    rowRemaining--;
                    byte[] entity = new byte[27];
                    entity[2] = (byte) identifier++;
                    entity[3] = group;
                    entity[4] = (byte) in.read();
                    entity[5] = (byte) in.read();
                    // Only objects with bit 2 carry a sprite byte and a tile row and column.
                    if ((entity[5] & 2) != 0) {
                        entity[6] = (byte) in.read();
                        entity[9] = (byte) in.read();
                        entity[10] = (byte) in.read();
                    }
                    entity[0] = -1;
                    entity[1] = -1;
                    // Battle: enemy type, silver, then a packed byte of item count (low 3 bits)
                    // and enemy count minus one (upper 5 bits). All counts come before all slots
                    // and are spread into interleaved (slot, count) pairs from byte 14.
                    if (entity[4] == 3) {
                        entity[11] = (byte) in.read();
                        entity[12] = (byte) in.read();
                        byte packed = (byte) in.read();
                        entity[13] = (byte) (packed & 7);
                        if (entity[3] == stageId || (entity[3] & 0xf0) == 240) {
                            // enemyCounts is indexed by the object's place in objects, and only
                            // kept objects are stored.
                            enemyCounts[objectCount] = (short) (packed >> 3 & 0x1f);
                        }
                        for (int ii = 0; ii < entity[13]; ii++) {
                            entity[13 + ii * 2 + 2] = (byte) in.read();
                        }
                        for (int ii = 0; ii < entity[13]; ii++) {
                            entity[13 + ii * 2 + 1] = (byte) in.read();
                        }
                    }
                    if (entity[4] == 21) {
                        entity[11] = (byte) in.read();
                    }
                    if (entity[4] == 16) {
                        entity[11] = (byte) in.read();
                    }
                    // Dialogue: an icon byte whose top two bits pick the kind from iconTypes and
                    // low six bits the index, then the text id; it starts at one page.
                    if (entity[4] == 2) {
                        entity[15] = 1;
                        int icon = in.read();
                        entity[16] = (byte) in.read();
                        entity[13] = iconTypes[icon >> 6];
                        entity[14] = (byte) (icon & 0x3f);
                    }
                    // Map change: wipe byte, entry point, stage.
                    if (entity[4] == 4) {
                        entity[13] = (byte) in.read();
                        entity[11] = (byte) in.read();
                        entity[12] = (byte) in.read();
                    }
                    if (entity[4] == 5) {
                        entity[11] = (byte) in.read();
                        for (int ii = 0; ii < entity[11]; ii++) {
                            entity[11 + ii * 2 + 2] = (byte) in.read();
                        }
                        for (int ii = 0; ii < entity[11]; ii++) {
                            entity[11 + ii * 2 + 1] = (byte) in.read();
                        }
                    }
                    // Shop: a count and that many item slots from byte 12.
                    if (entity[4] == 15) {
                        entity[11] = (byte) in.read();
                        for (int ii = 0; ii < entity[11]; ii++) {
                            entity[11 + ii + 1] = (byte) in.read();
                        }
                    }
                    if (entity[4] == 17) {
                        entity[11] = (byte) in.read();
                    }
                    // Flag switch: the group bytes of all entries are read first, then the ids.
                    if (entity[4] == 19) {
                        entity[11] = (byte) in.read();
                        for (int ii = 0; ii < (entity[11] & 7); ii++) {
                            entity[12 + ii * 2 + 1] = (byte) in.read();
                        }
                        for (int ii = 0; ii < (entity[11] & 7); ii++) {
                            entity[12 + ii * 2] = (byte) in.read();
                        }
                    }
                    if (entity[3] == stageId || (entity[3] & 0xf0) == 240) {
                        objects[objectCount] = entity;
                        objectCount++;
                    }
                }
            } catch (Exception e) {
            }
            in.close();
            // Objects whose id and group appear in flags are marked with bit 8 so they stay
            // hidden.
            for (int idx = 0; idx < objectCount; idx++) {
                for (int fi = 0; fi < flagCount; fi++) {
                    short id = (short) ((objects[idx][2] & 0xff) + (objects[idx][3] & 0xff) * 256);
                    if (flags[fi] == id) {
                        objects[idx][5] |= 8;
                        break;
                    }
                }
            }
            System.gc();
            // Tile resource: a layer count, a size table, then each layer; offset steps over the
            // table and the layers before this one.
            InputStream mapIn = getClass().getResourceAsStream("/ojm");
            mapIn.read();
            mapIn.read();
            mapIn.read();
            int layerCount = mapIn.read();
            mapIn.read();
            int offset = layerCount * 2;
            for (int idx = 0; idx < layerIndex; idx++) {
                offset += mapIn.read() * 256 + mapIn.read() - 1;
            }
            offset++;
            mapIn.skip(offset);
            int mapCols = mapIn.read();
            int mapRows = mapIn.read();
            mapFlags = mapIn.read() * 65536 + mapIn.read() * 256 + mapIn.read();
            // Layer header: columns, rows, three flag bytes, the layer's fill tile and the
            // walkable tile list.
            byte fillTile = (byte) mapIn.read();
            tileKeys = new byte[mapIn.read()];
            mapIn.read(tileKeys);
            // Walkable ids equal to the layer fill are changed to the map's fill when the map sets
            // one.
            for (int idx = 0; idx < tileKeys.length; idx++) {
                if (tileKeys[idx] == (fillTile & 0x7f) && tileFillId != -1) {
                    tileKeys[idx] = (byte) (tileFillId & 0x7f);
                }
            }
            if (tileFillId == -1) {
                tileFillId = fillTile;
            }
            mapIn.read();
            mapIn.read();
            int flipType = mapIn.read();
            int minY = mapTop / 16;
            int minX = mapLeft / 16;
            int maxY = mapBottom / 16;
            int maxX = mapRight / 16;
            mapWidth = (short) (maxX - minX + 1);
            mapHeight = (short) (maxY - minY + 1);
            mapData = new byte[mapWidth * mapHeight];
            int count;
            int rowWidth;
            // low two bits of flipType select the stored orientation of the map rows
            if ((flipType & 3) != 1 && (flipType & 3) != 2) {
                // Orientations 1 and 2 store the map column by column, so a stored line is then a
                // column.
                count = mapRows;
                rowWidth = mapCols;
            } else {
                count = mapCols;
                rowWidth = mapRows;
            }
            byte[] buffer = new byte[rowWidth];
            for (int line = 0; line < count; line++) {
                mapIn.read(buffer);
                // Bit 2 mirrors: an empty cell (127) in the right half takes the value of the
                // matching cell in the left half.
                if ((flipType & 4) > 0) {
                    for (int i2 = 0; i2 < rowWidth / 2; i2++) {
                        if ((buffer[rowWidth - 1 - i2] & 0xff) == 127) {
                            buffer[rowWidth - 1 - i2] = buffer[i2];
                        }
                    }
                }
                // Only lines and cells inside the map rectangle are copied; orientation 3 reverses
                // each row, 1 reverses each column, and 2 reverses the order of the columns.
                if ((flipType & 3) == 0 && line >= minY && line <= maxY) {
                    for (int col = minX; col <= maxX; col++) {
                        mapData[col - minX + (line - minY) * mapWidth] = buffer[col];
                    }
                }
                if ((flipType & 3) == 3 && line >= minY && line <= maxY) {
                    for (int col = minX; col <= maxX; col++) {
                        mapData[col - minX + (line - minY) * mapWidth] = buffer[rowWidth - 1 - col];
                    }
                }
                if ((flipType & 3) == 1 && line >= minX && line <= maxX) {
                    for (int row = minY; row <= maxY; row++) {
                        mapData[line - minX + (row - minY) * mapWidth] = buffer[rowWidth - 1 - row];
                    }
                }
                if ((flipType & 3) == 2 && count - 1 - line >= minX && count - 1 - line <= maxX) {
                    for (int row = minY; row <= maxY; row++) {
                        mapData[count - 1 - line + (row - minY) * mapWidth] = buffer[row];
                    }
                }
            }
            mapIn.close();
            // Builds the backdrop strip from the fill tile, mirrored when its bit 7 is set.
            if ((tileFillId & 0x7f) < tiles.length) {
                Image tile = tiles[tileFillId & 0x7f];
                int flip = tileFillId & 0x80;
                tileBuffer = Image.createImage(getWidth() + tileWidth, tileHeight);
                Graphics backdrop = tileBuffer.getGraphics();
                for (int div = 0; div <= screenWidth / tileWidth; div++) {
                    if (flip != 0) {
                        backdrop.drawRegion(tile, 0, 0, tile.getWidth(), tile.getHeight(), Sprite.TRANS_MIRROR, div * tileWidth, 0, 20);
                    } else {
                        backdrop.drawImage(tile, div * tileWidth, 0, 20);
                    }
                }
            }
            System.gc();
            loadMessages();
            System.gc();
        } catch (Exception e) {
            Display.getDisplay(GameMidlet.instance).setCurrent(new Alert(e.toString(), e.getMessage(), null, AlertType.ALARM));
        }
        // Player sprite size and hitbox are set even when loading failed.
        spriteW = 22;
        spriteH = 38;
        hitboxX = 2;
        hitboxY = 24;
        hitboxW = 12;
        hitboxH = 8;
        moveStep = 8;
    }

    /**
     * Loads the texts of the current stage. Layout: a count, a stage byte per text, a length in
     * characters per text, then blocks of (start index, count) each followed by its texts'
     * characters as two bytes. Texts of other stages are cleared unless their stage byte marks
     * them global; global texts are left unchanged.
     */
    public final void loadMessages() {
        byte[] packedChars = new byte[514];
        byte[] utf8 = new byte[1000];
        try {
            InputStream in = getClass().getResourceAsStream("/ojd");
            in.read();
            in.read();
            in.read();
            int total = in.read() * 256 + in.read();
            byte[] stageList = new byte[total];
            byte[] stringLengths = new byte[total];
            in.read(stageList);
            in.read(stringLengths);
            int blockCount;
            for (int pos = 0; pos < total; pos += blockCount) {
                int startIndex = in.read() * 256 + in.read();
                blockCount = in.read();
                for (int j = 0; j < blockCount; j++) {
                    int actual = 0;
                    in.read(packedChars, 0, (stringLengths[pos + j] & 0xff) * 2);
                    if ((stageList[pos + j] & 0xff) == stageId) {
                        // each character is two XOR-masked bytes, re-encoded here as UTF-8
                        for (short sh = 0; sh < (stringLengths[pos + j] & 0xff); sh++) {
                            packedChars[sh * 2] ^= 0x80;
                            packedChars[sh * 2 + 1] ^= 0x80;
                            // A character with a zero high byte becomes one UTF-8 byte; any other
                            // becomes the three-byte UTF-8 form of the 16-bit value.
                            if (packedChars[sh * 2 + 1] == 0) {
                                utf8[actual++] = packedChars[sh * 2];
                            } else {
                                utf8[actual++] = (byte) (0xe0 | packedChars[sh * 2 + 1] >> 4 & 0xf);
                                utf8[actual++] = (byte) (0x80 | packedChars[sh * 2 + 1] << 2 & 0x3c | packedChars[sh * 2] >> 6 & 3);
                                utf8[actual++] = (byte) (0x80 | packedChars[sh * 2] & 0x3f);
                            }
                        }
                        utf8[actual] = 0;
                        texts[startIndex + j] = new String(utf8, 0, actual, "UTF-8");
                    } else if ((stageList[pos + j] & 0xf0) != 240) {
                        texts[startIndex + j] = null;
                    }
                }
            }
            in.close();
            return;
        } catch (Exception e) {
        }
    }

    /**
     * Cuts the tile sheet into 16 x 16 tiles, row by row; sizes round up, so a 100-pixel-wide
     * sheet gives 7 columns. The sheet itself is released afterwards.
     */
    public static final void loadTiles() {
        tileSheet = GameMidlet.loadPatchedImage(5, 4);
        int cols = (tileSheet.getWidth() + 15) / 16;
        int rows = (tileSheet.getHeight() + 15) / 16;
        tiles = new Image[cols * rows];
        for (int i = 0; i < cols * rows; i++) {
            tiles[i] = Image.createImage(tileSheet, i % cols * tileWidth, i / cols * tileHeight, tileWidth, tileHeight, 0);
        }
        tileSheet = null;
    }

    /**
     * Loads a map and places the player at its spawn; triggerEvents is a separate call for showing
     * the entry's events.
     */
    public final void enterMap(int entryPoint, int stage) {
        loadCount++;
        startPoint = entryPoint;
        stageIndex = stage;
        stageId = (short) stage;
        areaId = (short) entryPoint;
        loadMap((short) stage);
        refreshObjects();
        playerX = (short) spawnX;
        playerY = (short) spawnY;
    }

    /**
     * Walkable when the point lies in the map and its tile, with an empty byte -1 read as the
     * backdrop, is in tileKeys. Example: 37 pixels right of mapLeft falls in column 2.
     */
    public final boolean isWalkable(int x, int y) {
        if (x >= mapLeft && x < mapRight + tileWidth && y >= mapTop && y < mapBottom + tileHeight) {
            byte type = mapData[mapWidth * ((y - mapTop) / tileHeight) + (x - mapLeft) / tileWidth];
            if (type == -1) {
                type = tileFillId;
            }
            for (short i = 0; i < tileKeys.length; i++) {
                if ((type & 0x7f) == tileKeys[i]) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Draws one depth pass: front false draws entries whose bottom edge is at or above val, true
     * draws the rest. Entries wholly outside the view are skipped.
     */
    public final void drawSprites(Graphics g, int val, boolean front) {
        for (int i = 0; i < spriteCount; i++) {
            int idx = i * spriteStride;
            if (front ^ spriteData[idx + 4] > val) {
                continue;
            }
            String label = "";
            int w = 16;
            int h = 16;
            short tag = spriteData[idx + 0];
            if (tag == -4 || tag == -7) {
                w = 21;
                h = 35;
            }
            // Kind -11 is a text label; indexes below 10 draw nothing, others draw that text.
            if (tag == -11) {
                if (spriteData[idx + 1] < 10) {
                    label = "";
                } else {
                    label = texts[spriteData[idx + 1]];
                    w = MenuCanvas.menuFont.stringWidth(label);
                    h = MenuCanvas.menuFont.getHeight();
                }
            }
            if (spriteData[idx + 2] <= cameraX - w || spriteData[idx + 2] >= cameraX + screenWidth
                    || spriteData[idx + 3] <= cameraY - h || spriteData[idx + 3] >= cameraY + screenHeight) {
                continue;
            }
            if (tag == -11) {
                if (spriteData[idx + 1] >= 10) {
                    g.setFont(MenuCanvas.menuFont);
                    drawOutlinedText(g, label, spriteData[idx + 2] - cameraX, spriteData[idx + 3] - cameraY);
                }
            } else {
                Image image = getTileImage(tag, spriteData[idx + 1]);
                int xOff = 0;
                short yOff = (short) getSpriteOffsetY(tag, spriteData[idx + 1]);
                g.setClip(spriteData[idx + 2] - cameraX, spriteData[idx + 3] - cameraY, w, h);
                if (null != image) {
                    if (tag == -8) {
                        g.drawRegion(image, 0, 0, w, image.getHeight(), Sprite.TRANS_MIRROR, spriteData[idx + 2] - cameraX - xOff,
                                spriteData[idx + 3] - cameraY + yOff, 20);
                    } else {
                        g.drawImage(image, spriteData[idx + 2] - cameraX - xOff, spriteData[idx + 3] - cameraY + yOff, 20);
                    }
                }
                g.setClip(0, 0, screenWidth, screenHeight);
            }
        }
    }

    /**
     * Moves the camera a pixel at a time until the box is viewMargin inside the view or the map
     * edge is reached. Example: a 240-pixel view and width 22 keep x minus the camera at most 240
     * - 64 - 22 = 154.
     */
    public final boolean scrollCamera(int x, int y, int w, int h) {
        boolean moved = false;
        short initialX;
        int newX = initialX = cameraX;
        short initialY;
        int newY = initialY = cameraY;
        for (; x - newX < viewMargin && newX > mapLeft; newX--) {
            moved = true;
        }
        for (; x - newX > screenWidth - viewMargin - w && newX < mapRight - screenWidth + tileWidth; newX++) {
            moved = true;
        }
        for (; y - newY < viewMargin && newY > mapTop; newY--) {
            moved = true;
        }
        for (; y - newY > screenHeight - viewMargin - h && newY < mapBottom - screenHeight + tileHeight; newY++) {
            moved = true;
        }
        cameraX += newX - initialX;
        cameraY += newY - initialY;
        if (moved) {
            repaintNeeded = true;
        }
        return moved;
    }

    /**
     * Sets up a new party at its level's stats: starting weapon and armour, no treasure or mount,
     * 800 silver, stocked consumables and skills 0 and 2. At level 1 the formulas give attack 28,
     * defense 18, HP 93 and MP 50.
     */
    public final void initPlayerStats() {
        equipment[0][0] = 1;
        equipment[0][1] = 4;
        equipment[0][2] = -1;
        equipment[0][3] = -1;
        attack = (short) ((184 * level[0] * level[0] + 4079 * level[0] + 24288) / 1000);
        defense = (short) ((-57 * level[0] * level[0] + 6501 * level[0] + 11680) / 1000);
        armorDefense[0] = 8;
        weaponAttack[0] = 8;
        expGained[0] = 0;
        // Ally 0 starts 95 short of its first level; a single gain of 92 reaches 0, since each
        // gain adds 3 more.
        expBar[0] = -95;
        expBar[1] = 0;
        expGained[1] = 0;
        for (int i = 0; i < 2; i++) {
            unitSlots[i] = i;
            maxHp[i] = curHp[i] = (-112 * level[i] * level[i] * level[i] + 2520 * level[i] * level[i] + 11979 * level[i] + 79141) / 1000;
            maxMp[i] = curMp[i] = (15 * level[i] * level[i] * level[i] + -904 * level[i] * level[i] + 31475 * level[i] + 19882) / 1000;
        }
        for (int i = 0; i < 50; i++) {
            inventory[i] = 0;
        }
        gold = 800;
        inventory[8] = 5;
        inventory[9] = 5;
        inventory[10] = 1;
        inventory[11] = 1;
        skillCount[0] = 0;
        skillList[0][skillCount[0]++] = modeSingle;
        skillList[0][skillCount[0]++] = modeItem;
    }

    /**
     * Moves one step of moveStep pixels in the key's direction and returns 2 when the frame may go
     * on (non-move keys included), or 0 when a trigger stopped the step.
     */
    public final byte moveByKey(int key) {
        if (GameMidlet.mapSoftKey(key) != 0) {
            return 2;
        }
        int gameAction = getGameAction(key);
        short newX = playerX;
        short newY = playerY;
        if (Canvas.UP == gameAction) {
            facing = 3;
            newY -= moveStep;
            walkFrame = (short) (1 - walkFrame);
        } else if (Canvas.DOWN == gameAction) {
            facing = 0;
            newY += moveStep;
            walkFrame = (short) (1 - walkFrame);
        } else if (Canvas.LEFT == gameAction) {
            facing = 1;
            newX -= moveStep;
            walkFrame = (short) (1 - walkFrame);
        } else {
            if (Canvas.RIGHT != gameAction) {
                return 2;
            }
            facing = 2;
            newX += moveStep;
            walkFrame = (short) (1 - walkFrame);
        }
        byte result = 0;
        // A trigger box on the way stops the move and shows its objects instead.
        if (!isPlayerBlocked(facing, newX, newY)) {
            result |= 2;
            if (movePlayer(newX, newY, key)) {
                stepCount++;
                // Every 30 steps the boxes re-arm and ally 0 regains 3 HP and 2 MP, up to its
                // maxima.
                if (stepCount >= 30) {
                    clearCollisionFlags();
                    stepCount = 0;
                    curHp[0] += 3;
                    if (curHp[0] > maxHp[0]) {
                        curHp[0] = maxHp[0];
                    }
                    curMp[0] += 2;
                    if (curMp[0] > maxMp[0]) {
                        curMp[0] = maxMp[0];
                    }
                }
            }
            // The map layer is redrawn whether or not the camera moved.
            if (!scrollCamera(playerX, playerY, spriteW, spriteH)) {
                repaintNeeded = true;
            }
        } else {
            repaintNeeded = true;
        }
        return result;
    }

    protected final boolean isPlayerBlocked(int direction, int x, int y) {
        if (isBlockedAt(direction, (short) (x + hitboxX), (short) (y + hitboxY), hitboxW, hitboxH)) {
            return true;
        }
        return false;
    }

    /**
     * The sheet holds frames side by side 22 pixels apart; the column comes from the facing
     * shifted by one, times two, plus the walk frame. Example: facing down with walk frame 1
     * shifts the sheet 66 pixels left.
     */
    public final void drawPlayer(Graphics g) {
        int dir = facing;
        Image image = getTileImage(-5, facing * 2 + walkFrame);
        if (++dir > 3) {
            dir = 0;
        }
        int xOffset = -(dir * 2 + walkFrame) % 8 * 22;
        int yOffset = getSpriteOffsetY(-5, facing * 2 + walkFrame);
        int x = playerX - cameraX - 3;
        int y = playerY - cameraY - 4;
        g.setClip(x, y, spriteW, spriteH);
        g.drawImage(image, x + xOffset, y + yOffset, 20);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Tests the two leading corners of the hitbox. Returns true when the position changed, or when
     * slideMode is off and a corner is blocked.
     */
    public final boolean movePlayer(short x, short y, int key) {
        int left = x + hitboxX;
        int top = y + hitboxY;
        int x1;
        int y1;
        int x2;
        int y2;
        short stepX;
        short stepY;
        int direction;
        // Left and right test the hitbox's leading vertical edge, up and down its leading
        // horizontal edge; stepX, stepY and direction name the sideways slide used when blocked.
        if (x - playerX < 0) {
            x1 = left;
            y1 = top;
            x2 = x1;
            y2 = y1 + hitboxH - 1;
            stepX = 0;
            stepY = moveStep;
            direction = 0;
        } else if (y - playerY < 0) {
            x1 = left;
            y1 = top;
            x2 = x1 + hitboxW - 1;
            y2 = y1;
            stepY = 0;
            stepX = moveStep;
            direction = 2;
        } else if (x - playerX > 0) {
            x1 = left + hitboxW - 1;
            y1 = top;
            x2 = x1;
            y2 = y1 + hitboxH - 1;
            stepX = 0;
            stepY = moveStep;
            direction = 0;
        } else {
            if (y - playerY <= 0) {
                return false;
            }
            x1 = left;
            y1 = top + hitboxH - 1;
            x2 = x1 + hitboxW - 1;
            y2 = y1;
            stepY = 0;
            stepX = moveStep;
            direction = 2;
        }
        boolean firstWalkable = isWalkable(x1, y1);
        boolean secondWalkable = isWalkable(x2, y2);
        if (false == firstWalkable || false == secondWalkable) {
            if (!slideMode) {
                return true;
            }
            // slide sideways around the obstacle, alternating direction on each failure
            int tx = stepX;
            int ty = stepY;
            // After a failed slide the next try goes the other way, with the facing turned back
            // one step.
            if (turnAround) {
                tx = -stepX;
                ty = -stepY;
                if (--direction < 0) {
                    direction += 4;
                }
            }
            if (!isWalkable(playerX + hitboxX + (stepX == 0 ? 0 : stepX - 1) + tx, playerY + hitboxY + (stepY == 0 ? 0 : stepY - 1) + ty)
                    || !isWalkable(playerX + hitboxX + tx, playerY + hitboxY + ty)
                    || isPlayerBlocked(direction, playerX + tx, playerY + ty)) {
                turnAround = !turnAround;
                return true;
            }
            x = (short) (playerX + tx);
            y = (short) (playerY + ty);
            facing = (short) direction;
        }
        boolean moved = false;
        // The new position is kept only if the whole sprite stays inside the map.
        if (x >= mapLeft && x + spriteW <= mapLeft + mapWidth * tileWidth && x != playerX) {
            moved = true;
            playerX = x;
        }
        if (y >= mapTop && y + spriteH <= mapTop + mapHeight * tileHeight && y != playerY) {
            moved = true;
            playerY = y;
        }
        return moved;
    }

    /**
     * Returns enemy starting HP: the player HP curve at level enemyLevels % 50, times 2.1. Example:
     * level 3 gives 281.
     */
    public final int getEnemyHp(short id) {
        int k = enemyLevels[id] % 50;
        return (-112 * k * k * k + 2520 * k * k + 11979 * k + 79141) / 1000 * 210 / 100;
    }

    /**
     * Player damage to enemies. Example: attack 28, weaponAttack 8, equal levels gives 64 + 24 = 88, so
     * modeSingle deals 88 × 1.5 + 100 / alive. Skill modes need at least one living enemy, since
     * they divide by alive.
     */
    public final int calcDamage(short enemyType, short mode) {
        int enemyLevel = enemyLevels[enemyType] % 50;
        int diff = level[0] - enemyLevel;
        // Each level above the enemy adds 12 percent of the attack part, and each level below
        // takes it away.
        int base = attack * 230 / 100 + weaponAttack[0] * 300 / 100 + attack * 230 / 100 * diff * 12 / 100;
        int raw = base;
        int damage = base + base * random.nextInt() % 2 / 100;
        int alive = 0;
        for (int e = 0; e < enemyCounts[battleFormation - enemyOffset] + 1; e++) {
            if (enemyHp[e] > 0) {
                alive++;
            }
        }
        // Mode bonuses are split by the number of living enemies, so 100 / 2 adds 50 with two
        // left.
        if (mode == modeSingle) {
            int bonus = 100 / alive;
            damage = raw * 150 / 100 + bonus;
        } else if (mode == modeSkill) {
            damage = raw * 2 + 200 / alive;
        } else if (mode == modeMagic) {
            int bonus = 300 / alive;
            damage = raw * 250 / 100 + bonus;
        }
        // Categories 3 and 4 take two thirds of the damage.
        if (enemyLevels[enemyType] / 50 == 3 || enemyLevels[enemyType] / 50 == 4) {
            damage = damage * 66 / 100;
        }
        // The treasure bonus adds a percentage for skill modes 0..3 only, not for the plain attack (99).
        if (mode <= modeMagic) {
            damage += damage * treasureBonus[currentUnit] / 100;
        }
        if (damage < 0) {
            damage = 0;
        }
        return damage;
    }

    /**
     * Enemy damage to allies. Example: level 1 (curve 93), defense 18, armorDefense 8, equal levels
     * gives 15 - 3 - 2 = 10, then ×70% = 7.
     */
    public final int calcEnemyDamage(short enemyType, short mode, int target) {
        int diff = enemyLevels[enemyType] % 50 - level[0];
        int hpValue = (-112 * level[0] * level[0] * level[0] + 2520 * level[0] * level[0] + 11979 * level[0] + 79141) / 1000;
        int base;
        // An enemy below the player's level loses a tenth of a sixth of the HP curve per level;
        // one above gains a tenth of half of it per level.
        if (diff < 0) {
            base = hpValue / 6 - defense / 6 - armorDefense[0] / 3 + hpValue / 6 * diff * 10 / 100;
        } else {
            base = hpValue / 6 - defense / 6 - armorDefense[0] / 3 + hpValue / 2 * diff * 10 / 100;
        }
        int damage = base + base * random.nextInt() % 2 / 100;
        // Category 1 enemies hit 66 percent harder.
        if (enemyLevels[enemyType] / 50 == 1) {
            damage = damage * 166 / 100;
        }
        if (damage < 0) {
            damage = 0;
        }
        return damage * 70 / 100;
    }

    /**
     * MP cost per skill id; the plain attack (99) costs nothing.
     */
    public final short getSkillCost(int unit, short skill) {
        if (skill == modeSingle) {
            return 32;
        }
        if (skill == modeSkill) {
            return 86;
        }
        if (skill == modeMagic) {
            return 131;
        }
        if (skill == modeItem) {
            return 24;
        }
        return 0;
    }

    /**
     * Experience reward. Example: level 1 gives 95 / 19 = 5. Enemies above the player's level add a
     * bonus, and the total is multiplied by formation size, so 2 enemies give 10.
     */
    public final int calcExp(short enemyType) {
        short m = (short) (enemyLevels[enemyType] % 50);
        int value = (13029 * m * m + -4381 * m + 86745) / 1000
                / (18 + (47 * m * m + 618 * m + 163) * 125 / 100 / 1000);
        int randomized = value + value * random.nextInt() % 2 / 100;
        int bonus = 0;
        // Each level the enemy stands more than one above the player adds a growing bonus.
        for (int index = 1; index < m - level[0]; index++) {
            bonus += randomized * index * (5 + index) / 100 + 1;
        }
        int total = randomized + bonus;
        return total + total * enemyCounts[battleFormation - enemyOffset];
    }

    /**
     * Adds experience and at most one level per call, up to level 15. Progress grows by amount +
     * 3; on reaching 0 it is set back by the requirement of the level being reached, (13029 n² -
     * 4381 n + 86745) / 1000, which is 95 for level 1 and 130 for level 2. If it still exceeds
     * that requirement it is set to 1, so the next gain levels again.
     */
    public final String gainExp(int amount, int unit) {
        expGained[unit] += amount;
        expBar[unit] += amount + 3;
        String result = "获得" + amount + "点经验";
        int next = level[unit] + 1;
        int nextLevelExp = (13029 * next * next + -4381 * next + 86745) / 1000;
        int targetLevel = level[unit] + 1;
        if (expBar[unit] >= 0 && targetLevel < 16) {
            expBar[unit] -= nextLevelExp;
            if (expBar[unit] >= nextLevelExp) {
                expBar[unit] = 1;
            }
            applyLevel(targetLevel, unit);
            curHp[unit] = maxHp[unit];
            curMp[unit] = maxMp[unit];
            result = result + "。" + unitNames[unit] + "升为" + (targetLevel + MenuCanvas.levelOffset) + "级";
            for (int r = 0; r < skillLevels.length; r++) {
                short learnLevel = skillLevels[r];
                // Skills whose learn level lies in the range just crossed are added to the list
                // and named in the message.
                if (learnLevel > level[unit] && learnLevel <= targetLevel) {
                    skillList[unit][skillCount[unit]] = (short) r;
                    skillCount[unit]++;
                    result = result + "，学会" + splitLine(texts[skillTextIds[r]], 1);
                }
            }
            level[unit] = targetLevel;
            return result;
        }
        return result;
    }

    /**
     * HP and MP come from cubic curves; a mount 14, 15 or 16 in ally 0's slot raises max HP by 10,
     * 20 or 50 percent. Example: level 2 gives HP 112, or 168 with mount 16. Current HP is cut to
     * the new maximum.
     */
    public final void applyLevel(int lvl, int unit) {
        int hp = (-112 * lvl * lvl * lvl + 2520 * lvl * lvl + 11979 * lvl + 79141) / 1000;
        int mp = (15 * lvl * lvl * lvl + -904 * lvl * lvl + 31475 * lvl + 19882) / 1000;
        if (equipment[0][3] == 14) {
            maxHp[unit] = hp * 10 / 100 + hp;
        } else if (equipment[0][3] == 15) {
            maxHp[unit] = hp * 20 / 100 + hp;
        } else if (equipment[0][3] == 16) {
            maxHp[unit] = hp * 50 / 100 + hp;
        } else {
            maxHp[unit] = hp;
        }
        maxMp[unit] = mp;
        if (curHp[unit] > maxHp[unit]) {
            curHp[unit] = maxHp[unit];
        }
        attack = (short) ((184 * lvl * lvl + 4079 * lvl + 24288) / 1000);
        defense = (short) ((-57 * lvl * lvl + 6501 * lvl + 11680) / 1000);
    }

    public final short useItem(short id, int unit) {
        if (inventory[id] <= 0) {
            return -1;
        }
        // b1 bit 7 means a flat change of (b1 & 0x1F) * 256 + b2 to the stat in bits 5-6: current
        // HP, current MP, max HP, max MP. Otherwise bits 2-3 name the ally allowed (3 for either),
        // and bit 4 selects a percentage of max HP or MP; without it the item is equipment.
        int b1 = itemStatBytes[id * 2] & 0xff;
        int b2 = itemStatBytes[id * 2 + 1] & 0xff;
        int[][] statTable = {curHp, curMp, maxHp, maxMp, weaponAttack, armorDefense, treasureBonus};
        int statIndex = (b1 & 0x60) >> 5;
        int result;
        // Example: b1 0x80 with b2 50 adds 50 to current HP.
        if ((b1 & 0x80) != 0) {
            result = (b1 & 0x1f) * 256 + b2;
            statTable[statIndex][unit] += result;
        } else {
            int slotPref = (b1 & 0xc) >> 2;
            if (slotPref != 3 && slotPref != unit) {
                return -2;
            }
            // Example: b1 0x1C with b2 30 restores 30 percent of max HP, which is 30 for a maximum
            // of 100.
            if ((b1 & 0x10) != 0) {
                result = statTable[statIndex % 2 + 2][unit] * b2 / 100;
                statTable[statIndex][unit] += result;
            } else {
                // Items 14 to 16 are mounts: the old mount returns to the inventory, max HP is
                // recomputed, and flag 91 of group 4 is set.
                if (id > 13 && id < 17) {
                    if (equipment[unit][3] >= 0) {
                        inventory[equipment[unit][3]]++;
                    }
                    equipment[unit][3] = id;
                    applyLevel(level[unit], unit);
                    byte[] obj = findObjectById((byte) 91);
                    if (null == obj || obj[3] != 4) {
                        obj = new byte[27];
                        obj[3] = 4;
                        obj[2] = 91;
                        obj[5] = 0;
                    }
                    setFlagObject(obj);
                } else {
                    // Other equipment goes into slot statIndex, returning the old item, and its
                    // bonus b2 is then written to weaponAttack, armorDefense or treasureBonus.
                    if (equipment[unit][statIndex] >= 0) {
                        inventory[equipment[unit][statIndex]]++;
                    }
                    equipment[unit][statIndex] = id;
                }
                statIndex += 4;
                result = b2;
                statTable[statIndex][unit] = b2;
            }
        }
        inventory[id]--;
        // Current HP and MP never stay above their maxima.
        if (statTable[0][unit] > statTable[2][unit]) {
            statTable[0][unit] = statTable[2][unit];
        }
        if (statTable[1][unit] > statTable[3][unit]) {
            statTable[1][unit] = statTable[3][unit];
        }
        // Returns the amount for current HP (with bit 0x8000) or current MP, -1 for any other
        // change or an empty slot, and -2 when the item is for the other ally.
        if (statIndex == 0) {
            result |= 0x8000;
        }
        if (statIndex > 1) {
            return -1;
        }
        return (short) result;
    }

    /**
     * Writes one record in a fixed field order that loadGame reads back in the same order; later
     * saves overwrite record 1. Returns false on any failure.
     */
    public final boolean saveGame() {
        try {
            RecordStore rs = RecordStore.openRecordStore("oj", true);
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            DataOutputStream ds = new DataOutputStream(bo);
            ds.writeShort(areaId);
            ds.writeShort(stageId);
            ds.writeShort(cameraX);
            ds.writeShort(cameraY);
            ds.writeByte(MenuCanvas.saveSalt);
            ds.writeShort(MenuCanvas.levelOffset);
            ds.writeByte(unitCount);
            ds.writeShort(playerX);
            ds.writeShort(playerY);
            ds.writeShort(facing);
            ds.writeInt(gold);
            ds.writeInt(attack);
            ds.writeInt(defense);
            for (int j = 0; j < 2; j++) {
                ds.writeInt(maxHp[j]);
                ds.writeInt(curHp[j]);
                ds.writeInt(maxMp[j]);
                ds.writeInt(curMp[j]);
                ds.writeInt(level[j]);
                ds.writeInt(statBonus[j]);
                ds.writeInt(expGained[j]);
                ds.writeInt(expBar[j]);
                for (int m = 0; m < 4; m++) {
                    ds.writeShort(equipment[j][m]);
                }
                ds.writeShort(weaponAttack[j]);
                ds.writeShort(armorDefense[j]);
                ds.writeShort(treasureBonus[j]);
                ds.writeShort(skillCount[j]);
                // Only learned skills are written, so the record length depends on skillCount.
                for (short m = 0; m < skillCount[j]; m++) {
                    ds.writeShort(skillList[j][m]);
                }
            }
            for (int j = 0; j < 50; j++) {
                ds.writeShort(inventory[j]);
            }
            ds.writeShort(flagCount);
            for (short j = 0; j < flagCount; j++) {
                ds.writeShort(flags[j]);
            }
            bo.flush();
            byte[] data = bo.toByteArray();
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }
            bo.close();
            ds.close();
            rs.closeRecordStore();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Restores the first record's fields into this canvas and returns false when there is no
     * record or reading fails. Map data is not reloaded here.
     */
    public final boolean loadGame() {
        try {
            RecordStore rs = RecordStore.openRecordStore("oj", true);
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            if (re.numRecords() == 0) {
                re.destroy();
                rs.closeRecordStore();
                return false;
            }
            byte[] data = re.nextRecord();
            ByteArrayInputStream bi = new ByteArrayInputStream(data);
            DataInputStream ds = new DataInputStream(bi);
            areaId = ds.readShort();
            stageId = ds.readShort();
            stageIndex = stageId;
            cameraX = ds.readShort();
            cameraY = ds.readShort();
            MenuCanvas.saveSalt = ds.readByte();
            MenuCanvas.levelOffset = ds.readShort();
            unitCount = (short) ds.readByte();
            playerX = ds.readShort();
            playerY = ds.readShort();
            facing = ds.readShort();
            gold = ds.readInt();
            attack = (short) ds.readInt();
            defense = (short) ds.readInt();
            for (int j = 0; j < 2; j++) {
                maxHp[j] = ds.readInt();
                curHp[j] = ds.readInt();
                maxMp[j] = ds.readInt();
                curMp[j] = ds.readInt();
                level[j] = ds.readInt();
                statBonus[j] = ds.readInt();
                expGained[j] = ds.readInt();
                expBar[j] = ds.readInt();
                for (int m = 0; m < 4; m++) {
                    equipment[j][m] = ds.readShort();
                }
                weaponAttack[j] = ds.readShort();
                armorDefense[j] = ds.readShort();
                treasureBonus[j] = ds.readShort();
                skillCount[j] = ds.readShort();
                for (int m = 0; m < skillCount[j]; m++) {
                    skillList[j][m] = ds.readShort();
                }
            }
            for (int j = 0; j < 50; j++) {
                inventory[j] = ds.readShort();
            }
            flagCount = ds.readShort();
            for (int j = 0; j < flagCount; j++) {
                flags[j] = ds.readShort();
            }
            bi.close();
            ds.close();
            re.destroy();
            rs.closeRecordStore();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Removes the object's flag and clears its done and flagged bits; its sprite comes back only
     * if a flag was found, and later flags shift down to close the gap.
     */
    public final void clearFlagObject(byte[] obj) {
        obj[5] &= ~8;
        obj[5] &= ~1;
        short id = (short) ((obj[2] & 0xff) + (obj[3] & 0xff) * 256);
        short j;
        for (j = 0; j < flagCount; j++) {
            if (flags[j] == id) {
                flagCount--;
                setObjectVisible(obj, true);
                break;
            }
        }
        for (; j < flagCount; j++) {
            flags[j] = flags[j + 1];
        }
    }

    /**
     * Marks the object done and flagged, records its id plus 256 times its group once, and removes
     * its sprite.
     */
    public final void setFlagObject(byte[] obj) {
        obj[5] |= 8;
        obj[5] |= 1;
        short id = (short) ((obj[2] & 0xff) + (obj[3] & 0xff) * 256);
        short j;
        for (j = 0; j < flagCount && flags[j] != id; j++) {
        }
        if (j == flagCount) {
            flags[flagCount++] = id;
        }
        setObjectVisible(obj, false);
    }

    /**
     * Moves to the next ally still standing, wrapping; at least one must be standing or the loop
     * does not end.
     */
    public final void advanceUnit() {
        do {
            currentUnit++;
            if (currentUnit >= unitCount) {
                currentUnit = 0;
            }
        } while (unitSlots[currentUnit] == -1);
    }

    /**
     * Rows come from the shop's item list, each labelled with the item text and its price; the
     * saved buy cursor is restored and pulled back inside the list if the list is shorter.
     */
    public final void setupBuyMenu(byte[] self, byte[] host) {
        for (byte t = 0; t < host[11]; t++) {
            choices[t] = texts[itemIds[host[11 + t + 1]]] + "   " + itemPrice[host[11 + t + 1]];
            self[11 + t * 2 + 1] = t;
            self[11 + t * 2 + 2] = host[11 + t + 1];
        }
        self[11] = host[11];
        self[1] = host[2];
        cursorIndex = buyCursor;
        scrollOffset = buyScroll;
        if (cursorIndex >= self[11]) {
            cursorIndex = self[11] - 1;
            scrollOffset--;
            if (scrollOffset < 0) {
                scrollOffset = 0;
            }
        }
    }

    /**
     * Lists every stocked inventory slot with its count; the saved sell cursor is restored and
     * clamped the same way.
     */
    public final void setupSellMenu(byte[] self, byte[] host) {
        message = "没有可卖物品";
        byte count = 0;
        for (byte t = 0; t < 50; t++) {
            if (inventory[t] > 0) {
                choices[count] = texts[itemIds[t]] + " " + inventory[t] + " 个";
                self[11 + count * 2 + 1] = count;
                self[11 + count * 2 + 2] = t;
                count++;
            }
        }
        self[11] = count;
        self[1] = host[2];
        cursorIndex = sellCursor;
        scrollOffset = sellScroll;
        if (cursorIndex >= self[11]) {
            cursorIndex = self[11] - 1;
            scrollOffset--;
            if (scrollOffset < 0) {
                scrollOffset = 0;
            }
        }
    }

    /**
     * After an ally's attack: if every standing ally has acted, the enemy phase starts with enemy
     * 0 in state 5; otherwise the command menu returns for the next ally.
     */
    public final void selectNextAlive(byte[] obj) {
        int j;
        for (j = 0; j < unitCount && (unitSlots[j] == -1 || (unitFlags[j] & 1) != 0); j++) {
        }
        if (j == unitCount) {
            selectedIndex = 0;
            enemyTurns = 0;
            enemyPhase = true;
            obj[7] = 5;
        } else {
            obj[7] = 1;
            advanceUnit();
        }
    }

    /**
     * Counts allies whose slot is not -1.
     */
    public final int getUnitCountAlive() {
        int count = 0;
        for (int k = 0; k < unitCount; k++) {
            if (unitSlots[k] != -1) {
                count++;
            }
        }
        return count;
    }

    /**
     * Heals up to the missing HP: maxHp 100 and curHp 60 with 68 heal 40. The amount is kept in
     * actionEffect with bit 0x8000 for the effect display.
     */
    public final void healActionUnit(int amount) {
        actionEffect = (short) amount;
        if (actionEffect > maxHp[actionUnit] - curHp[actionUnit]) {
            actionEffect = (short) (maxHp[actionUnit] - curHp[actionUnit]);
        }
        curHp[actionUnit] += actionEffect;
        actionEffect |= 0x8000;
    }

    /**
     * Every row matching area and stage shows its listed objects, skipping those already marked
     * with bit 8; each listed id must exist, since its bytes are read.
     */
    public final void triggerEvents(int area, int stage) {
        for (int k = 0; k < eventTable.length; k++) {
            if (area == (eventTable[k][0] & 0xff) && stage == (eventTable[k][1] & 0xff)) {
                for (int n = 0; n < eventTable[k].length - 2; n++) {
                    byte[] obj = findObjectById(eventTable[k][2 + n]);
                    if ((obj[5] & 8) == 0) {
                        showObject(obj);
                    }
                }
            }
        }
    }

    /**
     * Draws the stage name in a framed tag at the top left, only while no object is showing;
     * stageIndex must lie within the 16 names.
     */
    public final void drawMapName(Graphics g) {
        if (hasObjects()) {
            return;
        }
        String[] names = {"侯府后园", "西亭后园", "西亭前园", "府尉司", "荆州城", "荆州北郊", "军营入口", "军营", "客栈",
                "万马迷宫1", "万马迷宫2", "万马迷宫3", "万马堂", "校军场", "月宫幻境", "杂货店"};
        int textWidth = MenuCanvas.menuFont.stringWidth(names[stageIndex]);
        g.setColor(5376513);
        g.fillRect(0, 0, textWidth + 4, MenuCanvas.menuFont.getHeight() + 2);
        g.setColor(16172083);
        g.drawRect(0, 0, textWidth + 4, MenuCanvas.menuFont.getHeight() + 2);
        g.setColor(16777215);
        g.setFont(MenuCanvas.menuFont);
        g.drawString(names[stageIndex], 2, 2, 20);
    }

    /**
     * fill is the filled length in pixels; the bar is two coloured lines inside a white frame.
     */
    protected final void drawHpBar(Graphics g, int x, int y, int fill, int width, int topColor, int bottomColor) {
        g.setColor(12976128);
        g.fillRect(x, y, width, 2);
        g.setColor(topColor);
        g.drawLine(x, y + 1, x + fill, y + 1);
        g.setColor(bottomColor);
        g.drawLine(x, y + 2, x + fill, y + 2);
        g.setColor(16777215);
        g.drawRect(x, y, width, 3);
    }

    /**
     * Top and bottom border strips, 9 pixels high, cut from backgroundImage.
     */
    public static final void drawTiledBackground(Graphics g, Canvas canvas) {
        for (int i = 0; i < canvas.getWidth() / 16 + 1; i++) {
            g.setClip(i * 16, 0, 16, 9);
            g.drawImage(MenuCanvas.backgroundImage, i * 16 - 48, -48, 20);
            g.setClip(i * 16, canvas.getHeight() - 8, 16, 9);
            g.drawImage(MenuCanvas.backgroundImage, i * 16 - 48, canvas.getHeight() - 7 - 48, 20);
            g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
        }
    }

    /**
     * The on-screen d-pad shows only on the bare map or over a list menu.
     */
    boolean isDpadShown() {
        byte type = getTopObjectType();
        if (type != 8 && type != -1) {
            return false;
        }
        return true;
    }

    /**
     * Tapping an enemy while picking a target selects it and confirms; higher indexes are tested
     * first because they are drawn later and cover the others.
     */
    public boolean handleBattlePointer(int px, int py) {
        if (getTopObjectType() != 3) {
            return false;
        }
        byte[] obj = getTopObject();
        if (pickingTarget) {
            for (int index = enemyCounts[battleFormation - enemyOffset]; index >= 0; index--) {
                short width = imageCutWidth[portraitKey >> 10];
                int height = 36;
                int baseX = panelX + 30 - index * 10;
                int baseY = panelY + rowHeight + index * 12;
                if (enemyHp[index] > 0 && px > baseX && px < baseX + width && py > baseY && py < baseY + height) {
                    selectedIndex = (short) index;
                    applyKeyToObject(obj, -5);
                    return true;
                }
            }
            return false;
        }
        if (obj[7] == 1) {
            int cx = getWidth() - 57;
            int cy = panelY + panelHeight;
            int radius = 16;
            int[] dx = {0, -100, 0, 100};
            int[] dy = {-100, 0, 100, 0};
            for (int k = 0; k < rowCount; k++) {
                int x = radius * dx[k] / 100 + cx;
                int y = cy + radius * dy[k] / 100;
                if (px > x - 8 && px < x + 8 && py > y - 8 && py < y + 8) {
                    // Tapping wheel slot k picks the option k steps past the current one. It sends
                    // confirm, then restores menuSel[currentUnit].
                    short sel = menuSel[currentUnit];
                    for (int n = 0; n < k; n++) {
                        sel++;
                        if (sel >= rowCount) {
                            sel = 0;
                        }
                    }
                    short oldSel = menuSel[currentUnit];
                    menuSel[currentUnit] = sel;
                    applyKeyToObject(obj, -5);
                    menuSel[currentUnit] = oldSel;
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * A tap inside the dialogue box (type 2) sends -6.
     */
    boolean handleDialoguePointer(int px, int py) {
        if (getTopObjectType() != 2) {
            return false;
        }
        if (px > 4 && px < 4 + menuBoxWidth && py > menuBoxY && py < menuBoxY + menuBoxHeight) {
            keyPressed(-6);
            return true;
        }
        return false;
    }

    /**
     * Rows are 22 pixels apart from y 14 on the right side; a tap picks the row and sends confirm.
     */
    boolean handleStatusPointer(int px, int py) {
        if (getTopObjectType() != 11) {
            return false;
        }
        byte[] obj = getTopObject();
        int rowSpacing = 22;
        int sepX = 100;
        for (int row = 0; row < 5; row++) {
            int left = sepX + 4;
            int top = 16 + row * rowSpacing - 2;
            if (px > left && px < getWidth() - 2 && py > top && py < top + rowSpacing) {
                obj[7] = (byte) row;
                keyPressed(-5);
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the same row geometry as the list drawing, limited to the left half of the screen; a
     * tap selects the row and confirms.
     */
    boolean handleItemPointer(int px, int py) {
        if (getTopObjectType() != 8) {
            return false;
        }
        byte[] obj = getTopObject();
        for (int row = scrollOffset; row < scrollOffset + visibleRowsMax && row < obj[11]; row++) {
            if (px > menuX + itemTextX && px < getWidth() / 2 && py > menuY + headerHeight + (row - scrollOffset) * itemSpacing
                    && py < menuY + headerHeight + (row + 1 - scrollOffset) * itemSpacing) {
                cursorIndex = (short) row;
                applyKeyToObject(obj, -5);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the topmost element that is not null and not marked with bit 8, or null.
     */
    byte[] getTopObject() {
        int size = activeObjects.size();
        if (size <= 0) {
            return null;
        }
        int i;
        for (i = size - 1; i >= 0 && (activeObjects.elementAt(i) == null || (((byte[]) activeObjects.elementAt(i))[5] & 8) != 0); i--) {
        }
        if (i < 0) {
            return null;
        }
        return (byte[]) activeObjects.elementAt(i);
    }

    /**
     * -1 when nothing is on top.
     */
    byte getTopObjectType() {
        byte[] obj = getTopObject();
        if (null == obj) {
            return -1;
        }
        return obj[4];
    }
}
