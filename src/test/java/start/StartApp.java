package start;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.taldarel.mcpeaddons.AppTestCase;
import com.taldarel.mcpeaddons.MainActivity;
import com.taldarel.mcpeaddons.StartTest;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, not a test: with the stand-in server running, the launcher opens the main screen
 * under Robolectric as the host; prints the add-on titles it shows and saves a PNG of the window.
 * Run it with the README's start command.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestCase {

    @Test
    public void start() throws Exception {
        MainActivity main = StartTest.launch(app);
        waitFor("the first page", () -> !StartTest.visibleTitles(main).isEmpty());
        System.out.println("Server: " + server.baseUrl());
        System.out.println("Main screen, tab " + main.getCurrentTabIndex() + " (Category) shows:");
        for (String title : StartTest.visibleTitles(main)) {
            System.out.println("  " + title);
        }
        View window = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("start.png", "target/start.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window saved to " + png.getAbsolutePath());
    }
}
