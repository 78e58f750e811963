import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animated picture in the world or in a battle, built by ImageBank.loadSprite. Clips are
 * {srcX, srcY, w, h} cells of the image, a frame is a list of parts {clip, dx, dy, flags} placed
 * around the sprite's position, and an animation holds one frame index per tick.
 */
public final class Sprite {
    private final Image image;
    private final byte[][] clips;
    private final byte[][][] frames;
    private final byte[][] animations;
    public short x;
    public short y;
    /** The animation being played, -1 for none: the sprite then shows frame 0 and stands still. */
    public byte state = -1;
    /** The tick of the animation that draw shows next. */
    public int frame = 0;
    public boolean dead = false;
    public byte dir = 0;
    private boolean visible = true;
    /** Whole plays of the current animation that draw has shown. */
    private int plays = 0;
    /** Set when draw has shown the middle tick of a play, the one where an attack strikes. */
    boolean impact = false;

    public Sprite(Image image, byte[][] clips, byte[][][] frames, byte[][] animations) {
        this.image = image;
        this.clips = clips;
        this.frames = frames;
        this.animations = animations;
    }

    /** A new sprite with the same picture and animations, standing still at the origin. */
    public static Sprite copyOf(Sprite sprite) {
        // The new sprite shares the image and the clip, frame and animation arrays of the old one.
        return new Sprite(sprite.image, sprite.clips, sprite.frames, sprite.animations);
    }

    public void setAnim(byte animation) {
        this.state = animation;
        this.frame = 0;
        this.plays = 0;
        this.impact = false;
    }

    public void setPose(int x, int y, byte animation) {
        this.x = (short) x;
        this.y = (short) y;
        this.setAnim(animation);
    }

    public void setDir(byte dir) {
        this.dir = dir;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isActive() {
        return this.visible;
    }

    /** True once the current animation has played n whole times. */
    public boolean hasFinished(int n) {
        return this.plays >= n;
    }

    public boolean checkTarget(byte animation) {
        return this.state == animation;
    }

    /** Puts a map entry's sprite at its place; the entry's first data byte is its animation. */
    public void place(short[] bounds, byte[] data) {
        this.setPose(bounds[0], bounds[1], data[0]);
    }

    /** Draws the current tick relative to the camera, then moves on by one tick. */
    public void draw(Graphics graphics) {
        // A hidden sprite does not advance, so its frame, plays and impact keep their values until
        // it is shown again.
        if (!this.visible) {
            return;
        }
        int index = 0;
        int ticks = this.state < 0 ? 0 : this.animations[this.state].length;
        this.impact = false;
        if (ticks > 0) {
            // state is public and can change without setAnim, leaving frame past the end of a
            // shorter animation.
            if (this.frame >= ticks) {
                this.frame = 0;
            }
            // The middle tick is ticks / 2: tick 2 for both 4 and 5 ticks.
            this.impact = this.frame == ticks >> 1;
            index = this.animations[this.state][this.frame];
            // A play counts only after its last tick is drawn, so hasFinished(1) waits for the
            // whole animation.
            if (++this.frame >= ticks) {
                this.frame = 0;
                ++this.plays;
            }
        }
        byte[][] parts = this.frames[index];
        for (int i = 0; i < parts.length; ++i) {
            // Clip indexes and clip cells are read unsigned, 0 to 255; the offsets dx and dy stay
            // signed.
            byte[] clip = this.clips[parts[i][0] & 0xFF];
            Ui.drawImageRegionNoClip(graphics, this.image, clip[0] & 0xFF, clip[1] & 0xFF, clip[2] & 0xFF, clip[3] & 0xFF,
                    Ui.getFlipFlags((parts[i][3] & 1) != 0, (parts[i][3] & 2) != 0),
                    this.x - Camera.getCameraX() + parts[i][1], this.y - Camera.getCameraY() + parts[i][2]);
        }
    }
}
