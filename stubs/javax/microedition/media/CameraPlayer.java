/*
 * Device stand-in for the phone camera: a player that is its own VideoControl. Its viewfinder and its
 * snapshots are generated pictures of a clock at the time they are taken, as PNG.
 */
package javax.microedition.media;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.TimeZone;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.media.control.VideoControl;

import org.microemu.midp.media.BasicPlayer;

/**
 * Stands in for the MMAPI camera player: unlike a real camera, its viewfinder is a still clock
 * picture drawn when initDisplayMode is called, not live video.
 */
class CameraPlayer extends BasicPlayer implements VideoControl {
    static final int WIDTH = 160, HEIGHT = 120;

    Image picture;
    ImageItem viewfinder;

    public void close() {
        setState(CLOSED);
    }

    public String getContentType() {
        return "image/png";
    }

    public Control getControl(String type) {
        return type.endsWith("VideoControl") ? this : null;
    }

    public Control[] getControls() {
        return new Control[] {this};
    }

    public Object initDisplayMode(int mode, Object arg) {
        byte[] png = picture();
        picture = Image.createImage(png, 0, png.length);
        viewfinder = new ImageItem(null, null, ImageItem.LAYOUT_CENTER, "Camera");
        return viewfinder;
    }

    public void setVisible(boolean visible) {
        viewfinder.setImage(visible ? picture : null);
    }

    /**
     * imageType is ignored, and every call returns a newly drawn PNG; in MMAPI this string chooses
     * the encoding, and an unsupported one raises MediaException.
     */
    public byte[] getSnapshot(String imageType) throws MediaException {
        return picture();
    }

    /** A clock face with its hands at the time of the call, as PNG. */
    static byte[] picture() {
        BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(30, 60, 110));
        g.fillRect(0, 0, WIDTH, HEIGHT);
        int r = HEIGHT / 2 - 8, cx = WIDTH / 2, cy = HEIGHT / 2;
        g.setColor(Color.WHITE);
        g.fillOval(cx - r, cy - r, 2 * r, 2 * r);
        long utc = System.currentTimeMillis();
        long now = utc + TimeZone.getDefault().getOffset(utc);
        double seconds = (now % 60000) / 1000.0, minutes = (now % 3600000) / 60000.0, hours = (now % 43200000) / 3600000.0;
        hand(g, cx, cy, r * 0.5, hours / 12, 4, Color.BLACK);
        hand(g, cx, cy, r * 0.8, minutes / 60, 3, Color.BLACK);
        hand(g, cx, cy, r * 0.9, seconds / 60, 1, Color.RED);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return png.toByteArray();
    }

    static void hand(Graphics2D g, int cx, int cy, double length, double turn, int width, Color colour) {
        g.setColor(colour);
        g.setStroke(new BasicStroke(width));
        g.drawLine(cx, cy, cx + (int) Math.round(length * Math.sin(2 * Math.PI * turn)),
                cy - (int) Math.round(length * Math.cos(2 * Math.PI * turn)));
    }
}
