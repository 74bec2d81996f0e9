/*
 * Tests the map screen of a logged-in MIDlet. It covers the first view and its painted overlay,
 * scrolling with the arrow keys and loading with fire, a failed load, zooming through all levels,
 * map and satellite images, and picking a level from the scale list. All tests share one MIDlet,
 * so each starts from the map state earlier tests left. centreX and centreY give the world pixel
 * at the view's centre at the current level. command waits for a new image, and commandAtBound
 * waits only for the map to be shown again.
 */
import static org.junit.Assert.*;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class MapTest {
    static mEarth_102 midlet;
    static MapCanvas map;
    static int loginCentreX, loginCentreY, primeMeridian;
    static String port;
    static Phone.Recorder loginView = new Phone.Recorder();

    @BeforeClass
    public static void login() throws Exception {
        midlet = Phone.login(Phone.server());
        port = System.getProperty("http.proxyPort");
        map = midlet.mapcanvas;
        // The centre and the prime-meridian pixel are read right after login, before any test
        // moves the map; x = 4096 - cornerX is the meridian because the world is 8192 pixels wide
        // at the login level.
        loginCentreX = centreX();
        loginCentreY = centreY();
        primeMeridian = rgb(4096 - map.cornerX, map.h / 2);
        // The overlay painted at login is recorded once for the first test.
        map.paint(loginView);
    }

    static int centreX() {
        return map.cornerX + map.w / 2;
    }

    static int centreY() {
        return map.cornerY + map.h / 2;
    }

    /** Gives the map a command and waits until it shows the new image. */
    static void command(javax.microedition.lcdui.Command c) throws Exception {
        // The old image is kept so the wait can tell that a new one has arrived.
        Image before = map.im;
        map.commandAction(c, map);
        Phone.waitForMap(midlet, before);
    }

    static int rgb(int x, int y) {
        int[] pixel = new int[1];
        map.im.getRGB(pixel, 0, 1, x, y, 1, 1);
        // getRGB gives ARGB, and the mask drops the alpha byte so colours compare as 0xRRGGBB.
        return pixel[0] & 0xffffff;
    }

    /** Whether the map image holds a pixel of that colour. */
    static boolean shows(int colour) {
        int[] pixels = new int[map.im.getWidth() * map.im.getHeight()];
        map.im.getRGB(pixels, 0, map.im.getWidth(), 0, 0, map.im.getWidth(), map.im.getHeight());
        for (int i = 0; i < pixels.length; i++) {
            if ((pixels[i] & 0xffffff) == colour) {
                return true;
            }
        }
        return false;
    }

    /** Gives the map a command that loads nothing and waits until the map is shown again. */
    static void commandAtBound(javax.microedition.lcdui.Command c) throws Exception {
        // At a level bound no new image comes, so waiting for a changed image would time out; only
        // the map being shown again is awaited.
        map.commandAction(c, map);
        Phone.waitFor(midlet, map);
    }

    @Test
    public void mapViewShowsImageCrosshairCentreAndScale() throws Exception {
        // Login centres on pixel (4149, 2817), and the pixel on the prime meridian in the centre
        // row has the colour 0xff0000.
        assertEquals(4149, loginCentreX);
        assertEquals(2817, loginCentreY);
        assertEquals(0xff0000, primeMeridian);

        Phone.Recorder g = loginView;
        assertTrue(g.painted.elementAt(0) instanceof Image);
        // The crosshair is two 10-pixel lines through the centre of the visible area; the centre's
        // position is painted in degrees, minutes and seconds.
        int cx = map.width / 2, cy = map.height / 2;
        assertTrue(g.painted.contains("line " + cx + "," + (cy - 5) + " " + cx + "," + (cy + 5)));
        assertTrue(g.painted.contains("line " + (cx - 5) + "," + cy + " " + (cx + 5) + "," + cy));
        assertTrue(g.painted.contains("2\u00b019'44\"E 48\u00b053'37\"N"));

        int y = map.height - 20;
        assertTrue(g.painted.contains("line 10," + y + " 50," + y));
        double lat = Math.atan(Math.sinh(Math.PI * (1 - (loginCentreY - map.h / 2 + y) / 4096.0)));
        double metres = 40 * Math.cos(lat) * 2 * Math.PI * 6378137 / 8192;
        // The scale text is the string painted right after the bar's right tick, and it must read
        // like 12.3km within 0.3 km of the computed length.
        String scale = (String) g.painted.elementAt(g.painted.indexOf("line 50," + y + " 50," + (y - 3)) + 1);
        assertTrue(scale, scale.matches("\\d+\\.\\dkm"));
        assertEquals(metres / 1000, Double.parseDouble(scale.substring(0, scale.length() - 2)), 0.3);
    }

    @Test
    public void arrowsScrollAndFireLoadsTheMapCentredOnTheView() throws Exception {
        int x = centreX(), y = centreY();
        // Holding RIGHT and UP for 300 ms moves the clip from its centred place, w/2 - width/2, to
        // the right and up, so dx > 0 and dy < 0.
        map.keyPressed(map.getKeyCode(Canvas.RIGHT));
        Thread.sleep(300);
        map.keyReleased(map.getKeyCode(Canvas.RIGHT));
        map.keyPressed(map.getKeyCode(Canvas.UP));
        Thread.sleep(300);
        map.keyReleased(map.getKeyCode(Canvas.UP));
        int dx = map.clipx - (map.w / 2 - map.width / 2);
        int dy = map.clipy - (map.h / 2 - map.height / 2);
        assertTrue(dx > 0 && dy < 0);

        Image before = map.im;
        // Fire loads a map centred where the view was, so the centre moves by exactly the scroll
        // and the clip returns to the middle of the new image.
        map.keyPressed(map.getKeyCode(Canvas.FIRE));
        Phone.waitForMap(midlet, before);
        assertEquals(x + dx, centreX());
        assertEquals(y + dy, centreY());
        assertEquals(map.w / 2 - map.width / 2, map.clipx);
    }

    @Test
    public void aFailedLoadGivesItsErrorAndShowsTheMapAgain() throws Exception {
        Image before = map.im;
        int x = centreX();
        // With the proxy on port 1 connections fail: getImage must throw IOException, and a load
        // by fire must keep the old image and centre and show the map again.
        System.setProperty("http.proxyPort", "1");
        try {
            map.getImage("http://mapservice.example/servlet/mEarth");
            fail();
        } catch (IOException e) {
        }
        map.keyPressed(map.getKeyCode(Canvas.FIRE));
        Phone.waitFor(midlet, map);
        // The proxy port is put back before the asserts, so a failing assert still leaves later
        // tests able to load.
        System.setProperty("http.proxyPort", port);
        assertSame(before, map.im);
        assertEquals(x, centreX());
    }

    @Test
    public void zoomStepsOneLevelWithinZeroToSixteenAndKeepsTheCentre() throws Exception {
        // Each step up halves the centre pixel, as the world's width halves per level, until level
        // 16; a further up keeps 16.
        while (map.zl < 16) {
            int zl = map.zl, x = centreX();
            command(map.up);
            assertEquals(zl + 1, map.zl);
            assertEquals(x / 2, centreX());
        }
        commandAtBound(map.up);
        assertEquals(16, map.zl);
        // Each step down doubles both centre coordinates, down to level 0, where down changes
        // nothing.
        while (map.zl > 0) {
            int zl = map.zl, x = centreX(), y = centreY();
            command(map.down);
            assertEquals(zl - 1, map.zl);
            assertEquals(2 * x, centreX());
            assertEquals(2 * y, centreY());
        }
        commandAtBound(map.down);
        assertEquals(0, map.zl);
    }

    @Test
    public void satAndMapSwitchTheImageAndTheCommand() throws Exception {
        int x = centreX();
        command(map.cmdSat);
        // The satellite image holds pixels of 0x284628 and none of 0xf0ebdc, the map image the
        // reverse, and the offered command flips between Sat and Map.
        assertTrue(shows(0x284628) && !shows(0xf0ebdc));
        assertTrue(Phone.labels(map).contains("Map"));
        assertFalse(Phone.labels(map).contains("Sat"));
        command(map.cmdMap);
        assertTrue(shows(0xf0ebdc) && !shows(0x284628));
        assertTrue(Phone.labels(map).contains("Sat"));
        assertFalse(Phone.labels(map).contains("Map"));
        assertEquals(x, centreX());
    }

    @Test
    public void scaleListsSeventeenLevelsAndShowsThePickedOneAtTheSameCentre() throws Exception {
        map.commandAction(map.cmdScale, map);
        Phone.waitFor(midlet, map.lstScale);
        // There is one entry per level from 0 to 16; entries 5, 8 and 12 end with a kind of place,
        // and entry 16 ends with km.
        assertEquals(17, map.lstScale.size());
        assertTrue(map.lstScale.getString(5).endsWith(" ,Street"));
        assertTrue(map.lstScale.getString(8).endsWith(" ,City"));
        assertTrue(map.lstScale.getString(12).endsWith(" ,Country"));
        assertTrue(map.lstScale.getString(16).endsWith("km"));
        map.commandAction(map.cmdScaleBack, map.lstScale);
        Phone.waitFor(midlet, map);
        assertEquals(0, map.lstScale.size());

        int zl = map.zl, x = centreX();
        map.commandAction(map.cmdScale, map);
        // The picked level is two away, downward if two up would pass 16; the centre pixel then
        // shifts by two bits, x >> 2 going up or x << 2 going down.
        map.lstScale.setSelectedIndex(zl + 2 > 16 ? zl - 2 : zl + 2, true);
        Image before = map.im;
        map.commandAction(List.SELECT_COMMAND, map.lstScale);
        Phone.waitForMap(midlet, before);
        assertEquals(zl + 2 > 16 ? x << 2 : x >> 2, centreX());
    }
}
