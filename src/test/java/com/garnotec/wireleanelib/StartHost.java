/*
 * Drives the app's start under Robolectric with native graphics and records what it shows. The
 * test starts the app, waits until cluster markers appear on the map, and prints each cluster's
 * point count and position. It then calls reached for the map screen. reached overrides the base
 * class's hook: it lets pending work finish, prints the screen's texts, draws the decor view into
 * a bitmap and saves it as a numbered PNG. The screen counter is shared across every reached call,
 * so the files sort in the order the screens were reached.
 */
package com.garnotec.wireleanelib;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.garnotec.android.sdk.widget.MapCluster;
import com.garnotec.wireleanelib.app.activity.ActivityMap;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The host's part of a start (README): Robolectric runs the app from its launcher with the
 * stand-in backend, prints each activity it reaches with what the screen shows, and writes a PNG
 * of each screen into target/screens/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartHost extends AppTestBase {
    /**
     * Incremented before use in reached, so the first PNG is numbered 1 and later screens get
     * higher numbers.
     */
    private int screen = 0;

    @Test
    public void start() {
        ActivityMap activity = startApp();
        GoogleMap map = map(activity);
        // Clusters arrive asynchronously, so the markers are polled until at least one exists;
        // listing them earlier could print nothing.
        waitUntil("clusters on the map", () -> !map.getMarkers().isEmpty());
        for (Marker marker : map.getMarkers()) {
            // Each marker's tag holds its MapCluster, and count is the number of points that
            // cluster groups.
            System.out.println("  cluster of " + ((MapCluster<?>) marker.getTag()).count + " points at "
                    + marker.getPosition().latitude + ", " + marker.getPosition().longitude);
        }
        reached(activity);
    }

    @Override
    protected void reached(Activity activity) {
        // Lets pending work run first, so the texts and the drawing show the settled screen.
        idle();
        View root = activity.getWindow().getDecorView();
        System.out.println(activity.getClass().getSimpleName() + ": " + shownTexts(root));
        // The bitmap takes the decor view's laid-out size; a width or height of zero would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // For example, the first reached screen, a map, is written as
        // target/screens/1-ActivityMap.png.
        File file = new File("target/screens/" + (++screen) + "-" + activity.getClass().getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            // Wraps the checked IOException so the overriding hook needs no throws clause.
            throw new RuntimeException(e);
        }
        System.out.println("  screen: " + file);
    }
}
