// Stand-in for the ad server at 203.0.113.10 that BannerHelper/BannerLoader ask: GET /json.php?type=..&size=WxH
// answers {url, image}, and the image path answers a blank placeholder PNG of that size. It listens on this
// machine only; the app is pointed at it by the system property radiocent.banner.url (see URLHolder).
package ru.symedor.radiocent.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class BannerServer {

    private static final Pattern SIZE = Pattern.compile("(\\d+)x(\\d+)");

    // starts the server on the given port (0: a free one) and returns its base URL, e.g. http://127.0.0.1:8080
    public static String start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        final String baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/json.php", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String query = exchange.getRequestURI().getQuery();
                Matcher size = SIZE.matcher(query == null ? "" : query);
                if (!size.find()) {
                    send(exchange, 400, "text/plain", "no size".getBytes("UTF-8"));
                    return;
                }
                String json = "{\"url\": \"" + baseUrl + "/ad/" + size.group() + "\", \"image\": \"/images/" + size.group() + ".png\"}";
                send(exchange, 200, "application/json", json.getBytes("UTF-8"));
            }
        });
        server.createContext("/images/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Matcher size = SIZE.matcher(exchange.getRequestURI().getPath());
                if (!size.find()) {
                    send(exchange, 404, "text/plain", "no such image".getBytes("UTF-8"));
                    return;
                }
                BufferedImage image = new BufferedImage(Integer.parseInt(size.group(1)), Integer.parseInt(size.group(2)), BufferedImage.TYPE_INT_RGB);
                Graphics graphics = image.getGraphics();
                graphics.setColor(Color.LIGHT_GRAY);
                graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
                graphics.dispose();
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(image, "png", png);
                send(exchange, 200, "image/png", png.toByteArray());
            }
        });
        server.createContext("/ad/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                send(exchange, 200, "text/plain", "Placeholder ad".getBytes("UTF-8"));
            }
        });
        server.start();
        return baseUrl;
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    public static void main(String[] args) throws IOException {
        String baseUrl = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Banner server: run the app with -Dradiocent.banner.url=" + baseUrl);
    }
}
