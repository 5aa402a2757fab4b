// Stand-in for the classroom server's web side (stubs/): recordings over HTTP and the school page.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/** Serves the recordings of ClassroomServer.recordingsDir() and the school page, on 127.0.0.1 only. */
public class HttpService {
    private final ClassroomServer server;
    private final int requestedPort;
    private HttpServer http;

    public HttpService(ClassroomServer server, int port) {
        this.server = server;
        this.requestedPort = port;
    }

    public void start() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", requestedPort), 0);
        http.createContext("/recordings/", this::recording);
        http.createContext("/school.html", this::schoolPage);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void recording(HttpExchange ex) throws IOException {
        String name = new File(ex.getRequestURI().getPath()).getName();
        File file = new File(server.recordingsDir(), name);
        if (!file.isFile()) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, file.length());
        try (OutputStream body = ex.getResponseBody()) {
            Files.copy(file.toPath(), body);
        }
    }

    private void schoolPage(HttpExchange ex) throws IOException {
        StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
                + "<title>School network</title></head><body>\n<h1>Classes</h1>\n<ul>\n");
        for (Account a : server.accounts()) {
            for (Room r : server.rooms()) {
                html.append("<li><a href=\"elc8join://127.0.0.1/").append(server.port()).append('/').append(a.user)
                        .append('/').append(a.password).append('/').append(r.id).append("\">")
                        .append(r.name).append(" as ").append(a.fullName).append("</a></li>\n");
            }
        }
        html.append("</ul>\n<h1>Recordings</h1>\n<ul>\n");
        File[] files = server.recordingsDir().listFiles(File::isFile);
        if (files != null) {
            Arrays.sort(files);
            for (File f : files) {
                html.append("<li><a href=\"el8http://127.0.0.1:").append(port()).append("/recordings/")
                        .append(f.getName()).append("\">").append(f.getName()).append("</a></li>\n");
            }
        }
        html.append("</ul>\n</body></html>\n");
        byte[] body = html.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
