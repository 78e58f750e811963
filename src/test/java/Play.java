/*
 * Test helper: plays the game frame by frame on the test's thread, as Game.run does, and presses
 * keys the way the phone delivers them to the Game canvas.
 */
import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Play {
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static Game game;
    static Graphics screen;
    static Image image;

    /** Loads the game as Game.run does, continuing a saved game if there is one. */
    static void start() {
        // Statics outlive a test within one class, so these resets undo what an earlier test left
        // behind.
        Game.scheduleExit(-1);
        Ui.busy = false;
        Ui.dialogActive = false;
        // The fields are set by name; a renamed field fails here with an AssertionError.
        String[] modal = {"listOpen", "popupOpen", "confirmOpen", "slotChoiceOpen", "slotEditOpen", "amountOpen", "detailOpen", "detailVisible"};
        for (int i = 0; i < modal.length; ++i) {
            set(GameScreen.class, modal[i], Boolean.FALSE);
        }
        Midlet.gameScreen = game = new Game();
        // An off-screen image the size of the 240x320 device.
        screen = (image = Image.createImage(240, 320)).getGraphics();
        Game.start();
        frames(1);
    }

    static void frames(int count) {
        // One frame is one update and then one paint, with no real time passing.
        for (int i = 0; i < count; ++i) {
            game.update();
            game.paint(screen);
        }
    }

    static void press(int keyCode) {
        game.keyPressed(keyCode);
        game.keyReleased(keyCode);
        frames(1);
    }

    /**
     * Each key gets its own frame before the next one is pressed.
     */
    static void press(int... keyCodes) {
        for (int i = 0; i < keyCodes.length; ++i) {
            press(keyCodes[i]);
        }
    }

    static int key(int gameAction) {
        return game.getKeyCode(gameAction);
    }

    static int fire() {
        return key(Canvas.FIRE);
    }

    static int battleState() {
        return ((Integer) field(game.battle, "state")).intValue();
    }

    /** Plays until a member's turn waits for fire; returns false when the battle is won or over. */
    static boolean untilTurn() {
        // The 3000-frame cap makes a battle that never gets there fail instead of hang.
        for (int i = 0; i < 3000; ++i) {
            if (Game.state != 12 || battleState() == 11) {
                return false;
            }
            if (battleState() == 0 && Battle.turnTarget == -100 && !Ui.busy) {
                return true;
            }
            frames(1);
        }
        throw new AssertionError("no turn came");
    }

    /** Frames until the battle waits again: for gauges (-1) or for the next fire. */
    static void untilIdle() {
        for (int i = 0; i < 3000; ++i) {
            if (Game.state != 12 || battleState() == -1 || battleState() == 11) {
                return;
            }
            frames(1);
        }
        throw new AssertionError("the battle did not settle");
    }

    /** Makes member 0 strong through the bonuses that party items give. */
    static void strengthen(int attack, int defence, int hp) {
        // Bonuses add up over calls; refreshStats recomputes member 0 from them.
        GameScreen.partyAttackBonus[0] += attack;
        GameScreen.partyDefenseBonus[0] += defence;
        GameScreen.itemMaxHpBonus[0] += hp;
        Party.refreshStats(0);
    }

    static int count(int itemId) {
        int total = 0;
        // One item can fill several rows, so all of them are summed: rows (7, 3) and (7, 2) give
        // count(7) = 5.
        for (int row = 0; row < Party.slotTable.length; ++row) {
            if (Party.slotTable[row][0] == itemId) {
                total += Party.slotTable[row][1];
            }
        }
        return total;
    }

    /** The text of the popup on screen, or null when none is. */
    static String toast() {
        // popupText is only read while Ui.busy, so text left over from a closed popup gives null.
        return Ui.busy ? (String) field(Ui.class, "popupText") : null;
    }

    /** Presses a key to close the popup on screen. */
    static void dismiss() {
        frames(4);
        press(Canvas.KEY_NUM5);
    }

    static Object field(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void set(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Only fields declared in the owner's own runtime class are found; an inherited one fails.
     */
    static Object field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
