/*
 * Robolectric tests of the in-app web screens and the photo viewer. Each screen is built from the
 * intent the app started, read with next(), which pops the application shadow's next started
 * activity. Web screens are checked by title text and by the WebView's last loaded URL. The ad
 * screen's link handling is driven by calling its WebViewClient directly with a link scraped from
 * the served page. The photo test runs in native graphics mode and waits for the image hierarchies
 * to report an image.
 */
package com.taldarel.mcpeaddons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import utils.ActionLinkSpan;
import utils.WebviewActivity;

/** The in-app web pages and the photo viewer, opened where the app opens them. */
public class WebPagesJobTest extends DetailJobCase {

    private Intent next() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Reads the view with id webview as a WebView and returns the URL it last loaded.
     */
    private static String loaded(Activity page) {
        return shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    @Test
    public void helpPageOpensFromTheMoreTab() throws Exception {
        File config = File.createTempFile("remoteconfig", ".json");
        // The config sets only info_url, pointing the help row at the a101 info page.
        Files.write(config.toPath(), ("{\"info_url\": \"" + server.baseUrl() + "/pages/info/a101\"}").getBytes());
        System.setProperty("remoteconfig.file", config.getAbsolutePath());
        Robolectric.buildActivity(SplashActivity.class).setup();
        main = Robolectric.buildActivity(MainActivity.class, next()).setup().get();
        ((androidx.viewpager.widget.ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(3);
        // The row is looked up until the switched page has created it.
        waitFor("the More tab", () -> main.findViewById(R.id.option_help) != null);
        main.findViewById(R.id.option_help).performClick();

        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, next()).setup().get();
        assertEquals("Help", text(help, R.id.txt_title));
        assertEquals(server.baseUrl() + "/pages/info/a101", loaded(help));
        help.findViewById(R.id.btn_left).performClick();
        assertTrue(help.isFinishing());
        // Leaving by the left button sets RESULT_CANCELED, not OK.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(help).getResultCode());
    }

    @Test
    public void adPageOpensTheReferenceAndHandsBackAFileLink() throws Exception {
        AddonDetailActivity detail = openById("a102");
        detail.findViewById(R.id.txt_ref).performClick();
        AdflyActivity reference = Robolectric.buildActivity(AdflyActivity.class, next()).setup().get();
        assertEquals("Alex Builder", text(reference, R.id.txt_title));
        // The reference screen shows the author name as its title and loads that add-on's info
        // page.
        assertEquals(server.baseUrl() + "/pages/info/a102", loaded(reference));

        String adPage = server.baseUrl() + "/pages/go/sky-castle.mcworld";
        // This second ad screen is started directly with WEBVIEW_URL, not from the detail.
        AdflyActivity ad = Robolectric.buildActivity(AdflyActivity.class,
                new Intent(app, AdflyActivity.class).putExtra("WEBVIEW_URL", adPage)).setup().get();
        String link;
        try (InputStream in = new URL(adPage).openStream()) {
            // Reads the served ad page over HTTP and takes the first quoted href value as the
            // link; the test fails if none is found.
            Matcher href = Pattern.compile("href=\"([^\"]+)\"").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            assertTrue(href.find());
            link = href.group(1);
        }
        WebView web = ad.findViewById(R.id.webview);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link); // the user taps the link
        // Handling the link finishes the ad screen with RESULT_OK and a DOWNLOAD_URL under
        // /files/.
        assertTrue(ad.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(ad).getResultCode());
        assertEquals(server.baseUrl() + "/files/sky-castle.mcworld", shadowOf(ad).getResultIntent().getStringExtra("DOWNLOAD_URL"));
    }

    @Test
    public void descriptionLinkOpensTheWebView() {
        AddonDetailActivity detail = openById("a101");
        TextView desc = detail.findViewById(R.id.txt_desc);
        Spanned text = (Spanned) desc.getText();
        // The span is looked up over the five characters of "guide", and [0] takes the first
        // ActionLinkSpan covering them.
        int at = text.toString().indexOf("guide");
        text.getSpans(at, at + 5, ActionLinkSpan.class)[0].onClick(desc);

        WebviewActivity page = Robolectric.buildActivity(WebviewActivity.class, next()).setup().get();
        assertEquals(server.baseUrl() + "/pages/info/a101", loaded(page));
        // Back finishes the web screen.
        page.onBackPressed();
        assertTrue(page.isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void headerLoadsAndAGalleryImageOpensThePhotoViewer() {
        AddonDetailActivity detail = openById("a101");
        SimpleDraweeView header = detail.findViewById(R.id.img_thumbnail);
        // The header image must load before a gallery image is tapped.
        waitFor("the header image", () -> header.getHierarchy().hasImage());
        ViewGroup gallery = detail.findViewById(R.id.layout_thumbnails);
        ((ViewGroup) gallery.getChildAt(0)).getChildAt(0).performClick();

        // The photo viewer is built from the intent the gallery tap started, and shows that
        // image's title.
        PhotoViewActivity photo = Robolectric.buildActivity(PhotoViewActivity.class, next()).setup().get();
        assertEquals("What comes out", text(photo, R.id.txt_photo_title));
        SimpleDraweeView image = photo.findViewById(R.id.photo);
        waitFor("the image from the server", () -> image.getHierarchy().hasImage());
        assertEquals(View.VISIBLE, image.getVisibility());
    }
}
