// Stand-in for Nokia UI API's com.nokia.mid.ui.FullCanvas, which no registry serves:
// a MIDP 2.0 Canvas in full screen mode, with no more than the game calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
