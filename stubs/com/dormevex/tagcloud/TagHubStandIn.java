/*
 * Stand-in for the TagHub cloud and for Google sign-in, on a free loopback port. It serves the
 * endpoints that TagHubApiClient, TagHubCloudClient and GoogleOAuthManager call, keeps every
 * account and its cloud data in memory, and computes each reply from what was stored. Mail that
 * TagHub would send (activation codes, reset links) goes to its log, mails(). Google's part is an
 * authorisation page that redirects with a code and a token endpoint that checks the PKCE verifier
 * and answers an ID token signed with a key that the TagHub part checks. shared() starts one
 * server per class loader and points the app's settings (tagcloud.taghub.url,
 * tagcloud.google.auth, tagcloud.google.token) at it. The JVM's HttpURLConnection refuses PATCH,
 * which Android's accepts; the first start lets it through, as Android does.
 */
package com.dormevex.tagcloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

final class TagHubStandIn {
    static final String CLIENT_ID = "YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com";
    private static TagHubStandIn shared;

    /** One account and everything it keeps in the cloud. */
    static final class Account {
        final String id;
        final String email;
        String password;
        boolean verified;
        final Map<String, String> identities = new LinkedHashMap<>();
        final Map<String, JSONObject> templates = new LinkedHashMap<>();
        final Map<String, JSONObject> products = new LinkedHashMap<>();
        final Map<String, JSONObject> devices = new LinkedHashMap<>();
        final Map<String, JSONObject> tasks = new LinkedHashMap<>();
        final Map<String, JSONObject> bindings = new LinkedHashMap<>();
        final List<JSONObject> images = new ArrayList<>();

        Account(String id, String email) {
            this.id = id;
            this.email = email;
        }
    }

    private final HttpServer server;
    private final byte[] googleKey = new byte[32];
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, Account> accessTokens = new HashMap<>();
    private final Map<String, Account> refreshTokens = new HashMap<>();
    private final Map<String, JSONObject> googleCodes = new HashMap<>();
    private final List<String> mails = new ArrayList<>();
    private int sequence;
    /** What GET /api/v1/locale answers: the stand-in knows no visitor's country, so none by default. */
    volatile String locale = "";

    /**
     * The settings are set on every call: each Robolectric sandbox loads its own copy of the app
     * and of this class, and its app classes read the settings when they first load.
     */
    static synchronized TagHubStandIn shared() {
        if (shared == null) shared = new TagHubStandIn();
        System.setProperty("tagcloud.taghub.url", shared.url());
        System.setProperty("tagcloud.google.auth", shared.url() + "/o/oauth2/v2/auth");
        System.setProperty("tagcloud.google.token", shared.url() + "/token");
        return shared;
    }

    TagHubStandIn() {
        allowPatch();
        random.nextBytes(googleKey);
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        } catch (java.io.IOException failed) {
            throw new IllegalStateException(failed);
        }
        server.createContext("/", this::handle);
        server.start();
    }

    String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    void stop() {
        server.stop(0);
    }

    synchronized List<String> mails() {
        return new ArrayList<>(mails);
    }

    synchronized Account account(String email) {
        return accounts.get(email.trim().toLowerCase());
    }

    /** Creates a verified account with a password, as a finished registration would. */
    synchronized Account addAccount(String email, String password) {
        Account account = new Account("u" + (++sequence), email.trim().toLowerCase());
        account.password = password;
        account.verified = true;
        accounts.put(account.email, account);
        return account;
    }

    /** Opens a session for the account, as a sign-in does, and returns its access token. */
    synchronized String accessToken(Account account) throws Exception {
        return session(account).getString("accessToken");
    }

    /** Ends every session of the account, as token expiry does. */
    synchronized void expireSessions(String email) {
        Account account = account(email);
        accessTokens.values().removeIf(a -> a == account);
        refreshTokens.values().removeIf(a -> a == account);
    }

    private static final class Reply extends Exception {
        final int status;
        final JSONObject body;

        Reply(int status, JSONObject body) {
            super(null, null, false, false);
            this.status = status;
            this.body = body;
        }
    }

    private static Reply error(int status, String message, String code) {
        JSONObject body = new JSONObject();
        try {
            body.put("message", message);
            if (code != null) body.put("error", code);
        } catch (Exception ignored) {
        }
        return new Reply(status, body);
    }

    private void handle(HttpExchange exchange) throws java.io.IOException {
        int status;
        byte[] out;
        String contentType = "application/json; charset=utf-8";
        String location = null;
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getRawPath();
            Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
            String raw = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            if (path.equals("/o/oauth2/v2/auth")) {
                String hint = query.getOrDefault("login_hint", "");
                if (hint.isBlank()) {
                    StringBuilder page = new StringBuilder("<html><body><h1>Sign in with Google</h1><form method=\"get\">");
                    for (Map.Entry<String, String> entry : query.entrySet()) {
                        page.append("<input type=\"hidden\" name=\"").append(entry.getKey()).append("\" value=\"").append(entry.getValue()).append("\">");
                    }
                    page.append("<input name=\"login_hint\" placeholder=\"Email\"><button>Continue</button></form></body></html>");
                    status = 200;
                    contentType = "text/html; charset=utf-8";
                    out = page.toString().getBytes(StandardCharsets.UTF_8);
                } else {
                    // With a login_hint present, this page redirects back at once with a code and
                    // no sign-in or consent step. Google instead shows its own sign-in page and
                    // uses login_hint only to pre-fill or pick the account.
                    location = authorize(query);
                    status = 302;
                    out = new byte[0];
                }
            } else {
                JSONObject reply;
                synchronized (this) {
                    reply = path.equals("/token") ? token(form(raw)) : api(method, path, query,
                            raw.isBlank() ? new JSONObject() : new JSONObject(raw), exchange.getRequestHeaders().getFirst("Authorization"));
                }
                status = reply == null ? 204 : 200;
                out = reply == null ? new byte[0] : reply.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Reply reply) {
            status = reply.status;
            out = reply.body.toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception failed) {
            status = 400;
            out = error(400, String.valueOf(failed.getMessage()), "BAD_REQUEST").body.toString().getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", contentType);
        if (location != null) exchange.getResponseHeaders().set("Location", location);
        exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(out);
        }
    }

    private JSONObject api(String method, String path, Map<String, String> query, JSONObject body, String authorization) throws Exception {
        String route = method + " " + path;
        switch (route) {
            case "GET /api/v1/locale":
                return new JSONObject().put("language", locale);
            case "POST /api/v1/auth/register": {
                String email = body.optString("email").trim().toLowerCase();
                String password = body.optString("password");
                if (!email.contains("@") || password.length() < 8) throw error(400, "邮箱或密码格式无效", "INVALID_INPUT");
                Account existing = accounts.get(email);
                if (existing != null && existing.verified) throw error(409, "该邮箱已注册", "EMAIL_EXISTS");
                Account account = new Account("u" + (++sequence), email);
                account.password = password;
                accounts.put(email, account);
                String code = String.format("%06d", random.nextInt(1000000));
                codes.put(email, code);
                mail(email, "TagHub activation code: " + code);
                return new JSONObject();
            }
            case "POST /api/v1/auth/verify-email": {
                String email = body.optString("email").trim().toLowerCase();
                String code = codes.get(email);
                if (code == null || !code.equals(body.optString("code").trim())) throw error(400, "验证码错误或已过期", "INVALID_CODE");
                codes.remove(email);
                accounts.get(email).verified = true;
                return new JSONObject();
            }
            case "POST /api/v1/auth/login": {
                Account account = accounts.get(body.optString("email").trim().toLowerCase());
                if (account == null || account.password == null || !account.password.equals(body.optString("password"))) {
                    throw error(401, "邮箱或密码错误", "INVALID_CREDENTIALS");
                }
                if (!account.verified) throw error(403, "邮箱未验证", "EMAIL_NOT_VERIFIED");
                return session(account);
            }
            case "POST /api/v1/auth/refresh": {
                Account account = refreshTokens.get(body.optString("refreshToken"));
                if (account == null) throw error(401, "刷新令牌无效", "INVALID_REFRESH_TOKEN");
                String access = newToken();
                accessTokens.put(access, account);
                return new JSONObject().put("accessToken", access).put("refreshToken", body.optString("refreshToken"));
            }
            case "POST /api/v1/auth/request-password-reset": {
                String email = body.optString("email").trim().toLowerCase();
                if (accounts.containsKey(email)) mail(email, "TagHub password reset: /reset?token=" + newToken());
                return new JSONObject();
            }
            case "POST /api/v1/auth/oauth/google": {
                JSONObject claims = verifyIdToken(body.optString("idToken"));
                String sub = claims.getString("sub");
                for (Account account : accounts.values()) {
                    if (sub.equals(account.identities.get("google"))) return session(account);
                }
                String email = claims.optString("email", sub + "@oauth.taghub.local").toLowerCase();
                if (accounts.containsKey(email)) throw error(409, "该邮箱已注册，请登录后绑定 Google", "ACCOUNT_EXISTS_LINK_REQUIRED");
                Account account = new Account("u" + (++sequence), email);
                account.verified = true;
                account.identities.put("google", sub);
                accounts.put(email, account);
                return session(account);
            }
            default:
                break;
        }
        Account account = authorization == null ? null : accessTokens.get(authorization.replaceFirst("^Bearer ", ""));
        if (account == null) throw error(401, "Unauthorized", "UNAUTHORIZED");
        String[] parts = path.split("/");
        String id = parts.length > 4 ? URLDecoder.decode(parts[4], "UTF-8") : "";
        if (route.equals("DELETE /api/v1/me")) {
            if (account.password != null && !account.password.equals(body.optString("password"))) throw error(401, "密码错误", "INVALID_PASSWORD");
            if (account.password == null && !body.optBoolean("confirmDelete")) throw error(400, "请确认删除", "CONFIRM_REQUIRED");
            accounts.remove(account.email);
            accessTokens.values().removeIf(a -> a == account);
            refreshTokens.values().removeIf(a -> a == account);
            return null;
        }
        if (route.equals("GET /api/v1/me/identities")) return identities(account);
        if (route.equals("POST /api/v1/me/identities/google")) {
            String sub = verifyIdToken(body.optString("idToken")).getString("sub");
            for (Account other : accounts.values()) {
                if (other != account && sub.equals(other.identities.get("google"))) throw error(409, "该 Google 账号已绑定其他账号", "IDENTITY_BOUND_OTHER");
            }
            account.identities.put("google", sub);
            return identities(account);
        }
        if (method.equals("DELETE") && path.startsWith("/api/v1/me/identities/")) {
            String provider = parts[5];
            if (account.password == null && account.identities.size() <= 1 && account.identities.containsKey(provider)) {
                throw error(409, "无法解绑唯一的登录方式", "LAST_LOGIN_METHOD");
            }
            account.identities.remove(provider);
            return identities(account);
        }
        switch (method + " " + parts[3] + (parts.length > 4 ? "/" : "")) {
            case "GET templates/":
                if (id.equals("manifest")) {
                    JSONArray items = new JSONArray();
                    for (JSONObject template : account.templates.values()) {
                        items.put(new JSONObject().put("id", template.get("id")).put("hash", template.get("hash"))
                                .put("name", template.get("name")).put("size_label", template.get("size_label")));
                    }
                    return new JSONObject().put("items", items);
                }
                if (!account.templates.containsKey(id)) throw error(404, "模板不存在", "NOT_FOUND");
                return new JSONObject().put("item", account.templates.get(id));
            case "GET templates": {
                List<JSONObject> all = new ArrayList<>(account.templates.values());
                int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
                int limit = Integer.parseInt(query.getOrDefault("limit", "12"));
                JSONArray items = new JSONArray();
                for (int i = offset; i < Math.min(all.size(), offset + limit); i++) items.put(all.get(i));
                return new JSONObject().put("items", items).put("pagination", new JSONObject().put("offset", offset)
                        .put("limit", limit).put("total", all.size()).put("hasMore", offset + limit < all.size()));
            }
            case "POST templates": {
                String design = body.optJSONObject("design") == null ? "{}" : body.getJSONObject("design").toString();
                JSONObject template = new JSONObject().put("id", body.getString("id"))
                        .put("transport", body.optString("transport", "BLE")).put("name", body.optString("name"))
                        .put("type_code", body.optString("typeCode")).put("size_label", body.optString("sizeLabel"))
                        .put("pixel_width", body.optInt("pixelWidth")).put("pixel_height", body.optInt("pixelHeight"))
                        .put("orientation", body.optInt("orientation")).put("design_json", design).put("hash", TagHubBuiltinTemplates.sha256(design.getBytes(StandardCharsets.UTF_8)));
                account.templates.put(template.getString("id"), template);
                return new JSONObject().put("item", template);
            }
            case "GET products":
                return new JSONObject().put("items", new JSONArray(account.products.values()));
            case "POST products": {
                String code = body.optString("product_code");
                if (code.isBlank()) throw error(400, "缺少商品编码", "INVALID_INPUT");
                account.products.put(code, body);
                return new JSONObject().put("item", body);
            }
            case "GET devices":
                return new JSONObject().put("items", new JSONArray(account.devices.values()));
            case "POST devices": {
                String code = body.optString("eslCode").trim().toUpperCase();
                if (code.isBlank()) throw error(400, "缺少 ESL 编码", "INVALID_INPUT");
                JSONObject device = account.devices.get(code);
                if (device == null) {
                    device = new JSONObject().put("id", "d" + (++sequence)).put("esl_code", code).put("bound", false);
                    account.devices.put(code, device);
                }
                device.put("transport", body.optString("transport", "BLE")).put("ble_address", body.optString("bleAddress"))
                        .put("model_code", body.optString("modelCode")).put("size_label", body.optString("sizeLabel"))
                        .put("pixel_width", body.optInt("pixelWidth")).put("pixel_height", body.optInt("pixelHeight"))
                        .put("battery_mv", body.optInt("batteryMv")).put("status", body.optString("status"))
                        .put("data", body.optJSONObject("data"));
                if (body.optString("status").equals("saved")) {
                    // A device posted as saved has been unbound on the phone.
                    device.put("bound", false).remove("product_code");
                    device.remove("template_id");
                }
                return new JSONObject().put("item", device);
            }
            case "POST bindings": {
                JSONObject device = null;
                for (JSONObject candidate : account.devices.values()) {
                    if (candidate.getString("id").equals(body.optString("deviceId"))) device = candidate;
                }
                if (device == null) throw error(404, "设备不存在", "NOT_FOUND");
                String bindingId = "b" + (++sequence);
                account.bindings.put(bindingId, body);
                device.put("product_code", body.optString("productCode")).put("template_id", body.optString("templateId")).put("bound", true);
                JSONObject reply = new JSONObject().put("bindingId", bindingId);
                if (body.optBoolean("createTask")) {
                    String code = device.getString("esl_code");
                    for (JSONObject open : account.tasks.values()) {
                        if (open.getString("esl_code").equals(code) && open.getString("status").equals("pending")) open.put("status", "cancelled");
                    }
                    JSONObject template = account.templates.get(body.optString("templateId"));
                    JSONObject task = new JSONObject().put("id", "t" + (++sequence)).put("esl_code", code)
                            .put("product_code", body.optString("productCode")).put("template_id", body.optString("templateId"))
                            .put("template_name", template == null ? "" : template.optString("name"))
                            .put("status", "pending").put("transport", "BLE");
                    account.tasks.put(task.getString("id"), task);
                    device.put("status", "pending");
                    reply.put("taskId", task.getString("id"));
                }
                return new JSONObject().put("item", reply);
            }
            case "GET tasks": {
                Map<String, JSONObject> current = new LinkedHashMap<>();
                for (JSONObject task : account.tasks.values()) {
                    if (!task.getString("status").equals("cancelled")) current.put(task.getString("esl_code"), task);
                }
                return new JSONObject().put("items", new JSONArray(current.values()));
            }
            case "PATCH tasks/": {
                JSONObject task = account.tasks.get(id);
                if (task == null) throw error(404, "任务不存在", "NOT_FOUND");
                task.put("status", body.optString("status", task.getString("status")));
                if (body.has("errorMessage")) task.put("error_message", body.optString("errorMessage"));
                return new JSONObject().put("item", task);
            }
            case "GET images":
                return new JSONObject().put("items", new JSONArray(account.images));
            case "POST images": {
                JSONObject image = new JSONObject().put("id", "i" + (++sequence)).put("name", body.optString("name"))
                        .put("pixel_width", body.optInt("pixelWidth")).put("pixel_height", body.optInt("pixelHeight"))
                        .put("dither_data_url", body.optString("ditherDataUrl")).put("source_data_url", body.optString("sourceDataUrl"));
                account.images.add(image);
                return new JSONObject().put("item", image);
            }
            default:
                throw error(404, "未知接口 " + route, "NOT_FOUND");
        }
    }

    private JSONObject session(Account account) throws Exception {
        String access = newToken();
        String refresh = newToken();
        accessTokens.put(access, account);
        refreshTokens.put(refresh, account);
        return new JSONObject().put("accessToken", access).put("refreshToken", refresh)
                .put("user", new JSONObject().put("id", account.id).put("email", account.email).put("hasPassword", account.password != null));
    }

    private JSONObject identities(Account account) throws Exception {
        JSONArray items = new JSONArray();
        for (Map.Entry<String, String> identity : account.identities.entrySet()) {
            items.put(new JSONObject().put("provider", identity.getKey()).put("email", account.email)
                    .put("isPrivateEmail", false).put("displayName", account.email));
        }
        return new JSONObject().put("hasPassword", account.password != null).put("items", items);
    }

    private void mail(String to, String text) {
        String line = "mail to " + to + ": " + text;
        mails.add(line);
        System.out.println("[TagHub stand-in] " + line);
    }

    private String newToken() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /** Google's authorisation step: checks the request and redirects to the app with a code. */
    private synchronized String authorize(Map<String, String> query) throws Exception {
        String redirect = query.getOrDefault("redirect_uri", "");
        // This check accepts only S256 as the code_challenge_method, while Google also accepts
        // plain. It does not look at scope, which Google requires and rejects the request without.
        if (!CLIENT_ID.equals(query.get("client_id")) || !"code".equals(query.get("response_type"))
                || !"S256".equals(query.get("code_challenge_method")) || !redirect.endsWith(":/oauth2redirect")) {
            throw error(400, "invalid_request", "invalid_request");
        }
        String email = query.get("login_hint").trim().toLowerCase();
        String code = newToken();
        googleCodes.put(code, new JSONObject().put("redirect_uri", redirect).put("challenge", query.get("code_challenge"))
                .put("email", email).put("sub", "g-" + TagHubBuiltinTemplates.sha256(email.getBytes(StandardCharsets.UTF_8)).substring(0, 16)));
        return redirect + "?code=" + URLEncoder.encode(code, "UTF-8") + "&state=" + URLEncoder.encode(query.getOrDefault("state", ""), "UTF-8");
    }

    /** Google's token endpoint: one use per code, with the PKCE verifier checked. */
    private JSONObject token(Map<String, String> form) throws Exception {
        JSONObject grant = googleCodes.remove(form.getOrDefault("code", ""));
        String verifier = form.getOrDefault("code_verifier", "");
        String challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(
                MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.UTF_8)));
        // The grant_type field is never read, so any value or none is accepted. Google's token
        // endpoint requires grant_type=authorization_code.
        if (grant == null || !CLIENT_ID.equals(form.get("client_id")) || !grant.getString("redirect_uri").equals(form.get("redirect_uri"))
                || !grant.getString("challenge").equals(challenge)) {
            throw new Reply(400, new JSONObject().put("error", "invalid_grant").put("error_description", "Bad code or verifier."));
        }
        long now = System.currentTimeMillis() / 1000;
        JSONObject claims = new JSONObject().put("iss", "https://accounts.google.com").put("aud", CLIENT_ID)
                .put("sub", grant.getString("sub")).put("email", grant.getString("email")).put("email_verified", true)
                .put("iat", now).put("exp", now + 3600);
        // The ID token is signed with HS256 using googleKey, a random key that exists only in this
        // process, and its header has no kid. Google signs ID tokens with RS256 and publishes the
        // public keys, so a token from here cannot be checked against Google's keys, and a real
        // Google token fails verifyIdToken.
        String unsigned = b64("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64(claims.toString().getBytes(StandardCharsets.UTF_8));
        return new JSONObject().put("id_token", unsigned + "." + b64(sign(unsigned))).put("access_token", newToken())
                .put("token_type", "Bearer").put("expires_in", 3600);
    }

    private JSONObject verifyIdToken(String idToken) throws Exception {
        String[] parts = idToken.split("\\.");
        if (parts.length != 3 || !MessageDigest.isEqual(sign(parts[0] + "." + parts[1]), Base64.getUrlDecoder().decode(parts[2]))) {
            throw error(401, "Google 凭证无效", "INVALID_ID_TOKEN");
        }
        JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
        if (!CLIENT_ID.equals(claims.optString("aud")) || claims.optLong("exp") < System.currentTimeMillis() / 1000) {
            throw error(401, "Google 凭证已过期", "INVALID_ID_TOKEN");
        }
        return claims;
    }

    private byte[] sign(String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(googleKey, "HmacSHA256"));
        return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
    }

    private static String b64(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }


    private static Map<String, String> form(String raw) throws Exception {
        Map<String, String> values = new LinkedHashMap<>();
        if (raw == null || raw.isBlank()) return values;
        for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals < 0) continue;
            values.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
        }
        return values;
    }

    private static byte[] readAll(InputStream input) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        input.transferTo(out);
        return out.toByteArray();
    }

    /**
     * What the phone's browser does with the Google sign-in page that app opened: the person
     * chooses the account email, the page redirects, and the browser hands the redirect to
     * GoogleOAuthCallbackActivity.
     */
    static void browseGoogleSignIn(android.app.Activity app, String email) throws Exception {
        android.content.Intent opened = org.robolectric.Shadows.shadowOf(app).getNextStartedActivity();
        if (opened == null || !android.content.Intent.ACTION_VIEW.equals(opened.getAction())) {
            throw new IllegalStateException("the app opened no browser");
        }
        HttpURLConnection page = (HttpURLConnection) new java.net.URL(opened.getDataString()
                + "&login_hint=" + URLEncoder.encode(email, "UTF-8")).openConnection();
        page.setInstanceFollowRedirects(false);
        String redirect = page.getHeaderField("Location");
        page.disconnect();
        org.robolectric.Robolectric.buildActivity(GoogleOAuthCallbackActivity.class,
                new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(redirect))).setup();
    }

    /** Adds PATCH to the methods the JVM's HttpURLConnection accepts, as Android's does. */
    private static void allowPatch() {
        try {
            Field methods = HttpURLConnection.class.getDeclaredField("methods");
            Field unsafeField = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
            unsafeField.setAccessible(true);
            sun.misc.Unsafe unsafe = (sun.misc.Unsafe) unsafeField.get(null);
            Object base = unsafe.staticFieldBase(methods);
            long offset = unsafe.staticFieldOffset(methods);
            String[] known = (String[]) unsafe.getObject(base, offset);
            if (java.util.Arrays.asList(known).contains("PATCH")) return;
            String[] widened = java.util.Arrays.copyOf(known, known.length + 1);
            widened[known.length] = "PATCH";
            unsafe.putObject(base, offset, widened);
        } catch (ReflectiveOperationException failed) {
            throw new IllegalStateException(failed);
        }
    }
}
