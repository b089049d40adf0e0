package com.fenvidex.businesscardreader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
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
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

import stubs.PlayBillingStandIn;

/**
 * The README start: the host's part only (with the device's Play billing service, its stand-in).
 * Starts the launcher activity as Android would, prints
 * the texts on its screen and writes a PNG of it (path in -Dscreen.png, default main-screen.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        // the device's Play billing service
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"),
                new PlayBillingStandIn(RuntimeEnvironment.getApplication()));
        Activity activity = Robolectric.buildActivity(MainBaseActivity.class).setup().get();
        // Runs tasks posted to the main looper during create and resume. The printed and drawn
        // screen then reflects their results.
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen of " + activity.getClass().getSimpleName() + ":");
        print(root);
        // The bitmap takes the root view's laid-out size, so the image matches what setup laid
        // out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The screen.png system property gives the path. A relative path resolves against the
        // working directory.
        String png = System.getProperty("screen.png", "main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png);
    }

    private static void print(View view) {
        // Returning before the recursion skips a hidden or gone view together with its whole
        // subtree.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // A TextView contributes its text and any other view its content description. Image-only
        // controls with a description therefore still appear in the dump.
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
        if (text != null && text.length() > 0)
            System.out.println("  [" + view.getClass().getSimpleName() + "] " + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
        }
    }
}
