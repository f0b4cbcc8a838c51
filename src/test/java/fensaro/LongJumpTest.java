package fensaro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LongJumpTest {
    @Test
    public void threeAttemptsJudgedAtTheMarkersBestCounts() throws Exception {
        Object scene = Phone.practice(3);
        int first = Events.longJumpAttempt(scene, 15, true);
        int[] marks = (int[]) Phone.get(scene, "markResults");
        assertArrayEquals("a wrong digit and a missed marker are faults, the others hits",
                new int[] {2, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0}, marks);
        assertEquals(50 - 3 - 3 + 15 * 3, Phone.number(scene, "power"));
        int second = Events.longJumpAttempt(scene, 40, false);
        int third = Events.longJumpAttempt(scene, 25, false);
        assertEquals(7, Phone.number(scene, "phase"));
        int best = Math.max(first, Math.max(second, third));
        assertTrue(second > first);
        assertEquals(best, Phone.number(scene, "bestHeight"));
        Phone.press('5');
        Phone.waitForState(14, 2000);
        assertEquals(best / 14, ((int[]) Phone.get(Phone.menu(), "results"))[0]);
        assertTrue(Phone.shown().contains(best / 14 + " m"));
    }
}
