/*
 * Device stand-in: MicroEmulator has no camera, and its Manager.createPlayer(String) gives null.
 * This Manager comes before MicroEmulator's on the classpath and has only the member that the MIDlet
 * calls: "capture://video" opens the stand-in camera.
 */
package javax.microedition.media;

import java.io.IOException;

public final class Manager {

    private Manager() {}

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (!locator.equals("capture://video")) {
            throw new MediaException("No player for " + locator);
        }
        return new CameraPlayer();
    }
}
