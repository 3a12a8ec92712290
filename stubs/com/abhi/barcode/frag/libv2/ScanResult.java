/*
 * Stand-in for com.abhi.barcode.frag.libv2.ScanResult of the abhi barcode fragment, which no
 * registry serves: carries the zxing Result of one read.
 */
package com.abhi.barcode.frag.libv2;

import com.google.zxing.Result;

public class ScanResult {
    private final Result rawResult;

    public ScanResult(Result rawResult) {
        this.rawResult = rawResult;
    }

    public Result getRawResult() {
        return rawResult;
    }
}
