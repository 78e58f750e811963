/*
 * Draws every piece of a fixed 240x320 MIDP game interface through static helpers: the world
 * sprite list, bevelled and translucent boxes, bars, digit strips, 12-pixel bitmap glyph labels, a
 * modal popup and a modal dialog. Pieces of the shared UI sheet are loaded on first use into
 * GameScreen.uiSheet and drawn with drawRegion, which clips to the destination and shifts the
 * whole image under the clip. Flipped drawing goes through Nokia DirectGraphics, with 0x2000 as
 * the horizontal and 0x4000 as the vertical flip bit. The popup and dialog are opened by
 * showToast, showToastValue or showDialog, which only store text and restart a tick counter;
 * paintPopup and paintDialog must then be called once per frame to animate, draw and dismiss them
 * on a key press.
 */
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Ui {
    public static Image sharedImage = null;
    /**
     * Four rows of four RGB colours; drawStyledBox style 4 paints row 1 from index 3 at the outer
     * edge inward to index 0 in the centre.
     */
    public static int[][] colorTable = {
            {5622761, 10018801, 11858175, 38588},
            {16777215, 15975918, 15310064, 13526527},
            {16777215, 12516349, 5763317, 167828},
            {16777215, 16776090, 15722309, 12301057}
    };
    /**
     * One 240-entry row of ARGB pixels, refilled by fillAlphaRect on each call and reused for
     * every line of the fill, so a fill's width must not exceed 240.
     */
    private static int[] rgbBuffer = new int[240];
    /**
     * Per digit set, which is also the index into ImageBank.noteImages: [0] is the width of each
     * digit cell in the strip image, [1] the digit height used for the clip and vertical
     * anchoring, [2] the step between drawn digits. Set 2, used by every counter here, has 6-pixel
     * cells, 7-pixel height and a 5-pixel step, so neighbouring clip windows overlap by one
     * column.
     */
    public static final byte[][] digitMetrics = {
            {0x28, 0x16, 0x0},
            {0xD, 0x12, 0xB},
            {0x6, 0x7, 0x5},
            {0xf, 0x17, 0x0f}
    };
    /**
     * True while a popup opened by showToast or showToastValue is up; paintPopup draws nothing
     * while it is false and clears it on the dismissing key press.
     */
    public static boolean busy = false;
    private static String popupText = "";
    private static int popupColor = 0;
    private static int popupValue = 0;
    /**
     * Counts the opening frames; while it is below 4, paintPopup draws only the growing box.
     */
    private static int popupTicks = 0;
    /**
     * Opening animation chosen at random when the popup opens: 0 grows vertically, 1 sideways, any
     * other value both ways.
     */
    private static int popupAnim = 0;
    /**
     * True while the dialog from showDialog is up; paintDialog works like paintPopup and clears it
     * on a key press.
     */
    public static boolean dialogActive = false;
    private static String dialogTitle = "";
    private static String dialogMessage = "";
    private static int dialogTitleColor = 0;
    private static int dialogMessageColor = 0;
    private static int dialogTicks = 0;
    private static int dialogAnim = 0;

    /**
     * Paints the world layers back to front and finishes with the menu, pause and cursor sprites
     * so they land on top of every world layer. With Game.showAllSprites set, level sprites whose
     * ids appear in the party order are skipped in the first pass and drawn in a second pass in
     * party order, so party sprites overlap the rest; otherwise every slot is drawn in slot order.
     */
    public static void paintWorld(Graphics graphics) {
        if (Game.showAllSprites) {
            for (int index = 0; index < ImageBank.levelCount; ++index) {
                if (!isHidden(ImageBank.levelSlots[index])) {
                    ImageBank.levels[ImageBank.levelSlots[index]].draw(graphics);
                }
            }
            // partyOrder is read over partySize + 1 entries, so the bound is inclusive, matching
            // isHidden.
            for (int index = 0; index <= Party.partySize; ++index) {
                ImageBank.levels[Party.partyOrder[index]].draw(graphics);
            }
        } else {
            for (int index = 0; index < ImageBank.levelCount; ++index) {
                ImageBank.levels[ImageBank.levelSlots[index]].draw(graphics);
            }
        }
        ImageBank.menuSprite.draw(graphics);
        ImageBank.pauseSprite.draw(graphics);
        ImageBank.cursorSprite.draw(graphics);
    }

    /**
     * Linear search over the same inclusive range of partyOrder; true means paintWorld draws that
     * id in the party pass instead of the first pass.
     */
    private static boolean isHidden(int id) {
        for (int index = 0; index <= Party.partySize; ++index) {
            if (Party.partyOrder[index] == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * Draws a 4-pixel-high bar one pixel in from (x, y): fill pixels in color, then the rest of
     * total in black. A fill of zero or below is raised to 1 so a sliver always shows; callers
     * pass fill already scaled to total, such as 25 of 100 for a quarter.
     */
    private static void drawProgressBar(Graphics graphics, int x, int y, int color, int fill, int total) {
        if (fill <= 0) {
            fill = 1;
        }
        resetClip(graphics);
        fillRect(graphics, x + 1, y + 1, fill, 4, color);
        fillRect(graphics, x + fill + 1, y + 1, total - fill, 4, 0);
    }

    /**
     * Draws a black bevel box extra + 2 wide as the track and a coloured bevel box width wide one
     * pixel inside it. The final fillRect repaints rows y + 2 to y + height - 3 across the whole
     * inner width, so only the top and bottom rows of the inner bar keep their cut corners.
     */
    public static void drawBar(Graphics graphics, int x, int y, int height, int color, int width, int extra) {
        resetClip(graphics);
        fillBevelBox(graphics, x, y, extra + 2, height, 0);
        fillBevelBox(graphics, x + 1, y + 1, width, height - 2, color);
        graphics.setColor(color);
        graphics.fillRect(x + 1, y + 2, width, height - 4);
    }

    /**
     * Shows a label, an experience bar and an exp over needed counter for one party member; a
     * negative unit is treated as unit 0.
     */
    public static void drawExpBar(Graphics graphics, int x, int y, int unit) {
        drawLabel(graphics, ImageBank.shortTable[7], x, y, 12758616, 20);
        if (unit < 0) {
            unit = 0;
        }
        int exp = Party.getExp(unit);
        int expNeeded = Party.expForLevel(Party.getLevel(unit));
        resetClip(graphics);
        int percent;
        // The bar is scaled to percent against a total of 100, so exp 30 of 120 gives 25. A
        // negative result is forced to 1.
        if ((percent = exp * 100 / expNeeded) < 0) {
            percent = 1;
        }
        drawProgressBar(graphics, x, y + 12, UiStyle.barColors[2], percent, 100);
        // The current exp is drawn with anchor 24, which drawNumber leaves unshifted, so it ends
        // at x + 60; the 5x7 cell at source x 60 of the digit strip, just after the ten digit
        // cells, sits at x + 60; the needed value uses anchor 20 and starts at x + 65.
        drawRegion(graphics, ImageBank.noteImages[2], 60, 0, 5, 7, 0, x + 12 + 48, y + 3);
        drawNumber(graphics, exp, x + 12 + 48, y + 3, 2, 24);
        drawNumber(graphics, expNeeded, x + 12 + 48 + 5, y + 3, 2, 20);
    }

    /**
     * Draws the bottom soft-key corners: a 39x20 piece of the UI sheet at x 5 and the same piece
     * mirrored with the horizontal flip bit at x 196, both at y 296, then label 29 from the
     * top-left at x 10 and label 28 right-aligned to x 230. Each side is drawn only when its flag
     * is set.
     */
    public static void setMask(Graphics graphics, boolean showLeft, boolean showRight) {
        resetClip(graphics);
        if (GameScreen.uiSheet == null) {
            // Loaded on first use and kept in GameScreen.uiSheet, where every helper here that
            // needs the sheet looks for it.
            GameScreen.uiSheet = ImageBank.loadImageSafe("/u/ui");
        }
        if (showLeft) {
            drawRegion(graphics, GameScreen.uiSheet, 0, 0, 39, 20, 0, 5, 296);
        }
        if (showRight) {
            drawRegion(graphics, GameScreen.uiSheet, 0, 0, 39, 20, 8192, 196, 296);
        }
        if (showLeft) {
            drawLabel(graphics, ImageBank.shortTable[29], 10, 302, 12758616, 20);
        }
        if (showRight) {
            drawLabel(graphics, ImageBank.shortTable[28], 230, 302, 12758616, 24);
        }
    }

    /**
     * Same layout as setMask, with the two labels swapped.
     */
    public static void drawNavButtonsSwapped(Graphics graphics, boolean showLeft, boolean showRight) {
        resetClip(graphics);
        if (GameScreen.uiSheet == null) {
            GameScreen.uiSheet = ImageBank.loadImageSafe("/u/ui");
        }
        if (showLeft) {
            drawRegion(graphics, GameScreen.uiSheet, 0, 0, 39, 20, 0, 5, 296);
        }
        if (showRight) {
            drawRegion(graphics, GameScreen.uiSheet, 0, 0, 39, 20, 8192, 196, 296);
        }
        if (showLeft) {
            drawLabel(graphics, ImageBank.shortTable[28], 10, 302, 12758616, 20);
        }
        if (showRight) {
            drawLabel(graphics, ImageBank.shortTable[29], 230, 302, 12758616, 24);
        }
    }

    /**
     * Draws a 17x17 sheet piece at x + gap and its horizontal mirror with its left edge at x + w -
     * gap, so a larger gap moves the pair toward each other within the span w. The clip is left on
     * the second piece.
     */
    public static void drawBlink(Graphics graphics, int x, int y, int w, int gap) {
        if (GameScreen.uiSheet == null) {
            GameScreen.uiSheet = ImageBank.loadImageSafe("/u/ui");
        }
        drawRegion(graphics, GameScreen.uiSheet, 43, 33, 17, 17, 0, x + gap, y);
        drawRegion(graphics, GameScreen.uiSheet, 43, 33, 17, 17, 8192, x - gap + w, y);
    }

    /**
     * Forwards to drawStyledBox unchanged; the popup and dialog draw their boxes through it with
     * style 0.
     */
    public static void drawBorderedBox(Graphics graphics, int x, int y, int w, int h, int style) {
        drawStyledBox(graphics, x, y, w, h, style);
    }

    /**
     * Builds framed boxes from concentric bevel boxes, each layer one pixel in from the last, so a
     * three-layer style gives a one-pixel outer edge, a one-pixel ring and a filled centre. Style
     * values outside 0 to 16 draw nothing.
     */
    public static void drawStyledBox(Graphics graphics, int x, int y, int w, int h, int style) {
        resetClip(graphics);
        int pad1 = 0;
        int pad2 = 0;
        int pad3 = 0;
        int pad4 = 0;
        int colorA;
        int colorB;
        switch (style) {
            case 0:
                colorA = 1115399;
                colorB = 5719853;
                fillBevelBox(graphics, x, y, w, h, colorA);
                fillBevelBox(graphics, x + 1, y + 1, w - 2, h - 2, colorB);
                fillBevelBox(graphics, x + 2, y + 2, w - 4, h - 4, colorA);
                return;
            case 1:
                colorA = 9865324;
                colorB = 6178329;
                fillBevelBox(graphics, x, y, w, h, colorA);
                fillBevelBox(graphics, x + 1, y + 1, w - 2, h - 2, colorB);
                fillBevelBox(graphics, x + 2, y + 2, w - 4, h - 4, colorA);
                return;
            case 2:
                colorA = 10325552;
                colorB = 68633;
                fillBevelBox(graphics, x, y, w, h, colorA);
                fillBevelBox(graphics, x + 1, y + 1, w - 2, h - 2, colorB);
                return;
            case 3:
                fillBevelBox(graphics, x, y, w, h, 6178329);
                return;
            case 4:
                // Row 1 of colorTable, from index 3 at the edge to index 0 in the centre, gives
                // four nested layers.
                colorA = colorTable[1][3];
                colorB = colorTable[1][2];
                int colorC = colorTable[1][1];
                int colorD = colorTable[1][0];
                fillBevelBox(graphics, x, y, w, h, colorA);
                fillBevelBox(graphics, x + 1, y + 1, w - 2, h - 2, colorB);
                fillBevelBox(graphics, x + 2, y + 2, w - 4, h - 4, colorC);
                fillBevelBox(graphics, x + 3, y + 3, w - 6, h - 6, colorD);
                return;
            case 5:
                fillBevelBox(graphics, x, y, w, h, 1860974);
                return;
            case 6:
                colorA = 10325552;
                colorB = 68633;
                fillBevelBox(graphics, x, y, w, h, colorB);
                fillBevelBox(graphics, x + 1, y + 1, w - 2, h - 2, colorA);
                fillBevelBox(graphics, x + 2, y + 2, w - 4, h - 4, colorB);
                return;
            case 7:
                // The first box is offset 2 pixels down and right and drawn first, so the second
                // box covers most of it and leaves a 2-pixel edge showing at the bottom and right.
                fillBevelBox(graphics, x + 2, y + 2, w, h, 16187347);
                fillBevelBox(graphics, x, y, w, h, 10930551);
                return;
            case 8:
                fillBevelBox(graphics, x, y, w, h, 68633);
                return;
            case 9:
                // Same colour as style 3, but inset by one pixel on every side.
                fillBevelBox(graphics, x + 1, y + 1, w - 2, h - 2, 6178329);
                return;
            case 10:
                fillBevelBox(graphics, x, y, w, h, 0xFFFFFF);
                return;
            case 11:
                fillBevelBox(graphics, x, y, w, h, 0);
                return;
            case 12:
                colorA = 14530155;
                colorB = 11435322;
                fillBevelBox(graphics, x, y, w, h, colorA);
                fillBevelBox(graphics, x + 1, y + 1, w - 2, h - 2, colorB);
                fillBevelBox(graphics, x + 2, y + 2, w - 4, h - 4, colorA);
                return;
            case 13:
                colorA = 14530155;
                colorB = 11435322;
                fillBevelBox(graphics, x, y, w, h, colorB);
                fillBevelBox(graphics, x + 1, y + 1, w - 2, h - 2, colorA);
                fillBevelBox(graphics, x + 2, y + 2, w - 4, h - 4, colorB);
                return;
            case 14:
                colorA = 5596281;
                colorB = 2634042;
                fillBevelBox(graphics, x, y, w, h, colorA);
                fillBevelBox(graphics, x + 1, y + 1, w - 2, h - 2, colorB);
                fillBevelBox(graphics, x + 2, y + 2, w - 4, h - 4, colorA);
                return;
            case 15:
                colorA = 6641252;
                colorB = 8290693;
                fillBevelBox(graphics, x, y, w, h, colorA);
                fillBevelBox(graphics, x + 1, y + 1, w - 2, h - 2, colorB);
                fillBevelBox(graphics, x + 2, y + 2, w - 4, h - 4, colorA);
                return;
            case 16:
                colorA = 8290693;
                colorB = 6641252;
                fillBevelBox(graphics, x, y, w, h, colorA);
                fillBevelBox(graphics, x + 1, y + 1, w - 2, h - 2, colorB);
                fillBevelBox(graphics, x + 2, y + 2, w - 4, h - 4, colorA);
                return;
        }
    }

    // Rectangle with 2-pixel cut corners.
    private static void fillBevelBox(Graphics graphics, int x, int y, int w, int h, int color) {
        graphics.setColor(color);
        // The union of three rectangles: full width without the top and bottom 2 rows, inset 1 on
        // every side, and full height without the left and right 2 columns. Row y starts at x + 2,
        // row y + 1 at x + 1 and row y + 2 at x, which gives the stepped corners.
        graphics.fillRect(x, y + 2, w, h - 4);
        graphics.fillRect(x + 1, y + 1, w - 2, h - 2);
        graphics.fillRect(x + 2, y, w - 4, h);
    }

    /**
     * Blends a solid colour over the area by filling the row buffer with (alpha << 24) | color and
     * drawing it with alpha processing on. color must fit in 24 bits, or its high bits would
     * change the alpha byte. At the alpha of 100 used throughout, the colour covers a little under
     * 40 percent.
     */
    private static void fillAlphaRect(Graphics graphics, int x, int y, int w, int h, int color, int alpha) {
        resetClip(graphics);
        for (int index = 0; index < 240; ++index) {
            rgbBuffer[index] = (alpha << 24) | color;
        }
        // Scan length 0 repeats the single buffer row for every line.
        graphics.drawRGB(rgbBuffer, 0, 0, x, y, w, h, true);
    }

    /**
     * Draws one of five ornamented panel frames from translucent fills, outline lines and 12x9
     * corner pieces of the UI sheet, mirrored with the horizontal flip bit on the right side.
     * Styles 0 to 2 share a base with pieces only at the bottom corners and four highlight rows
     * under the top edge; style 1 adds a rule at y + 8, a divider at x + 96 and a line near the
     * bottom; style 2 adds the y + 8 rule, a rule at y + 30 with its own pieces and inner side
     * lines. Styles 3 and 4 put pieces at all four corners; other styles draw nothing.
     */
    public static void drawPanel(Graphics graphics, int x, int y, int w, int h, int color, int style) {
        if (GameScreen.uiSheet == null) {
            GameScreen.uiSheet = ImageBank.loadImageSafe("/u/ui");
        }
        switch (style) {
            case 0:
                // The background is w + 1 wide so it reaches the right outline drawn at x + w.
                fillAlphaRect(graphics, x, y, w + 1, h, color, 100);
                resetClip(graphics);
                graphics.setColor(11896655);
                graphics.drawLine(x, y, x + w, y);
                // Side outlines stop 10 pixels above the bottom, where the corner pieces at y + h
                // - 10 take over, and the bottom line runs between the pieces from x + 10 to x + w
                // - 10.
                graphics.drawLine(x, y, x, y + h - 10);
                graphics.drawLine(x + w, y, x + w, y + h - 10);
                graphics.setColor(6898452);
                graphics.drawLine(x + 10, y + h - 2, x + w - 10, y + h - 2);
                fillAlphaRect(graphics, x + 1, y + 1, w - 1, 3, 271661, 100);
                fillAlphaRect(graphics, x + 1, y + 4, 4, h - 6, 271661, 100);
                fillAlphaRect(graphics, x + w - 4, y + 4, 4, h - 6, 271661, 100);
                fillAlphaRect(graphics, x + 4, y + h - 5, w - 4, 3, 271661, 100);
                // The four highlight rows are w - 6, w - 6, w - 7 and w - 8 wide, so their right
                // end steps in on the last two rows.
                fillAlphaRect(graphics, x + 4, y + 4, w - 6, 1, 5543115, 100);
                fillAlphaRect(graphics, x + 4, y + 5, w - 6, 1, 5543115, 100);
                fillAlphaRect(graphics, x + 4, y + 6, w - 7, 1, 5543115, 100);
                fillAlphaRect(graphics, x + 4, y + 7, w - 8, 1, 5543115, 100);
                drawRegion(graphics, GameScreen.uiSheet, 27, 34, 12, 9, 0, x - 1, y + h - 10);
                drawRegion(graphics, GameScreen.uiSheet, 27, 34, 12, 9, 8192, x + w - 10, y + h - 10);
                return;
            case 1:
                fillAlphaRect(graphics, x, y, w + 1, h, color, 100);
                resetClip(graphics);
                graphics.setColor(11896655);
                graphics.drawLine(x, y, x + w, y);
                graphics.drawLine(x, y, x, y + h - 10);
                graphics.drawLine(x + w, y, x + w, y + h - 10);
                graphics.setColor(6898452);
                graphics.drawLine(x + 10, y + h - 2, x + w - 10, y + h - 2);
                fillAlphaRect(graphics, x + 1, y + 1, w - 1, 3, 271661, 100);
                fillAlphaRect(graphics, x + 1, y + 4, 4, h - 6, 271661, 100);
                fillAlphaRect(graphics, x + w - 4, y + 4, 4, h - 6, 271661, 100);
                fillAlphaRect(graphics, x + 4, y + h - 5, w - 4, 3, 271661, 100);
                fillAlphaRect(graphics, x + 4, y + 4, w - 6, 1, 5543115, 100);
                fillAlphaRect(graphics, x + 4, y + 5, w - 6, 1, 5543115, 100);
                fillAlphaRect(graphics, x + 4, y + 6, w - 7, 1, 5543115, 100);
                fillAlphaRect(graphics, x + 4, y + 7, w - 8, 1, 5543115, 100);
                resetClip(graphics);
                graphics.setColor(11896655);
                graphics.drawLine(x + 4, y + 8, x + w - 7, y + 8);
                graphics.drawLine(x + 96, y + 9, x + 96, y + h - 7);
                graphics.setColor(8216119);
                graphics.drawLine(x + 11, y + h - 6, x + w - 8, y + h - 6);
                drawRegion(graphics, GameScreen.uiSheet, 27, 34, 12, 9, 0, x - 1, y + h - 10);
                drawRegion(graphics, GameScreen.uiSheet, 27, 34, 12, 9, 8192, x + w - 10, y + h - 10);
                return;
            case 2:
                fillAlphaRect(graphics, x, y, w + 1, h, color, 100);
                resetClip(graphics);
                graphics.setColor(11896655);
                graphics.drawLine(x, y, x + w, y);
                graphics.drawLine(x, y, x, y + h - 10);
                graphics.drawLine(x + w, y, x + w, y + h - 10);
                graphics.setColor(6898452);
                graphics.drawLine(x + 10, y + h - 2, x + w - 10, y + h - 2);
                fillAlphaRect(graphics, x + 1, y + 1, w - 1, 3, 271661, 100);
                fillAlphaRect(graphics, x + 1, y + 4, 4, h - 6, 271661, 100);
                fillAlphaRect(graphics, x + w - 4, y + 4, 4, h - 6, 271661, 100);
                fillAlphaRect(graphics, x + 4, y + h - 5, w - 4, 3, 271661, 100);
                fillAlphaRect(graphics, x + 4, y + 4, w - 6, 1, 5543115, 100);
                fillAlphaRect(graphics, x + 4, y + 5, w - 6, 1, 5543115, 100);
                fillAlphaRect(graphics, x + 4, y + 6, w - 7, 1, 5543115, 100);
                fillAlphaRect(graphics, x + 4, y + 7, w - 8, 1, 5543115, 100);
                resetClip(graphics);
                graphics.setColor(11896655);
                graphics.drawLine(x + 4, y + 8, x + w - 7, y + 8);
                graphics.drawLine(x + 5, y + 39, x + 5, y + h - 10);
                graphics.drawLine(x + w - 5, y + 39, x + w - 5, y + h - 10);
                graphics.drawLine(x + 10, y + 30, x + w - 10, y + 30);
                drawRegion(graphics, GameScreen.uiSheet, 27, 34, 12, 9, 0, x - 1, y + h - 10);
                drawRegion(graphics, GameScreen.uiSheet, 27, 34, 12, 9, 8192, x + w - 10, y + h - 10);
                drawRegion(graphics, GameScreen.uiSheet, 27, 23, 12, 9, 0, x + 3, y + 30);
                drawRegion(graphics, GameScreen.uiSheet, 27, 23, 12, 9, 8192, x + w - 14, y + 30);
                return;
            case 3:
                fillAlphaRect(graphics, x, y, w + 1, h, color, 100);
                fillAlphaRect(graphics, x + 1, y + 1, w - 1, 3, 271661, 100);
                fillAlphaRect(graphics, x + 1, y + 4, 3, h - 6, 271661, 100);
                fillAlphaRect(graphics, x + w - 3, y + 4, 3, h - 6, 271661, 100);
                fillAlphaRect(graphics, x + 4, y + h - 5, w - 4, 3, 271661, 100);
                // Pieces are drawn before the lines here, and the clip is reset after them because
                // drawRegion leaves it cut to the last piece; the top line then runs only between
                // the top pieces, and the side lines start at y + 9, below them.
                resetClip(graphics);
                drawRegion(graphics, GameScreen.uiSheet, 27, 34, 12, 9, 0, x - 1, y + h - 10);
                drawRegion(graphics, GameScreen.uiSheet, 27, 34, 12, 9, 8192, x + w - 10, y + h - 10);
                drawRegion(graphics, GameScreen.uiSheet, 27, 23, 12, 9, 0, x - 1, y);
                drawRegion(graphics, GameScreen.uiSheet, 27, 23, 12, 9, 8192, x + w - 10, y);
                resetClip(graphics);
                graphics.setColor(11896655);
                graphics.drawLine(x + 10, y, x + w - 10, y);
                graphics.drawLine(x, y + 9, x, y + h - 10);
                graphics.drawLine(x + w, y + 9, x + w, y + h - 10);
                graphics.setColor(6898452);
                graphics.drawLine(x + 10, y + h - 2, x + w - 10, y + h - 2);
                fillAlphaRect(graphics, x + 10, y + 2, w - 16, 3, 5543115, 100);
                return;
            case 4:
                resetClip(graphics);
                // Unlike style 3, the background is an opaque bevel box in color rather than a
                // translucent fill, and the top highlight is 2 rows instead of 3.
                fillBevelBox(graphics, x, y, w + 1, h, color);
                fillAlphaRect(graphics, x + 1, y + 1, w - 1, 3, 271661, 100);
                fillAlphaRect(graphics, x + 1, y + 4, 3, h - 6, 271661, 100);
                fillAlphaRect(graphics, x + w - 3, y + 4, 3, h - 6, 271661, 100);
                fillAlphaRect(graphics, x + 4, y + h - 5, w - 4, 3, 271661, 100);
                resetClip(graphics);
                drawRegion(graphics, GameScreen.uiSheet, 27, 34, 12, 9, 0, x - 1, y + h - 10);
                drawRegion(graphics, GameScreen.uiSheet, 27, 34, 12, 9, 8192, x + w - 10, y + h - 10);
                drawRegion(graphics, GameScreen.uiSheet, 27, 23, 12, 9, 0, x - 1, y);
                drawRegion(graphics, GameScreen.uiSheet, 27, 23, 12, 9, 8192, x + w - 10, y);
                resetClip(graphics);
                graphics.setColor(11896655);
                graphics.drawLine(x + 10, y, x + w - 10, y);
                graphics.drawLine(x, y + 9, x, y + h - 10);
                graphics.drawLine(x + w, y + 9, x + w, y + h - 10);
                graphics.setColor(6898452);
                graphics.drawLine(x + 10, y + h - 2, x + w - 10, y + h - 2);
                fillAlphaRect(graphics, x + 10, y + 2, w - 16, 2, 5543115, 100);
                break;
        }
    }

    /**
     * Draws a 21-pixel-high button w wide from the UI sheet: a 3-pixel left cap, repeated 3-pixel
     * middle slices, and the left cap mirrored as the right cap at x + w - 3. Styles 1 and 2
     * differ only in source x; any other style draws nothing.
     */
    public static void drawButton(Graphics graphics, int x, int y, int w, int style) {
        if (GameScreen.uiSheet == null) {
            GameScreen.uiSheet = ImageBank.loadImageSafe("/u/ui");
        }
        // Ceiling of (w - 6) / 3 slices: w 40 gives 34 / 3 = 11 with remainder 1, so 12 slices
        // cover x + 3 to x + 38, and the right cap, drawn last over x + 37 to x + 39, covers the
        // overhang.
        int segments = (w - 6) / 3 + ((w - 6) % 3 == 0 ? 0 : 1);
        resetClip(graphics);
        switch (style) {
            case 1:
                drawRegion(graphics, GameScreen.uiSheet, 123, 99, 3, 21, 0, x, y);
                for (int part = 0; part < segments; ++part) {
                    drawRegion(graphics, GameScreen.uiSheet, 128, 99, 3, 21, 0, x + 3 + part * 3, y);
                }
                drawRegion(graphics, GameScreen.uiSheet, 123, 99, 3, 21, 8192, x + w - 3, y);
                return;
            case 2:
                drawRegion(graphics, GameScreen.uiSheet, 138, 99, 3, 21, 0, x, y);
                for (int part = 0; part < segments; ++part) {
                    drawRegion(graphics, GameScreen.uiSheet, 144, 99, 3, 21, 0, x + 3 + part * 3, y);
                }
                drawRegion(graphics, GameScreen.uiSheet, 138, 99, 3, 21, 8192, x + w - 3, y);
                break;
        }
    }

    /**
     * Draws a vertical scroll bar 6 pixels wide with arrow triangles at both ends, a thumb in the
     * track between them and a counter below. With fewer than 2 items it only draws an empty
     * frame, and a negative value draws nothing.
     */
    public static void drawScrollBar(Graphics graphics, int x, int y, int height, int count, int value, int bgColor, int fgColor) {
        if (count < 2) {
            drawButtonFrame(graphics, x, y, 6, height, 0);
            return;
        }
        if (value < 0) {
            return;
        }
        resetClip(graphics);
        graphics.setColor(bgColor);
        graphics.fillRect(x + 1, y, 6, height);
        fillColoredTriangle(graphics, x, y + 5, x + 7, y + 5, x + 4, y, fgColor);
        fillColoredTriangle(graphics, x + 1, y - 5 + height, x + 7, y - 5 + height, x + 4, y + height, fgColor);
        int pad1 = 0;
        int pad2 = 0;
        // Multiplying and then dividing by 100000 cancels out, so this is (height - 12) * value /
        // count, rounded down.
        int thumbOffset = ((height - 12) * value * 100000) / count / 100000;
        int thumbHeight = (height - 12) / count + 1;
        graphics.setColor(fgColor);
        // The thumb offset is clamped to height - 14 - thumbHeight so the thumb stays above the
        // bottom arrow. Example: height 100, count 10, value 9 gives offset 79 and thumb height 9;
        // the limit is 77, so the thumb spans y + 84 to y + 92.
        graphics.fillRect(x + 2, y + 7 + (thumbOffset > height - 14 - thumbHeight ? height - 14 - thumbHeight : thumbOffset), 4, thumbHeight);
        // In these two states the counter below is skipped, while the thumb above is still drawn.
        if (GameScreen.phase == 4) {
            return;
        }
        if (GameScreen.screenId == 0 && GameScreen.menuIds != null && GameScreen.menuIds[GameScreen.menuIndex] == 74) {
            return;
        }

        // value is zero-based, so the counter shows value + 1 right-aligned to x, then the cell at
        // source x 60, then count starting at x + 5.
        drawNumber(graphics, value + 1, x, y + height + 3, 2, 24);
        drawRegion(graphics, ImageBank.noteImages[2], 60, 0, 5, 7, 0, x, y + height + 3);
        drawNumber(graphics, count, x + 5, y + height + 3, 2, 20);
    }

    private static void fillColoredTriangle(Graphics graphics, int x1, int y1, int x2, int y2, int x3, int y3, int color) {
        graphics.setColor(color);
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    /**
     * Four nested bevel boxes one pixel apart, coloured by style from colorA at the edge to colorD
     * in the centre; style 0 and any unlisted style keep the defaults. Style 5 uses the colours of
     * colorTable[0] in the order index 3, 0, 1, 2. Only drawScrollBar calls it, with style 0.
     */
    private static void drawButtonFrame(Graphics graphics, int x, int y, int w, int h, int style) {
        resetClip(graphics);
        int colorA = 4007228;
        int colorB = 7606918;
        int colorC = 10517406;
        int colorD = 14732264;
        switch (style) {
            case 1:
                colorA = 4268032;
                colorB = 4053247;
                colorC = 11963924;
                colorD = 15122709;
                break;
            case 2:
                colorD = 4007228;
                break;
            case 3:
                colorA = 4268032;
                colorB = 4053247;
                colorC = 11963924;
                colorD = 4268032;
                break;
            case 4:
                colorA = 3881787;
                colorB = 9473935;
                colorC = 0x666666;
                colorD = 3881787;
                break;
            case 5:
                colorA = 38588;
                colorB = 5622761;
                colorC = 10018801;
                colorD = 11858175;
                break;
        }
        fillBevelBox(graphics, x, y, w, h, colorA);
        fillBevelBox(graphics, x + 1, y + 1, w - 2, h - 2, colorB);
        fillBevelBox(graphics, x + 2, y + 2, w - 4, h - 4, colorC);
        fillBevelBox(graphics, x + 3, y + 3, w - 6, h - 6, colorD);
    }

    /**
     * Draws one row of a stat panel, each row 18 pixels below the last: label shortTable[5 + row],
     * a bar coloured barColors[row * 2], and a value over max counter around x + width / 2 + 10.
     * value is clamped to max first so the filled part stays within width; value 50, max 200 and
     * width 80 give a fill of 20.
     */
    public static void drawStatBar(Graphics graphics, int x, int y, int value, int max, int width, int row) {
        if (value > max) {
            value = max;
        }
        drawLabel(graphics, ImageBank.shortTable[5 + row], x, y + 18 * row, 12758616, 0);
        drawProgressBar(graphics, x, y + 18 * row + 12, UiStyle.barColors[row << 1], value * width / max, width);
        drawNumber(graphics, value, x + (width >> 1) + 10, y + 18 * row + 2, 2, 24);
        drawRegion(graphics, ImageBank.noteImages[2], 60, 0, 5, 7, 0, x + (width >> 1) + 10, y + 18 * row + 2);
        drawNumber(graphics, max, x + (width >> 1) + 15, y + 18 * row + 2, 2, 20);
    }

    /**
     * Draws two labelled bars with counters for one party member; a negative unit is treated as
     * unit 0.
     */
    public static void drawHpMpBars(Graphics graphics, int x, int y, int unit, int width) {
        if (unit < 0) {
            unit = 0;
        }
        resetClip(graphics);
        drawLabel(graphics, ImageBank.shortTable[5], x, y + 4, 12758616, 0);
        drawLabel(graphics, ImageBank.shortTable[6], x, y + 22, 12758616, 0);
        // Two rows 18 pixels apart show curStats[unit][2] and [3] against tempStats. Here the bar
        // colour is barColors[row], while drawStatBar uses barColors[row * 2].
        for (int row = 0; row < 2; ++row) {
            drawProgressBar(graphics, x, y + 18 * row + 15 + 1,
                    UiStyle.barColors[row],
                    Party.curStats[unit][2 + row] * width / Party.tempStats[unit][2 + row],
                    width);
            // Counters sit on the line x + 10 + width / 2: the current value right-aligned to it,
            // the cell at source x 60 on it, and the maximum starting 5 pixels after.
            drawNumber(graphics, Party.curStats[unit][2 + row], x + 12 + ((width >> 1) - 2), y + 4 + 3 + 18 * row, 2, 24);
            drawRegion(graphics, ImageBank.noteImages[2], 60, 0, 5, 7, 0, x + 12 + ((width >> 1) - 2), y + 3 + 4 + 18 * row);
            drawNumber(graphics, Party.tempStats[unit][2 + row], x + 12 + ((width >> 1) - 2) + 5, y + 4 + 3 + 18 * row, 2, 20);
        }
    }

    /**
     * Draws value from the digit strip noteImages[digitSet] and returns its digit count. The
     * anchor uses MIDP bits (HCENTER 1, VCENTER 2, LEFT 4, RIGHT 8, TOP 16, BOTTOM 32), but
     * because digits are laid out leftward from x, LEFT moves x right by the full width and RIGHT
     * needs no shift. Values not in the switch, such as 24, which is TOP|RIGHT, draw ending at x
     * from the top.
     */
    public static int drawNumber(Graphics graphics, int value, int x, int y, int digitSet, int align) {
        int remaining = value;
        int digitCount = 0;
        // The do-while counts at least one digit, so 0 is drawn as a single digit.
        do {
            ++digitCount;
        } while ((remaining /= 10) != 0);
        switch (align) {
            case 0:
            case 0x14:
                x += digitMetrics[digitSet][2] * digitCount;
                break;
            case 0x03:
                x += (digitMetrics[digitSet][2] * digitCount) >> 1;
                y -= digitMetrics[digitSet][1] >> 1;
                break;
            case 0x06:
                x += digitMetrics[digitSet][2] * digitCount;
                y -= digitMetrics[digitSet][1] >> 1;
                break;
            case 0x0A:
                y -= digitMetrics[digitSet][1] >> 1;
                break;
            case 0x11:
                x += (digitMetrics[digitSet][2] * digitCount) >> 1;
                break;
            case 0x21:
                x += (digitMetrics[digitSet][2] * digitCount) >> 1;
                y -= digitMetrics[digitSet][1];
                break;
            case 0x24:
                x += digitMetrics[digitSet][2] * digitCount;
                y -= digitMetrics[digitSet][1];
                break;
            case 0x28:
                y -= digitMetrics[digitSet][1];
                break;
        }
        // Digits are drawn right to left, each clipped out of a horizontal strip.
        do {
            // Example with set 2 and value 123: x steps back 5, a 6x7 clip opens at the new x, and
            // the strip is placed 3 * 6 = 18 pixels to its left so the cell for 3 falls in the
            // window; 2 and then 1 follow, each 5 pixels further left.
            x -= digitMetrics[digitSet][2];
            graphics.setClip(x, y, digitMetrics[digitSet][0], digitMetrics[digitSet][1]);
            graphics.drawImage(ImageBank.noteImages[digitSet],
                    x - value % 10 * digitMetrics[digitSet][0],
                    y, (Graphics.TOP | Graphics.LEFT));
            resetClip(graphics);
        } while ((value /= 10) != 0);
        return digitCount;
    }

    /**
     * Returns the Nokia DirectGraphics flip flags: 8192 for horizontal, 16384 for vertical and
     * their sum 24576 for both, ready for drawRegion or drawImageTransformed.
     */
    public static int getFlipFlags(boolean horizontal, boolean vertical) {
        if (horizontal) {
            if (vertical) {
                return 24576;
            }
            return 8192;
        }
        if (vertical) {
            return 16384;
        }
        return 0;
    }

    /**
     * Every helper here assumes a 240x320 screen. Most drawing calls reset the clip first, because
     * drawNumber and drawRegion leave a narrow clip behind.
     */
    public static void resetClip(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
    }

    public static void setClipRect(Graphics graphics, int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }

    /**
     * Cuts the rectangle to the screen before setting the clip: x -10 with w 50 becomes x 0 with w
     * 40, and y 300 with h 40 keeps y and becomes h 20.
     */
    private static void setClipClamped(Graphics graphics, int x, int y, int w, int h) {
        if (y < 0) {
            h += y;
            y = 0;
        }
        if (y + h > 320) {
            h = 320 - y;
        }
        if (x < 0) {
            w += x;
            x = 0;
        }
        if (x + w > 240) {
            w = 240 - x;
        }
        setClipRect(graphics, x, y, w, h);
    }

    public static void fillScreen(Graphics graphics, int color) {
        resetClip(graphics);
        graphics.setColor(color);
        graphics.fillRect(0, 0, 240, 320);
    }

    public static void fillRect(Graphics graphics, int x, int y, int w, int h, int color) {
        resetClip(graphics);
        graphics.setColor(color);
        graphics.fillRect(x, y, w, h);
    }

    /**
     * MIDP drawString does not accept VCENTER, so an anchor with bit 2 is turned into BOTTOM with
     * y moved down by UiStyle.lineHeight; anchor 3 at y 150 becomes anchor 33 at y 150 +
     * lineHeight.
     */
    public static void drawText(Graphics graphics, String text, int x, int y, int anchor, int color) {
        if ((anchor & 2) != 0) {
            y += UiStyle.lineHeight;
            anchor = anchor & ~2 | 0x20;
        }
        graphics.setFont(UiStyle.font);
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * Same as drawText without the VCENTER rewrite, so callers must pass an anchor drawString
     * accepts.
     */
    public static void drawTextPlain(Graphics graphics, String text, int x, int y, int anchor, int color) {
        graphics.setFont(UiStyle.font);
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * Draws the text at all eight one-pixel neighbour offsets in outline, then once in color on
     * top, which leaves a one-pixel border around each glyph.
     */
    public static void drawOutlinedText(Graphics graphics, String text, int x, int y, int anchor, int color, int outline) {
        graphics.setFont(UiStyle.font);
        graphics.setColor(outline);
        graphics.drawString(text, x, y - 1, anchor);
        graphics.drawString(text, x - 1, y, anchor);
        graphics.drawString(text, x - 1, y - 1, anchor);
        graphics.drawString(text, x - 1, y + 1, anchor);
        graphics.drawString(text, x + 1, y - 1, anchor);
        graphics.drawString(text, x, y + 1, anchor);
        graphics.drawString(text, x + 1, y, anchor);
        graphics.drawString(text, x + 1, y + 1, anchor);
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * Opens the popup: keys are cleared so the press that led here cannot dismiss it, the tick
     * counter restarts the opening animation, and an animation is picked at random.
     */
    public static void showToast(String text, int color) {
        busy = true;
        popupText = text;
        popupColor = color;
        Game.clearKeys();
        popupTicks = 0;
        popupAnim = Rand.randomRange(0, 2);
    }

    /**
     * popupValue is set only here. showToast leaves the previous value in place.
     */
    public static void showToastValue(String text, int color, int value) {
        busy = true;
        popupText = text;
        popupColor = color;
        popupValue = value;
        Game.clearKeys();
        popupTicks = 0;
        popupAnim = Rand.randomRange(0, 2);
    }

    /**
     * Call once per frame. For the first four frames it draws only the growing box and returns, so
     * no key is consumed then; afterwards it draws the box with its text each frame and closes on
     * any key.
     */
    public static void paintPopup(Graphics graphics) {
        if (busy) {
            if (popupTicks < 4) {
                ++popupTicks;
                switch (popupAnim) {
                    case 0:
                        // At tick 4, case 0 has grown a 156-wide box vertically to 40 high at y
                        // 140, case 1 a 40-high box sideways to 156 wide at x 44, and the default
                        // both ways to the same size.
                        drawBorderedBox(graphics, 42, 160 - popupTicks * 5, 156, popupTicks * 10, 0);
                        return;
                    case 1:
                        drawBorderedBox(graphics, 120 - 19 * popupTicks, 140, 39 * popupTicks, 40, 0);
                        return;
                    default:
                        drawBorderedBox(graphics, 120 - 19 * popupTicks, 160 - popupTicks * 5, 39 * popupTicks, popupTicks * 10, 0);
                        return;
                }
            } else {
                // This one exact text gets a taller 156x60 box with popupValue in yellow 24 pixels
                // below the text; every other text gets a 230x40 box.
                if (popupText.equals("获得经验")) {
                    drawBorderedBox(graphics, 42, 140, 156, 60, 0);
                    drawText(graphics, popupText, 120, 160 - UiStyle.lineHeight, 17, popupColor);
                    drawText(graphics, popupValue + "", 120, 160 - UiStyle.lineHeight + 24, 17, 0xFFFF00);
                } else {
                    drawBorderedBox(graphics, 5, 140, 230, 40, 0);
                    drawText(graphics, popupText, 120, 160 - UiStyle.lineHeight, 17, popupColor);
                }
            }

            if (Game.consumeAnyKey()) {
                busy = false;
                Game.clearKeys();
                // On dismissal, with Game.purchaseReady and Game.soundEnabled both set, a text
                // ending in either of the two suffixes opens the purchase menu with -6 or -12.
                if (Game.purchaseReady && Game.soundEnabled) {
                    if (popupText.endsWith("金钱不足")) {
                        Game.openPurchaseMenu(-6, true);
                    }
                    if (popupText.endsWith("星辰原力不足")) {
                        Game.openPurchaseMenu(-12, true);
                    }
                }
            }
        }
    }

    /**
     * Opens the dialog the way showToast opens the popup, with a title and a message line, each in
     * its own colour.
     */
    public static void showDialog(String title, int titleColor, String message, int messageColor) {
        dialogActive = true;
        dialogTitle = title;
        dialogTitleColor = titleColor;
        dialogMessage = message;
        dialogMessageColor = messageColor;
        Game.clearKeys();
        dialogTicks = 0;
        dialogAnim = Rand.randomRange(0, 2);
    }

    /**
     * Same four-frame opening as paintPopup, in a box settling at 166x80 centred on y 160. After
     * opening, the title is bottom-anchored at y 158 and the message top-anchored at y 162, both
     * centred on x 120 by anchors 33 and 17, leaving a 4-pixel gap around the box centre.
     */
    public static void paintDialog(Graphics graphics) {
        if (dialogActive) {
            if (dialogTicks < 4) {
                ++dialogTicks;
                switch (dialogAnim) {
                    case 0:
                        // At tick 4, case 0 reaches the final 166-wide box, while case 1 and the
                        // default reach 164 wide at x 40; the 166-wide box replaces them on the
                        // next frame.
                        drawBorderedBox(graphics, 37, 160 - dialogTicks * 10, 166, dialogTicks * 20, 0);
                        return;
                    case 1:
                        drawBorderedBox(graphics, 120 - 20 * dialogTicks, 120, 41 * dialogTicks, 80, 0);
                        return;
                    default:
                        drawBorderedBox(graphics, 120 - 20 * dialogTicks, 160 - dialogTicks * 10, 41 * dialogTicks, dialogTicks * 20, 0);
                        return;
                }
            } else {
                drawBorderedBox(graphics, 37, 120, 166, 80, 0);
            }

            drawText(graphics, dialogTitle, 120, 158, 33, dialogTitleColor);
            drawText(graphics, dialogMessage, 120, 162, 17, dialogMessageColor);
            if (Game.consumeAnyKey()) {
                dialogActive = false;
                Game.clearKeys();
            }
        }
    }

    /**
     * A 176x204 style-4 panel at (32, 60), so its background is drawn opaque.
     */
    public static void drawHelpPanel(Graphics graphics) {
        drawPanel(graphics, 32, 60, 176, 204, 2634042, 4);
    }

    public static void drawLabel(Graphics graphics, short[] ss, int x, int y, int color, int align) {
        int length = ss.length;
        // Glyphs are 12x12, and the cases follow the same MIDP anchor bits as drawNumber. For
        // example, 3 glyphs with 0x18 at x 230 start at 194. Other values, such as 0 or 20, draw
        // from the top-left.
        switch (align) {
            case 0x03:
                x -= (12 * length) >> 1;
                y -= 6;
                break;
            case 0x06:
                y -= 6;
                break;
            case 0x0A:
                x -= 12 * length;
                y -= 6;
                break;
            case 0x11:
                x -= (12 * length) >> 1;
                break;
            case 0x18:
                x -= 12 * length;
                break;
            case 0x21:
                x -= (12 * length) >> 1;
                y -= 12;
                break;
            case 0x24:
                y -= 12;
                break;
            case 0x28:
                x -= 12 * length;
                y -= 12;
                break;
        }
        graphics.setColor(color);
        resetClip(graphics);
        // One 24-byte buffer is reused for every glyph; glyph index ss[i] is copied from byte
        // ss[i] * 24, so index 3 starts at byte 72.
        byte[] bs = new byte[24];
        for (int index = 0; index < length; ++index) {
            System.arraycopy(ImageBank.gameData, ss[index] * 24, bs, 0, 24);
            drawGlyph(graphics, bs, x + index * 12, y);
        }
    }

    // 12-row 1-bit glyph, two bytes per row, plotted pixel by pixel.
    private static void drawGlyph(Graphics graphics, byte[] bs, int x, int y) {
        for (int row = 0; row < 12; ++row) {
            for (int col = 0; col < 2; ++col) {
                for (int bit = 0; bit < 8; ++bit) {
                    // Bit 7 of each byte is the leftmost of its eight pixels; the first byte of a
                    // row covers columns 0 to 7 and the second 8 to 15, and each set bit is
                    // plotted as a one-pixel line.
                    if ((bs[row * 2 + col] & (128 >> bit)) != 0) {
                        graphics.drawLine(x + col * 8 + bit, y + row,
                                x + col * 8 + bit, y + row);
                    }
                }
            }
        }
    }

    /**
     * Soft-key captions on the bottom line: left text bottom-left at (2, 318), right text
     * bottom-right at (238, 318).
     */
    public static void drawFooter(Graphics graphics, String left, String right, int color) {
        drawText(graphics, left, 2, 318, 36, color);
        drawText(graphics, right, 238, 318, 40, color);
    }

    /**
     * Transform 0 uses the plain MIDP drawImage; any other value goes to Nokia DirectGraphics as
     * flip or rotation flags, such as those from getFlipFlags.
     */
    public static void drawImageTransformed(Graphics graphics, Image image, int transform, int x, int y, int anchor) {
        if (transform == 0) {
            graphics.drawImage(image, x, y, anchor);
            return;
        }
        DirectUtils.getDirectGraphics(graphics).drawImage(image, x, y, anchor, transform);
    }

    /**
     * Draws the srcW by srcH region at (srcX, srcY) of image to (dstX, dstY) by clipping to the
     * destination and drawing the whole image shifted by (dstX - srcX, dstY - srcY). The clip
     * stays on that rectangle afterwards. Transform 17 is treated as no transform.
     */
    public static void drawRegion(Graphics graphics, Image image, int srcX, int srcY,
                                       int srcW, int srcH, int transform, int dstX, int dstY) {
        setClipRect(graphics, dstX, dstY, srcW, srcH);
        if (transform == 17) {
            transform = 0;
        }
        if (transform == 0) {
            graphics.drawImage(image, dstX - srcX, dstY - srcY, 0);
            return;
        }
        // A flip mirrors the whole image, so the region's source position is mirrored too: in a
        // 100-wide image, region x 43 with width 17 lies at 100 - 43 - 17 = 40 after a horizontal
        // flip, and the vertical case does the same with heights.
        if ((transform & 0x2000) != 0) {
            srcX = image.getWidth() - srcX - srcW;
        }
        if ((transform & 0x4000) != 0) {
            srcY = image.getHeight() - srcY - srcH;
        }
        DirectUtils.getDirectGraphics(graphics).drawImage(image, dstX - srcX, dstY - srcY, 0, transform);
    }

    public static void drawImageRegionNoClip(Graphics graphics, Image image, int srcX, int srcY,
                                             int srcW, int srcH, int transform, int dstX, int dstY) {
        // Works like drawRegion, but the clip is first cut to the 240x320 screen, and
        // transform 17 gets no special handling.
        setClipClamped(graphics, dstX, dstY, srcW, srcH);
        if (transform == 0) {
            graphics.drawImage(image, dstX - srcX, dstY - srcY, 0);
            return;
        }
        if ((transform & 0x2000) != 0) {
            srcX = image.getWidth() - srcX - srcW;
        }
        if ((transform & 0x4000) != 0) {
            srcY = image.getHeight() - srcY - srcH;
        }
        DirectUtils.getDirectGraphics(graphics).drawImage(image, dstX - srcX, dstY - srcY, 0, transform);
    }
}
