package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs reached from the main menu's rows by the device's keys, in the running program with the
 * stand-in server (stubs/site) as proxy: clearing the cookies (tools, clear data).
 */
public class MenuJobsTest {

    private static final long WAIT_MS = 20000L;
    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StandInServer(0, new File("stubs/site"));
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void clearDataWithTheCookiesBoxEmptiesTheCookieStore() throws Exception {
        BrowserControllerTest.open(server, "http://www.cookies.example/login?user=alice", "Signed in");
        assertTrue(String.valueOf(cookies()), String.valueOf(cookies()).indexOf("user=alice") >= 0);

        choose(new int[] {108, 70});
        final SettingsScreen screen = (SettingsScreen) waitForScreen(SettingsScreen.class);
        // the fifth box is the cookies box
        for (int i = 0; i < 4; i++) {
            EmulatorTestSupport.pressButton("DOWN");
        }
        assertTrue("focus not on the cookies box", EmulatorTestSupport.waitFor(new EmulatorTestSupport.Condition() {
            public boolean holds() {
                Object focused = focused(screen);
                return focused instanceof CheckItem && PopupMenu.getString(129).equals(((CheckItem) focused).text);
            }
        }, WAIT_MS));
        EmulatorTestSupport.pressButton("SELECT");
        assertTrue("cookies box not ticked", EmulatorTestSupport.waitFor(new EmulatorTestSupport.Condition() {
            public boolean holds() {
                return ((CheckItem) focused(screen)).checked;
            }
        }, WAIT_MS));
        EmulatorTestSupport.pressButton("SOFT1");
        assertTrue("no confirmation", EmulatorTestSupport.waitFor(new EmulatorTestSupport.Condition() {
            public boolean holds() {
                return screen.menu != null && screen.leftSoftKey != null && screen.leftSoftKey.value == 218;
            }
        }, WAIT_MS));
        EmulatorTestSupport.pressButton("SOFT1");
        waitForScreen(ItemListScreen.class);
        assertNull(cookies());
    }

    /** The item the settings screen's page has the focus on. */
    static Object focused(SettingsScreen screen) {
        try {
            return ((BrowserController) field(screen, "list")).page.focusedItem;
        } catch (Exception e) {
            return null;
        }
    }

    private static Object cookies() {
        return CookieStore.getInstance().getCookies("http://www.cookies.example/").get("Cookie");
    }

    /** Opens the main menu and goes down the rows of the given commands: into submenus, then the last is chosen. */
    static void choose(int[] commands) throws Exception {
        final ItemListScreen main = (ItemListScreen) AppContext.getInstance().getMainScreen();
        EmulatorTestSupport.pressButton("SOFT1");
        assertTrue("no menu", EmulatorTestSupport.waitFor(new EmulatorTestSupport.Condition() {
            public boolean holds() {
                return main.dialog != null && main.rightSoftKey != null && main.rightSoftKey.value == 88;
            }
        }, WAIT_MS));
        PopupMenu menu = main.dialog;
        for (int i = 0; i < commands.length; i++) {
            final PopupMenu current = menu;
            for (int n = 0; n < 20 && selectedValue(current) != commands[i]; n++) {
                final int was = ((Integer) field(current, "selected")).intValue();
                EmulatorTestSupport.pressButton("DOWN");
                EmulatorTestSupport.waitFor(new EmulatorTestSupport.Condition() {
                    public boolean holds() {
                        try {
                            return ((Integer) field(current, "selected")).intValue() != was;
                        } catch (Exception e) {
                            return true;
                        }
                    }
                }, WAIT_MS);
            }
            assertEquals(commands[i], selectedValue(current));
            if (i == commands.length - 1) {
                EmulatorTestSupport.pressButton("SELECT");
                return;
            }
            EmulatorTestSupport.pressButton("RIGHT");
            assertTrue("no submenu " + commands[i], EmulatorTestSupport.waitFor(new EmulatorTestSupport.Condition() {
                public boolean holds() {
                    try {
                        return field(current, "submenu") != null;
                    } catch (Exception e) {
                        return false;
                    }
                }
            }, WAIT_MS));
            menu = (PopupMenu) field(current, "submenu");
        }
    }

    private static int selectedValue(PopupMenu menu) throws Exception {
        int selected = ((Integer) field(menu, "selected")).intValue();
        return ((ItemEntry) ((Vector) field(menu, "items")).elementAt(selected)).value;
    }

    static BaseScreen waitForScreen(final Class type) {
        final AppContext context = AppContext.getInstance();
        assertTrue("no " + type.getName() + ", shown: " + context.getCurrentScreen(),
                EmulatorTestSupport.waitFor(new EmulatorTestSupport.Condition() {
                    public boolean holds() {
                        return type.isInstance(context.getCurrentScreen());
                    }
                }, WAIT_MS));
        return context.getCurrentScreen();
    }

    static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
