/*
 * Renders one screen without a device so it can be looked at. The local station starts first so
 * the remote rows and the live stream resolve. The chosen activity is then built and settled, and
 * its title, rows and player text are printed. Finally its decor view is drawn into a PNG, and the
 * station is stopped in finally even when a step throws.
 */
package com.melrolio.KleberLucasMusicaGospel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import station.StationServer;

/**
 * The start: opens the screen named by -Dscreen (Audio570981 or Audio570993) in its host,
 * Robolectric, with the station stand-in serving the remote tracks, prints its title and rows and
 * writes target/SCREEN.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {
    @Test
    public void start() throws Exception {
        // Defaults to Audio570981; the name is looked up in this class's package, so an unknown
        // name throws ClassNotFoundException inside the try and the station still stops.
        String screen = System.getProperty("screen", "Audio570981");
        // Port 8765 matches the localhost URLs the remote tracks use.
        StationServer station = new StationServer(8765, new File("src/main/assets"), "sample_tone_1.wav").start();
        try {
            AppHost host = new AppHost();
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(getClass().getPackage().getName() + "." + screen);
            Activity activity = Robolectric.buildActivity(type).setup().get();
            host.settle();
            System.out.println("Screen: " + activity.getTitle());
            RecyclerView rows = activity.findViewById(R.id.recycler);
            for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
                AudioItem item = ((PlaylistAdapter) rows.getAdapter()).getItem(i);
                System.out.println("  row " + i + ": " + item.title + " - " + item.description);
            }
            System.out.println("Player: " + ((TextView) activity.findViewById(R.id.track_title)).getText());
            View root = activity.getWindow().getDecorView();
            // Nothing lays out the window here, so it is measured and laid out by hand at 480x800,
            // matching the bitmap. The main looper is then idled so work posted during layout has
            // run before drawing.
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            shadowOf(Looper.getMainLooper()).idle();
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            // This draws real pixels only because the class runs in NATIVE graphics mode.
            root.draw(new android.graphics.Canvas(bitmap));
            File png = new File("target/" + screen + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so Android ignores the quality value of 100.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture: " + png.getAbsolutePath());
        } finally {
            station.stop();
        }
    }
}
