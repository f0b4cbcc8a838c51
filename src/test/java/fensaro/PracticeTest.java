/*
 * Drives a two-player practice through the menus with key presses, waiting for each screen state
 * before acting. Player one enters the name am and picks a lane, then player two enters bo and
 * picks from the shortened lane list. Each then runs the hurdles once. The checks show that the
 * faster first run sets a new record under am, that standings list only players who have run, and
 * that the slower second run keeps the record and ranks bo below am.
 */
package fensaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class PracticeTest {
    @Test
    public void twoPlayersPickNamesAndLanesRunAnEventAndSeeTheStandings() throws Exception {
        Phone.startInMainMenu();
        Phone.choose(0);
        Phone.waitForState(7, 1000);
        Phone.choose(1);
        Phone.waitForState(8, 1000);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("an empty name is not taken", 8, Phone.state());
        Phone.press('2', '6', '9', '9', '9', Phone.STAR);
        assertEquals("am", Phone.text((short) 13));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(9, 1000);
        Phone.choose(2);
        Phone.waitForState(8, 1000);
        Phone.press('2', '2', '6', '6', '6');
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(9, 1000);
        // With lane 2 taken by the first player, row 2 of the lane list holds lane 3, so the next
        // choose(2) picks lane 3.
        int[] rows = (int[]) Phone.get(Phone.menu(), "availableLanes");
        assertEquals("lane 2 is taken", 3, rows[2]);
        Phone.choose(2);
        Phone.waitForState(10, 1000);
        assertEquals("bo", Phone.text((short) 14));
        Phone.choose(0);
        Phone.waitForState(11, 1000);
        assertTrue(Phone.shown().contains(Phone.text((short) 140)));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(12, 1000);
        assertTrue(Phone.shown().containsAll(java.util.Arrays.asList("Hurdles", "Next up:", "am")));
        Phone.press(Phone.RIGHT_SOFT);

        Events.hurdles(Phone.waitForScene(), 600);
        Phone.waitForState(14, 2000);
        assertTrue(Phone.shown().contains("New record!"));
        // The record holder's name is the entry three past offset 37 in the text data.
        assertEquals("am", Phone.text(Phone.offset(37) + 3));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(15, 1000);
        List<String> standings = Phone.shown();
        assertTrue(standings.toString(), standings.contains("am"));
        assertFalse("the second player has not run yet", standings.contains("bo"));

        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(12, 1000);
        assertTrue(Phone.shown().contains("bo"));
        Phone.press(Phone.RIGHT_SOFT);
        // As the check below shows, a run with 300 ends slower than the earlier one with 600.
        Events.hurdles(Phone.waitForScene(), 300);
        Phone.waitForState(15, 2000);
        assertEquals("a slower time sets no record", "am", Phone.text(Phone.offset(37) + 3));
        standings = Phone.shown();
        assertTrue(standings.indexOf("am") < standings.indexOf("bo"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(10, 1000);
        assertEquals(0, Phone.selected());
    }
}
