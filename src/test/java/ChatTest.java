/*
 * Tests the chat room of a logged-in MIDlet against a server where a second nick has joined and
 * uploaded a 20 by 10 PNG. The shared midlet and room are set up once in login. The tests then
 * enter a nick, send messages, reopen the room and pick the second nick from the users list.
 * Helpers send raw requests for other users, find a nick in the users list and reopen the chat
 * until the server's answer has been read.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

import server.GeoServer;

public class ChatTest {
    static mEarth_102 midlet;
    static chat room;

    @BeforeClass
    public static void login() throws Exception {
        GeoServer server = Phone.server();
        midlet = Phone.login(server);
        room = midlet.mearthChat;
        String bob = signIn(server, "Bob");
        // The uploaded PNG is posted as the second nick's image, so later only that nick's row
        // shows a photo and its width can be checked.
        BufferedImage photo = new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(photo, "png", png);
        request("/servlet/loadImage;jsessionid=" + bob, png.toByteArray()).close();
    }

    /** Another user signs in to the stand-in and joins the room: that user's session id. */
    static String signIn(GeoServer server, String nick) throws Exception {
        // Adding the nick to the accounts registers it, since the query passes the nick itself as
        // imei.
        server.accounts.add(nick);
        HttpURLConnection c = (HttpURLConnection) new URL("http://geochat.example/servlet/mEarth?type=r"
                + "&width=8&height=8&zl=12&lat=2817&lon=4149&imei=" + nick).openConnection();
        // The session id comes back split over the headers s1 to s4 and is rebuilt by joining them
        // in that order.
        String session = c.getHeaderField("s1") + c.getHeaderField("s2") + c.getHeaderField("s3") + c.getHeaderField("s4");
        c.disconnect();
        // Joining the room with that session at x=1, y=1 and level 12 lists the nick in the room.
        request("/servlet/createChaterServlet;jsessionid=" + session + "?nickName=" + nick + "&x=1&y=1&zl=12", null).close();
        return session;
    }

    /** The answer of the stand-in to a GET, or to a POST of body. */
    static InputStream request(String path, byte[] body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://geochat.example" + path).openConnection();
        // With a body the request becomes a POST of that body, otherwise it stays a GET; the
        // caller closes the returned stream.
        if (body != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(body);
        }
        return c.getInputStream();
    }

    /** Where the users list shows that name, or -1. */
    static int user(String name) {
        for (int i = 0; i < room.lstUsers.size(); i++) {
            if (room.lstUsers.getString(i).equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /** Chat from the map, waiting until the room is read. */
    static void openChat() throws Exception {
        // Setting the messages to '?' first lets the wait tell a fresh answer from old text: the
        // room counts as read once the text changed and the second nick is listed.
        room.strItemMessages.setText("?");
        midlet.mapcanvas.commandAction(midlet.mapcanvas.cmdChat, midlet.mapcanvas);
        Phone.waitFor(midlet, chat.formChat);
        Phone.waitUntil(() -> !messages().equals("?") && user("Bob") >= 0);
    }

    static String messages() {
        return room.strItemMessages.getText();
    }

    @Test
    public void aNickJoinsTheRoomSendsMessagesAndChatRefreshes() throws Exception {
        openChat();
        // Only the second nick is listed before this one joins.
        assertEquals(1, room.lstUsers.size());

        // A blank nick is refused: the form keeps Ok and the nick field at item 1.
        room.nickName.setString("  ");
        room.commandAction(room.cmdOk, chat.formChat);
        assertEquals(new HashSet(Arrays.asList("Ok", "Back", "Users")), new HashSet(Phone.labels(chat.formChat)));
        assertSame(room.nickName, chat.formChat.get(1));

        // A real nick swaps the commands for Send Message and Camera and puts the message field at
        // item 1.
        room.nickName.setString("Ann Lee");
        room.commandAction(room.cmdOk, chat.formChat);
        assertEquals(new HashSet(Arrays.asList("Back", "Users", "Send Message", "Camera")), new HashSet(Phone.labels(chat.formChat)));
        assertSame(room.tfMessage, chat.formChat.get(1));
        Phone.waitUntil(() -> room.lstUsers.size() == 2);

        room.tfMessage.setString("hello world");
        room.commandAction(room.send, chat.formChat);
        // Each sent line is shown as a newline, the nick, '>' and the text, appended to what was
        // already shown.
        Phone.waitUntil(() -> messages().equals("\nAnn Lee>hello world") && room.lstUsers.size() == 2);
        room.tfMessage.setString("and again");
        room.commandAction(room.send, chat.formChat);
        Phone.waitUntil(() -> messages().equals("\nAnn Lee>hello world\nAnn Lee>and again") && room.lstUsers.size() == 2);

        // An ampersand, a hash and a non-ASCII letter must come back unchanged after the round
        // trip through the server.
        room.tfMessage.setString("fish & chips #1, \u00fcber");
        room.commandAction(room.send, chat.formChat);
        Phone.waitUntil(() -> messages().endsWith("\nAnn Lee>and again\nAnn Lee>fish & chips #1, \u00fcber"));

        // After Back to the map and reopening, the room still shows the last message and lists the
        // nick.
        room.commandAction(room.cmdBack, chat.formChat);
        Phone.waitFor(midlet, midlet.mapcanvas);
        openChat();
        assertTrue(messages().endsWith("Ann Lee>fish & chips #1, \u00fcber"));
        assertTrue(user("Ann Lee") >= 0);
    }

    @Test
    public void usersShowsWhoSentAPhotoAndPickingOneShowsIt() throws Exception {
        openChat();
        room.commandAction(room.cmdList, chat.formChat);
        Phone.waitFor(midlet, room.lstUsers);
        int bob = user("Bob");
        // Only the nick that uploaded a photo in login has an image in the list.
        for (int i = 0; i < room.lstUsers.size(); i++) {
            assertEquals(i == bob, room.lstUsers.getImage(i) != null);
        }

        // Picking that nick adds a photo item at the end of the chat form, labelled with the nick
        // and 20 pixels wide like the uploaded PNG.
        room.lstUsers.setSelectedIndex(bob, true);
        room.commandAction(List.SELECT_COMMAND, room.lstUsers);
        Phone.waitFor(midlet, chat.formChat);
        ImageItem photo = (ImageItem) chat.formChat.get(chat.formChat.size() - 1);
        assertEquals("From Bob", photo.getLabel());
        assertEquals(20, photo.getImage().getWidth());
    }
}
