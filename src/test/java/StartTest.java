/*
 * Starts the MIDlet for the first time and checks that the account id it shows is the one stored.
 * Generating the id again must read the same stored value. A login through an unreachable proxy
 * must show the failure and leave only Exit.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StartTest {

    @Test
    public void firstStartMakesStoresAndShowsTheAccountId() throws Exception {
        mEarth_102 midlet = Phone.start();
        String shown = ((StringItem) midlet.load.get(0)).getText();

        RecordStore rs = RecordStore.openRecordStore("accountID", false);
        assertEquals(1, rs.getNumRecords());
        String stored = new String(rs.getRecord(1));
        rs.closeRecordStore();
        // The stored id is four groups of four digits and a last group of one or more digits, and
        // it is shown on its own line.
        assertTrue(stored.matches("\\d{4}-\\d{4}-\\d{4}-\\d{4}-\\d+"));
        assertTrue(shown, shown.indexOf("\n" + stored + "\n") > 0);

        midlet.imei = null;
        midlet.generateID();
        assertEquals(stored, midlet.imei);
        assertEquals(Arrays.asList("Login", "Exit"), Phone.labels(midlet.load));

        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "1");
        midlet.commandAction(midlet.cmdLogin, midlet.load);
        Phone.waitUntil(() -> Phone.labels(midlet.load).equals(Arrays.asList("Exit")));
        assertTrue(((StringItem) midlet.load.get(0)).getText().startsWith("Login failed"));
    }
}
