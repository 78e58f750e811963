/*
 * Drives the party menu, shops, the save point and the world keys through Play, then checks the
 * static tables of Party, GameScreen and Game directly. Play feeds each key to the Game canvas and
 * then runs one update and one paint. Each test first seeds state, such as star power, item slots
 * or stats, and then navigates with key sequences whose effect depends on where the menu cursor
 * starts. @Before restarts the game through Play.start, which resets the modal flags and builds a
 * new Game before every test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MicroEmulatorRunner.class)
public class MenuTest {
    /**
     * The pad's digit keys 2, 4, 6, 8 and 5 serve as directions and fire, and BACK is the right
     * soft key that Play defines as -7.
     */
    private static final int UP = Canvas.KEY_NUM2;
    private static final int LEFT = Canvas.KEY_NUM4;
    private static final int RIGHT = Canvas.KEY_NUM6;
    private static final int DOWN = Canvas.KEY_NUM8;
    private static final int FIRE = Canvas.KEY_NUM5;
    private static final int BACK = Play.RIGHT_SOFT;

    @Before
    public void newGame() {
        // Play.start continues a saved game if one exists, and the runner clears record stores
        // once per class, so a save made by one test is still there for later tests of this class.
        Play.start();
    }

    /** Opens the party menu on the tab with the given label and enters it. */
    private static void openTab(int tabs) {
        Play.press(Play.LEFT_SOFT);
        // Each RIGHT moves one tab, so tabs is a zero-based index: 0 enters the first page, and 4
        // enters the page the save and quit test uses.
        for (int i = 0; i < tabs; ++i) {
            Play.press(RIGHT);
        }
        Play.press(FIRE);
    }

    @Test
    public void everyPageOfThePartyMenuIsDrawn() {
        Play.press(Play.LEFT_SOFT);
        // There are five tabs. FIRE on tab n sets phase to n + 1, two frames draw that page, BACK
        // sets phase back to 0, and RIGHT moves on to the next tab.
        for (int tab = 0; tab < 5; ++tab) {
            Play.press(FIRE);
            assertEquals(tab + 1, GameScreen.phase);
            Play.frames(2);
            Play.press(BACK);
            assertEquals(0, GameScreen.phase);
            Play.press(RIGHT);
        }
        Play.press(BACK);
        // State 10 is the value StartTest waits for as the world.
        assertEquals(10, Game.state);
    }

    @Test
    public void aGemIsInlaidByItsChanceAndLostOtherwise() {
        // This adds item 0 to the slot table, so count(0) reads 1 after the first inlay and 0
        // after the second. Star power 5 pays for both attempts at one each.
        Party.findOrAddSlot(0, 2, Party.slotTable, 96);
        GameScreen.starPower = 5;
        int attack = Party.tempStats[0][0];
        openTab(1);
        Play.press(FIRE, FIRE, DOWN, FIRE, FIRE, FIRE);
        // A successful inlay sets the slot's dataTableB entry to 0 and adds 10 to tempStats[0][0].
        assertEquals(0, Party.dataTableB[0][2]);
        assertEquals(attack + 10, Party.tempStats[0][0]);
        assertEquals(1, Play.count(0));
        assertEquals(4, GameScreen.starPower);
        // dismiss runs four frames before pressing 5, so the inlay's popup closes before the next
        // keys.
        Play.dismiss();

        // With battleTable[0][0][4] at -1, the next attempt leaves dataTableB[1][2] at -1, yet the
        // gem and a star power are still spent.
        Party.battleTable[0][0][4] = -1;
        Play.press(RIGHT, FIRE, DOWN, FIRE, FIRE, FIRE);
        assertEquals(-1, Party.dataTableB[1][2]);
        assertEquals(0, Play.count(0));
        assertEquals(3, GameScreen.starPower);
    }

    @Test
    public void starPowerUpgradesASlotAndUnsealsASkill() {
        GameScreen.starPower = 1;
        int speed = Party.tempStats[0][5];
        openTab(1);
        // One star power buys this upgrade: dataTableB[3][1] becomes 0, tempStats[0][5] rises by
        // 10 and star power drops to 0.
        Play.press(FIRE, RIGHT, RIGHT, RIGHT, FIRE, FIRE, FIRE);
        assertEquals(0, Party.dataTableB[3][1]);
        assertEquals(speed + 10, Party.tempStats[0][5]);
        assertEquals(0, GameScreen.starPower);
        Play.dismiss();

        Play.press(RIGHT, RIGHT, RIGHT, FIRE, FIRE, FIRE);
        // toast returns popupText only while Ui.busy, so this checks the popup for an upgrade
        // tried with no star power.
        assertEquals("星辰原力不足", Play.toast());
        Play.dismiss();
        assertEquals(-1, Party.dataTableB[6][1]);
        GameScreen.starPower = 1;
        // After one point is granted, the same three presses unseal row 6, and dataTableD[8][12]
        // becomes 1.
        Play.press(FIRE, FIRE, FIRE);
        assertEquals(0, Party.dataTableB[6][1]);
        assertEquals(1, Party.dataTableD[8][12]);
    }

    @Test
    public void aConsumableHealsAMemberAndIsUsedUp() {
        // HP at index 2 starts at 5, so the expected 65 means the potion adds 60. The count sums
        // every slot row that holds item 200.
        Party.curStats[0][2] = 5;
        int potions = Play.count(200);
        openTab(2);
        Play.press(DOWN, FIRE, FIRE, FIRE);
        assertEquals(65, Party.curStats[0][2]);
        assertEquals(potions - 1, Play.count(200));
    }

    @Test
    public void aPartyItemCostsStarPowerAndRaisesItsStat() {
        Party.findOrAddSlot(100, 2, Party.slotTable, 96);
        // Star power falls from 3 to 1 while tempStats[0][0] gains 10, so using this item costs 2.
        GameScreen.starPower = 3;
        int attack = Party.tempStats[0][0];
        openTab(2);
        Play.press(RIGHT, DOWN, FIRE, FIRE, RIGHT, DOWN, FIRE);
        assertEquals(attack + 10, Party.tempStats[0][0]);
        assertEquals(1, GameScreen.starPower);
        assertEquals(0, Play.count(100));
    }

    @Test
    public void anEntryIsMarkedWhenOpened() {
        openTab(3);
        Play.press(DOWN, FIRE);
        // Opening the second entry marks only that entry; entryStates[0] stays at 0.
        assertEquals(1, Game.entryStates[1]);
        assertEquals(0, Game.entryStates[0]);
    }

    @Test
    public void theSystemPageSavesSetsTheVolumeScrollsTheHelpAndQuits() throws Exception {
        openTab(4);
        // FIRE, FIRE saves into slot 0, whose field 4 must then be non-negative.
        Play.press(FIRE, FIRE);
        assertTrue(Game.saveSlots[0][4] >= 0);
        Play.press(FIRE);
        // The volume control is entered, raised to 2 and then lowered to 1.
        Play.press(DOWN, FIRE, RIGHT, RIGHT);
        assertEquals(2, ImageBank.musicVolume);
        Play.press(LEFT, FIRE);
        assertEquals(1, ImageBank.musicVolume);
        Play.press(DOWN, FIRE);
        assertTrue(Game.menuLabels == TextData.labels);
        // Holding DOWN across three frames before releasing it scrolls the help list. listScroll
        // is a private short read through reflection.
        Play.game.keyPressed(DOWN);
        Play.frames(3);
        Play.game.keyReleased(DOWN);
        Play.frames(3);
        assertEquals(3, ((Short) Play.field(GameScreen.class, "listScroll")).intValue());
        // This makes a started Midlet the current MIDlet before the quit keys are pressed. One
        // frame after them, state must be 13, the same value an unpaid revive ends on.
        MicroEmulatorRunner.startMIDlet(Midlet.class);
        Play.press(BACK, DOWN, FIRE, FIRE);
        Play.frames(1);
        assertEquals(13, Game.state);
    }

    @Test
    public void shopsSellAndBuyAtTheirPricesAndRefuseWhatMoneyCannotPay() {
        int money = Party.getSpiritPoints();
        int potions = Play.count(200);
        int herbs = Play.count(203);
        openTab(2);
        Play.press(DOWN, FIRE, BACK, BACK, BACK, BACK);
        // Key 3 opens a shop with prices shown. Selling one item 203 earns 10 spirit points and
        // leaves item 200 untouched.
        Play.press(Canvas.KEY_NUM3);
        assertTrue(Game.showPrice);
        Play.press(RIGHT, FIRE, FIRE);
        assertEquals(money + 10, Party.getSpiritPoints());
        assertEquals(herbs - 1, Play.count(203));
        assertEquals(potions, Play.count(200));
        Play.press(BACK, BACK);
        assertEquals(10, Game.state);

        // Key 1 opens a shop where item 200 costs 30. With only 20 points, the same purchase
        // changes neither the points nor the stock.
        Play.press(Canvas.KEY_NUM1);
        Play.press(FIRE, FIRE);
        assertEquals(money + 10 - 30, Party.getSpiritPoints());
        assertEquals(potions + 1, Play.count(200));
        Play.dismiss();
        Party.setSpiritPoints(20);
        Play.press(FIRE, FIRE);
        assertEquals(20, Party.getSpiritPoints());
        assertEquals(potions + 1, Play.count(200));
    }

    @Test
    public void aShopIsDrawnOverTheWorldItWasOpenedFrom() {
        Play.press(Canvas.KEY_NUM1);
        // The screen is filled magenta before one frame is painted. The pixel at (2, 180), with
        // alpha masked off, must then hold the expected colour rather than the fill.
        Play.screen.setColor(0xFF00FF);
        Play.screen.fillRect(0, 0, 240, 320);
        Play.frames(1);
        int[] pixel = new int[1];
        Play.image.getRGB(pixel, 0, 1, 2, 180, 1, 1);
        assertEquals(3168304, pixel[0] & 0xFFFFFF);
    }

    @Test
    public void theSavePointSavesIntoTheSecondSlot() {
        int first = Game.saveSlots[0][4];
        int second = Game.saveSlots[1][4];
        // Key 7 enters phase 5. FIRE then raises slot 1's field 4 and leaves slot 0 untouched.
        Play.press(Canvas.KEY_NUM7);
        assertEquals(5, GameScreen.phase);
        Play.press(FIRE);
        assertTrue(Game.saveSlots[1][4] > second);
        assertEquals(first, Game.saveSlots[0][4]);
    }

    @Test
    public void herbsTurnIntoTheirItemForStarPower() {
        GameScreen.starPower = 5;
        int potions = Play.count(200);
        int herbs = Play.count(203);
        // KEY_STAR opens screen 5, where one conversion costs 2 star power and turns one item 203
        // into one item 200.
        Play.press(Canvas.KEY_STAR);
        assertEquals(5, GameScreen.screenId);
        Play.press(FIRE, FIRE);
        assertEquals(3, GameScreen.starPower);
        assertEquals(potions + 1, Play.count(200));
        assertEquals(herbs - 1, Play.count(203));
        assertTrue(Ui.dialogActive);
    }

    @Test
    public void poundMakesTheNextMemberJoinAndTheLastOfThreeLeave() {
        Play.press(Canvas.KEY_POUND);
        // After two presses partySize is 2 while partyOrder[1] and [2] hold members 1 and 2. A
        // third press removes member 2 and deactivates its sprite.
        assertEquals(1, Party.partySize);
        Play.press(Canvas.KEY_POUND);
        assertEquals(2, Party.partySize);
        assertEquals(1, Party.partyOrder[1]);
        assertEquals(2, Party.partyOrder[2]);
        assertTrue(ImageBank.levels[2].isActive());
        Play.press(Canvas.KEY_POUND);
        assertEquals(1, Party.partySize);
        assertEquals(-1, Party.partyOrder[2]);
        assertFalse(ImageBank.levels[2].isActive());
    }

    @Test
    public void followersTrailTheLeadOneTileBehind() {
        Play.press(Canvas.KEY_POUND);
        Play.press(Canvas.KEY_POUND);
        Play.press(RIGHT, RIGHT);
        Sprite lead = ImageBank.levels[Party.partyOrder[0]];
        Sprite first = ImageBank.levels[Party.partyOrder[1]];
        Sprite second = ImageBank.levels[Party.partyOrder[2]];
        // Each follower stands 16 pixels, one tile, left of the member ahead of it, on the lead's
        // row.
        assertEquals(lead.x - 16, first.x);
        assertEquals(first.x - 16, second.x);
        assertEquals(lead.y, second.y);
    }

    @Test
    public void aPartyOfMembersZeroAndTwoTakesOffLandsAndInlaysForMemberTwo() {
        Party.addToParty((byte) 2);
        Play.press(Canvas.KEY_NUM0);
        // Key 0 takes off and hides member 2's sprite, and FIRE lands and shows it again.
        assertFalse(ImageBank.levels[2].isActive());
        Play.press(FIRE);
        assertTrue(ImageBank.levels[2].isActive());

        Party.findOrAddSlot(0, 2, Party.slotTable, 96);
        GameScreen.starPower = 1;
        int attack = Party.tempStats[2][0];
        openTab(1);
        // RIGHT selects member 2, the second in the order, whose inlay is written to dataTableB
        // row 2 * 7 = 14 and to tempStats[2].
        Play.press(RIGHT, FIRE, FIRE, DOWN, FIRE, FIRE, FIRE);
        assertEquals(0, Party.dataTableB[2 * 7][2]);
        assertEquals(attack + 10, Party.tempStats[2][0]);
    }

    @Test
    public void theNextStartContinuesTheSavedGame() {
        Party.addExp(0, 100);
        Party.setSpiritPoints(321);
        Party.findOrAddSlot(1, 1, Party.slotTable, 96);
        Party.dataTableB[0][1] = 2;
        Play.press(RIGHT);
        int x = ImageBank.levels[0].x;
        int level = Party.getLevel(0);
        openTab(4);
        // The game is saved from the system page, and the later Play.start must then restore
        // level, points, item 1, dataTableB[0][1] and the lead's x, with loadGame true and newGame
        // false.
        Play.press(FIRE, FIRE);
        Play.press(FIRE, BACK, BACK, BACK);

        Play.start();
        assertTrue(Game.loadGame);
        assertEquals(level, Party.getLevel(0));
        assertEquals(321, Party.getSpiritPoints());
        assertEquals(1, Play.count(1));
        assertEquals(2, Party.dataTableB[0][1]);
        assertEquals(x, ImageBank.levels[0].x);
        assertFalse(Game.newGame);
    }
}
