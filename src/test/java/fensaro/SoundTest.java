/*
 * Checks that the Sound menu item switches both the enabled flag and the main music on and off and
 * changes its label, and that the off setting survives a restart.
 */
package fensaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SoundTest {
    private static boolean playing() throws Exception {
        Object[] sounds = (Object[]) Phone.statics("unnamed.SoundPlayer", "sounds");
        int music = ((Integer) Phone.statics("unnamed.TrackAndFieldScreen", "mainMusic")).intValue();
        Object sound = sounds[music];
        return ((Integer) sound.getClass().getMethod("getState").invoke(sound)).intValue()
                == sound.getClass().getField("SOUND_PLAYING").getInt(null);
    }

    @Test
    public void soundItemSwitchesSoundAndMusicAndIsKept() throws Exception {
        Phone.startInMainMenu();
        assertTrue(playing());
        assertTrue(Phone.shown().contains("Sound on"));
        Phone.choose(3);
        assertFalse((Boolean) Phone.statics("unnamed.SoundPlayer", "enabled"));
        assertFalse(playing());
        assertTrue(Phone.shown().contains("Sound off"));
        assertEquals(3, Phone.selected());
        Phone.choose(3);
        assertTrue((Boolean) Phone.statics("unnamed.SoundPlayer", "enabled"));
        assertTrue(playing());
        assertTrue(Phone.shown().contains("Sound on"));
        // Turns sound off again so that the restart below has an off setting to bring back.
        Phone.choose(3);
        Phone.choose(5);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.restart();
        Phone.waitForState(3, 6000);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(4, 1000);
        assertTrue("the setting came back from the save", Phone.shown().contains("Sound off"));
        assertFalse(playing());
    }
}
