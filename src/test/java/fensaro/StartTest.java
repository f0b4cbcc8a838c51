/*
 * Starts a fresh phone with no save and checks that it moves from state 0 through state 1, which
 * shows the title, to state 3 with English first and selected.
 */
package fensaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashThenIntroThenLanguageList() throws Exception {
        Phone.start();
        assertEquals(0, Phone.state());
        assertNull("a new phone has no save", Phone.save());
        Phone.waitForState(1, 4000);
        assertEquals("Olympics Outdoor", Phone.text((short) 43));
        Phone.waitForState(3, 4000);
        assertEquals(0, Phone.selected());
        assertEquals("English", Phone.text((short) 0));
    }
}
