/*
 * Stand-in for the program's own web server (geochat.example and mapservice.example are one server).
 * It reads the requests itself, since the chat's URLs carry a raw '>', and answers what the MIDlet reads:
 * sign-in (a sign-in stand-in that accepts the account IDs given on its command line) and map images
 * (a renderer stand-in that draws the meridians and parallels through the view at their true pixels) and
 * found places (a geocoder stand-in over the list in places.txt), and the chat room with its users and photos.
 * Start: java server.GeoServer PORT [ACCOUNT_ID...] in the project's folder; the MIDlet reaches it as its HTTP proxy.
 */
package server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

public class GeoServer {
    /** The grid steps in degrees, widest first. */
    static final double[] STEPS = {30, 10, 5, 1, 0.5, 0.1, 0.05, 0.01, 0.005, 0.001};

    public final Set<String> accounts = new HashSet<String>();
    /** The signed-in sessions by id, in the order that they signed in. */
    final Map<String, Chater> sessions = new LinkedHashMap<String, Chater>();
    final List<String> messages = new ArrayList<String>();
    final SecureRandom random = new SecureRandom();
    /** Lines of name;latitude;longitude;address. */
    final List<String> places;

    public GeoServer(String... accountIds) throws IOException {
        accounts.addAll(Arrays.asList(accountIds));
        places = Files.readAllLines(new File("stubs/server/places.txt").toPath());
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        new GeoServer(Arrays.copyOfRange(args, 1, args.length)).serve(new ServerSocket(port));
    }

    /** Answers every connection on its own thread, until the socket is closed. */
    public void serve(final ServerSocket server) {
        new Thread() {
            public void run() {
                try {
                    while (true) {
                        final Socket socket = server.accept();
                        new Thread() {
                            public void run() {
                                answer(socket);
                            }
                        }.start();
                    }
                } catch (IOException closed) {
                }
            }
        }.start();
    }

    void answer(Socket socket) {
        try {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            String[] requestLine = readLine(in).split(" ");
            int length = 0;
            for (String header; (header = readLine(in)).length() > 0;) {
                if (header.toLowerCase().startsWith("content-length:")) {
                    length = Integer.parseInt(header.substring(15).trim());
                }
            }
            byte[] body = new byte[length];
            new DataInputStream(in).readFully(body);

            String url = requestLine[1].replaceFirst("^http://[^/]*", "");
            int q = url.indexOf('?');
            String path = q < 0 ? url : url.substring(0, q);
            Map<String, String> query = parseQuery(q < 0 ? "" : url.substring(q + 1));
            int semicolon = path.indexOf(";jsessionid=");
            String session = semicolon < 0 ? null : path.substring(semicolon + 12);
            String servlet = semicolon < 0 ? path : path.substring(0, semicolon);

            Map<String, String> headers = new LinkedHashMap<String, String>();
            byte[] answer = handle(servlet, session, query, body, headers);
            OutputStream out = socket.getOutputStream();
            StringBuilder head = new StringBuilder(answer == null ? "HTTP/1.1 404 Not Found\r\n" : "HTTP/1.1 200 OK\r\n");
            answer = answer == null ? new byte[0] : answer;
            headers.put("Content-Length", Integer.toString(answer.length));
            headers.put("Connection", "close");
            for (Map.Entry<String, String> h : headers.entrySet()) {
                head.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
            }
            out.write(head.append("\r\n").toString().getBytes("ISO-8859-1"));
            out.write(answer);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    /** The answer's body, its headers put into headers; null for a request that it doesn't serve. */
    synchronized byte[] handle(String servlet, String session, Map<String, String> query, byte[] body, Map<String, String> headers)
            throws IOException {
        if (servlet.equals("/servlet/mEarth") && "i".equals(query.get("type"))) {
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><ResultSet>");
            for (String place : places) {
                String[] field = place.split(";");
                if (field[0].equalsIgnoreCase(query.get("name").trim())) {
                    xml.append("<Result><Latitude>").append(field[1]).append("</Latitude><Longitude>").append(field[2])
                            .append("</Longitude><Address>").append(escape(field[3])).append("</Address></Result>");
                }
            }
            return xml(headers, xml.append("</ResultSet>"));
        }
        if (servlet.equals("/servlet/mEarth") && query.containsKey("imei")) {
            if (!accounts.contains(query.get("imei"))) {
                headers.put("login", "false");
                return new byte[0];
            }
            String id = String.format("%032x", new BigInteger(128, random));
            sessions.put(id, new Chater());
            headers.put("login", "true");
            for (int i = 0; i < 4; i++) {
                headers.put("s" + (i + 1), id.substring(8 * i, 8 * i + 8));
            }
            return map(query, headers);
        }
        Chater chater = sessions.get(session);
        if (chater == null) {
            return null;
        }
        if (servlet.equals("/servlet/mEarth")) {
            return map(query, headers);
        }
        if (servlet.equals("/servlet/sendImage")) {
            Chater other = sessions.get(query.get("ssid"));
            headers.put("Content-Type", "image/png");
            return other == null ? null : other.photo;
        }
        if (servlet.equals("/servlet/ChatServlet")) {
            String message = query.get("message");
            if (message != null && message.length() > 0) {
                messages.add(message);
            }
        } else if (servlet.equals("/servlet/createChaterServlet")) {
            chater.name = query.get("nickName");
        } else if (servlet.equals("/servlet/loadImage")) {
            chater.photo = body;
        } else if (!servlet.equals("/servlet/refreshChaterServlet")) {
            return null;
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><room><messages>");
        for (String message : messages) {
            xml.append("<message>\n").append(escape(message)).append("</message>");
        }
        xml.append("</messages>");
        for (Map.Entry<String, Chater> user : sessions.entrySet()) {
            if (user.getValue().name != null) {
                xml.append("<user><name>").append(escape(user.getValue().name)).append("</name><sessionId>")
                        .append(user.getKey()).append("</sessionId><flagImage>").append(user.getValue().photo != null)
                        .append("</flagImage></user>");
            }
        }
        return xml(headers, xml.append("</room>"));
    }

    /** A session: its nick name once it joined the room, its photo once it sent one. */
    static class Chater {
        String name;
        byte[] photo;
    }

    /** A map image of width by height centred on pixel (lon, lat) at level zl: the grid lines through it. */
    static byte[] map(Map<String, String> query, Map<String, String> headers) throws IOException {
        int width = Integer.parseInt(query.get("width"));
        int height = Integer.parseInt(query.get("height"));
        int zl = Integer.parseInt(query.get("zl"));
        int cornerX = Integer.parseInt(query.get("lon")) - width / 2;
        int cornerY = Integer.parseInt(query.get("lat")) - height / 2;
        headers.put("cornerX", Integer.toString(cornerX));
        headers.put("cornerY", Integer.toString(cornerY));

        boolean aerial = "a".equals(query.get("type"));
        double world = 1 << (25 - zl);
        double step = STEPS[0];
        for (int i = 0; i < STEPS.length && world / 360 * STEPS[i] > 40; i++) {
            step = STEPS[i];
        }
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(aerial ? new Color(40, 70, 40) : new Color(240, 235, 220));
        g.fillRect(0, 0, width, height);
        for (int k = (int) Math.floor(-180 / step); k * step <= 180; k++) {
            double degrees = k * step;
            g.setColor(lineColor(aerial, degrees));
            int x = (int) Math.round(world / 2 + world * degrees / 360) - cornerX;
            g.drawLine(x, 0, x, height);
            if (Math.abs(degrees) < 85.06) {
                double sin = Math.sin(Math.toRadians(degrees));
                int y = (int) Math.round(world / 2 - world / (4 * Math.PI) * Math.log((1 + sin) / (1 - sin))) - cornerY;
                g.drawLine(0, y, width, y);
            }
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        headers.put("Content-Type", "image/png");
        return png.toByteArray();
    }

    static Color lineColor(boolean aerial, double degrees) {
        if (degrees == 0) {
            return Color.RED;
        }
        return aerial ? new Color(230, 220, 90) : new Color(90, 130, 200);
    }

    static byte[] xml(Map<String, String> headers, StringBuilder xml) throws IOException {
        headers.put("Content-Type", "text/xml; charset=UTF-8");
        return xml.toString().getBytes("UTF-8");
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static Map<String, String> parseQuery(String query) throws IOException {
        Map<String, String> values = new HashMap<String, String>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return values;
    }

    static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c; (c = in.read()) != -1 && c != '\n';) {
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }
}
