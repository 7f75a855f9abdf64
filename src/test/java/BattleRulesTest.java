import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules the battles rest on. Enemy types: 2 the bandit (level 1, category 0), 3 the wolf
 * (level 2, category 1). Battle 5 holds two bandits, battle 4 one wolf.
 */
public class BattleRulesTest {

    static final short BANDIT = 2;
    static final short WOLF = 3;

    RpgCanvas world;

    @Before
    public void aNewHero() {
        Phone.newGame();
        world = Phone.world;
        // Only a loaded record sets the party size; a new game keeps the last one.
        world.unitCount = 1;
        world.battleFormation = 5;
        RpgCanvas.enemyOffset = 0;
        world.enemyHp = new int[] {195, 195, 0};
    }

    @Test
    public void calcDamageByModeAndEnemyCategory() {
        // Level 1: attack 28, weaponAttack 8; base 28 * 2.3 + 8 * 3 = 88, less 12 % of 64 a level below.
        assertEquals(88, world.calcDamage(BANDIT, (short) 99));
        assertEquals(81, world.calcDamage(WOLF, (short) 99));
        // The skill modes add a bonus shared by the living enemies.
        assertEquals(88 * 150 / 100 + 50, world.calcDamage(BANDIT, RpgCanvas.modeSingle));
        assertEquals(88 * 2 + 100, world.calcDamage(BANDIT, RpgCanvas.modeSkill));
        assertEquals(88 * 250 / 100 + 150, world.calcDamage(BANDIT, RpgCanvas.modeMagic));
        world.enemyHp[1] = 0;
        assertEquals(88 * 150 / 100 + 100, world.calcDamage(BANDIT, RpgCanvas.modeSingle));
        // The treasure bonus adds its percentage to the skill modes only.
        world.treasureBonus[0] = 10;
        assertEquals(232 + 23, world.calcDamage(BANDIT, RpgCanvas.modeSingle));
        assertEquals(88, world.calcDamage(BANDIT, (short) 99));
        // Categories 3 and 4 take 66 %.
        world.enemyLevels[WOLF] = 3 * 50 + 2;
        assertEquals(81 * 66 / 100, world.calcDamage(WOLF, (short) 99));
    }

    @Test
    public void calcSkillDamageByLevelAndCategory() {
        // Level 1: HP curve 93, defense 18, armorDefense 8: 15 - 3 - 2 = 10, then 70 %.
        assertEquals(7, world.calcEnemyDamage(BANDIT, (short) 99, 0));
        // A level above adds 10 % of half the curve; category 1 deals 166 %.
        assertEquals((10 + 4) * 166 / 100 * 70 / 100, world.calcEnemyDamage(WOLF, (short) 99, 0));
        // Two levels below: 134 / 6 - 30 / 6 - 8 / 3 - 10 % of 2 x 134 / 6.
        world.level[0] = 3;
        world.applyLevel(3, 0);
        assertEquals((22 - 5 - 2 - 4) * 70 / 100, world.calcEnemyDamage(BANDIT, (short) 99, 0));
        // Never below 0.
        world.armorDefense[0] = 100;
        assertEquals(0, world.calcEnemyDamage(BANDIT, (short) 99, 0));
    }

    @Test
    public void skillCostsAndGold() {
        assertEquals(32, world.getSkillCost(0, RpgCanvas.modeSingle));
        assertEquals(86, world.getSkillCost(0, RpgCanvas.modeSkill));
        assertEquals(24, world.getSkillCost(0, RpgCanvas.modeItem));
        assertEquals(131, world.getSkillCost(0, RpgCanvas.modeMagic));
        assertEquals(0, world.getSkillCost(0, (short) 99));
        // 95 / 19 = 5 for a bandit, times the two of battle 5; 130 / 19 = 6 for the lone wolf.
        assertEquals(10, world.calcExp(BANDIT));
        world.battleFormation = 4;
        assertEquals(6, world.calcExp(WOLF));
        // An enemy two levels above the hero adds a bonus.
        world.level[0] = 0;
        assertEquals(7, world.calcExp(WOLF));
    }

    @Test
    public void gainExpLevelsUpAtTheThresholdLearnsAtSixAndTwelveAndStopsAtFifteen() {
        assertEquals("获得91点经验", world.gainExp(91, 0));
        assertEquals(1, world.level[0]);
        world.curHp[0] = 1;
        assertEquals("获得0点经验。吕布升为2级", world.gainExp(0, 0));
        assertEquals(2, world.level[0]);
        assertEquals(2 - 130, world.expBar[0]);
        assertEquals(world.maxHp[0], world.curHp[0]);
        assertEquals(112, world.maxHp[0]);
        // A surplus past the next threshold leaves the bar at 1.
        world.expBar[0] = 500;
        world.gainExp(0, 0);
        assertEquals(1, world.expBar[0]);
        // Level 6 teaches 破阵, level 12 天雷.
        world.level[0] = 5;
        world.expBar[0] = -3;
        assertEquals("获得0点经验。吕布升为6级，学会破阵", world.gainExp(0, 0));
        world.level[0] = 11;
        world.expBar[0] = -3;
        assertEquals("获得0点经验。吕布升为12级，学会天雷", world.gainExp(0, 0));
        assertEquals(4, world.skillCount[0]);
        assertArrayEquals(new short[] {0, 2, 1, 3}, new short[] {world.skillList[0][0], world.skillList[0][1], world.skillList[0][2],
                world.skillList[0][3]});
        world.level[0] = 15;
        world.expBar[0] = 100;
        assertEquals("获得10点经验", world.gainExp(10, 0));
        assertEquals(15, world.level[0]);
    }

    @Test
    public void applyLevelRaisesHpWithTheMount() {
        int[] mounts = {-1, 14, 15, 16};
        int[] hp = {93, 102, 111, 139};
        for (int i = 0; i < mounts.length; i++) {
            world.equipment[0][3] = (short) mounts[i];
            world.applyLevel(1, 0);
            assertEquals(hp[i], world.maxHp[0]);
            assertEquals(50, world.maxMp[0]);
        }
        world.curHp[0] = 139;
        world.equipment[0][3] = -1;
        world.applyLevel(1, 0);
        assertEquals(93, world.curHp[0]);
        world.applyLevel(3, 0);
        assertEquals(134, world.maxHp[0]);
        assertEquals(38, world.attack);
        assertEquals(30, world.defense);
    }

    private void meetTheBandits() {
        Phone.meetBattle(14);
        assertEquals(3, Phone.top());
    }

    @Test
    public void skillListShowsOnlyWhatTheMpAllows() {
        meetTheBandits();
        world.curMp[0] = 30;
        world.menuSel[0] = 1;
        Phone.tap(Phone.CONFIRM);
        byte[] list = world.getTopObject();
        assertEquals(1, list[11]);
        assertEquals(RpgCanvas.modeItem, list[13]);
        Phone.tap(Phone.BACK);
        Phone.tap(Phone.BACK);
        world.curMp[0] = 23;
        Phone.tap(Phone.CONFIRM);
        assertEquals(0, world.getTopObject()[11]);
        assertEquals("没有可用绝技", world.message);
    }

    @Test
    public void targetSelectionSkipsFallenEnemies() {
        RpgCanvas.enemyCounts[5] = 2;
        meetTheBandits();
        world.enemyHp[1] = 0;
        world.menuSel[0] = 0;
        Phone.tap(Phone.CONFIRM);
        assertTrue(RpgCanvas.pickingTarget);
        assertEquals(0, RpgCanvas.selectedIndex);
        Phone.tap(Phone.DOWN);
        assertEquals(2, RpgCanvas.selectedIndex);
        Phone.tap(Phone.DOWN);
        assertEquals(0, RpgCanvas.selectedIndex);
        Phone.tap(Phone.UP);
        assertEquals(2, RpgCanvas.selectedIndex);
        // With one enemy left it is struck at once.
        Phone.tap(Phone.BACK);
        world.enemyHp[0] = 0;
        Phone.tap(Phone.CONFIRM);
        assertEquals(2, RpgCanvas.selectedIndex);
        assertEquals(6, world.getTopObject()[7]);
    }

    @Test
    public void anAttackOnAllHitsEachAllyOnce() {
        world.unitCount = 2;
        meetTheBandits();
        byte[] battle = world.getTopObject();
        // Each ally strikes the first bandit; then the first bandit's attack is turned on all (255).
        for (int i = 0; i < 200 && !(battle[7] == 5 && world.animFrame > 1); i++) {
            if (battle[7] == 1 && (world.unitFlags[world.currentUnit] & 1) == 0 && !RpgCanvas.enemyPhase) {
                world.menuSel[world.currentUnit] = 0;
                Phone.tap(Phone.CONFIRM, 2);
            }
            Phone.frames(1);
        }
        world.targetUnit = 255;
        int[] hp = {world.curHp[0], world.curHp[1]};
        for (int i = 0; i < 20 && battle[7] != 1; i++) {
            Phone.frames(1);
        }
        for (int t = 0; t < 2; t++) {
            assertEquals(hp[t] - world.calcEnemyDamage((short) battle[11], world.attackMode, t) * world.damagePercent / 100, world.curHp[t]);
        }
        // The other bandit's turn, then the menu is back.
        for (int i = 0; i < 40 && RpgCanvas.enemyPhase; i++) {
            Phone.frames(1);
        }
        assertEquals(1, battle[7]);
    }

    @Test
    public void healForOneOfTwoAlliesIsPaidOnceAndRefundedOnCancel() {
        world.unitCount = 2;
        meetTheBandits();
        byte[] battle = world.getTopObject();
        world.curMp[0] = 30;
        int cost = world.getSkillCost(0, RpgCanvas.modeItem);
        // 技, then 疗伤, the one skill 30 MP allows: with two allies standing, one is chosen first.
        world.menuSel[0] = 1;
        Phone.tap(Phone.CONFIRM);
        Phone.tap(Phone.CONFIRM);
        Phone.frames(2);
        assertEquals(14, battle[7]);
        assertEquals(30 - cost, world.curMp[0]);
        Phone.tap(Phone.BACK);
        assertEquals(1, battle[7]);
        assertEquals(30, world.curMp[0]);
        Phone.tap(Phone.CONFIRM);
        Phone.tap(Phone.CONFIRM);
        Phone.frames(2);
        // Down moves the choice to the second ally, who gets the 68 HP.
        world.curHp[1] = 1;
        Phone.tap(Phone.DOWN);
        assertEquals(1, world.actionUnit);
        Phone.tap(Phone.CONFIRM);
        assertEquals(11, battle[7]);
        assertEquals(30 - cost, world.curMp[0]);
        assertEquals(69, world.curHp[1]);
    }

    @Test
    public void aTapOnTheWheelPicksForTheAllyWhoseTurnItIs() {
        world.unitCount = 2;
        meetTheBandits();
        byte[] battle = world.getTopObject();
        world.menuSel[0] = 0;
        Phone.tap(Phone.CONFIRM, 2);
        for (int i = 0; i < 20 && world.currentUnit != 1; i++) {
            Phone.frames(1);
        }
        assertEquals(1, battle[7]);
        // Slot 1, left of the wheel's centre, is 技 for the second ally too.
        Phone.touch(240 - 57 - 16, world.panelY + world.panelHeight);
        assertEquals(8, Phone.top());
        assertEquals(0, world.menuSel[1]);
    }

    @Test
    public void statusFortyGivesASecondRoundBeforeTheVictory() {
        meetTheBandits();
        byte[] battle = world.getTopObject();
        int key = world.portraitKey;
        int[] startHp = world.enemyHp.clone();
        assertEquals(0x40, battle[5] & 0x40);
        world.enemyHp[1] = 0;
        world.enemyHp[0] = 1;
        world.menuSel[0] = 0;
        Phone.tap(Phone.CONFIRM);
        Phone.frames(10);
        assertEquals(3, Phone.top());
        assertEquals(1, battle[7]);
        assertEquals(0, battle[5] & 0x41);
        assertEquals(key + 1, world.portraitKey);
        assertEquals(0, world.unitFlags[0]);
        // Round two: the bandits stand again with their start HP, and a target is picked among them.
        assertArrayEquals(startHp, world.enemyHp);
        Phone.tap(Phone.CONFIRM);
        assertTrue(RpgCanvas.pickingTarget);
        assertEquals(0, RpgCanvas.selectedIndex);
        Phone.tap(Phone.DOWN);
        assertEquals(1, RpgCanvas.selectedIndex);
        Phone.tap(Phone.UP);
        assertEquals(0, RpgCanvas.selectedIndex);
        // One bandit down is no victory: the other attacks, then the menu comes back.
        world.enemyHp[0] = 1;
        Phone.tap(Phone.CONFIRM);
        Phone.frames(40);
        assertEquals(3, Phone.top());
        assertEquals(1, battle[7]);
        assertEquals(startHp[1], world.enemyHp[1]);
        world.enemyHp[1] = 1;
        Phone.tap(Phone.CONFIRM);
        Phone.frames(10);
        assertEquals(2, Phone.top());
        assertTrue(RpgCanvas.texts[7].startsWith("战斗胜利。"));
    }
}
