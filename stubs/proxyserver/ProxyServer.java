/*
 * Stand-in for the data-free proxy server, which can't be had here. A small HTTP forward proxy
 * that takes proxy-form requests (absolute URLs):
 * - Requests addressed to the server itself: PUT /client and PUT /usage answer 200 and are kept
 *   (body, X-Binu, X-Binu-Context), as is DELETE /client; POST /message queues a notification
 *   message and GET /message returns the queued messages as a JSON array and empties the queue.
 * - Image server requests (<image host>/optimize/<options>/<original URL>) answer with the
 *   original resource fetched from its URL, unresized.
 * - Any other URL is relayed to its origin (method, headers, body) and the origin's answer is
 *   returned. An origin that can't be reached answers 500 with the reason code the library reads:
 *   ETIMEDOUT for a timeout, ENOENT otherwise.
 * Each request prints one line: method, URL, status. Start it in-process with new
 * ProxyServer(port) (0 picks a free port), or from the command line with main(port).
 */
package proxyserver;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.http.HttpMethod;

public class ProxyServer {
    // The image server's path, as R.string.binu_img_optimizer_str gives it, then options and URL
    private static final Pattern IMAGE = Pattern.compile("^/optimize/[^/]*/(https?:/.*)$");

    /** What a request addressed to the server itself carried. */
    public static final class Received {
        public final String method;
        public final String path;
        public final String body;
        public final String binu;
        public final String context;

        Received(String method, String path, String body, String binu, String context) {
            this.method = method;
            this.path = path;
            this.body = body;
            this.binu = binu;
            this.context = context;
        }
    }

    private static final class Reply {
        final int code;
        final String message;
        final Headers headers;
        final byte[] body;

        Reply(int code, String message, Headers headers, byte[] body) {
            this.code = code;
            this.message = message;
            this.headers = headers;
            this.body = body;
        }

        Reply(int code, String message, String type, String body) {
            this(code, message, Headers.of("Content-Type", type), body.getBytes(StandardCharsets.UTF_8));
        }
    }

    private final ServerSocket serverSocket;
    private final ExecutorService workers = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "proxy-server");
        thread.setDaemon(true);
        return thread;
    });
    private final OkHttpClient origin = new OkHttpClient.Builder()
            .proxy(Proxy.NO_PROXY)
            .followRedirects(false)
            .followSslRedirects(false)
            .build();
    private final List<Received> received = new ArrayList<>();
    private final List<String> messages = new ArrayList<>();
    private final List<String> log = new ArrayList<>();

    public ProxyServer(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        workers.execute(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket socket = serverSocket.accept();
                    workers.execute(() -> handle(socket));
                } catch (IOException e) {
                    // closed
                }
            }
        });
    }

    public static void main(String[] args) throws Exception {
        ProxyServer server = new ProxyServer(Integer.parseInt(args[0]));
        System.out.println("proxy: listening on " + server.getUrl());
        Thread.currentThread().join();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** The URL that points a deployment's proxy at this server. */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    /** What the requests addressed to the server itself carried so far, in order. */
    public List<Received> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** Each request so far as its printed line: method, URL, status. */
    public List<String> log() {
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }

    public void close() throws IOException {
        serverSocket.close();
        workers.shutdown();
    }

    private void handle(Socket socket) {
        try (Socket connection = socket) {
            InputStream in = new BufferedInputStream(connection.getInputStream());
            String requestLine = readLine(in);
            if (requestLine == null || requestLine.isEmpty()) {
                return; // a reachability check
            }
            String[] parts = requestLine.split(" ");
            Headers.Builder headers = new Headers.Builder();
            for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
                headers.add(line);
            }
            Headers requestHeaders = headers.build();
            String length = requestHeaders.get("Content-Length");
            byte[] body = readFully(in, length == null ? 0 : Integer.parseInt(length));
            Reply reply = answer(parts[0], parts[1], requestHeaders, body);
            String line = parts[0] + " " + parts[1] + " " + reply.code;
            synchronized (log) {
                log.add(line);
            }
            System.out.println("proxy: " + line);
            write(connection.getOutputStream(), reply);
        } catch (IOException e) {
            System.out.println("proxy: connection failed: " + e);
        }
    }

    private Reply answer(String method, String target, Headers headers, byte[] body) {
        HttpUrl url = HttpUrl.parse(target);
        if (url == null || (url.port() == getPort() && isLoopback(url.host()))) {
            String path = url == null ? target.replaceAll("\\?.*", "") : url.encodedPath();
            return own(method, path, headers, new String(body, StandardCharsets.UTF_8));
        }
        Matcher image = IMAGE.matcher(url.encodedPath());
        if (image.matches()) {
            String query = url.encodedQuery();
            return relay("GET", image.group(1) + (query == null ? "" : "?" + query), headers, null);
        }
        return relay(method, target, headers, body);
    }

    private static boolean isLoopback(String host) {
        return host.equals("127.0.0.1") || host.equals("localhost");
    }

    private Reply own(String method, String path, Headers headers, String body) {
        switch (method + " " + path) {
            case "PUT /client":
            case "PUT /usage":
            case "DELETE /client":
                synchronized (received) {
                    received.add(new Received(method, path, body, headers.get("X-Binu"),
                            headers.get("X-Binu-Context")));
                }
                return new Reply(200, "OK", "text/plain", "");
            case "POST /message":
                synchronized (messages) {
                    messages.add(body);
                }
                return new Reply(200, "OK", "text/plain", "");
            case "GET /message":
                String json;
                synchronized (messages) {
                    json = "[" + String.join(",", messages) + "]";
                    messages.clear();
                }
                return new Reply(200, "OK", "application/json", json);
            default:
                return new Reply(404, "Not Found", "text/plain", "");
        }
    }

    private Reply relay(String method, String url, Headers headers, byte[] body) {
        Request.Builder request = new Request.Builder().url(url);
        for (String name : headers.names()) {
            String lower = name.toLowerCase();
            if (lower.startsWith("proxy-") || lower.equals("host")
                    || lower.equals("connection") || lower.equals("content-length")) {
                continue;
            }
            for (String value : headers.values(name)) {
                request.addHeader(name, value);
            }
        }
        RequestBody requestBody = null;
        if ((body != null && body.length > 0) || HttpMethod.requiresRequestBody(method)) {
            String type = headers.get("Content-Type");
            requestBody = RequestBody.create(type == null ? null : MediaType.parse(type),
                    body == null ? new byte[0] : body);
        }
        request.method(method, requestBody);
        try (Response response = origin.newCall(request.build()).execute()) {
            Headers.Builder replyHeaders = response.headers().newBuilder()
                    .removeAll("Content-Length")
                    .removeAll("Transfer-Encoding")
                    .removeAll("Connection");
            return new Reply(response.code(), response.message(), replyHeaders.build(),
                    response.body() == null ? new byte[0] : response.body().bytes());
        } catch (SocketTimeoutException e) {
            return new Reply(500, "ETIMEDOUT", "text/plain", e.toString());
        } catch (IOException e) {
            return new Reply(500, "ENOENT", "text/plain", e.toString());
        }
    }

    private static void write(OutputStream out, Reply reply) throws IOException {
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(reply.code).append(' ')
                .append(reply.message.isEmpty() ? "OK" : reply.message).append("\r\n");
        for (int i = 0; i < reply.headers.size(); i++) {
            head.append(reply.headers.name(i)).append(": ").append(reply.headers.value(i)).append("\r\n");
        }
        head.append("Content-Length: ").append(reply.body.length).append("\r\nConnection: close\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        out.write(reply.body);
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                return line.size() == 0 ? null : line.toString("ISO-8859-1");
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString("ISO-8859-1");
    }

    private static byte[] readFully(InputStream in, int length) throws IOException {
        byte[] data = new byte[length];
        for (int read = 0, n; read < length; read += n) {
            n = in.read(data, read, length - read);
            if (n < 0) {
                throw new IOException("body ended early");
            }
        }
        return data;
    }
}
