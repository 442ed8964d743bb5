/*
 * Shows a web page inside the app. onCreate sets the layout and calls initViews, which reads the
 * title and URL from the WEBVIEW_TITLE and WEBVIEW_URL intent extras, shows the title in a toolbar
 * text view, and loads the URL in a WebView with JavaScript and DOM storage on. A progress bar
 * follows loading, links that are not http or https go to other apps through ACTION_VIEW, and
 * three buttons go back, go forward or reload. The back key and the toolbar home button both end
 * the activity with RESULT_CANCELED.
 */
package utils;

import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.taldarel.mcpeaddons.R;

public class WebviewActivity extends AppCompatActivity {
    WebView webView;
    /**
     * Set to this in onCreate before initViews; the error toast uses it.
     */
    Context context;
    protected Application application;
    ProgressBar progressBar;

   /**
    * All three buttons share navClickListener, which tells them apart by view id.
    */
   private ImageButton backButton, refreshButton, forwardButton;

   private void initViews()
   {
      Toolbar toolbar = findViewById(R.id.toolbar);
      setSupportActionBar(toolbar);

      progressBar = findViewById(R.id.progress);
      String title = getIntent().getStringExtra("WEBVIEW_TITLE");
      String url = getIntent().getStringExtra("WEBVIEW_URL");
      backButton = findViewById(R.id.web_to_pre);
      forwardButton = findViewById(R.id.web_to_post);
      refreshButton = findViewById(R.id.web_refresh);
      backButton.setOnClickListener(navClickListener);
      forwardButton.setOnClickListener(navClickListener);
      refreshButton.setOnClickListener(navClickListener);

      if(title == null)
         title = "";

      // The action bar's own title is blanked, so only the custom text view shows the title.
      getSupportActionBar().setTitle("");
      TextView title_tv = findViewById(R.id.txt_actionbar_title);
      title_tv.setText(title);

      DebugLog.logWarning(DebugLog.getCallerTag(), "LOAD URL " + url);
      // Without a URL the method returns before webView is assigned, so the navigation buttons
      // then do nothing because their listener checks for null.
      if(url == null)
      {
         return;
      }
      else {
         webView = findViewById(R.id.webview);
         WebSettings webSettings = webView.getSettings();
         webSettings.setJavaScriptEnabled(true);
         webSettings.setLoadsImagesAutomatically(true);
         webSettings.setLoadWithOverviewMode(true);

         // Together with setLoadWithOverviewMode, this lays out pages that have no viewport tag at
         // a wide width, zoomed out to fit the screen.
         webSettings.setUseWideViewPort(true);

         webSettings.setDomStorageEnabled(true);   // 로컬 스토리지 사용.

         webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

         webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
               progressBar.setProgress(progress);
               // Progress runs from 0 to 100. The bar hides only at exactly 100 and shows again
               // for any lower value, such as when a new page starts.
               if (progress == 100)
                  progressBar.setVisibility(View.GONE);
               else
                  progressBar.setVisibility(View.VISIBLE);
            }
         });

         webView.setWebViewClient(new WebViewClient() {
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
               Log.d(WebviewActivity.class.getSimpleName(), "Start loading URL: " + url);
            }

            public void onPageFinished(WebView view, String url) {
               Log.d(WebviewActivity.class.getSimpleName(), "Finished loading URL: " + url);
            }

            // Load errors are written to the log and shown briefly in a toast built with the
            // stored context.
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
               Log.e(WebviewActivity.class.getSimpleName(), "Error: " + description);
               Toast.makeText(context, "Failed : " + description, Toast.LENGTH_SHORT).show();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String surl) {
               DebugLog.logWarning(DebugLog.getCallerTag(),"Webview Test.." + surl);
               // Example: a "market:" link is handed to ACTION_VIEW. If no app can open it, the
               // exception is printed, and true is still returned, so the WebView never tries to
               // load it. An "https:" link returns false and loads in place.
               if (!surl.startsWith("http:") && !surl.startsWith("https:")) {
                  try {
                     Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(surl));
                     startActivity(intent);
                  } catch (ActivityNotFoundException ae) {
                     ae.printStackTrace();
                  }
                  return true;     // url 읽음. 더 처리하지말라는 의미.
               }
               return false;
            }

            public void onLoadResource(WebView view, String url) {
            }
         });

         webView.loadUrl(url);
      }
   }

   private View.OnClickListener navClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
         if (webView == null)
            return;
         // An id that matches none of the three buttons does nothing.
         int id = v.getId();
         if (id == R.id.web_refresh) {
            webView.reload();
         } else if (id == R.id.web_to_pre) {
            if (webView.canGoBack())
               webView.goBack();
         } else if (id == R.id.web_to_post) {
            if (webView.canGoForward())
               webView.goForward();
         }
      }
   };

   @Override
   public void onBackPressed() {
      // The launching intent is passed back as result data, so the caller receives its own extras
      // with RESULT_CANCELED.
      setResult(RESULT_CANCELED, getIntent());
      finish();
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_webview);
      application = (Application)getApplicationContext();

      // This must be set before initViews, because the WebView client's error toast reads it.
      context = this;
      initViews();
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      // The toolbar's home button ends the activity the same way as the back key.
      if (item.getItemId() == android.R.id.home) {
         setResult(RESULT_CANCELED, getIntent());
         finish();
         return true;
      }
      return super.onOptionsItemSelected(item);
   }

   @Override
   protected void onStart() {
      super.onStart();
   }

   @Override
   protected void onStop() {
      super.onStop();
   }
}
