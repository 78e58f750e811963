/*
 * Shows the startup sequence on a fixed 240x320 FullCanvas, driven by one background thread in
 * run. The thread paints the splash for two seconds, then polls the sound prompt until keyPressed
 * clears showingMenu. It then steps through animationScript, one row per repaint, sleeping each
 * row's delay. The static flags are shared between the key handler, paint and the thread, and they
 * decide which screen paint draws. When the thread ends, it frees the images, stops the menu
 * music, passes the sound choice to Game and hands the display to Midlet.gameScreen.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class SplashCanvas extends FullCanvas implements Runnable {
    private volatile Thread animThread;
    public Image logoImage;
    public Image soundPromptImage;
    public Image logo51Image = null;
    public Image logo52Image = null;
    public Image backgroundImage = null;
    public Image[] logoFrames;
    /**
     * These are compared with key codes after the sign is removed. The FullCanvas soft keys report
     * -6 and -7, so the left soft key turns sound on and the right turns it off.
     */
    public int leftKey = 6;
    public int rightKey = 7;
    public static boolean soundEnabled = false;
    public static boolean playingAnimation = true;
    public static boolean showingSplash = true;
    public static boolean showingMenu = true;
    public long lastFrameTime = 0;
    public static int frameDelay = 40;
    public Player menuPlayer;
    public static int frameIndex = 0;
    /**
     * Horizontal offsets from the screen centre (x=120) for the three animation columns: left,
     * middle and right.
     */
    public int[] xOffsets = new int[] { -52, 0, 52 };
    public int[] yOffsets = new int[] { 16, 14, 5, 1, -3, -2, 2 };
    public int[] spriteIds = new int[] { 18, 15, -2, 0 };
    /**
     * Each row holds three pairs of (image selector, value), one pair per column, followed by the
     * row's delay in ms at index 6. A selector of -1 hides the column. The value is a vertical
     * offset, except for selector 5, where it picks a sprite. The delays are copied from
     * frameDelay when the object is built, so changing frameDelay later does not affect them.
     */
    public int[][] animationScript = new int[][] {
        { 2, this.yOffsets[6], 0, this.yOffsets[6], 1, this.yOffsets[6], 500}, 
        { 2, this.yOffsets[2], 0, this.yOffsets[2], 1, this.yOffsets[2], frameDelay}, 
        { 2, this.yOffsets[1], 0, this.yOffsets[1], 1, this.yOffsets[1], frameDelay}, 
        { 2, this.yOffsets[0], 0, this.yOffsets[0], 1, this.yOffsets[0], frameDelay, 2}, 
        {-1, this.spriteIds[0], -1, this.spriteIds[0], -1, this.spriteIds[0], frameDelay}, 
        {-1, this.spriteIds[0], 5, this.spriteIds[0], -1, this.spriteIds[0], frameDelay}, 
        {-1, this.spriteIds[0], 5, this.spriteIds[1], -1, this.spriteIds[0], frameDelay}, 
        {-1, this.spriteIds[0], 5, this.spriteIds[2], -1, this.spriteIds[0], frameDelay}, 
        {-1, this.spriteIds[0], 5, this.spriteIds[3], -1, this.spriteIds[0], frameDelay}, 
        {-1, this.spriteIds[0], 5, this.spriteIds[0], -1, this.spriteIds[0], frameDelay}, 
        {-1, this.spriteIds[0], 5, this.spriteIds[1], 5, this.spriteIds[0], frameDelay, 1}, 
        {-1, this.spriteIds[0], 5, this.spriteIds[2], 5, this.spriteIds[1], frameDelay}, 
        { 5, this.spriteIds[0], 5, this.spriteIds[3], 5, this.spriteIds[2], frameDelay}, 
        { 5, this.spriteIds[1], 5, this.spriteIds[0], 5, this.spriteIds[3], frameDelay}, 
        { 5, this.spriteIds[2], 5, this.spriteIds[1], 5, this.spriteIds[0], frameDelay}, 
        { 5, this.spriteIds[3], 5, this.spriteIds[2], 5, this.spriteIds[1], frameDelay}, 
        { 5, this.spriteIds[0], 5, this.spriteIds[3], 5, this.spriteIds[2], frameDelay}, 
        { 5, this.spriteIds[1], 5, this.spriteIds[0], 5, this.spriteIds[3], frameDelay}, 
        { 5, this.spriteIds[2], 2, this.yOffsets[0], 5, this.spriteIds[0], frameDelay}, 
        { 5, this.spriteIds[3], 2, this.yOffsets[1], 5, this.spriteIds[1], frameDelay}, 
        { 5, this.spriteIds[0], 2, this.yOffsets[2], 5, this.spriteIds[2], frameDelay}, 
        { 5, this.spriteIds[1], 2, this.yOffsets[3], 5, this.spriteIds[3], frameDelay}, 
        { 5, this.spriteIds[2], 2, this.yOffsets[4], 5, this.spriteIds[0], frameDelay}, 
        { 5, this.spriteIds[3], 2, this.yOffsets[5], 5, this.spriteIds[1], frameDelay}, 
        { 3, this.yOffsets[0], 2, this.yOffsets[6], 5, this.spriteIds[2], frameDelay}, 
        { 3, this.yOffsets[1], 2, this.yOffsets[6], 5, this.spriteIds[3], frameDelay}, 
        { 3, this.yOffsets[2], 2, this.yOffsets[6], 5, this.spriteIds[0], frameDelay}, 
        { 3, this.yOffsets[3], 2, this.yOffsets[6], 5, this.spriteIds[1], frameDelay}, 
        { 3, this.yOffsets[4], 2, this.yOffsets[6], 5, this.spriteIds[2], frameDelay}, 
        { 3, this.yOffsets[5], 2, this.yOffsets[6], 5, this.spriteIds[3], frameDelay}, 
        { 4, this.yOffsets[0], 2, this.yOffsets[6], 3, this.yOffsets[6], frameDelay}, 
        { 4, this.yOffsets[1], 2, this.yOffsets[6], 3, this.yOffsets[6], frameDelay}, 
        { 4, this.yOffsets[2], 2, this.yOffsets[6], 3, this.yOffsets[6], frameDelay}, 
        { 4, this.yOffsets[6], 2, this.yOffsets[6], 3, this.yOffsets[6], 1000}};

    public SplashCanvas() {
        this.loadImages();
        this.animThread = new Thread(this);
        this.animThread.start();
    }

    public final void keyPressed(int key) {
        // Turns negative codes, such as the soft keys, into the positive values that leftKey and
        // rightKey hold.
        if (key < 0) {
            key = -key;
        }
        // Keys only count while the prompt is up. Either choice ends the prompt and starts the
        // animation.
        if (SplashCanvas.showingMenu) {
            if (key == this.leftKey) {
                SplashCanvas.soundEnabled = true;
                SplashCanvas.playingAnimation = true;
                SplashCanvas.showingMenu = false;
            } else if (key == this.rightKey) {
                SplashCanvas.soundEnabled = false;
                SplashCanvas.playingAnimation = true;
                SplashCanvas.showingMenu = false;
            }
        }
    }

    public final void keyReleased(int key) {
    }

    public final void paint(Graphics g) {
        // Anchor 17 is HCENTER|TOP and anchor 33 is HCENTER|BOTTOM. The prompt therefore sits on
        // the bottom edge at y=320.
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        if (SplashCanvas.showingSplash) {
            g.drawImage(this.logoImage, 120, 40, 17);
            g.drawImage(this.logoFrames[2], 120, 170, 17);
            return;
        }
        if (SplashCanvas.showingMenu) {
            g.drawImage(this.logoImage, 120, 40, 17);
            g.drawImage(this.logoFrames[2], 120, 170, 17);
            g.drawImage(this.soundPromptImage, 120, 320, 33);
            return;
        }
        if (SplashCanvas.playingAnimation) {
            this.drawFrame(g);
            return;
        }
    }

    private synchronized void stopThread() {
        if (this.animThread != null) {
            this.animThread = null;
        }
    }

    public final void run() {
        try {
            // The three phases run in order: the splash for 2 s, the prompt polled every 200 ms,
            // then the animation.
            if (showingSplash) {
                repaint();
                serviceRepaints();
                Thread.sleep(2000L);
                showingSplash = false;
            }
            while (showingMenu) {
                repaint();
                serviceRepaints();
                Thread.sleep(200);
            }
            while (playingAnimation) {
                // Menu music starts on the first animation row, by which time soundEnabled holds
                // the player's choice.
                if (frameIndex == 0) {
                    playMenuMusic();
                }
                repaint();
                serviceRepaints();
                // Each row stays on screen for its own delay. For example, row 0 waits 500 ms,
                // most rows wait 40 ms and the last row waits 1000 ms.
                Thread.sleep(animationScript[frameIndex][6]);
                ++frameIndex;
                // Stopping before the padding sleep leaves paint only a moment in which the index is
                // past the last row.
                if (frameIndex >= animationScript.length) {
                    playingAnimation = false;
                }
                long timeElapsed;
                // Sleeps only if less than frameDelay has passed since the previous iteration
                // ended, so each iteration lasts at least 40 ms. The check is skipped on the first
                // pass, while lastFrameTime is still 0.
                if (lastFrameTime != 0 && (timeElapsed = System.currentTimeMillis() - lastFrameTime) < frameDelay) {
                    Thread.sleep(frameDelay - timeElapsed);
                }
                lastFrameTime = System.currentTimeMillis();
            }
        } catch (Exception e) {
        } finally {
            // This runs on normal completion and on any exception, so the game screen always takes
            // over and starts its own thread.
            stopThread();
            releaseImages();
            Game.soundEnabled = soundEnabled;
            Midlet.display.setCurrent(Midlet.gameScreen);
            new Thread(Midlet.gameScreen).start();
        }
    }

    private void loadImages() {
        try {
            this.logoImage = Image.createImage("/l/gamelogo.png");
            this.soundPromptImage = Image.createImage("/l/soundAsk.png");
            this.backgroundImage = Image.createImage("/l/bg.png");
            this.logoFrames = new Image[6];
            for (int i = 0; i < 6; ++i) {
                this.logoFrames[i] = Image.createImage(new StringBuffer().append("/l/logo").append(i).append(".png").toString());
            }
            this.logo51Image = Image.createImage("/l/logo51.png");
            this.logo52Image = Image.createImage("/l/logo52.png");
        } catch (Exception e) {
            System.out.println("there is a error when init");
        }
    }

    private void playMenuMusic() {
        try {
            // When sound is off, no player is created and the method returns.
            if (!soundEnabled) {
                this.menuPlayer.close();
                this.menuPlayer = null;
                return;
            }
            // Realizes and starts a MIDI player for "/l/8.mid", which plays once because no loop
            // count is set. Any failure is swallowed, so the animation goes on silently.
            this.menuPlayer = Manager.createPlayer(((Object) Midlet.instance).getClass().getResourceAsStream("/l/8.mid"), "audio/midi");
            this.menuPlayer.realize();
            if (this.menuPlayer == null) {
                return;
            }
            this.menuPlayer.start();
        } catch (Exception exception) {
        }
    }

    private void stopMenuMusic() {
        try {
            if (this.menuPlayer == null) {
                return;
            }
            // 400 is Player.STARTED, so only a running player is stopped before it is closed.
            if (this.menuPlayer.getState() == 400) {
                this.menuPlayer.stop();
            }
            this.menuPlayer.close();
            this.menuPlayer = null;
        } catch (MediaException mediaException) {
        }
    }

    /**
     * Setting the image fields to null lets the splash images be reclaimed once the game screen
     * takes over.
     */
    private void releaseImages() {
        this.logoImage = null;
        this.soundPromptImage = null;
        this.backgroundImage = null;
        this.logoFrames = null;
        this.logo51Image = null;
        this.logo52Image = null;
        this.stopMenuMusic();
    }

    private void drawFrame(Graphics g) {
        g.drawImage(this.backgroundImage, 120, 160, 3);
        for (int i = 0; i < 3; ++i) {
            // A selector of -1 leaves that column empty for this row.
            if (this.animationScript[frameIndex][i * 2] == -1) continue;
            int x = this.xOffsets[i];
            // Selectors 3 and 4 move the column to the left and right x positions, so the middle
            // column can be drawn on the outer sides.
            if (this.animationScript[frameIndex][i * 2] == 3) {
                x = this.xOffsets[0];
            }
            if (this.animationScript[frameIndex][i * 2] == 4) {
                x = this.xOffsets[2];
            }
            if (this.animationScript[frameIndex][i * 2] == 5) {
                // With selector 5, the sprite value picks the image: 18 draws logo51, 15 draws
                // logoFrames[5] and -2 draws logo52. A value of 0 draws nothing, giving a blank
                // step in the cycle.
                if (this.animationScript[frameIndex][i * 2 + 1] == this.spriteIds[0]) {
                    g.drawImage(this.logo51Image, x + 120, 160, 3);
                    continue;
                }
                if (this.animationScript[frameIndex][i * 2 + 1] == this.spriteIds[1]) {
                    g.drawImage(this.logoFrames[this.animationScript[frameIndex][i * 2]], x + 120, 160, 3);
                    continue;
                }
                if (this.animationScript[frameIndex][i * 2 + 1] != this.spriteIds[2]) continue;
                g.drawImage(this.logo52Image, x + 120, 160, 3);
                continue;
            }
            // The other selectors draw logoFrames[selector], with the value as a y offset. For
            // example, row 0's first column draws logoFrames[2] centred at (68, 162).
            g.drawImage(this.logoFrames[this.animationScript[frameIndex][i * 2]], x + 120, this.animationScript[frameIndex][i * 2 + 1] + 160, 3);
        }
    }
}
