/*
 * Stand-in for ML Kit's Barcode (Google's code scanner is a camera device that can't run here):
 * only the format constants and the raw value that BarcodePlugin reads.
 */
package com.google.mlkit.vision.barcode.common;

public class Barcode {

  public static final int FORMAT_CODE_128 = 1;
  public static final int FORMAT_CODE_39 = 2;
  public static final int FORMAT_EAN_13 = 32;
  public static final int FORMAT_EAN_8 = 64;
  public static final int FORMAT_UPC_A = 512;
  public static final int FORMAT_UPC_E = 1024;

  private final String rawValue;

  public Barcode(String rawValue) {
    this.rawValue = rawValue;
  }

  public String getRawValue() {
    return rawValue;
  }
}
