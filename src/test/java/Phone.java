import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the MIDlet headless in MicroEmulator, as the program's user would, and waits on its screens. */
class Phone {

    static mEarth_102 start() throws Exception {
        Headless.main(new String[] {"--appclassloader", "system", "mEarth_102"});
        mEarth_102 midlet = (mEarth_102) MIDletBridge.getCurrentMIDlet();
        waitFor(midlet, midlet.load);
        return midlet;
    }

    /** Waits until the phone shows the given screen. */
    static void waitFor(mEarth_102 midlet, Displayable screen) throws InterruptedException {
        for (int i = 0; i < 200 && midlet.display.getCurrent() != screen; i++) {
            Thread.sleep(25);
        }
        if (midlet.display.getCurrent() != screen) {
            throw new AssertionError("shows " + midlet.display.getCurrent() + ", not " + screen);
        }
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
}
