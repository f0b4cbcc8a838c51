/*
 * Checks that hiding the canvas behind a Form, or pausing the MIDlet, opens the sprint's menu and
 * halts the race, while the game loop keeps running after showing or starting again; closing the
 * menu lets the distance grow.
 */
package fensaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class InterruptionTest {
    private static boolean menuOpen(Object scene) throws Exception {
        return ((Boolean) Phone.get(scene, "menuOpen")).booleanValue();
    }

    private static void assertStands(Object scene) throws Exception {
        int distance = Phone.number(scene, "distance");
        // 300 ms is many frames, so an unchanged distance shows the race stands.
        Thread.sleep(300);
        assertEquals("the event does not advance", distance, Phone.number(scene, "distance"));
    }

    private static void assertRuns() throws Exception {
        // lastTime changes each frame, so a later value after three frames proves the loop runs.
        long time = ((Long) Phone.statics("unnamed.GameCanvas", "lastTime")).longValue();
        Phone.frames(3);
        assertTrue(((Long) Phone.statics("unnamed.GameCanvas", "lastTime")).longValue() > time);
    }

    @Test
    public void hidingOrPausingTheGameStopsTheEventAndOpensItsMenu() throws Exception {
        Object scene = Phone.practice(2);
        Phone.press('5');
        Phone.waitForSceneState(scene, "state", 3, 4000);
        Phone.burst('0' + Phone.number(scene, "targetKey"), 1);

        Displayable canvas = Phone.display().getCurrent();
        Phone.display().setCurrent(new Form("call"));
        Phone.waitFor("the event's menu", () -> menuOpen(scene), 2000);
        assertStands(scene);
        Phone.display().setCurrent(canvas);
        assertRuns();
        assertTrue(menuOpen(scene));
        assertStands(scene);
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(!menuOpen(scene));

        MIDletBridge.getMIDletAccess().pauseApp();
        Thread.sleep(100);
        assertTrue(menuOpen(scene));
        assertStands(scene);
        MIDletBridge.getMIDletAccess().startApp();
        assertRuns();
        Phone.press(Phone.LEFT_SOFT);
        int distance = Phone.number(scene, "distance");
        Phone.waitFor("the event to run again", () -> Phone.number(scene, "distance") > distance, 2000);
    }
}
