/*
 * Barcode capture screen that uses the library's CaptureActivity unchanged.
 */
package com.pelsavik.optimum.android.activity;

import com.journeyapps.barcodescanner.CaptureActivity;

public class OptimumCaptureActivity extends CaptureActivity
{
}
