/*
 * Tests the Find screens of a logged-in MIDlet. A name typed in the form is looked up, and the
 * matches fill a list. Picking one recentres the map on that place, and the list can be reopened
 * and left. A blank name leaves the form and the old results as they are.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class FindTest {
    static mEarth_102 midlet;
    static find finder;

    @BeforeClass
    public static void login() throws Exception {
        midlet = Phone.login(Phone.server());
        finder = midlet.mearthFind;
    }

    /** Finds a name from the Find form and waits for the results list. */
    static void find(String name) throws Exception {
        // Goes from the map to the Find form and submits the name, returning once the results list
        // is shown.
        midlet.mapcanvas.commandAction(midlet.mapcanvas.cmdFind, midlet.mapcanvas);
        Phone.waitFor(midlet, finder.formFind);
        finder.tfName.setString(name);
        finder.commandAction(finder.cmdOk, finder.formFind);
        Phone.waitFor(midlet, finder.lstFind);
    }

    @Test
    public void pickingOneOfSeveralResultsCentresTheMapThere() throws Exception {
        find("rome");
        assertEquals(3, finder.lstFind.size());
        assertEquals("Rome, Georgia, USA", finder.lstFind.getString(1));

        MapCanvas map = midlet.mapcanvas;
        finder.lstFind.setSelectedIndex(1, true);
        Image before = map.im;
        finder.commandAction(List.SELECT_COMMAND, finder.lstFind);
        Phone.waitForMap(midlet, before);
        // The world spans 2^(25 - zl) pixels at level zl, so the expected centre is the Mercator
        // pixel of 34.2570, -85.1647, within one pixel.
        double world = 1 << (25 - map.zl);
        double lat = Math.toRadians(34.2570);
        assertEquals((-85.1647 + 180) / 360 * world, map.cornerX + map.w / 2, 1);
        assertEquals((1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) * world / 2, map.cornerY + map.h / 2, 1);

        // The Find command and then the list command reopen the last results without a new search,
        // still with three entries.
        map.commandAction(map.cmdFind, map);
        finder.commandAction(finder.cmdlstFind, finder.formFind);
        Phone.waitFor(midlet, finder.lstFind);
        assertEquals(3, finder.lstFind.size());
        finder.commandAction(finder.cmdlstFindBack, finder.lstFind);
        Phone.waitFor(midlet, finder.formFind);
        finder.commandAction(finder.cmdBack, finder.formFind);
        Phone.waitFor(midlet, map);
    }

    @Test
    public void namesOfTwoWordsAreFoundAndAnEmptyNameSendsNothing() throws Exception {
        // Blanks around the name are cut while the space inside is kept, so the two-word name
        // gives one match.
        find(" Grand Canyon ");
        assertEquals(1, finder.lstFind.size());
        assertEquals("Grand Canyon, Arizona, USA", finder.lstFind.getString(0));

        find("S\u00e3o Paulo");
        assertEquals("S\u00e3o Paulo, Brazil", finder.lstFind.getString(0));

        // A name with no match gives an empty list.
        find("Atlantis");
        assertEquals(0, finder.lstFind.size());

        find("Hawaii");
        // A blank name sends nothing: half a second later the form is still shown and the list
        // keeps the previous result.
        finder.tfName.setString("  ");
        finder.commandAction(finder.cmdlstFindBack, finder.lstFind);
        finder.commandAction(finder.cmdOk, finder.formFind);
        Thread.sleep(500);
        assertSame(finder.formFind, midlet.display.getCurrent());
        assertEquals("Hawaii, USA", finder.lstFind.getString(0));
    }
}
