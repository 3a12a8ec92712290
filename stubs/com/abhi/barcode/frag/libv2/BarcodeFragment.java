/*
 * Stand-in for com.abhi.barcode.frag.libv2.BarcodeFragment of the abhi barcode fragment, which no
 * registry serves. It opens no camera: its view is a one-line text field that takes a code typed
 * in or sent by a keyboard-wedge scanner. On Enter (or the Done action) the code goes to the
 * IScanResultHandler as a ScanResult, and the field takes no more codes until restart().
 */
package com.abhi.barcode.frag.libv2;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.Result;

public class BarcodeFragment extends Fragment {
    private IScanResultHandler handler;
    private EditText input;

    public void setScanResultHandler(IScanResultHandler handler) {
        this.handler = handler;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        input = new EditText(inflater.getContext());
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                String code = v.getText().toString();
                if (code.isEmpty()) return true;
                v.setText("");
                v.setEnabled(false);
                handler.scanResult(new ScanResult(new Result(code, null, null, null)));
                return true;
            }
        });
        return input;
    }

    /** Takes codes again after a read. */
    public void restart() {
        input.setEnabled(true);
        input.requestFocus();
    }
}
