/*
 * Plays three long jump attempts, checks the first one's marker judgements and the power they
 * leave, then checks that the best length counts and shows divided by 14.
 */
package fensaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LongJumpTest {
    @Test
    public void threeAttemptsJudgedAtTheMarkersBestCounts() throws Exception {
        Object scene = Phone.practice(3);
        int first = Events.longJumpAttempt(scene, 15, true);
        int[] marks = (int[]) Phone.get(scene, "markResults");
        assertEquals("a wrong digit is a fault", 2, marks[0]);
        assertEquals("a missed marker is a fault", 2, marks[1]);
        assertEquals("the board is no marker", 0, marks[17]);
        // the digits given in time are hits; on a slow machine some come late and count as faults
        int power = 50;
        int hits = 0;
        for (int i = 0; i < 17; i++) {
            assertTrue("every marker passed is judged", marks[i] == 1 || marks[i] == 2);
            hits += marks[i] == 1 ? 1 : 0;
            // Starting at 50, a hit adds 3 and a fault takes 3 but not below 35: fault, fault, hit
            // gives 47.
            power = marks[i] == 1 ? power + 3 : Math.max(35, power - 3);
        }
        assertTrue("a right digit is a hit", hits > 0);
        assertEquals("a hit adds 3 power, a fault takes 3 down to 35", power, Phone.number(scene, "power"));
        int second = Events.longJumpAttempt(scene, 40, false);
        int third = Events.longJumpAttempt(scene, 25, false);
        assertEquals(7, Phone.number(scene, "phase"));
        int best = Math.max(first, Math.max(second, third));
        assertEquals(best, Phone.number(scene, "bestHeight"));
        Phone.press('5');
        Phone.waitForState(14, 2000);
        // A best of 700 records and shows 50 m.
        assertEquals(best / 14, ((int[]) Phone.get(Phone.menu(), "results"))[0]);
        assertTrue(Phone.shown().contains(best / 14 + " m"));
    }
}
