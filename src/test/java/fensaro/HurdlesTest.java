/*
 * Runs the hurdles in practice, checking how jumps, cleared and knocked hurdles change speed, then
 * finishes with Events.hurdles and checks the recorded and shown time and a standings table built
 * from set results.
 */
package fensaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class HurdlesTest {
    private static int speed(Object scene) throws Exception {
        return Phone.number(scene, "speed");
    }

    /**
     * The runner's speed with the slowdown of 20 a second since the elapsed time given added back,
     * whole units only: it is the speed then, changed by the keys and hurdles since, or one less.
     */
    private static int speedBackThen(Object scene, int since) throws Exception {
        // Adds back 20 per elapsed second; 1500 ms later adds 30, and integer division can drop a
        // unit.
        return speed(scene) + (Phone.number(scene, "elapsedTime") - since) * 20 / 1000;
    }

    @Test
    public void runJumpAndKnockHurdlesToATime() throws Exception {
        Object scene = Phone.practice(0);
        Phone.press('5');
        Phone.waitForSceneState(scene, "state", 3, 5000);
        int[] hurdles = (int[]) Phone.get(scene, "hurdleState");

        int before = speed(scene);
        Phone.burst('2', 1);
        // A jump costs at least 4, except that speed need not fall below 20.
        assertTrue("a jump with no hurdle near costs speed", speed(scene) <= Math.max(20, before - 4));
        while (Phone.number(scene, "distance") < 70) {
            Phone.burst('1', speed(scene) < 120 ? 4 : 0);
        }
        int since = Phone.number(scene, "elapsedTime");
        before = speed(scene);
        Phone.burst('2', 1);
        assertEquals("the first hurdle is cleared", 1, hurdles[4]);
        // Adding back the slowdown isolates the hurdle's effect from the time the burst took.
        assertTrue("a cleared hurdle speeds the runner", speedBackThen(scene, since) >= before + 3);
        before = speed(scene);
        since = Phone.number(scene, "elapsedTime");
        while (hurdles[9] == 0) {
            Phone.frames(1);
        }
        assertEquals("the second hurdle is knocked", 2, hurdles[9]);
        assertTrue("a knocked hurdle slows the runner", speedBackThen(scene, since) <= before - 19);

        Events.hurdles(scene, 600);
        assertTrue(Phone.number(scene, "distance") > 1650);
        int time = ((Integer) scene.getClass().getMethod("getElapsedTime").invoke(scene)).intValue();
        Phone.waitForState(14, 2000);
        assertEquals(time, ((int[]) Phone.get(Phone.menu(), "results"))[0]);
        // 21345 ms shows as "0:21.3".
        String shown = String.format("0:%02d.%d", time / 1000, time % 1000 / 100);
        assertTrue(Phone.shown() + " has " + shown, Phone.shown().contains(shown));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(15, 1000);

        // Lanes 2 and 6 have no result, so 6 rows show; the two 21000 share place 2 and 22000
        // takes place 3.
        List<List<String>> rows = Phone.standingsWith(25000, 21000, Integer.MIN_VALUE, 21000, 19000, 30000,
                Integer.MIN_VALUE, 22000);
        assertEquals(6, rows.size());
        assertEquals(Arrays.asList("1", "0:19.0"), rows.get(0).subList(1, 3));
        assertEquals(Arrays.asList("2", "0:21.0"), rows.get(1).subList(1, 3));
        assertEquals("a tie shares the place", Arrays.asList("2", "0:21.0"), rows.get(2).subList(1, 3));
        assertEquals(Arrays.asList("3", "0:22.0"), rows.get(3).subList(1, 3));
        assertEquals(Arrays.asList("a", "4", "0:25.0"), rows.get(4));
        assertEquals(Arrays.asList("5", "0:30.0"), rows.get(5).subList(1, 3));
    }
}
