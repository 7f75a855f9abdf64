import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** 侯府后园 (stage 0): the hero enters at (48, 48), its feet on tile row 4. */
public class MapTest {

    RpgCanvas world;

    @Before
    public void enterTheGarden() {
        Phone.newGame();
        world = Phone.world;
    }

    @Test
    public void walkStepsEightPixelsStopsAtWallsAndBoxesAndTheCameraFollows() {
        Phone.tap(Phone.RIGHT, 4);
        assertEquals(80, world.playerX);
        assertEquals(2, world.facing);
        // The gardener's box stops the fifth step.
        Phone.tap(Phone.RIGHT);
        assertEquals(80, world.playerX);
        assertEquals(2, Phone.top());
        Phone.tap(Phone.CONFIRM, 2);
        // The wall along the left edge stops the feet at x 16.
        Phone.tap(Phone.LEFT, 10);
        assertEquals(16, world.playerX);
        assertEquals(0, world.cameraX);
        // Key 9: a blocked step slides round the corner instead.
        Phone.tap(57);
        Phone.tap(Phone.LEFT);
        assertEquals(16, world.playerX);
        assertEquals(56, world.playerY);
        Phone.tap(57);
        Phone.tap(Phone.LEFT);
        assertEquals(56, world.playerY);
        // Along row 5 to the guard's line: the camera follows, up to the map's end.
        Phone.tap(Phone.RIGHT, 50);
        assertEquals(400, world.playerX);
        assertEquals(240, world.cameraX);
    }

    @Test
    public void everyThirtyStepsHealAFewPointsAndRearmTheBoxes() {
        world.curHp[0] = 50;
        world.curMp[0] = 49;
        world.stepCount = 0;
        world.collisionBoxes[0][1] |= 1;
        for (int i = 0; i < 15; i++) {
            Phone.tap(Phone.DOWN);
            Phone.tap(Phone.UP);
        }
        assertEquals(53, world.curHp[0]);
        assertEquals(50, world.curMp[0]);
        assertEquals(0, world.collisionBoxes[0][1] & 1);
        assertEquals(0, world.stepCount);
    }

    @Test
    public void talkShowsTheDialoguePageByPageAndClosesAfterTheLast() {
        Phone.tap(Phone.RIGHT, 5);
        byte[] dialogue = world.getTopObject();
        assertEquals(2, dialogue[4]);
        assertEquals(-4, dialogue[13]);
        assertEquals(1, dialogue[12]);
        assertEquals(28, world.textPos);
        Phone.tap(Phone.CONFIRM);
        assertEquals(2, dialogue[12]);
        assertEquals(48, world.textPos);
        Phone.tap(Phone.BACK);
        assertEquals(-1, Phone.top());
        // The gardener talks again: he is not flagged.
        Phone.tap(Phone.RIGHT);
        assertEquals(2, Phone.top());
    }

    @Test
    public void pickUpAddsItemsAndGoldSaysSoAndTheChestIsGoneForGood() {
        int sprites = world.spriteCount;
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.RIGHT, 14);
        Phone.tap(Phone.UP);
        assertEquals("得到 300 两银子和 2 个金创药", RpgCanvas.texts[8]);
        assertEquals(1100, world.gold);
        assertEquals(7, world.inventory[8]);
        assertEquals(8, world.objects[1][5] & 8);
        assertEquals(sprites - 1, world.spriteCount);
        Phone.tap(Phone.CONFIRM);
        // Its box no longer stops the hero.
        Phone.tap(Phone.UP);
        assertEquals(48, world.playerY);
        assertEquals(1100, world.gold);
    }

    @Test
    public void healRefillsHpAndMp() {
        world.curHp[0] = 10;
        world.curMp[0] = 5;
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.RIGHT, 22);
        Phone.tap(Phone.UP);
        assertEquals(93, world.curHp[0]);
        assertEquals(50, world.curMp[0]);
        assertEquals(2, Phone.top());
        assertEquals(RpgCanvas.texts[21].length(), world.textPos);
    }

    @Test
    public void leverHidesTheGuardAndTheGateLeadsToTheCityAndBack() {
        int sprites = world.spriteCount;
        // The guard's line stops the hero and tells him why.
        Phone.tap(Phone.DOWN, 14);
        Phone.tap(Phone.RIGHT, 50);
        assertEquals(2, Phone.top());
        assertEquals(22, world.getTopObject()[16]);
        Phone.tap(Phone.CONFIRM, 2);
        short guardX = world.playerX;
        // The lever at (14, 12).
        Phone.tap(Phone.LEFT, (guardX - 224) / 8);
        Phone.tap(Phone.DOWN);
        Phone.frames(1);
        assertEquals(8, world.objects[7][5] & 8);
        assertEquals(sprites - 1, world.spriteCount);
        // Now through the guard's line into the gate's box.
        Phone.tap(Phone.RIGHT, 27);
        assertEquals(4, Phone.top());
        Phone.frames(9);
        assertEquals(4, world.stageId);
        assertEquals(48, world.playerX);
        assertEquals(96, world.playerY);
        assertEquals(2, world.facing);
        // The caption on the first arrival, then the map's name.
        assertEquals(17, Phone.top());
        Phone.frames(27);
        assertEquals(-1, Phone.top());
        assertFalse(world.hasObjects());
        assertEquals(8, world.objects[3][5] & 8);
        // Back through the gate: the guard stays hidden, and the caption does not come again.
        Phone.tap(Phone.LEFT, 3);
        Phone.frames(9);
        assertEquals(0, world.stageId);
        assertEquals(432, world.playerX);
        assertEquals(1, world.facing);
        assertEquals(-1, Phone.top());
        assertEquals(8, world.objects[7][5] & 8);
        Phone.tap(Phone.RIGHT);
        Phone.frames(9);
        assertEquals(4, world.stageId);
        assertEquals(-1, Phone.top());
    }

    @Test
    public void shopBuysAndSellsEachSideKeepingItsCursorAndBackCloses() {
        Phone.walkToTheMerchant();
        assertEquals(8, Phone.top());
        assertEquals("攻击+8/n木剑   48", RpgCanvas.choices[0]);
        Phone.tap(Phone.CONFIRM);
        assertEquals("购买了一个木剑", RpgCanvas.texts[7]);
        assertEquals(752, world.gold);
        assertEquals(1, world.inventory[0]);
        Phone.tap(Phone.CONFIRM);
        assertEquals(8, Phone.top());
        world.gold = 10;
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.CONFIRM);
        assertEquals("你的银两不够！", RpgCanvas.texts[7]);
        assertEquals(10, world.gold);
        Phone.tap(Phone.CONFIRM);
        assertEquals(1, world.cursorIndex);
        // Selling: the stocked items at half price.
        Phone.tap(Phone.RIGHT);
        assertEquals(1, world.tradeMode);
        assertEquals(0, world.cursorIndex);
        Phone.tap(Phone.CONFIRM);
        assertEquals("卖出了一个木剑", RpgCanvas.texts[7]);
        assertEquals(34, world.gold);
        assertEquals(0, world.inventory[0]);
        Phone.tap(Phone.CONFIRM);
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.LEFT);
        assertEquals(0, world.tradeMode);
        assertEquals(1, world.cursorIndex);
        Phone.tap(Phone.RIGHT);
        assertEquals(1, world.cursorIndex);
        Phone.tap(Phone.BACK);
        assertEquals(-1, Phone.top());
    }

    @Test
    public void statusScreenListsARowsItemsUsesOrEquipsOneAndRebuildsTheList() {
        world.inventory[5] = 1;
        world.curHp[0] = 20;
        Phone.tap(Phone.BACK);
        byte[] status = world.getTopObject();
        assertEquals(11, status[4]);
        Phone.tap(Phone.DOWN);
        assertEquals(1, status[7]);
        // Armour: 皮甲 is equipped, armour 4 goes back to the bag.
        Phone.tap(Phone.CONFIRM);
        assertEquals(8, Phone.top());
        assertEquals("防御+10/n皮甲 1 个", RpgCanvas.choices[0]);
        Phone.tap(Phone.CONFIRM);
        assertEquals("装备皮甲", RpgCanvas.texts[7]);
        assertEquals(5, world.equipment[0][1]);
        assertEquals(10, world.armorDefense[0]);
        assertEquals(1, world.inventory[4]);
        Phone.tap(Phone.CONFIRM);
        assertEquals("防御+8/n布衣 1 个", RpgCanvas.choices[0]);
        Phone.tap(Phone.BACK);
        // Medicine: 金创药 heals 50.
        Phone.tap(Phone.DOWN, 3);
        assertEquals(4, status[7]);
        Phone.tap(Phone.CONFIRM);
        Phone.tap(Phone.CONFIRM);
        assertEquals("使用了一个金创药", RpgCanvas.texts[7]);
        assertEquals(70, world.curHp[0]);
        assertEquals(4, world.inventory[8]);
        Phone.tap(Phone.CONFIRM);
        // A letter the hero may not use: after the four medicines.
        world.inventory[17] = 1;
        Phone.tap(Phone.BACK);
        Phone.tap(Phone.CONFIRM);
        Phone.tap(Phone.UP);
        assertEquals("书信/n密信 1 个", RpgCanvas.choices[world.cursorIndex]);
        Phone.tap(Phone.CONFIRM);
        assertEquals("此物品无法使用！", RpgCanvas.texts[7]);
        assertEquals(1, world.inventory[17]);
        Phone.tap(Phone.CONFIRM);
        Phone.tap(Phone.BACK);
        Phone.tap(Phone.BACK);
        assertEquals(-1, Phone.top());
    }

    @Test
    public void touchActsAsSoftKeysPadAndTaps() {
        // The left soft-key box opens the status screen; a tap on its row 4 lists the medicine.
        Phone.touch(10, 230);
        assertEquals(11, Phone.top());
        Phone.touch(150, 16 + 4 * 22 + 5);
        assertEquals(8, Phone.top());
        assertEquals("气+30/n回气丹 5 个", RpgCanvas.choices[1]);
        // A tap on list row 1 uses 回气丹.
        world.curMp[0] = 0;
        Phone.touch(40, RpgCanvas.headerHeight + 14 + 5);
        assertEquals(30, world.curMp[0]);
        // A tap inside the dialogue box turns its page, here closing it.
        assertEquals(2, Phone.top());
        Phone.touch(100, 210);
        assertEquals(8, Phone.top());
        Phone.touch(10, 230);
        Phone.touch(10, 230);
        assertEquals(-1, Phone.top());
        // The pad's down arrow, then a tap to the hero's right, walk.
        Phone.touch(120, 316);
        assertEquals(56, world.playerY);
        Phone.touch(200, world.playerY + 19 - world.cameraY);
        assertEquals(56, world.playerX);
        // The right soft-key box opens the menu.
        Phone.touch(220, 230);
        assertTrue(Phone.current() instanceof MenuCanvas);
    }
}
