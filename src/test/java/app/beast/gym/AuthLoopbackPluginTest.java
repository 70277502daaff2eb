package app.beast.gym;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;

import com.getcapacitor.JSObject;

import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.SignInServer;

@RunWith(RobolectricTestRunner.class)
public class AuthLoopbackPluginTest {

  /**
   * Saved before any test changes the process-wide default, so stop can restore it and later tests
   * in the same JVM are not left trusting only the throwaway key.
   */
  private final SSLSocketFactory systemTrust = HttpsURLConnection.getDefaultSSLSocketFactory();
  private AppRun app;
  private SignInServer signIn;

  @Before
  public void start() throws Exception {
    app = AppRun.start();
    // Capacitor installs a cookie handler; the JDK's HttpURLConnection, unlike Android's, then hides
    // HttpOnly cookies such as the session challenge from the code that reads the response.
    CookieHandler.setDefault(null);
    signIn = new SignInServer();
    HttpsURLConnection.setDefaultSSLSocketFactory(signIn.trust().getSocketFactory());
  }

  @After
  public void stop() {
    // As stopForgetsTheAttempt shows, stop leaves poll not done and finish refusing, so no attempt
    // from this test is still there for the next one.
    app.call("AuthLoopback", "stop", new JSObject());
    signIn.stop();
    HttpsURLConnection.setDefaultSSLSocketFactory(systemTrust);
  }

  private AppRun.Answer auth(String method, String key, String value) {
    // A null key sends empty options, and otherwise exactly one string option; every call in these
    // tests fits one of those two shapes.
    return app.call("AuthLoopback", method, key == null ? new JSObject() : new JSObject().put(key, value));
  }

  /** begin, then open: the browser's intent, whose url is the sign-in page. */
  private Intent beginAndOpen() {
    String url = auth("begin", "authBase", signIn.authBase()).data().getString("url");
    assertTrue(auth("open", "url", url).ok());
    // Robolectric records the browser intent that open started instead of launching anything, so
    // the tests read the sign-in url back from it.
    return shadowOf(app.activity).getNextStartedActivity();
  }

  /** The browser's one step: where a page redirects to. */
  private static String location(String url) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    // Redirects are not followed, so the single 302 can be asserted. Its Location is resolved
    // against the request url, which turns a relative path into an absolute url.
    c.setInstanceFollowRedirects(false);
    assertEquals(302, c.getResponseCode());
    return new URL(new URL(url), c.getHeaderField("Location")).toString();
  }

  /** The browser: follows redirects and reads the page it ends on. */
  private static String page(String url) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    c.setInstanceFollowRedirects(false);
    // Walks the 302s one at a time and stops at the first other status. A 4xx or 5xx ending would
    // make getInputStream throw, failing the test.
    if (c.getResponseCode() == 302) return page(new URL(new URL(url), c.getHeaderField("Location")).toString());
    return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
  }

  @Test
  public void signsInThroughTheBrowser() throws Exception {
    PackageInfo chrome = new PackageInfo();
    chrome.packageName = "com.android.chrome";
    // With Chrome installed, open is expected to aim its intent at that package, as the next
    // assertions check.
    shadowOf(app.activity.getPackageManager()).installPackage(chrome);
    Intent browser = beginAndOpen();
    assertEquals(Intent.ACTION_VIEW, browser.getAction());
    assertEquals("com.android.chrome", browser.getPackage());

    // Following the consent page's redirect to the callback that begin registered ends on a page
    // saying "Signed in."; only after that does poll report done with an empty error.
    assertTrue(page(browser.getDataString()).contains("Signed in."));
    JSObject poll = auth("poll", null, null).data();
    assertTrue(poll.getBool("done"));
    assertEquals("", poll.getString("error"));
    JSObject account = auth("finish", null, null).data();
    assertEquals(signIn.email, account.getString("email"));
    assertFalse(account.getString("id").isEmpty());
    assertFalse(account.getString("token").isEmpty());
    // The -1 limit keeps a trailing empty part, so a token like "a.b." splits into "a", "b" and ""
    // and counts 3; without it, the count would be 2.
    assertEquals(3, account.getString("jwt").split("\\.", -1).length);
  }

  @Test
  public void declinedSignInIsACancel() throws Exception {
    signIn.userDeclines = true;
    assertTrue(page(beginAndOpen().getDataString()).contains("Sign-in was cancelled."));
    assertEquals("cancel", auth("finish", null, null).error());
  }

  @Test
  public void beginNeedsAnAuthBaseAndOpenStaysOnTheAuthHost() {
    assertEquals("google-session", auth("begin", null, null).error());
    auth("begin", "authBase", signIn.authBase());
    assertEquals("google-session", auth("open", "url", "https://elsewhere.example/api/auth/google").error());
    // Both the foreign host and the same host over plain http are refused with the same error as a
    // begin without authBase.
    assertEquals("google-session", auth("open", "url", signIn.authBase().replace("https:", "http:") + "/google").error());
  }

  @Test
  public void aSpentVerifierIsRefused() throws Exception {
    String done = location(beginAndOpen().getDataString());
    assertTrue(page(done).contains("Signed in."));
    // The offset 9 is the length of "verifier=", so spent is the verifier value alone; the first
    // sign-in has already used it up.
    String spent = done.substring(done.indexOf("verifier=") + 9);

    String fresh = location(beginAndOpen().getDataString());
    String replay = fresh.substring(0, fresh.indexOf("verifier=") + 9) + spent;
    assertTrue(page(replay).contains("Google finished, but the session was not saved."));
    assertEquals("google-verify", auth("finish", null, null).error());
  }

  @Test
  public void stopForgetsTheAttempt() throws Exception {
    // location takes only the first redirect, so the callback is never reached and the attempt is
    // still open when stop is called.
    location(beginAndOpen().getDataString());
    auth("stop", null, null);
    assertFalse(auth("poll", null, null).data().getBool("done"));
    assertEquals("google-session", auth("finish", null, null).error());
  }
}
