/*
 * Stand-in for ML Kit's code scanner (a camera plus Play services' scanner screen, a device that
 * can't run here). What the camera sees is the system property "scanner.sees", put there by the
 * run: a code completes the scan with a Barcode of that raw value; nothing in front of the camera
 * is the user backing out, which cancels the task. The task is Play services' real one.
 */
package com.google.mlkit.vision.codescanner;

import android.content.Context;

import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.mlkit.vision.barcode.common.Barcode;

public class GmsBarcodeScanning {

  private GmsBarcodeScanning() {}

  public static GmsBarcodeScanner getClient(Context context, GmsBarcodeScannerOptions options) {
    return () -> {
      CancellationTokenSource back = new CancellationTokenSource();
      TaskCompletionSource<Barcode> scan = new TaskCompletionSource<>(back.getToken());
      String seen = System.getProperty("scanner.sees", "");
      if (seen.isEmpty()) back.cancel();
      else scan.setResult(new Barcode(seen));
      return scan.getTask();
    };
  }
}
