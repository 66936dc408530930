/*
 * Runs each screen with a DeviceHost and a LoopbackServer on DEMO_PORT, and lets the host settle
 * the screen's work. It then turns the visible view tree into text and into a PNG. The two tests
 * only check that a known track title appears in that text. describe walks the decor view
 * depth-first, and saveScreenshot draws the same view into a bitmap.
 */
package com.lanrimex.kpopmp3offline;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Starts the app as a person would, with the demo server on this machine, prints what the screen
 * shows and saves a screenshot under target/:
 * mvn -B -ntp test -Dtest=StartApp#audio625787 (or #audio625788 for the second screen).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void audio625787() throws IOException {
        assertTrue(start(Audio625787.class).contains("Morning Light"));
    }

    @Test
    public void audio625788() throws IOException {
        assertTrue(start(Audio625788.class).contains("Starlight"));
    }

    /**
     * Launches a screen through the host, and shows it once its playlist is in.
     */
    static String start(Class<? extends Activity> screen) throws IOException {
        DeviceHost host = new DeviceHost(RuntimeEnvironment.getApplication());
        // The server is given the bytes of the asset track_2.ogg.
        byte[] hit = DeviceHost.readAll(RuntimeEnvironment.getApplication().getAssets().open("Audio625787/track_2.ogg"));
        try (LoopbackServer server = new LoopbackServer(LoopbackServer.DEMO_PORT, hit)) {
            // setup already takes the activity through create, start, resume and visible. The
            // first idle, the second visible and the final idle let the playlist load and the
            // window settle before the screen is read.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
            host.idle();
            controller.visible();
            host.idle();
            String shown = describe(controller.get());
            System.out.println("== " + screen.getSimpleName() + " ==\n" + shown);
            saveScreenshot(controller.get(), "target/" + screen.getSimpleName() + ".png");
            return shown;
        } finally {
            // try-with-resources closes the server before this finally block runs, so the host is
            // closed last, even when reading or saving fails.
            host.close();
        }
    }

    /**
     * The title and each text and button the screen shows, in layout order.
     */
    static String describe(Activity activity) {
        StringBuilder text = new StringBuilder("[" + activity.getTitle() + "]\n");
        describe(activity.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void describe(View view, StringBuilder text) {
        // A view that is not visible is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons are TextViews, so buttons with text print here. A view without text prints only
        // if it is clickable and has a content description, shown in parentheses.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        } else if (view.getContentDescription() != null && view.isClickable()) {
            text.append("(").append(view.getContentDescription()).append(")\n");
        }
        if (view instanceof RecyclerView) {
            // A RecyclerView only holds child views for rows it has laid out, so the adapter's
            // item count is printed to show the full number of rows.
            text.append("-- ").append(((RecyclerView) view).getAdapter().getItemCount()).append(" rows --\n");
        }
        if (view instanceof ViewGroup) {
            // Children are visited in index order, which keeps the output in layout order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i) {
                describe(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    static void saveScreenshot(Activity activity, String path) throws IOException {
        View root = activity.getWindow().getDecorView();
        // The decor view must already be laid out, since createBitmap rejects a width or height of
        // 0.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
