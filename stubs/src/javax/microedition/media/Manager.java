package javax.microedition.media;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Spacer;
import javax.microedition.media.control.VideoControl;

/**
 * Stand-in for the phone's camera behind JSR-135's Manager (MicroEmulator 2.0.4's Manager gives no
 * player at all): only createPlayer(String), which for a capture:// locator gives a camera player
 * whose VideoControl shows a blank view and hands out a blank snapshot of the view's size, encoded
 * as the image type asks (PNG by default). Compiled into target/classes, which comes before
 * MicroEmulator's jars on the class path, so the program gets this class instead of
 * MicroEmulator's.
 */
public final class Manager {

    private Manager() {
    }

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (!locator.startsWith("capture://")) {
            throw new MediaException("no player for " + locator);
        }
        return new Camera();
    }

    /**
     * A camera player; it is its own VideoControl. The program calls realize, prefetch,
     * getControl, start and close; the other Player members are there because the interface
     * has them.
     */
    private static final class Camera implements Player, VideoControl {
        private int state = UNREALIZED;
        private int width = 160;
        private int height = 120;

        public void realize() {
            state = REALIZED;
        }

        public void prefetch() {
            state = PREFETCHED;
        }

        public void start() {
            state = STARTED;
        }

        public void stop() {
            state = PREFETCHED;
        }

        public void deallocate() {
            state = REALIZED;
        }

        public void close() {
            state = CLOSED;
        }

        public int getState() {
            return state;
        }

        public long setMediaTime(long now) {
            return 0;
        }

        public long getMediaTime() {
            return TIME_UNKNOWN;
        }

        public long getDuration() {
            return TIME_UNKNOWN;
        }

        public String getContentType() {
            return "image/png";
        }

        public void setLoopCount(int count) {
        }

        public void addPlayerListener(PlayerListener listener) {
        }

        public void removePlayerListener(PlayerListener listener) {
        }

        public Control[] getControls() {
            return new Control[] {this};
        }

        public Control getControl(String type) {
            return "VideoControl".equals(type) || VideoControl.class.getName().equals(type) ? this : null;
        }

        public Object initDisplayMode(int mode, Object arg) {
            return new Spacer(width, height);
        }

        public void setDisplaySize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public byte[] getSnapshot(String imageType) throws MediaException {
            String format = "png";
            if (imageType != null && imageType.startsWith("encoding=")) {
                int end = imageType.indexOf('&');
                // Only the encoding is read. JSR-135's width and height parameters are ignored,
                // and the snapshot keeps the display size.
                format = imageType.substring(9, end < 0 ? imageType.length() : end);
            }
            BufferedImage blank = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                if (ImageIO.write(blank, format, out)) {
                    return out.toByteArray();
                }
            } catch (IOException e) {
                throw new MediaException(e.toString());
            }
            throw new MediaException("no " + format + " encoder");
        }
    }
}
