/**
 * Contact between sprites: an attack's impact, and the landing cursor meeting another sprite.
 */
public final class Hit {
    /**
     * True once for each play of the sprite's animation, on the tick where it strikes, so that a
     * play deals its damage exactly once.
     */
    public static boolean collides(Sprite sprite) {
        if (!sprite.impact) {
            return false;
        }
        sprite.impact = false;
        return true;
    }

    /** True where the cursor stands on the 16-pixel tile of a world sprite other than the party's. */
    public static boolean overlaps(Sprite cursor) {
        // Slots 0 to 2 hold the three characters, so the party never blocks itself. For example, x
        // 40 and x 47 share tile 2, and x -8 shares tile 0 with x 8.
        for (int slot = 3; slot < ImageBank.levelCount; ++slot) {
            Sprite sprite = ImageBank.levels[slot];
            if (sprite != null && sprite.isActive() && sprite.x / 16 == cursor.x / 16 && sprite.y / 16 == cursor.y / 16) {
                return true;
            }
        }
        return false;
    }
}
