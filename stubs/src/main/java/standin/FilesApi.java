/*
 * Stand-in for the server-mods files API that the update check asks: an HTTP server on this
 * machine that answers GET /servermods/files?projectids=N with the one-line JSON array kept in
 * <folder>/N.json, or [] where there is none. Started as "FilesApi <port> [folder]"; the folder
 * defaults to stubs/files-api.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpServer;

public class FilesApi {
    private static final Pattern PROJECT = Pattern.compile("(?:^|&)projectids=(\\d+)");

    public static HttpServer start(int port, final File folder) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/servermods/files", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            Matcher project = PROJECT.matcher(query == null ? "" : query);
            File file = project.find() ? new File(folder, project.group(1) + ".json") : null;
            byte[] body = file != null && file.isFile() ? Files.readAllBytes(file.toPath()) : "[]".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream response = exchange.getResponseBody()) {
                response.write(body);
            }
        });
        http.start();
        return http;
    }

    public static void main(String[] args) throws IOException {
        File folder = new File(args.length > 1 ? args[1] : "stubs/files-api");
        HttpServer http = start(Integer.parseInt(args[0]), folder);
        System.out.println("Files API stand-in on http://localhost:" + http.getAddress().getPort() + "/servermods/files?projectids=N, serving " + folder);
    }
}
