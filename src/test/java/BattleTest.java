/*
 * Drives whole battles with key presses and frames through the Play helper and checks what they
 * yield: rewards, damage, healing, skills, items, the battle shop, escapes and defeat, plus the
 * experience rules of Party. Each test starts a fresh game, reads battle fields by name through
 * Play.field, and waits on Game.state, where 10 is the world, 11 a GameScreen page and 12 a
 * battle.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MicroEmulatorRunner.class)
public class BattleTest {
    /**
     * Digit keys serve as arrows and fire because Game's masks include them, e.g. KEYS_UP is 16388
     * = 0x4000 | 1 << 2, so digit 2 counts as up, and KEYS_FIRE is 65568 = 0x10000 | 1 << 5, so
     * digit 5 fires.
     */
    private static final int UP = Canvas.KEY_NUM2;
    private static final int LEFT = Canvas.KEY_NUM4;
    private static final int RIGHT = Canvas.KEY_NUM6;
    private static final int DOWN = Canvas.KEY_NUM8;
    private static final int FIRE = Canvas.KEY_NUM5;

    @Before
    public void newGame() {
        Play.start();
    }

    @Test
    public void winningABossFightGivesExperienceMoneyAndTheDrop() {
        Play.strengthen(1000, 0, 1000);
        int money = Party.getSpiritPoints();
        int drops = Play.count(203);
        // Digit 9 sets bit 1 << 9, which updateWorld answers with startBattle(true), so the boss
        // fight opens at once.
        Play.press(Canvas.KEY_NUM9);
        assertEquals(12, Game.state);
        // The 3000-frame cap makes a battle that never ends fail the asserts below instead of
        // hanging the test.
        for (int i = 0; i < 3000 && Game.state == 12; ++i) {
            Play.press(FIRE);
            Play.frames(1);
        }
        // State 14 never stays, since setState rewrites it to 10, so 10 is what a finished battle
        // leaves.
        assertEquals(10, Game.state);
        // As the next test shows, 30 points lift level 1 to 2, so the boss's reward must bring
        // member 0 to exactly level 2 with nothing over.
        assertEquals(2, Party.getLevel(0));
        assertEquals(0, Party.getExp(0));
        assertEquals(money + 100, Party.getSpiritPoints());
        assertEquals(drops + 1, Play.count(203));
        assertEquals(-1, Battle.savedAction);
    }

    @Test(timeout = 20000)
    public void theLastEnemyFallingWhileAGaugeFillsWinsTheBattle() {
        Play.press(FIRE);
        Play.untilIdle();
        // Zeroing column 2 of every enemy and matching the first ally gauge to the second checks,
        // in one frame, that the win (battle state 11) is still noticed while a gauge fills.
        int[][] enemies = (int[][]) Play.field(Play.game.battle, "enemyStats");
        for (int i = 0; i < enemies.length; ++i) {
            enemies[i][2] = 0;
        }
        Battle.allyGauge[0] = Battle.allyGauge[1];
        Play.frames(1);
        assertEquals(11, Play.battleState());
    }

    @Test
    public void experienceRaisesOneLevelPerThresholdAndRefillsHpUpToTheCap() {
        // HP starts at 1 so that the refill on level-up shows.
        Party.curStats[0][2] = 1;
        // 29 points stay below the first threshold; the 30th lifts level 1 to 2 with 0 left, and
        // the level-up refills HP to the maximum in tempStats.
        Party.addExp(0, 29);
        assertEquals(1, Party.getLevel(0));
        assertEquals(29, Party.getExp(0));
        assertEquals(1, Party.curStats[0][2]);
        Party.addExp(0, 1);
        assertEquals(2, Party.getLevel(0));
        assertEquals(0, Party.getExp(0));
        assertEquals(Party.tempStats[0][2], Party.curStats[0][2]);
        // From level 2 with 0 points, 400 points cross three thresholds and leave 50, giving level
        // 5.
        assertEquals(3, Party.previewLevelGain(0, 400));
        Party.addExp(0, 400);
        assertEquals(5, Party.getLevel(0));
        assertEquals(50, Party.getExp(0));
        // A cap of 6 stops any amount of experience at level 6; -1 is put back because Settings is
        // static and Game.start does not reset it.
        Settings.maxLevel = 6;
        Party.addExp(0, 100000);
        assertEquals(6, Party.getLevel(0));
        Settings.maxLevel = -1;
        // With no cap set the level still stops at 99, so from 98 even ten million points give one
        // level.
        Party.levels[0] = 98;
        assertEquals(1, Party.previewLevelGain(0, 10000000));
        Party.addExp(0, 10000000);
        assertEquals(99, Party.getLevel(0));
    }

    @Test
    public void anAttackDealsAttackSquaredOverAttackPlusDefenceWithinTenPercent() {
        Play.press(FIRE);
        assertTrue(Play.untilTurn());
        int[][] enemies = (int[][]) Play.field(Play.game.battle, "enemyStats");
        int attack = Party.tempStats[0][0];
        int before = enemies[0][2];
        // Expected damage is attack² / (attack + defence): attack 20 against defence 5 gives 400 /
        // 25 = 16, accepting 14 to 17; the upper bound is also clamped to the enemy's remaining
        // HP, and a zero hit passes.
        int expected = attack * attack / (attack + enemies[0][1]);
        Play.press(FIRE, FIRE, FIRE);
        Play.untilIdle();
        int damage = before - Math.max(enemies[0][2], 0);
        assertTrue("damage " + damage + " for " + expected,
                damage == 0 || damage >= expected * 90 / 100 && damage <= Math.min(before, expected * 110 / 100));
    }

    @Test
    public void aHealingSkillRestoresItsShareOfMaximumHpAndCostsItsShareOfMp() {
        Play.press(FIRE);
        assertTrue(Play.untilTurn());
        // At 10 HP the 50% heal cannot reach the maximum, so the exact sum shows the share; the MP
        // assert expects 100 before a cost of 15.
        Party.curStats[0][2] = 10;
        Play.press(FIRE, LEFT, FIRE, DOWN, DOWN, FIRE, FIRE);
        Play.untilIdle();
        assertEquals(10 + Party.tempStats[0][2] * 50 / 100, Party.curStats[0][2]);
        assertEquals(100 - 15, Party.curStats[0][3]);

        assertTrue(Play.untilTurn());
        // Five below the maximum, the same heal is clipped to the maximum.
        Party.curStats[0][2] = (short) (Party.tempStats[0][2] - 5);
        Play.press(FIRE, LEFT, FIRE, DOWN, DOWN, FIRE, FIRE);
        Play.untilIdle();
        assertEquals(Party.tempStats[0][2], Party.curStats[0][2]);
    }

    @Test
    public void aSkillForAllEnemiesHitsEachAndOneForAllAlliesHealsEach() {
        Party.partyOrder[1] = 2;
        Party.partySize = 1;
        Play.strengthen(0, 1000, 1000);
        boolean hitAll = false;
        boolean healedAll = false;
        while (!hitAll || !healedAll) {
            if (Game.state == 10) {
                Play.press(FIRE);
            }
            // When no turn comes, the fight is pressed through to its end and a new one is
            // started.
            if (!Play.untilTurn()) {
                while (Game.state == 12) {
                    Play.press(FIRE);
                    Play.frames(1);
                }
                continue;
            }
            int member = ((int[]) Play.field(Battle.class, "teamIndex"))[Battle.activeIndex];
            int[][] enemies = (int[][]) Play.field(Play.game.battle, "enemyStats");
            int[] before = new int[enemies.length];
            for (int i = 0; i < enemies.length; ++i) {
                before[i] = enemies[i][2];
            }
            // Both allies drop to 1 HP so a heal for all shows on each.
            Party.curStats[0][2] = 1;
            Party.curStats[2][2] = 1;
            if (member == 0) {
                Play.press(FIRE, LEFT, FIRE, DOWN, FIRE, FIRE);
                Play.untilIdle();
                for (int i = 0; i < enemies.length; ++i) {
                    // Enemies already down before the skill are skipped.
                    assertTrue(before[i] <= 0 || enemies[i][2] < before[i]);
                }
                hitAll = true;
            } else {
                Play.press(FIRE, LEFT, FIRE, FIRE, FIRE);
                Play.untilIdle();
                assertTrue(Party.curStats[0][2] > 1 && Party.curStats[2][2] > 1);
                healedAll = true;
            }
        }
    }

    @Test
    public void skillsNeedTheirMpAndMustBeLearned() {
        Play.press(FIRE);
        assertTrue(Play.untilTurn());
        Party.curStats[0][3] = 5;
        Play.press(FIRE, LEFT, FIRE, FIRE);
        // The MP check comes before any cost: MP stays 5 and the battle stays in state 3.
        assertEquals("魔法不足", Play.toast());
        Play.dismiss();
        assertEquals(5, Party.curStats[0][3]);
        assertEquals(3, Play.battleState());
        // Moving up picks a skill member 0 has not learned, which is refused as well.
        Play.press(UP, FIRE);
        assertEquals("技能尚未习得", Play.toast());
        Play.dismiss();
        assertEquals(3, Play.battleState());
    }

    @Test
    public void aBattleItemHealsByItsEffectAndIsUsedUp() {
        Play.press(FIRE);
        assertTrue(Play.untilTurn());
        Party.curStats[0][2] = 5;
        int potions = Play.count(200);
        // The item command opens GameScreen page 2 as state 11; confirming there returns to the
        // battle, where the item heals 60.
        Play.press(FIRE, RIGHT, FIRE);
        assertEquals(11, Game.state);
        assertEquals(2, GameScreen.screenId);
        Play.press(FIRE);
        assertEquals(12, Game.state);
        Play.press(FIRE);
        Play.untilIdle();
        assertEquals(5 + 60, Party.curStats[0][2]);
        assertEquals(potions - 1, Play.count(200));
    }

    @Test
    public void theBattleShopSellsAtDoublePrice() {
        Play.press(FIRE);
        assertTrue(Play.untilTurn());
        int money = Party.getSpiritPoints();
        int potions = Play.count(200);
        Play.press(FIRE, UP, FIRE);
        assertEquals(4, GameScreen.screenId);
        // setState(11) sets showPrice for page 4, the shop opened from a battle.
        assertTrue(Game.showPrice);
        Play.press(FIRE, FIRE);
        // One item 200 costs 2 × 30 here.
        assertEquals(money - 2 * 30, Party.getSpiritPoints());
        assertEquals(potions + 1, Play.count(200));
        Play.dismiss();
        Play.press(Play.RIGHT_SOFT);
        Play.frames(1);
        assertEquals(12, Game.state);
        assertEquals(1, Play.battleState());
    }

    @Test
    public void aboutHalfTheEscapesSucceedAndABossCannotBeEscaped() {
        Play.strengthen(0, 1000, 1000);
        int tries = 0;
        int escapes = 0;
        while (tries < 40) {
            if (Game.state == 10) {
                Play.press(FIRE);
            }
            assertTrue(Play.untilTurn());
            Play.press(FIRE, DOWN, FIRE);
            Play.frames(2);
            ++tries;
            if (Game.state == 10) {
                ++escapes;
                assertEquals("成功逃跑", Play.toast());
                Play.dismiss();
            } else {
                assertEquals("逃跑失败", Play.toast());
                Play.dismiss();
            }
        }
        // Accepting 8 to 32 of 40 keeps an even chance from failing the test on ordinary luck.
        assertTrue(escapes + " of 40", escapes >= 8 && escapes <= 32);

        // A fight still running after the last try is closed by hand so that digit 9 is read on
        // the world.
        if (Game.state == 12) {
            Play.game.battle.releaseImages();
            Game.setState(10);
        }
        Play.press(Canvas.KEY_NUM9);
        assertTrue(Play.untilTurn());
        Play.press(FIRE, DOWN, FIRE);
        Play.frames(1);
        // The boss fight refuses escape and stays in state 12.
        assertEquals("无法逃跑", Play.toast());
        assertEquals(12, Game.state);
    }

    @Test
    public void aLostBossFightReturnsToTheWorldWithHpRestored() {
        Party.curStats[0][2] = 1;
        Play.press(Canvas.KEY_NUM9);
        // With 1 HP the party loses; each defeat toast is dismissed until the world returns.
        for (int i = 0; i < 3000 && Game.state == 12; ++i) {
            if (Play.toast() != null) {
                assertEquals("战斗失败", Play.toast());
                Play.dismiss();
            }
            Play.press(FIRE);
            Play.frames(1);
        }
        assertEquals(10, Game.state);
        assertEquals(Party.tempStats[0][2], Party.curStats[0][2]);
    }
}
