/*
 * Plays a whole championship for player "a" in lane 0 against seven computer lanes, driving the
 * menu by its state until state 21. Each event introduction must name the next event. Each round
 * is played with Events, then the standings are checked and the medal table's order is verified.
 * After the first standings it quits, restarts the MIDlet and continues, so the save must bring
 * back the medals, the lane order and the final round. At the end it checks the closing screens
 * and that a new game clears the medals.
 */
package fensaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ChampionshipTest {
    /** base, spread and variance of the computers' results, per event */
    private static final int[][] RANGES = {{-2000, 23000, 3000}, {7, 11, 6}, {-6000, 63000, 7000}, {20, 20, 20}};

    private static int menu(String field) throws Exception {
        return Phone.menuNumber(field);
    }

    private static int[] array(String field) throws Exception {
        return ((int[]) Phone.get(Phone.menu(), field)).clone();
    }

    /**
     * Firsts sit in bits 16 to 23, seconds in 8 to 15 and thirds in 0 to 7, weighted 3, 2 and 1
     * into the top byte, with the packed value below as tie-break. One first and two thirds,
     * 0x010002, scores 5, giving 5 << 24 | 0x010002.
     */
    private static int medalKey(int packed) {
        return (((packed >> 16) & 0xff) * 3 + ((packed >> 8) & 0xff) * 2 + (packed & 0xff)) << 24 | packed;
    }

    private static void play(int event) throws Exception {
        Object scene = Phone.waitForScene();
        switch (event) {
            case 0: Events.hurdles(scene, 600); break;
            case 1: Events.shooting(scene, false); break;
            case 2: Events.sprint(scene); break;
            default: Events.longJump(scene, 15); break;
        }
    }

    /** Checks the standings of a round: computers' results in range and, after the final, the medals. */
    private static void checkStandings(int[] medalsBefore) throws Exception {
        int event = menu("eventIndex");
        int stage = ((Number) Phone.statics("unnamed.TrackAndFieldScreen", "attemptStage")).intValue();
        int[] results = array("results");
        int[] range = RANGES[event];
        // The centre grows by the first RANGES value for each stage before maxAttempt, and the
        // third value is the allowed distance either side, floored at 0. For hurdles one stage
        // before maxAttempt gives 25000, so 22000 to 28000 pass; lane 0, the player, is skipped.
        int middle = range[0] * (stage - menu("maxAttempt")) + range[1];
        for (int lane = 1; lane < 8; lane++) {
            if (results[lane] != Integer.MIN_VALUE) {
                assertTrue("event " + event + " computer " + results[lane], results[lane] >= Math.max(0, middle - range[2])
                        && results[lane] <= middle + range[2]);
            }
        }
        if (stage == 2) {
            int[] medals = array("rankData");
            Integer[] order = {0, 1, 2, 3, 4, 5, 6, 7};
            final boolean timed = event == 0 || event == 2;
            final int[] sorted = results;
            // Lanes without a result sort last; events 0 and 2 rank the lowest result first, the
            // others the highest.
            Arrays.sort(order, (a, b) -> sorted[a] == sorted[b] ? 0 : sorted[a] == Integer.MIN_VALUE ? 1
                    : sorted[b] == Integer.MIN_VALUE ? -1 : timed ? Integer.compare(sorted[a], sorted[b])
                    : Integer.compare(sorted[b], sorted[a]));
            // equal results share a place; medals go to places 1 to 3 while fewer than three are given, and to ties
            int place = 0;
            int given = 0;
            int lastPlace = 0;
            for (int i = 0; i < 8; i++) {
                int lane = order[i];
                // Places count distinct results, so a tie skips no place: 19, 21, 21, 22 get
                // places 0, 1, 1, 2.
                if (i != 0 && results[lane] != results[order[i - 1]]) {
                    place++;
                }
                int expected = medalsBefore[lane];
                // In that example 19 and both 21s take medals, while 22 at place 2 gets none:
                // three are given and its place differs from the last medalled one.
                if (results[lane] != Integer.MIN_VALUE && place < 3 && (given < 3 || place == lastPlace)) {
                    // Place 0 adds 1 << 16, place 1 adds 1 << 8, place 2 adds 1.
                    expected += 1 << (16 - 8 * place);
                    lastPlace = place;
                    given++;
                }
                assertEquals("medals of lane " + lane + " at place " + place, expected, medals[lane]);
            }
        }
    }

    @Test
    public void fourEventsInRoundsWithMedalsSavedAndResumed() throws Exception {
        Phone.startInMainMenu();
        Phone.choose(1);
        Phone.waitForState(7, 1000);
        Phone.choose(0);
        Phone.press('2');
        Phone.press(Phone.RIGHT_SOFT);
        Phone.choose(0);
        Phone.waitForState(11, 1000);
        int[] medalsBefore = array("rankData");
        boolean resumed = false;
        int events = 0;
        while (Phone.state() != 21) {
            switch (Phone.state()) {
                case 11:
                    assertEquals("the events come in order", events++, menu("eventIndex"));
                    Phone.press(Phone.RIGHT_SOFT);
                    break;
                case 12:
                    int stage = ((Number) Phone.statics("unnamed.TrackAndFieldScreen", "attemptStage")).intValue();
                    assertTrue(Phone.shown().contains(stage == 1 ? "Round 1" : "Final round"));
                    // The standings after the final add that round's medals to this snapshot.
                    medalsBefore = array("rankData");
                    Phone.press(Phone.RIGHT_SOFT);
                    play(menu("eventIndex"));
                    // State 14 is passed on by the default case, state 15 is checked below.
                    Phone.waitFor("the result", () -> Phone.state() == 14 || Phone.state() == 15, 3000);
                    // the frame that shows the standings gives the medals after it sets the state
                    Phone.frames(1);
                    break;
                case 15:
                    checkStandings(medalsBefore);
                    if (!resumed) {
                        resumed = true;
                        // The save taken once menuRequest is 0 must equal the one written by
                        // quitting below.
                        Phone.waitFor("the save", () -> menu("menuRequest") == 0, 2000);
                        byte[] save = Phone.save();
                        int[] medals = array("rankData");
                        int[] lanes = (int[]) Phone.statics("unnamed.TrackAndFieldScreen", "laneOrder");
                        // Left soft steps back to the main menu, state 4, whose item 5 with right
                        // soft quits as in the exit test.
                        while (Phone.state() != 4) {
                            Phone.press(Phone.LEFT_SOFT);
                        }
                        Phone.choose(5);
                        Phone.press(Phone.RIGHT_SOFT);
                        assertTrue(Arrays.equals(save, Phone.save()));
                        Phone.restart();
                        Phone.waitForState(3, 6000);
                        Phone.press(Phone.RIGHT_SOFT);
                        Phone.waitForState(4, 1000);
                        Phone.choose(1);
                        Phone.waitForState(6, 1000);
                        assertTrue(Phone.shown().containsAll(Arrays.asList("Continue", "New game")));
                        Phone.choose(0);
                        assertEquals("a", Phone.text((short) 13));
                        assertTrue(Arrays.equals(medals, array("rankData")));
                        assertTrue(Arrays.equals(lanes, (int[]) Phone.statics("unnamed.TrackAndFieldScreen", "laneOrder")));
                        assertEquals("it resumes after the first round of hurdles", 12, Phone.state());
                        assertTrue(Phone.shown().contains("Final round"));
                    } else {
                        Phone.press(Phone.RIGHT_SOFT);
                    }
                    break;
                case 17:
                    int[] medals = array("rankData");
                    List<String> shown = Phone.shown();
                    List<String> names = shown.subList(shown.indexOf("Medal table") + 1, shown.indexOf("Medal table") + 9);
                    for (int i = 1; i < 8; i++) {
                        // A negative key would mean the weighted score overflowed into the sign
                        // bit, breaking the order check below.
                        assertTrue(medalKey(medals[i]) >= 0);
                    }
                    int last = Integer.MAX_VALUE;
                    for (String name : names) {
                        // Any other name is matched to the lane whose name text, id 55 plus its
                        // laneOrder entry, equals it.
                        int lane = name.equals("a") ? 0 : -1;
                        for (int i = 1; lane < 0 && i < 8; i++) {
                            if (Phone.text((short) (55 + ((int[]) Phone.statics("unnamed.TrackAndFieldScreen", "laneOrder"))[i])).equals(name)) {
                                lane = i;
                            }
                        }
                        assertTrue("medal table in medal order: " + names, medalKey(medals[lane]) <= last);
                        last = medalKey(medals[lane]);
                    }
                    Phone.press(Phone.RIGHT_SOFT);
                    break;
                default:
                    Phone.press(Phone.RIGHT_SOFT);
            }
        }
        assertEquals(4, events);
        List<String> closing = Phone.shown();
        assertTrue(closing.toString(), closing.containsAll(Arrays.asList("You took", "place in the", "championship.", "a")));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(22, 1000);
        assertTrue(Phone.shown().contains(Phone.text((short) 108)));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(4, 1000);
        // After the championship, item 1 shows "Final results" instead of Continue, and its item 1
        // starts over.
        Phone.choose(1);
        Phone.waitForState(6, 1000);
        assertTrue(Phone.shown().contains("Final results"));
        Phone.choose(1);
        Phone.waitForState(7, 1000);
        assertTrue("a new game starts over", Arrays.equals(new int[8], array("rankData")));
    }
}
