import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import server.GeoServer;

/** Starts the MIDlet headless in MicroEmulator, as the program's user would, and waits on its screens. */
class Phone {

    /** The stand-in server on a free port of this machine, set as the MIDlet's HTTP proxy. */
    static GeoServer server(String... accountIds) throws Exception {
        GeoServer server = new GeoServer(accountIds);
        ServerSocket socket = new ServerSocket(0);
        server.serve(socket);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(socket.getLocalPort()));
        return server;
    }

    static mEarth_102 start() throws Exception {
        Headless.main(new String[] {"--appclassloader", "system", "mEarth_102"});
        final mEarth_102 midlet = (mEarth_102) MIDletBridge.getCurrentMIDlet();
        waitFor(midlet, midlet.load);
        return midlet;
    }

    /** Starts the MIDlet as a registered user and logs in: the map screen is shown. */
    static mEarth_102 login(GeoServer server) throws Exception {
        mEarth_102 midlet = start();
        server.accounts.add(midlet.imei);
        Image before = midlet.mapcanvas.im;
        midlet.commandAction(midlet.cmdLogin, midlet.load);
        waitForMap(midlet, before);
        return midlet;
    }

    static void waitUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(25);
        }
        if (!condition.call()) {
            throw new AssertionError("waited in vain");
        }
    }

    /** Waits until the phone shows the given screen. */
    static void waitFor(final mEarth_102 midlet, final Displayable screen) throws Exception {
        waitUntil(() -> midlet.display.getCurrent() == screen);
    }

    /** Waits until the map screen is back with another image than before. */
    static void waitForMap(final mEarth_102 midlet, final Image before) throws Exception {
        waitUntil(() -> midlet.display.getCurrent() == midlet.mapcanvas && midlet.mapcanvas.im != before);
    }

    /** The labels of the commands that a screen offers. */
    static Vector labels(Displayable screen) throws Exception {
        Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
        getCommands.setAccessible(true);
        Vector labels = new Vector();
        for (Object c : (Vector) getCommands.invoke(screen)) {
            labels.addElement(((Command) c).getLabel());
        }
        return labels;
    }

    /** A Graphics that writes down the lines and strings that are painted with it. */
    static class Recorder extends Graphics {
        Vector painted = new Vector();

        public void setColor(int rgb) {
        }

        public void setClip(int x, int y, int width, int height) {
        }

        public void fillRect(int x, int y, int width, int height) {
        }

        public void drawLine(int x1, int y1, int x2, int y2) {
            painted.addElement("line " + x1 + "," + y1 + " " + x2 + "," + y2);
        }

        public void drawString(String str, int x, int y, int anchor) {
            painted.addElement(str);
        }

        public void drawImage(Image img, int x, int y, int anchor) {
            painted.addElement(img);
        }
    }
}
