/*
 * Subclasses the scanner library's CaptureActivity unchanged, giving the app its own scanning
 * activity.
 */
package com.pellabex.android

import com.journeyapps.barcodescanner.CaptureActivity

class ScannerActivity : CaptureActivity()
