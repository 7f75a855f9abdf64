/*
 * Loads the packed "/ojp" resource, opens the menu screen and builds the game canvas at start-up.
 * It also offers static helpers that draw and hit-test the on-screen soft keys and direction pad.
 * readPackIndex fills packData with the palette patches, and loadPackData fills imageData with
 * image bytes. loadImage and loadPatchedImage then decode entries from those arrays, so both
 * readers must run before any decoding. The loading and started flags, key positions and resource
 * arrays are static state shared with the menu and game canvases.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

// 游戏入口
// 负责加载游戏第一个界面
public class GameMidlet extends MIDlet {

    /**
     * Set by the constructor so other classes can reach the running MIDlet.
     */
    static GameMidlet instance = null;

    // Your game canvas
    RpgCanvas world;
    // 菜单中显示的文本
    static String introText;
    static String helpText;
    static String aboutText;

    // 图像数组
    static Image[] images = new Image[4];

    // Screen display
    private Display display;

    // 是否正在启动
    public static boolean loading = true;

    /**
     * Indexed by pack entry number minus the patch count, so slot 0 is the first entry after the
     * patches.
     */
    static byte[][] imageData = null;
    /**
     * Each patch holds a two-byte big-endian insert offset followed by the bytes to splice into an
     * image.
     */
    static byte[][] packData;

    // 是否已经启动完毕
    static boolean started = false;

    // 软键区域位置
    static int leftKeyX = 0;
    /**
     * Both soft-key boxes are 39 by 19 pixels; the hit tests below measure from these corners.
     */
    static int leftKeyY = 220;
    static int rightKeyX = 200;
    static int rightKeyY = 220;

    public static void drawLeftSoftKey(Graphics g, String label) {
        g.setColor(0xc0c0c0);
        g.fillRect(leftKeyX, leftKeyY, 39, 19);
        g.setColor(0x000000);
        g.drawRect(leftKeyX, leftKeyY, 39, 19);
        g.drawString(label, leftKeyX + 3, leftKeyY + 3, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawRightSoftKey(Graphics g, String label) {
        g.setColor(0xc0c0c0);
        g.fillRect(rightKeyX, rightKeyY, 39, 19);
        g.setColor(0x000000);
        g.drawRect(rightKeyX, rightKeyY, 39, 19);
        g.drawString(label, rightKeyX + 3, rightKeyY + 3, Graphics.TOP | Graphics.LEFT);
    }

    // 返回3表示左软键，1表示右软键，0表示未点中
    public static int hitSoftKey(GameCanvas canvas, int x, int y) {
        // Strict comparisons leave out the box edges, and the lower bound is the canvas height
        // rather than the box height.
        if (x > leftKeyX && x < leftKeyX + 39 && y > leftKeyY && y < canvas.getHeight()) {
            return 3;
        }
        // The right key's hit area runs to the canvas width, not just the 39-pixel box.
        if (x > rightKeyX && x < canvas.getWidth() && y > rightKeyY && y < canvas.getHeight()) {
            return 1;
        }
        return 0;
    }

    static int dpadWidth = 40;
    static int dpadHeight = 30;

    // 返回方向：-1上，-2下，-3左，-4右
    public static int hitDpad(GameCanvas canvas, int x, int y, int mainCharX, int mainCharY) {
        // The pad is centred horizontally, 1 pixel above the bottom, and split into thirds; with
        // 40 by 30 the arm cells span x 13 to 26 and y 10 to 20 from the offset.
        int offsetX = (canvas.getWidth() - dpadWidth) / 2;
        int offsetY = canvas.getHeight() - dpadHeight - 1;
        if (x > offsetX + dpadWidth / 3 && x < offsetX + dpadWidth * 2 / 3 && y > offsetY && y < offsetY + dpadHeight / 3) {
            return -1;
        }

        if (x > offsetX + dpadWidth / 3 && x < offsetX + dpadWidth * 2 / 3 && y > offsetY + dpadHeight * 2 / 3 && y < offsetY + dpadHeight) {
            return -2;
        }

        if (y > offsetY + dpadHeight / 3 && y < offsetY + dpadHeight * 2 / 3 && x > offsetX && x < offsetX + dpadWidth / 3) {
            return -3;
        }

        if (y > offsetY + dpadHeight / 3 && y < offsetY + dpadHeight * 2 / 3 && x > offsetX + dpadWidth * 2 / 3 && x < offsetX + dpadWidth) {
            return -4;
        }

        // A touch outside the arms picks the direction from the main character by comparing
        // squared offsets. Horizontal wins only when |dx| > |dy|, and y <= 0 means up. For example
        // dx=5, dy=-3 gives 25>9, so right (-4); dx=-2, dy=2 ties, so down (-2).
        x = x - mainCharX;
        y = y - mainCharY;

        if (x >= 0) {
            if (x * x > y * y) {
                return -4;
            } else {
                if (y <= 0) {
                    return -1;
                } else {
                    return -2;
                }
            }
        } else {
            if (x * x > y * y) {
                return -3;
            } else {
                if (y <= 0) {
                    return -1;
                } else {
                    return -2;
                }
            }
        }

    }

    /**
     * Draws the four arm triangles on the same grid as hitDpad and highlights the one whose code
     * equals direction.
     */
    static public void drawDpad(GameCanvas canvas, Graphics g, int direction) {
        int offsetX = (canvas.getWidth() - dpadWidth) / 2;
        int offsetY = canvas.getHeight() - dpadHeight - 1;

        int grayLevel = 0xc0c0c0;
        int redLevel = 0xff8000;

        g.setColor(grayLevel);
        if (direction == -1) {
            g.setColor(redLevel);
        }
        g.fillTriangle(offsetX + dpadWidth / 2, offsetY, offsetX + dpadWidth / 3, offsetY + dpadHeight / 3, offsetX + dpadWidth * 2 / 3, offsetY + dpadHeight / 3);

        g.setColor(grayLevel);
        if (direction == -3) {
            g.setColor(redLevel);
        }
        g.fillTriangle(offsetX, offsetY + dpadHeight / 2, offsetX + dpadWidth / 3, offsetY + dpadHeight / 3, offsetX + dpadWidth / 3, offsetY + dpadHeight
                * 2 / 3);

        g.setColor(grayLevel);
        if (direction == -4) {
            g.setColor(redLevel);
        }
        g.fillTriangle(offsetX + dpadWidth, offsetY + dpadHeight / 2, offsetX + dpadWidth * 2 / 3, offsetY + dpadHeight / 3, offsetX + dpadWidth *2 / 3, offsetY + dpadHeight
                * 2 / 3);

        g.setColor(grayLevel);
        if (direction == -2) {
            g.setColor(redLevel);
        }
        g.fillTriangle(offsetX + dpadWidth / 2, offsetY + dpadHeight, offsetX + dpadWidth / 3, offsetY + dpadHeight * 2 / 3, offsetX + dpadWidth * 2 / 3, offsetY
                + dpadHeight * 2 / 3);
    }

    // 将按键码转换为软键编号：3为左软键，1为确认键，0为其他
    public static final int mapSoftKey(int keyCode) {
        // mapShortcutKey reads the same raw codes as different numbers (4 and 2) and ignores
        // KEY_NUM5.
        if (-6 == keyCode) {
            return 3;
        }
        if ((Canvas.KEY_NUM5 == keyCode) || (-5 == keyCode)) {
            return 1;
        }
        return 0;
    }

    public static final int mapShortcutKey(int keyCode) {
        if (-6 == keyCode) {
            return 4;
        }
        if (-5 == keyCode) {
            return 2;
        }
        return 0;
    }

    public GameMidlet() {
        instance = this;
        display = Display.getDisplay(this);

    }

    /**
     * The order matters: the patch index is read before the image bytes, and images are decoded
     * only after both.
     */
    public void startApp() {
        // 为防止重复调用造成的混乱，如果已经初始化，则不重复进行初始化流程。
        if (started) {
            return;
        }

        readPackIndex();
        // The mask 0x00ffffff selects the first 24 non-patch entries.
        loadPackData(0, 0x00ffffff);

        loading = true;

        // 至少加载2秒，让玩家看看
        long startTime = System.currentTimeMillis();

        MenuCanvas s = new MenuCanvas();
        s.refreshStartLabel();

        // 显示logo

        MenuCanvas.splashImage = loadImage(0);
        display.setCurrent(s);

        // Create the game canvas
        RpgCanvas.display = display;
        world = new RpgCanvas();

        // 设定初始地图编号
        world.stageId = 240;
        // Messages must be loaded before the texts array is read below.
        world.loadMessages();

        introText = RpgCanvas.texts[0];
        helpText = RpgCanvas.texts[1];
        aboutText = RpgCanvas.texts[2];
        MenuCanvas.saveCodePrefix = RpgCanvas.texts[3];

        // Patch index 255 means decode without patching.
        MenuCanvas.splashImage = loadPatchedImage(1, 255);

        System.gc();
        // 至少显示logo 2秒
        while ((System.currentTimeMillis() - startTime) < 2000) {
        }

        RpgCanvas.loadTiles();

        // Images 3 and 4 get palettes from patches 2 and 3 before decoding.
        RpgCanvas.playerImage = loadPatchedImage(3, 2);
        RpgCanvas.altImage = loadPatchedImage(4, 3);

        // Set current screen
        loading = false;
        // Set last, so a repeated startApp returns early only after the whole set-up has finished.
        started = true;

        // 刷新当前界面显示
        s.repaint();
    }

    /**
     * Builds a fresh menu showing the save code, then resets the world's player stats and objects
     * for a new game.
     */
    public final void returnToMenu() {
        RpgCanvas.rowCount = 4;
        MenuCanvas s = new MenuCanvas();
        s.refreshStartLabel();
        display.setCurrent(s);
        s.showSaveCode();
        world.initPlayerStats();
        world.clearObjects();
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
    }

    /**
     * Entries 0, 1, 3, 4 and 5 are nulled after decoding, so each decodes only once. Entry 2 and
     * entries from 6 up keep their bytes for later decodes.
     */
    public static final Image loadImage(int index) {
        Image newImage = Image.createImage(imageData[index], 0, imageData[index].length);

        // 序号小于6的图像（2号除外）只使用一次，用过之后回收资源。
        if ((index < 6) && (index != 2)) {
            imageData[index] = null;
        }

        return newImage;
    }

    /**
     * Writes the PNG chunk type "PLTE" into the four bytes before the offset, then copies the
     * patch payload from the offset onward, changing imageData in place. For example, header bytes
     * 0x01 0x20 give offset 288, so "PLTE" goes at 284 to 287 and the payload starts at 288.
     */
    public static final Image loadPatchedImage(int index, int patchIndex) {
        if (patchIndex != 255) {
            int insertPos = (packData[patchIndex][0] & 0xff) * 256 + (packData[patchIndex][1] & 0xff);
            imageData[index][insertPos - 4] = 'P';
            imageData[index][insertPos - 3] = 'L';
            imageData[index][insertPos - 2] = 'T';
            imageData[index][insertPos - 1] = 'E';
            for (int i = 2; i < packData[patchIndex].length; i++) {
                imageData[index][insertPos - 2 + i] = packData[patchIndex][i];
            }
        }

        return loadImage(index);
    }

    /**
     * Header layout: three ignored bytes, the entry count, the patch count, then a two-byte
     * big-endian length per entry. Patches are the first entries, and any exception is caught and
     * ignored.
     */
    public final void readPackIndex() {
        try {
            InputStream bin = this.getClass().getResourceAsStream("/ojp");

            bin.read();
            bin.read();
            bin.read();

            int totalImages = bin.read();
            int patchCount = bin.read();

            // 建立Patch数组
            packData = new byte[patchCount][];

            short[] entryLength = new short[totalImages];

            for (int i = 0; i < totalImages; i++) {
                entryLength[i] = (short) (bin.read() * 256 + bin.read());

                if (i < patchCount) {
                    packData[i] = new byte[entryLength[i]];
                }
            }

            // 读取各Patch数据
            for (int i = 0; i < patchCount; i++) {
                // One byte before each entry's data is skipped.
                bin.read();
                bin.read(packData[i]);

            }

            bin.close();
            bin = null;

            System.gc();
        } catch (Exception e) {
        }
    }

    /**
     * Bit 0 of mask selects entry begin (counted after the patches), bit 1 the next entry, and so
     * on. The array is sized only on the first call, so later calls reuse it.
     */
    public final void loadPackData(int begin, int mask) {
        // 读取OJP文件头
        try {
            DataInputStream bin = new DataInputStream(this.getClass().getResourceAsStream("/ojp"));

            bin.read();
            bin.read();
            bin.read();

            int totalImages = bin.read();
            int patchCount = bin.read();

            if (imageData == null) {
                imageData = new byte[totalImages - patchCount][];
            }

            short[] entryLength = new short[totalImages];

            // 读取文件大小信息用来分配内存
            int imageMask = 1;
            for (int i = 0; i < totalImages; i++) {
                entryLength[i] = (short) (bin.read() * 256 + bin.read());

                // 跳过Patch及起始序号之前的条目
                if (i < begin + patchCount) {
                    // Patches and entries before begin take no mask bit.
                    continue;
                }

                if ((imageMask & mask) > 0) {
                    imageData[i - patchCount] = new byte[entryLength[i]];
                }
                imageMask <<= 1;
            }

            imageMask = 1;
            // Each loaded entry clears its bit, so the loop ends once every requested entry has
            // been read.
            for (int i = 0; (i < totalImages) && (mask > 0); i++) {
                bin.read();
                // 跳过Patch及起始序号之前的条目
                if (i < begin + patchCount) {
                    // Unselected entries are skipped by their length so the stream stays aligned
                    // with the next entry.
                    bin.skip(entryLength[i]);
                } else {
                    if ((imageMask & mask) > 0) {
                        bin.readFully(imageData[i - patchCount]);
                        mask = (mask & ~imageMask);
                    } else {
                        bin.skip(entryLength[i]);
                    }
                    imageMask <<= 1;
                }
            }

            bin.close();
            bin = null;

            System.gc();
        } catch (Exception e) {
        }
    }
}
