package app.beast.gym;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's start here: launches MainActivity under Robolectric and shows what its bridge serves. */
@RunWith(RobolectricTestRunner.class)
public class Start {

  @Test
  public void run() {
    AppRun app = AppRun.start();
    System.out.println("MainActivity started; the bridge serves " + app.bridge.getWebView().getUrl());
    for (String plugin : new String[] { "AuthLoopback", "BarcodeScan", "Hear", "MealHandoff" }) {
      System.out.println("plugin " + plugin + ": " + app.bridge.getPlugin(plugin).getInstance().getClass().getName());
    }
  }
}
