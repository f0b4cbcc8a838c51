package fensaro;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's headless host inside the test JVM, presses its keys and reads
 * what the game holds. The game's classes live in the MIDlet's class loader, so they are reached
 * by reflection.
 */
final class Phone {
    /**
     * These are the key codes MicroEmulator sends for the soft keys, select and the arrows. STAR
     * is the code of '*'.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, SELECT = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    static final int STAR = 42;

    /**
     * Cached from the running MIDlet and cleared by restart, because the new MIDlet has a new
     * class loader.
     */
    private static ClassLoader loader;

    private Phone() {
    }

    /** Starts the MIDlet and waits until its menu controller runs. */
    static void start() throws Exception {
        Headless.main(new String[] {"fensaro.OlympicsOutdoor"});
        waitFor("the MIDlet to start", new Check() {
            public boolean ok() throws Exception {
                return MIDletBridge.getCurrentMIDlet() != null && statics("fensaro.OlympicsOutdoor", "canvas") != null
                        && menu() != null;
            }
        }, 10000);
    }

    /**
     * Starts the MIDlet again in the same emulator after it ended, as a person starts it again:
     * a new class loader, the same record stores.
     */
    static void restart() throws Exception {
        assertTrue("the MIDlet ended", ended());
        // Without clearing it, type would keep loading classes and reading statics from the ended
        // MIDlet.
        loader = null;
        // Common keeps its running instance in a private static field.
        Field instance = org.microemu.app.Common.class.getDeclaredField("instance");
        instance.setAccessible(true);
        ((org.microemu.app.Common) instance.get(null)).initMIDlet(true);
        waitFor("the MIDlet to start again", new Check() {
            public boolean ok() throws Exception {
                return MIDletBridge.getCurrentMIDlet() != null && menu() != null;
            }
        }, 10000);
    }

    /**
     * Whether the game has ended the MIDlet: the update that sees the exit request writes the save
     * and returns false, then the canvas leaves its running state 1 and ends the MIDlet.
     */
    static boolean ended() throws Exception {
        return ((Boolean) get(menu(), "exitRequested")).booleanValue()
                && number(statics("fensaro.OlympicsOutdoor", "canvas"), "state") != 1;
    }

    /** Starts the MIDlet and picks the first language: the main menu in English. */
    static void startInMainMenu() throws Exception {
        start();
        waitForState(3, 6000);
        press(RIGHT_SOFT);
        waitForState(4, 1000);
    }

    /** Practice for one player named "a" in the first lane: starts the event and returns its scene. */
    static Object practice(int event) throws Exception {
        startInMainMenu();
        choose(0);
        choose(0);
        // On the keypad, the first press of 2 types a.
        press('2');
        press(RIGHT_SOFT);
        choose(0);
        waitForState(10, 1000);
        choose(event);
        press(RIGHT_SOFT, RIGHT_SOFT);
        return waitForScene();
    }

    /**
     * On the standings after a new record: gives the competitors these results, goes back to the
     * record screen and on again, so the game builds the standings anew. Returns the rows as
     * {name, place, result}, top down.
     */
    static java.util.List<java.util.List<String>> standingsWith(int... results) throws Exception {
        // Writes into the game's own results array, and only the first 8 values. Fewer than 8
        // values throws.
        System.arraycopy(results, 0, (int[]) get(menu(), "results"), 0, 8);
        press(LEFT_SOFT);
        waitForState(14, 1000);
        press(RIGHT_SOFT);
        waitForState(15, 1000);
        java.util.List<String> shown = shown();
        // The table's cells follow text 98 column by column: all names, then all places, then all
        // results. Row i therefore takes cells i, n + i and 2n + i.
        java.util.List<String> cells = shown.subList(shown.indexOf(text((short) 98)) + 1, shown.size());
        java.util.List<java.util.List<String>> rows = new java.util.ArrayList<java.util.List<String>>();
        int n = cells.size() / 3;
        for (int i = 0; i < n; i++) {
            rows.add(java.util.Arrays.asList(cells.get(i), cells.get(n + i), cells.get(2 * n + i)));
        }
        return rows;
    }

    /** Moves the menu's selection down to the item and confirms it. */
    static void choose(int item) throws Exception {
        // Only moves down. An item above the selection confirms the selected item instead.
        while (selected() < item) {
            press(DOWN);
        }
        press(RIGHT_SOFT);
    }

    static Class<?> type(String name) throws Exception {
        if (loader == null) {
            loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        }
        return Class.forName(name, true, loader);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        // A field may be declared in a superclass, so each class up the chain is tried.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    static Object get(Object target, String name) throws Exception {
        return field(target.getClass(), name).get(target);
    }

    static Object statics(String type, String name) throws Exception {
        return field(type(type), name).get(null);
    }

    /** The TrackAndFieldScreen that the canvas runs. */
    static Object menu() throws Exception {
        Object canvas = statics("fensaro.OlympicsOutdoor", "canvas");
        return canvas == null ? null : get(canvas, "currentScreen");
    }

    static int state() throws Exception {
        return ((Number) get(menu(), "state")).intValue();
    }

    static int selected() throws Exception {
        Object panel = get(menu(), "panel");
        return ((Integer) panel.getClass().getMethod("getSelected").invoke(panel)).intValue();
    }

    static byte[] data() throws Exception {
        return (byte[]) statics("unnamed.GameCanvas", "sharedData");
    }

    /** The text at the offset, up to its 0 byte. */
    static String text(int offset) throws Exception {
        byte[] data = data();
        int end = offset;
        // Texts in sharedData end with a 0 byte. ISO-8859-1 turns each byte into one char.
        while (data[end] != 0) {
            end++;
        }
        return new String(data, offset, end - offset, "ISO-8859-1");
    }

    /** Offset of a text id as the game reads it, in the chosen language. */
    static int offset(int id) throws Exception {
        return ((Integer) type("unnamed.TrackAndFieldScreen").getMethod("imageIndexFor", int.class)
                .invoke(null, Integer.valueOf(id))).intValue();
    }

    static String text(short id) throws Exception {
        return text(offset(id));
    }

    /** The texts that the menu's screen shows: labels, soft keys, wrapped texts, list and table cells. */
    static java.util.List<String> shown() throws Exception {
        return shown(get(menu(), "screen"));
    }

    /** The texts that a UI element and the elements in it show. */
    static java.util.List<String> shown(Object message) throws Exception {
        java.util.List<String> texts = new java.util.ArrayList<String>();
        collect(message, texts);
        return texts;
    }

    private static void collect(Object item, java.util.List<String> texts) throws Exception {
        if (item instanceof java.util.Vector) {
            for (Object child : (java.util.Vector<?>) item) {
                collect(child, texts);
            }
        } else if (item != null && item.getClass().getName().equals("unnamed.Message")) {
            int kind = ((Number) get(item, "kind")).intValue();
            int offset = ((Integer) get(item, "textOffset")).intValue();
            // Kinds 5, 6 and 7 with an offset of 0 or more hold one text. Anything else is
            // searched through its children.
            if ((kind == 5 || kind == 6 || kind == 7) && offset >= 0) {
                texts.add(text(offset));
            } else {
                collect(get(item, "children"), texts);
            }
        }
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases a key, waiting for the game to take it. */
    static void press(int... keys) throws Exception {
        for (int key : keys) {
            display().keyPressed(key);
            // As frames describes, three frames are enough for the game to take the press.
            frames(3);
            // A press that ended the MIDlet is not released and no frames are waited for.
            if (!ended()) {
                display().keyReleased(key);
                frames(2);
            }
        }
    }

    /** Presses a key n times within one frame, faster than a person can, and waits until the game took them. */
    static void burst(int key, int n) throws Exception {
        // All presses go in before any frame is waited for, so the game takes them together.
        for (int i = 0; i < n; i++) {
            display().keyPressed(key);
            display().keyReleased(key);
        }
        frames(3);
    }

    /** The running event scene, or null in the menus. */
    static Object scene() throws Exception {
        for (String name : new String[] {"hurdleScene", "shootingScene", "sprintScene", "longJumpScene"}) {
            Object scene = get(menu(), name);
            if (scene != null) {
                return scene;
            }
        }
        return null;
    }

    static int number(Object target, String name) throws Exception {
        return ((Number) get(target, name)).intValue();
    }

    static int menuNumber(String name) throws Exception {
        return number(menu(), name);
    }

    /** Waits for the event scene to start, after the loading banner. */
    static Object waitForScene() throws Exception {
        waitFor("the event to start", new Check() {
            public boolean ok() throws Exception {
                return scene() != null;
            }
        }, 3000);
        return scene();
    }

    /** Waits until the scene's state field holds the value. */
    static void waitForSceneState(final Object scene, final String field, final int value, long millis) throws Exception {
        waitFor(field + " " + value, new Check() {
            public boolean ok() throws Exception {
                return number(scene, field) == value;
            }
        }, millis);
    }

    /**
     * Waits for n frames of the game loop to begin. Keys pressed before the call are taken at the
     * latest by the second frame that begins after it, and that frame has ended once a third begins.
     */
    static void frames(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            // A frame has begun when lastTime changes. An ended MIDlet also counts, so waits after
            // quitting return.
            final long last = ((Long) statics("unnamed.GameCanvas", "lastTime")).longValue();
            waitFor("a frame", new Check() {
                public boolean ok() throws Exception {
                    return ended() || ((Long) statics("unnamed.GameCanvas", "lastTime")).longValue() != last;
                }
            }, 2000);
        }
        Thread.sleep(5);
    }

    /** Waits until the menu shows the state, and for the frame that set it to end, as it builds the screen after. */
    static void waitForState(final int state, long millis) throws Exception {
        waitFor("menu state " + state, new Check() {
            public boolean ok() throws Exception {
                return menu() != null && state() == state;
            }
        }, millis);
        frames(1);
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void waitFor(String what, Check check, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " in state " + state() + " of the menu");
            }
            Thread.sleep(5);
        }
    }

    /** The save record of the record store "TrackAndField", or null when there is none. */
    static byte[] save() throws Exception {
        String[] names = RecordStore.listRecordStores();
        // listRecordStores gives null when the MIDlet has no record stores. The save is record 1.
        if (names == null || !java.util.Arrays.asList(names).contains("TrackAndField")) {
            return null;
        }
        RecordStore store = RecordStore.openRecordStore("TrackAndField", false);
        try {
            return store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }
}
