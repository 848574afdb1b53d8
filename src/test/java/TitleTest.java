/*
 * Tests drive a GameMIDlet screen through the Phone helper, which feeds negative key codes and
 * frames stamped with absolute millisecond times, then reads private fields by name. They cover
 * the timed splash sequence into the title, cursor wrapping over four entries, held-key scrolling
 * of the help page with its return to the title, and exit through destroyApp.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Start, title menu, help page and exit, driven through keys and frames. */
public class TitleTest {

    @Test
    public void startShowsBothSplashesThenTheTitle() {
        GameMIDlet.GameScreen screen = Phone.newGame();
        assertNotNull(Phone.get(screen, "splashImage"));
        // Resetting lastTick makes the frame times below count from zero: at 1000 the first splash
        // still shows, by 1500 state 1 begins, and by 3000 the title state 0x1000 is reached.
        GameMIDlet.lastTick = 0;
        Phone.frame(screen, 1000);
        assertEquals(0, Phone.state(screen));
        Phone.frame(screen, 1500);
        assertEquals(1, Phone.state(screen));
        Phone.frame(screen, 2000);
        assertNotNull("second splash loaded", Phone.get(screen, "splashImage"));
        assertEquals(1, Phone.state(screen));
        Phone.frame(screen, 3000);
        assertEquals(0x1000, Phone.state(screen));
        Phone.frame(screen, 3080);
        assertNotNull(Phone.get(screen, "titleImage"));
        assertEquals(0, Phone.getInt(screen, "titleIndex"));
    }

    @Test
    public void titleCursorWrapsOverFourOptions() {
        GameMIDlet.GameScreen screen = Phone.title(Phone.newGame());
        // From index 0, -1 wraps back to 3; -2 and -4 step forward and -3 steps back, each
        // wrapping across the four entries.
        Phone.keys(screen, -1);
        assertEquals(3, Phone.getInt(screen, "titleIndex"));
        Phone.keys(screen, -2);
        assertEquals(0, Phone.getInt(screen, "titleIndex"));
        Phone.keys(screen, -4, -4, -4);
        assertEquals(3, Phone.getInt(screen, "titleIndex"));
        Phone.keys(screen, -4);
        assertEquals(0, Phone.getInt(screen, "titleIndex"));
        Phone.keys(screen, -3);
        assertEquals(3, Phone.getInt(screen, "titleIndex"));
        assertEquals(0x1000, Phone.state(screen));
    }

    @Test
    public void helpScrollsWhileAnArrowIsHeldAndRightSoftKeyReturns() {
        GameMIDlet.GameScreen screen = Phone.title(Phone.newGame());
        // Two downs reach index 2, and -5 selects it, opening the help page.
        Phone.keys(screen, -2, -2, -5);
        assertEquals(0xB000, Phone.state(screen));
        Phone.frame(screen, 3100);
        Phone.keys(screen, -2);
        for (int i = 0; i < 3; i++) {
            screen.updateScroll();
        }
        // Each update moves 5 pixels while the key is held, so three updates give -15.
        assertEquals(-15, Phone.getInt(screen, "scrollY"));
        for (int i = 0; i < 60; i++) {
            screen.updateScroll();
        }
        // Sixty more would reach -315, but the offset is clamped at -220.
        assertEquals("stops at the page end", -220, Phone.getInt(screen, "scrollY"));
        screen.keyReleased(-2);
        Phone.keys(screen, -1);
        screen.updateScroll();
        screen.keyReleased(-1);
        screen.updateScroll();
        assertEquals("moves only while held", -215, Phone.getInt(screen, "scrollY"));
        Phone.keys(screen, -7);
        assertEquals(0x1000, Phone.state(screen));
        assertEquals(0, Phone.getInt(screen, "scrollY"));
    }

    @Test
    public void exitEndsTheMidletThroughExitGame() {
        final boolean[] destroyed = new boolean[1];
        Phone.newGame();
        GameMIDlet midlet = new GameMIDlet() {
            protected void destroyApp(boolean unconditional) {
                // Records the flag so the test can check that exit passes true.
                destroyed[0] = unconditional;
            }
        };
        GameMIDlet.GameScreen screen = Phone.title(Phone.screen(midlet));
        // Wrapping up from index 0 lands on the last entry, which -5 then selects to exit.
        Phone.keys(screen, -1);
        assertFalse(destroyed[0]);
        Phone.keys(screen, -5);
        assertTrue(destroyed[0]);
        assertTrue("notifyDestroyed was called", (Boolean) Phone.get(midlet, "destroyed"));
    }
}
