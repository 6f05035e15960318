/*
 * Stand-in for the app's XML API server (not available here): a small working replacement on the
 * JDK's own HTTP server. It answers the app's request paths (R.string.network_api_*, under the
 * language prefix the app sends) with the XML that the app's network/api/*Response handlers read,
 * computed from its in-memory state and the guide data in this folder. One line is printed for
 * each request it answers.
 *
 * Start: mvn -B -ntp compile exec:java [-Dserver.port=8080]   (README, "The API server's stand-in")
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public final class ApiServer {

    /** Answers one request. */
    public interface Handler {
        Reply handle(Call call) throws Exception;
    }

    private static final class Route {
        final String path;
        final Handler handler;

        Route(String path, Handler handler) {
            this.path = path;
            this.handler = handler;
        }
    }

    private final HttpServer mHttp;
    private final List<Route> mRoutes = new ArrayList<>();
    private final PrintStream mOut;
    private final File mDataDir;
    final Sessions sessions = new Sessions();
    final GuideData guides;

    /**
     * A server on 127.0.0.1:port (0 picks a free port), with its data read from dataDir
     * (stubs/server) and what it builds written to workDir.
     */
    public ApiServer(int port, File dataDir, File workDir, PrintStream out) throws Exception {
        mOut = out;
        mDataDir = dataDir;
        guides = new GuideData(dataDir, workDir);
        // Idle keep-alive connections stay open 10 minutes instead of the JDK's 30 s: the app's
        // HTTP client reuses pooled connections without a stale check, and a POST sent on one
        // the server has just closed fails (NoHttpResponseException) instead of being retried.
        System.setProperty("sun.net.httpserver.idleInterval", "600");
        mHttp = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mHttp.setExecutor(Executors.newFixedThreadPool(8));
        mHttp.createContext("/", this::serve);
        GuideApi.register(this);
        GuideDownloadApi.register(this);
        AccountApi.register(this);
        PlaceApi.register(this);
        SalesApi.register(this);
        MediaApi.register(this);
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.getInteger("server.port", args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        File data = new File(System.getProperty("server.data", "stubs/server"));
        File work = new File(System.getProperty("server.work", "target/server"));
        ApiServer server = new ApiServer(port, data, work, System.out);
        server.start();
        System.out.println("API server stand-in listening on " + server.baseUrl());
        Thread.currentThread().join();
    }

    public void start() {
        mHttp.start();
    }

    public void stop() {
        mHttp.stop(0);
        ((java.util.concurrent.ExecutorService) mHttp.getExecutor()).shutdownNow();
        guides.close();
    }

    public int port() {
        return mHttp.getAddress().getPort();
    }

    /** http://127.0.0.1:port, the value for the app's server override (-Dapi.server). */
    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    File dataDir() {
        return mDataDir;
    }

    /** Answers requests whose path (after the language prefix) is path or starts with path + "/". */
    void route(String path, Handler handler) {
        mRoutes.add(new Route(path, handler));
    }

    /** Prints a line to the server's output (requests, mails). */
    void log(String line) {
        synchronized (mOut) {
            mOut.println(line);
            mOut.flush();
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        Call call = null;
        try {
            call = new Call(exchange);
            Route route = find(call.path);
            if (route == null) {
                reply = Reply.status(404, "no such path");
            } else {
                call.objectId = call.path.length() > route.path.length() ? call.path.substring(route.path.length() + 1) : null;
                reply = route.handler.handle(call);
            }
        } catch (Exception e) {
            e.printStackTrace(mOut);
            reply = Reply.status(500, String.valueOf(e));
        }
        log(exchange.getRequestMethod() + " " + exchange.getRequestURI() + (call != null && !call.form.isEmpty() ? " " + shown(call.form) : "")
                + " -> " + reply.status + " " + reply.summary());
        for (Map.Entry<String, String> header : reply.headers.entrySet()) {
            exchange.getResponseHeaders().add(header.getKey(), header.getValue());
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        byte[] body = reply.body;
        exchange.sendResponseHeaders(reply.status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The form values as the log shows them: passwords left out. */
    private static Map<String, String> shown(Map<String, String> form) {
        Map<String, String> shown = new java.util.LinkedHashMap<>(form);
        shown.replaceAll((key, value) -> key.contains("password") ? "***" : value);
        return shown;
    }

    private Route find(String path) {
        Route best = null;
        for (Route r : mRoutes) {
            if ((path.equals(r.path) || path.startsWith(r.path + "/")) && (best == null || r.path.length() > best.path.length())) {
                best = r;
            }
        }
        return best;
    }
}
