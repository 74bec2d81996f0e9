/*
 * Drives the chat room's camera on the emulated phone once two users are in the room. The camera
 * opens only after snapshot encodings are set. Capture adds a second image item. Sending uploads
 * the snapshot so another session can fetch the same bytes, and Back empties the camera form.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.ImageItem;

import org.junit.Test;

import server.GeoServer;

public class CameraTest {

    @Test
    public void captureShowsTheSnapshotSendUploadsItAndBackClosesTheCamera() throws Exception {
        GeoServer server = Phone.server();
        mEarth_102 midlet = Phone.login(server);
        String other = ChatTest.signIn(server, "Bob");
        chat room = midlet.mearthChat;
        midlet.mapcanvas.commandAction(midlet.mapcanvas.cmdChat, midlet.mapcanvas);
        Phone.waitUntil(() -> room.lstUsers.size() == 1);
        room.nickName.setString("Cam");
        room.commandAction(room.cmdOk, chat.formChat);
        Phone.waitUntil(() -> room.lstUsers.size() == 2);

        // Without the video.snapshot.encodings property the first Camera command leaves the chat
        // form shown; after setting it, the second opens the camera form with a preview at item 0.
        room.commandAction(room.cmdCamera, chat.formChat);
        assertSame(chat.formChat, midlet.display.getCurrent());
        System.setProperty("video.snapshot.encodings", "encoding=png");
        room.commandAction(room.cmdCamera, chat.formChat);
        Phone.waitFor(midlet, room.cameraForm);
        assertNotNull(((ImageItem) room.cameraForm.get(0)).getImage());

        // Capture appends the snapshot as item 1, labelled for sending or capturing again.
        room.commandAction(room.cmdCapture, room.cameraForm);
        Phone.waitUntil(() -> room.cameraForm.size() == 2);
        ImageItem snapshot = (ImageItem) room.cameraForm.get(1);
        assertEquals("Send Or Capture", snapshot.getLabel());
        assertEquals(160, snapshot.getImage().getWidth());

        room.commandAction(room.cmdSendCapture, room.cameraForm);
        Phone.waitUntil(() -> room.cameraForm.size() == 1 && room.lstUsers.size() == 2);
        // The users list order is not fixed, so the row of the own nick is found before checking
        // that it now carries an image.
        int cam = room.lstUsers.getString(0).equals("Cam") ? 0 : 1;
        assertNotNull(room.lstUsers.getImage(cam));
        // The other session asks for the image of the session in midlet.cookie, and the bytes must
        // equal those held in room.raw.
        InputStream photo = ChatTest.request("/servlet/sendImage;jsessionid=" + other + "?ssid=" + midlet.cookie, null);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int b; (b = photo.read()) != -1;) {
            bytes.write(b);
        }
        assertArrayEquals(room.raw, bytes.toByteArray());

        // Back returns to the chat form and leaves the camera form with no items.
        room.commandAction(room.cmdBackCamera, room.cameraForm);
        Phone.waitFor(midlet, chat.formChat);
        assertEquals(0, room.cameraForm.size());
    }
}
