package gif.org.gifmaker.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

/**
 * Stand-in for the GIF search service (v1 search), on 127.0.0.1: it answers a search from the
 * GIF files in stubs/gifs whose names hold the term, a full copy in full/ and a smaller one in
 * tiny/, and serves those files under /gifs/. Each result is built from its files: dims from the
 * GIF header, size from the file, duration from the frame delays.
 */
public class TenorServer {
    private final HttpServer server;
    private final File gifs;

    public TenorServer(int port, File gifs) throws IOException {
        this.gifs = gifs;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/search", this::search);
        server.createContext("/gifs/", this::file);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Tenor's v1 search needs an API key, ranks results from its own index and pages them with pos
     * and a next token. This one reads only q and limit, keeps the files whose name contains the
     * lowercased term in sorted name order, and answers with no next field.
     */
    private void search(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        String term = "";
        int limit = 20;
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv[0].equals("q")) term = kv.length > 1 ? kv[1].toLowerCase() : "";
            if (kv[0].equals("limit")) limit = Integer.parseInt(kv[1]);
        }
        JsonArray results = new JsonArray();
        String[] names = new File(gifs, "full").list();
        Arrays.sort(names);
        for (String name : names) {
            String id = name.replace(".gif", "");
            if (!id.contains(term) || results.size() >= limit) continue;
            File full = new File(gifs, "full/" + name);
            JsonObject medium = new JsonObject();
            medium.add("gif", format(full, "/gifs/full/" + name));
            medium.add("tinygif", format(new File(gifs, "tiny/" + name), "/gifs/tiny/" + name));
            // Tenor gives every media format its own url, dims, size and preview and offers more
            // formats. Here the mp4 entry holds only a duration and the gif's dims, with no url.
            JsonObject mp4 = new JsonObject();
            mp4.addProperty("duration", duration(full));
            mp4.add("dims", medium.getAsJsonObject("gif").get("dims"));
            medium.add("mp4", mp4);
            JsonArray media = new JsonArray();
            media.add(medium);
            JsonObject result = new JsonObject();
            result.addProperty("id", id);
            result.addProperty("itemurl", url() + "/view/" + id);
            result.add("media", media);
            results.add(result);
        }
        JsonObject answer = new JsonObject();
        answer.add("results", results);
        send(exchange, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private JsonObject format(File file, String path) throws IOException {
        byte[] gif = Files.readAllBytes(file.toPath());
        JsonArray dims = new JsonArray();
        // logical screen width and height, little-endian, after "GIF89a"
        dims.add((gif[6] & 0xff) | (gif[7] & 0xff) << 8);
        dims.add((gif[8] & 0xff) | (gif[9] & 0xff) << 8);
        JsonObject format = new JsonObject();
        format.addProperty("url", url() + path);
        format.add("dims", dims);
        format.addProperty("size", gif.length);
        return format;
    }

    private static double duration(File file) throws IOException {
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        try (ImageInputStream in = ImageIO.createImageInputStream(file)) {
            reader.setInput(in);
            int centiseconds = 0;
            for (int i = 0; i < reader.getNumImages(true); i++) {
                IIOMetadataNode root = (IIOMetadataNode) reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
                IIOMetadataNode control = (IIOMetadataNode) root.getElementsByTagName("GraphicControlExtension").item(0);
                if (control != null) centiseconds += Integer.parseInt(control.getAttribute("delayTime"));
            }
            return centiseconds / 100.0;
        } finally {
            reader.dispose();
        }
    }

    private void file(HttpExchange exchange) throws IOException {
        File file = new File(gifs, exchange.getRequestURI().getPath().substring("/gifs/".length()));
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        send(exchange, "image/gif", Files.readAllBytes(file.toPath()));
    }

    static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
