/*
 * Tests the Hear plugin's dictation with Robolectric's ShadowSpeechRecognizer. Each test installs
 * a recognition service, grants the microphone, sends listen without waiting, and fires the
 * recognizer's callbacks by hand once the recognizer exists. pause fires the results for one
 * segment and advances the main looper so the plugin can start the next segment. stop ends
 * dictation and reads the answer to the listen call. addListener calls are kept calls, and they
 * collect partial and level events.
 */
package app.beast.gym;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.getcapacitor.JSObject;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSpeechRecognizer;

@RunWith(RobolectricTestRunner.class)
public class HearPluginTest {

  private AppRun app;

  @Before
  public void start() {
    app = AppRun.start();
  }

  private void installRecognizer() throws Exception {
    ShadowPackageManager pm = shadowOf(app.activity.getPackageManager());
    ComponentName service = new ComponentName("com.example.speech", "com.example.speech.Recognizer");
    pm.addServiceIfNotPresent(service);
    // Registering a service for RecognitionService.SERVICE_INTERFACE is what makes recognition
    // available; without it, listen answers unavailable, as the last test shows.
    pm.addIntentFilterForService(service, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
  }

  private String listen() throws Exception {
    installRecognizer();
    shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    // Uses send rather than call because listen answers only when dictation ends; the id is kept
    // so stop can read that answer later.
    String listen = app.send("Hear", "listen", new JSObject().put("lang", "en-US"));
    // The recognizer is created asynchronously, so the test waits until one exists; before that,
    // recognizer() would have nothing to shadow.
    app.until(() -> ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null, "recognizer");
    return listen;
  }

  private static Bundle heard(String text) {
    Bundle b = new Bundle();
    b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(text)));
    return b;
  }

  private static ShadowSpeechRecognizer recognizer() {
    return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
  }

  /** One pause: the recognizer's last partial and its final result, then the plugin's re-arm. */
  private void pause(String partial, String result) {
    if (partial != null) recognizer().triggerOnPartialResults(heard(partial));
    recognizer().triggerOnResults(heard(result));
    // Moves the main looper's clock 300 ms forward, so work the plugin posted with a delay runs
    // before the next pause fires.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
  }

  private String stop(String listen) {
    assertTrue(app.call("Hear", "stop", new JSObject()).ok());
    // Lets 700 ms of looper time pass so the stopped session can send its answer to listen before
    // answer reads it.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
    return app.answer(listen).data().getString("text");
  }

  @Test
  public void dictationIsStitchedAcrossPauses() throws Exception {
    String partials = app.send("Hear", "addListener", new JSObject().put("eventName", "partial"));
    String levels = app.send("Hear", "addListener", new JSObject().put("eventName", "level"));
    String listen = listen();
    assertEquals("en-US", recognizer().getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));

    recognizer().triggerOnRmsChanged(6.5f);
    pause("three sets", "three sets");
    pause("three sets of", "three sets of ten");
    // Three finals, "three sets", "three sets of ten" and "rest", make "three sets of ten rest".
    // The overlap between the first two is merged, not repeated.
    pause(null, "rest");

    assertEquals("three sets of ten rest", stop(listen));
    List<String> said = new ArrayList<>();
    for (AppRun.Answer event : app.answers(partials)) said.add(event.data().getString("text"));
    // There are five events for the five result callbacks (two partials and three finals). Each is
    // the whole text so far, so the second partial gives "three sets of", not the first final
    // followed by it.
    assertEquals(List.of("three sets", "three sets", "three sets of", "three sets of ten", "three sets of ten rest"), said);
    // The single RMS callback of 6.5 arrives as the first level event unchanged.
    assertEquals(6.5, app.answers(levels).get(0).data().getDouble("level"), 0);
  }

  @Test
  public void fillerAddsNothingAndASecondListenReplacesTheFirst() throws Exception {
    String first = listen();
    String second = app.send("Hear", "listen", new JSObject());
    // The second listen ends the first call with replaced and takes over dictation.
    assertEquals("replaced", app.answer(first).error());
    pause(null, "rest");
    // "ok" heard as both partial and final adds nothing, so only "rest" remains.
    pause("ok", "ok");
    assertEquals("rest", stop(second));
  }

  @Test
  public void listenNeedsARecognizerAndTheMicrophone() throws Exception {
    shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    // The microphone is granted but no recognition service is installed, so this failure can only
    // be the missing recognizer.
    assertEquals("unavailable", app.call("Hear", "listen", new JSObject()).error());

    installRecognizer();
    shadowOf(app.activity.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
    String denied = app.send("Hear", "listen", new JSObject());
    app.until(() -> shadowOf(app.activity).getLastRequestedPermission() != null, "permission request");
    ShadowActivity.PermissionsRequest ask = shadowOf(app.activity).getLastRequestedPermission();
    // Answers the permission request the plugin made as denied, the way the system would after the
    // user refuses; listen then fails with denied.
    app.activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions,
        new int[] { PackageManager.PERMISSION_DENIED });
    assertEquals("denied", app.answer(denied).error());
  }
}
