// Stand-in for the app's backend (the server behind R.string.optimum_baseurl), which cannot be had here.
package com.fennera.stubs.server;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Listens on 127.0.0.1 and answers the app's calls from an in-memory {@link State} seeded from the JSON
 * files in the data folder ({@value #DEFAULT_DATA_DIR} from the working directory, or the folder named by
 * the system property {@value #DATA_DIR_PROPERTY}).
 * <p>
 * The app's base URL is {@code http://127.0.0.1:<port>/Zero}; route patterns are relative to it. Each area
 * of calls is one {@link Area} class; to add one, write the class and add it in {@link #registerAreas}.
 */
public final class BackendServer {

    public static final int DEFAULT_PORT = 18093;
    public static final String CONTEXT = "Zero";
    public static final String DATA_DIR_PROPERTY = "fennera.server.data";
    public static final String DEFAULT_DATA_DIR = "stubs/server/data";

    private final HttpServer http;
    private final ExecutorService executor;
    private final State state;
    private final Router router;

    private BackendServer(HttpServer http, File dataDir) {
        this.http = http;
        int port = http.getAddress().getPort();
        this.state = new State(dataDir, "http://127.0.0.1:" + port + "/" + CONTEXT);
        this.router = new Router(CONTEXT, state);
        registerAreas();
        this.executor = Executors.newFixedThreadPool(4, runnable -> {
            Thread thread = new Thread(runnable, "backend-stand-in");
            thread.setDaemon(true);
            return thread;
        });
        http.createContext("/", router);
        http.setExecutor(executor);
    }

    private void registerAreas() {
        add(new CoreArea(state));
        add(new CalendarArea(state));
        add(new PostsArea(state));
        add(new AccountArea(state));
        add(new NotificationArea(state));
        add(new FidelityArea(state));
        add(new MerchantFidelityArea(state));
        add(new EcommerceArea(state));
        add(new SediArea(state));
        add(new ParkingArea(state));
    }

    private void add(Area area) {
        area.register(router);
    }

    /** Starts a server on 127.0.0.1:port (0 picks a free port) with a fresh state seeded from the data folder. */
    public static BackendServer start(int port) {
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            BackendServer server = new BackendServer(http, new File(System.getProperty(DATA_DIR_PROPERTY, DEFAULT_DATA_DIR)));
            http.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** The in-memory state: read it (and change it) under {@code synchronized (state())}. */
    public State state() {
        return state;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** {@code http://127.0.0.1:<port>/Zero}, the value of R.string.optimum_baseurl for the default port. */
    public String baseUrl() {
        return state.baseUrl;
    }

    public static void main(String[] args) throws InterruptedException {
        BackendServer server = start(DEFAULT_PORT);
        server.router.setLogging(true);
        System.out.println("Backend stand-in listening on " + server.baseUrl());
        Thread.currentThread().join();
    }
}
