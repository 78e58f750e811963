/*
 * Checks the paid offers that go through billing.Billing, whose answerPaid sets whether a purchase
 * is paid. @After sets it back to unpaid after every test. @Before starts a Midlet if
 * Midlet.instance is null, then starts the game with sound off and turns sound on afterwards, so
 * the offers run with sound enabled.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import billing.Billing;

@RunWith(MicroEmulatorRunner.class)
public class PurchaseTest {
    private static final int UP = Canvas.KEY_NUM2;
    private static final int FIRE = Canvas.KEY_NUM5;

    @Before
    public void newGameWithSound() throws Exception {
        if (Midlet.instance == null) {
            MicroEmulatorRunner.startMIDlet(Midlet.class);
        }
        Game.soundEnabled = false;
        Play.start();
        Game.soundEnabled = true;
    }

    @After
    public void unpaid() {
        Billing.answerPaid(false);
    }

    /** Fights until the party falls and the defeat popup is closed. */
    private static void loseARandomBattle() {
        // HP of member 0 is forced to 1 before each FIRE, for at most 3000 presses, until a popup
        // appears; the popup must then carry the defeat text.
        Play.press(FIRE);
        for (int i = 0; i < 3000 && Play.toast() == null; ++i) {
            Party.curStats[0][2] = 1;
            Play.press(FIRE);
        }
        assertEquals("战斗失败", Play.toast());
        Play.dismiss();
    }

    private static void openTheFinisherOffer() {
        Play.press(FIRE);
        assertTrue(Play.untilTurn());
        // On the member's turn, FIRE, UP, UP, FIRE reaches the finisher offer.
        Play.press(FIRE, UP, UP, FIRE);
    }

    @Test
    public void anUnpaidReviveEndsTheGame() {
        loseARandomBattle();
        Play.frames(3);
        assertEquals(13, Game.state);
    }

    @Test
    public void aPaidReviveRestoresThePartyAndTheBattleGoesOn() {
        Billing.answerPaid(true);
        loseARandomBattle();
        Play.frames(1);
        // A paid revive keeps state 12, sets HP back to its maximum and leaves the battle at -1,
        // which untilIdle treats as waiting for gauges.
        assertEquals(12, Game.state);
        assertEquals(Party.tempStats[0][2], Party.curStats[0][2]);
        assertEquals(-1, Play.battleState());
    }

    @Test
    public void anUnpaidFinisherLeavesTheActionMenu() {
        openTheFinisherOffer();
        // When unpaid, the battle returns to state 1 and the first enemy's index 2 stays positive.
        assertEquals(1, Play.battleState());
        assertTrue(((int[][]) Play.field(Play.game.battle, "enemyStats"))[0][2] > 0);
    }

    @Test
    public void aPaidFinisherDefeatsEveryEnemy() {
        Billing.answerPaid(true);
        openTheFinisherOffer();
        assertEquals(13, Play.battleState());
        // A paid finisher puts the battle in state 13, which must turn into 11 within 100 frames.
        for (int i = 0; i < 100 && Play.battleState() == 13; ++i) {
            Play.frames(1);
        }
        assertEquals(11, Play.battleState());
    }

    @Test
    public void anUnpaidStarPowerOfferChangesNothing() {
        // This opens the menu's second page and tries the upgrade with no star power. Unpaid, only
        // the popup appears, and the game stays in state 11.
        Play.press(Play.LEFT_SOFT, Canvas.KEY_NUM6, FIRE, FIRE, Canvas.KEY_NUM6, Canvas.KEY_NUM6, Canvas.KEY_NUM6, FIRE, FIRE, FIRE);
        assertEquals("星辰原力不足", Play.toast());
        Play.dismiss();
        assertEquals(0, GameScreen.starPower);
        assertEquals(-1, Party.dataTableB[3][1]);
        assertEquals(11, Game.state);
    }
}
