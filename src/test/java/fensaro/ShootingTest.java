/*
 * Plays a clay shooting practice with scripted shots, then checks that hits, counted once per
 * clay, match the score, the result screen and the new record, and that tied scores share a rank
 * in the standings.
 */
package fensaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ShootingTest {
    @Test
    public void twentyFiveClaysEachHitCountingOnce() throws Exception {
        Object scene = Phone.practice(1);
        // the record of 23 comes down to 0, so that any hit sets a new one and shows the result screen
        Phone.data()[Phone.offset(38) + 2] = 0;
        int hits = Events.shooting(scene, true);
        assertEquals(25, Phone.number(scene, "obstaclesPassed"));
        assertEquals("the second shot at a hit clay does not count", hits, Phone.number(scene, "score"));
        Phone.waitForState(14, 2000);
        assertEquals(hits, ((int[]) Phone.get(Phone.menu(), "results"))[0]);
        assertTrue(Phone.shown().contains(String.valueOf(hits)));
        assertEquals("a", Phone.text(Phone.offset(38) + 3));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(15, 1000);

        // Of the eight entries, the two Integer.MIN_VALUE ones give no row. Equal scores share a
        // rank and the next score takes the next number, so 14, 14, 12, 9, 9, 0 rank 1, 1, 2, 3,
        // 3, 4.
        List<List<String>> rows = Phone.standingsWith(9, 14, Integer.MIN_VALUE, 9, 12, 0, Integer.MIN_VALUE, 14);
        assertEquals(6, rows.size());
        assertEquals(Arrays.asList("1", "14"), rows.get(0).subList(1, 3));
        assertEquals(Arrays.asList("1", "14"), rows.get(1).subList(1, 3));
        assertEquals(Arrays.asList("2", "12"), rows.get(2).subList(1, 3));
        assertEquals(Arrays.asList("3", "9"), rows.get(3).subList(1, 3));
        assertEquals(Arrays.asList("3", "9"), rows.get(4).subList(1, 3));
        assertEquals(Arrays.asList("4", "0"), rows.get(5).subList(1, 3));
    }
}
