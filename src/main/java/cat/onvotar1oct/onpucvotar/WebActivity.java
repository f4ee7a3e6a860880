/*
 * Shows the bundled page web/index.html in a WebView. The HTML is read through AssetReader and
 * loaded with a base URL in the assets web folder, so relative links and scripts resolve to
 * bundled files. JavaScript, DOM storage, databases, the app cache and pinch zoom are enabled,
 * with the on-screen zoom buttons hidden. The toolbar's up arrow returns to the parent activity.
 * Resume, pause and destroy are reported to MyApp, so MyApp.currentActivity and the GPS and
 * address singletons track this screen while it is visible.
 */
package cat.onvotar1oct.onpucvotar;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebActivity extends AppCompatActivity {

  WebView webView;
  WebSettings webSettings;

  String baseUrl;
  String htmlContent;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_web);

    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    webView = (WebView) findViewById(R.id.web_webView);
    webSettings = webView.getSettings();
    webSettings.setJavaScriptEnabled(true);

    webView.getSettings().setAppCacheEnabled(true);
    webView.getSettings().setDatabaseEnabled(true);
    webView.getSettings().setDomStorageEnabled(true);

    webView.getSettings().setSupportZoom(true);
    webView.getSettings().setBuiltInZoomControls(true);
    webView.getSettings().setDisplayZoomControls(false);

    baseUrl = "file:///android_asset/web/";
    htmlContent = AssetReader.getInstance().readAsset(this, "web/index.html");

    webView.loadDataWithBaseURL(baseUrl, htmlContent, "text/html", "UTF-8", null);

    // Setting any WebViewClient keeps link navigation inside this WebView instead of handing it to
    // an external browser; both overrides do nothing.
    webView.setWebViewClient(new WebViewClient() {
      @Override
      public void onPageFinished(WebView view, String url) {
      }

      @Override
      public void onLoadResource(WebView view, String url) {
      }
    });
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      Intent upIntent = NavUtils.getParentActivityIntent(this);
      // CLEAR_TOP together with SINGLE_TOP brings back an existing parent instance and removes
      // this screen above it, instead of starting a new parent.
      upIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
        Intent.FLAG_ACTIVITY_SINGLE_TOP);
      NavUtils.navigateUpTo(this, upIntent);
      return true;
    } else {
      return super.onOptionsItemSelected(item);
    }
  }

  @Override
  protected void onPause() {
    ((MyApp) getApplicationContext()).activityPaused(this);
    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
    ((MyApp) getApplicationContext()).activityResumed(this);
  }

  @Override
  protected void onDestroy() {
    ((MyApp) getApplicationContext()).activityPaused(this);
    super.onDestroy();
  }
}
