package com.solberix.tracker;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The program's start (README): the replacement server runs beside the app, Robolectric launches the
 * launcher activity of the manifest, and what the screen shows once it settles is written to
 * target/screen.png and printed. -Dstart.tap="text,text" taps those texts one after another.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgram {
    @Test
    public void start() throws Exception {
        Phone phone = new Phone();
        try {
            phone.launch();
            phone.settle(1500);
            String taps = System.getProperty("start.tap", "");
            for (String text : taps.split(",")) {
                if (!text.isEmpty()) {
                    phone.tapText(text.trim());
                    phone.settle(500);
                }
            }
            Activity top = phone.top();
            View root = top.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File(System.getProperty("start.png", "target/screen.png"));
            png.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== " + top.getClass().getName() + " (" + png + ")");
            System.out.println(phone.texts());
        } finally {
            phone.shutdown();
        }
    }
}
