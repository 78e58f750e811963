/*
 * Runs the whole game as the phone does. startMIDlet starts a real Midlet, keys reach its event
 * thread through MicroEmulatorRunner.press, and the game's own thread advances the frames.
 * waitUntil therefore polls static fields every 20 ms for up to 20 seconds. The one test declines
 * sound at the splash, steps right, takes off, moves the cursor, lands, and opens and closes the
 * party menu, checking sprites and the camera along the way.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MicroEmulatorRunner.class)
public class StartTest {
    private Midlet midlet;

    private void waitUntil(String what, Check check) throws Exception {
        // The check is retried every 20 ms, and after 20 seconds the test fails with the name of
        // what it was waiting for.
        for (long end = System.currentTimeMillis() + 20000; !check.holds(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
        }
    }

    interface Check {
        boolean holds();
    }

    private void press(int keyCode) throws Exception {
        MicroEmulatorRunner.press(this.midlet, keyCode);
    }

    @Test
    public void theSplashLeadsToTheWorldWhereThePartyWalksFliesLandsAndOpensTheMenu() throws Exception {
        this.midlet = MicroEmulatorRunner.startMIDlet(Midlet.class);
        // flush waits until the event thread has handled setCurrent, so the current displayable
        // can be read.
        MicroEmulatorRunner.flush(this.midlet);
        assertTrue(Display.getDisplay(this.midlet).getCurrent() instanceof SplashCanvas);
        waitUntil("the sound question", new Check() {
            public boolean holds() {
                return !SplashCanvas.showingSplash;
            }
        });
        // The right soft key answers the sound question, and sound stays off.
        press(Play.RIGHT_SOFT);
        waitUntil("the world", new Check() {
            public boolean holds() {
                return Game.state == 10;
            }
        });
        assertFalse(Game.soundEnabled);
        assertTrue(Display.getDisplay(this.midlet).getCurrent() == Midlet.gameScreen);

        final Sprite lead = ImageBank.levels[Party.partyOrder[0]];
        final int x = lead.x;
        final int y = lead.y;
        assertTrue(lead.isActive());
        // Keys come from the canvas's getKeyCode, so they match the device's own mapping.
        press(Midlet.gameScreen.getKeyCode(Canvas.RIGHT));
        waitUntil("a step right", new Check() {
            public boolean holds() {
                return lead.x == x + 16;
            }
        });
        // After one 16-pixel step the camera is centred on the lead, since 120 and 160 are half of
        // the 240x320 screen.
        assertEquals(lead.x - 120, Camera.getCameraX());
        assertEquals(lead.y - 160, Camera.getCameraY());

        press(Canvas.KEY_NUM0);
        waitUntil("take-off", new Check() {
            public boolean holds() {
                return Game.flying;
            }
        });
        // While flying, the cursor sprite is shown. Moving it one tile down and firing lands the
        // lead one tile right of and one tile below where it started.
        assertTrue(ImageBank.cursorSprite.isActive());
        press(Midlet.gameScreen.getKeyCode(Canvas.DOWN));
        waitUntil("the cursor a tile lower", new Check() {
            public boolean holds() {
                return ImageBank.cursorSprite.y == y + 16;
            }
        });
        press(Midlet.gameScreen.getKeyCode(Canvas.FIRE));
        waitUntil("landing", new Check() {
            public boolean holds() {
                return !Game.flying;
            }
        });
        assertEquals(x + 16, lead.x);
        assertEquals(y + 16, lead.y);
        assertFalse(ImageBank.cursorSprite.isActive());

        press(Play.LEFT_SOFT);
        waitUntil("the party menu", new Check() {
            public boolean holds() {
                // State 11 with screenId 0 is the first screen of the party menu.
                return Game.state == 11 && GameScreen.screenId == 0;
            }
        });
        press(Play.RIGHT_SOFT);
        waitUntil("the world again", new Check() {
            public boolean holds() {
                return Game.state == 10;
            }
        });
    }
}
