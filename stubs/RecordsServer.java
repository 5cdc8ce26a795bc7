/*
 * Stand-in for the studio's records server, which is not part of this project. A small HTTP
 * server for this machine: it answers a GET whose path ends in /getrecords.php with the records
 * of a data file, one "flag|name|code|score" a line, each sent ended by '=' as the game's hall of
 * fame reads them. The game reaches it through the JVM's HTTP proxy settings
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), so the address in the game stays as it is.
 *
 * Run: java stubs/RecordsServer.java [port] [data file]   (defaults: 8780, stubs/records.txt)
 */
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class RecordsServer {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8780;
        String data = args.length > 1 ? args[1] : "stubs/records.txt";
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            byte[] body = new byte[0];
            int status = 404;
            if ("GET".equals(exchange.getRequestMethod()) && exchange.getRequestURI().getPath().endsWith("/getrecords.php")) {
                StringBuilder records = new StringBuilder();
                for (String line : Files.readAllLines(Paths.get(data), StandardCharsets.ISO_8859_1)) {
                    if (!line.isEmpty()) {
                        records.append(line).append('=');
                    }
                }
                body = records.toString().getBytes(StandardCharsets.ISO_8859_1);
                status = 200;
            }
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("records server on 127.0.0.1:" + port + ", records from " + data);
    }
}
