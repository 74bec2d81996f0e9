/*
 * Runs the chat screen. The user enters a nick name, then sends messages, views other users and
 * exchanges camera snapshots. Each of these is an HTTP request on its own thread, and QDParser
 * parses the reply with this object as the DocHandler. Each reply rebuilds the shared state:
 * startDocument clears everything, startElement raises a flag per tag, text stores the next chunk
 * for a raised flag, and endElement publishes results to strItemMessages or lstUsers. formChat and
 * cameraForm rely on fixed item positions, so the order of appends and deletes matters.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

import net.jscience.math.MathFP;

public class chat implements CommandListener, DocHandler {

    mEarth_102 midlet;
    Image foto;
    /**
     * Holds one UserState per user from the last reply, filled together with lstUsers in
     * endElement, so a list selection indexes straight into it.
     */
    Vector vectorUs = new Vector();
    Command cmdListBack = new Command("Back", Command.BACK, 1);
    Command cmdList = new Command("Users", Command.SCREEN, 1);
    Command cmdBack = new Command("Back", Command.BACK, 1);
    Command send = new Command("Send Message", Command.SCREEN, 1);
    Command cmdOk = new Command("Ok", Command.SCREEN, 1);
    Command cmdCamera = new Command("Camera", Command.SCREEN, 0);
    Command cmdCapture = new Command("Capture", Command.SCREEN, 0);
    Command cmdBackCamera = new Command("Back", Command.SCREEN, 0);
    Command cmdSendCapture = new Command("Send", Command.SCREEN, 0);
    Command cmdGetCapture = new Command("Get", Command.SCREEN, 0);
    Form cameraForm = new Form("Camera Capture:");
    List lstUsers = new List("Select User:", List.IMPLICIT);
    /**
     * imageFlag, name and sessionId hold the text of the current user element's fields until its
     * closing tag turns them into a UserState.
     */
    String imageFlag;
    String name;
    String sessionId;
    /**
     * Bytes of the last snapshot from capture; sendImage posts them as the request body.
     */
    byte[] raw;
    /**
     * Item positions: 0 is the message log. 1 is the nick name field before login and the message
     * field after. 2 is an image received from another user.
     */
    static Form formChat;
    StringItem strItemMessages =
        new StringItem("Messages:", "");
    TextField nickName =
        new TextField("Enter Your Nick Name:", "", 25, TextField.ANY);
    TextField tfMessage = new TextField("Enter Message:", "", 50,
            TextField.ANY);
    String strNickName;
    /**
     * Each flag is set by startElement for its tag and cleared by text once a chunk is stored, so
     * only the first text chunk after an opening tag is kept.
     */
    boolean flagMessage = false;
    boolean flagUser = false;
    boolean flagName = false;
    boolean flagSessionId = false;
    boolean flagImage = false;
    /**
     * Accumulates message text during one reply and is cleared by startDocument.
     */
    String messages = "";
    private Player mPlayer;
    private VideoControl mVideoControl;
    /**
     * offset and radius are whole numbers converted to MathFP fixed point inside LonToX and
     * LatToY.
     */
    int offset = 16777216;
    int radius = 5340354;

    /**
     * Builds the pre-login form with the nick name field and Ok. This one listener serves formChat
     * and lstUsers, and cameraForm once shown. If foto.png cannot be loaded, foto stays null and
     * users with images are listed without an icon.
     */
    public chat(mEarth_102 midlet) {
        this.midlet = midlet;
        formChat = new Form("Room mEarth");
        formChat.append(strItemMessages);
        formChat.append(nickName);
        formChat.addCommand(cmdOk);
        formChat.addCommand(cmdBack);
        formChat.addCommand(cmdList);
        lstUsers.addCommand(cmdListBack);
        lstUsers.setCommandListener(this);
        formChat.setCommandListener(this);

        try {
            foto = Image.createImage("/foto.png");
        } catch (Exception err) {

        }
    }

    /**
     * Realizes a capture player, puts its video item at position 0 of cameraForm and shows that
     * form. Any exception closes the player and leaves the current screen unchanged.
     */
    private void showCamera() {
        try {
            mPlayer = Manager.createPlayer("capture://video");
            mPlayer.realize();
            // Get the VideoControl object
            mVideoControl = (VideoControl) mPlayer.getControl("VideoControl");
            Item i = (Item) mVideoControl.initDisplayMode(
                    VideoControl.USE_GUI_PRIMITIVE, null);
            mPlayer.start();
            mVideoControl.setVisible(true);
            cameraForm.append(i);
            cameraForm.addCommand(cmdBackCamera);
            cameraForm.addCommand(cmdCapture);
            cameraForm.addCommand(cmdSendCapture);
            cameraForm.setCommandListener(this);
            midlet.display.setCurrent(cameraForm);
        } catch (Exception err) {
            if (mPlayer != null) {
                mPlayer.close();
            }
        }

    }

    /**
     * Takes a snapshot in the default encoding and keeps its bytes in raw. It shows the snapshot
     * at position 1, deleting an earlier one first, so the form holds at most the video and one
     * image. Exceptions are swallowed.
     */
    public void capture() {
        try {
            raw = mVideoControl.getSnapshot(null);
            Image image = Image.createImage(raw, 0, raw.length);
            ImageItem imgItem =
                new ImageItem("Send Or Capture", image, 0, "Capture Image");
            if (cameraForm.size() > 1) {
                cameraForm.delete(1);
            }

            cameraForm.append(imgItem);

        } catch (Exception err) {

        }
    }

    /**
     * POSTs the snapshot bytes with the session cookie in the path, then parses the reply as a
     * chat document, which refreshes the messages and users. The output stream, input stream and
     * connection are closed in that order, and all errors are swallowed.
     */
    void sendImage(byte[] raw) {

        String url =
            "http://geochat.example/servlet/loadImage;jsessionid=" +
            midlet.cookie;
        HttpConnection hc = null;
        OutputStream os = null;
        InputStream is = null;

        try {
            hc = (HttpConnection) Connector.open(url);
            // set request method
            hc.setRequestMethod(HttpConnection.POST);
            // write the post data
            os = hc.openOutputStream();
            os.write(raw);

            is = hc.openInputStream();
            // read response from server
            QDParser.parse(midlet.mearthChat, is);
        } catch (Exception err) {

        } finally {
            try {
                if (os != null) {
                    os.close();
                }
                if (is != null) {
                    is.close();
                }
                if (hc != null) {
                    hc.close();
                }
            } catch (Exception err) {
            }
        }


    }

    Image getImage(String url) throws IOException {
        HttpConnection connection = null;
        InputStream is = null;
        ByteArrayOutputStream baos = null;
        Image img = null;
        try {
            connection = (HttpConnection) Connector.open(url);
            connection.setRequestMethod(HttpConnection.GET);
            // Asking for the response code sends the request before the body stream is opened.
            connection.getResponseCode();

            is = connection.openDataInputStream();

            int ch;
            baos = new ByteArrayOutputStream();
            // Copies the body one byte at a time until read returns -1, then decodes the collected
            // bytes. Exceptions propagate to the caller once the finally block has closed the
            // stream and the connection.
            while ((ch = is.read()) != -1) {
                baos.write(ch);
            }
            byte[] raw = baos.toByteArray();
            baos.close();
            img = Image.createImage(raw, 0, raw.length);
        } finally {
            if (is != null) {
                is.close();
            }
            if (connection != null) {
                connection.close();
            }
        }
        return img;
    }


    /**
     * Each command is tested in its own if. Only a matching branch runs, and list selection also
     * checks which displayable sent it.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (displayable == lstUsers) {
            if (command == lstUsers.SELECT_COMMAND) {
                UserState us =
                        (UserState)vectorUs.elementAt(lstUsers.getSelectedIndex());
                // Only users whose flag text is exactly "true" have an image to fetch; the server
                // looks it up by their session id, passed as ssid.
                if (us.flagImage.equals("true")) {

                    final String url =
                        "http://geochat.example/servlet/sendImage;jsessionid=" +
                        midlet.cookie + "?" + "ssid=" + us.sessionId;

                    // Downloads off the event thread. The image replaces any earlier one at
                    // position 2 of formChat, which is then shown. The title reads the list
                    // selection when the thread runs, not when it was created.
                    Thread image = new Thread() {
                            public void run() {
                                try {

                                    Image img = getImage(url);
                                    ImageItem imgItem =
                                        new ImageItem("From " +
                                                      lstUsers.getString(lstUsers.getSelectedIndex()),
                                                      img, 0, "Image");

                                    if (formChat.size() > 2) {
                                        formChat.delete(2);
                                    }

                                    formChat.append(imgItem);
                                    midlet.display.setCurrent(formChat);

                                } catch (Exception err) {
                                }
                            }
                        };
                    image.start();
                }
            }
        }

        if (command == cmdList) {
            midlet.display.setCurrent(lstUsers);
        }

        if (command == cmdListBack) {
            midlet.display.setCurrent(formChat);
        }
        if (command == cmdSendCapture) {

            // A size above 1 means a snapshot sits at position 1. After the upload the last item,
            // the snapshot, is deleted, so another Send needs a new capture.
            if (cameraForm.size() > 1) {
                Thread transfer = new Thread() {
                        public void run() {

                            sendImage(raw);

                            cameraForm.delete(cameraForm.size() - 1);

                        }
                    };
                transfer.start();
            }
        }

        // Releases the camera and deletes every item, the video included, so the next showCamera
        // starts from an empty form.
        if (command == cmdBackCamera) {
            mPlayer.close();
            mPlayer = null;
            mVideoControl = null;
            while (cameraForm.size() != 0) {
                cameraForm.delete(cameraForm.size() - 1);
            }
            midlet.display.setCurrent(formChat);
        }

        if (command == cmdCapture) {

            // The snapshot is taken on its own thread rather than inside the command callback.
            Thread initCapture = new Thread() {
                    public void run() {
                        capture();
                    }
                };
            initCapture.start();
        }

        if (command == cmdCamera) {
            // The camera opens only when the platform reports at least one snapshot encoding;
            // otherwise the command does nothing.
            String encodings =
                System.getProperty("video.snapshot.encodings");
            if (encodings != null && encodings.length() > 0) {
                showCamera();
            }
        }

        if (command == cmdBack) {
            // Drops any received image before returning to the map, so it is not shown again.
            if (formChat.size() > 2) {
                formChat.delete(2);
            }

            midlet.display.setCurrent(midlet.mapcanvas);
        }

        if (command == send) {
            // The text is URL-encoded and prefixed with the nick name and '>', e.g. nick bob and
            // text "hi there" give message=bob>hi+there. Empty text sends message= alone, and that
            // reply is still parsed into the message log and user list.
            String wtext = tfMessage.getString().trim();
            wtext = mEarth_102.encode(wtext);
            String url =
                "http://geochat.example/servlet/ChatServlet;jsessionid=" +
                midlet.cookie + "?" + "message=";
            final String str;
            if (wtext.length() == 0) {
                str = url;
            } else {
                wtext = ">" + wtext;
                str = url + strNickName + wtext;
            }

            // The field is cleared before the request thread starts, so the user can type while it
            // runs.
            tfMessage.delete(0, tfMessage.size());
            Thread t = new Thread() {
                    public void run() {
                        HttpConnection hc = null;
                        InputStream is = null;
                        try {
                            hc = (HttpConnection) Connector.open(str);
                            is = hc.openInputStream();
                            QDParser.parse(midlet.mearthChat, is);
                        } catch (Exception err) {
                        } finally {
                            try {
                                if (is != null) {
                                    is.close();
                                }
                                if (hc != null) {
                                    hc.close();
                                }
                            } catch (Exception err) {
                            }
                        }
                    }
                };
            t.start();
        }
        if (command == cmdOk) {
            strNickName = nickName.getString().trim();
            strNickName = mEarth_102.encode(strNickName);
            // Login runs only for a non-empty nick. The request carries the map centre and zoom
            // level, e.g. cornerX 100 with w 240 gives x=220.
            if (strNickName.length() != 0) {
                Thread t = new Thread() {
                        public void run() {
                            int x =
                                midlet.mapcanvas.cornerX + midlet.mapcanvas.w / 2;
                            int y =
                                midlet.mapcanvas.cornerY + midlet.mapcanvas.h / 2;
                            String url =
                                "http://geochat.example/servlet/createChaterServlet;jsessionid=" +
                                midlet.cookie + "?" + "nickName=" +
                                strNickName +
                                "&" + "x=" + Integer.toString(x) + "&" + "y=" +
                                Integer.toString(y) + "&" + "zl=" +
                                Integer.toString(midlet.mapcanvas.zl);

                            HttpConnection hc = null;
                            InputStream is = null;
                            try {
                                hc = (HttpConnection) Connector.open(url);
                                is = hc.openInputStream();
                                QDParser.parse(midlet.mearthChat, is);
                            } catch (Exception err) {
                            } finally {
                                try {
                                    if (is != null) {
                                        is.close();
                                    }
                                    if (hc != null) {
                                        hc.close();
                                    }
                                } catch (Exception err) {
                                }
                            }
                        }
                    };
                t.start();
                midlet.mapcanvas.flagChat = true;
                // Ok is removed so login runs once. The form is rebuilt: with 2 items the nick
                // field goes, and with 3 both a received image and the nick field go. This leaves
                // the message field at position 1.
                formChat.removeCommand(cmdOk);
                if (formChat.size() == 2) {
                    formChat.delete(formChat.size() - 1);
            }
            if (formChat.size() == 3) {
            formChat.delete(formChat.size() - 1);
            formChat.delete(formChat.size() - 1);
        }
        formChat.addCommand(send);
        formChat.addCommand(cmdCamera);
        formChat.append(tfMessage);
            }
        }

    }

    /**
     * Multiplies fixed-point degrees by PI/180, e.g. 180 degrees gives PI.
     */
    long DegToRad(long deg) {
        return MathFP.mul(deg, MathFP.div(MathFP.PI, MathFP.toFP(180)));
    }

    /**
     * Returns offset plus radius times the longitude in radians, in MathFP fixed point; longitude
     * 0 gives offset.
     */
    long LonToX(long lon) {
        return MathFP.toFP(offset) +
               MathFP.mul(MathFP.toFP(radius), DegToRad(lon));
    }

    /**
     * Returns offset minus radius/2 times ln((1 + sin lat) / (1 - sin lat)). Latitude 0 makes the
     * ratio 1 and the log 0, giving offset, and the result falls as latitude rises. Input must
     * stay strictly between -90 and 90 degrees, where one side of the ratio reaches zero.
     */
    long LatToY(long lat) {
        long a = MathFP.toFP(offset) -
                 MathFP.mul(MathFP.div(MathFP.toFP(radius), MathFP.toFP(2)), MathFP.log(MathFP.div(MathFP.toFP(1) +
                MathFP.sin(DegToRad(lat)),
                MathFP.toFP(1) -
                MathFP.sin(DegToRad(lat)))));
        return a;
    }

    //XML PARSE//////////////////////////////////////////////////////////

    public void startDocument() {
        // Every reply replaces the previous state: message text, list entries and UserState
        // objects are all cleared, removing from the end.
        messages = "";
        while (lstUsers.size() > 0) {
            lstUsers.delete(lstUsers.size() - 1);
        }
        while (vectorUs.size() > 0) {
            vectorUs.removeElementAt(vectorUs.size() - 1);
        }
    }

    public void endDocument() {}

    public void startElement(String name, Hashtable atts) {
        if (name.equals("message")) {
            flagMessage = true;
        }
        if (name.equals("user")) {
            flagUser = true;
        }
        if (name.equals("name")) {
            flagName = true;
        }
        if (name.equals("sessionId")) {
            flagSessionId = true;
        }
        if (name.equals("flagImage")) {
            flagImage = true;
        }

    }

    public void endElement(String name) {
        // On the closing messages tag the log is trimmed, '+' is turned back into spaces and a
        // newline is put in front before display, e.g. "hi+all" shows as "hi all" on its own line.
        if (name.equals("messages")) {
            messages = messages.trim();
            messages = "\n" + messages.replace('+', ' ');
            strItemMessages.setText(messages);
        }
        if (name.equals("user")) {
            // Builds the user from the most recent name, flag and session id texts. The flag text
            // picks the list icon: foto for "true", none for "false".
            UserState us = new UserState(this.name, imageFlag, sessionId);
            vectorUs.addElement(us);
            if (imageFlag.equals("false")) {
                lstUsers.append(this.name, null);
            }
            if (imageFlag.equals("true")) {
                lstUsers.append(this.name, foto);
            }
            flagUser = false;
        }
    }

    /**
     * Message chunks are appended after trimming what has built up, so whitespace between
     * consecutive messages is dropped. User fields are trimmed and stored only while inside a user
     * element.
     */
    public void text(String str) {
        if (flagMessage) {
            messages = messages.trim();
            messages += str;
            flagMessage = false;
        }
        if (flagUser) {
            if (flagImage) {
                imageFlag = str.trim();
                flagImage = false;
            }
            if (flagName) {
                name = str.trim();
                flagName = false;
            }
            if (flagSessionId) {
                sessionId = str.trim();
                flagSessionId = false;
            }
        }
    }
}
