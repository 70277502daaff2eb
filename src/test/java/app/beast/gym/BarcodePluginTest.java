/*
 * Tests BarcodeScan's scan against the stub camera, whose view is set by the system property
 * scanner.sees, and its lookup against a local FoodFactsServer that reads stubs/foodfacts.json.
 * The expected nutrient figures come from that data file.
 */
package app.beast.gym;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.JSObject;

import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.FoodFactsServer;

@RunWith(RobolectricTestRunner.class)
public class BarcodePluginTest {

  private AppRun app;
  private FoodFactsServer foodFacts;

  @Before
  public void start() throws Exception {
    app = AppRun.start();
    foodFacts = new FoodFactsServer(Path.of("stubs/foodfacts.json"));
    app.bridge.getConfig().getPluginConfiguration("BarcodeScan").getConfigJSON().put("url", foodFacts.url());
  }

  @After
  public void stop() {
    foodFacts.stop();
    // Clearing the property keeps a code set by one test from reaching the next test's scan;
    // without it, scanWithNothingHeldUpIsACancel would depend on test order.
    System.clearProperty("scanner.sees");
  }

  private AppRun.Answer lookup(String code, String lang) {
    JSObject options = new JSObject().put("code", code);
    if (lang != null) options.put("lang", lang);
    return app.call("BarcodeScan", "lookup", options);
  }

  @Test
  public void scanResolvesTheCodeHeldUpToTheCamera() {
    // The stub scanner reads this property at scan time and completes with a Barcode of that raw
    // value.
    System.setProperty("scanner.sees", "5201054017166");
    AppRun.Answer scan = app.call("BarcodeScan", "scan", new JSObject());
    assertTrue(scan.ok());
    assertEquals("5201054017166", scan.data().getString("code"));
  }

  @Test
  public void scanWithNothingHeldUpIsACancel() {
    // With no property set, the stub cancels its task. The plugin answers this as success with
    // cancelled true, not as an error.
    AppRun.Answer scan = app.call("BarcodeScan", "scan", new JSObject());
    assertTrue(scan.ok());
    assertTrue(scan.data().getBool("cancelled"));
  }

  @Test
  public void lookupGivesAKnownFoodPer100g() throws Exception {
    // The space inside the code is accepted: "5201 054017166" resolves to the same product as
    // 5201054017166.
    JSObject food = lookup("5201 054017166", null).data();
    assertTrue(food.getBool("found"));
    assertTrue(food.getBool("labeled"));
    assertEquals("Greek yoghurt", food.getString("name"));
    assertEquals(10.0, food.getDouble("protein"), 0);
    assertEquals(97.0, food.getDouble("kcal"), 0);
    assertEquals(3.6, food.getDouble("carbs"), 0);
    assertEquals(5.0, food.getDouble("fat"), 0);
    assertEquals(0.0, food.getDouble("fiber"), 0);
  }

  @Test
  public void lookupReadsKilojoulesAndConvertsServingLabels() throws Exception {
    // Per the test's name, these products are labelled in kilojoules or per serving. The plugin is
    // expected to turn them into kcal and per-100 g figures that match the data file.
    JSObject kj = lookup("7622210449283", null).data();
    assertEquals(250.0, kj.getDouble("kcal"), 0);
    assertEquals(6.5, kj.getDouble("protein"), 0);

    JSObject bar = lookup("5000159461122", null).data();
    assertTrue(bar.getBool("labeled"));
    assertEquals(30.0, bar.getDouble("protein"), 0);
    assertEquals(375.0, bar.getDouble("kcal"), 0);

    JSObject whey = lookup("6281007036544", null).data();
    assertEquals(80.0, whey.getDouble("protein"), 0);
    assertEquals(400.0, whey.getDouble("kcal"), 0);

    JSObject bites = lookup("5449000133328", null).data();
    assertEquals(4.0, bites.getDouble("protein"), 0);
    assertEquals(320.0, bites.getDouble("kcal"), 0);
  }

  @Test
  public void lookupNamesInArabicAndTellsMissesApart() {
    // Where the data holds an Arabic name, lang "ar" selects it; the whey product has none and
    // keeps its plain name.
    assertEquals("زبادي يوناني", lookup("5201054017166", "ar").data().getString("name"));
    assertEquals("Whey tub", lookup("6281007036544", "ar").data().getString("name"));
    // An unknown 8-digit code is a normal answer with found false, while a 7-digit one fails as
    // short, so 8 digits is the shortest length that reaches the server here.
    AppRun.Answer unknown = lookup("12345678", null);
    assertTrue(unknown.ok());
    assertFalse(unknown.data().getBool("found"));
    assertEquals("short", lookup("1234567", null).error());
    // With the server gone, the lookup fails with the network error rather than reporting not
    // found.
    foodFacts.stop();
    assertEquals("network", lookup("5201054017166", null).error());
  }
}
