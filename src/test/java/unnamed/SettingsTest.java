package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

/**
 * Rows of the main menu's "Настройки" submenu (L133), chosen by the device's keys in the running
 * program: a row of the browser settings form (L39) saved and reset, and the brightness level (L259).
 * A restart is checked by reading back what the program saved in its record store.
 */
public class SettingsTest {

    /**
     * Each wait below may take up to 20 s before its assertion fails.
     */
    private static final long WAIT_MS = 20000L;

    /** Presses a key the given number of times, a tenth of a second apart as a hand would. */
    private static void press(String key, int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            EmulatorTestSupport.pressButton(key);
            Thread.sleep(100L);
        }
    }

    private static void waitFor(String what, EmulatorTestSupport.Condition condition) {
        // A condition that never holds fails the test with what as the message.
        assertTrue(what, EmulatorTestSupport.waitFor(condition, WAIT_MS));
    }

    /** The main screen, the first-start hint closed. */
    private static ItemListScreen main() {
        ItemListScreen main = (ItemListScreen) EmulatorTestSupport.startProgram().getMainScreen();
        EmulatorTestSupport.closeHint(main);
        return main;
    }

    private static SettingsScreen openBrowserSettings() {
        EmulatorTestSupport.chooseMenuRow(main(), new int[] {69, 4});
        // Choosing the row opens the form later, so the cast below is made only after this wait.
        waitFor("no settings form", new EmulatorTestSupport.Condition() {
            public boolean holds() {
                return AppContext.getInstance().getCurrentScreen() instanceof SettingsScreen;
            }
        });
        return (SettingsScreen) AppContext.getInstance().getCurrentScreen();
    }

    private static boolean statusBarAfterRestart() throws Exception {
        // Drops the cached RecordDatabase, so loadPreferences reads the record store and not an
        // instance still in memory.
        RmsTestSupport.restart();
        // The field is flipped first. If loadPreferences left it alone, the flipped value would
        // come back and the assertions would catch it.
        AppConfig.showStatusBar = !AppConfig.showStatusBar;
        Method load = AppController.class.getDeclaredMethod("loadPreferences");
        load.setAccessible(true);
        load.invoke(null);
        return AppConfig.showStatusBar;
    }

    @Test
    public void statusBarRowIsSavedAppliedAndReset() throws Exception {
        final ItemListScreen main = (ItemListScreen) EmulatorTestSupport.startProgram().getMainScreen();
        // The default is on, so switching it off is a real change.
        assertTrue(AppConfig.showStatusBar);
        SettingsScreen form = openBrowserSettings();
        press("DOWN", 2); // connection, images, status bar
        press("SELECT", 1);
        press("DOWN", 1); // "off"
        press("SELECT", 1);
        EmulatorTestSupport.chooseMenuRow(form, new int[] {209}); // L5, save
        waitFor("form not closed", new EmulatorTestSupport.Condition() {
            public boolean holds() {
                return AppContext.getInstance().getCurrentScreen() == main;
            }
        });
        assertFalse(AppConfig.showStatusBar);
        assertFalse(Navigator.isStatusBarShown());
        // This checks three places: the field, what the navigator shows, and what was saved.
        assertFalse(statusBarAfterRestart());

        final SettingsScreen again = openBrowserSettings();
        EmulatorTestSupport.chooseMenuRow(again, new int[] {210}); // L6, defaults: asks first
        waitFor("no question", new EmulatorTestSupport.Condition() {
            public boolean holds() {
                // Choosing defaults first asks a question, which shows as a non-null menu.
                return again.menu != null;
            }
        });
        // SOFT1 accepts. The reset is done once the question is gone and the status bar is back
        // on.
        press("SOFT1", 1);
        waitFor("not reset", new EmulatorTestSupport.Condition() {
            public boolean holds() {
                return again.menu == null && AppConfig.showStatusBar;
            }
        });
        assertTrue(statusBarAfterRestart());
        // SOFT2 leaves the form; the wait checks that the main screen is back.
        press("SOFT2", 1);
        waitFor("form not closed", new EmulatorTestSupport.Condition() {
            public boolean holds() {
                return AppContext.getInstance().getCurrentScreen() == main;
            }
        });
    }

    @Test
    public void brightnessLevelTintsThePaletteAndIsKept() throws InterruptedException {
        // "Яркость" (L259): 10%, 20%, 40%, 80%, 100%, one command, the level in the row's kind
        final ItemListScreen main = main();
        EmulatorTestSupport.chooseMenuRow(main, new int[] {69, 141, 156}, 1);
        waitFor("level not set", new EmulatorTestSupport.Condition() {
            public boolean holds() {
                // The test waits for both: the level can change while the dialog is still up.
                return main.dialog == null && AppConfig.colorTint == 2;
            }
        });
        // what images are drawn with, and the palette: white at 20%
        assertEquals(2, AppConfig.colorTint);
        // The palette is tinted to 20%: 255 * 20 / 100 = 51 = 0x33 in each channel, so white
        // becomes 0x333333.
        assertEquals(0x333333, Theme.palette[0]);
        RmsTestSupport.restart();
        // After restart the level is read back from the record store, so this checks what was
        // saved.
        assertEquals(2, RecordDatabase.settings().getInt(0x10005));
    }
}
