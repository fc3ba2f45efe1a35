package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Drawing of the program's screens, read back as pixels: each case paints into a mutable Image
 * of the running program (headless MicroEmulator) the way the screen's paint does: an alert's
 * checkbox under a message of several lines, an off-screen buffer's cleared areas, a selected
 * text field, the progress bar of a large download.
 */
public class DrawingTest {

    /**
     * Rows come one after another, so pixel (x, y) is at y * width + x; for a 200-pixel-wide
     * image, (8, 20) is at 4008.
     */
    private static int[] pixels(Image image) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }

    @Test
    public void tapOnTheCheckboxUnderAWrappedMessageTogglesIt() {
        AppContext context = EmulatorTestSupport.startProgram();
        // a message of three lines or more, with the checkbox line under it
        AlertScreen alert = new AlertScreen(context, "Leave the program now and come back to the open pages later on",
                5, 0, true);
        Image image = Image.createImage(context.getWidth(), context.getHeight());
        Graphics g = image.getGraphics();
        alert.paint(context.getHeight(), g);
        int[] before = pixels(image);
        // Kept from before the key, because the key and then the tap each toggle the box, and
        // together they must bring it back to this value.
        boolean checked = alert.checked;
        // key 5 toggles the box; what changes on the next paint is the drawn checkbox
        MessageEvent key = new MessageEvent(257);
        key.arg1 = 53;
        alert.handleInput(key);
        alert.paint(context.getHeight(), g);
        int[] after = pixels(image);
        // The bounding box of the pixels that changed between the two paints is taken as the
        // checkbox, the only thing the key changes.
        int top = -1;
        int bottom = -1;
        int left = image.getWidth();
        int right = -1;
        for (int i = 0; i < after.length; i++) {
            if (after[i] != before[i]) {
                int x = i % image.getWidth();
                int y = i / image.getWidth();
                top = top < 0 ? y : top;
                bottom = y;
                left = Math.min(left, x);
                right = Math.max(right, x);
            }
        }
        assertTrue("checkbox not drawn", top >= 0);
        // Both event types are sent, in this order, at the centre of that box.
        int[] types = {260, 262};
        for (int i = 0; i < types.length; i++) {
            MessageEvent tap = new MessageEvent(types[i]);
            tap.arg1 = (left + right) / 2;
            tap.arg2 = (top + bottom) / 2;
            alert.handleInput(tap);
        }
        assertEquals(checked, alert.checked);
    }

    @Test
    public void clearAreaClearsTheAreaOfEachFrame() {
        EmulatorTestSupport.startProgram();
        RenderBuffer buffer = new RenderBuffer();
        // Two clip rectangles are cleared one after another; both areas must end up filled, not
        // only the first or the last.
        buffer.resize(0, 0, 20, 20);
        buffer.fillColor = 0xFF0000;
        buffer.clipRect = new Rect(0, 0, 10, 10);
        buffer.clearArea();
        buffer.clipRect = new Rect(10, 10, 10, 10);
        buffer.clearArea();
        int[] rgb = pixels(buffer.image);
        // (5, 5) lies in the first area and (15, 15) in the second; the mask drops the alpha byte.
        assertEquals(0xFF0000, rgb[5 * 20 + 5] & 0xFFFFFF);
        assertEquals(0xFF0000, rgb[15 * 20 + 15] & 0xFFFFFF);
    }

    @Test
    public void selectedTextFieldIsDrawnOtherwiseThanAnUnselectedOne() {
        EmulatorTestSupport.startProgram();
        Font font = Theme.getActiveFont();
        String text = "WWWWWWWWWWWWWWWWWWWWWWWWWWWWWW";
        // the text is wider than the field, yet short enough in characters not to be scrolled
        int width = (text.length() + 2) * font.charWidth('1') + 6;
        int[][] drawn = new int[2][];
        for (int i = 0; i < 2; i++) {
            Image image = Image.createImage(width + 10, 30);
            // The two paints differ only in the selected flag, i == 1.
            Skin.drawStyledText(text, null, font, 5, 5, width, 20, text.length(), false, false, i == 1, true,
                    image.getGraphics());
            drawn[i] = pixels(image);
        }
        assertFalse(Arrays.equals(drawn[0], drawn[1]));
    }

    @Test
    public void progressBarOfADownloadOverTwentyMegabytesCoversItsShare() {
        EmulatorTestSupport.startProgram();
        // Half of a 60,000,000-byte file against an empty bar as the reference.
        int[] downloaded = {0, 30000000};
        int[][] drawn = new int[2][];
        for (int i = 0; i < 2; i++) {
            Image image = Image.createImage(200, 40);
            UiDraw.drawFileItem(image.getGraphics(), "big.zip", downloaded[i], 60000000, false, 0, 200, 40, null,
                    new FileDownloader());
            drawn[i] = pixels(image);
        }
        // left of the name, half way down the row: the bar of 30 of 60 MB reaches it
        assertTrue(drawn[0][20 * 200 + 8] != drawn[1][20 * 200 + 8]);
    }
}
