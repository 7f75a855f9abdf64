import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Writes the four resource packs that GameMidlet and RpgCanvas read (/ojp, /ojd, /oje, /ojm) into
 * src/main/resources, in the formats ../shared/DATA.md sums up. Run from the project root:
 * java tools/MakePacks.java
 *
 * The art is placeholder art: one plain colour per image. The world is three small stages: the
 * prologue (16), 侯府后园 (0) and 荆州城 (4).
 */
public class MakePacks {

    static final String DIR = "src/main/resources/";

    public static void main(String[] args) throws IOException {
        write("ojp", images());
        write("ojd", strings());
        write("oje", world());
        write("ojm", layers());
    }

    static void write(String name, byte[] data) throws IOException {
        new java.io.File(DIR).mkdirs();
        try (FileOutputStream out = new FileOutputStream(DIR + name)) {
            out.write(data);
        }
    }

    // ---- /ojp: patches, then images ----

    /** Position of the PLTE data in every PNG written here: signature 8, IHDR 25, PLTE header 8. */
    static final int PLTE_POSITION = 41;

    static byte[] images() throws IOException {
        // Patches: 0 hero and 1 second unit in battle, 2 hero on the map (image 3), 3 people
        // (image 4), 4 tiles (image 5), 5 and 6 the bandit's two rounds, 7 the wolf.
        int[] patchColours = {0xd04040, 0x4060d0, 0xe03020, 0x2060e0, 0x60a040, 0x806020, 0xa0a0a0, 0x707070};
        // Images 0-14 at the sizes the code cuts; the battle sheets 6-11 share one size.
        int[][] sizes = {{120, 60}, {120, 60}, {64, 96}, {176, 38}, {21, 140}, {64, 16},
                {64, 40}, {64, 40}, {64, 40}, {64, 40}, {64, 40}, {64, 40},
                {36, 36}, {16, 96}, {16, 9}};
        int[] colours = {0xffffff, 0xf0e0c0, 0x8a6a3a, 0xc03030, 0x3050c0, 0x70b050,
                0xb04040, 0x9060a0, 0x605040, 0x506070, 0x407050, 0x705060,
                0x806040, 0xffd000, 0xff4000};
        byte[][] entries = new byte[patchColours.length + sizes.length][];
        for (int i = 0; i < patchColours.length; i++) {
            ByteArrayOutputStream patch = new ByteArrayOutputStream();
            patch.write(PLTE_POSITION >> 8);
            patch.write(PLTE_POSITION & 0xff);
            byte[] palette = rgb(patchColours[i]);
            patch.write(palette);
            patch.write(crc("PLTE", palette));
            entries[i] = patch.toByteArray();
        }
        for (int i = 0; i < sizes.length; i++) {
            entries[patchColours.length + i] = png(sizes[i][0], sizes[i][1], colours[i]);
        }
        return sizedEntries(patchColours.length, entries);
    }

    /**
     * The layout /ojp and /ojm share: the header, the entry count, one more byte, each entry's size
     * in two bytes, then each entry after one skipped byte.
     */
    static byte[] sizedEntries(int secondByte, byte[][] entries) throws IOException {
        ByteArrayOutputStream out = header();
        out.write(entries.length);
        out.write(secondByte);
        for (byte[] entry : entries) {
            short2(out, entry.length);
        }
        for (byte[] entry : entries) {
            out.write(0);
            out.write(entry);
        }
        return out.toByteArray();
    }

    /** An indexed PNG (colour type 3) of one colour, with a one-entry palette. */
    static byte[] png(int width, int height, int colour) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        int2(ihdr, width);
        int2(ihdr, height);
        ihdr.write(new byte[] {8, 3, 0, 0, 0});
        chunk(out, "IHDR", ihdr.toByteArray());
        chunk(out, "PLTE", rgb(colour));
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
            // Each row: filter byte 0, then palette index 0 for every pixel.
            z.write(new byte[height * (width + 1)]);
        }
        chunk(out, "IDAT", pixels.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        int2(out, data.length);
        out.write(type.getBytes("US-ASCII"));
        out.write(data);
        out.write(crc(type, data));
    }

    static byte[] crc(String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes("US-ASCII"));
        crc.update(data);
        long value = crc.getValue();
        return new byte[] {(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    static byte[] rgb(int colour) {
        return new byte[] {(byte) (colour >> 16), (byte) (colour >> 8), (byte) colour};
    }

    // ---- /ojd: strings ----

    static final int SHARED = 0xf0;

    static TreeMap<Integer, Object[]> texts = new TreeMap<>();

    static void text(int index, int stage, String value) {
        texts.put(index, new Object[] {stage, value});
    }

    static byte[] strings() throws IOException {
        text(0, SHARED, "侯府一夜生变，\r\n少主吕布只身出走，\r\n要查明真相，\r\n先去荆州城走一趟。\r\n\r\n按返回键开始。\r\n");
        text(1, SHARED, "方向键：行走，移动光标\r\n确认键：打开菜单，确认\r\n返回键：状态，返回\r\n"
                + "撞到人物就会交谈\r\n撞到宝箱就会拾取\r\n撞到敌人就会战斗\r\n战斗中按上下转动轮盘\r\n攻：攻击一个敌人\r\n"
                + "技：使用绝技\r\n逃：离开战斗\r\n物：使用物品\r\n1键、3键：快速用物品\r\n9键：绕过拐角\r\n");
        text(2, SHARED, "本游戏为示例版本\r\n图像均为占位图\r\n\r\n欢迎试玩\r\n");
        text(3, SHARED, "你的进度代码：\r\n");
        text(10, SHARED, "荆州城");
        text(11, SHARED, "侯府后园");
        String[] items = {"攻击+8/n木剑", "攻击+10/n铁剑", "攻击+12/n青钢剑", "攻击+15/n方天画戟",
                "防御+8/n布衣", "防御+10/n皮甲", "防御+12/n青铜甲", "防御+14/n锁子甲",
                "体力+50/n金创药", "气+30/n回气丹", "体力五成/n大还丹", "气五成/n养气丸", "体力+200/n续命膏", "体力全满/n仙丹",
                "坐骑/n青鬃马", "坐骑/n黄骠马", "坐骑/n赤兔马",
                "书信/n密信", "信物/n玉佩",
                "宝物/n护身符", "宝物/n夜明珠", "宝物/n和氏璧",
                "杂物/n旧地图", "杂物/n令牌"};
        for (int i = 0; i < items.length; i++) {
            text(100 + i, SHARED, items[i]);
        }
        text(130, SHARED, "吕布");
        text(131, SHARED, "同伴");
        text(132, SHARED, "山贼");
        text(133, SHARED, "野狼");
        text(234, SHARED, "耗气32/n横扫千军");
        text(235, SHARED, "耗气86/n破阵");
        text(236, SHARED, "耗气24/n疗伤");
        text(237, SHARED, "耗气131/n天雷");
        // Stage 0: the gardener, the healer's message, the guard.
        text(20, 0, "园丁：少主，昨夜府中闯进一伙山贼，老爷让你去荆州城打听消息。路上多加小心，先到商人那里买些药吧。");
        text(21, 0, "歇息片刻，体力和气都恢复了。");
        text(22, 0, "卫兵：没有机关的命令，谁也不许过去。");
        // Stage 4: the ending and the caption on arrival.
        text(30, 4, "太守：你来得正好，真相就在这里。你的旅程到此告一段落。");
        text(31, 4, "荆州城，天下要冲之地。");
        // Stage 16, the prologue.
        text(40, 16, "那一夜，侯府火光冲天，少主从梦中惊醒。");
        text(41, 16, "吕布：出了什么事？我得去后园看看。");

        ByteArrayOutputStream out = header();
        short2(out, texts.size());
        for (Object[] entry : texts.values()) {
            out.write((Integer) entry[0]);
        }
        for (Object[] entry : texts.values()) {
            out.write(((String) entry[1]).length());
        }
        // Blocks of consecutive indexes: [first index hi][lo][count], then the strings.
        Integer[] indexes = texts.keySet().toArray(new Integer[0]);
        for (int start = 0; start < indexes.length;) {
            int end = start + 1;
            while (end < indexes.length && indexes[end] == indexes[end - 1] + 1) {
                end++;
            }
            short2(out, indexes[start]);
            out.write(end - start);
            for (int i = start; i < end; i++) {
                for (char c : ((String) texts.get(indexes[i])[1]).toCharArray()) {
                    if (c >= 0x80 && c < 0x800) {
                        throw new IllegalArgumentException("character the code cannot decode: " + c);
                    }
                    // Low byte first, then high byte, each XOR 0x80.
                    out.write((c & 0xff) ^ 0x80);
                    out.write((c >> 8) ^ 0x80);
                }
            }
            start = end;
        }
        return out.toByteArray();
    }

    // ---- /oje: world tables ----

    static byte[] world() throws IOException {
        ByteArrayOutputStream out = header();

        // Collision boxes: [left][top][width << 4 | height][k][k object ids], grouped by stage.
        int[][] stage0Boxes = {
                {6, 4, 0, 0}, // the gardener
                {10, 4, 0, 1}, // the chest
                {14, 4, 0, 9, 2}, // the well: its message, then the heal on top, which runs first
                {18, 4, 0, 3}, // the merchant
                {6, 12, 0, 4}, // the wolf
                {10, 12, 0, 5}, // the bandits
                {14, 12, 0, 6}, // the lever
                {26, 1, 15, 7}, // the guard's line
                {28, 10, 4, 8}, // the gate to 荆州城
        };
        int[][] stage4Boxes = {
                {1, 1, 13, 0}, // the gate back
                {15, 7, 0, 1, 2}, // the governor: the ending under his words
        };
        short2(out, stage0Boxes.length + stage4Boxes.length);
        boxes(out, 0, stage0Boxes);
        boxes(out, 4, stage4Boxes);

        // Map rows for stages 0..16: [layer][left][top][right][bottom][fill]. Unused stages point at
        // the prologue's layer.
        out.write(17);
        for (int stage = 0; stage <= 16; stage++) {
            if (stage == 0) {
                out.write(new byte[] {1, 0, 0, 29, 17, (byte) 0xff});
            } else if (stage == 4) {
                out.write(new byte[] {2, 0, 0, 19, 15, (byte) 0xff});
            } else {
                out.write(new byte[] {0, 0, 0, 14, 14, (byte) 0xff});
            }
        }

        // Entry points: [facing << 5 | area][stage][x][y].
        int[][] entries = {{0, 0, 16, 7, 7}, {0, 0, 0, 3, 3}, {1, 1, 0, 27, 11}, {2, 0, 4, 3, 6}};
        out.write(entries.length);
        for (int[] e : entries) {
            out.write(new byte[] {(byte) (e[0] << 5 | e[1]), (byte) e[2], (byte) e[3], (byte) e[4]});
        }

        // Events: [length][area][stage][object ids...]; the last id ends on top.
        int[][] events = {{0, 16, 2, 1, 0}, {0, 4, 3}};
        out.write(events.length);
        for (int[] e : events) {
            out.write(e.length);
            for (int b : e) {
                out.write(b);
            }
        }

        // Items 0-23: [text hi][lo][price hi][price lo][b1][b2]; price = hi * 1024 + lo * 4.
        int[][] items = {
                {48, 0x0c, 8}, {120, 0x0c, 10}, {300, 0x0c, 12}, {0, 0x0c, 15}, // weapons: slot 0
                {40, 0x2c, 8}, {100, 0x2c, 10}, {260, 0x2c, 12}, {0, 0x2c, 14}, // armour: slot 1
                {20, 0x80, 50}, {20, 0xa0, 30}, {60, 0x1c, 50}, {60, 0x3c, 50}, {80, 0x80, 200}, {200, 0x1c, 100},
                {400, 0x4c, 5}, {800, 0x4c, 10}, {0, 0x4c, 20}, // mounts: stat index 2
                {0, 0x04, 0}, {0, 0x04, 0}, // letters: only unit 1 may use them
                {120, 0x4c, 5}, {240, 0x4c, 10}, {0, 0x4c, 15}, // treasures: slot 2
                {8, 0x04, 0}, {0, 0x04, 0}};
        out.write(items.length);
        for (int i = 0; i < items.length; i++) {
            short2(out, 100 + i);
            out.write(items[i][0] / 1024);
            out.write(items[i][0] % 1024 / 4);
            out.write(items[i][1]);
            out.write(items[i][2]);
        }

        // Cut rows: the battle sheets split into two 32-pixel halves.
        out.write(6);
        for (int i = 0; i < 6; i++) {
            out.write(new byte[] {32, 0});
        }

        // Unit and enemy types: [text hi][lo][category * 50 + level][portrait key hi][lo].
        int[][] types = {{130, 1, 0 << 10 | 0}, {131, 1, 0 << 10 | 1}, {132, 0 * 50 + 1, 1 << 10 | 5},
                {133, 1 * 50 + 2, 2 << 10 | 7}};
        out.write(types.length);
        for (int[] t : types) {
            short2(out, t[0]);
            out.write(t[1]);
            short2(out, t[2]);
        }

        // Objects, each stage from id 0 upward with no gaps, so a battle's id is its slot.
        ByteArrayOutputStream objects = new ByteArrayOutputStream();
        int count = 0;
        count += group(objects, 16, new int[][] {
                {17, 0, 40}, // 0 caption
                {2, 0, 1 << 6 | 0, 41}, // 1 the hero speaks
                {4, 0, 0x10 | 0, 0, 0}, // 2 door to 侯府后园
        });
        count += group(objects, 0, new int[][] {
                {2, 2, 0x40 | 0, 4, 6, 0 << 6 | 0, 20}, // 0 the gardener
                {5, 2 | 0x20, 0x40 | 1, 4, 10, 2, 3, 2, 99, 8}, // 1 chest: 300 gold, 2 金创药
                {12, 2, 0x40 | 2, 4, 14}, // 2 the well
                {15, 2, 0x40 | 3, 4, 18, 8, 0, 1, 4, 5, 8, 9, 10, 14}, // 3 the merchant
                {3, 2, 0x40 | 2, 12, 6, 3, 5, 0}, // 4 a wolf, 40 gold
                {3, 2 | 0x40, 0x40 | 0, 12, 10, 2, 10, 1 << 3 | 2, 1, 1, 12, 17}, // 5 two bandits
                {19, 2, 0x40 | 1, 12, 14, 1, 0, 7}, // 6 the lever: flags the guard
                {2, 2, 0x40 | 0, 8, 26, 0 << 6 | 0, 22}, // 7 the guard
                {4, 2, 0xc0 | 10, 9, 27, 0x10 | 1, 0, 4}, // 8 gate to 荆州城, labelled
                {2, 0, 3 << 6, 21}, // 9 the well's message, without an icon
        });
        count += group(objects, 4, new int[][] {
                {4, 2, 0xc0 | 11, 6, 1, 0x10 | 3, 1, 0}, // 0 gate back, labelled
                {20, 2, 0x40 | 0, 7, 15}, // 1 the ending
                {2, 0, 0 << 6 | 0, 30}, // 2 the governor
                {17, 0x20, 31}, // 3 caption on the first arrival
        });
        short2(out, count);
        out.write(objects.toByteArray());
        return out.toByteArray();
    }

    static void boxes(ByteArrayOutputStream out, int stage, int[][] boxes) {
        out.write(stage);
        out.write(boxes.length);
        for (int[] b : boxes) {
            out.write(b[0]);
            out.write(b[1]);
            // b[2]: the extra height in tiles; the width is one tile.
            out.write(b[2]);
            out.write(b.length - 3);
            for (int i = 3; i < b.length; i++) {
                out.write(b[i]);
            }
        }
    }

    /** One stage group holding one run of ids from 0; each object is written byte for byte. */
    static int group(ByteArrayOutputStream out, int stage, int[][] objects) {
        out.write(stage);
        out.write(objects.length);
        out.write(0);
        out.write(objects.length);
        for (int[] o : objects) {
            for (int b : o) {
                out.write(b);
            }
        }
        return objects.length;
    }

    // ---- /ojm: tile layers ----

    static final int FLOOR = 0;
    static final int WALL = 1;

    static byte[] layers() throws IOException {
        byte[][] bodies = {
                layer(15, 15, new int[0][]),
                // 侯府后园: walls under the gardener, the well, the merchant, the wolf, the bandits, the lever.
                layer(30, 18, new int[][] {{6, 4}, {14, 4}, {18, 4}, {6, 12}, {10, 12}, {14, 12}}),
                // 荆州城: a wall under the governor.
                layer(20, 16, new int[][] {{15, 7}}),
        };
        return sizedEntries(0, bodies);
    }

    /** A floor surrounded by a wall, with more wall cells at the given columns and rows. */
    static byte[] layer(int cols, int rows, int[][] walls) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(cols);
        out.write(rows);
        out.write(new byte[3]);
        out.write(FLOOR);
        out.write(1);
        out.write(FLOOR);
        out.write(new byte[2]);
        out.write(0);
        byte[] cells = new byte[cols * rows];
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < cols; x++) {
                cells[y * cols + x] = (byte) (x == 0 || y == 0 || x == cols - 1 || y == rows - 1 ? WALL : FLOOR);
            }
        }
        for (int[] w : walls) {
            cells[w[1] * cols + w[0]] = WALL;
        }
        out.write(cells);
        return out.toByteArray();
    }

    // ---- shared helpers ----

    static ByteArrayOutputStream header() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write('O');
        out.write('J');
        out.write('0');
        return out;
    }

    static void short2(ByteArrayOutputStream out, int value) {
        out.write(value >> 8);
        out.write(value);
    }

    static void int2(ByteArrayOutputStream out, int value) {
        short2(out, value >> 16);
        short2(out, value);
    }
}
