/*
 * Stand-in for ML Kit's code-scanner options (Google's code scanner is a camera device that can't
 * run here): the builder calls that BarcodePlugin makes, which a stand-in camera has no use for.
 */
package com.google.mlkit.vision.codescanner;

public class GmsBarcodeScannerOptions {

  public static class Builder {

    public Builder setBarcodeFormats(int format, int... more) {
      return this;
    }

    public Builder enableAutoZoom() {
      return this;
    }

    public GmsBarcodeScannerOptions build() {
      return new GmsBarcodeScannerOptions();
    }
  }
}
