import javax.microedition.lcdui.Font;

/**
 * The font and bar colours that the drawing helpers share.
 */
public final class UiStyle {
    /**
     * Created once when the class loads, so every drawing helper measures and draws text with this
     * same font.
     */
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static final int fontHeight = font.getHeight();
    /** Half the font height: text anchored on a centre line starts this far above it. */
    public static final int lineHeight = fontHeight >> 1;
    /** [0] HP bars, [1] MP bars, [2] the experience bar and the MP row, [3] enemy HP bars. */
    public static final int[] barColors = {13648648, 614591, 2143201, 16737332};
}
