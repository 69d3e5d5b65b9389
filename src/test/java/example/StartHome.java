/*
 * Boots the app's launcher activity under Robolectric with native graphics and reports what its
 * home screen drew. The test creates the lifecycle provider, resolves the package's launch intent
 * to an activity class, builds and sets up that activity, then idles the main looper so posted
 * work has run. It prints the settled view tree depth-first through print, then draws the decor
 * view into a bitmap saved as a PNG; if drawing fails, the printed tree is the only output.
 */
package example;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the launcher the way Android does (its manifest's launcher intent, with the declared
 * process-lifecycle provider) and writes what the home screen drew: target/home.png, and the
 * visible views as text on standard output.
 * Run: mvn -B -q test -Dtest=StartHome -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartHome {

    @Test
    public void start() throws Exception {
        // Creates the provider the manifest declares, as Android does at process start, before any
        // activity exists.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        // A package with no launcher activity gives null here, and getComponent on the next line
        // then throws NullPointerException.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<?> home = Class.forName(launch.getComponent().getClassName());
        // setup runs create, start, post-create, resume and visible, so the decor view is attached
        // and laid out; passing launch gives the activity the intent Android would.
        View screen = Robolectric.buildActivity(home.asSubclass(android.app.Activity.class), launch)
                .setup().get().getWindow().getDecorView();
        // Runs messages posted during setup so the tree that is printed and drawn is the settled
        // one.
        ShadowLooper.idleMainLooper();
        print(screen, "");
        try {
            // A zero width or height makes createBitmap throw IllegalArgumentException, which the
            // catch below turns into the no-screenshot message.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // The relative path resolves against the process's working directory.
            File file = new File("target/home.png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality argument of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + file.getAbsolutePath());
        } catch (RuntimeException | LinkageError e) {
            // LinkageError includes UnsatisfiedLinkError, raised when the native graphics code
            // cannot be loaded.
            System.out.println("No screenshot on this machine (" + e + "); the views above are what it drew.");
        }
    }

    /**
     * Skipping a view that is not VISIBLE also skips its whole subtree. Left and top are relative
     * to the parent, and sizes are in px.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Ids of 0 or below have no entry name; NO_ID is -1.
        String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + " " + name + text
                + " [" + view.getLeft() + "," + view.getTop() + " " + view.getWidth() + "x" + view.getHeight() + "]");
        if (view instanceof ViewGroup) {
            // Each level adds two spaces of indent.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
