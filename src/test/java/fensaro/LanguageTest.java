/*
 * Picks the second language, whose text 71 reads "Hauptmenue", quits and restarts; the kept choice
 * is preselected as 1, and moving down three more shows "Menu principale".
 */
package fensaro;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LanguageTest {
    @Test
    public void chosenLanguageShowsItsTextsAndIsKept() throws Exception {
        Phone.start();
        Phone.waitForState(3, 6000);
        Phone.press(Phone.DOWN, Phone.RIGHT_SOFT);
        Phone.waitForState(4, 1000);
        assertEquals("Hauptmenue", Phone.text((short) 71));
        Phone.press(Phone.LEFT_SOFT, Phone.RIGHT_SOFT);
        Phone.restart();
        Phone.waitForState(3, 6000);
        assertEquals(1, Phone.selected());
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT);
        Phone.waitForState(4, 1000);
        assertEquals("Menu principale", Phone.text((short) 71));
    }
}
