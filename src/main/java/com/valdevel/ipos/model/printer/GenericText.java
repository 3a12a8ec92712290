/*
 * Presents receipts on screen rather than sending them to a device. printThread appends padding
 * newlines and shows the text, with the logo, in a text layout through G. openDrawer only logs and
 * toasts. checkPrint opens the edit dialog when no printer_id is set and copies the dialog values
 * into this object's fields.
 */
package com.valdevel.ipos.model.printer;

import android.util.Log;
import android.view.View;

import com.bi.Util;
import com.bi.model.Checklist;
import com.bi.model.G;
import com.valdevel.ipos.R;
import com.valdevel.ipos.Ut;
import com.valdevel.ipos.model.PaymentItem;
import com.valdevel.ipos.model.PaymentType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GenericText extends GenericPrinter {

  {
    // The instance initializer runs after the superclass constructor, so these values replace any
    // defaults set there.
    type = 2;
    draw_logo = true;
    name = "Text";
  }

  @Override public void openDrawer(View context) {
    Log.w("DRAWER:", "OPEN");
    Ut.toast(context.getContext(), "Open Drawer");
  }

  /**
   * Runs on the caller's thread despite its name. For example, padding 2 adds two newlines before
   * the text is shown, and reply gets true after show returns.
   */
  @Override public void printThread(final View context, final String r,
      final Util.ReturnInterface<Boolean> reply) {
    try {
      Log.w("PRINT:", r);
      String t = r + Ut.repeat("\n", padding);
      G g = new G(R.layout.text, new int[] {
          android.R.id.text1, android.R.id.icon
      });
      Log.w("SHOW:LOGO:1:", logo+"");
      g.i(t, logo).show(context.getContext(), R.layout.text, "");
      if (reply != null) reply.get(true);
    } catch (Exception e) {
      Log.w("PRINT:", Log.getStackTraceString(e));
      if (reply != null) reply.get(false);
    }
  }

  @Override
  public void printReceipt(final View context, final Util.ReturnInterface<Boolean> reply, PaymentItem r) {
    super.printReceipt(context, reply, r);
  }

  /**
   * After the superclass handling, passes false for the category and ticket views.
   */
  @Override public void is_checked(View context) {
    super.is_checked(context);
    updateView(R.id.print_categories, false);
    updateView(R.id.edit_print_categories, false);
    updateView(R.id.print_ticket, false);
  }

  /**
   * Returns an empty string whatever the context.
   */
  public String getdraw_logo(View context) {
    return "";
  }

  /**
   * Skipped only when the context is null and a check is already running. If printer_id is already
   * set, nothing happens, reply is not called and is_checking stays true.
   */
  @Override public void checkPrint(final View context, final Util.ReturnInterface<Boolean> reply) {
    if (context == null && is_checking) return;
    is_checking = true;
    if (isEmpty(printer_id)) {
      Ut.createDialog(context.getContext(), this, R.layout.edit_printer,
          new Util.ReturnInterface<HashMap<String, Object>>() {
            @Override public void get(HashMap<String, Object> stringObjectHashMap) {
              try {
                add(stringObjectHashMap);
                if (stringObjectHashMap.containsKey("name")) {
                  name = "" + stringObjectHashMap.get("name");
                }
                // A missing or non-numeric value makes Integer.valueOf throw, which is caught
                // below, shows a toast and replies false.
                length = Integer.valueOf("" + stringObjectHashMap.get("length"));
                padding = Integer.valueOf("" + stringObjectHashMap.get("padding"));
                printer_id = "TEXT PRINT";
                // A missing or wrongly typed print_type entry also throws and takes the same
                // failure path.
                printFor = new ArrayList<String>(((Checklist) stringObjectHashMap.get("print_type")).getSelected());
                printFor.remove(Ut.s(R.string.psn_br));
                if (reply != null) reply.get(true);
                updateView(new Integer[] {
                    R.id.is_checked
                });
              } catch (Exception e) {
                //handle bad input
                Ut.toast(context.getContext(), Ut.s(R.string.pps));
                if (reply != null) reply.get(false);
                is_checking = false;
              }
            }
          });
    }
  }

  @Override public void overridePayment(View context, List<PaymentType> payments) {}
}
