/*
 * GenericPrinter subclass that keeps the base behaviour and leaves the payment list unchanged.
 */
package com.valdevel.ipos.model.printer;

import android.view.View;

import com.valdevel.ipos.model.PaymentType;

import java.util.List;

public class GenericWifi2 extends GenericPrinter {
    @Override
    public void overridePayment(View v, List<PaymentType> payments){

    }
}
