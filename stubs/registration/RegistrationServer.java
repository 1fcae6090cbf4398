/*
 * Stand-in for the registration server that RegisterActivity posts to, which can't be had here.
 * A small working server on the JDK's own HTTP server, listening on 127.0.0.1 at the port that it
 * is given (0 picks a free one). POST /api/registration takes a JSON object whose childName,
 * parentName, parentEmail and parentMobile are each present and not empty, else 400. A parentEmail
 * already registered gets 200 with {"error": "This email is already registered"}; otherwise the
 * registration is kept and the answer is 201 with {"id": N}, N counting up from 1. Another path
 * gets 404, another method 405.
 */
package registration;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationServer {
    private static final String PATH = "/api/registration";
    private static final String[] FIELDS = {"childName", "parentName", "parentEmail", "parentMobile"};

    private final HttpServer server;
    private final List<JSONObject> registrations = new ArrayList<>();
    private int requests = 0;

    public RegistrationServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address that the app's "serverURL" setting takes. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    /** How many requests have reached the server, whatever their answer. */
    public synchronized int requests() {
        return requests;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        JSONObject reply = new JSONObject();
        try (InputStream in = exchange.getRequestBody()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            synchronized (this) {
                requests++;
                if (!PATH.equals(exchange.getRequestURI().getPath())) {
                    status = 404;
                } else if (!"POST".equals(exchange.getRequestMethod())) {
                    status = 405;
                } else {
                    status = register(body, reply);
                }
            }
        } catch (JSONException e) {
            status = 400;
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private int register(String body, JSONObject reply) throws JSONException {
        JSONObject registration = new JSONObject(body);
        for (String field : FIELDS) {
            if (registration.optString(field).isEmpty()) {
                reply.put("error", field + " is missing");
                return 400;
            }
        }
        for (JSONObject earlier : registrations) {
            if (earlier.getString("parentEmail").equals(registration.getString("parentEmail"))) {
                reply.put("error", "This email is already registered");
                return 200;
            }
        }
        registrations.add(registration);
        reply.put("id", registrations.size());
        return 201;
    }
}
