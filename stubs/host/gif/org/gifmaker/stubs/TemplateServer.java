package gif.org.gifmaker.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the template server, on 127.0.0.1: tenorUpload.php keeps the multipart tenorId
 * and config that TemplateMaker uploads, and tenorIdAvailable.php answers "not available" while
 * no template was uploaded for the id and "available" after.
 */
public class TemplateServer {
    private static final Pattern FIELD = Pattern.compile("name=\"(\\w+)\"\r\n\r\n(.*?)\r\n--", Pattern.DOTALL);
    private final HttpServer server;
    public final Map<String, String> templates = new ConcurrentHashMap<>();

    public TemplateServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/tenor/tenorUpload.php", this::upload);
        server.createContext("/tenor/tenorIdAvailable.php", this::available);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void upload(HttpExchange exchange) throws IOException {
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        String tenorId = null;
        String config = null;
        Matcher field = FIELD.matcher(body);
        while (field.find()) {
            if (field.group(1).equals("tenorId")) tenorId = field.group(2);
            if (field.group(1).equals("config")) config = field.group(2);
        }
        if (tenorId == null || config == null) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        templates.put(tenorId, config);
        TenorServer.send(exchange, "text/plain", "uploaded".getBytes(StandardCharsets.UTF_8));
    }

    private void available(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String tenorId = query == null ? "" : URLDecoder.decode(query.replaceFirst("^tenorId=", ""), "UTF-8");
        String answer = templates.containsKey(tenorId) ? "available" : "not available";
        TenorServer.send(exchange, "text/plain", answer.getBytes(StandardCharsets.UTF_8));
    }
}
