package com.ixlefen.meeting;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.everytalk.v01.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of the start command (stubs/start.sh), not a test: surefire runs it only when named
 * (-Dtest=AppHost). It launches the app under Robolectric as Android would (MyApplication first, then
 * the launcher activity the manifest names), starts the services the app asks for, goes through the
 * first start, visits the main screen's tabs and writes a PNG of each screen to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final File dir = new File("target/screens");

    @Test
    public void start() throws Exception {
        dir.mkdirs();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        say("launcher: " + launch.getComponent().getClassName());
        Activity consent = open(launch);
        shot(consent, "1-consent");

        consent.findViewById(R.id.cbAgreeAll).performClick();
        consent.findViewById(R.id.btStart).performClick();
        say("consent: agreed to all, Start");

        Activity main = open(shadowOf(consent).getNextStartedActivity());
        MyApplication my = (MyApplication) app;
        for (long end = System.currentTimeMillis() + 20000; !my.myInfo.isLoggedIn() && System.currentTimeMillis() < end; ) {
            step(main);
        }
        say("account: " + (my.myInfo.isLoggedIn() ? "logged in as user " + my.myInfo.userId
                + " (" + my.myInfo.nickname + "), " + my.myInfo.point + " points" : "NOT logged in"));
        settle(main);
        shot(main, "2-live-users");

        int[] tabs = {R.id.navigation_ixlefen, R.id.navigation_moment, R.id.navigation_message, R.id.navigation_charge};
        String[] names = {"3-talk", "4-moments", "5-messages", "6-charge"};
        for (int i = 0; i < tabs.length; i++) {
            main.findViewById(tabs[i]).performClick();
            settle(main);
            shot(main, names[i]);
        }
        say("screens written to " + dir.getAbsolutePath());
    }

    /** Starts an activity as the system would, and the services it asks for. */
    private Activity open(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        say("opened " + type.getSimpleName());
        step(activity);
        return activity;
    }

    /** One turn of the main looper, with the services started so far brought up. */
    private void step(Activity activity) throws Exception {
        Intent service;
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            ResolveInfo info = app.getPackageManager().resolveService(service, 0);
            if (info == null) {
                say("no service here for " + service);
                continue;
            }
            Class<? extends Service> type = Class.forName(info.serviceInfo.name).asSubclass(Service.class);
            Robolectric.buildService(type, service).create().startCommand(0, 1);
            say("started service " + type.getSimpleName());
        }
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(10);
    }

    /** Lets the server's answers arrive: a bounded number of looper turns. */
    private void settle(Activity activity) throws Exception {
        for (int i = 0; i < 150; i++) {
            step(activity);
        }
    }

    private void shot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        say("screen " + file.getPath());
    }

    private static void say(String line) {
        System.out.println("[start] " + line);
    }
}
