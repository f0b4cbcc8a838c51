/*
 * Opens Records from the main menu and checks that each event is listed with its holder and value.
 * The right soft key leaves the screen where it is, and the left soft key returns to the main menu
 * with Records still selected.
 */
package fensaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class RecordsTest {
    @Test
    public void recordsShowHoldersValuesAndMedalCounts() throws Exception {
        Phone.startInMainMenu();
        Phone.choose(2);
        Phone.waitForState(5, 1000);
        List<String> shown = Phone.shown();
        for (String expected : Arrays.asList("Records", "Championship", "Alex", "Hurdles", "Sam", "Clay shooting",
                "Kim", "Sprint", "Lee", "Long jump", "Max", "0:18.0", "23", "0:50.0", "60 m")) {
            assertTrue(expected + " in " + shown, shown.contains(expected));
        }
        // the championship record holds one gold, no silver and one bronze
        assertTrue(Collections.indexOfSubList(shown, Arrays.asList("1", "0", "1")) > shown.indexOf("Max"));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("confirm does nothing here", 5, Phone.state());
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForState(4, 1000);
        assertEquals(2, Phone.selected());
    }
}
