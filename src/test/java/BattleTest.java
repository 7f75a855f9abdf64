import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The battles of 侯府后园: a wolf at tile (6, 12), two bandits at (10, 12) with a second round. */
public class BattleTest {

    RpgCanvas world;
    byte[] battle;

    @Before
    public void enterTheGarden() {
        Phone.newGame();
        world = Phone.world;
    }

    private void meetTheWolf() {
        battle = Phone.meetBattle(6);
        assertEquals(3, Phone.top());
    }

    private void meetTheBandits() {
        battle = Phone.meetBattle(14);
        assertEquals(3, Phone.top());
    }

    /** Idle frames, as paint sends KEY_NUM0, until the hero may give a command or the battle is over. */
    private void untilCommand() {
        for (int i = 0; i < 300 && Phone.top() == 3; i++) {
            if (battle[7] == 1 && (world.unitFlags[0] & 1) == 0 && !RpgCanvas.enemyPhase && !RpgCanvas.pickingTarget) {
                return;
            }
            Phone.frames(1);
        }
    }

    /** Plain attacks on the first living enemy until the battle ends. */
    private void fightToTheEnd() {
        for (int i = 0; i < 40 && Phone.top() == 3; i++) {
            untilCommand();
            world.menuSel[0] = 0;
            Phone.tap(Phone.CONFIRM);
            if (RpgCanvas.pickingTarget) {
                Phone.tap(Phone.CONFIRM);
            }
        }
    }

    @Test
    public void fightTurnsTheWheelAttacksCastsHealsAndTheEnemiesStrikeBack() {
        meetTheBandits();
        untilCommand();
        // The wheel: 攻 技 逃 物, turned by up and down.
        Phone.tap(Phone.DOWN);
        assertEquals(1, world.menuSel[0]);
        Phone.tap(Phone.DOWN, 3);
        assertEquals(0, world.menuSel[0]);
        Phone.tap(Phone.UP);
        assertEquals(3, world.menuSel[0]);
        Phone.tap(Phone.DOWN);
        // 攻 with two enemies standing: pick the second, then strike.
        Phone.tap(Phone.CONFIRM);
        assertTrue(RpgCanvas.pickingTarget);
        assertEquals(0, RpgCanvas.selectedIndex);
        Phone.tap(Phone.DOWN);
        assertEquals(1, RpgCanvas.selectedIndex);
        Phone.tap(Phone.CONFIRM);
        assertEquals(6, battle[7]);
        Phone.frames(10);
        assertEquals(195, world.enemyHp[0]);
        assertTrue(world.enemyHp[1] < 195);
        // Both bandits strike back in turn.
        untilCommand();
        assertTrue(world.curHp[0] <= 93 - 2 * 6);
        // 技: the skills the MP allows, then 横扫千军 on the target picked last, paid when it lands.
        world.menuSel[0] = 1;
        Phone.tap(Phone.CONFIRM);
        assertEquals(8, Phone.top());
        assertEquals(2, world.getTopObject()[11]);
        Phone.tap(Phone.CONFIRM);
        assertEquals(3, Phone.top());
        Phone.tap(Phone.CONFIRM);
        Phone.frames(13);
        assertEquals(50 - 32, world.curMp[0]);
        assertEquals(0, world.enemyHp[1]);
        untilCommand();
        // 物: items 8-13, here 金创药 for 50.
        world.curHp[0] = 30;
        world.menuSel[0] = 3;
        Phone.tap(Phone.CONFIRM);
        assertEquals(8, Phone.top());
        assertEquals("体力+50/n金创药  5 个", RpgCanvas.choices[0]);
        Phone.tap(Phone.CONFIRM);
        assertEquals(80, world.curHp[0]);
        assertEquals(4, world.inventory[8]);
        // Key 3 uses the first stocked item of slots 0-2: a sword bought earlier.
        untilCommand();
        world.inventory[0] = 1;
        Phone.tap(51);
        assertEquals(0, world.equipment[0][0]);
        assertEquals(0, world.inventory[0]);
        // 逃 ends the battle with its line.
        untilCommand();
        world.menuSel[0] = 2;
        Phone.tap(Phone.CONFIRM);
        assertEquals(2, Phone.top());
        assertEquals("哼，不与你们一般见识。", RpgCanvas.texts[7]);
    }

    @Test
    public void victoryAfterTheSecondRoundGivesGoldItemsAndExperienceAndDisarmsTheBox() {
        world.expBar[0] = -10;
        meetTheBandits();
        byte[] box = RpgCanvas.selectedObject;
        fightToTheEnd();
        String result = RpgCanvas.texts[7];
        assertTrue(result, result.startsWith("战斗胜利。得到 80 两银子，1 个续命膏，1 个密信，获得20点经验。吕布升为2级"));
        assertEquals(880, world.gold);
        assertEquals(1, world.inventory[12]);
        assertEquals(1, world.inventory[17]);
        assertEquals(2, world.level[0]);
        assertEquals(world.maxHp[0], world.curHp[0]);
        assertEquals(1, box[1] & 1);
        // The box no longer starts the battle.
        Phone.tap(Phone.CONFIRM);
        Phone.tap(Phone.UP);
        Phone.tap(Phone.DOWN);
        assertEquals(-1, Phone.top());
    }

    @Test
    public void defeatReturnsTheHeroToTheEntryPointAndRearmsTheBoxes() {
        world.curHp[0] = 1;
        world.collisionBoxes[0][1] |= 1;
        meetTheWolf();
        fightToTheEnd();
        assertEquals(2, Phone.top());
        assertEquals("下次一定不能轻敌", RpgCanvas.texts[7]);
        assertEquals(48, world.playerX);
        assertEquals(48, world.playerY);
        assertEquals(0, world.collisionBoxes[0][1] & 1);
        assertEquals(0, world.unitSlots[0]);
    }

    @Test
    public void touchPicksWheelSlotsAndEnemyTargets() {
        meetTheBandits();
        untilCommand();
        // The wheel sits at (240 - 57, panelY + panelHeight); slot 1, left of it, is 技.
        int cx = 240 - 57;
        int cy = world.panelY + world.panelHeight;
        Phone.touch(cx - 16, cy);
        assertEquals(8, Phone.top());
        assertEquals(0, world.menuSel[0]);
        Phone.tap(Phone.BACK);
        Phone.tap(Phone.BACK);
        // The top slot is 攻: it asks for a target, and a tap on the second bandit strikes him.
        Phone.touch(cx, cy - 16);
        assertTrue(RpgCanvas.pickingTarget);
        Phone.touch(world.panelX + 30 - 10 + 5, world.panelY + world.rowHeight + 12 + 5);
        assertEquals(1, RpgCanvas.selectedIndex);
        assertTrue(battle[7] == 6 || battle[7] == 8);
    }
}
