/*
 * Talks to a template server over HTTP on one background thread: it logs in with a web form, then
 * loads, saves or creates EPD templates and reports each result on the Android main thread through
 * a Callback. Each public call first runs authenticate, which either reuses the stored base, user
 * and CSRF token or starts a new cookie store and posts the login form with a token scraped from
 * the login page. Every request goes through request, which attaches stored cookies and the CSRF
 * header, follows redirects itself and turns any non-2xx status into an IOException. Save and
 * create fetch the template creation page first, to refresh the CSRF token and, for create, to
 * scrape the new template's code and form token. Any failure clears the stored base, so the next
 * call logs in again.
 */
package com.dormevex.tagcloud;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class CloudTemplateApiClient {
    interface Callback { void onSuccess(JSONObject data); void onError(String msg); }

    /**
     * Each pattern captures the first quoted attribute value that follows a matching name
     * attribute in the same tag, so name must come before value or content; match returns that
     * capture, or "" when nothing matches.
     */
    private static final Pattern TOKEN_PATTERN = Pattern.compile(
            "name=[\"']_token[\"'][^>]*value=[\"']([^\"']+)");
    private static final Pattern META_TOKEN_PATTERN = Pattern.compile(
            "name=[\"']csrf-token[\"'][^>]*content=[\"']([^\"']+)");
    private static final Pattern CODE_PATTERN = Pattern.compile(
            "name=[\"']code[\"'][^>]*value=[\"']([^\"']+)");

    /**
     * Calls run one at a time in submission order, and the cookie store, session fields and token
     * are only changed from this thread.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Replaced on every fresh login, so cookies from an earlier session are dropped.
     */
    private CookieManager cookies = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
    private String authenticatedBase = "";
    private String authenticatedUser = "";
    /**
     * Starts empty, and authenticate reuses a session only when this is non-blank, so a new client
     * always logs in on its first call.
     */
    private String csrfToken = "";

    void loadTemplate(String base, String username, String password, String code,
                         Callback callback) {
        executor.execute(() -> {
            try {
                authenticate(base, username, password);
                String response = request("GET", normalize(base)
                        + "/api/vue/template?type=epd&code=" + encode(code), null, null);
                JSONObject json = new JSONObject(response);
                // A reply without a non-blank "code" field counts as a failure even when the HTTP
                // status was 2xx.
                if (json.optString("code").isBlank()) {
                    throw new IOException("服务器没有返回模板内容");
                }
                main.post(() -> callback.onSuccess(json));
            } catch (Exception error) {
                postError(callback, error);
            }
        });
    }

    void saveTemplate(String base, String username, String password, String code,
                         String json, String image, Callback callback) {
        executor.execute(() -> {
            try {
                authenticate(base, username, password);
                refreshCsrf(base);
                JSONObject body = new JSONObject()
                        .put("json", json)
                        .put("image", image)
                        .put("params", new JSONObject().put("type", "epd").put("code", code));
                String response = request("POST", normalize(base) + "/api/vue/upload_template",
                        body.toString().getBytes(StandardCharsets.UTF_8), "application/json");
                // An empty body counts as success, and a missing err_code defaults to 0, which
                // also means success.
                JSONObject result = response.isBlank() ? new JSONObject() : new JSONObject(response);
                int errorCode = result.optInt("err_code", 0);
                if (errorCode != 0) throw new IOException(result.optString("message", "模板保存失败"));
                main.post(() -> callback.onSuccess(result));
            } catch (Exception error) {
                postError(callback, error);
            }
        });
    }

    void createTemplate(String base, String username, String password, String name,
                           String model, int orientation, Callback callback) {
        executor.execute(() -> {
            try {
                authenticate(base, username, password);
                // The returned page is the creation form, which supplies both the fresh template
                // code and the form's own _token.
                String page = refreshCsrf(base);
                String templateCode = match(CODE_PATTERN, page);
                String pageToken = match(TOKEN_PATTERN, page);
                if (templateCode.isBlank() || pageToken.isBlank()) {
                    throw new IOException("无法取得模板创建参数");
                }
                String body = "_token=" + encode(pageToken)
                        + "&code=" + encode(templateCode)
                        + "&name=" + encode(name)
                        + "&default=off&unbind_default=off&promotion=1&group=0"
                        + "&esltype_code=" + encode(model)
                        + "&orientation=" + orientation;
                // The response body is ignored, so success means only that the final status after
                // redirects was 2xx; the code handed back is the one scraped from the form.
                request("POST", normalize(base) + "/admin/esl_template",
                        body.getBytes(StandardCharsets.UTF_8),
                        "application/x-www-form-urlencoded");
                JSONObject result = new JSONObject().put("code", templateCode);
                main.post(() -> callback.onSuccess(result));
            } catch (Exception error) {
                postError(callback, error);
            }
        });
    }

    private void authenticate(String base, String username, String password) throws IOException {
        String normalized = normalize(base);
        // Reuse the existing session for the same server and user, until a call fails.
        if (normalized.equals(authenticatedBase) && username.equals(authenticatedUser)
                && !csrfToken.isBlank()) {
            return;
        }
        cookies = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
        // Also installs this store as the process-wide default cookie handler.
        CookieHandler.setDefault(cookies);
        String loginPage = request("GET", normalized + "/admin/auth/login", null, null);
        String token = match(TOKEN_PATTERN, loginPage);
        if (token.isBlank()) throw new IOException("无法打开服务器登录页");
        String form = "_token=" + encode(token)
                + "&username=" + encode(username)
                + "&password=" + encode(password);
        String loginResponse = request("POST", normalized + "/admin/auth/login",
                form.getBytes(StandardCharsets.UTF_8),
                "application/x-www-form-urlencoded");
        // A rejected login is recognised when the final page still contains both the username and
        // password inputs, that is, the login form shown again.
        if (loginResponse.contains("name=\"username\"") && loginResponse.contains("name=\"password\"")) {
            throw new IOException("模板服务器登录失败");
        }
        authenticatedBase = normalized;
        authenticatedUser = username;
        // Storing the login form token here is what lets the reuse check above pass on later
        // calls.
        csrfToken = token;
    }

    private String refreshCsrf(String base) throws IOException {
        String page = request("GET", normalize(base) + "/admin/esl_template/create", null, null);
        String token = match(META_TOKEN_PATTERN, page);
        // When the page has no csrf-token meta tag, the previous token is kept.
        if (!token.isBlank()) csrfToken = token;
        return page;
    }

    private String request(String method, String url, byte[] body, String contentType)
            throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(12_000);
        connection.setReadTimeout(45_000);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Accept-Language", "en");
        connection.setRequestProperty("Accept", "application/json,text/html,*/*");
        connection.setRequestProperty("User-Agent", "TagCloud Android/2.0.0");
        try {
            // Cookies stored for this URL become request headers; any error is swallowed, so the
            // request is then sent without them.
            Map<String, List<String>> cookieHeaders =
                    cookies.get(URI.create(url), Collections.emptyMap());
            for (Map.Entry<String, List<String>> entry : cookieHeaders.entrySet()) {
                connection.setRequestProperty(entry.getKey(), String.join("; ", entry.getValue()));
            }
        } catch (Exception ignored) {}
        if (!csrfToken.isBlank()) connection.setRequestProperty("X-CSRF-TOKEN", csrfToken);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            // The body length is known in advance, so the body is streamed with a fixed
            // Content-Length instead of being buffered.
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream stream = connection.getOutputStream()) { stream.write(body); }
        }
        // Reading the status code sends the request, and Set-Cookie headers are saved before any
        // redirect is followed, so the next hop carries them.
        int code = connection.getResponseCode();
        try { cookies.put(URI.create(url), connection.getHeaderFields()); }
        catch (Exception ignored) {}
        // Redirects are followed manually so cookies from each hop are kept.
        if (code >= 300 && code < 400) {
            String redirect = connection.getHeaderField("Location");
            connection.disconnect();
            if (redirect == null || redirect.isBlank()) throw new IOException("服务器跳转失败");
            if (redirect.startsWith("/")) {
                URL old = new URL(url);
                redirect = old.getProtocol() + "://" + old.getAuthority() + redirect;
            }
            return request("GET", redirect, null, null);
        }
        // For error statuses the body comes from the error stream, which can be null; read then
        // returns "".
        String text = read(code >= 200 && code < 300
                ? connection.getInputStream() : connection.getErrorStream());
        connection.disconnect();
        if (code < 200 || code >= 300) {
            throw new IOException("服务器连接失败（HTTP " + code + "）");
        }
        return text;
    }

    /**
     * Each line gets a '\n' appended, so non-empty output always ends with a newline.
     */
    private static String read(InputStream stream) throws IOException {
        if (stream == null) return "";
        StringBuilder output = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) output.append(line).append('\n');
        }
        return output.toString();
    }

    private static String match(Pattern pattern, String text) {
        Matcher matcher = pattern.matcher(text == null ? "" : text);
        return matcher.find() ? matcher.group(1) : "";
    }

    private static String normalize(String url) {
        String normalized = url == null ? "" : url.trim();
        if (!normalized.startsWith("http://") && !normalized.startsWith("https://")) {
            normalized = "http://" + normalized;
        }
        while (normalized.endsWith("/")) normalized = normalized.substring(0, normalized.length() - 1);
        return normalized;
    }

    /**
     * Uses form encoding, where a space becomes '+' and null is sent as an empty value.
     */
    private static String encode(String value) throws IOException {
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8.name());
    }

    private void postError(Callback callback, Exception error) {
        // The failure may come from an expired server session, so the next call logs in again.
        authenticatedBase = "";
        String message = error.getMessage();
        if (message == null || message.isBlank()) message = "模板服务器连接失败";
        // The message is copied into a variable that is never reassigned so the lambda can capture
        // it.
        String safeMessage = message;
        main.post(() -> callback.onError(safeMessage));
    }

    /**
     * Interrupts any running call and drops queued ones; the executor then rejects later calls.
     */
    void shutdown() { executor.shutdownNow(); }
}
