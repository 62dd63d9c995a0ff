/*
 * Runs JSON HTTP requests against one base URL on a three-thread pool and delivers every outcome
 * on the Android main thread. The get, post and patch methods all pass into request, which calls
 * send on a worker thread, parses the body into a JSONObject, and posts either onSuccess or a
 * failure callback through the shared main-looper Handler. A non-2xx reply becomes an
 * HttpStatusException. Its status reaches the caller, along with a timeout flag, only when the
 * callback implements DetailedCallback; a plain Callback gets just the message.
 */
package com.dormevex.tagcloud;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

final class TagHubCloudClient {
    private final String baseUrl;
    /**
     * At most three requests run at once. Further ones queue in submission order, but they may
     * finish in any order.
     */
    private final ExecutorService executor = new ThreadPoolExecutor(3, 3, 0L, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<>(), new ThreadPoolExecutor.DiscardPolicy());
    /**
     * Bound to the main looper, so every callback runs on the UI thread and never on a pool
     * thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    interface Callback {
        void onSuccess(JSONObject payload);

        void onError(String message);
    }

    /** Optional richer callback that also reports timeouts and the HTTP status. */
    interface DetailedCallback extends Callback {
        void onFailure(String message, boolean timeout, int statusCode);

        @Override
        default void onError(String message) {
            // Failures routed through onError carry no timeout flag and status 0, so implementers
            // only need to write onFailure.
            onFailure(message, false, 0);
        }
    }

    TagHubCloudClient(String baseUrl) {
        this.baseUrl = normalize(baseUrl);
    }

    TagHubCloudClient() {
        this(TagHubApiClient.DEFAULT_BASE_URL);
    }

    void get(String path, String token, Callback callback) {
        // The 30000 ms read timeout is the default for every verb; only this GET overload lets the
        // caller change it.
        request("GET", path, token, null, callback, 30000);
    }

    void get(String path, String token, int readTimeoutMs, Callback callback) {
        request("GET", path, token, null, callback, readTimeoutMs);
    }

    void post(String path, String token, JSONObject body, Callback callback) {
        request("POST", path, token, body, callback, 30000);
    }

    void patch(String path, String token, JSONObject body, Callback callback) {
        request("PATCH", path, token, body, callback, 30000);
    }

    void shutdown() {
        // Interrupts running workers and drops queued and later requests, whose callbacks then
        // never run.
        executor.shutdownNow();
    }

    private void request(
        String method,
        String path,
        String token,
        JSONObject body,
        Callback callback,
        int readTimeoutMs
    ) {
        executor.execute(() -> {
            try {
                String raw = send(method, baseUrl + path, token, body, readTimeoutMs);
                // An empty or whitespace-only 2xx body becomes an empty JSONObject rather than a
                // parse error. A body that is not a JSON object, such as an array, throws and goes
                // to the failure path.
                JSONObject json = raw.isBlank() ? new JSONObject() : new JSONObject(raw);
                main.post(() -> callback.onSuccess(json));
            } catch (Exception error) {
                // Every exception is caught here, including JSON parse errors, so a failed request
                // always ends in a failure callback.
                String message = error.getMessage();
                String safeMessage = message == null || message.isBlank()
                    ? "TagHub cloud request failed."
                    : message;
                // Both connect and read timeouts of HttpURLConnection raise
                // SocketTimeoutException, so either one sets this flag.
                boolean timeout = error instanceof SocketTimeoutException;
                // HTTP status when the failure is an HTTP error, otherwise 0.
                int statusCode = error instanceof HttpStatusException
                    ? ((HttpStatusException) error).status
                    : 0;
                main.post(() -> {
                    if (callback instanceof DetailedCallback) {
                        ((DetailedCallback) callback).onFailure(safeMessage, timeout, statusCode);
                    } else {
                        callback.onError(safeMessage);
                    }
                });
            }
        });
    }

    private static String send(
        String method,
        String endpoint,
        String token,
        JSONObject body,
        int readTimeoutMs
    ) throws IOException {
        HttpURLConnection connection =
            (HttpURLConnection) new URL(endpoint).openConnection();
        // Connection setup is capped at 12 seconds, separately from the read timeout passed in by
        // the caller.
        connection.setConnectTimeout(12000);
        connection.setReadTimeout(readTimeoutMs);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Accept-Language", "en");
        // A null or blank token sends no Authorization header, so the request goes out
        // unauthenticated.
        if (token != null && !token.isBlank()) {
            connection.setRequestProperty("Authorization", "Bearer " + token);
        }

        if (body != null) {
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setDoOutput(true);
            byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
            // The exact byte count is sent as the content length, with no buffering or chunking.
            // It is counted from the UTF-8 bytes rather than the characters, so non-ASCII JSON
            // gets the right length.
            connection.setFixedLengthStreamingMode(payload.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(payload);
            }
        }

        int code = connection.getResponseCode();
        // A non-2xx body is read from the error stream, which can be null; readFully turns null
        // into "".
        InputStream stream = code >= 200 && code < 300
            ? connection.getInputStream()
            : connection.getErrorStream();
        String response = readFully(stream);
        connection.disconnect();
        if (code < 200 || code >= 300) {
            // Use the server's human `message` when present, and always name the HTTP status.
            throw new HttpStatusException(code, errorMessage(code, response));
        }
        return response;
    }

    /** IOException that carries the HTTP status so callers can branch on it safely. */
    static final class HttpStatusException extends IOException {
        final int status;

        HttpStatusException(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static String errorMessage(int code, String response) {
        try {
            // A null body becomes "", whose parse throws and falls to the generic text. A 409
            // reply with body {"message":"Tag locked"} gives "Tag locked (HTTP 409)".
            JSONObject json = new JSONObject(response == null ? "" : response);
            String message = json.optString("message");
            if (!message.isBlank()) {
                return message + " (HTTP " + code + ")";
            }
        } catch (Exception ignored) {
            // Not JSON; fall through to the generic message below.
        }
        return "TagHub cloud request failed (HTTP " + code + ").";
    }

    private static String readFully(InputStream stream) throws IOException {
        if (stream == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
            new InputStreamReader(stream, StandardCharsets.UTF_8)
        )) {
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine removes line terminators, so the lines are joined with no separators
                // between them.
                builder.append(line);
            }
        }
        return builder.toString();
    }

    private static String normalize(String value) {
        String result = value == null ? "" : value.trim();
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }
}
