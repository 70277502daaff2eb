/*
 * Stand-in for ML Kit's code scanner client (Google's code scanner is a camera device that can't
 * run here).
 */
package com.google.mlkit.vision.codescanner;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.barcode.common.Barcode;

public interface GmsBarcodeScanner {

  Task<Barcode> startScan();
}
