/*
 * Checks that MainActivity starts with its plugins reachable over the bridge, and that the sign-in
 * page's return link opens it.
 */
package app.beast.gym;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Test
  public void startsAndAnswersAPluginCallThroughTheBridge() {
    AppRun app = AppRun.start();
    AppRun.Answer poll = app.call("AuthLoopback", "poll", new JSObject());
    assertTrue(poll.ok());
    // A freshly started app has no sign-in attempt, so poll answers ok but not done.
    assertFalse(poll.data().getBool("done"));
  }

  @Test
  public void theSignInPagesReturnLinkOpensMainActivity() throws Exception {
    AppRun app = AppRun.start();
    Intent back = Intent.parseUri("intent://return#Intent;scheme=beast;package=app.beast.gym;end", Intent.URI_INTENT_SCHEME);
    back.addCategory(Intent.CATEGORY_BROWSABLE);
    // Adding BROWSABLE and resolving with MATCH_DEFAULT_ONLY matches how a browser opens the link,
    // so this finds MainActivity only if it accepts such links.
    ResolveInfo target = app.activity.getPackageManager().resolveActivity(back, PackageManager.MATCH_DEFAULT_ONLY);
    assertEquals(MainActivity.class.getName(), target.activityInfo.name);
  }
}
