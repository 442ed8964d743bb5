/*
 * Shows a web page named by the launching intent, with back, forward and refresh buttons and a
 * progress bar. Links ending in .mcpack, .mcworld or .mcaddon are returned to the caller as the
 * DOWNLOAD_URL extra with RESULT_OK. Links with a scheme other than http or https are handed to
 * other apps through ACTION_VIEW. Leaving through the back key or btn_left returns RESULT_CANCELED
 * with the original intent.
 */
package com.taldarel.mcpeaddons;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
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

import java.util.regex.Pattern;

public class AdflyActivity extends AppCompatActivity
{
  protected android.app.Application application;
  Context context;
  ProgressBar progressBar;
  WebView webView;

  private ImageButton preButton;
  private ImageButton postButton;
  private ImageButton refreshButton;
  private String url;

  /**
   * Shared by the back, forward, refresh and btn_right buttons. It does nothing while webView is
   * null, which stays the case when the intent has no WEBVIEW_URL.
   */
  private View.OnClickListener navClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      if(webView == null) return;
      int id = view.getId();
      if(id == R.id.web_refresh) {
        webView.reload();
      } else if(id == R.id.web_to_pre) {
        if(webView.canGoBack()) webView.goBack();
      } else if(id == R.id.web_to_post) {
        if(webView.canGoForward()) webView.goForward();
      }
      // Checked apart from the chain above, so btn_right reloads the page on its own.
      if(id == R.id.btn_right) webView.reload();
    }
  };

  public AdflyActivity()
  {
    super();
  }

  @Override
  public void finish()
  {
    super.finish();
  }

  @Override
  public void onBackPressed()
  {
    // Returns the launching intent unchanged, so the caller can tell a cancel from a download by
    // the result code.
    setResult(RESULT_CANCELED, getIntent());
    finish();
  }

  private void initViews()
  {
    findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        setResult (RESULT_CANCELED, getIntent());
        finish();
      }
    });
    findViewById(R.id.btn_right).setOnClickListener(navClickListener);
    progressBar = findViewById(R.id.progress);
    String title = getIntent().getStringExtra("WEBVIEW_TITLE");
    // The local url shadows the field. It is copied into the field on the next line so the field
    // holds it too.
    String url = getIntent().getStringExtra("WEBVIEW_URL");
    this.url = url;
    preButton = findViewById(R.id.web_to_pre);
    postButton = findViewById(R.id.web_to_post);
    refreshButton = findViewById(R.id.web_refresh);
    preButton.setOnClickListener(navClickListener);
    postButton.setOnClickListener(navClickListener);
    refreshButton.setOnClickListener(navClickListener);
    final String regex = getIntent().getStringExtra("WEBVIEW_REGEX");
    // The pattern is compiled once here, so an invalid WEBVIEW_REGEX throws PatternSyntaxException
    // during onCreate.
    final Pattern loadPattern = regex == null ? null : Pattern.compile(regex);

    if(title == null) title = "";
    ((TextView) findViewById(R.id.txt_title)).setText(title);
    // Without a URL the title is still shown, but the WebView is never set up or loaded.
    if(url == null) return;
    webView = findViewById(R.id.webview);
    final WebSettings settings = webView.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setLoadsImagesAutomatically(true);

    settings.setLoadWithOverviewMode(true);
    settings.setUseWideViewPort(true);
    settings.setDomStorageEnabled(true);

    webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

    webView.setWebChromeClient(new WebChromeClient()
    {
      public void onProgressChanged(WebView view, int newProgress)
      {
        progressBar.setProgress(newProgress);
        // The bar is hidden only at exactly 100 and shown again for any lower value, such as when
        // a new page starts.
        if(newProgress == 100)
        {
          progressBar.setVisibility(View.GONE);
        }
        else
        {
          progressBar.setVisibility(View.VISIBLE);
        }
      }
    });

    webView.setWebViewClient(new WebViewClient() {

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        DebugLog.logWarn(DebugLog.callerTag(), "adfly Test.." + url);

        if(url.toLowerCase().endsWith(".mcpack") ||
                url.toLowerCase().endsWith(".mcworld") ||
                url.toLowerCase().endsWith(".mcaddon")) {
          Intent intent = getIntent();
          intent.putExtra("DOWNLOAD_URL", url);
          AdflyActivity.this.setResult(RESULT_OK, intent);
          finish();
        }

        // For example, a "market:" or "intent:" link is opened in another app. Returning true
        // stops the WebView from loading it, even when no app can handle it and the exception is
        // only printed.
        if (!(url.startsWith("http:") || url.startsWith("https:"))) { //To start other app
          try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            AdflyActivity.this.startActivity(intent);
          } catch (ActivityNotFoundException e) {
            e.printStackTrace();
          }
          return true;
        }

        return false;
      }

      @Override
      public void onLoadResource(WebView view, String url)
      {
        if(loadPattern == null) return;
        // matches() needs the whole URL to fit the pattern. A match is only logged.
        if(loadPattern.matcher(url).matches()) Log.d("ActivityWebview", "On Load Resource URL: " + url);
      }

      @Override
      public void onPageFinished (WebView view, String url)
      {
        Log.d("ActivityWebview", "Finished loading URL: " + url);
      }

      @Override
      public void onPageStarted(WebView view, String url, Bitmap before)
      {
        Log.d("ActivityWebview", "Start loading URL: " + url);
      }

      @Override
      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
      {
        Log.e("ActivityWebview", "Error: " + description);
        // Uses the context field, which onCreate sets before initViews runs.
        Toast.makeText(context, "Failed : " + description, Toast.LENGTH_SHORT).show();
      }
    });

    webView.loadUrl(url);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_adfly);
    application = (android.app.Application) getApplicationContext();
    context  = this;
    // The orientation is locked to portrait unless Application.isTablet reports a tablet.
    if(!Application.isTablet(this))
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

    initViews();
  }

  @Override
  protected void onStart()
  {
    super.onStart();
  }

  @Override
  protected void onStop()
  {
    super.onStop();
  }
}
