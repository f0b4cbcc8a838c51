/*
 * Checks quitting from the main menu: item 5 asks first, left soft returns to the menu with item 5
 * still selected, and right soft on the question writes a 238-byte save and ends the MIDlet.
 */
package fensaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitTest {
    @Test
    public void exitAsksThenSavesAndEnds() throws Exception {
        Phone.startInMainMenu();
        Phone.choose(5);
        Phone.waitForState(2, 1000);
        assertTrue(Phone.shown().contains("Quit the game?"));
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForState(4, 1000);
        assertEquals(5, Phone.selected());
        assertFalse(Phone.ended());
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForState(2, 1000);
        // Nothing is saved before the quit is confirmed.
        assertNull(Phone.save());
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.ended());
        byte[] save = Phone.save();
        assertNotNull(save);
        assertEquals(238, save.length);
    }
}
