package com.dormevex.tagcloud;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    static {
        TagHubStandIn.shared();
    }

    static String screenText(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void startShowsSignInScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        String text = screenText(activity.getWindow().getDecorView());
        System.out.println(text);
        assertTrue(text.contains("登录"));
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void storedTokenOpensDashboard() throws Exception {
        TagHubStandIn cloud = TagHubStandIn.shared();
        String token = cloud.accessToken(cloud.addAccount("dan@shop.test", "password1"));
        RuntimeEnvironment.getApplication().getSharedPreferences("tagcloud_v1", Context.MODE_PRIVATE)
                .edit().putString("taghub_access_token", token).apply();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String text = screenText(activity.getWindow().getDecorView());
        assertTrue(text, text.contains("最近任务"));
    }
}
