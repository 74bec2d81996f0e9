/*
 * Logs in with an id the server has not registered, since no accounts were added. The load form
 * must name that id as not registered and offer only Exit, and Exit must stop the MIDlet.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class UnregisteredLoginTest {

    @Test
    public void unknownIdIsNotRegisteredAndExitCloses() throws Exception {
        Phone.server();
        final mEarth_102 midlet = Phone.start();
        midlet.commandAction(midlet.cmdLogin, midlet.load);
        Phone.waitUntil(() -> Phone.labels(midlet.load).equals(Arrays.asList("Exit")));
        assertTrue(((StringItem) midlet.load.get(0)).getText().indexOf("is not registred") > 0);
        assertTrue(((StringItem) midlet.load.get(0)).getText().indexOf(midlet.imei) > 0);

        midlet.commandAction(midlet.cmdExit, midlet.load);
        Phone.waitUntil(() -> MIDletBridge.getCurrentMIDlet() != midlet);
    }
}
