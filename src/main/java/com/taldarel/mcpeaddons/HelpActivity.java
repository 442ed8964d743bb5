/*
 * Shows a help page in a WebView using the title, URL and optional regex taken from the launching
 * intent, with back, forward and refresh buttons and a progress bar. Links with http or https
 * schemes stay inside the WebView; any other scheme is handed to the system as an ACTION_VIEW
 * intent. Both the header back button and the system Back set RESULT_CANCELED and finish. finish
 * plays the slide-out animation that mirrors the slide-in from onCreate.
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

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import utils.AnalyticsTracker;

public class HelpActivity extends AppCompatActivity {

    protected android.app.Application application;
    Context context;
    WebView webView;
    ProgressBar progressBar;

    private String url;
    private ImageButton prevButton;
    private ImageButton refreshButton;
    private ImageButton nextButton;


    /**
     * When no URL was given, webView stays null and the navigation buttons do nothing.
     */
    private View.OnClickListener navClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(webView==null) return;

            switch(v.getId()) {
                case R.id.web_refresh :
                    webView.reload();
                    break;
                case R.id.web_to_pre :
                    if(webView.canGoBack()) webView.goBack();
                    break;
                case R.id.web_to_post :
                    if(webView.canGoForward()) webView.goForward();
                    break;
            }
        }
    };

    private void initViews() {

        findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HelpActivity.this.setResult(RESULT_CANCELED, getIntent());
                HelpActivity.this.finish();
            }
        });

        progressBar = findViewById(R.id.progress);
        // All three extras are optional. A missing title shows as empty text, a missing URL stops
        // setup before the WebView is configured, and a missing regex turns off resource logging.
        String title = getIntent().getStringExtra("WEBVIEW_TITLE");
        String url = getIntent().getStringExtra("WEBVIEW_URL");
        this.url = url;

        this.prevButton = findViewById(R.id.web_to_pre);
        this.nextButton = findViewById(R.id.web_to_post);
        this.refreshButton = findViewById(R.id.web_refresh);

        prevButton.setOnClickListener(navClickListener);
        nextButton.setOnClickListener(navClickListener);
        refreshButton.setOnClickListener(navClickListener);

        String urlPatternString = getIntent().getStringExtra("WEBVIEW_REGEX");
        Pattern urlPattern = null;
        if(urlPatternString!=null) {
            // Pattern.compile throws PatternSyntaxException for a malformed regex. It is not
            // caught here, so it propagates out of onCreate.
            urlPattern = Pattern.compile(urlPatternString);
        }

        if(title==null) title = "";
        ((TextView) findViewById(R.id.txt_title)).setText(title);

        if(url==null) return;

        webView = findViewById(R.id.webview);

        WebSettings webSettings = webView.getSettings();
        // JavaScript and DOM storage let script-driven pages run. The overview-mode and
        // wide-viewport settings scale pages built for wider screens down to the view width.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);

        webSettings.setDomStorageEnabled(true);

        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);


        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                progressBar.setProgress(progress);
                if (progress == 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                }

            }
        });
        // Copied into a final local so the anonymous client can capture it.
        final Pattern finalPattern = urlPattern;
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onLoadResource(WebView view, String url) {

                if(finalPattern!=null) {
                    // matches requires the whole URL to fit the regex, not just part of it.
                    // Matching resources are only logged.
                    Matcher matcher = finalPattern.matcher(url);
                    if(matcher.matches()) {
                        Log.d("ActivityWebview", "On Load Resource URL: " + url);
                    }
                }

            }
            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d("ActivityWebview", "Finished loading URL: " +url);
            }
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.d("ActivityWebview", "Start loading URL: " + url);
            }
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.e("ActivityWebview", "Error: " + description);

                Toast.makeText(context, "Failed : " + description, Toast.LENGTH_SHORT).show();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)		{
                DebugLog.logWarn(DebugLog.callerTag(), "Webview Test.." + url);
                // Non-web schemes go to whichever app handles them. If none exists, the exception
                // is logged and the load is still cancelled by returning true. Returning false
                // lets the WebView load http and https pages itself.
                if(!url.startsWith("http:") && !url.startsWith("https:")) {

                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    } catch(ActivityNotFoundException ex) {
                        ex.printStackTrace();
                    }

                    return true;
                }
                return false;
            }
        });
        webView.loadUrl(url);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }

    @Override
    public void onBackPressed() {
        // Sends the launching intent back as result data along with RESULT_CANCELED.
        this.setResult(RESULT_CANCELED, getIntent());
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before setContentView to set this activity's entry animation.
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
        setContentView(R.layout.activity_help);
        // This is the framework Application type; the unqualified Application below is this
        // package's class, which provides isRotationAllowed.
        this.application = (android.app.Application) getApplicationContext();
        context = this;

        if(!Application.isRotationAllowed(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        initViews();

        AnalyticsTracker.getInstance().logCustomEventSafe("Open Help", null);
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
