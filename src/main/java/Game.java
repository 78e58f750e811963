import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

import billing.Billing;
import com.nokia.mid.ui.FullCanvas;

/**
 * The main canvas and its thread: it loads the game, then runs one frame about every 50 ms in the
 * current state: 10 the world, 11 a GameScreen page, 12 a battle, 13 leaving the game and 14 the
 * end of a battle. Keys reach the frame as mask bits: bit n is digit n, 0x400 '*', 0x800 '#',
 * 0x1000 left, 0x2000 right, 0x4000 up, 0x8000 down, 0x10000 fire, 0x20000 and 0x40000 the left
 * and right soft keys.
 */
public final class Game extends FullCanvas implements Runnable {
    /**
     * Each direction mask also holds a digit. 4112 is 0x1000 (left) plus 0x10 (digit 4), so both
     * keys move left.
     */
    private static final int KEYS_LEFT = 4112;
    /**
     * 8256 is 0x2000 (right) plus 0x40 (digit 6).
     */
    private static final int KEYS_RIGHT = 8256;
    /**
     * 16388 is 0x4000 (up) plus 0x4 (digit 2).
     */
    private static final int KEYS_UP = 16388;
    /**
     * 33024 is 0x8000 (down) plus 0x100 (digit 8).
     */
    private static final int KEYS_DOWN = 33024;
    /**
     * 65568 is 0x10000 (fire) plus 0x20 (digit 5).
     */
    private static final int KEYS_FIRE = 65568;
    /**
     * 196640 is 0x10000 (fire) plus 0x20 (digit 5) plus 0x20000 (left soft key). The right soft
     * key is not part of it.
     */
    private static final int KEYS_CONFIRM = 196640;
    private static final int KEY_SOFT_LEFT = 131072;

    /**
     * This stays 0 until start ends with setState(10). No frame logic runs for state 0.
     */
    public static int state = 0;
    /**
     * -1 means nothing is scheduled.
     */
    private static int pendingState = -1;
    /** Presses since the frame began and keys down now, as the key events leave them. */
    private static int keyInput = 0;
    private static int keyDown = 0;
    /** This frame's presses that nobody has consumed yet, and the keys down during this frame. */
    private static int keys = 0;
    private static int keysHeld = 0;

    public static boolean soundEnabled = false;
    public static boolean newGame = true;
    public static boolean loadGame = false;
    public static boolean freshStart = false;
    /** Set while the party flies: the arrows move the landing cursor. */
    public static boolean flying = false;
    public static boolean bossFight = false;
    public static boolean retreatFlag = false;
    /** The purchase offers are made; the billing service answers them. */
    public static boolean canRevive = true;
    public static boolean purchaseReady = true;
    public static boolean inlayProtected = false;
    public static boolean showAllSprites = true;
    public static boolean showPrice = false;
    public static byte[] switches = new byte[8];
    /** The map shown, read from /w/<selectedSlot>.hy. */
    public static int selectedSlot = 0;
    /** The shop kinds the world offers, as label rows: 110 buying, 111 selling; 0 is no shop. */
    public static int[] shopTypes = {0, 110, 111};
    public static int menuCursor = 0;
    /** One state per entry of Party.pendingState: 0 unread, 1 read. */
    public static byte[] entryStates = new byte[0];
    public static String[] menuLabels;
    public static int pageCount;
    /** Per save slot: the three levels, the party size, and the save's number (-1: empty slot). */
    public static int[][] saveSlots = {{0, 0, 0, 0, -1}, {0, 0, 0, 0, -1}};
    /** The save slot that the save page writes, 0 from the party menu and 1 at a save point. */
    public static int saveSlot = 0;
    public static long playTime = 0L;
    public static final int saveSize = 64;
    public static byte[] saveBuffer = new byte[saveSize];
    public static long[] sessionTimes = new long[20];
    public static long[] sessionStarts = new long[20];
    public static long[] sessionEnds = new long[20];
    private static byte[] record;
    /** The victory step shown by drawDialog: a member's name or -1, a text, a number, an item. */
    private static int rewardMember = -1;
    private static String rewardText = "";
    private static int rewardValue = 0;
    private static short[] rewardName = null;

    public Battle battle = new Battle();
    public Camera overlay = null;

    public void run() {
        start();
        // The loop ends once setState(13) has run, and that call also destroys the MIDlet.
        while (state != 13) {
            long begin = System.currentTimeMillis();
            this.update();
            repaint();
            serviceRepaints();
            // A frame that took 50 ms or more still sleeps 1 ms. This never passes a negative
            // time, which Thread.sleep rejects.
            long wait = 50 - (System.currentTimeMillis() - begin);
            try {
                Thread.sleep(wait > 0 ? wait : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    /** One frame's logic: the keys pressed since the last frame, a pending state, then the state's update. */
    void update() {
        // Keys are taken first, so every state's update sees this frame's presses.
        beginFrame();
        if (pendingState != -1) {
            int next = pendingState;
            // The value is cleared before switching, so it is applied exactly once.
            pendingState = -1;
            setState(next);
        }
        switch (state) {
        case 10:
            updateWorld();
            break;
        case 11:
            GameScreen.update();
            break;
        case 12:
            this.battle.update();
            break;
        default:
            break;
        }
    }

    /** Loads the data, continues the newest saved game or starts a new one, and shows the world. */
    static void start() {
        ImageBank.loadGameData();
        ImageBank.loadNoteImages();
        Party.initBaseTables();
        Battle.loadEnemyData("e");
        Battle.loadBossData("b");
        Party.loadEntryTitles("l");
        Party.loadShopStock("s");
        byte[] saved = readSaves();
        // Both flags must be set before Party.resetState, which branches on Game.newGame.
        loadGame = saved != null;
        newGame = !loadGame;
        Party.resetState();
        // This is sized after loadEntryTitles fills Party.pendingState. applyRecord may replace it
        // with the saved array.
        entryStates = new byte[Party.pendingState.length];
        int[] lead = null;
        if (loadGame) {
            // This runs after resetState because resetState reloads dataTableB and dataTableD,
            // which would overwrite the saved tables.
            lead = applyRecord(saved);
        }
        // The missing script engine opened the equipment system during the story.
        GameScreen.troopUnlocked = true;
        ImageBank.loadLevelIndex();
        ImageBank.clearWorld();
        ImageBank.initLevels();
        ImageBank.loadMenuSprites();
        Sprite leader = ImageBank.levels[Party.partyOrder[0]];
        // Without a readable save, the lead stays where its sprite already is.
        Party.cursorX = lead != null ? lead[0] : leader.x;
        Party.cursorY = lead != null ? lead[1] : leader.y;
        Party.updateParty(true);
        // Volume is 5 with sound on and 0 with it off.
        ImageBank.musicVolume = (byte) (soundEnabled ? 5 : 0);
        ImageBank.setMusicTrack(ImageBank.musicTrack);
        setState(10);
    }

    public void paint(Graphics graphics) {
        // A GameScreen page is drawn over the screen it was opened from.
        switch (state == 11 ? GameScreen.returnScreen : state) {
        case 10:
            Ui.fillScreen(graphics, 3168304);
            Ui.paintWorld(graphics);
            break;
        case 12:
            this.battle.render(graphics);
            break;
        default:
            Ui.fillScreen(graphics, 0);
            break;
        }
        // GameScreen.paint draws the popup itself.
        if (state == 11) {
            GameScreen.paint(graphics);
        } else {
            Ui.paintPopup(graphics);
        }
        Ui.paintDialog(graphics);
    }

    /** The world: walking, flying and landing, fights, and the screens the map engine opened. */
    private static void updateWorld() {
        // While the UI is busy or a dialog is open, world keys stay unconsumed and the next
        // beginFrame drops them.
        if (Ui.busy || Ui.dialogActive) {
            return;
        }
        // Left wins over right and up over down when both are pressed. A horizontal and a vertical
        // press together move on both axes.
        int dx = consumeKey(KEYS_LEFT) ? -16 : consumeKey(KEYS_RIGHT) ? 16 : 0;
        int dy = consumeKey(KEYS_UP) ? -16 : consumeKey(KEYS_DOWN) ? 16 : 0;
        if (dx != 0 || dy != 0) {
            Party.cursorX += dx;
            Party.cursorY += dy;
            if (flying) {
                Party.updateParty(true);
                return;
            }
            // On foot the lead crosses the tile in four steps; each follower trails the member ahead.
            Sprite lead = ImageBank.levels[Party.partyOrder[0]];
            // Four steps of dx/4 (4 pixels) make one 16-pixel tile. shiftHistory runs before each
            // step so that followers trail by the recorded steps.
            for (int step = 0; step < 4; ++step) {
                Party.shiftHistory();
                lead.x += dx / 4;
                lead.y += dy / 4;
            }
            // This uses the same centering as Party.updateParty, with the cursor point 120 across
            // and 160 down.
            Camera.setOffset(Party.cursorX - 120, Party.cursorY - 160);
            return;
        }
        // While flying, only fire acts. The other world keys wait until the party lands.
        if (flying) {
            if (consumeKey(KEYS_FIRE)) {
                Party.placeAtCursor();
                // placeAtCursor leaves flying set when landing is refused. Only an actual landing
                // moves the cursor back onto the lead.
                if (!flying) {
                    Party.cursorX = ImageBank.levels[Party.partyOrder[0]].x;
                    Party.cursorY = ImageBank.levels[Party.partyOrder[0]].y;
                    Party.updateParty(true);
                }
            }
            return;
        }
        // Only one action runs per frame, and earlier checks take priority.
        if (consumeKey(1)) {
            Party.startMove();
        } else if (consumeKey(KEYS_FIRE)) {
            startBattle(false);
        } else if (consumeKey(1 << 9)) {
            startBattle(true);
        } else if (consumeKey(KEY_SOFT_LEFT)) {
            saveSlot = 0;
            GameScreen.open(0);
        } else if (consumeKey(1 << 1)) {
            menuCursor = 1;
            GameScreen.open(1);
        } else if (consumeKey(1 << 3)) {
            menuCursor = 2;
            GameScreen.open(1);
        } else if (consumeKey(1 << 7)) {
            saveSlot = 1;
            GameScreen.open(3);
        } else if (consumeKey(1 << 10)) {
            GameScreen.open(5);
        } else if (consumeKey(1 << 11)) {
            // The story engine's joins and leaves: the next member joins, or the last of three leaves.
            if (Party.partySize < 2) {
                Party.addToParty((byte) (Party.partySize + 1));
            } else {
                // With a full party, the character in place 2 leaves.
                Party.removeFromParty(Party.partyOrder[2], false);
            }
            Party.updateParty(true);
        }
    }

    /** A random fight against the enemy pool at the lead's level, or a boss fight that may be lost. */
    private static void startBattle(boolean boss) {
        // A random fight keeps Battle's enemy count, ids and mode as they are, and only sets the
        // player level.
        bossFight = boss;
        if (boss) {
            Battle.enemyCountConfig = 1;
            Battle.enemyIds[0] = 0;
            Battle.battleMode = 1;
        } else {
            Battle.playerLevel = Party.getLevel(Party.partyOrder[0]);
        }
        // The battle is reset before state 12 begins, so its first frame sees the new setup.
        Midlet.gameScreen.battle.reset();
        setState(12);
    }

    public static void setState(int next) {
        state = next;
        switch (next) {
        case 11:
            // GameScreen.screenId must already be set when state 11 is entered. showPrice is
            // computed only here.
            showPrice = GameScreen.screenId == 1 || GameScreen.screenId == 4;
            break;
        case 13:
            ImageBank.stopMusic();
            ImageBank.releaseAll();
            Midlet.instance.notifyDestroyed();
            break;
        case 14:
            // State 14 is never left standing. It frees the battle images, reloads the menu
            // sprites and returns straight to the world.
            Midlet.gameScreen.battle.releaseImages();
            ImageBank.loadMenuSprites();
            state = 10;
            break;
        default:
            break;
        }
    }

    /** Applied at the start of the next frame. */
    public static void scheduleExit(int next) {
        pendingState = next;
    }

    /** Like scheduleExit; the flag that GameScreen passes has no use here. */
    public static void changeState(int next, boolean flag) {
        scheduleExit(next);
    }

    protected void keyPressed(int keyCode) {
        int mask = this.maskOf(keyCode);
        // The static synchronized methods lock Game.class too. A key event therefore cannot land
        // between beginFrame's read and its clearing.
        synchronized (Game.class) {
            keyInput |= mask;
            // keyInput keeps a press until the next frame, even when the key is released before
            // then.
            keyDown |= mask;
        }
    }

    protected void keyReleased(int keyCode) {
        int mask = this.maskOf(keyCode);
        synchronized (Game.class) {
            // Releasing does not touch keyInput, so a quick tap still reaches the next frame.
            keyDown &= ~mask;
        }
    }

    private int maskOf(int keyCode) {
        // KEY_NUM0 to KEY_NUM9 are consecutive codes, so digit n maps to bit n.
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 1 << (keyCode - KEY_NUM0);
        }
        switch (keyCode) {
        case KEY_STAR:
            return 1 << 10;
        case KEY_POUND:
            return 1 << 11;
        // -6 and -7 are taken as the left and right soft keys before game actions are tried.
        case -6:
            return KEY_SOFT_LEFT;
        case -7:
            return 0x40000;
        default:
            break;
        }
        // getGameAction throws IllegalArgumentException for a code that is not a valid key. Such
        // codes give no bits.
        try {
            switch (getGameAction(keyCode)) {
            case LEFT:
                return 0x1000;
            case RIGHT:
                return 0x2000;
            case UP:
                return 0x4000;
            case DOWN:
                return 0x8000;
            case FIRE:
                return 0x10000;
            default:
                return 0;
            }
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    /** Presses made since the last frame belong to this one; those nobody consumes are dropped. */
    static synchronized void beginFrame() {
        // keys is overwritten here, so a press that nobody consumed last frame is gone.
        keys = keyInput;
        keyInput = 0;
        // A press already released still counts as held for this one frame.
        keysHeld = keyDown | keys;
    }

    /** True when a key of the mask was pressed this frame; those keys are then used up. */
    public static synchronized boolean consumeKey(int mask) {
        // Any bit of the mask is enough, and then every bit of the mask is cleared. Consuming
        // KEYS_FIRE also uses up a digit 5 press.
        if ((keys & mask) == 0) {
            return false;
        }
        keys &= ~mask;
        return true;
    }

    public static synchronized boolean consumeAnyKey() {
        boolean any = keys != 0;
        keys = 0;
        return any;
    }

    /** True while a key of the mask is down, or was pressed this frame. */
    public static synchronized boolean isKeyHeld(int mask) {
        return (keysHeld & mask) != 0;
    }

    public static boolean isConfirmHeld() {
        return isKeyHeld(KEYS_CONFIRM);
    }

    /**
     * keyDown and keysHeld are kept, so isKeyHeld still reports keys held this frame.
     */
    public static synchronized void clearKeys() {
        keys = 0;
        keyInput = 0;
    }

    public static int getEntryCount() {
        return Party.pendingState.length;
    }

    public static void openEntry(int index) {
        // Indices at or past the end are ignored.
        if (index < entryStates.length) {
            entryStates[index] = 1;
        }
    }

    /**
     * Asks the billing service for an offer: -2 a revive after a defeat, -7 the battle's finisher,
     * -6 money and -12 star power. What it does not answer as paid is declined. The flag that the
     * callers pass has no use here.
     */
    public static void openPurchaseMenu(int offer, boolean flag) {
        if (!Billing.purchase(offer)) {
            return;
        }
        if (offer == -2) {
            Midlet.gameScreen.battle.restart();
        } else if (offer == -7) {
            Midlet.gameScreen.battle.startFinisher(Battle.activeIndex);
        }
    }

    /** Victory step: a member gains experience, levelling up as far as it reaches. */
    public static void showExpGain(int member, int exp) {
        Party.addExp(member, exp);
        setReward(member, "获得经验", exp, null);
    }

    /** Victory step: one of the levels a member gained. */
    public static void showLevelUp(int member, int level) {
        setReward(member, "等级提升", level, null);
    }

    public static void addGoldReward(int gold) {
        Party.addSpiritPoints(gold);
        setReward(-1, "获得金钱", gold, null);
    }

    public static void addItem(int id, int count) {
        Party.findOrAddSlot(id, count, Party.slotTable, Party.slotTable.length);
        // The group is id/100, as in Party.findOrAddSlot. Group 0 names come from
        // ImageBank.shortTable and other groups from battleTable2, so id 203 uses
        // battleTable2[2][3].
        setReward(-1, "获得物品", count, id / 100 == 0 ? ImageBank.shortTable[57 + Party.battleTable[0][id % 100][2]] : Party.battleTable2[id / 100][id % 100]);
    }

    private static void setReward(int member, String text, int value, short[] name) {
        rewardMember = member;
        rewardText = text;
        rewardValue = value;
        rewardName = name;
    }

    public static void drawDialog(Graphics graphics) {
        // The box runs from x 37 to 203, so x 120 centers each line in it.
        Ui.drawStyledBox(graphics, 37, 120, 166, 80, 0);
        // -1 hides the name line for money and item rewards.
        if (rewardMember >= 0) {
            Ui.drawText(graphics, Party.characterNames[rewardMember], 120, 128, 17, 16777215);
        }
        if (rewardName != null) {
            Ui.drawLabel(graphics, rewardName, 120, 134, 16777215, 17);
        }
        Ui.drawText(graphics, rewardText, 120, 150, 17, 12758616);
        Ui.drawText(graphics, String.valueOf(rewardValue), 120, 174, 17, 16776960);
    }

    /** Takes the record that saveRecordStore writes. */
    public static void beginSave() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Empty slots hold -1, so a first save gets number 0 and each later save outnumbers
            // both slots. readSaves then picks the highest.
            out.writeInt(Math.max(saveSlots[0][4], saveSlots[1][4]) + 1);
            // The leading int and the next four bytes (three levels, then the party size) are what
            // summarize reads. They must stay at the front.
            out.write(Party.levels);
            // applyRecord reads every field back in this exact order, so a change here must be
            // matched there.
            out.writeByte(Party.partySize);
            for (int n = 0; n < 3; ++n) {
                out.writeInt(Party.expPoints[n]);
                out.writeByte(Party.partyOrder[n]);
                // Only the current values in columns 2 and 3 are stored. The maximums are rebuilt
                // on load.
                out.writeShort(Party.curStats[n][2]);
                out.writeShort(Party.curStats[n][3]);
                out.writeShort(GameScreen.itemMaxHpBonus[n]);
                out.writeShort(GameScreen.itemMaxMpBonus[n]);
                out.writeShort(GameScreen.partyMaxHpBonus[n]);
                out.writeShort(GameScreen.partyMaxMpBonus[n]);
                out.writeShort(GameScreen.partyAttackBonus[n]);
                out.writeShort(GameScreen.partyDefenseBonus[n]);
            }
            out.writeInt(Party.getSpiritPoints());
            out.writeShort(GameScreen.starPower);
            out.writeInt(Settings.maxLevel);
            out.writeInt(selectedSlot);
            // Only the lead's place is saved. Party.updateParty gathers the followers around it on
            // load.
            out.writeShort(ImageBank.levels[Party.partyOrder[0]].x);
            out.writeShort(ImageBank.levels[Party.partyOrder[0]].y);
            out.write(saveBuffer);
            out.writeShort(entryStates.length);
            out.write(entryStates);
            writeTable(out, Party.slotTable);
            writeTable(out, Party.dataTableB);
            writeTable(out, Party.dataTableD);
            record = bytes.toByteArray();
        } catch (Exception e) {
            // With no record, saveRecordStore returns false.
            record = null;
        }
    }

    private static void writeTable(DataOutputStream out, short[][] table) throws java.io.IOException {
        // Every length is written as a short, and readTable reads it back the same way.
        out.writeShort(table.length);
        for (int row = 0; row < table.length; ++row) {
            out.writeShort(table[row].length);
            for (int col = 0; col < table[row].length; ++col) {
                out.writeShort(table[row][col]);
            }
        }
    }

    private static short[][] readTable(DataInputStream in) throws java.io.IOException {
        short[][] table = new short[in.readShort()][];
        for (int row = 0; row < table.length; ++row) {
            table[row] = new short[in.readShort()];
            for (int col = 0; col < table[row].length; ++col) {
                table[row][col] = in.readShort();
            }
        }
        return table;
    }

    /**
     * Writes the record of beginSave into save slot saveSlot. The store's name is the slot's
     * number; the name argument is not a legal store name.
     */
    public static boolean saveRecordStore(String name) {
        if (record == null) {
            return false;
        }
        try {
            // Each slot's store holds one record. Record ids start at 1, so the first addRecord
            // gets id 1 and later saves overwrite it.
            RecordStore store = RecordStore.openRecordStore(String.valueOf(saveSlot), true);
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(1, record, 0, record.length);
            }
            store.closeRecordStore();
            // This refreshes saveSlots so the save page shows the new number and levels.
            summarize(saveSlot, record);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** True once the player has confirmed the save's result. */
    public static boolean checkSaveDone() {
        return consumeKey(KEYS_CONFIRM);
    }

    /** Fills saveSlots from the stored slots and returns the newest record, or null. */
    private static byte[] readSaves() {
        byte[] newest = null;
        for (int slot = 0; slot < 2; ++slot) {
            try {
                // With createIfNecessary false, a missing store throws. That slot is skipped and
                // its number stays -1.
                RecordStore store = RecordStore.openRecordStore(String.valueOf(slot), false);
                byte[] data = store.getRecord(1);
                store.closeRecordStore();
                summarize(slot, data);
                // On equal numbers, slot 0 stays chosen. If slot 0 could not be read, newest is
                // still null and slot 1 is taken.
                if (newest == null || saveSlots[slot][4] > saveSlots[1 - slot][4]) {
                    newest = data;
                }
            } catch (Exception e) {
            }
        }
        return newest;
    }

    private static void summarize(int slot, byte[] data) throws java.io.IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        saveSlots[slot][4] = in.readInt();
        // The columns follow beginSave's order: the three level bytes, then the party size.
        for (int column = 0; column < 4; ++column) {
            saveSlots[slot][column] = in.readByte();
        }
    }

    /** Puts a saved game back after Party.resetState; returns the lead's place. */
    private static int[] applyRecord(byte[] data) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // The save number matters only to summarize.
            in.readInt();
            in.readFully(Party.levels);
            Party.partySize = in.readByte();
            // Columns 2 and 3 are held back and written after the stats are rebuilt, so the saved
            // values return exactly, even above a rebuilt maximum.
            short[][] current = new short[3][2];
            for (int n = 0; n < 3; ++n) {
                Party.expPoints[n] = in.readInt();
                Party.partyOrder[n] = in.readByte();
                current[n][0] = in.readShort();
                current[n][1] = in.readShort();
                GameScreen.itemMaxHpBonus[n] = in.readShort();
                GameScreen.itemMaxMpBonus[n] = in.readShort();
                GameScreen.partyMaxHpBonus[n] = in.readShort();
                GameScreen.partyMaxMpBonus[n] = in.readShort();
                GameScreen.partyAttackBonus[n] = in.readShort();
                GameScreen.partyDefenseBonus[n] = in.readShort();
            }
            Party.setSpiritPoints(in.readInt());
            GameScreen.starPower = in.readShort();
            Settings.maxLevel = in.readInt();
            selectedSlot = in.readInt();
            int[] lead = {in.readShort(), in.readShort()};
            in.readFully(saveBuffer);
            // The saved array replaces the one start sized from Party.pendingState, including its
            // length.
            in.readFully(entryStates = new byte[in.readShort()]);
            Party.slotTable = readTable(in);
            Party.dataTableB = readTable(in);
            Party.dataTableD = readTable(in);
            for (int n = 0; n < 3; ++n) {
                Party.computeBaseStats(n);
                Party.recalcStats(n);
                Battle.computeSkillBonus(n);
                Party.curStats[n][2] = current[n][0];
                Party.curStats[n][3] = current[n][1];
            }
            return lead;
        } catch (Exception e) {
            return null;
        }
    }
}
