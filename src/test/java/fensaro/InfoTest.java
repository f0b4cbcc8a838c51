/*
 * Checks the info menu: the help page joins the event texts into one page ending in text 142 that
 * scrolls a line at a time from 0, about shows text 143, and left soft returns with the item kept.
 */
package fensaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class InfoTest {
    private static int firstLine() throws Exception {
        List<?> children = (List<?>) Phone.get(Phone.get(Phone.menu(), "screen"), "children");
        // The last child of the screen is the scrolling page.
        return ((Integer) Phone.get(children.get(children.size() - 1), "firstLine")).intValue();
    }

    @Test
    public void helpScrollsAsOnePageAndAboutShowsItsText() throws Exception {
        Phone.startInMainMenu();
        Phone.choose(4);
        Phone.waitForState(18, 1000);
        assertTrue(Phone.shown().contains("Help"));
        Phone.choose(0);
        Phone.waitForState(19, 1000);
        String help = Phone.shown().get(1);
        assertTrue(help, help.startsWith("HELP\n\nClay shooting\nPress 5 to start."));
        assertTrue(help, help.endsWith("\nLong jump\n" + Phone.text((short) 142)));
        Phone.press(Phone.UP);
        assertEquals("the page does not scroll above its top", 0, firstLine());
        Phone.press(Phone.DOWN, Phone.DOWN);
        assertEquals(2, firstLine());
        Phone.press(Phone.UP);
        assertEquals(1, firstLine());
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForState(18, 1000);
        // Text 136 must again end with its own words once help is left.
        assertTrue("the event texts stand alone again", Phone.text((short) 136).endsWith("number of hits."));
        Phone.choose(1);
        Phone.waitForState(20, 1000);
        assertTrue(Phone.shown().contains(Phone.text((short) 143)));
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForState(18, 1000);
        assertEquals(1, Phone.selected());
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForState(4, 1000);
        assertEquals(4, Phone.selected());
    }
}
