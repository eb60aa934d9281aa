// Stand-in for a game's highscore server, for the tests and the example: keeps pushed entries in memory
// and answers pull and shadow requests from them, on a loopback port chosen when it starts.
package de.melnorix.games.android.highscore.server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class HighscoreServer {

    /**
     * how many kept entries a shadow request gets back
     */
    static final int SHADOW_SIZE = 5;

    /**
     * form fields of every pushed entry
     */
    public final List<Map<String, String>> entries = new CopyOnWriteArrayList<>();

    final HttpServer server;

    public HighscoreServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/push", exchange -> {
            entries.add(form(exchange));
            answer(exchange, "");
        });
        server.createContext("/pull", exchange -> {
            long since = Long.parseLong(exchange.getRequestURI().getQuery().replace("since=", ""));
            answer(exchange, json(entries.stream().filter(entry -> number(entry, "submitDate") > since)));
        });
        server.createContext("/shadow", exchange -> {
            long points = number(form(exchange), "points");
            answer(exchange, json(entries.stream()
                    .sorted(Comparator.comparingLong(entry -> Math.abs(number(entry, "points") - points)))
                    .limit(SHADOW_SIZE)));
        });
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
    }

    public void stop() {
        server.stop(0);
    }

    static long number(Map<String, String> entry, String field) {
        return Long.parseLong(entry.get(field));
    }

    static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        for (String field : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] pair = field.split("=", 2);
            form.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8), URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
        }
        return form;
    }

    static String json(Stream<Map<String, String>> entries) {
        return new Gson().toJson(entries.collect(Collectors.toList()));
    }

    static void answer(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
