/*
 * Stand-in for the Nokia UI API's FullCanvas, which is not served by any registry: a MIDP 2.0
 * Canvas in full-screen mode. Soft keys reach keyPressed as negative codes (-6 left, -7 right).
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    /**
     * addCommand is allowed here; Nokia's FullCanvas throws IllegalStateException.
     */
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
