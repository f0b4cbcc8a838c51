/*
 * MIDlet entry point that builds one shared canvas on the first startApp, queues the event screen
 * on it, shows it and schedules it with callSerially. Later startApp calls and pauseApp only
 * toggle the canvas's pause state.
 */
package fensaro;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.BitmapFont;
import unnamed.GameCanvas;
import unnamed.TrackAndFieldScreen;

public final class OlympicsOutdoor extends MIDlet {
    public static GameCanvas canvas;

    public OlympicsOutdoor() {
        BitmapFont.setMidlet(this);
    }

    protected void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas();
            TrackAndFieldScreen screen = new TrackAndFieldScreen();
            canvas.setNextScreen(screen);
            Display.getDisplay(this).setCurrent(canvas);
            Display.getDisplay(this).callSerially(canvas);
        } else {
            canvas.setPaused(false, true);
        }
    }

    protected void destroyApp(boolean unconditional) {
    }

    protected void pauseApp() {
        // Relies on startApp having already created canvas.
        canvas.setPaused(true, true);
    }
}
