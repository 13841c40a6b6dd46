/*
 * Stand-in for the game's score server, not the real one: an HTTP server on the loopback address,
 * its port from the command line (java ScoreServer <port>). For each form-encoded POST it prints
 * one line with id, score and data, and answers 200 with the id and score it took.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class ScoreServer implements HttpHandler {

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", new ScoreServer());
        server.start();
        System.out.println("Score server listening on port " + args[0]);
    }

    public void handle(HttpExchange exchange) throws IOException {
        String body = new BufferedReader(new InputStreamReader(exchange.getRequestBody(), "UTF-8")).readLine();
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : String.valueOf(body).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        System.out.println("Score received: id=" + form.get("id") + " score=" + form.get("score") + " data=" + form.get("data"));
        byte[] answer = ("Score " + form.get("score") + " saved for id " + form.get("id")).getBytes("UTF-8");
        exchange.sendResponseHeaders(200, answer.length);
        OutputStream os = exchange.getResponseBody();
        os.write(answer);
        os.close();
    }
}
