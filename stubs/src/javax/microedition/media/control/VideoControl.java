package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

/**
 * Stand-in for JSR-135's VideoControl, which MicroEmulator 2.0.4 does not ship: only the members
 * the browser's camera code calls. MicroEmulator's Manager.createPlayer returns no capture player,
 * so on this machine the camera code reports that no camera is there.
 */
public interface VideoControl extends Control {

    Object initDisplayMode(int mode, Object arg);

    void setDisplaySize(int width, int height) throws MediaException;

    byte[] getSnapshot(String imageType) throws MediaException;
}
