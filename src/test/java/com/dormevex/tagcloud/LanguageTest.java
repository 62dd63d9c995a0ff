/*
 * Runs MainActivity under Robolectric with a Simplified Chinese device locale to check how the
 * interface language is chosen, switched, saved under the language key of the tagcloud_v1
 * preferences, and redrawn. pick opens the language list from the button that shows the current
 * language name, then clicks an item by position; in these tests, 1 is English and 13 is Arabic.
 * The remaining tests call UiStrings directly to check code normalisation, fallback translation
 * and placeholder filling.
 */
package com.dormevex.tagcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class LanguageTest {
    static {
        // Runs once when the class loads, so TagHubStandIn.shared() has been called before any
        // test builds an activity.
        TagHubStandIn.shared();
    }

    private static void pick(Activity activity, String current, int index) {
        Ui.tap(activity, current);
        org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
    }

    @Test
    public void choosingEnglishRedrawsAndIsRemembered() {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Ui.text(activity).contains("登录 TagHub"));
        pick(activity, "简体中文", 1);
        assertTrue(Ui.text(activity).contains("Sign in to TagHub"));
        // The choice is written to preferences at once, so the freshly built activity below starts
        // in English.
        assertEquals("en", RuntimeEnvironment.getApplication()
                .getSharedPreferences("tagcloud_v1", Context.MODE_PRIVATE).getString("language", ""));
        Activity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Ui.text(restarted).contains("Forgot password?"));
    }

    @Test
    public void arabicIsRightToLeftWithEnglishWhereUntranslated() {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        pick(activity, "简体中文", 13);
        String text = Ui.text(activity);
        assertTrue(text, text.contains("العربية") && text.contains("Sign in to TagHub"));
        // Arabic also flips the window's layout direction to right-to-left.
        assertEquals(View.LAYOUT_DIRECTION_RTL, activity.getWindow().getDecorView().getLayoutDirection());
        // When a language has no entry of its own for a string, the English text is used, as here
        // for Japanese.
        assertEquals("Save template", UiStrings.translate("保存模板", "ja"));
    }

    @Test
    @Config(qualifiers = "en-rUS")
    public void englishPhoneStartsInEnglish() {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String text = Ui.text(activity);
        // With no saved choice, the device locale decides, and no Chinese sign-in text remains.
        assertTrue(text, text.contains("Sign in to TagHub") && !text.contains("登录"));
    }

    @Test
    public void serverLocaleIsTakenOnlyWhenSupported() {
        TagHubStandIn cloud = TagHubStandIn.shared();
        try {
            // An unknown server locale is ignored, and the Chinese default stays.
            cloud.locale = "klingon";
            Activity unsupported = Robolectric.buildActivity(MainActivity.class).setup().get();
            Ui.waitFor(() -> true);
            assertTrue(Ui.text(unsupported).contains("登录 TagHub"));
            cloud.locale = "fr-FR";
            Activity french = Robolectric.buildActivity(MainActivity.class).setup().get();
            // A supported server locale is stored exactly as the server sent it, region included.
            Ui.waitFor(() -> "fr-FR".equals(RuntimeEnvironment.getApplication()
                    .getSharedPreferences("tagcloud_v1", Context.MODE_PRIVATE).getString("language", "")));
            assertTrue(Ui.text(french).contains("Français"));
        } finally {
            // TagHubStandIn.shared() is used by every test class, so its locale is reset even when
            // an assertion fails.
            cloud.locale = "";
        }
    }

    @Test
    public void languageCodesAreNormalized() {
        assertEquals("zh-Hant", UiStrings.normalizeLanguage("zh-TW"));
        assertEquals("zh-Hant", UiStrings.normalizeLanguage("zh_hant_HK"));
        assertEquals("zh", UiStrings.normalizeLanguage("zh-CN"));
        assertEquals("pt", UiStrings.normalizeLanguage("pt-BR"));
        // normalizeLanguage falls back to en for an unknown code, while isSupportedLanguage
        // reports it as unsupported; the check ignores case, as AR shows.
        assertEquals("en", UiStrings.normalizeLanguage("xx"));
        assertFalse(UiStrings.isSupportedLanguage("xx"));
        assertFalse(UiStrings.isSupportedLanguage(""));
        assertTrue(UiStrings.isSupportedLanguage("AR"));
        assertEquals("zh-Hant", UiStrings.languageForLocale(Locale.TAIWAN));
        assertEquals("zh", UiStrings.languageForLocale(Locale.SIMPLIFIED_CHINESE));
        // A locale whose language is not supported maps to en.
        assertEquals("en", UiStrings.languageForLocale(new Locale("sw", "KE")));
    }

    @Test
    public void formatFillsNumberedAndBarePlaceholders() {
        assertEquals("Signed in: a@b.c", UiStrings.format(UiStrings.translate("已登录：%1$@", "en"), "a@b.c"));
        // Numbered placeholders pick arguments by position, so %2$@ takes the second argument.
        assertEquals("2 then 1", UiStrings.format("%2$@ then %1$@", "1", "2"));
        assertEquals("a and b", UiStrings.format("%@ and %@", "a", "b"));
        assertEquals("Black / White / Red", UiStrings.translate("黑 / 白 / 红", "en"));
        // Text with no entry comes back unchanged.
        assertEquals("未知文字", UiStrings.translate("未知文字", "fr"));
    }
}
