/*
 * Stand-in for a phone's launcher: starts TagCloud under Robolectric the way Android's launcher
 * does (the package's MAIN/LAUNCHER intent), lets it settle and writes the screen it shows to
 * target/screen.png, with the TagHub stand-in serving its cloud. Run it with the command in
 * README.md. -Dstart.language=en starts with that language saved; -Dstart.account=EMAIL:PASSWORD
 * makes that TagHub account on the stand-in and starts with its access token stored.
 */
package com.dormevex.tagcloud;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN-w390dp-h844dp-xhdpi")
public class AppStart {
    @Test
    public void start() throws Exception {
        TagHubStandIn cloud = TagHubStandIn.shared();
        Context context = RuntimeEnvironment.getApplication();
        String language = System.getProperty("start.language", "");
        String[] account = System.getProperty("start.account", "").split(":", 2);
        String token = account.length == 2 ? cloud.accessToken(cloud.addAccount(account[0], account[1])) : "";
        context.getSharedPreferences("tagcloud_v1", Context.MODE_PRIVATE).edit()
                .putString("language", language)
                .putString("taghub_email", account[0])
                .putString("taghub_access_token", token)
                .commit();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        File png = new File("target/screen.png");
        writeScreen(activity, png);
        System.out.println("TagCloud started; its screen is in " + png.getAbsolutePath());
    }

    static void writeScreen(Activity activity, File png) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
