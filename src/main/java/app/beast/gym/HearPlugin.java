/*
 * Runs Android speech recognition as one long session for each listen call. Each time the
 * recognizer ends a pause, with a result or a silence error, that pause's text is merged into
 * committed. The recognizer is then re-armed after 300 ms, until stop sets closing. pending holds
 * the single open call, and every path that resolves or rejects it also sets it to null. That in
 * turn silences later events, re-arms and results for that session.
 */
package app.beast.gym;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Speech recognition that keeps listening across silence gaps until JS calls stop().
 *
 *   Hear.listen({ lang })      resolves { text } when listening ends
 *   "partial"  event            { text }          words so far, cleaned
 *   "level"    event            { level }         input loudness, throttled
 *   Hear.stop()                tell the recognizer to finish now
 *
 * Continuous listening is done by re-arming the recognizer after every pause and
 * stitching the results together.
 */
@CapacitorPlugin(
  name = "Hear",
  permissions = {
    @Permission(strings = { Manifest.permission.RECORD_AUDIO }, alias = "audio")
  }
)
public class HearPlugin extends Plugin {

  // Created on the first start, reused by later sessions and destroyed with the activity.
  private SpeechRecognizer recognizer;
  // Main-looper handler for the re-arm delays and the stop timeout. start and finish clear all its
  // callbacks.
  private final Handler handler = new Handler(Looper.getMainLooper());
  // The one open listen call. A new listen rejects the old one with "replaced".
  private PluginCall pending;

  // Text stitched across pauses; reset when a new listen starts.
  private String committed = "";
  // The latest partial reading of the current pause, not yet merged. commit and finish clear it.
  private String live = "";
  // Set by stop. It makes the next result, error or delayed re-arm end the session instead of
  // listening again.
  private boolean closing = false;
  // Uptime of the last "level" event, used for the 50 ms throttle.
  private long lastLevel = 0;
  // Counts re-arms since the last pause that produced non-blank text.
  private int bumps = 0;

  @PluginMethod
  public void listen(PluginCall call) {
    // Without the audio permission the call is routed through onAudio, which either starts or
    // rejects with "denied".
    if (getPermissionState("audio") != PermissionState.GRANTED) {
      requestPermissionForAlias("audio", call, "onAudio");
      return;
    }
    start(call);
  }

  @PermissionCallback
  private void onAudio(PluginCall call) {
    if (getPermissionState("audio") == PermissionState.GRANTED) {
      start(call);
    } else {
      call.reject("denied");
    }
  }

  private void start(PluginCall call) {
    Activity activity = getActivity();
    if (activity == null || !SpeechRecognizer.isRecognitionAvailable(activity)) {
      call.reject("unavailable");
      return;
    }
    activity.runOnUiThread(() -> {
      // Only one session runs at a time, and the old call is settled before the shared state is
      // reset for the new one.
      if (pending != null) pending.reject("replaced");
      pending = call;
      committed = ""; live = "";
      closing = false; bumps = 0; lastLevel = 0;
      handler.removeCallbacksAndMessages(null);

      if (recognizer == null) {
        recognizer = SpeechRecognizer.createSpeechRecognizer(activity);
        // pending is cleared so no listener callback can resolve a call that was already rejected.
        if (recognizer == null) { call.reject("unavailable"); pending = null; return; }
        recognizer.setRecognitionListener(listener);
      }
      arm();
    });
  }

  private void arm() {
    // Does nothing once the session has ended or stop was called, so a delayed re-arm cannot
    // restart it.
    if (pending == null || recognizer == null || closing) return;
    Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
    i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
    // Read from the pending call on every arm, so all pauses of a session use the same language,
    // which defaults to ar-SA.
    String lang = pending.getString("lang", "ar-SA");
    i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang);
    // Arabic sessions also accept English.
    if (lang != null && lang.startsWith("ar")) {
      i.putExtra("android.speech.extra.EXTRA_ADDITIONAL_LANGUAGES", new String[] { "en-US" });
    }
    i.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
    // Several candidates, so bestText can pick by confidence.
    i.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
    if (getContext() != null) {
      i.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getContext().getPackageName());
    }
    // Do not cut the user off in the middle of a thought.
    i.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, 600L);
    i.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 1600L);
    i.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 1200L);
    recognizer.startListening(i);
  }

  private void again() {
    if (pending == null) return;
    // When closing, the session ends with what is held instead of re-arming.
    if (closing) { finish(heard()); return; }
    // On the 21st consecutive re-arm with nothing held, the call is rejected with "hear".
    bumps++;
    // Give up after many re-arms in a row with nothing heard, so it does not loop forever.
    if (bumps > 20 && heard().isEmpty()) {
      if (pending != null) pending.reject("hear");
      pending = null;
      return;
    }
    // pending and closing are checked again after the delay, because stop or finish may have run
    // in the meantime.
    handler.postDelayed(() -> {
      if (pending == null) return;
      if (closing) finish(heard());
      else arm();
    }, 300);
  }

  private final RecognitionListener listener = new RecognitionListener() {
    @Override public void onReadyForSpeech(Bundle p) {}
    @Override public void onBeginningOfSpeech() {}
    @Override public void onBufferReceived(byte[] b) {}
    @Override public void onEndOfSpeech() {}
    @Override public void onEvent(int t, Bundle p) {}

    // Loudness only, throttled to one event per 50 ms.
    @Override public void onRmsChanged(float rmsdB) {
      if (pending == null) return;
      long now = SystemClock.uptimeMillis();
      // Events at 0, 30 and 60 ms send only the ones at 0 and 60.
      if (now - lastLevel < 50) return;
      lastLevel = now;
      JSObject o = new JSObject();
      o.put("level", rmsdB);
      notifyListeners("level", o);
    }

    @Override public void onPartialResults(Bundle p) {
      if (pending == null) return;
      if (p == null) return;
      String heard = bestText(p);
      if (heard.isEmpty()) return;
      // live changes only on non-empty partials, so an empty partial cannot wipe the text already
      // shown.
      live = heard;
      notifyText();
    }

    @Override
    public void onResults(Bundle results) {
      String heard = bestText(results);
      // Pick whichever of the partial and the final reads better.
      heard = preferHeard(heard);
      // When both readings are empty the old partial is passed on. commit drops it if it is blank
      // or filler.
      if (heard.isEmpty()) heard = live;
      if (heard != null && !heard.trim().isEmpty()) bumps = 0;
      commit(heard);
      if (closing) finish(heard()); else again();
    }

    @Override public void onError(int err) {
      if (pending == null) return;
      if (err == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS) {
        pending.reject("denied"); pending = null; return;
      }
      // Silence and a busy recognizer are not failures. Keep listening.
      if (err == SpeechRecognizer.ERROR_NO_MATCH || err == SpeechRecognizer.ERROR_SPEECH_TIMEOUT) {
        // A silence error still commits the last partial, because that pause's words may exist
        // only as partials.
        if (live != null && !live.trim().isEmpty()) bumps = 0;
        commit(live);
        if (closing) finish(heard()); else again();
        return;
      }
      // Busy and client errors commit nothing, and just re-arm or finish.
      if (err == SpeechRecognizer.ERROR_RECOGNIZER_BUSY || err == SpeechRecognizer.ERROR_CLIENT) {
        if (closing) finish(heard()); else again();
        return;
      }
      // Any other error ends the session. It resolves with what is held, or rejects with "hear"
      // when nothing was heard.
      if (!heard().isEmpty()) finish(heard());
      else {
        pending.reject("hear");
        pending = null;
      }
    }
  };

  private String bestText(Bundle results) {
    if (results == null) return "";
    ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
    if (matches == null || matches.isEmpty()) return "";
    float[] scores = results.getFloatArray(SpeechRecognizer.CONFIDENCE_SCORES);
    int best = 0;
    // Scores [0.4, 0.9] pick index 1. Without scores, the first match is kept.
    float bestScore = -1;
    if (scores != null) {
      for (int i = 0; i < matches.size() && i < scores.length; i++) {
        if (scores[i] > bestScore) { bestScore = scores[i]; best = i; }
      }
    }
    return matches.get(best);
  }

  // Trimmed, lower-cased form used for comparisons.
  private String fold(String s) {
    return s == null ? "" : s.trim().toLowerCase(Locale.US);
  }

  // Empty or single-letter text, or a bare acknowledgement or hum.
  private boolean filler(String s) {
    String t = fold(s);
    // Any one-character text counts as filler, as does an exact match with one of the listed words
    // after folding.
    if (t.isEmpty() || t.length() <= 1) return true;
    return t.equals("اه") || t.equals("آه") || t.equals("نعم") || t.equals("لا")
        || t.equals("اوك") || t.equals("أوكي") || t.equals("ok") || t.equals("okay")
        || t.equals("ام") || t.equals("هم") || t.equals("همم");
  }

  /** They agree on something when a word of three letters or more from the first appears in the second. */
  private boolean sharesWord(String a, String b) {
    String fa = fold(a), fb = fold(b);
    // Splits on single spaces, so "bench press" and "press ups" share "press".
    for (String w : fa.split(" ")) {
      if (w.length() >= 3 && fb.contains(w)) return true;
    }
    return false;
  }

  /**
   * Two readings of the same pause: the last partial and the final result.
   * An empty or filler reading loses to the other. If one contains the other or
   * they share a word, take the longer. If they disagree entirely, take the
   * partial when it has a word of three letters or more, otherwise the final.
   */
  private String preferHeard(String finalText) {
    String fin = finalText == null ? "" : finalText.trim();
    String part = live == null ? "" : live.trim();
    if (part.isEmpty() || filler(part)) return fin;
    if (fin.isEmpty() || filler(fin)) return part;

    String fp = fold(part);
    String ff = fold(fin);

    // Partial "bench pre" and final "bench press" overlap, so the longer final wins.
    if (ff.contains(fp) || fp.contains(ff) || sharesWord(part, fin)) {
      // Same phrase, one of them just got cut short. Keep the longer one.
      return fin.length() >= part.length() ? fin : part;
    }

    // They disagree. Keep the partial if it has a real word, else the final.
    boolean partHasWord = false;
    // Partial "no" against final "go" share nothing, and the partial has no three-letter word, so
    // the final wins.
    for (String w : fp.split(" ")) if (w.length() >= 3) partHasWord = true;
    return partHasWord ? part : fin;
  }

  // Stitch one pause's result onto the whole session: a reading that repeats or
  // extends what is held replaces it, one already held is dropped, anything else
  // is appended.
  private void commit(String text) {
    String t = text == null ? "" : text.trim();
    if (t.isEmpty() || filler(t)) return;
    String ft = fold(t);
    String fc = fold(committed);
    // For example, "three sets" is replaced by "three sets of ten", and a later "rest" is appended
    // to give "three sets of ten rest".
    if (committed.isEmpty()) { committed = t; }
    else if (ft.startsWith(fc)) { committed = t; }       // partial grew, replace
    else if (ft.contains(fc)) { committed = t; }          // new reading fully subsumes
    else if (fc.contains(ft)) { /* we already hold more, keep committed */ }
    else committed = (committed + " " + t).trim();
    // live is cleared after each merge that gets this far, so heard cannot add the same partial a
    // second time.
    live = "";
    notifyText();
  }

  // Gives the transcript as it would read if live were committed now, without changing any state.
  // It feeds the events and the final text.
  private String heard() {
    String l = live == null ? "" : live.trim();
    // Contentless partials never make it into the transcript.
    if (l.isEmpty() || filler(l)) return committed;
    if (committed.isEmpty()) return l;
    // Same stitch logic as commit, so stopping does not double what is held.
    String fl = fold(l), fc = fold(committed);
    if (fl.startsWith(fc)) return l;
    if (fl.contains(fc)) return l;
    if (fc.contains(fl)) return committed;
    return (committed + " " + l).trim();
  }

  private void notifyText() {
    String t = heard();
    // No event is sent when nothing is held or the session has already ended.
    if (t.isEmpty() || pending == null) return;
    JSObject o = new JSObject();
    o.put("text", t);
    notifyListeners("partial", o);
  }

  @PluginMethod
  public void stop(PluginCall call) {
    Activity activity = getActivity();
    // Set before anything else, so a result or error already queued ends the session instead of
    // re-arming.
    closing = true;
    handler.removeCallbacksAndMessages(null);
    // With no activity there is nothing to wait for, so the session ends at once with what is held.
    if (activity == null) {
      finish(heard());
      call.resolve();
      return;
    }
    activity.runOnUiThread(() -> {
      // Set again here, after a start that was queued before this stop and reset it.
      closing = true;
      if (recognizer != null) recognizer.stopListening();
      // stop resolves right away, and the transcript reaches JS through the listen call.
      call.resolve();
      // The final result arrives after stopListening. Wait a beat for it, then
      // take what we have rather than hang.
      handler.postDelayed(() -> {
        // If onResults has already finished the session, pending is null and this does nothing.
        // Otherwise it ends with what is held after 700 ms.
        if (pending != null && closing) finish(heard());
      }, 700);
    });
  }

  @Override
  protected void handleOnDestroy() {
    if (recognizer != null) recognizer.destroy();
    recognizer = null;
  }

  private void finish(String text) {
    // Clears queued re-arms and the stop timeout so that nothing fires after the call is settled.
    handler.removeCallbacksAndMessages(null);
    if (pending == null) return;
    JSObject o = new JSObject();
    o.put("text", text == null ? "" : text);
    pending.resolve(o);
    pending = null;
    // committed is kept until the next start resets it.
    live = "";
  }
}
