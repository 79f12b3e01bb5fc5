/*
 * Native graphics mode lets root.draw render actual pixels for the PNG, and one second of looper
 * time lets layout and the first frames run before anything is read. The dump has three parts: the
 * view tree with each view's size, the engine calls with the per-frame noise removed, and the
 * screenshot's path.
 */
package hr.zalritro.arthur.common;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app under Robolectric (not a test: run it with mvn -q test -Dtest=AppStart), prints
 * what the main screen holds and what reached the engine, and writes target/screenshots/main.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        App app = StartTest.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View root = app.getWindow().getDecorView().getRootView();
        System.out.println("App started: " + app.getClass().getName() + " with application "
                + AppClass.getInstance().getClass().getName());
        print(root, "  ");
        System.out.println("Engine calls:");
        // Removes every processInputs(), paintFrame(...) and initialized() line so the remaining
        // engine calls stand out.
        System.out.println(EngineTrace.text().replaceAll("(?m)^(processInputs\\(\\)|paintFrame\\(.*\\)|initialized\\(\\))\\n", ""));
        // The bitmap takes the root's laid-out size, and the root draws itself onto a Canvas over
        // it.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screenshots/main.png");
        // Creates target/screenshots if needed; quality 100 has no effect on PNG, which is
        // lossless.
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screenshot: " + out.getAbsolutePath());
    }

    /**
     * Prints depth first, each view's class and width x height, with two more spaces of indent per
     * level.
     */
    private static void print(View view, String indent) {
        System.out.println(indent + view.getClass().getSimpleName() + " " + view.getWidth() + "x" + view.getHeight());
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + "  ");
        }
    }
}
