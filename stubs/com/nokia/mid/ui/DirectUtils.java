/*
 * Stand-in for the Nokia UI API's DirectUtils, which is not served by any registry: it hands out
 * a DirectGraphics that draws on the given MIDP Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DirectUtils {
    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
                // Nokia's rotation values in manipulation are ignored here, unlike Nokia, which
                // rotates.
                g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform(manipulation), x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
            }
        };
    }

    /** The Nokia flips as MIDP 2.0 transforms: a vertical flip is a mirror turned by 180 degrees. */
    static int transform(int manipulation) {
        boolean horizontal = (manipulation & DirectGraphics.FLIP_HORIZONTAL) != 0;
        boolean vertical = (manipulation & DirectGraphics.FLIP_VERTICAL) != 0;
        if (horizontal && vertical) {
            return Sprite.TRANS_ROT180;
        }
        if (horizontal) {
            return Sprite.TRANS_MIRROR;
        }
        return vertical ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_NONE;
    }
}
