package app.beast.gym;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity under Robolectric and calls its plugins through the bridge as the JS side does. */
class AppRun extends MessageHandler {

  record Answer(boolean ok, JSObject data) {
    String error() {
      return data.getString("message");
    }
  }

  final MainActivity activity;
  final Bridge bridge;
  private final Map<String, List<Answer>> answers = new ConcurrentHashMap<>();
  private int calls;

  static AppRun start() {
    // Capacitor checks the system WebView's version at start.
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "120.0.6099.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
    return new AppRun(Robolectric.buildActivity(MainActivity.class).setup().get());
  }

  private AppRun(MainActivity activity) {
    super(activity.getBridge(), activity.getBridge().getWebView(), null);
    this.activity = activity;
    this.bridge = activity.getBridge();
  }

  String send(String plugin, String method, JSObject options) {
    String id = plugin + "." + method + "." + (++calls);
    answers.put(id, new CopyOnWriteArrayList<>());
    // What the JS side posts to the WebView's androidBridge interface, which this handler now is.
    JSObject message = new JSObject().put("callbackId", id).put("pluginId", plugin).put("methodName", method).put("options", options);
    ((MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge")).postMessage(message.toString());
    return id;
  }

  Answer call(String plugin, String method, JSObject options) {
    return answer(send(plugin, method, options));
  }

  /** Waits for the first answer to a call, running the main looper meanwhile. */
  Answer answer(String id) {
    until(() -> !answers.get(id).isEmpty(), "an answer to " + id);
    return answers.get(id).get(0);
  }

  /** Runs the main looper until the plugins, which run on their own thread, have done something. */
  void until(BooleanSupplier done, String what) {
    long deadline = System.currentTimeMillis() + 20_000;
    while (!done.getAsBoolean()) {
      if (System.currentTimeMillis() > deadline) throw new AssertionError("no " + what);
      idle();
    }
  }

  /** Everything sent back to a kept call, such as an event listener's events. */
  List<Answer> answers(String id) {
    idle();
    return answers.get(id);
  }

  void idle() {
    shadowOf(Looper.getMainLooper()).idle();
    try {
      Thread.sleep(5);
    } catch (InterruptedException e) {
      throw new AssertionError(e);
    }
  }

  @Override
  public void sendResponseMessage(PluginCall call, PluginResult ok, PluginResult error) {
    PluginResult data = error != null ? error : ok;
    answers.get(call.getCallbackId()).add(new Answer(error == null, json(data == null ? "{}" : data.toString())));
    super.sendResponseMessage(call, ok, error);
  }

  static JSObject json(String text) {
    try {
      return new JSObject(text);
    } catch (org.json.JSONException e) {
      throw new AssertionError(e);
    }
  }
}
