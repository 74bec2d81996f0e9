/*
 * Checks the map's conversions in MathFP fixed point on a started MIDlet that has not logged in.
 * Longitude and latitude must round-trip through pixels at level 0, where the world is 2^25 pixels
 * wide. Whole degrees are cut toward zero. The ground resolution must halve per level and with the
 * cosine. A south-western view must paint its position with W and S.
 */
import static org.junit.Assert.*;

import net.jscience.math.MathFP;

import org.junit.BeforeClass;
import org.junit.Test;

/** The coordinate conversions and scale that the map screen rests on, in MathFP. */
public class MapRulesTest {
    static MapCanvas map;

    @BeforeClass
    public static void start() throws Exception {
        map = Phone.start().mapcanvas;
    }

    /**
     * Turns a fixed-point number into a double through its decimal text.
     */
    static double degrees(long fp) {
        return Double.parseDouble(MathFP.toString(fp));
    }

    /**
     * Divides a level-0 pixel by 2^12 to get the level-12 pixel, truncated; e.g. 2.3522 gives
     * 182.3522 / 360 * 8192 = 4149.5, so 4149.
     */
    static int pixelAtLevel12(long fp) {
        return (int) MathFP.toLong(MathFP.div(fp, MathFP.toFP(1 << 12)));
    }

    @Test
    public void longitudeAndPixelRoundTripInBothHemispheres() {
        String[] lons = {"-179.5", "-73.9857", "-0.1278", "0", "2.3522", "151.2093"};
        for (int i = 0; i < lons.length; i++) {
            long x = map.LonToX(MathFP.toFP(lons[i]));
            assertEquals(lons[i], Double.parseDouble(lons[i]), degrees(map.XToLon(x)), 5e-4);
            // x must be within 64 pixels of (lon + 180) / 360 * 2^25; e.g. 0 gives 16777216.
            assertEquals(lons[i], (Double.parseDouble(lons[i]) + 180) / 360 * (1 << 25), degrees(x), 64);
        }
        assertEquals(4149, pixelAtLevel12(map.LonToX(MathFP.toFP("2.3522"))));
    }

    @Test
    public void latitudeAndPixelRoundTripInBothHemispheres() {
        String[] lats = {"-70.5", "-33.8688", "-0.5", "0", "48.8566", "64.1466"};
        for (int i = 0; i < lats.length; i++) {
            double lat = Math.toRadians(Double.parseDouble(lats[i]));
            long y = map.LatToY(MathFP.toFP(lats[i]));
            assertEquals(lats[i], Double.parseDouble(lats[i]), degrees(map.YToLat(y)), 5e-4);
            // y follows the Mercator formula over a height of 2^25, so the equator lies at 2^24.
            assertEquals(lats[i], (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) * (1 << 24), degrees(y), 64);
        }
    }

    @Test
    public void wholeDegreesAreCutTowardZero() {
        // manFP keeps the whole part with its sign: -2.75 gives -2, and -0.25 gives 0 rather than
        // -1.
        assertEquals(MathFP.toFP(-2), map.manFP(MathFP.toFP("-2.75")));
        assertEquals(MathFP.toFP(0), map.manFP(MathFP.toFP("-0.25")));
        assertEquals(MathFP.toFP(48), map.manFP(MathFP.toFP("48.999")));
    }

    @Test
    public void groundResolutionHalvesPerLevelAndWithTheCosine() {
        // Results are metres per pixel: at level 16 the world is 512 pixels wide, so 40075 km of
        // equator give about 78271, half that at 60 degrees either side since cos 60 is 0.5, and
        // about 1 at level 0.
        assertEquals(78271, map.GroundResolution(0, 16), 1);
        assertEquals(1, map.GroundResolution(0, 0));
        assertEquals(39135, map.GroundResolution(MathFP.toFP(60), 16), 1);
        assertEquals(39135, map.GroundResolution(MathFP.toFP(-60), 16), 1);
    }

    @Test
    public void viewSouthWestShowsWestAndSouth() {
        // Places the view so that its centre, at width/2 past the clip offset, sits on pixel
        // (3000, 5000) of the 8192-pixel world, west of 4096 and south of it.
        map.zl = 12;
        map.cornerX = 3000 - map.width / 2 - map.clipx;
        map.cornerY = 5000 - map.height / 2 - map.clipy;
        Phone.Recorder g = new Phone.Recorder();
        map.paint(g);
        assertTrue(g.painted.toString(), g.painted.contains("48\u00b09'50\"W 36\u00b052'46\"S"));
    }
}
