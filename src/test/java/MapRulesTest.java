import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The rules the map jobs rest on, in 侯府后园 (stage 0, 30 x 18 tiles). */
public class MapRulesTest {

    RpgCanvas world;

    @Before
    public void enterTheGarden() {
        Phone.newGame();
        world = Phone.world;
    }

    @Test
    public void walkableTilesAndCollisionBoxes() {
        assertTrue(world.isWalkable(50, 72));
        assertFalse(world.isWalkable(6 * 16 + 1, 4 * 16 + 1));
        assertFalse(world.isWalkable(1, 40));
        assertFalse(world.isWalkable(-1, 40));
        assertFalse(world.isWalkable(30 * 16, 40));
        assertFalse(world.isWalkable(40, 18 * 16));
        // The gardener's box at tile (6, 4), probed from the left one pixel inside the feet box.
        assertTrue(world.isBlockedAt(2, (short) 85, (short) 72, (short) 12, (short) 8));
        assertEquals(2, Phone.top());
        world.clearObjects();
        assertFalse(world.isBlockedAt(2, (short) 84, (short) 72, (short) 12, (short) 8));
        // A disarmed box, or one whose object is flagged, stops nothing.
        world.collisionBoxes[0][1] |= 1;
        assertFalse(world.isBlockedAt(2, (short) 85, (short) 72, (short) 12, (short) 8));
        world.clearCollisionFlags();
        world.setFlagObject(world.objects[0]);
        assertFalse(world.isBlockedAt(2, (short) 85, (short) 72, (short) 12, (short) 8));
        assertEquals(-1, Phone.top());
    }

    @Test
    public void cameraStaysInsideTheMap() {
        assertEquals(0, world.cameraX);
        assertEquals(0, world.cameraY);
        assertFalse(world.scrollCamera(0, 0, 22, 38));
        assertTrue(world.scrollCamera(300, 150, 22, 38));
        assertEquals(300 - (240 - 64 - 22), world.cameraX);
        assertEquals(150 - (240 - 64 - 38), world.cameraY);
        world.scrollCamera(29 * 16, 17 * 16, 22, 38);
        assertEquals(29 * 16 - 240 + 16, world.cameraX);
        assertEquals(17 * 16 - 240 + 16, world.cameraY);
        world.scrollCamera(0, 0, 22, 38);
        assertEquals(0, world.cameraX);
        assertEquals(0, world.cameraY);
        // Entering by the gate (area 1 at tile 27, 11) clamps the camera to the map's far corner.
        Phone.onPhone(() -> world.enterMap(1, 0));
        assertEquals(240, world.cameraX);
        assertEquals(48, world.cameraY);
    }

    @Test
    public void flagsHideAndShowSpritesOnceAndStayAfterAReload() {
        byte[] gardener = world.objects[0];
        int sprites = world.spriteCount;
        world.setFlagObject(gardener);
        world.setFlagObject(gardener);
        assertEquals(1, world.flagCount);
        assertEquals(0, world.flags[0]);
        assertEquals(9, gardener[5] & 9);
        assertEquals(sprites - 1, world.spriteCount);
        world.clearFlagObject(gardener);
        assertEquals(0, world.flagCount);
        assertEquals(0, gardener[5] & 9);
        assertEquals(sprites, world.spriteCount);
        // A flag on the guard (id 7) hides him again when the stage is loaded anew.
        world.setFlagObject(world.objects[7]);
        Phone.onPhone(() -> world.enterMap(0, 0));
        assertEquals(8, world.objects[7][5] & 8);
        assertEquals(0, world.objects[0][5] & 8);
        assertEquals(sprites - 1, world.spriteCount);
        // A dialogue with status 0x20 flags itself when it ends.
        world.objects[0][5] |= 0x20;
        Phone.tap(Phone.RIGHT, 5);
        Phone.tap(Phone.CONFIRM, 2);
        assertEquals(8, world.objects[0][5] & 8);
        assertEquals(sprites - 2, world.spriteCount);
    }

    @Test
    public void useItemAppliesItsStatBytes() {
        // Flat: 金创药 +50, capped at the maximum.
        world.curHp[0] = 20;
        assertEquals((short) (0x8000 | 50), world.useItem((short) 8, 0));
        assertEquals(70, world.curHp[0]);
        world.useItem((short) 8, 0);
        assertEquals(93, world.curHp[0]);
        assertEquals(3, world.inventory[8]);
        // Percent: 大还丹 heals half the maximum.
        world.curHp[0] = 1;
        assertEquals((short) (0x8000 | 46), world.useItem((short) 10, 0));
        assertEquals(47, world.curHp[0]);
        world.curMp[0] = 0;
        assertEquals(25, world.useItem((short) 11, 0));
        assertEquals(25, world.curMp[0]);
        // None left.
        assertEquals(-1, world.useItem((short) 10, 0));
        // Equip: 青钢剑 in slot 0 sets weaponAttack, and the old sword goes back to the bag.
        world.inventory[2] = 1;
        assertEquals(-1, world.useItem((short) 2, 0));
        assertEquals(2, world.equipment[0][0]);
        assertEquals(12, world.weaponAttack[0]);
        assertEquals(1, world.inventory[1]);
        assertEquals(0, world.inventory[2]);
        // A treasure in slot 2 sets treasureBonus.
        world.inventory[20] = 1;
        assertEquals(-1, world.useItem((short) 20, 0));
        assertEquals(20, world.equipment[0][2]);
        assertEquals(10, world.treasureBonus[0]);
        // A mount takes slot 3 and raises the maximum HP by 10 %, 20 % or 50 %.
        world.inventory[14] = 1;
        world.inventory[15] = 1;
        assertEquals(-1, world.useItem((short) 14, 0));
        assertEquals(14, world.equipment[0][3]);
        assertEquals(102, world.maxHp[0]);
        world.useItem((short) 15, 0);
        assertEquals(15, world.equipment[0][3]);
        assertEquals(111, world.maxHp[0]);
        assertEquals(1, world.inventory[14]);
        // A letter only unit 1 may use: refused, and kept.
        world.inventory[17] = 1;
        assertEquals(-2, world.useItem((short) 17, 0));
        assertEquals(1, world.inventory[17]);
    }

    @Test
    public void merchantMoneyRules() {
        byte[] merchant = world.objects[3];
        world.tradeMode = 0;
        world.gold = 47;
        world.onChoiceSelected((short) 0, merchant);
        assertEquals("你的银两不够！", RpgCanvas.texts[7]);
        assertEquals(0, world.inventory[0]);
        world.gold = 48;
        world.onChoiceSelected((short) 0, merchant);
        assertEquals(0, world.gold);
        assertEquals(1, world.inventory[0]);
        // Selling: half the price, at most 9999 in all; price 0 cannot be sold.
        world.tradeMode = 1;
        world.gold = 9990;
        world.inventory[15] = 1;
        world.onChoiceSelected((short) 15, merchant);
        assertEquals("卖出了一个黄骠马", RpgCanvas.texts[7]);
        assertEquals(9999, world.gold);
        assertEquals(0, world.inventory[15]);
        world.gold = 100;
        world.onChoiceSelected((short) 0, merchant);
        assertEquals(124, world.gold);
        world.inventory[3] = 1;
        world.onChoiceSelected((short) 3, merchant);
        assertEquals("此物品不能买卖！", RpgCanvas.texts[7]);
        assertEquals(1, world.inventory[3]);
        assertEquals(124, world.gold);
    }

    @Test
    public void listCursorWrapsAndScrolls() {
        for (int i = 0; i < 15; i++) {
            world.inventory[i] = 1;
        }
        Phone.walkToTheMerchant();
        Phone.tap(Phone.RIGHT);
        assertEquals(15, world.getTopObject()[11]);
        Phone.tap(Phone.UP);
        assertEquals(14, world.cursorIndex);
        assertEquals(4, world.scrollOffset);
        Phone.tap(Phone.DOWN);
        assertEquals(0, world.cursorIndex);
        assertEquals(0, world.scrollOffset);
        Phone.tap(Phone.DOWN, 11);
        assertEquals(11, world.cursorIndex);
        assertEquals(1, world.scrollOffset);
        Phone.tap(Phone.UP, 11);
        assertEquals(0, world.cursorIndex);
        assertEquals(0, world.scrollOffset);
    }

    @Test
    public void softKeysAndPadAreHitInsideTheirBoxes() {
        int[][] softKeys = {{1, 221, 3}, {0, 221, 0}, {38, 319, 3}, {39, 300, 0}, {1, 220, 0}, {1, 320, 0},
                {201, 221, 1}, {200, 221, 0}, {239, 319, 1}, {240, 300, 0}};
        for (int[] k : softKeys) {
            assertEquals(k[0] + "," + k[1], k[2], GameMidlet.hitSoftKey(world, k[0], k[1]));
        }
        // The pad: 40 x 30, centred on the bottom edge, split in thirds.
        int[][] pad = {{120, 295, -1}, {120, 315, -2}, {105, 304, -3}, {135, 304, -4}};
        for (int[] p : pad) {
            assertEquals(p[0] + "," + p[1], p[2], GameMidlet.hitDpad(world, p[0], p[1], 0, 0));
        }
        // Elsewhere: the larger offset from the hero; ties and no offset go vertical, up for y <= 0.
        int[][] around = {{200, 110, -4}, {0, 110, -3}, {110, 0, -1}, {110, 200, -2}, {100, 100, -1}, {150, 150, -2},
                {50, 50, -1}, {100, 50, -1}};
        for (int[] a : around) {
            assertEquals(a[0] + "," + a[1], a[2], GameMidlet.hitDpad(world, a[0], a[1], 100, 100));
        }
    }
}
