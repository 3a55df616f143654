// Stand-in for the models.example server, which can't be had here. It answers action=getModel&package=X from
// catalog.tsv beside this file (one model a line: package, title, size, update notes, model notes, icon, screenshots
// joined by commas, demo apk) and serves the files in files/ with their Content-Length, 404 for a missing one.
// start() points the JVM's HTTP proxy at it, so the app's models.example URLs reach it unchanged.
package models;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

public class ModelServer
{
    static final String DIR = "stubs/models/";
    static final String FILES = "http://models.example/files/";

    public static HttpServer start() throws IOException
    {
        final List<String> catalog = Files.readAllLines(Paths.get(DIR + "catalog.tsv"), StandardCharsets.UTF_8);
        // Port 0 takes any free port; the proxy properties below carry the real one.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange ->
        {
            URI uri = exchange.getRequestURI();
            byte[] body = null;
            // Only this path is a catalog query; any other path is a file request.
            if (uri.getPath().equals("/create/"))
            {
                body = getModel(catalog, uri.getQuery()).getBytes(StandardCharsets.UTF_8);
            } else
            {
                // Only the last path segment is kept, so /files/clock2.png and /x/clock2.png serve
                // the same file.
                File file = new File(DIR + "files", new File(uri.getPath()).getName());
                if (file.isFile())
                {
                    body = Files.readAllBytes(file.toPath());
                }
            }
            // A length of -1 sends no body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream output = exchange.getResponseBody())
            {
                if (body != null)
                {
                    output.write(body);
                }
            }
        });
        server.start();
        // HttpURLConnection sends plain-http requests for any host through this proxy, so
        // models.example URLs need no rewrite.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return server;
    }

    static String getModel(List<String> catalog, String query)
    {
        for (String line : catalog)
        {
            String[] m = line.split("\t");
            // The query must match exactly, with parameters in this order. A matched line with
            // fewer than eight tab fields throws.
            if (("action=getModel&package=" + m[0]).equals(query))
            {
                // Screenshots become full URLs joined by "----": "a.png,b.png" gives
                // FILES+"a.png----"+FILES+"b.png".
                return "{\"data\":{\"package\":" + JSONObject.quote(m[0]) + ",\"title\":" + JSONObject.quote(m[1])
                        + ",\"size\":" + JSONObject.quote(m[2]) + ",\"update_mes\":" + JSONObject.quote(m[3])
                        + ",\"model_mes\":" + JSONObject.quote(m[4]) + ",\"image\":" + JSONObject.quote(FILES + m[5])
                        + ",\"small\":" + JSONObject.quote(FILES + m[6].replace(",", "----" + FILES))
                        + ",\"demo\":" + JSONObject.quote(FILES + m[7]) + "}}";
            }
        }
        // An unknown package gets an object with no "data" key.
        return "{\"error\":\"no such model\"}";
    }
}
