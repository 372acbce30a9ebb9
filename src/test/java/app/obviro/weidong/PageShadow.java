/*
 * Test-side stand-in for the page's JavaScript engine, which Robolectric does not have: it records
 * every script the app sends and answers the two whose result the app reads (officeBack and the
 * packed strip code) with the values that a run sets.
 */
package app.obviro.weidong;

import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class PageShadow extends ShadowWebView {
  public static final List<String> scripts = new ArrayList<>();
  public static String back = "false";
  public static String strip = "0";

  @Implementation
  @Override
  protected void evaluateJavascript(String script, ValueCallback<String> callback) {
    scripts.add(script);
    if (callback != null) {
      String answer = script.contains("officeBack") ? back : strip;
      new Handler(Looper.getMainLooper()).post(() -> callback.onReceiveValue(answer));
    }
  }
}
