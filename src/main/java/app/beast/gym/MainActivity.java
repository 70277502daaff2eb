package app.beast.gym;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

// The app's one activity: Capacitor's WebView bridge with the app's own native plugins.
public class MainActivity extends BridgeActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(AuthLoopbackPlugin.class);
    registerPlugin(BarcodePlugin.class);
    registerPlugin(HearPlugin.class);
    registerPlugin(MealHandoffPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
