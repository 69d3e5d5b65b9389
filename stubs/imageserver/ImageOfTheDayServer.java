/*
 * STAND-IN: a small working replacement for the image-of-the-day server (https://www.bing.com)
 * that BaseLauncherActivity.downloadDailyWallpaper calls and these machines cannot reach. It
 * answers the two requests that code makes, on 127.0.0.1:
 *   GET /HPImageArchive.aspx?format=js&idx=I&n=N  ->  {"images":[{"startdate":..,"url":..},..]},
 *       one entry per day from I days ago back N days, each url host-relative;
 *   GET /th?id=yyyyMMdd.png  ->  a PNG it draws for that day (a sky whose colours follow the date).
 * Start it with main (optional port, default 8080) or from a test, and point the launcher's
 * setting PreferenceKeys.DAILY_WALLPAPER_HOST_KEY (settings_prefs) at host().
 */
package imageserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class ImageOfTheDayServer {

    private static final DateTimeFormatter DAY = DateTimeFormatter.BASIC_ISO_DATE;
    private final HttpServer server;

    public ImageOfTheDayServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/HPImageArchive.aspx", this::archive);
        server.createContext("/th", this::image);
        server.start();
    }

    /** The value for the launcher's host setting. */
    public String host() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void archive(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        // Only format=js is answered here; the real archive also offers an XML format.
        if (!"js".equals(query.get("format"))) {
            send(exchange, 400, "text/plain", "format=js only".getBytes(StandardCharsets.UTF_8));
            return;
        }
        int idx = Integer.parseInt(query.getOrDefault("idx", "0"));
        int n = Integer.parseInt(query.getOrDefault("n", "1"));
        StringBuilder json = new StringBuilder("{\"images\":[");
        for (int i = 0; i < n; i++) {
            String day = LocalDate.now().minusDays(idx + i).format(DAY);
            json.append(i == 0 ? "" : ",").append("{\"startdate\":\"").append(day)
                    .append("\",\"url\":\"/th?id=").append(day).append(".png\"}");
        }
        json.append("]}");
        send(exchange, 200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void image(HttpExchange exchange) throws IOException {
        String id = query(exchange).getOrDefault("id", "");
        LocalDate day;
        try {
            day = LocalDate.parse(id.replace(".png", ""), DAY);
        } catch (DateTimeParseException e) {
            send(exchange, 404, "text/plain", "no image".getBytes(StandardCharsets.UTF_8));
            return;
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The image is drawn for the date instead of served from stored photographs.
        ImageIO.write(draw(day), "png", png);
        send(exchange, 200, "image/png", png.toByteArray());
    }

    /** A sky from a light to a deep shade of the day's hue, over dark ground with a pale sun. */
    static BufferedImage draw(LocalDate day) {
        int width = 800, height = 480;
        float hue = (day.getDayOfYear() * 37 % 360) / 360f;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setPaint(new GradientPaint(0, 0, Color.getHSBColor(hue, 0.35f, 1f),
                0, height * 0.7f, Color.getHSBColor(hue, 0.9f, 0.7f)));
        g.fillRect(0, 0, width, height);
        g.setColor(new Color(255, 244, 214));
        g.fillOval(width * 3 / 5, height / 6, height / 5, height / 5);
        g.setColor(Color.getHSBColor((hue + 0.3f) % 1f, 0.6f, 0.25f));
        g.fillRect(0, height * 4 / 5, width, height / 5);
        g.dispose();
        return image;
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        ImageOfTheDayServer server = new ImageOfTheDayServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Image-of-the-day stand-in at " + server.host());
    }
}
