/*
 * Drives an on-screen numeric keypad. getcalculator binds the key listener and builds twelve
 * buttons (1 to 9, backspace, 0, enter); each press edits text, redraws the text view and reports
 * to the listener s. Digit presses are capped at length characters, and gettext shows the text
 * plainly, with init as placeholder, or masked. A run of 16 digits from a "CARD" broadcast or
 * typed into the scan field replaces the text. Enter runs onFinish, whose finish runnables go
 * first, and then reports the text to s with true.
 */
package com.valdevel.ipos.model;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bi.Util;
import com.bi.model.GM;
import com.bi.model.Model;
import com.bi.util.SimpleReceiver;
import com.valdevel.ipos.R;
import com.valdevel.ipos.Ut;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Keypad extends Model {

    public String title;
    public int layout;
    public Keypad(String title, int layout) {
        this.title = title;
        this.layout = layout;
    }

    @Override
    public boolean getData(View widget, int num) {
        flickerFix();
        return super.getData(widget, num);
    }

    @Override
    public CharSequence getTitle() {
        return title;
    }

    @Override
    public int getLayout() {
        return layout;
    }

    /**
     * Run in order by onFinish before the base finish; a null or empty list is skipped.
     */
    private transient List<Runnable> finish;
    public String text = "";

    public String gettext(View view) {
        // With no text and not secure, init is shown. Secure mode shows one asterisk per
        // character, e.g. length 8 and text "123" give "***". Text longer than length also
        // shows one asterisk per character.
        String show_text = isEmpty(text) && ! is_secure ? init : text;
        // Secure mode never uses init, so empty text shows as an empty string.
        if ( is_secure ) {
            int stars = Math.max(length, show_text.length());
            show_text = Ut.repeat("*", stars).substring(stars - show_text.length());
        }
        return show_text;
    }

    public String enter_text = "OK";
    public Keypad setEnterText(String enter_text) { this.enter_text = enter_text; return this; }

    /**
     * Used as the enter button's icon in getcalculator and compared with the pressed button's icon
     * in clickitem to detect enter.
     */
    public Object enter_icon = 0;
    public Keypad setEnterIcon(Object enter_icon) { this.enter_icon = enter_icon; return this; }

    public String init;
    public Keypad setInit(String init) { this.init = init; return this; }

    public boolean is_secure = false;

    /**
     * Digit presses stop adding characters once text reaches this length; the default is 8.
     */
    public int length = 8;

    public String type;
    public Keypad setLength(final int length) { this.length = length; return this; }
    public Keypad setType(String type) {
        this.type = type;
        return this;
    }

    @Override
    public boolean onFinish(Context context, int num) {
        if ( ! isEmpty(finish) )
            for ( Runnable run : finish )
                run.run();
        return super.onFinish(context, num);
    }

    /**
     * Called with the text and false after each digit or backspace, and with true after enter.
     */
    public Util.Duet<String, Boolean> s;
    /**
     * Key listener shared by getcalculator and scan; its map c is cleared each time getcalculator
     * runs.
     */
    public transient OnClick r = new OnClick();
    public Object getcalculator(View view) {
        view.setOnKeyListener(r);

        // Registered under "CARD" on each call. The first run of 16 digits in the received string
        // replaces text, ignoring length; e.g. "ID;1234567812345678;X" gives "1234567812345678".
        new SimpleReceiver<String>() {
            @Override
            public void onReceive(String intext) {
                Matcher matcher = Pattern.compile("(\\d{16})").matcher(intext);
                if ( matcher.find() ) {
                    Keypad.this.text = matcher.group(0);
                    Keypad.this.updateView(R.id.text);
                }
            }
        }.register(view.getContext(), "CARD");

        GM buttons = new GM(R.layout.calc_button, new int[] {R.id.f1, R.id.f2, R.id.item}) {
            public void clickitem(View view) {
                Log.w("KEYPAD:", "" + Keypad.this.text.length());
                // items[0] is the button's icon and items[1] its label, as passed to buttons.i; a
                // null icon marks a digit key. With length 8, the ninth digit press does nothing.
                if ( items[0] == null && Keypad.this.text.length() < Keypad.this.length ) {
                    Keypad.this.text = Keypad.this.text + items[1];
                    Keypad.this.updateView(R.id.text);
                    if ( Keypad.this.s != null ) Keypad.this.s.get(Keypad.this.text, false);

                } else if ( items[0] != null && (int)items[0] == R.drawable.ic_backspace ) {
                    // Math.max keeps backspace on empty text from failing; the text stays empty.
                    Keypad.this.text = Keypad.this.text.substring(0, Math.max(0, Keypad.this.text.length() - 1));
                    Keypad.this.updateView(R.id.text);
                    if ( Keypad.this.s != null ) Keypad.this.s.get(Keypad.this.text, false);

                } else if ( (Integer)items[0] == Keypad.this.enter_icon ) {
                    Keypad.this.onFinish(null, 0);
                    if ( Keypad.this.s != null ) Keypad.this.s.get(Keypad.this.text, true);
                }
            }
        };

        // Clears the key listener's view map before the new buttons are built.
        r.c.clear();

        // Kept so the enter button's handler can run it before restyling the button.
        final Click en = r.i(KeyEvent.KEYCODE_ENTER);

        // key codes of the digit buttons are the ASCII codes of '0'..'9'
        List<GM> calcs = Arrays.asList(
                buttons.i(null, "1", r.i(49)),
                buttons.i(null, "2", r.i(50)),
                buttons.i(null, "3", r.i(51)),

                buttons.i(null, "4", r.i(52)),
                buttons.i(null, "5", r.i(53)),
                buttons.i(null, "6", r.i(54)),

                buttons.i(null, "7", r.i(55)),
                buttons.i(null, "8", r.i(56)),
                buttons.i(null, "9", r.i(57)),

                buttons.i(R.drawable.ic_backspace, null, r.i(KeyEvent.KEYCODE_DEL)),
                buttons.i(null, "0", r.i(48)),
                buttons.i(enter_icon, enter_text, new Util.ReturnInterface<View>(){
                    @Override
                    public void get(View view) {
                        // Runs the enter key's click, then gives the button the theme background
                        // and white label text.
                        en.get(view);
                        view.setBackgroundResource(R.color.theme_color);
                        View item = view.findViewById(R.id.f2);
                        if ( item instanceof TextView ) ((TextView)item).setTextColor(Color.WHITE);
                    }
                })
        );
        return calcs;
    }

    public Keypad setListener(Util.Duet<String, Boolean> listener) {
        this.s = listener;
        return this;
    }

    public Keypad setSecure(boolean secure) {
        this.is_secure = secure;
        return this;
    }

    /**
     * Runs once per view, marked by the search tag. It attaches the shared key listener and a
     * watcher that copies the first 16-digit run of the typed text into text; text is unchanged
     * when no such run is found.
     */
    public void scan(View view) {
        if ( view instanceof EditText && isEmpty(view.getTag(R.id.search)) ) {
            view.setTag(R.id.search, true);

            view.setOnKeyListener(r);

            ((EditText)view).addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    String intext = s.toString();
                    if ( isEmpty(intext) ) return;
                        try {
                            Matcher matcher = Pattern.compile("(\\d{16})").matcher(intext);
                            if ( matcher.find() ) {
                                text = matcher.group(0);
                                updateView(R.id.text);
                            }
                        } catch (Exception e) {}
                }
            });
        }
    }

    /**
     * get has an empty body, so calling it, as the enter button does, has no effect of its own.
     */
    public static class Click implements Util.ReturnInterface<View> {
        public int c;
        public List<Integer> c2 = new ArrayList<>();
        public OnClick parent;
        public Click(int key) {
            this.c = key;
        }
        @Override
        public void get(View view) {

        }

        /**
         * Static, so one value is shared by all Click instances.
         */
        public static long last_press;
    }

    /**
     * Forwards each accepted key-up event to every view and handler pair in c, and always returns
     * false so the event is not consumed.
     */
    public static class OnClick implements View.OnKeyListener {
        public long last = 0;
        /**
         * WeakHashMap drops an entry once its view is no longer referenced elsewhere.
         */
        public WeakHashMap<View, Util.Duet<View, KeyEvent>> c = new WeakHashMap<>();
        @Override
        public boolean onKey(final View v, int keyCode, KeyEvent event) {
            // ignore key-up events that follow the previous one within 30 ms
            if ( event.getAction() == KeyEvent.ACTION_UP && System.currentTimeMillis() -  last > 30 ) {
                // last is updated only for accepted events.
                last = System.currentTimeMillis();
                Log.w("KEY:", "" + c.size());
                for ( Map.Entry<View, Util.Duet<View, KeyEvent>> entry : c.entrySet() ) {
                    entry.getValue().get(entry.getKey(), event);
                }
            }
            return false;
        }
        
        /**
         * Creates a Click for a key code, tied to this listener; it is not added to c.
         */
        public Click i(int key) {
            Click click = new Click(key);
            click.parent = this;
            return click;
        }
    }
}
