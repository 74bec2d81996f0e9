/*
 * Searches for a place by name. The entered name and the current map centre and zoom go out as an
 * HTTP query on a background thread, and QDParser parses the reply with this object as the
 * DocHandler. Each Result element adds its address to lstFind and a findResult to vectorResults at
 * the same index, and endDocument then shows the list. Choosing an entry turns its longitude and
 * latitude into map coordinates and moves the map there.
 */
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import net.jscience.math.MathFP;

public class find implements CommandListener, DocHandler {
    mEarth_102 midlet;
    Command cmdBack = new Command("Back", Command.BACK, 1);
    Command cmdOk = new Command("Find", Command.SCREEN, 1);
    Form formFind;
    TextField tfName = new TextField("Enter Place Name:", "Rome", 30,
            TextField.ANY);
    /**
     * Entries match vectorResults by index; both are cleared together before each search.
     */
    List lstFind = new List("Select Find Results:", List.IMPLICIT);
    Command cmdlstFindBack = new Command("Back", Command.SCREEN,
            1);
    Command cmdlstFind = new Command("Find Results", Command.SCREEN,
            1);
    /**
     * Text of the current Result's fields, kept until its closing tag adds them as one result.
     */
    String Longitude;
    String Latitude;
    String Address;
    /**
     * Each flag is set on its opening tag and cleared after the next text chunk is stored.
     */
    boolean flagResult = false;
    boolean flagLatitude = false;
    boolean flagLongitude = false;
    boolean flagAddress = false;
    Vector vectorResults = new Vector();

    public find(mEarth_102 midlet) {
        this.midlet = midlet;
        formFind = new Form("Find Geo Place");
        formFind.append(tfName);
        formFind.append("\nGeo Place: Hawaii, Grand Canyon, and so... ");
        formFind.addCommand(cmdOk);
        formFind.addCommand(cmdBack);
        formFind.addCommand(cmdlstFind);
        formFind.setCommandListener(this);

        lstFind.addCommand(cmdlstFindBack);
        lstFind.setCommandListener(this);
    }

    public void commandAction(Command command, Displayable displayable) {

        if (command == cmdlstFind) {
            midlet.display.setCurrent(lstFind);
        }

        if (displayable == lstFind) {
            if (command == lstFind.SELECT_COMMAND) {
                // The load form stays on screen while the map moves.
                midlet.display.setCurrent(midlet.load);

                findResult fr = (findResult)vectorResults.elementAt(lstFind.getSelectedIndex());
                String lon = fr.longitude;
                String lat = fr.latitude;
                // The coordinate strings are parsed to fixed point, projected by the map canvas
                // and divided by 2 to the zoom level, then truncated to int; at zl 3 the projected
                // values are divided by 8.
                final int x = (int)MathFP.toLong(MathFP.div(midlet.mapcanvas.LonToX(MathFP.toFP(lon)), MathFP.toFP(1<<midlet.mapcanvas.zl)));
                final int y = (int)MathFP.toLong(MathFP.div(midlet.mapcanvas.LatToY(MathFP.toFP(lat)), MathFP.toFP(1<<midlet.mapcanvas.zl)));
                // f_fire runs on its own thread, and the map is shown only after it returns.
                Thread f_fire = new Thread() {
                    public void run() {
                        midlet.mapcanvas.f_fire(x, y);
                        midlet.display.setCurrent(midlet.mapcanvas);
                    }
                };
                f_fire.start();
            }
        }

        if (command == cmdlstFindBack) {
            midlet.display.setCurrent(formFind);
        }

        if (command == cmdBack) {
            midlet.display.setCurrent(midlet.mapcanvas);
        }

        if (command == cmdOk) {
            // A blank name starts no search. Old results are removed first, so a failed request
            // leaves an empty list rather than stale entries.
            if (tfName.getString().trim().length() > 0) {
                while (lstFind.size() > 0) {
                    lstFind.delete(lstFind.size() - 1);
                }
                vectorResults.removeAllElements();

                // Runs the blocking HTTP request off the caller's thread.
                Thread t = new Thread() {
                    // The text field is read when this thread runs, not at construction, so later
                    // edits change the query.
                    public void run() {
                        // Geocode the entered place name and hand the response to the parser
                        String str =
                            "http://geochat.example/servlet/mEarth?type=i&width=320&height=300" +
                            "&zl=" + Integer.toString(midlet.mapcanvas.zl) +
                            "&lat=" + Integer.toString(midlet.mapcanvas.cornerY + midlet.mapcanvas.h / 2) +
                            "&lon=" + Integer.toString(midlet.mapcanvas.cornerX + midlet.mapcanvas.w / 2) +
                            "&name=" + mEarth_102.encode(tfName.getString().trim());

                        HttpConnection hc = null;
                        InputStream is = null;
                        try {
                            hc = (HttpConnection)Connector.open(str);
                            is = hc.openInputStream();
                            // midlet.mearthFind is the find instance the midlet builds, so the
                            // parse callbacks below fill this object.
                            QDParser.parse(midlet.mearthFind, is);
                        } catch (Exception err) {
                        } finally {
                            try {
                                if (is != null) {
                                    is.close();
                                }
                                if (hc != null) {
                                    hc.close();
                                    hc = null;
                                }
                            } catch (Exception err) {
                            }
                        }
                    }
                };
                t.start();
            }
        }

    }

    public void startDocument() {}

    /**
     * Shows the results once parsing finishes, even when the reply had no Result elements.
     */
    public void endDocument() {
        midlet.display.setCurrent(lstFind);
    }

    public void startElement(String name, Hashtable atts) {
        if (name.equals("Result")) {
            flagResult = true;
            }
        if (name.equals("Longitude")) {
            flagLongitude = true;
        }
        if (name.equals("Latitude")) {
        flagLatitude = true;
        }
        if (name.equals("Address")) {
            flagAddress = true;
            }
    }

    public void endElement(String name) {
        // Uses the last Longitude, Latitude and Address texts seen, so a Result lacking a field
        // carries over the previous result's value.
        if (name.equals("Result")) {
            lstFind.append(Address, null);
            findResult fr = new findResult(Longitude, Latitude, Address);
            vectorResults.addElement(fr);
            flagResult = false;
        }
    }

    /**
     * Only chunks inside a Result are kept. Coordinates are trimmed for parsing, while the address
     * is kept as received for display.
     */
    public void text(String str) {
        if (flagResult) {
            if (flagLongitude) {
                Longitude = str.trim();
                flagLongitude = false;
            }
            if (flagLatitude) {
                Latitude = str.trim();
                flagLatitude = false;
            }
            if (flagAddress) {
                Address = str;
                flagAddress = false;
            }
        }
    }

}
