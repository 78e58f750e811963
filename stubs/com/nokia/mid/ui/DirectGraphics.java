/*
 * Stand-in for the Nokia UI API's DirectGraphics, which is not served by any registry: only the
 * flipped image drawing that the game calls.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Only drawImage is declared here, unlike Nokia's full interface.
 */
public interface DirectGraphics {
    int FLIP_HORIZONTAL = 0x2000;
    int FLIP_VERTICAL = 0x4000;

    void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
