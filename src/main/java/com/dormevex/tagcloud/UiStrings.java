/*
 * The app's text in fifteen languages. Most lookup keys are the Chinese text itself. The table
 * starts with a map per language; loadPlatformCatalog fills it from the English catalog in assets
 * and then from UiStringsExtras. translate returns the text unchanged when no entry exists, and
 * format fills the catalog's %1$@ placeholders.
 */
package com.dormevex.tagcloud;

import android.content.res.AssetManager;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class UiStrings {
    static final String CATALOG_ASSET = "ui_strings.json";
    static final String[] LANGUAGE_CODES = {
            "zh", "en", "fr", "es", "pt", "it", "de", "ja", "ko", "th", "vi", "zh-Hant", "fa", "ar", "ru"};
    private static final String[] LANGUAGE_NAMES = {
            "简体中文", "English", "Français", "Español", "Português", "Italiano", "Deutsch", "日本語",
            "한국어", "ไทย", "Tiếng Việt", "繁體中文", "فارسی", "العربية", "Русский"};
    private static final Pattern PLACEHOLDER = Pattern.compile("%(?:(\\d+)\\$)?@");
    private static final Map<String, Map<String, String>> TABLE = new HashMap<>();
    private static boolean loaded;

    private UiStrings() {
    }

    /**
     * Builds the table again from the catalog and UiStringsExtras; a missing or broken catalog
     * leaves only the UiStringsExtras rows.
     */
    static synchronized void loadPlatformCatalog(AssetManager assets) {
        Map<String, Map<String, String>> table = new HashMap<>();
        for (String code : LANGUAGE_CODES) table.put(code, new HashMap<>());
        if (assets != null) {
            try (InputStream input = assets.open(CATALOG_ASSET)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int read; (read = input.read(buffer)) > 0; ) bytes.write(buffer, 0, read);
                JSONObject catalog = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                for (Iterator<String> keys = catalog.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    table.get("zh").put(key, key);
                    table.get("en").put(key, catalog.getString(key));
                }
            } catch (Exception unreadable) {
                // The extras below still give the core texts.
            }
        }
        UiStringsExtras.load(table);
        TABLE.clear();
        TABLE.putAll(table);
        loaded = true;
    }

    static synchronized String translate(String text, String language) {
        if (text == null) return null;
        if (!loaded) loadPlatformCatalog(null);
        String value = TABLE.get(normalizeLanguage(language)).get(text);
        if (value != null) return value;
        if (text.contains(" / ")) {
            // Composed lists such as colour summaries are translated part by part.
            String[] parts = text.split(" / ", -1);
            for (int i = 0; i < parts.length; i++) parts[i] = translate(parts[i], language);
            return String.join(" / ", parts);
        }
        return text;
    }

    /**
     * Replaces %1$@, %2$@, … with the matching argument and each bare %@ with the next one.
     */
    static String format(String template, Object... args) {
        if (template == null) return null;
        Matcher matcher = PLACEHOLDER.matcher(template);
        StringBuffer out = new StringBuffer();
        int next = 0;
        while (matcher.find()) {
            int index = matcher.group(1) == null ? next++ : Integer.parseInt(matcher.group(1)) - 1;
            String value = index >= 0 && index < args.length ? String.valueOf(args[index]) : matcher.group();
            matcher.appendReplacement(out, Matcher.quoteReplacement(value));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    /**
     * Maps a language tag (either separator, any case) to one of LANGUAGE_CODES, with English for
     * anything unknown.
     */
    static String normalizeLanguage(String code) {
        String known = recognize(code);
        return known == null ? "en" : known;
    }

    static boolean isSupportedLanguage(String code) {
        return recognize(code) != null;
    }

    static String languageForLocale(Locale locale) {
        return normalizeLanguage(locale == null ? null : locale.toLanguageTag());
    }

    static String languageName(String code) {
        String language = normalizeLanguage(code);
        for (int i = 0; i < LANGUAGE_CODES.length; i++) {
            if (LANGUAGE_CODES[i].equals(language)) return LANGUAGE_NAMES[i];
        }
        return LANGUAGE_NAMES[1];
    }

    static String[] languageNames() {
        return LANGUAGE_NAMES.clone();
    }

    private static String recognize(String code) {
        if (code == null || code.isBlank()) return null;
        String tag = code.trim().replace('_', '-').toLowerCase(Locale.ROOT);
        String[] parts = tag.split("-");
        if (parts[0].equals("zh")) {
            boolean traditional = tag.contains("hant")
                    || (!tag.contains("hans") && (tag.endsWith("-tw") || tag.endsWith("-hk") || tag.endsWith("-mo")));
            return traditional ? "zh-Hant" : "zh";
        }
        for (String known : LANGUAGE_CODES) {
            if (known.equals(parts[0])) return known;
        }
        return null;
    }
}
