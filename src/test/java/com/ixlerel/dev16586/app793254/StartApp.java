/*
 * Launches the app as a launcher would and prints what appears. It starts the local media server
 * and a Host, finds the package's launcher activities, and builds either the first one or the
 * class named by the launch system property. It then pumps the host so services and broadcasts
 * run, and prints the title and every visible non-empty text. When the screenshot property is set,
 * it also draws the window into a PNG at that path.
 */
package com.ixlerel.dev16586.app793254;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The app's start, hosted by Robolectric as Android would host it: the Application class named by
 * the manifest, then the manifest's launcher activity; prints what the started screen shows.
 * Run with the README's start command; not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        LocalMediaServer.start(new File("stubs/www"));
        Host host = new Host().bindServices();
        System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> entries = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0);
        // With no launcher activity in the manifest it prints a notice and returns without
        // failing.
        if (entries.isEmpty()) {
            System.out.println("No launcher activity yet");
            return;
        }
        // -Dlaunch takes a fully qualified activity class name, loaded with Class.forName.
        String name = System.getProperty("launch", entries.get(0).activityInfo.name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
        // The launcher intent is made explicit for the chosen class, so the activity receives it
        // as it would from a launcher.
        Activity activity = Robolectric.buildActivity(type, launcher.setClassName(
                RuntimeEnvironment.getApplication(), name)).setup().get();
        // Android runs what the screen starts: its services, their broadcasts.
        for (int i = 0; i < 100; i++) {
            // 100 rounds with 20 ms sleeps give at least 2 s.
            host.pump();
            Thread.sleep(20);
        }
        System.out.println("Screen: " + activity.getTitle());
        print(activity.getWindow().getDecorView(), "  ");
        String screenshot = System.getProperty("screenshot");
        if (screenshot != null) {
            View root = activity.getWindow().getDecorView();
            // Native graphics mode lets the drawing produce real pixels; the decor view must
            // already be laid out, since createBitmap throws for a zero width or height.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(screenshot)) {
                // PNG is lossless, so the quality of 100 is ignored.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + screenshot);
        }
    }

    private static void print(View view, String indent) {
        // An invisible or gone view is skipped along with its whole subtree; children keep the
        // same indent, so the output is flat.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }
}
