/*
 * Checks what the app shows on a cold start through the package's launch intent: the sign-in
 * screen when nothing is stored, and the dashboard when an access token is.
 */
package com.dormevex.tagcloud;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class StartTest {
    private final TagHubStandIn cloud = TagHubStandIn.shared();

    /** Starts the app the way the launcher does, through the package's launch intent. */
    private static Activity launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    @Test
    public void newUserSeesTheSignInScreen() {
        String text = Ui.text(launch());
        // The sign-in screen also shows the current language's name on the language picker.
        assertTrue(text, text.contains("登录 TagHub") && text.contains("忘记密码？") && text.contains("简体中文"));
    }

    @Test
    public void storedAccessTokenOpensTheDashboard() throws Exception {
        String token = cloud.accessToken(cloud.addAccount("dan@shop.test", "password1"));
        // commit writes the token synchronously, so it is already in preferences when the launched
        // activity starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("tagcloud_v1", Context.MODE_PRIVATE)
                .edit().putString("taghub_access_token", token).commit();
        String text = Ui.text(launch());
        assertTrue(text, text.contains("工作区概览") && text.contains("最近任务"));
    }
}
