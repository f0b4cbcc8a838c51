/*
 * Checks the menu inside an event: it shows text 140, its keys do not start the race, the left
 * soft key closes it, and quitting from it returns to the main menu without a result or record.
 */
package fensaro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InEventMenuTest {
    private static boolean open(Object scene) throws Exception {
        return ((Boolean) Phone.get(scene, "menuOpen")).booleanValue();
    }

    @Test
    public void menuShowsTheDescriptionResumesOrQuitsWithNoResult() throws Exception {
        Object scene = Phone.practice(0);
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(open(scene));
        assertTrue(Phone.shown(Phone.get(scene, "dialogMessage")).containsAll(
                java.util.Arrays.asList("Menu", Phone.text((short) 140))));
        Phone.press(Phone.DOWN, Phone.UP, '5');
        assertEquals("keys in the menu do not start the race", 0, Phone.number(scene, "state"));
        Phone.press(Phone.LEFT_SOFT);
        assertFalse(open(scene));
        Phone.press('5');
        assertTrue("5 starts the race", Phone.number(scene, "state") > 0);

        // Left then right soft opens the alternate menu, and left soft goes back to the first.
        Phone.press(Phone.LEFT_SOFT, Phone.RIGHT_SOFT);
        assertTrue((Boolean) Phone.get(scene, "alternateMenu"));
        Phone.press(Phone.LEFT_SOFT);
        assertFalse((Boolean) Phone.get(scene, "alternateMenu"));
        assertTrue(open(scene));
        int[] results = ((int[]) Phone.get(Phone.menu(), "results")).clone();
        // Two right soft presses leave the event; results and the text at offset(37) + 3 stay as
        // before.
        Phone.press(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
        Phone.waitForState(4, 2000);
        assertNull(Phone.scene());
        assertEquals(0, Phone.selected());
        assertArrayEquals("no result", results, (int[]) Phone.get(Phone.menu(), "results"));
        assertEquals("no record", "Sam", Phone.text(Phone.offset(37) + 3));
    }
}
