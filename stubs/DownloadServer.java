// Stand-in for the game's download server, for local runs and tests.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.zip.CRC32;

/** f=15 names the newest database file "<p>_<version>" in the folder, f=5 sends file p with its CRC32. */
public final class DownloadServer implements HttpHandler {
    private static final String ALPHABET = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_-";
    private static File folder;

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java DownloadServer <port> <folder>");
            System.exit(2);
        }
        folder = new File(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", new DownloadServer());
        server.start();
        System.out.println("DownloadServer on http://127.0.0.1:" + server.getAddress().getPort() + "/ serving " + folder);
    }

    public void handle(HttpExchange exchange) throws IOException {
        try {
            String form = null;
            if ("GET".equals(exchange.getRequestMethod()))
                form = exchange.getRequestURI().getRawQuery();
            else if ("POST".equals(exchange.getRequestMethod()))
                form = new String(readAll(exchange.getRequestBody()), StandardCharsets.ISO_8859_1);
            Map<String, String> params = split(form, "&", true);
            byte[] request = params == null ? null : decode(params.get("b"));
            Map<String, String> fields = request == null ? null
                    : split(new String(request, StandardCharsets.ISO_8859_1), "\\|", false);
            String f = fields == null ? null : fields.get("f");
            String p = fields == null ? null : fields.get("p");
            File file = p == null ? null : new File(folder, p);
            if (p == null) {
                exchange.sendResponseHeaders(400, -1);
            } else if ("15".equals(f)) {
                String name = newest(p);
                send(exchange, name == null ? "15|1|" : "15|3|1|" + name + "|0||0|");
            } else if (!"5".equals(f)) {
                exchange.sendResponseHeaders(400, -1);
            } else if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                // the file's bytes, then their CRC32 as 4 bytes little-endian
                byte[] data = Files.readAllBytes(file.toPath());
                CRC32 crc = new CRC32();
                crc.update(data);
                byte[] payload = Arrays.copyOf(data, data.length + 4);
                for (int i = 0; i < 4; i++)
                    payload[data.length + i] = (byte) (crc.getValue() >>> (8 * i));
                send(exchange, encode(payload));
            }
        } finally {
            exchange.close();
        }
    }

    /** The name of the file "<p>_<version>" with the highest version, or null. */
    private static String newest(String product) {
        String best = null;
        int bestVersion = -1;
        File[] files = folder.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            String name = files[i].getName();
            String version = name.startsWith(product + "_") ? name.substring(product.length() + 1) : "";
            if (files[i].isFile() && version.matches("[0-9]{1,9}") && Integer.parseInt(version) > bestVersion) {
                bestVersion = Integer.parseInt(version);
                best = name;
            }
        }
        return best;
    }

    /** Splits "k1=v1&k2=v2" (named) or "k1|v1|k2|v2|" (in pairs) into a map. */
    private static Map<String, String> split(String text, String regex, boolean named) {
        if (text == null)
            return null;
        String[] parts = text.split(regex, -1);
        Map<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < parts.length; i++) {
            int at = parts[i].indexOf('=');
            if (!named && i + 1 < parts.length)
                map.put(parts[i], parts[++i]);
            else if (named && at > 0)
                map.put(parts[i].substring(0, at), parts[i].substring(at + 1));
        }
        return map;
    }

    /** 6-bit text to bytes: an LSB-first bit stream; a final partial byte is dropped. */
    private static byte[] decode(String text) {
        if (text == null)
            return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int bits = 0, count = 0;
        for (int i = 0; i < text.length(); i++) {
            int digit = ALPHABET.indexOf(text.charAt(i));
            if (digit < 0)
                return null;
            bits |= digit << count;
            count += 6;
            if (count >= 8) {
                out.write(bits & 255);
                bits >>>= 8;
                count -= 8;
            }
        }
        return out.toByteArray();
    }

    /** Bytes to 6-bit text: an LSB-first bit stream; a final partial group is padded with zero bits. */
    private static String encode(byte[] data) {
        StringBuilder out = new StringBuilder();
        int bits = 0, count = 0;
        for (int i = 0; i < data.length; i++) {
            bits |= (data[i] & 255) << count;
            count += 8;
            while (count >= 6) {
                out.append(ALPHABET.charAt(bits & 63));
                bits >>>= 6;
                count -= 6;
            }
        }
        if (count > 0)
            out.append(ALPHABET.charAt(bits & 63));
        return out.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; )
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.ISO_8859_1);
        exchange.getResponseHeaders().set("Content-Type", "text/plain");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body); // closed with the exchange
    }
}
