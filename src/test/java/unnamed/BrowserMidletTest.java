package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The start: BrowserMidlet runs in a headless MicroEmulator, its main screen comes up, and the
 * device's left soft key opens the main menu.
 */
public class BrowserMidletTest {

    @Test
    public void leftSoftKeyOnTheMainScreenOpensTheMainMenu() {
        AppContext context = EmulatorTestSupport.startProgram(EmulatorTestSupport.closedLocalPort());
        final ItemListScreen main = (ItemListScreen) context.getMainScreen();
        assertNull(main.dialog);

        EmulatorTestSupport.pressButton("SOFT1");

        assertTrue("no menu opened", EmulatorTestSupport.waitFor(new EmulatorTestSupport.Condition() {
            public boolean holds() {
                return main.dialog != null;
            }
        }, 5000L));
        assertTrue(main.dialog.isOpen());
        // bookmarks, go to, tabs, tools, navigation, settings, other, exit
        assertEquals(8, main.dialog.getItemCount());
    }
}
