/*
 * Tests MealHandoff's open, which gives a meal photo and caption to another app's share screen.
 * Setup registers another app with two activities that accept shared images. The tests check the
 * started ACTION_SEND intent, that the photo reads back through the app's FileProvider from a
 * single file under cache/meals, the clipboard caption, and the refusals.
 */
package app.beast.gym;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class MealHandoffPluginTest {

  /**
   * These bytes are only compared byte for byte after their round trip through the content
   * provider.
   */
  private static final byte[] PHOTO = { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 1, 2, 3, (byte) 0xFF, (byte) 0xD9 };

  private AppRun app;
  private ClipboardManager clipboard;

  @Before
  public void start() throws Exception {
    // FileProvider keeps each authority's folders for the life of the process, but each test here
    // gets a new cache folder: forget the last test's.
    Field roots = FileProvider.class.getDeclaredField("sCache");
    roots.setAccessible(true);
    ((Map<?, ?>) roots.get(null)).clear();
    app = AppRun.start();
    clipboard = (ClipboardManager) app.activity.getSystemService(Context.CLIPBOARD_SERVICE);
    // Another app that takes shared images: an editor first, then its share screen.
    ShadowPackageManager pm = shadowOf(app.activity.getPackageManager());
    for (String name : new String[] { "com.example.meals.EditActivity", "com.example.meals.ShareActivity" }) {
      ComponentName activity = new ComponentName("com.example.meals", name);
      // Marked exported, as another app's activity must be for this app to start it.
      pm.addActivityIfNotPresent(activity).exported = true;
      IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
      send.addCategory(Intent.CATEGORY_DEFAULT);
      send.addDataType("image/*");
      pm.addIntentFilterForActivity(activity, send);
    }
  }

  private AppRun.Answer open(String packageName, String text, byte[] image) {
    JSObject options = new JSObject().put("packageName", packageName).put("text", text);
    if (image != null) options.put("imageBase64", Base64.encodeToString(image, Base64.DEFAULT));
    return app.call("MealHandoff", "open", options);
  }

  @Test
  public void handsThePhotoAndCaptionToTheOtherAppsShareScreen() throws Exception {
    assertTrue(open("com.example.meals", "Chicken and rice, 620 kcal", PHOTO).ok());

    Intent share = shadowOf(app.activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertEquals("image/jpeg", share.getType());
    // Of the two matching activities, ShareActivity is chosen, even though EditActivity is
    // registered first.
    assertEquals("com.example.meals.ShareActivity", share.getComponent().getClassName());
    assertEquals("Chicken and rice, 620 kcal", share.getStringExtra(Intent.EXTRA_TEXT));
    Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
    assertEquals("content", stream.getScheme());
    assertEquals("app.beast.gym.fileprovider", stream.getAuthority());
    try (InputStream in = app.activity.getContentResolver().openInputStream(stream)) {
      assertArrayEquals(PHOTO, in.readAllBytes());
    }
    // One handoff leaves exactly one file in cache/meals, the one the uri points to.
    File[] meals = new File(app.activity.getCacheDir(), "meals").listFiles();
    assertEquals(1, meals.length);
    assertEquals("Chicken and rice, 620 kcal", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
  }

  @Test
  public void refusesWithoutAPhotoOrAnInstalledAppAndKeepsTheClipboardForNoCaption() {
    // A missing image fails as missing, and an unknown package fails as not-installed even when a
    // photo is given.
    assertEquals("missing", open("com.example.meals", "Oats", null).error());
    assertEquals("not-installed", open("com.example.absent", "Oats", PHOTO).error());
    clipboard.setPrimaryClip(ClipData.newPlainText("note", "before"));
    // An empty caption still hands off the photo but leaves the earlier clip on the clipboard
    // untouched.
    assertTrue(open("com.example.meals", "", PHOTO).ok());
    assertEquals("before", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
  }
}
