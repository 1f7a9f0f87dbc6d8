package com.zenrelix.support;

import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

/**
 * Starts stubs/OutsideServices.java once per test run, as the README starts it, and talks to it.
 */
public final class Stubs {

    public static final String BASE = "http://localhost:18090";
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    private static Process process;

    private Stubs() {
    }

    public static synchronized void start() {
        if (process != null || listening()) {
            return;
        }
        try {
            process = new ProcessBuilder("java", "stubs/OutsideServices.java", "18090").inheritIO().start();
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            for (int i = 0; i < 200 && !listening(); i++) {
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
        if (!listening()) {
            throw new IllegalStateException("stubs did not start");
        }
    }

    private static boolean listening() {
        try (Socket ignored = new Socket("localhost", 18090)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** A new code of the given kind for that identity. */
    public static String issue(String kind, String id) {
        return get("/issue?kind=" + kind + "&id=" + id).body();
    }

    /** The last SMS sent to that phone. */
    public static String lastSms(String phone) {
        return get("/sms/last?phone=" + phone).body();
    }

    public static HttpResponse<String> get(String path) {
        start();
        try {
            return HTTP.send(HttpRequest.newBuilder(URI.create(BASE + path)).build(), HttpResponse.BodyHandlers.ofString());
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
