/*
 * Runs a sprint practice in three stages. It first paints one frame to check where the scenery
 * stands, then presses target digits to build speed and a wrong digit to lose some. Finally it
 * finishes the run and compares the elapsed time with the stored result and the text shown.
 */
package fensaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class SprintTest {
    @Test
    public void rightDigitsBuildSpeedWrongOnesCostIt() throws Exception {
        Object scene = Phone.practice(2);
        // the scenery that the runner passes stands on the ground: the art is blank, so it gets a colour of its own
        Image mark = Image.createImage(6, 6);
        Graphics g = mark.getGraphics();
        g.setColor(0xFF0000);
        g.fillRect(0, 0, 6, 6);
        ((Image[]) Phone.get(Phone.get(scene, "scenery"), "frames"))[0] = mark;
        int width = ((Integer) Phone.statics("unnamed.GameCanvas", "screenWidth")).intValue();
        int height = ((Integer) Phone.statics("unnamed.GameCanvas", "screenHeight")).intValue();
        Image screen = Image.createImage(width, height);
        // Paints the scene onto an off-screen image the size of the screen while holding the lock
        // of the static canvas object.
        synchronized (Phone.statics("fensaro.OlympicsOutdoor", "canvas")) {
            scene.getClass().getMethod("paint", Graphics.class).invoke(scene, screen.getGraphics());
        }
        int[] pixel = new int[1];
        // Samples one pixel at mid width, just above the ground's height measured from the bottom
        // edge; the mask drops the alpha byte before the comparison with red.
        screen.getRGB(pixel, 0, 1, width / 2, height - Phone.number(Phone.get(scene, "ground"), "height") - 1, 1, 1);
        assertEquals("the scenery just above the ground line", 0xFF0000, pixel[0] & 0xFFFFFF);

        Phone.press('5');
        Phone.waitForSceneState(scene, "state", 3, 4000);
        for (int i = 0; i < 5; i++) {
            int key = Phone.number(scene, "targetKey");
            Phone.burst('0' + key, 1);
            assertTrue("the bubble shows a new digit", Phone.number(scene, "targetKey") != key);
        }
        // the first and the fifth digit end a step, 40 each; the drag is at most 7 a second up to speed 80
        assertTrue("a full step builds speed", Phone.number(scene, "speed") >= 79 - Phone.number(scene, "elapsedTime") * 7 / 1000);
        int speed = Phone.number(scene, "speed");
        // For a target from 1 to 6 this gives the next digit, wrapping 6 to 1, so a target of 4
        // yields 5.
        int wrong = Phone.number(scene, "targetKey") % 6 + 1;
        Phone.burst('0' + wrong, 1);
        assertTrue("a wrong digit costs speed", Phone.number(scene, "speed") <= speed - 6);

        Events.sprint(scene);
        assertTrue(Phone.number(scene, "distance") > 4500);
        int time = ((Integer) scene.getClass().getMethod("getElapsedTime").invoke(scene)).intValue();
        Phone.waitForState(14, 2000);
        assertEquals(time, ((int[]) Phone.get(Phone.menu(), "results"))[0]);
        // For example, 18250 ms shows as 0:18.2, with the tenths truncated.
        assertTrue(Phone.shown().contains(String.format("0:%02d.%d", time / 1000, time % 1000 / 100)));
    }
}
