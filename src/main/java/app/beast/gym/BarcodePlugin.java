/*
 * Exposes two calls to JavaScript. scan opens the ML Kit code scanner on the UI thread and
 * resolves with the decoded code or a cancelled flag. lookup sends a code to the Open Food Facts
 * product endpoint and resolves with a name and five nutrient values per 100 g. It tries the
 * per-100g keys through readBasis first, and only when none exist does it rescale the per-serving
 * keys with scale, using the mass from servingGrams. key is the shared parser behind every numeric
 * field read.
 */
package app.beast.gym;

import android.app.Activity;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner;
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

@CapacitorPlugin(name = "BarcodeScan")
public class BarcodePlugin extends Plugin {

  @PluginMethod
  public void scan(PluginCall call) {
    // Without an activity the scanner screen cannot be shown, so the call is rejected at once
    // rather than left open.
    Activity activity = getActivity();
    if (activity == null) {
      call.reject("no-activity");
      return;
    }

    // Retail product codes: EAN, UPC, Code 128 and Code 39.
    GmsBarcodeScannerOptions opts = new GmsBarcodeScannerOptions.Builder()
        .setBarcodeFormats(
            Barcode.FORMAT_EAN_13,
            Barcode.FORMAT_EAN_8,
            Barcode.FORMAT_UPC_A,
            Barcode.FORMAT_UPC_E,
            Barcode.FORMAT_CODE_128,
            Barcode.FORMAT_CODE_39)
        .enableAutoZoom()
        .build();

    // The client is created and started on the UI thread, and each listener settles the call, so
    // JS always gets either a resolve or a reject.
    activity.runOnUiThread(() -> {
      GmsBarcodeScanner scanner = GmsBarcodeScanning.getClient(activity, opts);
      scanner.startScan()
          .addOnSuccessListener(barcode -> {
            JSObject ret = new JSObject();
            String raw = barcode.getRawValue();
            // A success with no raw value is reported as a cancel, so "code" is never an empty
            // string.
            if (raw != null && !raw.isEmpty()) {
              ret.put("code", raw);
            } else {
              ret.put("cancelled", true);
            }
            call.resolve(ret);
          })
          .addOnCanceledListener(() -> {
            JSObject ret = new JSObject();
            ret.put("cancelled", true);
            call.resolve(ret);
          })
          .addOnFailureListener(e ->
              call.reject(e.getMessage() == null ? "scan" : e.getMessage()));
    });
  }

  // Open Food Facts lookup. Nutrient values are returned per 100 g.
  @PluginMethod
  public void lookup(PluginCall call) {
    // Every non-digit is stripped, so "4 006381 333931" becomes "4006381333931". Anything under 8
    // digits is rejected with "short" before any network call.
    String code = call.getString("code", "").replaceAll("\\D", "");
    if (code.length() < 8) { call.reject("short"); return; }
    String lang = call.getString("lang", "en");

    HttpURLConnection con = null;
    try {
      URL u = new URL(getConfig().getString("url", "https://world.openfoodfacts.org") + "/api/v2/product/" + code +
          ".json?fields=product_name,product_name_ar,nutriments,serving_quantity,serving_size");
      con = (HttpURLConnection) u.openConnection();
      con.setConnectTimeout(12000);
      con.setReadTimeout(12000);
      con.setRequestProperty("Accept", "application/json");
      con.setRequestProperty("User-Agent", "BeastGym/1.0 (app.beast.gym)");

      int status = con.getResponseCode();
      String body = null;
      // Status 400 and 404 mean the product is unknown and resolve found:false. Any other non-2xx
      // status rejects with "network".
      if (status == 404 || status == 400) {
        JSObject ret = new JSObject();
        ret.put("found", false);
        call.resolve(ret);
        return;
      } else if (status >= 200 && status < 300) {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8))) {
          String line;
          while ((line = br.readLine()) != null) sb.append(line);
        }
        body = sb.toString();
      } else {
        call.reject("network");
        return;
      }

      JSONObject root = new JSONObject(body);
      JSObject ret = new JSObject();
      // The body carries its own status field. Anything other than 1, or a missing product object,
      // also resolves found:false.
      if (root.optInt("status") != 1 || !root.has("product")) {
        ret.put("found", false);
        call.resolve(ret);
        return;
      }
      JSONObject p = root.getJSONObject("product");
      JSONObject n = p.optJSONObject("nutriments");
      // An empty object lets readBasis return null without a separate null check.
      if (n == null) n = new JSONObject();

      // Per-100g. Fall back to the serving label only if there is no 100g block,
      // and convert it ONLY from an explicit serving mass. No fixed portion.
      double[] per = readBasis(n, "100g");
      if (per == null) {
        double[] srv = readBasis(n, "serving");
        double grams = servingGrams(p, n);
        // For example, 12 g protein per serving with a 40 g serving gives k = 2.5 and 30.0 g per
        // 100 g. With no positive mass, per stays null.
        if (srv != null && grams > 0) per = scale(srv, grams);
      }

      String nameEn = p.optString("product_name", code);
      String nameAr = p.optString("product_name_ar", "");
      // The Arabic name is used only when lang is exactly "ar" and that name is non-empty. An
      // empty English name falls back to the digits.
      String name = ("ar".equals(lang) && !nameAr.isEmpty()) ? nameAr : nameEn;
      if (name.isEmpty()) name = code;

      ret.put("found", true);
      // labeled tells JS whether the five values are real. When it is false, all five are sent as
      // 0.0.
      ret.put("labeled", per != null);
      ret.put("name", name);
      ret.put("protein", per == null ? 0.0 : per[0]);
      ret.put("kcal",    per == null ? 0.0 : per[1]);
      ret.put("carbs",   per == null ? 0.0 : per[2]);
      ret.put("fat",     per == null ? 0.0 : per[3]);
      ret.put("fiber",   per == null ? 0.0 : per[4]);
      call.resolve(ret);
    } catch (Exception e) {
      // Any exception, including malformed JSON and timeouts, is reported as "network".
      call.reject("network");
    } finally {
      // Runs on every path, including the early returns inside the try.
      if (con != null) con.disconnect();
    }
  }

  // Nutrients for one key suffix: [protein, kcal, carbs, fat, fiber].
  // Null when none of the keys is present.
  private static double[] readBasis(JSONObject n, String u) {
    Double pro = key(n, "proteins_" + u);
    Double cho = key(n, "carbohydrates_" + u);
    Double fat = key(n, "fat_" + u);
    Double fib = key(n, "fiber_" + u);
    Double kcal = key(n, "energy-kcal_" + u);
    Double kj  = key(n, "energy-kj_" + u);
    Double en  = key(n, "energy_" + u);

    // Null only when all seven keys are missing. A block with just fat still counts, and the other
    // values become 0.
    if (pro == null && cho == null && fat == null && fib == null &&
        kcal == null && kj == null && en == null) return null;

    // Energy is taken from kcal first, then kJ, then the plain energy key, which is also treated
    // as kJ. The last two are divided by 4.184 and rounded, so 1046 becomes 250.
    double kc = 0;
    if (kcal != null) kc = kcal;
    else if (kj != null) kc = kj > 0 ? Math.round(kj / 4.184) : 0;
    else if (en != null) kc = en > 0 ? Math.round(en / 4.184) : 0;

    return new double[] {
      pro == null ? 0 : pro,
      kc,
      cho == null ? 0 : cho,
      fat == null ? 0 : fat,
      fib == null ? 0 : fib
    };
  }

  // Scale a parsed serving basis to per-100g using the serving MASS.
  private static double[] scale(double[] b, double grams) {
    // grams must be positive, which lookup checks before calling. kcal is rounded to a whole
    // number and the other values to one decimal.
    double k = 100.0 / grams;
    return new double[] {
      Math.round(b[0] * k * 10.0) / 10.0,
      Math.round(b[1] * k),
      Math.round(b[2] * k * 10.0) / 10.0,
      Math.round(b[3] * k * 10.0) / 10.0,
      Math.round(b[4] * k * 10.0) / 10.0
    };
  }

  // Serving mass in grams from explicit package data only. 0 => no conversion.
  private static double servingGrams(JSONObject p, JSONObject n) {
    Double q = key(p, "serving_quantity");
    // The product-level serving_quantity wins. The nutriments copy is tried only when the first is
    // missing or not positive.
    if (q == null || q <= 0) q = key(n, "serving_quantity");
    if (q != null && q > 0) return q;

    String size = p.optString("serving_size", "");
    if (size.isEmpty()) return 0;
    // A weight in brackets wins over a leading piece count: "2 pieces (25 g)" gives 25.
    java.util.regex.Matcher m = java.util.regex.Pattern
        .compile("(?:.*\\(\\s*)?(\\d+(?:\\.\\d+)?)").matcher(size);
    if (!m.find()) return 0;
    double amount = Double.parseDouble(m.group(1));
    String s = size.toLowerCase();
    // "1.5 kg" gives 1500, as do the two other markers. Any other unit, or none, is taken as
    // grams.
    if (s.contains("kg") || size.contains("كجم") || size.contains("كيلو")) return amount * 1000.0;
    return amount;
  }

  // Pull a field whether the value comes through as number or string, and
  // strip any unit suffix like "25 g" / "120 kcal".
  private static Double key(JSONObject o, String name) {
    // A JSON null counts the same as a missing key.
    if (o == null || !o.has(name) || o.isNull(name)) return null;
    Object v = o.opt(name);
    if (v instanceof Number) return ((Number) v).doubleValue();
    // Commas are removed, so "1,250 kcal" reads as 1250. A string with no digits gives null, the
    // same as a missing key.
    String s = String.valueOf(v).trim().replace(",", "");
    java.util.regex.Matcher m = java.util.regex.Pattern
        .compile("(\\d+(?:\\.\\d+)?)").matcher(s);
    return m.find() ? Double.parseDouble(m.group(1)) : null;
  }
}
