/*
 * Signs a user in with Google through the browser using the authorization-code flow with PKCE, and
 * hands back the resulting ID token through a Callback. startSignIn builds the authorization URL
 * from a random state and code verifier, stores them in the single static pendingRequest, and
 * opens the browser. handleCallbackUri later takes and clears that request and checks the redirect
 * URI against the stored state. It then trades the code for the token on a background thread and
 * posts the result to the main thread. Only one sign-in can be pending at a time, and all access
 * to pendingRequest is guarded by the class lock.
 */
package com.dormevex.tagcloud;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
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
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Google OAuth (PKCE) 登录，换取 Google ID token。
 */
final class GoogleOAuthManager {

    /**
     * Receives the outcome of a sign-in: success and error from handleCallbackUri arrive on the
     * main thread, while early errors from startSignIn and onCancel run on the calling thread.
     */
    interface Callback {
        void onSuccess(String googleIdToken);
        void onError(String message);
        void onCancel();
    }

    private static final String AUTH_ENDPOINT = System.getProperty("tagcloud.google.auth", "https://accounts.google.com/o/oauth2/v2/auth");
    private static final String TOKEN_ENDPOINT = System.getProperty("tagcloud.google.token", "https://oauth2.googleapis.com/token");

    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * A single worker thread runs token exchanges one at a time, keeping network I/O off the main
     * thread.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * Holds everything the token exchange needs once the browser returns; the verifier must match
     * the challenge sent earlier, and the state is checked against the redirect.
     */
    private static final class PendingRequest {
        final String clientId;
        final String redirectUri;
        final String state;
        final String codeVerifier;
        final Callback callback;

        PendingRequest(
            String clientId,
            String redirectUri,
            String state,
            String codeVerifier,
            Callback callback
        ) {
            this.clientId = clientId;
            this.redirectUri = redirectUri;
            this.state = state;
            this.codeVerifier = codeVerifier;
            this.callback = callback;
        }
    }

    /**
     * The one in-flight sign-in, or null; startSignIn replaces it, and handleCallbackUri or the
     * cancel path takes it and clears it under the class lock.
     */
    private static PendingRequest pendingRequest;

    private GoogleOAuthManager() {}

    static synchronized boolean isPending() {
        return pendingRequest != null;
    }

    /**
     * Clears any in-flight request and reports onCancel; it does nothing when no request is
     * pending, so it can be called on every return to the app. The callback runs while the class
     * lock is still held.
     */
    static synchronized void cancelPendingIfReturningWithoutCallback() {
        PendingRequest request = pendingRequest;
        if (request == null) {
            return;
        }
        Callback callback = request.callback;
        pendingRequest = null;
        if (callback != null) {
            callback.onCancel();
        }
    }

    static String configuredClientId() {
        return "YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com".trim();
    }

    /**
     * Reverses the dot-separated parts of the client ID to form the app's custom scheme, e.g.
     * "a.b.c" becomes "c.b.a"; null or blank input gives "".
     */
    static String reversedScheme(String clientId) {
        String normalized = clientId == null ? "" : clientId.trim();
        if (normalized.isEmpty()) return "";
        List<String> parts = Arrays.asList(normalized.split("\\."));
        List<String> reversed = new ArrayList<>(parts);
        Collections.reverse(reversed);
        return String.join(".", reversed);
    }

    /**
     * Appends the fixed path to the reversed scheme; an empty scheme yields "" rather than a URI
     * with no scheme.
     */
    static String redirectUri(String clientId) {
        String scheme = reversedScheme(clientId);
        if (scheme.isEmpty()) return "";
        return scheme + ":/oauth2redirect";
    }

    /**
     * Hashes the UTF-8 bytes and encodes them as base64url without padding, so the 32-byte digest
     * always becomes 43 characters; null hashes as "".
     */
    static String sha256Base64Url(String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digest.digest((value == null ? "" : value).getBytes(StandardCharsets.UTF_8));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }

    /**
     * Encodes as base64url without padding: 24 random bytes give 32 characters and 48 give 64,
     * none of which need escaping in a URL.
     */
    static String randomUrlSafeString(int byteLength) {
        byte[] buf = new byte[byteLength];
        RANDOM.nextBytes(buf);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(buf);
    }

    /**
     * Joins the pairs in list order as key=value separated by '&', percent-encoding both sides; an
     * empty list gives "".
     */
    static String formUrlEncoded(List<Map.Entry<String, String>> params) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < params.size(); i++) {
            if (i > 0) out.append('&');
            Map.Entry<String, String> param = params.get(i);
            out.append(percentEncode(param.getKey()))
                .append('=')
                .append(percentEncode(param.getValue()));
        }
        return out.toString();
    }

    /**
     * Encodes every UTF-8 byte outside A–Z, a–z, 0–9 and -._~ as %XX with uppercase hex, so a
     * space becomes %20 rather than '+'; e.g. "a b/é" becomes "a%20b%2F%C3%A9". Locale.US keeps
     * the hex digits ASCII.
     */
    static String percentEncode(String value) {
        byte[] bytes = (value == null ? "" : value).getBytes(StandardCharsets.UTF_8);
        StringBuilder out = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masks the signed byte to 0–255 so bytes above 0x7F encode as two hex digits instead
            // of a negative number.
            int c = b & 0xFF;
            boolean unreserved = (c >= 'A' && c <= 'Z')
                || (c >= 'a' && c <= 'z')
                || (c >= '0' && c <= '9')
                || c == '-'
                || c == '.'
                || c == '_'
                || c == '~';
            if (unreserved) {
                out.append((char) c);
            } else {
                out.append(String.format(Locale.US, "%%%02X", c));
            }
        }
        return out.toString();
    }

    /**
     * Only the SHA-256 challenge goes into the URL; the verifier stays in pendingRequest until the
     * token exchange. prompt=select_account asks Google to show the account chooser.
     */
    static String buildAuthorizationUrl(
        String clientId,
        String redirectUri,
        String state,
        String codeChallenge
    ) {
        List<Map.Entry<String, String>> params = new ArrayList<>();
        params.add(new AbstractMap.SimpleImmutableEntry<>("client_id", clientId));
        params.add(new AbstractMap.SimpleImmutableEntry<>("redirect_uri", redirectUri));
        params.add(new AbstractMap.SimpleImmutableEntry<>("response_type", "code"));
        params.add(new AbstractMap.SimpleImmutableEntry<>("scope", "openid email profile"));
        params.add(new AbstractMap.SimpleImmutableEntry<>("state", state));
        params.add(new AbstractMap.SimpleImmutableEntry<>("code_challenge", codeChallenge));
        params.add(new AbstractMap.SimpleImmutableEntry<>("code_challenge_method", "S256"));
        params.add(new AbstractMap.SimpleImmutableEntry<>("prompt", "select_account"));
        return AUTH_ENDPOINT + "?" + formUrlEncoded(params);
    }

    /**
     * Holds either a code or an error message; nulls become "", and success means a non-empty code
     * with no error.
     */
    static final class CallbackParseResult {
        final String code;
        final String errorMessage;

        CallbackParseResult(String code, String errorMessage) {
            this.code = code == null ? "" : code;
            this.errorMessage = errorMessage == null ? "" : errorMessage;
        }

        boolean isSuccess() {
            return !code.isEmpty() && errorMessage.isEmpty();
        }
    }

    private static final String STATE_MISMATCH_MESSAGE = "第三方登录回调验证失败，请重试。";

    /**
     * Reads the text after the first '?', drops anything from '#', splits it on '&' and decodes
     * each key and value. A repeated key keeps its last value, and a key without '=' maps to "".
     * Provider errors are reported first; then the returned state must equal expectedState exactly
     * and a code must be present. Example: "x:/oauth2redirect?state=s1&code=4%2Fab" with
     * expectedState "s1" yields code "4/ab".
     */
    static CallbackParseResult parseCallbackUri(String rawUri, String expectedState) {
        if (rawUri == null || rawUri.isBlank()) {
            return new CallbackParseResult("", STATE_MISMATCH_MESSAGE);
        }
        int fragmentOrQuery = rawUri.indexOf('?');
        // No '?' or nothing after it means there are no parameters to check, which is treated like
        // a failed state check.
        if (fragmentOrQuery < 0 || fragmentOrQuery + 1 >= rawUri.length()) {
            return new CallbackParseResult("", STATE_MISMATCH_MESSAGE);
        }
        String query = rawUri.substring(fragmentOrQuery + 1);
        int hash = query.indexOf('#');
        if (hash >= 0) {
            query = query.substring(0, hash);
        }
        Map<String, String> params = new HashMap<>();
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = urlDecode(eq >= 0 ? pair.substring(0, eq) : pair);
            String value = eq >= 0 ? urlDecode(pair.substring(eq + 1)) : "";
            params.put(key, value);
        }

        String error = safeTrim(params.get("error"));
        String errorDescription = safeTrim(params.get("error_description"));
        if (!error.isEmpty()) {
            if ("access_denied".equals(error)) {
                return new CallbackParseResult("",
                    "Google 拒绝了授权（测试模式下请确认该 Google 账号已加入 Google Cloud 测试用户列表）。");
            }
            String detail = !errorDescription.isEmpty() ? error + ": " + errorDescription : error;
            return new CallbackParseResult("", "Google OAuth error (" + detail + ").");
        }

        String returnedState = safeTrim(params.get("state"));
        String code = safeTrim(params.get("code"));
        // A null expectedState never matches, so a callback with no stored state always fails.
        if (expectedState == null || !expectedState.equals(returnedState) || code.isEmpty()) {
            return new CallbackParseResult("", STATE_MISMATCH_MESSAGE);
        }
        return new CallbackParseResult(code, "");
    }

    /**
     * The callback must be non-null, and the Activity must be able to start an ACTION_VIEW intent.
     */
    static void startSignIn(Activity activity, Callback callback) {
        String clientId = configuredClientId();
        if (clientId.isEmpty()) {
            callback.onError("尚未配置 Google 客户端 ID。");
            return;
        }
        String redirectUri = redirectUri(clientId);
        String state = randomUrlSafeString(24);
        String codeVerifier = randomUrlSafeString(48);
        String codeChallenge = sha256Base64Url(codeVerifier);
        String url = buildAuthorizationUrl(clientId, redirectUri, state, codeChallenge);

        // The request is stored before the browser opens so that the redirect finds it when the
        // browser returns.
        synchronized (GoogleOAuthManager.class) {
            pendingRequest = new PendingRequest(clientId, redirectUri, state, codeVerifier, callback);
        }

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(intent);
        } catch (Exception e) {
            // A launch failure clears the request so isPending turns false, then reports the error
            // synchronously.
            synchronized (GoogleOAuthManager.class) {
                pendingRequest = null;
            }
            callback.onError("Unable to open browser for Google sign-in.");
        }
    }

    static void handleCallbackUri(Uri uri) {
        PendingRequest request;
        // Taking and clearing in one locked step means a repeated or late redirect finds nothing
        // and is ignored.
        synchronized (GoogleOAuthManager.class) {
            request = pendingRequest;
            pendingRequest = null;
        }
        if (request == null || request.callback == null) {
            return;
        }

        // Parsing runs on the caller's thread; only the network exchange goes to EXECUTOR, and
        // every outcome is posted back through this main-looper handler.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        CallbackParseResult parsed = parseCallbackUri(
            uri == null ? "" : uri.toString(),
            request.state
        );
        if (!parsed.isSuccess()) {
            mainHandler.post(() -> request.callback.onError(parsed.errorMessage));
            return;
        }

        EXECUTOR.execute(() -> {
            try {
                String idToken = exchangeCodeForIdToken(
                    parsed.code,
                    request.clientId,
                    request.redirectUri,
                    request.codeVerifier
                );
                mainHandler.post(() -> request.callback.onSuccess(idToken));
            } catch (Exception e) {
                // An exception with no message falls back to a generic retry text, so onError
                // never receives null or blank.
                String msg = e.getMessage();
                if (msg == null || msg.isBlank()) {
                    msg = "Google 登录换取令牌失败，请重试。";
                }
                String finalMsg = msg;
                mainHandler.post(() -> request.callback.onError(finalMsg));
            }
        });
    }

    /**
     * Posts a form body with the code, verifier and redirect URI and returns the id_token from a
     * 2xx JSON reply. Otherwise it throws IOException carrying the provider's error and
     * description when present, or only the HTTP status.
     */
    private static String exchangeCodeForIdToken(
        String code,
        String clientId,
        String redirectUri,
        String codeVerifier
    ) throws IOException {
        List<Map.Entry<String, String>> params = new ArrayList<>();
        params.add(new AbstractMap.SimpleImmutableEntry<>("client_id", clientId));
        params.add(new AbstractMap.SimpleImmutableEntry<>("code", code));
        params.add(new AbstractMap.SimpleImmutableEntry<>("code_verifier", codeVerifier));
        params.add(new AbstractMap.SimpleImmutableEntry<>("grant_type", "authorization_code"));
        params.add(new AbstractMap.SimpleImmutableEntry<>("redirect_uri", redirectUri));
        byte[] body = formUrlEncoded(params).getBytes(StandardCharsets.UTF_8);

        HttpURLConnection conn = (HttpURLConnection) new URL(TOKEN_ENDPOINT).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        conn.setRequestProperty("Accept", "application/json");
        conn.setDoOutput(true);
        // Fixed-length mode declares exactly the body size that is written next.
        conn.setFixedLengthStreamingMode(body.length);
        try (OutputStream os = conn.getOutputStream()) {
            os.write(body);
        }

        int status = conn.getResponseCode();
        // Non-2xx replies carry their body on the error stream; it may be null, which readFully
        // turns into "".
        InputStream stream = status >= 200 && status < 300
            ? conn.getInputStream()
            : conn.getErrorStream();
        String raw = readFully(stream);
        conn.disconnect();

        try {
            // A blank body parses as an empty object, so the error checks below fall through to
            // the status-only message.
            JSONObject json = new JSONObject(raw.isBlank() ? "{}" : raw);
            // A 2xx reply without id_token is not returned; it falls through to the error checks.
            if (status >= 200 && status < 300) {
                String idToken = json.optString("id_token", "").trim();
                if (!idToken.isEmpty()) {
                    return idToken;
                }
            }
            String apiError = json.optString("error", "").trim();
            String apiDetail = json.optString("error_description", "").trim();
            if (!apiError.isEmpty() || !apiDetail.isEmpty()) {
                // E.g. error "invalid_grant" with description "Bad Request" gives "invalid_grant:
                // Bad Request"; when only one is present, that one is used alone.
                String detail = !apiError.isEmpty() && !apiDetail.isEmpty()
                    ? apiError + ": " + apiDetail
                    : (apiError.isEmpty() ? apiDetail : apiError);
                throw new IOException("Google token exchange failed (HTTP " + status + " " + detail + ").");
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception ignored) {
            // 非 JSON 错误页，退回状态码说明
        }
        throw new IOException("Google 登录换取令牌失败（HTTP " + status + "），请检查网络代理后重试。");
    }

    /**
     * Joins the lines without their line breaks, which is enough for the JSON parser; the reader
     * and stream are closed afterwards.
     */
    private static String readFully(InputStream stream) throws IOException {
        if (stream == null) return "";
        StringBuilder sb = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
            new InputStreamReader(stream, StandardCharsets.UTF_8)
        )) {
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        }
        return sb.toString();
    }

    /**
     * URLDecoder also turns '+' into a space; a malformed escape such as "%zz" leaves the value
     * undecoded instead of failing the whole parse.
     */
    private static String urlDecode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (IllegalArgumentException | UnsupportedEncodingException e) {
            return value == null ? "" : value;
        }
    }

    private static String safeTrim(String value) {
        return value == null ? "" : value.trim();
    }
}
