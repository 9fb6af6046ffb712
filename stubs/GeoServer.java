// Stand-in for the geo sync server, which is not in this repository: it keeps each record that
// GeoSyncManager posts (answering 201), prints it, and lists what it holds as a JSON array on GET.
// By hand: `java stubs/GeoServer.java [port] [path]`, by default 8765 and /geo as geo_sync_url.
package com.dalnetro.tamaandroid.stubs;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GeoServer {
    public static HttpServer start(int port, String path) throws IOException {
        List<String> records = new CopyOnWriteArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext(path, exchange -> {
            byte[] body = new byte[0];
            int status = 201;
            if (exchange.getRequestMethod().equals("POST")) {
                String record = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                records.add(record);
                System.out.println(record);
            } else {
                body = ("[" + String.join(",", records) + "]").getBytes(StandardCharsets.UTF_8);
                status = 200;
            }
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        String path = args.length > 1 ? args[1] : "/geo";
        start(port, path);
        System.out.println("GeoServer on http://localhost:" + port + path);
    }
}
