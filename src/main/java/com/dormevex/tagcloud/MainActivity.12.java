/*
 * Builds this activity's screens in code and runs the Google sign-in and account-linking flows
 * against the cloud API client. A Google authorization code is exchanged either for a session
 * (sign-in) or for a new linked identity (linking). The server's reply is saved to shared
 * preferences or copied into the in-memory linkedIdentities list, which the profile card reads to
 * draw its link and unlink rows. The oauthInProgress flag is set by sign-in and linking, is
 * cleared on every success, error and cancel path, and is also checked by unlinking. currentScreen
 * records the last screen built, so async callbacks redraw only a screen that is still open. The
 * products screen renders the products list and re-renders a filtered copy on each keystroke or
 * search tap.
 */
package com.dormevex.tagcloud;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Theme colours used by the identity card and its action labels; gold marks a link action and
     * red, together with the price text, marks an unlink action.
     */
    private static final int TH_GOLD = Color.rgb(240, 173, 13);
    private static final int TH_INK = Color.rgb(9, 9, 9);
    private static final int TH_CANVAS = Color.rgb(242, 242, 247);
    private final int navy = Color.rgb(9, 9, 9);
    private final int line = Color.rgb(214, 209, 189);
    private final int muted = Color.rgb(87, 87, 87);
    private final int red = Color.rgb(220, 60, 45);
    /**
     * Backing list for the product screens; filteredProducts hands this same instance back for a
     * blank query, so callers must treat its result as read-only.
     */
    private final List<Product> products = new ArrayList<>();

    private SharedPreferences preferences;
    private TagHubApiClient tagHubApi;
    /**
     * Passed to the server on OAuth sign-in.
     */
    private String uiLanguage = "zh";
    /**
     * Updated by each screen builder; async callbacks compare against it before redrawing, because
     * the user may have navigated while a request was running.
     */
    private String currentScreen = "login";
    /**
     * Shared guard so a second tap cannot start a parallel sign-in or link flow; every callback
     * path below must reset it or the buttons stay dead.
     */
    private boolean oauthInProgress;
    private final List<LinkedIdentity> linkedIdentities = new ArrayList<>();
    /**
     * Set true once an identities response has been applied, and reset to false on a fresh sign-in
     * so data from a previous account is not treated as current.
     */
    private boolean linkedIdentitiesLoaded;
    /**
     * Fields default to empty strings so the isBlank checks elsewhere need no null tests.
     */
    private static final class LinkedIdentity { String provider = ""; String email = ""; boolean isPrivateEmail; String displayName = ""; }

    private void startGoogleOAuthSignIn() {
        // Ignores repeat taps while a flow is pending.
        if (oauthInProgress) return;
        oauthInProgress = true;
        GoogleOAuthManager.startSignIn(this, new GoogleOAuthManager.Callback() {
            @Override public void onSuccess(String authorizationCode) {
                // The authorization code from the Google flow is exchanged for this app's own
                // access and refresh tokens.
                tagHubApi.oauthLogin("google", authorizationCode, uiLanguage, new TagHubApiClient.Callback() {
                    @Override public void onSuccess(JSONObject response) {
                        oauthInProgress = false;
                        JSONObject user = response.optJSONObject("user");
                        String email = user != null ? user.optString("email", "") : "";
                        // A missing user object yields an empty email and hasPassword false.
                        boolean hasPassword = user != null && user.optBoolean("hasPassword", false);
                        preferences.edit()
                            .putString("taghub_email", email)
                            .putString("taghub_access_token", response.optString("accessToken"))
                            .putString("taghub_refresh_token", response.optString("refreshToken"))
                            .putBoolean("taghub_has_password", hasPassword).apply();
                        linkedIdentitiesLoaded = false;
                        toast(ui("已登录 TagHub 云端。", "Signed in to the TagHub cloud."));
                        // A sign-in started from the login screen moves on to the dashboard; from
                        // any other screen the profile is redrawn.
                        if ("login".equals(currentScreen)) showDashboard(); else showProfile();
                        syncTagHubCloud(true);
                        startTagHubPeriodicSync();
                        // Passes true only when the profile is open, so the identities card is
                        // redrawn once the fetched data arrives.
                        refreshTagHubIdentities("profile".equals(currentScreen));
                    }
                    @Override public void onError(String message) {
                        oauthInProgress = false;
                        showError("登录失败", localizedAuthError(message));
                    }
                });
            }
            @Override public void onError(String message) {
                oauthInProgress = false;
                showError("登录失败", localizedAuthError(message));
            }
            // Cancel only clears the guard; no error is shown.
            @Override public void onCancel() { oauthInProgress = false; }
        });
    }

    private void refreshTagHubIdentities(final boolean refreshProfileIfOpen) {
        // When signed out, the list is emptied locally without a request, but
        // linkedIdentitiesLoaded keeps its old value.
        if (!isTagHubSignedIn() || tagHubApi == null) {
            linkedIdentities.clear();
            return;
        }
        tagHubApi.fetchIdentities(tagHubToken(), new TagHubApiClient.Callback() {
            @Override public void onSuccess(JSONObject response) {
                applyIdentitiesResponse(response);
                if (refreshProfileIfOpen && "profile".equals(currentScreen)) showProfile();
            }
            // Failures are silent, leaving the previous list in place.
            @Override public void onError(String message) {}
        });
    }

    /**
     * Shared by fetch, link and unlink replies, which all use the same shape: an optional
     * hasPassword flag plus an items array.
     */
    private void applyIdentitiesResponse(JSONObject response) {
        // hasPassword is overwritten only when the key is present; a present but non-boolean value
        // falls back to true.
        if (response.has("hasPassword")) {
            preferences.edit().putBoolean("taghub_has_password", response.optBoolean("hasPassword", true)).apply();
        }
        // The list is replaced wholesale, so a missing or empty items array leaves no identities
        // but still marks the data as loaded.
        linkedIdentities.clear();
        JSONArray items = response.optJSONArray("items");
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item == null) continue;
                LinkedIdentity identity = new LinkedIdentity();
                identity.provider = item.optString("provider", "");
                identity.email = item.optString("email", "");
                identity.isPrivateEmail = item.optBoolean("isPrivateEmail", false);
                identity.displayName = item.optString("displayName", "");
                // Entries without a provider are dropped; duplicates are kept, and findIdentity
                // then sees only the first.
                if (!identity.provider.isBlank()) linkedIdentities.add(identity);
            }
        }
        linkedIdentitiesLoaded = true;
    }

    private LinkedIdentity findIdentity(String provider) {
        // Case-insensitive, first match wins; null means the provider is not linked, which
        // identityRow renders as such.
        for (LinkedIdentity identity : linkedIdentities) if (provider.equalsIgnoreCase(identity.provider)) return identity;
        return null;
    }

    private View buildLinkedIdentitiesCard() {
        LinearLayout card = vertical();
        card.setPadding(dp(12), dp(10), dp(12), dp(10));
        card.setBackground(round(TH_CANVAS, 14, 1, line));
        card.addView(text(ui("快捷登录绑定", "Linked sign-in methods"), 12, TH_INK, 1), matchWrap());
        LinkedIdentity google = findIdentity("google");
        // The Google row is always shown and can offer either Link or Unlink.
        card.addView(identityRow(ui("Google 账号", "Google account"), google, () -> startGoogleOAuthLink(), () -> unlinkProviderIdentity("google")), margin(matchWrap(), 0, 8, 0, 0));
        LinkedIdentity apple = findIdentity("apple");
        // The Apple row appears only when already linked and gets no link action, so Apple can
        // only be unlinked from here.
        if (apple != null) {
            card.addView(identityRow(ui("Apple 账号", "Apple ID"), apple, null, () -> unlinkProviderIdentity("apple")), margin(matchWrap(), 0, 8, 0, 0));
        }
        return card;
    }

    private View identityRow(String label, LinkedIdentity identity, final Runnable linkAction, final Runnable unlinkAction) {
        LinearLayout row = horizontal();
        row.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout content = vertical();
        content.addView(text(label, 13, TH_INK, 1), matchWrap());
        // Detail text, traced: null gives Not linked; private with email a@b gives a@b (Private
        // email); private with blank email gives Apple private email; non-private with blank email
        // gives Linked; otherwise the email itself.
        TextView detail = text(identity == null
            ? ui("未绑定", "Not linked")
            : identity.isPrivateEmail
                ? (identity.email.isBlank()
                    ? ui("Apple 隐藏邮箱", "Apple private email")
                    : identity.email + " (" + ui("隐藏邮箱", "Private email") + ")")
                : (identity.email.isBlank() ? ui("已绑定", "Linked") : identity.email), 11, muted, 0);
        content.addView(detail, matchWrap());
        // Zero width with weight 1 lets the text column take all spare space, pinning the action
        // label to the right edge.
        row.addView(content, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Link appears only for an unlinked row that has a link action, and Unlink only for a
        // linked row with an unlink action; otherwise the row has no action.
        if (identity == null && linkAction != null) {
            TextView action = text(ui("绑定", "Link"), 12, TH_GOLD, 1);
            action.setPadding(dp(10), dp(6), dp(4), dp(6));
            action.setOnClickListener(view -> linkAction.run());
            row.addView(action, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else if (identity != null && unlinkAction != null) {
            TextView action = text(ui("解绑", "Unlink"), 12, red, 1);
            action.setPadding(dp(10), dp(6), dp(4), dp(6));
            action.setOnClickListener(view -> unlinkAction.run());
            row.addView(action, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return row;
    }

    private void startGoogleOAuthLink() {
        // Linking needs an existing session, since the current access token tells the server which
        // account to attach the identity to.
        if (!isTagHubSignedIn() || oauthInProgress) return;
        oauthInProgress = true;
        GoogleOAuthManager.startSignIn(this, new GoogleOAuthManager.Callback() {
            @Override public void onSuccess(String authorizationCode) {
                tagHubApi.linkIdentity("google", authorizationCode, tagHubToken(), new TagHubApiClient.Callback() {
                    @Override public void onSuccess(JSONObject response) {
                        oauthInProgress = false;
                        // The reply carries the updated identity list, so no separate fetch is
                        // needed.
                        applyIdentitiesResponse(response);
                        toast(ui("快捷登录已绑定。", "Sign-in method linked."));
                        if ("profile".equals(currentScreen)) showProfile();
                    }
                    @Override public void onError(String message) {
                        oauthInProgress = false;
                        showError("绑定失败", localizedAuthError(message));
                    }
                });
            }
            @Override public void onError(String message) { oauthInProgress = false; showError("绑定失败", localizedAuthError(message)); }
            @Override public void onCancel() { oauthInProgress = false; }
        });
    }

    private void unlinkProviderIdentity(String provider) {
        // Unlinking checks the OAuth guard but does not set it, so it is blocked only while a
        // sign-in or link flow is pending.
        if (!isTagHubSignedIn() || oauthInProgress) return;
        tagHubApi.unlinkIdentity(provider, tagHubToken(), new TagHubApiClient.Callback() {
            @Override public void onSuccess(JSONObject response) {
                applyIdentitiesResponse(response);
                toast(ui("已解除绑定。", "Sign-in method unlinked."));
                if ("profile".equals(currentScreen)) showProfile();
            }
            @Override public void onError(String message) { showError("解绑失败", localizedAuthError(message)); }
        });
    }
    private void showProducts() { currentScreen = "products";
        LinearLayout box = vertical(); box.setPadding(dp(16), dp(10), dp(16), dp(28));
        final EditText search = field("搜索商品名称或商品 ID", ""); search.setSingleLine(true);
        Button searchButton = compactButton("搜索");
        LinearLayout searchRow = horizontal(); searchRow.setGravity(Gravity.CENTER_VERTICAL);
        searchRow.addView(search, new LinearLayout.LayoutParams(0, dp(50), 1));
        searchRow.addView(searchButton, margin(new LinearLayout.LayoutParams(dp(76), dp(44)), 8, 0, 0, 0));
        box.addView(searchRow, margin(match(dp(62)), 0, 5, 0, 0));
        final LinearLayout results = vertical();
        box.addView(results, matchWrap());
        // The screen opens with the full, unfiltered list.
        renderProducts(results, products);
        // Reads the field's current text on each run, so the watcher and the button always give
        // the same result.
        Runnable applySearch = () -> renderProducts(results, filteredProducts(search.getText().toString()));
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) { applySearch.run(); }
        });
        searchButton.setOnClickListener(view -> applySearch.run());
        // Add opens an empty product form; showFunctions is handed to the page as its last
        // argument.
        Button add = primaryButton("新增商品"); add.setOnClickListener(v -> showProductForm(null)); setPageWithBottomAction("商品列表", box, add, this::showFunctions); }
    private void renderProducts(LinearLayout results, List<Product> visibleProducts) {
        // Clears before rebuilding, so each call fully replaces the previous results.
        results.removeAllViews();
        // This empty state also shows when a search matches nothing, because the filtered list is
        // empty then.
        if (visibleProducts.isEmpty()) {
            results.addView(emptyState("暂无商品", "点击“新增商品”在手机上建立第一个商品 ID。"), match(dp(180)));
            return;
        }
        for (Product p : visibleProducts) {
            LinearLayout card = vertical(); card.setPadding(dp(15), dp(12), dp(15), dp(12)); card.setBackground(clickableRound(Color.WHITE, 18, 1, line));
            LinearLayout top = horizontal(); top.setGravity(Gravity.CENTER_VERTICAL);
            TextView name = text(p.name, 17, navy, 1); name.setMaxLines(2); name.setLineSpacing(0, 1.15f); top.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); top.addView(productPriceBlock(p), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)); card.addView(top, matchWrap());
            card.addView(text("Product ID  " + p.code, 13, muted, 0), margin(matchWrap(), 0, 6, 0, 0));
            // A null unit counts as empty, and so does a unit that is only whitespace.
            String unit = p.unit == null ? "" : p.unit.trim();
            // The unit itself is shown in the price block; only a missing unit is noted here.
            TextView spec = text(t(safe(p.spec, "未填写规格")) + (unit.isEmpty() ? "  ·  " + t("未填写单位") : ""), 12, muted, 0);
            spec.setMaxLines(2);
            card.addView(spec, margin(matchWrap(), 0, 4, 0, 0));
            // Tapping a card opens the form for that product.
            card.setOnClickListener(v -> showProductForm(p)); card.setMinimumHeight(dp(116));
            results.addView(card, margin(matchWrap(), 0, 8, 0, 0));
        }
    }
    private List<Product> filteredProducts(String raw) {
        // Lower-casing with Locale.US keeps matching independent of the device locale; for
        // example, the query ab matches code AB-12.
        String query = raw == null ? "" : raw.trim().toLowerCase(Locale.US);
        // Returns the backing list itself, not a copy.
        if (query.isBlank()) return products;
        List<Product> result = new ArrayList<>();
        for (Product product : products) {
            // Matches a substring of either the product code or the name.
            if (product.code.toLowerCase(Locale.US).contains(query) || product.name.toLowerCase(Locale.US).contains(query)) result.add(product);
        }
        return result;
    }
    private View productPriceBlock(Product p) {
        LinearLayout box = vertical(); box.setGravity(Gravity.END); box.setPadding(dp(10), 0, 0, 0);
        // The price is kept to one line and ellipsized, so a long value cannot push into the name
        // column.
        TextView price = text(p.price, 20, red, 1); price.setGravity(Gravity.END); price.setMaxLines(1); price.setEllipsize(TextUtils.TruncateAt.END);
        box.addView(price, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        String unit = p.unit == null ? "" : p.unit.trim();
        // The unit line is added only when a unit exists; renderProducts notes a missing unit on
        // the spec line instead.
        if (!unit.isEmpty()) {
            TextView unitText = text(unit, 11, muted, 0); unitText.setGravity(Gravity.END); unitText.setMaxLines(1); unitText.setEllipsize(TextUtils.TruncateAt.END);
            box.addView(unitText, margin(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT), 0, 2, 0, 0));
        }
        return box;
    }
}
