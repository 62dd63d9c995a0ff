/*
 * Sends asynchronous JSON requests to the account backend and hands results back on the Android
 * main thread. The public methods build a request body and pass it to postAuth (no token),
 * requestAuthed (Bearer token), or their own executor task. Each task calls sendJson, which
 * performs the blocking HTTP exchange, turns non-2xx replies into an IOException carrying a
 * readable message, and returns the body text. A blank body becomes an empty JSONObject. The
 * instance owns a three-thread pool until shutdown is called.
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
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

final class TagHubApiClient {
    /**
     * The constructor strips any trailing slashes, and every endpoint path is appended to the
     * stripped value.
     */
    static final String DEFAULT_BASE_URL = System.getProperty("tagcloud.taghub.url", "https://service.example");

    /**
     * Each queued request posts exactly one of these to the main looper. If building the body
     * fails first, onError runs synchronously on the caller's thread.
     */
    interface Callback {
        void onSuccess(JSONObject response);
        void onError(String message);
    }

    private final String baseUrl;
    /**
     * Up to three requests run at once; further requests wait in the pool's queue.
     */
    private final ExecutorService executor = new ThreadPoolExecutor(3, 3, 0L, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<>(), new ThreadPoolExecutor.DiscardPolicy());
    /**
     * Bound to the main looper, so callbacks may touch the UI whatever thread issued the request.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    TagHubApiClient() {
        this(DEFAULT_BASE_URL);
    }

    TagHubApiClient(String baseUrl) {
        this.baseUrl = normalize(baseUrl);
    }

    /**
     * The email is trimmed but the password is sent exactly as given. A null value becomes an
     * empty string instead of being left out.
     */
    void register(String email, String password, Callback callback) {
        try {
            postAuth("/api/v1/auth/register", new JSONObject()
                    .put("email", email == null ? "" : email.trim())
                    .put("password", password == null ? "" : password), callback);
        } catch (JSONException error) {
            // Only construction of the JSON body is covered here; network and server failures
            // arrive later through the posted onError.
            callback.onError("Unable to prepare registration request.");
        }
    }

    void verifyEmail(String email, String code, Callback callback) {
        try {
            postAuth("/api/v1/auth/verify-email", new JSONObject()
                    .put("email", email == null ? "" : email.trim())
                    .put("code", code == null ? "" : code.trim()), callback);
        } catch (JSONException error) {
            callback.onError("Unable to prepare activation request.");
        }
    }

    void login(String email, String password, Callback callback) {
        try {
            postAuth("/api/v1/auth/login", new JSONObject()
                    .put("email", email == null ? "" : email.trim())
                    .put("password", password == null ? "" : password), callback);
        } catch (JSONException error) {
            callback.onError("Unable to prepare sign-in request.");
        }
    }

    /**
     * This is unauthenticated like the other auth calls; the refresh token travels in the body,
     * not in a header.
     */
    void refresh(String refreshToken, Callback callback) {
        try {
            postAuth("/api/v1/auth/refresh", new JSONObject()
                    .put("refreshToken", refreshToken == null ? "" : refreshToken), callback);
        } catch (JSONException error) {
            callback.onError("Unable to prepare token refresh request.");
        }
    }

    void requestPasswordReset(String email, Callback callback) {
        try {
            postAuth("/api/v1/auth/request-password-reset", new JSONObject()
                    .put("email", email == null ? "" : email.trim()), callback);
        } catch (JSONException error) {
            callback.onError("Unable to prepare password reset request.");
        }
    }

    /** Requests deletion of the signed-in account; requires the account password. */
    void deleteAccount(String password, String accessToken, Callback callback) {
        deleteAccount(password, false, accessToken, callback);
    }

    /**
     * Unlike requestAuthed, this needs a JSON body on a DELETE, so it builds its task inline; its
     * success and error handling are the same. The one-argument overload always sends
     * confirmDelete false.
     */
    void deleteAccount(String password, boolean confirmDelete, String accessToken, Callback callback) {
        executor.execute(() -> {
            try {
                JSONObject request = new JSONObject()
                        .put("password", password == null ? "" : password)
                        .put("confirmDelete", confirmDelete);
                String raw = sendJson("DELETE", baseUrl + "/api/v1/me", request, accessToken);
                // Servers that reply 204 or send an empty body still produce onSuccess with an
                // empty object.
                JSONObject parsed = raw.isBlank() ? new JSONObject() : new JSONObject(raw);
                main.post(() -> callback.onSuccess(parsed));
            } catch (Exception error) {
                String message = error.getMessage();
                main.post(() -> callback.onError(message == null || message.isBlank()
                        ? "TagHub account request failed." : message));
            }
        });
    }

    /** Backend oauth endpoints take { idToken, language }. */
    void oauthLogin(String provider, String idToken, String language, Callback callback) {
        // The provider string becomes the last path segment as given. A null language falls back
        // to "zh", while a null token becomes an empty string.
        try {
            postAuth("/api/v1/auth/oauth/" + provider, new JSONObject()
                    .put("idToken", idToken == null ? "" : idToken)
                    .put("language", language == null ? "zh" : language), callback);
        } catch (JSONException error) {
            callback.onError("Unable to prepare OAuth sign-in request.");
        }
    }

    void fetchIdentities(String accessToken, Callback callback) {
        // A null body means sendJson sets no Content-Type and writes no output.
        requestAuthed("GET", "/api/v1/me/identities", null, accessToken, callback);
    }

    void linkIdentity(String provider, String idToken, String accessToken, Callback callback) {
        try {
            requestAuthed("POST", "/api/v1/me/identities/" + provider,
                    new JSONObject().put("idToken", idToken == null ? "" : idToken), accessToken, callback);
        } catch (JSONException error) {
            callback.onError("Unable to prepare identity link request.");
        }
    }

    void unlinkIdentity(String provider, String accessToken, Callback callback) {
        requestAuthed("DELETE", "/api/v1/me/identities/" + provider, null, accessToken, callback);
    }

    /** GET /api/v1/locale — unauthenticated; detects the language. */
    void getLocale(Callback callback) {
        // Uses shorter timeouts than sendJson and does not check the status code itself. Any
        // failure, including a non-2xx reply or invalid JSON, reports the same fixed message
        // instead of the server's text.
        executor.execute(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection)
                        new URL(baseUrl + "/api/v1/locale").openConnection();
                connection.setConnectTimeout(4000);
                connection.setReadTimeout(5000);
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Accept", "application/json");
                // For HttpURLConnection, getInputStream throws on error statuses, so those replies
                // end up in the catch block.
                String raw = readFully(connection.getInputStream());
                connection.disconnect();
                JSONObject parsed = raw.isBlank() ? new JSONObject() : new JSONObject(raw);
                main.post(() -> callback.onSuccess(parsed));
            } catch (Exception error) {
                main.post(() -> callback.onError("Unable to detect language."));
            }
        });
    }

    /**
     * This interrupts running requests and drops queued ones, so their callbacks may never run.
     * Requests asked for afterwards are dropped the same way.
     */
    void shutdown() {
        executor.shutdownNow();
    }

    /**
     * Unlike postAuth, this passes the access token, and any HTTP method and optional body,
     * through to sendJson.
     */
    private void requestAuthed(String method, String path, JSONObject request, String accessToken, Callback callback) {
        executor.execute(() -> {
            try {
                String raw = sendJson(method, baseUrl + path, request, accessToken);
                JSONObject parsed = raw.isBlank() ? new JSONObject() : new JSONObject(raw);
                main.post(() -> callback.onSuccess(parsed));
            } catch (Exception error) {
                String message = error.getMessage();
                main.post(() -> callback.onError(message == null || message.isBlank()
                        ? "TagHub account request failed." : message));
            }
        });
    }

    /**
     * No token is sent. The exception message, usually built by errorMessage, is passed to onError
     * unless it is null or blank.
     */
    private void postAuth(String path, JSONObject request, Callback callback) {
        executor.execute(() -> {
            try {
                String raw = postJson(baseUrl + path, request);
                JSONObject response = raw.isBlank() ? new JSONObject() : new JSONObject(raw);
                main.post(() -> callback.onSuccess(response));
            } catch (Exception error) {
                String message = error.getMessage();
                main.post(() -> callback.onError(message == null || message.isBlank()
                        ? "TagHub account request failed." : message));
            }
        });
    }

    private static String postJson(String endpoint, JSONObject request) throws IOException {
        return sendJson("POST", endpoint, request, null);
    }

    /**
     * Blocks the calling thread; it is only ever invoked from executor tasks. Timeouts are 12
     * seconds to connect and 30 seconds to read.
     */
    private static String sendJson(String method, String endpoint, JSONObject request, String accessToken) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(endpoint).openConnection();
        connection.setConnectTimeout(12000);
        connection.setReadTimeout(30000);
        connection.setRequestMethod(method);
        // A null or blank token omits the header entirely, so the same method serves both
        // anonymous and signed-in calls.
        if (accessToken != null && !accessToken.isBlank()) {
            connection.setRequestProperty("Authorization", "Bearer " + accessToken);
        }
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Accept-Language", "en");
        if (request != null) {
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setDoOutput(true);
            byte[] body = request.toString().getBytes(StandardCharsets.UTF_8);
            // Declaring the exact body length lets the body stream out with a Content-Length
            // header. This must happen before getOutputStream is called.
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body);
            }
        }
        int status = connection.getResponseCode();
        // Error replies are read from the error stream; it may be null, in which case readFully
        // yields an empty string.
        String response = readFully(status >= 200 && status < 300
                ? connection.getInputStream() : connection.getErrorStream());
        connection.disconnect();
        // The connection is already closed at this point, and only the body text is kept for the
        // message.
        if (status < 200 || status >= 300) {
            throw new IOException(errorMessage(status, response));
        }
        return response;
    }

    /**
     * If the body is {"message":"Bad","error":"X"} with status 400, this returns "Bad [X] (HTTP
     * 400)". A body that is not JSON, or has a blank message, gives the generic text with the
     * status.
     */
    private static String errorMessage(int status, String response) {
        try {
            JSONObject parsed = new JSONObject(response == null ? "" : response);
            String message = parsed.optString("message");
            String error = parsed.optString("error");
            if (!message.isBlank()) return error.isBlank() ? message + " (HTTP " + status + ")"
                    : message + " [" + error + "] (HTTP " + status + ")";
        } catch (JSONException ignored) {
        }
        return "TagHub account request failed (HTTP " + status + ").";
    }

    private static String readFully(InputStream stream) throws IOException {
        // Tolerates the null error stream some error replies have.
        if (stream == null) return "";
        StringBuilder value = new StringBuilder();
        // readLine drops line terminators, so a multi-line body is joined into one line. JSON
        // parsing is unaffected.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) value.append(line);
        }
        return value.toString();
    }

    private static String normalize(String value) {
        String result = value == null ? "" : value.trim();
        while (result.endsWith("/")) result = result.substring(0, result.length() - 1);
        return result;
    }
}
