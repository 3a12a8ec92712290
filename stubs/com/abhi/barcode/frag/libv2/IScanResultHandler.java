/*
 * Stand-in for com.abhi.barcode.frag.libv2.IScanResultHandler of the abhi barcode fragment, which
 * no registry serves: receives each code that BarcodeFragment reads.
 */
package com.abhi.barcode.frag.libv2;

public interface IScanResultHandler {
    void scanResult(ScanResult result);
}
