package otaserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Small working replacement for the drum firmware server, which can't be had here; not part of
 * the plugin. It serves a folder that holds one folder per app id with firmware files named by
 * their version, e.g. firmware/happydrum/7.bin:
 * GET /api/v2/ota/{appId} answers OTAUpdate's OTAInfo JSON for the newest file of that app, and
 * GET /firmware/{appId}/{file} serves the file. The plugin's http://ota.example/... reaches it when
 * the JVM settings http.proxyHost/http.proxyPort point at it.
 * Start: java stubs/server/otaserver/OtaServer.java PORT FOLDER
 */
public class OtaServer {
    private static final String INFO_PATH = "/api/v2/ota/";
    private static final String FIRMWARE_PATH = "/firmware/";

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("OTA server on 127.0.0.1:" + server.getAddress().getPort() + ", firmware from " + args[1]);
    }

    public static HttpServer start(int port, final File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(INFO_PATH, exchange -> info(exchange, folder));
        server.createContext(FIRMWARE_PATH, exchange -> firmware(exchange, folder));
        server.start();
        return server;
    }

    /**
     * The highest version among the app's files, or -1 when it has none.
     */
    static int newestVersion(File appFolder) {
        int newest = -1;
        String[] names = appFolder.list();
        if (names != null) {
            for (String name : names) {
                try {
                    newest = Math.max(newest, Integer.parseInt(name.substring(0, name.lastIndexOf('.'))));
                } catch (RuntimeException e) {
                    // not a firmware file
                }
            }
        }
        return newest;
    }

    private static void info(HttpExchange exchange, File folder) throws IOException {
        String appId = exchange.getRequestURI().getPath().substring(INFO_PATH.length());
        int version = newestVersion(new File(folder, appId));
        String json;
        if (version < 0) {
            json = "{\"code\":1,\"description\":\"no firmware for " + appId + "\"}";
        } else {
            String link = "http://" + exchange.getRequestHeaders().getFirst("Host") + FIRMWARE_PATH + appId + "/" + version + ".bin";
            json = "{\"code\":0,\"otaVersion\":\"" + version + "\",\"otaDownloadLink\":\"" + link
                    + "\",\"description\":\"firmware " + version + "\"}";
        }
        send(exchange, 200, json.getBytes(StandardCharsets.UTF_8));
    }

    private static void firmware(HttpExchange exchange, File folder) throws IOException {
        File file = new File(folder, exchange.getRequestURI().getPath().substring(FIRMWARE_PATH.length()));
        if (file.isFile()) {
            send(exchange, 200, Files.readAllBytes(file.toPath()));
        } else {
            send(exchange, 404, new byte[0]);
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
