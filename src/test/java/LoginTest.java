/*
 * Logs in with a registered id, checks that a cookie was set, and checks that Exit stops the
 * MIDlet being current.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class LoginTest {

    @Test
    public void registeredIdShowsTheMapAndExitCloses() throws Exception {
        final mEarth_102 midlet = Phone.login(Phone.server());
        assertNotNull(midlet.cookie);
        midlet.mapcanvas.commandAction(midlet.mapcanvas.exit, midlet.mapcanvas);
        Phone.waitUntil(() -> MIDletBridge.getCurrentMIDlet() != midlet);
    }
}
