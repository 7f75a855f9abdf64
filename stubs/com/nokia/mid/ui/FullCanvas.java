// Stand-in for the Nokia UI API's FullCanvas, a device API that no package registry serves:
// a plain Canvas shown in full-screen mode, nothing more.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
