/*
 * A scanner screen that reuses the barcode library's capture activity unchanged.
 */
package app.privetor.android

import com.journeyapps.barcodescanner.CaptureActivity

class ContactScannerActivity : CaptureActivity()
