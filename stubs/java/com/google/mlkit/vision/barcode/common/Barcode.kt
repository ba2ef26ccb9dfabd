// Stand-in for ML Kit's Barcode (see BarcodeScanning.kt): the format and the raw text of one code.
package com.google.mlkit.vision.barcode.common

class Barcode(val format: Int, val rawValue: String?) {
    companion object {
        const val FORMAT_QR_CODE = 256
    }
}
