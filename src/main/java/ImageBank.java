/*
 * Loads and caches the game's resources from bundled files and controls background music. Level
 * loading runs in two steps. loadLevelIndex reads the level table from "/w/<slot>.hy" into
 * levelTypes, levelBounds and levelData. initLevels then turns each entry into a Sprite in levels
 * and records where it went in levelSlots. Sprites are decoded by loadSprite from "/n/<id>.hy"
 * plus a matching PNG, and loadGameData fills gameData and shortTable. The clear and release
 * methods drop these static references so the heap can reclaim them. Music plays one looping MIDI
 * player at a time, and a musicVolume of 0 keeps it off.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class ImageBank {
    public static Image bannerImage;
    public static Image controlsImage;
    public static Image[] noteImages = new Image[4];
    public static int levelCount = 0;
    /**
     * Indexed by slot, not by level index. Levels whose flag byte has bit 0x10 set take slots
     * counted up from 0, and all others take slots counted up from 3. clearMenuSprites clears
     * slots 0 to 2 and clearLevelCache clears slot 3 onward.
     */
    public static Sprite[] levels;
    public static short[] levelTypes;
    public static short[][] levelBounds;
    public static byte[][] levelData;
    public static Sprite menuSprite;
    public static Sprite pauseSprite;
    public static Sprite cursorSprite;
    public static Sprite[] digitSprites = new Sprite[10];
    public static Sprite scoreSprite;
    public static byte[] gameData;
    public static short[][] shortTable;
    /**
     * Maps each level index to its slot in levels. It is filled by buildLevels and then reordered
     * by Rand.shuffle.
     */
    public static int[] levelSlots;
    public static byte musicTrack = 1;
    /**
     * A value of 0 means music stays off. Any other value is multiplied by 12 to get the
     * VolumeControl level, so 5 gives 60.
     */
    public static byte musicVolume = 0;
    public static Player musicPlayer = null;

    public static void loadNoteImages() {
        noteImages[1] = loadImageSafe("/u/n1");
        noteImages[2] = loadImageSafe("/u/n2");
        noteImages[3] = loadImageSafe("/u/n3");
        controlsImage = loadImageSafe("/u/c");
    }

    /**
     * Must run before initLevels, because buildLevels sizes levels and levelSlots from
     * levelTypes.length.
     */
    public static void loadLevelIndex() {
        readLevelIndex();
    }

    public static void initLevels() {
        buildLevels();
        // The shuffle must come after buildLevels, because createSprite finds sprites to copy
        // through levelSlots while the build is running.
        levelSlots = Rand.shuffle(levelSlots);
    }

    public static void clearWorld() {
        Camera.prepare();
    }

    public static void disposeEngine() {
        Settings.dispose();
    }

    /**
     * Level data and the menu sprites are dropped first, then the camera, the overlay and the
     * battle data. The overlay is released before its field is set to null.
     */
    public static void releaseAll() {
        unloadLevels();
        clearMenuSprites();
        Camera.release();
        if (Midlet.gameScreen.overlay != null) {
            Midlet.gameScreen.overlay.release();
            Midlet.gameScreen.overlay = null;
        }
        Party.unloadBattleData();
    }

    public static void unloadLevels() {
        clearLevelData();
        Settings.unload();
        Camera.unload();
    }

    private static void clearLevelCache() {
        if (levels == null) {
            return;
        }
        // Starts at 3 so the low slots used by flagged levels survive. clearMenuSprites frees
        // those separately.
        for (int i = 3; i < levelCount; i++) {
            levels[i] = null;
        }
        scoreSprite = null;
        for (int i = 0; i < digitSprites.length; i++) {
            digitSprites[i] = null;
        }
    }

    private static void clearMenuSprites() {
        for (int i = 0; i < 3; i++) {
            levels[i] = null;
        }
        menuSprite = null;
        cursorSprite = null;
        pauseSprite = null;
    }

    private static void clearLevelData() {
        // The level sprites are cleared before the arrays they were built from are set to null.
        // The following gc call lets the freed memory be reclaimed.
        clearLevelCache();
        levelTypes = null;
        levelBounds = null;
        levelData = null;
        System.gc();
    }

    public static void resetSprites() {
        Ui.sharedImage = null;
        scoreSprite = null;
        for (int i = 0; i < digitSprites.length; i++) {
            digitSprites[i] = null;
        }
        menuSprite = null;
        pauseSprite = null;
        System.gc();
    }

    public static void loadMenuSprites() {
        // Menu and pause sprites are loaded only if absent. The digit sprites below are reloaded
        // on every call.
        if (menuSprite == null) {
            menuSprite = loadSprite(300);
        }
        menuSprite.setVisible(false);
        if (pauseSprite == null) {
            pauseSprite = loadSprite(301);
        }
        pauseSprite.setVisible(false);
        for (int i = 0; i < 10; i++) {
            if (i == 0) {
                digitSprites[i] = loadSprite(12);
            } else {
                // Digits 1 to 9 start as copies of the sprite loaded for digit 0 (id 12), so only
                // one file is read for all ten.
                digitSprites[i] = Sprite.copyOf(digitSprites[0]);
            }
            digitSprites[i].setVisible(false);
        }
        if (scoreSprite == null) {
            scoreSprite = Sprite.copyOf(digitSprites[0]);
        }
        scoreSprite.setVisible(false);
    }

    //  数据 边界 坐标

    private static void readLevelIndex() {
        try {
            // For example, a selectedSlot of 2 reads "/w/2.hy".
            String path = new StringBuffer().append("/w/").append(Game.selectedSlot).append(".hy").toString();
            DataInputStream in = new DataInputStream(path.getClass().getResourceAsStream(path));
            Camera.mapType = in.readByte();
            // The byte is written as a decimal number with a suffix, so a byte of 4 gives the map
            // name "4m" and the layer name "4c".
            Camera.mapName = new StringBuffer().append(in.readByte()).append("m").toString();
            Camera.layerName = new StringBuffer().append(in.readByte()).append("c").toString();
            int mapCount = in.readUnsignedByte();
            levelTypes = new short[mapCount];
            levelBounds = new short[mapCount][2];
            levelData = new byte[mapCount][];
            for (int i = 0; i < mapCount; i++) {
                levelTypes[i] = in.readShort();
                levelBounds[i][0] = in.readShort();
                levelBounds[i][1] = in.readShort();
                // The tile count is read as a signed byte, while the level count above is
                // unsigned.
                byte tileCount = in.readByte();
                levelData[i] = new byte[tileCount];
                for (int j = 0; j < tileCount; j++) {
                    levelData[i][j] = in.readByte();
                }
            }
            in.close();
            System.gc();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void buildLevels() {
        try {
            levelCount = levelTypes.length;
            int preloadIdx = 0;
            int lazyIdx = 3;
            levels = new Sprite[levelCount];
            levelSlots = new int[levelCount];
            for (int i = 0; i < levelCount; i++) {
                // The flags come from the second byte of the level's data, so every entry needs at
                // least two bytes.
                if ((Rand.flagsOf(levelData[i][1]) & 0x10) != 0) {
                    levelSlots[i] = preloadIdx;
                    loadLevelSlot(preloadIdx, i);
                    preloadIdx++;
                } else {
                    levelSlots[i] = lazyIdx;
                    loadLevelSprite(lazyIdx, i);
                    lazyIdx++;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This runs outside the try, so the menu, cursor, pause and digit sprites still load if
        // building the levels throws.
        loadSprites();
    }

    private static void loadLevelSlot(int slot, int index) {
        // A slot that is already filled is kept and only hidden. loadLevelSprite, used for the
        // other levels, always rebuilds and does not hide.
        if (levels[slot] == null) {
            createSprite(slot, index);
            levels[slot].place(levelBounds[index], levelData[index]);
        }
        levels[slot].setVisible(false);
    }

    private static void loadSprites() {
        if (menuSprite == null) {
            menuSprite = loadSprite(300);
        }
        menuSprite.setVisible(false);
        if (cursorSprite == null) {
            cursorSprite = loadSprite(302);
        }
        cursorSprite.setVisible(false);
        if (pauseSprite == null) {
            pauseSprite = loadSprite(301);
        }
        pauseSprite.setVisible(false);
        for (int i = 0; i < 10; i++) {
            if (i == 0) {
                digitSprites[i] = loadSprite(12);
            } else {
                digitSprites[i] = Sprite.copyOf(digitSprites[0]);
            }
            digitSprites[i].setVisible(false);
        }
        if (scoreSprite == null) {
            scoreSprite = Sprite.copyOf(digitSprites[0]);
        }
        scoreSprite.setVisible(false);
    }

    private static void loadLevelSprite(int slot, int index) {
        createSprite(slot, index);
        levels[slot].place(levelBounds[index], levelData[index]);
    }

    private static void createSprite(int slot, int index) {
        try {
            if (index > 0) {
                // Searches earlier levels, newest first, for the same type and copies that sprite
                // instead of reading the file again. For example, with types {7, 9, 7}, index 2
                // matches j=0 and copies levels[levelSlots[0]]. This works because levelSlots[j]
                // is always set before level j is loaded.
                for (int j = index - 1; j >= 0; j--) {
                    if (levelTypes[index] == levelTypes[j]) {
                        levels[slot] = Sprite.copyOf(levels[levelSlots[j]]);
                        return;
                    }
                }
            }
            levels[slot] = loadSprite(levelTypes[index]);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static Sprite loadSprite(int id) {
        try {
            // Layout of the file: boxes of 4 bytes each, then map frames made of 4-byte parts,
            // then run-length encoded frames. Each count is an unsigned byte.
            String file = new StringBuffer().append("/n/").append(id).append(".hy").toString();
            DataInputStream in = new DataInputStream(
                    file.getClass().getResourceAsStream(file));
            // boundING
            byte[][] box = new byte[in.readUnsignedByte()][4];
            for (int i = 0; i < box.length; i++) {
                for (int j = 0; j < 4; j++) {
                    box[i][j] = in.readByte();
                }
            }
            // mapframe
            byte[][][] map = new byte[in.readUnsignedByte()][][];
            for (int i = 0; i < map.length; i++) {
                map[i] = new byte[in.readUnsignedByte()][4];
                for (int j = 0; j < map[i].length; j++) {
                    for (int k = 0; k < 4; k++) {
                        map[i][j][k] = in.readByte();
                    }
                }
            }
            // frame: first half holds run lengths, second half the values to repeat
            byte[][] frame = new byte[in.readUnsignedByte()][];
            for (int i = 0; i < frame.length; i++) {
                byte[] temp = new byte[in.readUnsignedByte()];
                int num = 0;
                for (int j = 0; j < temp.length; j++) {
                    temp[j] = in.readByte();
                    if (j < temp.length >> 1) {
                        num += temp[j];
                    }
                }
                frame[i] = new byte[num];
                int idx = 0;
                // Expands the runs. For example, temp {2,3,7,9} gives num=5 and a frame of
                // {7,7,9,9,9}. With an odd length, the last byte is ignored.
                for (int j = 0; j < temp.length >> 1; j++) {
                    for (int k = 0; k < temp[j]; k++) {
                        frame[i][idx++] = temp[(temp.length >> 1) + j];
                    }
                }
            }

            // The image is "/n/<id>.png", in the same folder as the data file.
            Image image = loadImage(new StringBuffer().append("/n/").append(id).toString());
            Sprite sprite = new Sprite(image, box, map, frame);
            in.close();
            System.gc();
            return sprite;
        } catch (Exception e) {
            // Any read or decode failure gives null instead of a partly built sprite.
            return null;
        }
    }

    public static void loadGameData() {
        try {
            DataInputStream in;
            String file = "/d/zk.hy";
            in = new DataInputStream(file.getClass().getResourceAsStream(file));
            // Layout of the file: an int length and that many bytes, then a short count of rows,
            // each made of a short length and that many shorts. A failure is swallowed, which
            // leaves whatever was read so far.
            gameData = new byte[in.readInt()];
            for (int i = 0; i < gameData.length; i++) {
                gameData[i] = in.readByte();
            }
            shortTable = new short[in.readShort()][];
            for (int i = 0; i < shortTable.length; i++) {
                shortTable[i] = new short[in.readShort()];
                for (int j = 0; j < shortTable[i].length; j++) {
                    shortTable[i][j] = in.readShort();
                }
            }
            in.close();
            System.gc();
        } catch (Exception e) {
        }
    }

    public static Image loadImage(String path) {
        try {
            return Image.createImage(new StringBuffer().append(path).append(".png").toString());
        } catch (Exception e) {
            return null;
        }
    }

    public static Image loadImageSafe(String path) {
        return loadImage(path);
    }

    public static byte getTileType(int id) {
        if (id == 0) {
            return (byte) 1;
        }
        if (id >= 20 && id <= 36) {
            return (byte) 1;
        }
        if (id == 39) {
            return (byte) 1;
        }
        if (id >= 43 && id <= 59) {
            return (byte) 1;
        }
        return (byte) 1;
    }

    public static void setMusicTrack(byte track) {
        if (track == -1) {
            return;
        }
        // Records the track and starts the player when one is needed. The volume is then applied
        // again when nonzero, so a player that already exists gets the current level too.
        ImageBank.playTrack(track);
        switch (ImageBank.musicVolume) {
        case 0: {
            return;
        }
        default: {
            ImageBank.setVolume(ImageBank.musicVolume * 12);
        }
        }
    }

    public static void stopMusic() {
        if (ImageBank.musicVolume != 0) {
            ImageBank.stopMusicPlayer();
        }
    }

    private static void playTrack(byte track) {
        ImageBank.musicTrack = track;
        // Volume 0 closes any running player, which is why stopMusic only needs to act when the
        // volume is nonzero.
        if (ImageBank.musicVolume == 0) {
            ImageBank.stopMusicPlayer();
            return;
        }
        // A new player is built only when none exists. Asking for another track while one is
        // playing just changes musicTrack.
        if (ImageBank.musicPlayer == null) {
            try {
                String path = new StringBuffer().append("/u/").append(ImageBank.musicTrack).append(".mid").toString();
                InputStream is = path.getClass().getResourceAsStream(path);
                ImageBank.musicPlayer = Manager.createPlayer(is, "audio/midi");
                ImageBank.musicPlayer.realize();
                ImageBank.musicPlayer.prefetch();
                // A loop count of -1 makes the MIDI repeat without end.
                ImageBank.musicPlayer.setLoopCount(-1);
                ImageBank.setVolume(ImageBank.musicVolume * 12);
                ImageBank.musicPlayer.start();
                is.close();
            } catch (Exception e) {
            }
        }
    }

    private static void setVolume(int level) {
        try {
            VolumeControl volume;
            // The volume is set only if a player exists and offers a VolumeControl. Unmuting makes
            // sure the new level can be heard.
            if (musicPlayer != null && (volume = (VolumeControl) ((Controllable) musicPlayer).getControl("VolumeControl")) != null) {
                volume.setLevel(level);
                volume.setMute(false);
            }
        } catch (Exception e) {
        }
    }

    private static void stopMusicPlayer() {
        if (musicPlayer == null) {
            return;
        }
        try {
            // 400 is Player.STARTED. A running player is turned down to 0 before it is stopped and
            // closed.
            if (musicPlayer.getState() == 400) {
                setVolume(0);
            }
            musicPlayer.stop();
            musicPlayer.close();
            musicPlayer = null;
        } catch (MediaException mediaException) {
        }
    }
}
