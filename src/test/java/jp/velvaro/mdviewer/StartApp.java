/*
 * Resolves the app's MAIN/LAUNCHER activity through the package manager, builds it through
 * setup(), then drains the main looper so posted work has run. Both the recursive text walk and
 * the screenshot read the decor view only after that, and they rely on the layout setup()
 * performed. NATIVE graphics mode lets draw() paint real pixels into the bitmap.
 */
package jp.velvaro.mdviewer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app as a launcher would: Robolectric creates the manifest's Application (App), the
 * activity comes from the manifest's MAIN/LAUNCHER filter. Prints the texts the first screen
 * shows and writes it as a PNG (path in -Dscreenshot, default target/first-screen.png).
 * Not a test of its own; the README runs it with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // setPackage limits the query to this app's own activities, so another package's launcher
        // cannot be picked.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        // The first match is taken; with no launcher activity, get(0) throws
        // IndexOutOfBoundsException.
        ActivityInfo info = context.getPackageManager().queryIntentActivities(launch, 0).get(0).activityInfo;
        // An explicit component makes the intent the activity receives match what a launcher would
        // send.
        launch.setClassName(info.packageName, info.name);
        // asSubclass fails at once with ClassCastException if the manifest names something other
        // than an Activity.
        Activity activity = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), launch)
                .setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView();
        System.out.println("Application: " + context.getClass().getName());
        System.out.println("Launcher: " + info.name);
        System.out.println("Title: " + activity.getTitle());
        print(root);

        // The size comes from the layout done during setup(); a zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // A relative path resolves against the test JVM's working directory.
        String path = System.getProperty("screenshot", "target/first-screen.png");
        try (OutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + path + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }

    /** Each visible text, with its view class; a disabled one is marked. */
    private static void print(View view) {
        // A hidden or gone view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) return;
        // Buttons and other TextView subclasses are printed too; views with empty text are left
        // out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText()
                    + (view.isEnabled() ? "" : " (disabled)"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
