/*
 * Hosts a bundled single-page app in a WebView, using a fixed https base URL with network loads
 * and file and content access turned off. onCreate builds the view tree, registers the screen-off
 * receiver and loads the page, and shows a text message instead if reading or setup throws. The
 * lifecycle callbacks drive the UpdateManager through its enabled and foreground flags, its
 * handler and its executor, and call the page's window functions for pause, back and overlay
 * events. The resumed flag and overlayController decide when the page is paused and which overlay
 * event it receives.
 */
package app.obviro.weidong;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.updater.BackCallbackHelper;
import app.updater.BackNavigationCallback;
import app.updater.BackResultCallback;
import app.updater.InsetsListener;
import app.updater.OfficeWebViewClient;
import app.updater.RestoreStrip;
import app.updater.ScreenOffReceiver;
import app.updater.StripState;
import app.updater.ThemeChromeClient;
import app.updater.UpdateJsSender;
import app.updater.UpdateManager;
import app.updater.WindowHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class MainActivity extends Activity {
  public static final int REQUEST_CODE = 0;

  /**
   * The page is loaded with this as its base URL, so scripts run under this https origin and not a
   * null origin.
   */
  private static final String SECURE_ORIGIN = "https://appassets.androidplatform.net/";
  /**
   * Written into the meta tag when no appearance is saved or when parseLayoutCode returns 0 for
   * the saved value.
   */
  private static final String INITIAL_STATE = "";

  public FrameLayout rootLayout;
  public WebView webView;
  public UpdateManager updateManager;

  public boolean resumed;
  /**
   * When true, the next onResume clears it and reports the result of Settings.canDrawOverlays as
   * "granted" or "denied".
   */
  public boolean pendingPermissionCheck;
  public boolean ready;
  /**
   * Chooses the quiet colour over the launch colour when dismissOverlay restores the page
   * background.
   */
  public boolean quietMode;
  public RestoreStrip overlayController;

  /** Receives screen-off broadcasts. */
  public final ScreenOffReceiver screenOffReceiver = new ScreenOffReceiver(this);

  @Override
  /** Sets up the root view, screen-off receiver, web view, and update manager. */
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    rootLayout = new FrameLayout(this);
    rootLayout.setBackgroundColor(getColor(R.color.launch));

    // On Android 11 and later the window draws edge to edge and insets are applied manually.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      WindowHelper.disableFitsSystemWindows(getWindow());
      rootLayout.setOnApplyWindowInsetsListener(new InsetsListener());
    }
    setContentView(rootLayout);

    IntentFilter screenOff = new IntentFilter(Intent.ACTION_SCREEN_OFF);
    // RECEIVER_NOT_EXPORTED is only accepted from API 33 onward, so older versions use the
    // two-argument overload.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      registerReceiver(screenOffReceiver, screenOff, RECEIVER_NOT_EXPORTED);
    } else {
      registerReceiver(screenOffReceiver, screenOff);
    }

    // This block can throw before webView or updateManager is assigned, so the later callbacks
    // check both for null.
    try {
      String html = loadIndexHtml();
      webView = new WebView(this);
      updateManager = new UpdateManager(this, new UpdateJsSender(this));
      configureWebView(webView);
      rootLayout.addView(webView, new FrameLayout.LayoutParams(
          FrameLayout.LayoutParams.MATCH_PARENT,
          FrameLayout.LayoutParams.MATCH_PARENT));
      webView.loadDataWithBaseURL(SECURE_ORIGIN, html, "text/html", "utf-8", null);
    } catch (IOException | RuntimeException error) {
      // Shows a plain message when the page cannot be loaded.
      TextView failure = new TextView(this);
      failure.setText(R.string.web_error);
      failure.setPadding(40, 64, 40, 64);
      rootLayout.addView(failure);
    }

    // Android 13 predictive back is routed to the page.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      BackCallbackHelper.registerBackCallback(getOnBackInvokedDispatcher(), new BackNavigationCallback(this));
    }
  }

  /** Reads the page asset and injects the saved strip appearance as a meta tag. */
  public final String loadIndexHtml() throws IOException {
    InputStream input = getAssets().open("index.html");
    try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[8192];
      int count;
      // Copies the asset in 8 KB chunks until read returns -1 at end of stream.
      while ((count = input.read(buffer)) != -1) {
        output.write(buffer, 0, count);
      }
      String html = new String(output.toByteArray(), StandardCharsets.UTF_8);
      SharedPreferences preferences = getSharedPreferences("strip_position", MODE_PRIVATE);
      String appearance = preferences.getString("appearance.v1", INITIAL_STATE);
      // A saved value is embedded only if parseLayoutCode gives it a non-zero code. Any other
      // value falls back to INITIAL_STATE.
      if (StripState.parseLayoutCode(appearance) == 0) {
        appearance = INITIAL_STATE;
      }
      String meta = "<meta name=\"weidong-strip\" content=\"" + appearance + "\">";
      // String.replace inserts the meta tag after every literal "<head>". A head tag that carries
      // attributes is not matched, and the page then gets no meta tag.
      return html.replace("<head>", "<head>" + meta);
    } finally {
      // The input stream sits outside the try-with-resources, so it is closed here. If open itself
      // throws, there is nothing to close.
      input.close();
    }
  }

  /** Configures a local-only WebView with the page clients. */
  @SuppressLint("SetJavaScriptEnabled")
  public final void configureWebView(WebView view) {
    WebSettings settings = view.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setAllowContentAccess(false);
    settings.setAllowFileAccess(false);
    settings.setBlockNetworkLoads(true);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    // The appended tokens mark this host in the user agent string that the page sees.
    settings.setUserAgentString(settings.getUserAgentString() + " WeidongAndroid/1 WeidongOverlay/1 WeidongUpdate/1");
    view.setSoundEffectsEnabled(false);
    view.setHapticFeedbackEnabled(false);
    view.setBackgroundColor(getColor(R.color.launch));
    view.setWebViewClient(new OfficeWebViewClient(this));
    view.setWebChromeClient(new ThemeChromeClient(this));
  }

  @Override
  /** Resumes the page and restarts updater work while in the foreground. */
  public final void onResume() {
    super.onResume();
    resumed = true;
    if (webView != null) {
      webView.onResume();
      // An overlay still attached when the activity returns is removed, and the page receives the
      // "return" event.
      if (isOverlayShowing()) {
        dismissOverlay(true);
      }
      if (updateManager != null) {
        updateManager.enabled = true;
        if (updateManager.foreground) {
          // Package state is re-read only when no task is running and a manifest is already known.
          if (updateManager.task == null && updateManager.manifest != null) {
            updateManager.refreshPackageState();
          }
          updateManager.publishState();
          updateManager.scheduleCheck();
        }
      }
      // This check sits inside the webView null check, so the flag stays set while there is no
      // page to notify.
      if (pendingPermissionCheck) {
        pendingPermissionCheck = false;
        sendOverlayEvent(Settings.canDrawOverlays(this) ? "granted" : "denied");
      }
    }
  }

  @Override
  /** Stops timers and background work before releasing WebView memory. */
  public final void onDestroy() {
    if (updateManager != null) {
      updateManager.enabled = false;
      updateManager.foreground = false;
      // Queued handler work is cleared and the check is cancelled before the executor is shut
      // down, so no scheduled check starts after teardown.
      updateManager.handler.removeCallbacksAndMessages(null);
      updateManager.cancelCheck();
      updateManager.executor.shutdownNow();
    }
    unregisterReceiver(screenOffReceiver);
    if (overlayController != null) {
      overlayController.detach();
    }
    if (webView != null) {
      // The WebView is removed from its parent before destroy() is called on it.
      if (webView.getParent() instanceof ViewGroup) {
        ((ViewGroup) webView.getParent()).removeView(webView);
      }
      webView.destroy();
      webView = null;
    }
    super.onDestroy();
  }

  @Override
  /** Stops updater timers, pauses a running download and pauses the page. */
  public final void onPause() {
    resumed = false;
    if (updateManager != null) {
      updateManager.enabled = false;
      updateManager.verifying = false;
      // Only checkTask is removed here, while onDestroy clears every handler message.
      updateManager.handler.removeCallbacks(updateManager.checkTask);
      // A running download is cancelled and the package state is re-read. If the phase comes back
      // as "available", it is renamed "paused" and then published and persisted.
      if ("downloading".equals(updateManager.phase)) {
        updateManager.cancelCheck();
        updateManager.refreshPackageState();
        if ("available".equals(updateManager.phase)) {
          updateManager.phase = "paused";
        }
        updateManager.publishState();
        updateManager.persistState();
      }
    }
    if (webView != null) {
      webView.setKeepScreenOn(false);
      // While the overlay is showing, the page keeps running. dismissOverlay pauses it later if
      // the activity is no longer resumed.
      if (!isOverlayShowing()) {
        webView.evaluateJavascript("window.officePause && window.officePause()", null);
        webView.onPause();
      }
    }
    super.onPause();
  }

  @Override
  /** Lets the page handle back before the activity does. */
  public final void onBackPressed() {
    if (webView == null) { finish(); return; }
    // The !! turns a missing handler or a falsy result into false. BackResultCallback then
    // receives a plain boolean.
    webView.evaluateJavascript(
        "!!(window.officeBack && window.officeBack())",
        new BackResultCallback(this, 0));
  }

  /** Removes the overlay, restores the page background and notifies the page. */
  public final void dismissOverlay(boolean returning) {
    if (!isOverlayShowing()) {
      return;
    }
    overlayController.detach();
    // The background goes back to the quiet or launch colour to match the page's current mode.
    webView.setBackgroundColor(getColor(quietMode ? R.color.quiet : R.color.launch));
    sendOverlayEvent(returning ? "return" : "closed");
    if (!resumed) {
      webView.onPause();
    }
  }

  /** Reports whether the overlay is attached. */
  public final boolean isOverlayShowing() {
    return overlayController != null && overlayController.attached;
  }

  /** Notifies the page of an overlay event. */
  public final void sendOverlayEvent(final String name) {
    if (webView != null && !isDestroyed()) {
      // The event name is placed inside a single-quoted JavaScript string. The callers here pass
      // fixed words: "granted", "denied", "return" and "closed".
      webView.evaluateJavascript("window.officeOverlay && window.officeOverlay('" + name + "')", null);
    }
  }
}
