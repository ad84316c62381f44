/*
 * Uses the barcode scanner library's CaptureActivity unchanged, under a class in this package.
 */
package ro.talbetro.bsc;

import com.journeyapps.barcodescanner.CaptureActivity;

public class ScanCodeActivity extends CaptureActivity {}
