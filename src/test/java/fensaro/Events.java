package fensaro;

import static fensaro.Phone.burst;
import static fensaro.Phone.display;
import static fensaro.Phone.frames;
import static fensaro.Phone.get;
import static fensaro.Phone.number;
import static fensaro.Phone.press;
import static fensaro.Phone.waitForSceneState;

/** Plays the four events with the keys a person uses, reading the scene to time them. */
final class Events {
    private Events() {
    }

    /** Hurdles: 5 starts, 1 holds the runner's speed near the target, any key ends the result screen. */
    static void hurdles(Object scene, int speed) throws Exception {
        // Pressing 5 only in state 0 lets a test start the race itself before calling this.
        if (number(scene, "state") == 0) {
            press('5');
        }
        waitForSceneState(scene, "state", 3, 5000);
        while (number(scene, "state") == 3) {
            // Presses once for each 4 of speed short of the target, at most 16 a burst. A target
            // of 600 against 520 gives 16 presses and against 580 gives 5. At or over the target
            // the burst presses nothing and only waits the frames.
            burst('1', Math.max(0, Math.min(16, (speed - number(scene, "speed")) / 4)));
        }
        waitForSceneState(scene, "state", 5, 4000);
        press('5');
    }

    /**
     * Clay shooting: 5 starts, the arrows bring the sight onto each clay, 5 shoots. Returns the
     * number of clays hit, as the scene shows them: a hit clay stays off -10000 in obstacleX while
     * obstaclesPassed holds its number.
     */
    static int shooting(Object scene, boolean twice) throws Exception {
        press('5');
        int held = 0;
        java.util.Set<Integer> hit = new java.util.HashSet<Integer>();
        while (number(scene, "gameState") == 1) {
            if (number(scene, "obstacleX") != -10000) {
                hit.add(number(scene, "obstaclesPassed"));
            }
            int[] sight = (int[]) get(scene, "position");
            Object clay = get(scene, "pipeSprite");
            Object sightSprite = get(scene, "playerSprite");
            int x = sight[0] + number(sightSprite, "width") / 2;
            int y = sight[1] + number(sightSprite, "height") / 2;
            int clayX = number(clay, "x");
            int clayY = number(clay, "y");
            int dx = clayX + number(clay, "width") / 2 - x;
            int dy = clayY + number(clay, "height") / 2 - y;
            // Lines the sight up horizontally first, to within 4, then vertically, to within 3. A
            // value of 0 means no key.
            int want = Math.abs(dx) > 4 ? (dx < 0 ? Phone.LEFT : Phone.RIGHT)
                    : Math.abs(dy) > 3 ? (dy < 0 ? Phone.UP : Phone.DOWN) : 0;
            // An arrow stays held down until the direction changes, rather than being tapped each
            // frame.
            if (want != held) {
                if (held != 0) {
                    display().keyReleased(held);
                }
                if (want != 0) {
                    display().keyPressed(want);
                }
                held = want;
            }
            // Fires only while the current clay is still unhit and the sight's centre is within 6
            // of its box.
            if (number(scene, "obstacleX") == -10000 && x >= clayX - 6 && x <= clayX + number(clay, "width") + 6
                    && y >= clayY - 6 && y <= clayY + number(clay, "height") + 6) {
                for (int shot = twice ? 2 : 1; shot > 0; shot--) {
                    display().keyPressed('5');
                    display().keyReleased('5');
                }
            }
            frames(1);
        }
        // Releases the arrow so it is not still held on the result screen.
        if (held != 0) {
            display().keyReleased(held);
        }
        waitForSceneState(scene, "gameState", 3, 4000);
        press('5');
        return hit.size();
    }

    /** Sprint: 5 starts, then the digit in the bubble, one a frame, until the finish. */
    static void sprint(Object scene) throws Exception {
        if (number(scene, "state") == 0) {
            press('5');
        }
        waitForSceneState(scene, "state", 3, 4000);
        while (number(scene, "state") == 3) {
            burst('0' + number(scene, "targetKey"), 1);
        }
        waitForSceneState(scene, "state", 5, 4000);
        press('5');
    }

    /**
     * One long jump attempt: 5 starts the run, the digit of each marker as the runner passes it
     * (with mistakes, a wrong digit on the first marker and none on the second), 5 takes off once
     * the angle has swung past the given value. Returns the jump's length.
     */
    static int longJumpAttempt(final Object scene, int angle, boolean mistakes) throws Exception {
        // Phase 6 follows a landing. The first 5 leaves it, and the next 5 starts the run.
        if (number(scene, "phase") == 6) {
            press('5');
        }
        press('5');
        waitForSceneState(scene, "phase", 3, 4000);
        int[] markers = (int[]) get(scene, "markers");
        int[] marks = (int[]) get(scene, "markResults");
        while (number(scene, "phase") == 3) {
            int distance = number(scene, "prevDistance");
            // Markers are 30 apart and this picks the nearest one: 44 gives 1 and 46 gives 2. A
            // key goes only within 8 of the marker, to a marker not yet judged and not holding 10.
            int marker = (distance + 15) / 30;
            if (marker < markers.length && markers[marker] != 10 && marks[marker] == 0
                    && Math.abs(distance - marker * 30) <= 8 && !(mistakes && marker == 1)) {
                // markers[0] % 3 + 1 never equals the digit: 1 gives 2, 3 gives 1 and 7 gives 2.
                burst('0' + (mistakes && marker == 0 ? markers[0] % 3 + 1 : markers[marker]), 1);
            } else {
                frames(1);
            }
        }
        while (number(scene, "angle") < angle) {
            frames(1);
        }
        press('5');
        Phone.waitFor("the landing", new Phone.Check() {
            public boolean ok() throws Exception {
                return number(scene, "phase") >= 6;
            }
        }, 15000);
        // The height field holds the attempt's length.
        return number(scene, "height");
    }

    /** Long jump: three attempts, then any key ends the event. */
    static void longJump(Object scene, int angle) throws Exception {
        for (int attempt = 0; attempt < 3; attempt++) {
            longJumpAttempt(scene, angle, false);
        }
        press('5');
    }
}
