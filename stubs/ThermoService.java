// Stand-in for the thermometer web service (https://thermo-service.example/service.php), which can't be had here.
// It answers the widget's loadLastData request, GET or POST, from a data file that it reads at each request:
// one thermometer a line, "ID PASSWORD TEMPERATURE [HUMIDITY]".
// It serves HTTPS with the key in javax.net.ssl.keyStore; README.md tells how to start it.
package stubs;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;

public class ThermoService {

    public static void main(String[] args) throws Exception {
        HttpServer server = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("Thermometer service stand-in on port " + server.getAddress().getPort() + ", data " + args[1]);
    }

    public static HttpServer start(int port, Path data) throws Exception {
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/service.php", exchange -> {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : (raw == null ? "" : raw).split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            if (!"connectTSOnBattery".equals(query.get("runpagephp")) || !query.containsKey("loadLastData")) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            String answer = "{\"status\":0}";
            for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
                String[] t = line.trim().split("\\s+");
                if (t.length < 3 || !t[0].equals(query.get("ssid"))) continue;
                answer = !t[1].equals(query.get("temppass")) ? "{\"status\":1}"
                        : "{\"temp\":\"" + t[2] + "\"," + (t.length > 3 ? "\"humi\":\"" + t[3] + "\"," : "") + "\"status\":2}";
            }
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }
}
