// Stand-in for Nokia's UI API class FullCanvas, which no package registry serves: a Canvas that
// switches itself to full-screen mode. Nothing more of the API is used by the game.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Unlike the real FullCanvas, addCommand and setCommandListener here don't throw
 * IllegalStateException, and no key constants exist.
 */
public abstract class FullCanvas extends Canvas
{
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
