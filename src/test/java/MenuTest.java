/*
 * Drives the menu screen through Phone, which presses keys on the phone's event thread and checks
 * the fields that MenuCanvas and RpgCanvas expose after each step. The tests cover moving the
 * cursor around the greyed entry, the help and about texts and their scrolling, and starting,
 * continuing, saving and loading a game. They also cover the progress code shown when a game ends.
 * Phone.world is one RpgCanvas shared by every test, so each test first puts it in a known state
 * with freshMenu or newGame.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class MenuTest {

    @Test
    public void cursorStepsOverTheGreyedEntryAndWrapsAtBothEnds() {
        MenuCanvas menu = Phone.freshMenu();
        int[] keys = {Phone.DOWN, Phone.DOWN, Phone.UP, Phone.UP, Phone.UP, Phone.DOWN};
        // On a fresh menu entry 2 is greyed, so the cursor skips it: down from 0 gives 1, down
        // jumps over 2 to 3, up jumps back to 1, up gives 0, up wraps to the last entry 5, and
        // down wraps to 0.
        int[] expected = {1, 3, 1, 0, 5, 0};
        for (int i = 0; i < keys.length; i++) {
            Phone.menuKey(keys[i]);
            assertEquals("after key " + i, expected[i], menu.selectedIndex);
        }
        // From a game nothing is greyed.
        Phone.newGame();
        // CONFIRM on the game screen opens the menu, and the 2 asserted after two downs shows the
        // cursor now passes entry 2.
        Phone.tap(Phone.CONFIRM);
        Phone.menuKey(Phone.DOWN);
        assertEquals(2, Phone.menuKey(Phone.DOWN).selectedIndex);
    }

    @Test
    public void helpScrollsOnlyWhileMoreThanSixLinesAreLeftAndBackReturns() {
        MenuCanvas menu = Phone.freshMenu();
        Phone.menuKey(Phone.DOWN);
        Phone.menuKey(Phone.DOWN);
        // Two downs from 0 reach entry 3, which opens the help text.
        Phone.menuKey(Phone.CONFIRM);
        assertEquals(RpgCanvas.texts[1], menu.textBody);
        // Inside a text, CONFIRM scrolls it by one line instead of closing it.
        Phone.menuKey(Phone.CONFIRM);
        assertEquals(1, menu.scrollOffset);
        // Offset 1 leaves twelve lines below it, and each down adds one until offset 7 leaves six,
        // so the last six of these twelve presses change nothing.
        for (int i = 0; i < 12; i++) {
            Phone.menuKey(Phone.DOWN);
        }
        // Thirteen lines: scrolling stops with six left.
        assertEquals(7, menu.scrollOffset);
        Phone.menuKey(Phone.BACK);
        assertNull(menu.textBody);
        // BACK closes the text and leaves the cursor on the entry that opened it.
        assertEquals(3, menu.selectedIndex);
    }

    @Test
    public void aboutShowsItsTextAndBackReturns() {
        MenuCanvas menu = Phone.freshMenu();
        // Three downs from 0 pass the greyed entry 2 and land on 4.
        for (int i = 0; i < 3; i++) {
            Phone.menuKey(Phone.DOWN);
        }
        Phone.menuKey(Phone.CONFIRM);
        assertEquals(RpgCanvas.texts[2], menu.textBody);
        // Four lines fit: confirm does not scroll.
        Phone.menuKey(Phone.CONFIRM);
        assertEquals(0, menu.scrollOffset);
        Phone.menuKey(Phone.BACK);
        assertNull(menu.textBody);
        // Closing the text keeps the menu on screen rather than switching to the game.
        assertSame(menu, Phone.current());
    }

    @Test
    public void newGameSetsTheStartingStatsAndShowsTheIntroBeforeThePrologue() {
        RpgCanvas world = Phone.world;
        MenuCanvas menu = Phone.freshMenu();
        // A leftover level is planted so that the 1 asserted below proves that 开始游戏 resets the
        // hero.
        world.level[0] = 7;
        Phone.menuKey(Phone.CONFIRM);
        assertEquals(RpgCanvas.texts[0], menu.textBody);
        assertEquals(1, world.level[0]);
        assertEquals(1, world.level[1]);
        assertEquals(93, world.curHp[0]);
        assertEquals(93, world.maxHp[0]);
        assertEquals(50, world.curMp[0]);
        assertEquals(800, world.gold);
        assertEquals(5, world.inventory[8]);
        assertEquals(5, world.inventory[9]);
        assertEquals(1, world.inventory[10]);
        assertEquals(1, world.inventory[11]);
        assertEquals(1, world.equipment[0][0]);
        assertEquals(4, world.equipment[0][1]);
        // Stage 16 is the prologue, which Phone.newGame plays through to reach stage 0.
        assertEquals(16, world.stageId);
        // BACK closes the intro text and hands the screen to the game.
        Phone.menuKey(Phone.BACK);
        assertSame(world, Phone.current());
    }

    @Test
    public void menuFromTheGameContinuesAsItWas() {
        Phone.newGame();
        RpgCanvas world = Phone.world;
        // Two steps move the hero, so the later checks show that continuing kept a moved position.
        Phone.tap(Phone.DOWN, 2);
        short x = world.playerX;
        short y = world.playerY;
        Phone.tap(Phone.CONFIRM);
        MenuCanvas menu = Phone.menu();
        // With a game behind it the first entry reads 继续游戏 and nothing is greyed.
        assertEquals("继续游戏", menu.menuItems[0]);
        assertEquals(-1, menu.disabledIndex);
        Phone.menuKey(Phone.CONFIRM);
        assertSame(world, Phone.current());
        // Reopening the menu and pressing BACK must also return to the game unchanged.
        Phone.tap(Phone.CONFIRM);
        Phone.menuKey(Phone.BACK);
        assertSame(world, Phone.current());
        assertEquals(x, world.playerX);
        assertEquals(y, world.playerY);
        assertEquals(0, world.stageId);
    }

    @Test
    public void saveWritesTheRecordAndSaysSo() throws Exception {
        Phone.newGame();
        Phone.tap(Phone.CONFIRM);
        // menuKey returns the menu it pressed on, and two downs from 0 reach 保存进度, which is
        // enabled now that a game runs.
        MenuCanvas menu = Phone.menuKey(Phone.DOWN);
        Phone.menuKey(Phone.DOWN);
        Phone.menuKey(Phone.CONFIRM);
        assertTrue(menu.showMessage);
        assertEquals("保存成功！", menu.messageLine1);
        // Opening with createIfNecessary false throws if the store is missing, so this also checks
        // that the save created "oj" with exactly one record.
        RecordStore store = RecordStore.openRecordStore("oj", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
        // LEFT dismisses the message.
        Phone.menuKey(Phone.LEFT);
        assertFalse(menu.showMessage);
    }

    @Test
    public void loadBringsBackTheSavedGameFromTheFirstMenuAndFromAGame() throws Exception {
        Phone.newGame();
        RpgCanvas world = Phone.world;
        // Take the chest (flagged for good), step down, then save from the game's menu.
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.RIGHT, 14);
        Phone.tap(Phone.UP);
        Phone.tap(Phone.CONFIRM);
        // 800 starting gold plus the chest's 300.
        assertEquals(1100, world.gold);
        // Three steps down leave the chest, then CONFIRM opens the menu and two downs reach 保存进度.
        Phone.tap(Phone.DOWN, 3);
        Phone.tap(Phone.CONFIRM);
        Phone.menuKey(Phone.DOWN);
        Phone.menuKey(Phone.DOWN);
        Phone.menuKey(Phone.CONFIRM);
        // Position, facing, camera and sprite count are read after the save, as the values a load
        // must bring back.
        short x = world.playerX;
        short y = world.playerY;
        short facing = world.facing;
        short cameraY = world.cameraY;
        int sprites = world.spriteCount;

        // Pass 0 loads from a fresh menu with no game behind it. Pass 1 loads from the menu of a
        // new game whose gold and chest are back at their starting state, so every match below
        // comes from the record.
        for (int from = 0; from < 2; from++) {
            if (from == 0) {
                Phone.freshMenu();
            } else {
                Phone.newGame();
                Phone.tap(Phone.CONFIRM);
            }
            Phone.menuKey(Phone.DOWN);
            Phone.menuKey(Phone.CONFIRM);
            assertSame(world, Phone.current());
            assertEquals(0, world.stageId);
            assertEquals(x, world.playerX);
            assertEquals(y, world.playerY);
            assertEquals(facing, world.facing);
            assertEquals(cameraY, world.cameraY);
            assertEquals(1100, world.gold);
            // The 5 starting 金创药 plus the chest's 2.
            assertEquals(7, world.inventory[8]);
            // Bit 8 of the chest's object entry must survive the load, so the taken chest stays
            // taken.
            assertEquals(8, world.objects[1][5] & 8);
            assertEquals(sprites, world.spriteCount);
        }
    }

    @Test
    public void loadWithoutARecordSaysSo() throws Exception {
        // start comes first so the emulator's record store runtime exists before the delete, and
        // the catch covers a store that was never created.
        Phone.start();
        try {
            RecordStore.deleteRecordStore("oj");
        } catch (Exception none) {
            // no record store yet
        }
        MenuCanvas menu = Phone.freshMenu();
        Phone.menuKey(Phone.DOWN);
        Phone.menuKey(Phone.CONFIRM);
        assertTrue(menu.showMessage);
        assertEquals("没有可用的记录！", menu.messageLine1);
        // With nothing to load, the menu stays on screen and only shows the message.
        assertSame(menu, Phone.current());
    }

    @Test
    public void theEndingShowsTheWholeProgressCodeOnAFreshMenuThenResetsTheHero() {
        Phone.newGame();
        RpgCanvas world = Phone.world;
        // These stats are set away from the starting ones so that the reset after the ending is
        // visible.
        world.level[0] = 15;
        world.equipment[0][0] = 2;
        world.equipment[0][1] = 6;
        Phone.onPhone(() -> world.enterMap(0, 4));
        // The governor stands at the end of the entry row; his words, then the ending.
        Phone.tap(Phone.RIGHT, 23);
        // Type 2 on top is the governor's words; CONFIRM closes them and one frame runs the ending
        // beneath.
        assertEquals(2, Phone.top());
        Phone.tap(Phone.CONFIRM);
        Phone.frames(1);
        MenuCanvas menu = Phone.menu();
        // The ending leaves a fresh menu whose first entry is 开始游戏 again.
        assertEquals("开始游戏", menu.menuItems[0]);
        assertProgressCode(6537253, menu.textBody);
        // The hero is reset at once: slot 3 is emptied, the weapon goes back to 1, gold goes back
        // to 800 and no objects stay active.
        assertEquals(-1, world.equipment[0][3]);
        assertEquals(1, world.equipment[0][0]);
        assertEquals(800, world.gold);
        assertEquals(0, world.activeObjects.size());
        // BACK closes the code text, CONFIRM starts a new game and BACK closes its intro, which
        // leaves the prologue with the hero at level 1.
        Phone.menuKey(Phone.BACK);
        Phone.menuKey(Phone.CONFIRM);
        Phone.menuKey(Phone.BACK);
        assertSame(world, Phone.current());
        assertEquals(16, world.stageId);
        assertEquals(1, world.level[0]);
    }

    @Test
    public void progressCodeClampsItsTerms() {
        RpgCanvas world = Phone.world;
        Phone.newGame();
        world.level[0] = 3;
        world.equipment[0][0] = 0;
        world.equipment[0][1] = 3;
        // returnToMenu is called directly, so the code is computed from the stats just set without
        // playing to the ending.
        Phone.onPhone(() -> GameMidlet.instance.returnToMenu());
        assertProgressCode(61680, Phone.menu().textBody);
        // A level of 40 and a weapon of -1 go beyond the first case's values, and the code is
        // still exact apart from its clock term.
        world.level[0] = 40;
        world.equipment[0][0] = -1;
        world.equipment[0][1] = 4;
        Phone.onPhone(() -> GameMidlet.instance.returnToMenu());
        assertProgressCode(1838339, Phone.menu().textBody);
    }

    /** The code stands whole on its own line, its clock term a multiple 0..54 of 0x1010101. */
    private static void assertProgressCode(long expected, String text) {
        assertTrue(text.startsWith(MenuCanvas.saveCodePrefix));
        // The number runs from the end of the prefix to the first line break after it.
        String line = text.substring(MenuCanvas.saveCodePrefix.length(), text.indexOf('\n', MenuCanvas.saveCodePrefix.length()));
        assertTrue(line.endsWith(" "));
        // trim drops the trailing space; for example, a clock term of 2 would show expected +
        // 33686018, which leaves 2 * 0x1010101 here.
        long clock = Long.parseLong(line.trim()) - expected;
        assertEquals(0, clock % 0x1010101);
        assertTrue(clock >= 0 && clock / 0x1010101 <= 54);
    }

    @Test
    public void theRecordIsReadBackFieldByField() {
        Phone.newGame();
        RpgCanvas world = Phone.world;
        // In order: areaId, stageId, cameraX, cameraY, playerX, playerY, facing.
        short[] shorts = {3, 4, 32, 48, 120, 136, 2};
        world.areaId = shorts[0];
        world.stageId = shorts[1];
        world.cameraX = shorts[2];
        world.cameraY = shorts[3];
        world.playerX = shorts[4];
        world.playerY = shorts[5];
        world.facing = shorts[6];
        // These MenuCanvas statics are written into the record too.
        MenuCanvas.saveSalt = 5;
        MenuCanvas.levelOffset = 2;
        world.unitCount = 2;
        world.gold = 4321;
        world.attack = 31;
        world.defense = 22;
        for (int j = 0; j < 2; j++) {
            world.maxHp[j] = 100 + j;
            world.curHp[j] = 90 + j;
            world.maxMp[j] = 60 + j;
            world.curMp[j] = 40 + j;
            world.level[j] = 3 + j;
            world.statBonus[j] = 7 + j;
            world.expGained[j] = 500 + j;
            // A negative value checks that the sign survives the record.
            world.expBar[j] = -20 + j;
            world.equipment[j] = new short[] {(short) (2 + j), 5, 19, 14};
            world.weaponAttack[j] = 10 + j;
            world.armorDefense[j] = 11 + j;
            world.treasureBonus[j] = 12 + j;
            world.skillCount[j] = 3;
            // Only the first skillCount entries are compared after the load.
            world.skillList[j] = new short[] {0, 2, 1, 0, 0, 0};
        }
        for (int i = 0; i < 50; i++) {
            world.inventory[i] = (short) (i % 7);
        }
        world.flagCount = 2;
        world.flags[0] = 1;
        // A value over 255 checks that both bytes of a flag come back.
        world.flags[1] = 4 * 256 + 3;
        assertTrue(world.saveGame());

        // Every field is cleared or reset before loading, so each match below must come from the
        // record.
        world.areaId = world.stageId = world.cameraX = world.cameraY = world.playerX = world.playerY = world.facing = 0;
        MenuCanvas.saveSalt = 0;
        MenuCanvas.levelOffset = 0;
        world.initPlayerStats();
        world.level[0] = world.level[1] = 1;
        world.unitCount = 1;
        world.attack = world.defense = 0;
        world.statBonus[0] = world.statBonus[1] = 0;
        world.treasureBonus[0] = world.treasureBonus[1] = 0;
        world.clearObjects();
        assertTrue(world.loadGame());

        assertArrayEquals(shorts, new short[] {world.areaId, world.stageId, world.cameraX, world.cameraY, world.playerX,
                world.playerY, world.facing});
        // stageIndex was never set above, so loading derives it from the stored stage, 4 here.
        assertEquals(4, world.stageIndex);
        assertEquals(5, MenuCanvas.saveSalt);
        assertEquals(2, MenuCanvas.levelOffset);
        assertEquals(2, world.unitCount);
        assertEquals(4321, world.gold);
        assertEquals(31, world.attack);
        assertEquals(22, world.defense);
        for (int j = 0; j < 2; j++) {
            assertArrayEquals(new int[] {100 + j, 90 + j, 60 + j, 40 + j, 3 + j, 7 + j, 500 + j, -20 + j, 10 + j, 11 + j, 12 + j},
                    new int[] {world.maxHp[j], world.curHp[j], world.maxMp[j], world.curMp[j], world.level[j], world.statBonus[j],
                            world.expGained[j], world.expBar[j], world.weaponAttack[j], world.armorDefense[j], world.treasureBonus[j]});
            assertArrayEquals(new short[] {(short) (2 + j), 5, 19, 14}, world.equipment[j]);
            assertEquals(3, world.skillCount[j]);
            assertArrayEquals(new short[] {0, 2, 1}, new short[] {world.skillList[j][0], world.skillList[j][1], world.skillList[j][2]});
        }
        for (int i = 0; i < 50; i++) {
            assertEquals(i % 7, world.inventory[i]);
        }
        assertEquals(2, world.flagCount);
        assertEquals(1, world.flags[0]);
        assertEquals(4 * 256 + 3, world.flags[1]);
        // The statics and the unit count are put back so later tests, which share them, start from
        // one unit with both statics at 0.
        MenuCanvas.saveSalt = 0;
        MenuCanvas.levelOffset = 0;
        world.unitCount = 1;
    }
}
