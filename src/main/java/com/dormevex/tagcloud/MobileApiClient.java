/*
 * Wraps a JSON-over-HTTP API for logging in, listing products and templates, creating or updating
 * products, binding BLE tags and fetching or acknowledging their refresh commands. Each public
 * call builds a payload on the caller's thread, then runs the HTTP exchange on one background
 * worker thread. The result is posted back to the main looper, so callbacks run on the main
 * thread. Requests queue and run one at a time in submission order, and login returns the token
 * that later calls carry through a Session. Server-side failures signalled by a nonzero error_code
 * or a non-2xx status become error callbacks with a readable message.
 */
package com.dormevex.tagcloud;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MobileApiClient {
    /**
     * Immutable connection context for authenticated calls; only baseUrl is normalized, the other
     * fields are kept exactly as given.
     */
    static final class Session {
        final String baseUrl;
        final String token;
        final String storeCode;
        final String storeName;
        final String userName;

        Session(String baseUrl, String token, String storeCode, String storeName, String userName) {
            this.baseUrl = normalizeBaseUrl(baseUrl);
            this.token = token;
            this.storeCode = storeCode;
            this.storeName = storeName;
            this.userName = userName;
        }
    }

    /**
     * Exactly one of the two methods is invoked per request, always on the main thread.
     */
    interface Callback {
        void onSuccess(JSONObject response);
        void onError(String message);
    }

    /**
     * Each getBleCommand call ends in exactly one of these three methods, posted to the main
     * thread.
     */
    interface CommandCallback {
        void onReady(CloudApiClient.Command command);
        void onNoTask(String message);
        void onError(String message);
    }

    private static final String DOCUMENTED_DEMO_HOST = "sample.esl-cloud.example";
    private static final String DOCUMENTED_DEMO_SIGN = "YOUR_SIGN_HERE";

    /**
     * One thread with an unbounded queue means tasks are rejected only after shutdown;
     * DiscardPolicy then drops them silently, so no callback fires for calls made after
     * shutdown().
     */
    private final ExecutorService executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<>(), new ThreadPoolExecutor.DiscardPolicy());
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Login succeeds only when error_code is exactly 0 and a non-blank token comes back; a missing
     * error_code defaults to -1 here, so it fails. An empty reply body becomes {"error_code":0}
     * with no token, so it fails too.
     */
    void login(String baseUrl, String userName, String password, Callback callback) {
        executor.execute(() -> {
            try {
                String normalizedUrl = normalizeBaseUrl(baseUrl);
                String query = "username=" + encode(userName) + "&password=" + encode(password);
                JSONObject response =
                    request("GET", normalizedUrl + "/mobile/login?" + query, null, null);
                if (response.optInt("error_code", -1) != 0 ||
                    response.optString("token").isBlank()) {
                    throw new IOException("用户名、密码或服务器地址不正确");
                }
                main.post(() -> callback.onSuccess(response));
            } catch (IOException | JSONException exception) {
                postError(callback, readable(exception));
            }
        });
    }

    void getProducts(Session session, String search, Callback callback) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("page", 1);
            payload.put("size", 100);
            // A null or blank search is sent as JSON null rather than an empty string.
            payload.put("search", search == null || search.isBlank() ? JSONObject.NULL : search);
            payload.put("search_type", "all");
            payload.put("get_count", false);
        } catch (JSONException ignored) {
            // Keys are non-null literals, so put cannot fail here.
        }
        post(session, "/mobile/getProductList/overview", payload, callback);
    }

    void getTemplates(Session session, Callback callback) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("templateShow", "store");
            payload.put("type", "epd");
            payload.put("page", 1);
            payload.put("search", JSONObject.NULL);
            payload.put("show_store", true);
            payload.put("is_default", true);
            payload.put("show_admin", false);
            payload.put("only_admin", false);
            payload.put("get_count", false);
        } catch (JSONException ignored) {
            // Keys are non-null literals, so put cannot fail here.
        }
        post(session, "/mobile/queryDeluxe/template", payload, callback);
    }

    /**
     * When the base URL contains the demo host constant, the product is sent in the flat short-key
     * format to a different path; otherwise it is wrapped under a "product" key.
     */
    void createProduct(Session session, JSONObject product, Callback callback) {
        if (session.baseUrl.contains(DOCUMENTED_DEMO_HOST)) {
            post(session, "/api/default/product/create",
                cloudProductPayload(session, product), callback);
            return;
        }
        post(session, "/mobile/create/product", productEnvelope(product), callback);
    }

    void updateProduct(Session session, JSONObject product, Callback callback) {
        // On the demo host an update goes to the same create path as createProduct, so both calls
        // send an identical request there.
        if (session.baseUrl.contains(DOCUMENTED_DEMO_HOST)) {
            post(session, "/api/default/product/create",
                cloudProductPayload(session, product), callback);
            return;
        }
        post(session, "/mobile/adjustPlus/product", productEnvelope(product), callback);
    }

    static JSONObject productEnvelope(JSONObject product) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("product", product == null ? new JSONObject() : product);
        } catch (JSONException ignored) {
            // Keys are non-null literals, so put cannot fail here.
        }
        return payload;
    }

    /**
     * Requires a non-null product, because optString is called on it directly. Missing keys become
     * empty strings, except the three prices, which default to "0.00". The loop copies
     * field1..field16 into f1..f16, so field7 becomes f7.
     */
    static JSONObject cloudProductPayload(Session session, JSONObject product) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("store_code", session.storeCode);
            payload.put("pi", product.optString("product_inner_code"));
            payload.put("pc", product.optString("product_code"));
            payload.put("pn", product.optString("product_name"));
            payload.put("ps", product.optString("product_spec"));
            payload.put("pg", product.optString("product_grade"));
            payload.put("pu", product.optString("product_unit"));
            payload.put("pp", product.optString("product_price", "0.00"));
            payload.put("vp", product.optString("product_vip_price", "0.00"));
            payload.put("pim", product.optString("product_image"));
            payload.put("pop", product.optString("product_origin_price", "0.00"));
            payload.put("po", product.optString("product_origin"));
            payload.put("pm", product.optString("product_mfrs"));
            payload.put("pqr", product.optString("product_qrcode"));
            for (int index = 1; index <= 16; index++) {
                payload.put("f" + index, product.optString("field" + index));
            }
            payload.put("promotion", "1");
            payload.put("is_base64", "0");
            payload.put("sign", DOCUMENTED_DEMO_SIGN);
        } catch (JSONException ignored) {
            // Keys are non-null literals, so put cannot fail here.
        }
        return payload;
    }

    void bindBle(
        Session session,
        String bleCode,
        String productCode,
        int templateId,
        Callback callback
    ) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("esl_code", bleCode);
            payload.put("product_code", productCode);
            // The same code is sent both as a single value and as a one-element array.
            payload.put("product_codes", new JSONArray().put(productCode));
            payload.put("template_id", templateId);
        } catch (JSONException ignored) {
            // Keys are non-null literals, so put cannot fail here.
        }
        post(session, "/mobile/bind/ble", payload, callback);
    }

    void getBleTasks(Session session, String action, Callback callback) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("action", action);
            payload.put("page", 1);
            payload.put("size", 100);
            payload.put("search", JSONObject.NULL);
            payload.put("search_type", "all");
            payload.put("get_count", false);
        } catch (JSONException ignored) {
            // Keys are non-null literals, so put cannot fail here.
        }
        post(session, "/mobile/getBleList/overview", payload, callback);
    }

    void triggerBleTasks(Session session, Callback callback) {
        post(session, "/mobile/trigger/task", new JSONObject(), callback);
    }

    /**
     * A reply that is a JSON object is checked in three stages. A nonzero error_code yields
     * onNoTask. Otherwise a direct "cmds" command yields onReady. Failing that, "data", or the
     * whole object wrapped in an array, is handed to CloudApiClient.parseCommand. Non-object text,
     * such as a bare array, goes straight to parseCommand.
     */
    void getBleCommand(Session session, String bleCode, CommandCallback callback) {
        executor.execute(() -> {
            try {
                String raw = requestRaw("GET",
                    session.baseUrl + "/mobile/getTask/ble?esl_code=" + encode(bleCode),
                    session.token, null);
                String content = raw == null ? "" : raw.trim();
                if (content.startsWith("{")) {
                    JSONObject response = new JSONObject(content);
                    // Unlike login, a missing error_code defaults to 0 here, so it counts as
                    // success.
                    int resultCode = response.optInt("error_code", 0);
                    if (resultCode != 0) {
                        // Falls back from "error" to "message" and then to "NO_VALUE", which
                        // readableTaskError maps to a no-pending-image message.
                        String message = response.optString(
                            "error", response.optString("message", "NO_VALUE")
                        );
                        main.post(() -> callback.onNoTask(readableTaskError(message)));
                        return;
                    }
                    CloudApiClient.Command directCommand =
                        parseMobileCommand(response, bleCode);
                    if (directCommand != null) {
                        main.post(() -> callback.onReady(directCommand));
                        return;
                    }
                    Object data = response.opt("data");
                    content = data == null || data == JSONObject.NULL
                        ? new JSONArray().put(response).toString()
                        : data.toString();
                }
                CloudApiClient.Command command =
                    CloudApiClient.parseCommand(content, bleCode);
                if (command == null) {
                    main.post(() -> callback.onNoTask("该价签当前没有可领取的刷新图像"));
                    return;
                }
                main.post(() -> callback.onReady(command));
            } catch (IOException | JSONException exception) {
                postCommandError(callback, readable(exception));
            }
        });
    }

    /**
     * Returns null when the reply names a different device; the match ignores case, and the check
     * is skipped if either code is blank or null. The first cmds entry that has both a service and
     * a value wins, and "b64dat" is used when "value" is absent. For example,
     * [{service:"",value:"x"},{service:"s",b64dat:"y"}] yields Command("s","y").
     */
    static CloudApiClient.Command parseMobileCommand(JSONObject response, String bleCode) {
        if (response == null) return null;
        String deviceCode = response.optString("esl_code");
        if (!deviceCode.isBlank() &&
            bleCode != null &&
            !deviceCode.equalsIgnoreCase(bleCode)) {
            return null;
        }
        JSONArray commands = response.optJSONArray("cmds");
        if (commands == null) return null;
        for (int index = 0; index < commands.length(); index++) {
            JSONObject item = commands.optJSONObject(index);
            if (item == null) continue;
            String serviceUuid = item.optString("service");
            String value = item.optString("value", item.optString("b64dat"));
            if (!serviceUuid.isBlank() && !value.isBlank()) {
                return new CloudApiClient.Command(serviceUuid, value);
            }
        }
        return null;
    }

    /**
     * Success posts result 0 to the ack path; failure posts result 1 to the report path. The no-op
     * callback means the outcome of this report is ignored.
     */
    void acknowledgeBle(
        Session session,
        String bleCode,
        boolean success,
        String message
    ) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("esl_code", bleCode);
            payload.put("result", success ? 0 : 1);
            payload.put("status", success ? "success" : "error");
            payload.put("message", message == null ? "" : message);
        } catch (JSONException ignored) {
            // Keys are non-null literals, so put cannot fail here.
        }
        post(
            session,
            success ? "/mobile/ack/ble" : "/mobile/report/ble",
            payload,
            new Callback() {
                @Override
                public void onSuccess(JSONObject response) { }
                @Override
                public void onError(String message) { }
            }
        );
    }

    /**
     * A nonzero error_code becomes an IOException caught in the same block. Its message is taken
     * from error_message, then message, then error, then a fixed default, so the caller gets
     * onError with the most specific text available.
     */
    private void post(
        Session session,
        String path,
        JSONObject body,
        Callback callback
    ) {
        executor.execute(() -> {
            try {
                JSONObject response =
                    request("POST", session.baseUrl + path, session.token, body);
                if (response.optInt("error_code", 0) != 0) {
                    String message = response.optString("error_message",
                        response.optString("message",
                            response.optString("error", "服务器拒绝了请求")));
                    throw new IOException(message);
                }
                main.post(() -> callback.onSuccess(response));
            } catch (IOException | JSONException exception) {
                postError(callback, readable(exception));
            }
        });
    }

    private static JSONObject request(
        String method,
        String urlText,
        String token,
        JSONObject body
    ) throws IOException, JSONException {
        String raw = requestRaw(method, urlText, token, body);
        // An empty body is treated as success by synthesizing {"error_code":0}; non-object text
        // makes the JSONObject constructor throw JSONException.
        if (raw == null || raw.isBlank()) return new JSONObject().put("error_code", 0);
        return new JSONObject(raw);
    }

    private static String requestRaw(
        String method,
        String urlText,
        String token,
        JSONObject body
    ) throws IOException {
        HttpURLConnection connection =
            (HttpURLConnection) new URL(urlText).openConnection();
        // Connect timeout is 12 s and read timeout 30 s; exceeding either surfaces as an
        // IOException.
        connection.setConnectTimeout(12000);
        connection.setReadTimeout(30000);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Accept-Language", "zh-CN,zh;q=0.9,en;q=0.7");
        connection.setRequestProperty("User-Agent", "TagCloud Android/2.0.0");
        // The token header is sent only when non-blank, so unauthenticated login requests carry
        // none.
        if (token != null && !token.isBlank()) {
            connection.setRequestProperty("token", token);
        }
        if (body != null) {
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            // Fixed-length mode needs the exact UTF-8 byte count, not the character count;
            // multi-byte text would otherwise be truncated or over-declared.
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(bytes);
            }
        }
        int statusCode = connection.getResponseCode();
        // Non-2xx responses are read from the error stream, which can be null; readFully turns
        // that into an empty string.
        String raw = readFully(statusCode >= 200 && statusCode < 300
            ? connection.getInputStream()
            : connection.getErrorStream());
        connection.disconnect();
        // The body is read before throwing so that httpErrorMessage can pull a server message out
        // of it.
        if (statusCode < 200 || statusCode >= 300) {
            throw new IOException(httpErrorMessage(statusCode, raw));
        }
        return raw;
    }

    /**
     * Matches case-insensitively on substrings. For example, "服务器连接失败（HTTP 409）" lowercases to
     * text containing "http 409" and returns true, while a null message becomes "" and returns
     * false.
     */
    static boolean shouldRetryProductAsUpdate(String message) {
        String text = message == null ? "" : message.toLowerCase(Locale.ROOT);
        return text.contains("exist") ||
            text.contains("already") ||
            text.contains("存在") ||
            text.contains("重复") ||
            text.contains("http 409") ||
            text.contains("http 422") ||
            text.contains("http 500");
    }

    /**
     * Appends the status to the first non-blank of error_message, message or error. A non-JSON or
     * blank body gives the generic text instead, so status 404 with body "not found" yields
     * "服务器连接失败（HTTP 404）".
     */
    static String httpErrorMessage(int statusCode, String body) {
        String detail = "";
        if (body != null && !body.isBlank()) {
            try {
                JSONObject json = new JSONObject(body);
                detail = json.optString(
                    "error_message",
                    json.optString("message", json.optString("error", ""))
                ).trim();
            } catch (JSONException ignored) {
                detail = "";
            }
        }
        if (detail.isBlank()) {
            return "服务器连接失败（HTTP " + statusCode + "）";
        }
        return detail + "（HTTP " + statusCode + "）";
    }

    /**
     * readLine strips line terminators and lines are appended without separators, so a multi-line
     * body comes back as one joined line.
     */
    private static String readFully(InputStream input) throws IOException {
        if (input == null) return "";
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
            new InputStreamReader(input, StandardCharsets.UTF_8)
        )) {
            String line;
            while ((line = reader.readLine()) != null) builder.append(line);
        }
        return builder.toString();
    }

    private void postError(Callback callback, String message) {
        main.post(() -> callback.onError(message));
    }

    private void postCommandError(CommandCallback callback, String message) {
        main.post(() -> callback.onError(message));
    }

    /**
     * A null value encodes as the empty string. UTF-8 is always supported, so the catch returns
     * the value unencoded only as a formality.
     */
    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException exception) {
            return value == null ? "" : value;
        }
    }

    private static String normalizeBaseUrl(String value) {
        String url = value == null ? "" : value.trim();
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://" + url;
        }
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    /**
     * Exceptions with no message, such as some timeouts, get a generic network-failure text so
     * callbacks never receive null.
     */
    private static String readable(Exception exception) {
        String message = exception.getMessage();
        return message == null || message.isBlank()
            ? "网络请求失败，请检查服务器和网络"
            : message;
    }

    /**
     * Maps the NO_DEVICE and NO_VALUE codes, ignoring case; any other non-blank code passes
     * through unchanged, and a null or blank one gets a default message.
     */
    private static String readableTaskError(String error) {
        if ("NO_DEVICE".equalsIgnoreCase(error)) return "服务器没有识别到该蓝牙价签";
        if ("NO_VALUE".equalsIgnoreCase(error)) return "该价签当前没有待刷新的图像";
        return error == null || error.isBlank() ? "服务器没有返回刷新任务" : error;
    }

    /**
     * shutdownNow interrupts the running request and drops queued ones, whose callbacks then never
     * fire.
     */
    void shutdown() {
        executor.shutdownNow();
    }
}
