package ir.brabetix.madyar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import schoolserver.SchoolServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): the host's part only. With the stand-in server running and base-url pointed
 * at it (AppTest), Robolectric has created MainApplication from the manifest; this starts the
 * manifest's launcher activity, follows the activities the app opens while its calls come back,
 * prints the one that shows and its texts, and writes the screen to target/screen.png.
 * -Dmadyar.account=true starts with the seed's parent account saved, as LoginActivity leaves it.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends AppTest {

    @Test
    public void run() throws Exception {
        if (Boolean.getBoolean("madyar.account"))
            saveAccount(SchoolServer.PARENT_PHONE, SchoolServer.PARENT_PASSWORD, SchoolServer.PARENT_ID, true);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity shown = open(launch);
        for (Activity next; (next = next(shown)) != null; ) shown = next;
        idle();

        System.out.println("Server: " + server.baseUrl());
        System.out.println("Showing: " + shown.getClass().getName());
        for (String text : texts(shown))
            if (!text.trim().isEmpty()) System.out.println("  " + text);

        View root = shown.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screen.png");
        try (FileOutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("Screen: " + out.getAbsolutePath());
    }
}
