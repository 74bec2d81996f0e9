/*
 * Entry point of the application: builds the map canvas, chat and find screens, each given this
 * midlet for access to the display, the cookie and each other. On start it reads the stored
 * account ID from a record store, or creates and stores one, and shows it with Login and Exit.
 * Login swaps the text for a loading note and has the map canvas log in over HTTP on a background
 * thread.
 */
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class mEarth_102 extends MIDlet implements CommandListener {

    Display display;
    MapCanvas mapcanvas = new MapCanvas(this);
    chat mearthChat = new chat(this);
    find mearthFind = new find(this);
    Form load = new Form("mEarth");

    Command cmdLogin = new Command("Login", Command.SCREEN, 1);
    Command cmdExit = new Command("Exit", Command.EXIT, 1);

    String imei;
    /**
     * Session value that the chat screen appends as jsessionid to its request URLs.
     */
    String cookie;
    RecordStore rs;

    public mEarth_102() {
        display = Display.getDisplay(this);
    }

    /**
     * Opens the store, creating it if absent, and returns its record count; a failure also returns
     * 0, which makes generateID create a new ID.
     */
    public int openRecStore() {
        int num = 0;
        try {
            rs = RecordStore.openRecordStore("accountID", true);
            num = rs.getNumRecords();
        } catch (Exception err) {}
        return num;
    }

    public void closeRecStore() {
        try {
            rs.closeRecordStore();
        } catch (Exception e) {}
    }

    public void writeID(String id) {
        try {
            byte[] rec = id.getBytes();
            rs.addRecord(rec, 0, rec.length);
        } catch (Exception e) {}
    }

    /**
     * Reads record 1, the first record added to the store, which writeID wrote.
     */
    public void readID() {
        try {
            byte[] recData = new byte[rs.getRecordSize(1)];
            int len = rs.getRecord(1, recData, 0);
            imei = new String(recData, 0, len);
        } catch (Exception e) {}
    }

    void generateID() {
        if (openRecStore() == 0) {
            Random r = new Random();
            // The sum always has 19 digits, from 10^18 up to 9*10^18 - 1, so every substring index
            // is in range, e.g. 1234567890123456789 becomes 1234-5678-9012-3456-789.
            String tempID = Long.toString(1000000000000000000L + Math.abs(r.nextLong() % 8000000000000000000L));
            imei = tempID.substring(0, 4) + "-" + tempID.substring(4, 8) + "-" +
                   tempID.substring(8, 12) + "-" + tempID.substring(12, 16) +
                   "-" + tempID.substring(16);
            writeID(imei);
        } else
            readID();
        closeRecStore();
    }

    protected void startApp() {

        openRecStore();
        // The ID has to exist before the load form text is built below.
        generateID();
        closeRecStore();

        load.addCommand(cmdLogin);
        load.addCommand(cmdExit);
        load.setCommandListener(this);
        load.append("Your account ID is: \n\n" + imei +
                    "\n\nFor registration:\n" +
                    "http://geochat.example");
        display.setCurrent(load);
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == cmdLogin) {
            load.removeCommand(cmdLogin);
            load.removeCommand(cmdExit);
            // Deletes the ID text so only the loading note remains.
            load.delete(0);
            load.append(" Load...");

            Thread t = new Thread() {
                    public void run() {
                        // Login asks for a map sized to the canvas at zoom 12 around fixed
                        // starting coordinates, identified by the account ID.
                        String login =
                            "http://geochat.example/servlet/mEarth?type=r&" +
                            "width=" + Integer.toString(mapcanvas.w) + "&" +
                            "height=" + Integer.toString(mapcanvas.h) + "&" +
                            "zl=12" + "&" + "lat=2817" + "&" + "lon=4149" +
                            "&" + "imei=" + mEarth_102.this.imei;

                            try {

                            mapcanvas.getLogin(login);
                            }
                            catch (Exception err) {

                            }
                        }
                    };
                t.start();

                }

            if (command == cmdExit) {

                exitMIDlet();
            }
        }

        /** The text as a URL query value: UTF-8, space as '+', other reserved characters as %XX. */
        static String encode(String text) {
            StringBuffer sb = new StringBuffer();
            try {
                byte[] bytes = text.getBytes("UTF-8");
                for (int i = 0; i < bytes.length; i++) {
                    int b = bytes[i] & 0xff;
                    if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9') || "-_.*".indexOf(b) >= 0) {
                        sb.append((char) b);
                    } else if (b == ' ') {
                        sb.append('+');
                    } else {
                        // OR-ing with 0x100 forces three hex digits, so dropping the first keeps a
                        // leading zero, e.g. 0x0A gives "10a" and then %0A. A character such as
                        // 'é' becomes %C3%A9 from its two UTF-8 bytes.
                        sb.append('%').append(Integer.toHexString(0x100 | b).substring(1).toUpperCase());
                    }
                }
            } catch (Exception err) {}
            return sb.toString();
        }

        protected void pauseApp() {}

        protected void destroyApp(boolean arg0) {}

        /**
         * notifyDestroyed does not itself call destroyApp, so it is called first.
         */
        public void exitMIDlet() {
                destroyApp(true);
                notifyDestroyed();
            }



        }
