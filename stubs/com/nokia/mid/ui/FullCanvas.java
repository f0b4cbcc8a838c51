/*
 * Stand-in for the Nokia UI API's FullCanvas, which is part of the phone and served by no
 * registry. It only makes the canvas full screen, so the soft keys reach the game.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Nokia's FullCanvas also declares soft key codes; this stub declares none.
 */
public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
