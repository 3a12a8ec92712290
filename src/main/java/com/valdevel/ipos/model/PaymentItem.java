/*
 * Represents one point-of-sale payment and derives everything the app shows or sends about it.
 * set() builds the item from cart lines, payments, discounts and charges. The totals form a chain:
 * getSubSum subtracts cancelled lines, getSumDiscount subtracts discounts, and getSum adds charges
 * in two passes. Most getters fall back to tDetail, which postProcess parses from t_detail,
 * whenever the local list or map is empty. Receipt header, footer and tax text come from per-shop
 * settings. Refunds start from a copy made by createRefund, which the dialogs fill in.
 * refundPayment then sends it to the server, and the stored detail that comes back is adopted
 * through the shared tDetail, selected and cash fields.
 */
package com.valdevel.ipos.model;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.adroitandroid.chipcloud.ChipCloud;
import com.bi.Request;
import com.bi.Util;
import com.bi.model.G;
import com.bi.model.Model;
import com.bi.util.ListConnector;
import com.bi.util.ListMap;
import com.bi.util.SummaryMapD;
import com.valdevel.ipos.API;
import com.valdevel.ipos.App;
import com.valdevel.ipos.R;
import com.valdevel.ipos.UCls;
import com.valdevel.ipos.Ut;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Implements Util.Duet so that the note edit dialog opened by open() can return its text through
 * get(String, Integer).
 */
public class PaymentItem extends Model implements Util.Duet<String,Integer>{
    private static final long serialVersionUID = -8812455024174738945L;
    /**
     * Prefix that marks order-type tags. set() adds it, while getheader and tags() strip it before
     * display.
     */
    public static final String TAGS = "c/";
    /**
     * Server message from a failed uploadItem. When set, getstatus shows it instead of the normal
     * label.
     */
    public String error;
    public int tax_type;
    public String id;
    /**
     * Stored in Util.dateFormat form and parsed back by getOrderDate, isToday and getOtime.
     */
    public String order_time = "";
    /**
     * Compact timestamp in OFORMAT form. The fallback order number and refundData use it.
     */
    public String payment_time = "";
    public String user_id;
    public String shop_id;
    public String shop_name;
    public String costumer_id;
    /**
     * JSON text of the detail record. postProcess parses it into tDetail, and getDetail also
     * parses it directly when tDetail is missing.
     */
    public String t_detail;
    public String prami;
    public String note;
    /**
     * Cover count sent to the server. set() makes it 1 unless extraInfo holds a numeric "cover"
     * entry.
     */
    public int ccount;
    public String order_data;
    public String order_id;

    public String update_time = "";

    public String payment_no;

    /**
     * Ids of menus whose value is left out of the charge base. getNonTaxSum replaces this list
     * with the one in the detail record.
     */
    public List<String> no_tax = new ArrayList<>();
    /**
     * set() makes this true, and getFooter then prints "Closed Bill" rather than "Reprint".
     */
    transient public boolean first_print;
    /**
     * Row model for the cash line of the refund dialog. Its items[1] holds the cash amount to
     * refund, which refundPayment reads.
     */
    public transient G cash;
    /**
     * Parsed detail record that most getters prefer. Being transient, it is left out of Java
     * serialization and must be rebuilt from t_detail.
     */
    public transient PaymentDetail tDetail;
    /**
     * Backup file. save() assigns it once and reuses it, so later saves overwrite the same file.
     */
    public File f;
    public ArrayList<String> e = new ArrayList<>();

    /**
     * Returns payment_no if it is set. Otherwise it returns "T" + getOtime() + "." + user id +
     * shop id, each id padded to two digits. Example: user_id "7" and shop_id "12" give
     * "T<otime>.0712". Ids that do not parse count as 0, and a bad user_id also leaves the shop at
     * 0.
     */
    public String getorder_id(){
        try {
            // payment_no is seeded from tDetail only while it is null. If tDetail is null, the
            // exception leaves payment_no as "", so later calls never retry the seeding.
            if(payment_no==null) {
                payment_no = "";
                payment_no = tDetail.payment_no;
            }
            if(!isEmpty(payment_no))
                return payment_no;
        }catch (Exception e){}
        int userId = 0;
        int shopId = 0;
        try {
            userId = Integer.valueOf(user_id);
            shopId = Integer.valueOf(shop_id);
        }catch (Exception e){}
        return "T"+getOtime()
                    +"." + String.format("%02d", userId)
                    + String.format("%02d", shopId);
    }
    /**
     * Builds payment_no as shop prefix + "yyMM.dd" + two-digit user id + "." + six-digit daily
     * counter. Example: prefix "AB", user 5 and a stored count of 41 give "AB<yyMM.dd>05.000042".
     * If no prefix can be found, the number from getorder_id is kept.
     */
    public void generatePNO(boolean willIncrement){
        UCls shop = Profile.getSetting(getshop_id());
        payment_no = getorder_id();
        // A shop without a prefix gets one from Ut.toAlpha of the profile's token id, written into
        // the cached setting object.
        if(isEmpty(shop.pre))
            shop.pre = Ut.toAlpha(Profile.getCurrent().getTokenId());
        if(isEmpty(shop.pre))
            return;
        String day = Ut.YYMMDD.format(new Date());
        // The counter is kept per day under today's YYMMDD key. With no stored value, it starts
        // from the number of pending plus finished payments in PaymentSync.
        Integer count = Ut.getInstance(Integer.class, day);
        if(count==null){
            PaymentSync sync = Ut.get(PaymentSync.class);
            count = sync.pending.size() + sync.finished.size();
        }
        ++count;
        // The counter is stored only when willIncrement is true. set() passes false, so building a
        // preview number does not use up a count.
        if(willIncrement)
            Ut.setInstance(count, day);


        int userId = 0;
        try {
            userId = Integer.valueOf(user_id);
        }catch (Exception e){}
        payment_no = shop.pre
                + new SimpleDateFormat("yyMM.dd").format(new Date())
                + String.format("%02d", userId)
                + "."
                + String.format("%06d", count);


    }
    public static final SimpleDateFormat OFORMAT = new SimpleDateFormat("yyMM.ddHH.mmss");
    /**
     * Fills payment_time lazily, first from tDetail and then by reformatting order_time into
     * OFORMAT. If both fail, it returns an empty string.
     */
    public String getOtime(){

        if(isEmpty(payment_time)){
            if(tDetail!=null) {

                try {
                    payment_time = tDetail.payment_time;
                }catch (Exception e){}
            }
            if(isEmpty(payment_time))
            try {
                payment_time = new SimpleDateFormat("yyMM.ddHH.mmss").format(Util.dateFormat.parse(order_time));
            } catch (Exception e) {
            }
        }
        return payment_time;
    }
    /**
     * Merges into the existing map, so keys already present are overwritten.
     */
    public void setExtraInfo(Map<String,String> extraInfo){
        this.extraInfo.putAll(extraInfo);
    }
    public String getOrderTime(){
        return order_time;
    }
    /**
     * Shifts order_time back by the shop's offset_hour so that late sales count toward the
     * previous business day. Example: with an offset of 4, an order at 02:30 becomes 22:30 the day
     * before. Negative offsets count as 0, the last matching shop wins, and a parse failure
     * returns the current time.
     */
    public Date getOrderDate(){
        int offset_hour = 0;
        try {
            Iterable<UCls> list = ListConnector.getTimeline(API.SETTING, "SETTING:" + Profile.getCurrent().id);
            for (UCls shop : list) {
                if (shop.id.equals(getshop_id())) {
                    offset_hour = shop.offset_hour;
                }
            }
            if (offset_hour < 0)
                offset_hour = 0;
        }catch (Exception e){}
        try {
            return new Date(Ut.dateFormat.parse(order_time).getTime() - offset_hour * 3600000L);
        }catch (Exception e){}
        return new Date();
    }
    /**
     * Payment types. getDetail fills this list from tDetail or t_detail when it is empty.
     */
    public List<PaymentType> detail = new ArrayList<>();
    public List<Menu> orders = new ArrayList<>();
    public List<Discount> canceled = new ArrayList<>(),
            discount = new ArrayList<>(),
            charges = new ArrayList<>();
    /**
     * Order id of each line, filled by set() in line order.
     */
    public List<String> order_ids = new ArrayList<>();
    public List<String> tag = new ArrayList<>();

    /**
     * Insertion-ordered info map. getheader prints every entry in this order, and getInfo renames
     * known raw keys to display labels.
     */
    public LinkedHashMap<String,String>
            extraInfo = new LinkedHashMap<>();
    public int status = 1;
    public int total_price = 0;
    /**
     * Snapshot of the current profile made by setProfile. getMap sends it as JSON under "user".
     */
    public Profile p;

    public PaymentItem(){

    }
    static public int[] priority_1 = {3,3,1,1,4};
    /**
     * Cashier name from the info map. Failing that, it looks the user up by user_id, and failing
     * that it returns "Unknown".
     */
    public String getUser(){
        String user = getInfo().get(Ut.s(R.string.kasir));
        if(isEmpty(user)){
            Profile p = App.main.findUser(user_id);
            if(p!=null)
                user =p.name;
        }
        if(isEmpty(user))
            user = "Unknown";
        return user;
    }
    /**
     * Same format as the fallback branch of getorder_id, but payment_no is ignored.
     */
    public String getfilename(){
        int userId = 0;
        int shopId = 0;
        try {
            userId = Integer.valueOf(user_id);
            shopId = Integer.valueOf(shop_id);
        }catch (Exception e){}
        return "T"+getOtime()
                +"." + String.format("%02d", userId)
                + String.format("%02d", shopId);
    }
    /**
     * Adds up cancelled entries whose title starts with "R ", the prefix refundData gives refunded
     * lines. Each value is taken against a base of 0.
     */
    public double getRefund(){
        double returnValue = 0;
        for(Discount discount:getCanceled()){
            if(("" + discount.getTitle()).startsWith("R ")){
                returnValue+= discount.getValue(0);
            }

        }
        return returnValue;
    }
    /**
     * Both timestamps come from the same Date, so order_time and payment_time agree.
     */
    public PaymentItem(String user_id, String shop_id){
        final Date date  = new Date();
        order_time = Util.dateFormat.format(date);
        payment_time = OFORMAT.format(date);
        this.user_id = user_id;
        this.shop_id = shop_id;
    }
    public PaymentItem(boolean simple) {
        if (simple) {
            final Date date = new Date();
            order_time = Util.dateFormat.format(date);
            payment_time = OFORMAT.format(date);
        }
    }
    /**
     * Returns the note label followed by the remark, or an empty string when there is no remark.
     */
    public String getnote(){
        PaymentDetail detail = getTDetail();
        return isEmpty(detail)||isEmpty(detail.remark) ? "" : Ut.s(R.string.note2)+detail.remark;
    }
    public String getprami(){
        return isEmpty(prami) ? "" : prami;
    }
    /**
     * Builds the item from a cart. Each menu is copied and its price becomes the line total price
     * × qty. Tax is zeroed when the profile's tax_type is 0. Menus with no_tax > 0 are recorded in
     * no_tax. Tags are collected from discount short names, payment titles, the order type and the
     * assigned lists. item must not be empty, because the first line's data is read directly.
     */
    public PaymentItem set(String price, List<PaymentType> payment, List<Menu> item, List<Discount> canceled, List<Discount> discount, List<Discount> charges){
        tax_type = Profile.getCurrent().tax_type;
        List<Menu> change = new ArrayList<>();
        assignedTo = new ArrayList<>();
        for(Menu menu:item){
            assignedTo.add(menu.getAssignedTo());
            Menu other = new Menu(menu);
            // Overwritten on every pass, so the shop of the last line wins.
            shop_id = other.shop_id;
            if(tax_type==0)
                other.tax = 0;
            other.price = other.getPrice()*other.qty;
            change.add(other);
            if(other.no_tax>0){
                no_tax.add(other.id);
            }
        }
        orders = change;
        this.detail = payment;
        this.canceled = canceled;
        this.discount = discount;
        this.charges = charges;
        user_id = Profile.getCurrent().id;
        for(Discount discount1:discount)
            if(!isEmpty(((Discount) discount1).getshort())){
                tag.add(discount1.getshort());
            }
        for(PaymentType type:detail){
            if(!isEmpty(type.getTitle()))
                tag.add(""+type.getTitle());
        }
        // Replaces the map, so values given earlier through setExtraInfo are lost. The cashier
        // entry is added first.
        extraInfo = new LinkedHashMap<>();
        extraInfo.put(Ut.s(R.string.kasir), Profile.getCurrent().name);
        new ListMap<String,String>();
        order_ids = new ArrayList<>();
        for(Menu menu:orders){
            order_ids.add(menu.order_id);
        }
        // The first line's data decides the order info. An empty item list throws
        // IndexOutOfBoundsException here.
        HashMap<String,String> data = orders.get(0).getData();
        if(!isEmpty(data)){
            order_id = orders.get(0).order_id;
            data.put("order_id", order_id);
            order_data = Ut.parser().toJson(data);
            try {
                // The numeric type picks one of the four labels. For type 3, the label is replaced
                // by data's "order_data" when that is present.
                int mType = Integer.valueOf(data.get("type"));
                String type = Ut.sel(mType,
                        Ut.s(R.string.dine_in),
                        Ut.s(R.string.take_away),
                        Ut.s(R.string.delivery),
                        Ut.s(R.string.others));
                if(mType==3)
                type = Ut.notNull(data.get("order_data"), type);
                // A missing or non-numeric type throws and is swallowed, so no order-type tag is
                // added.
                tag.add("c/"+type);
            }catch (Throwable e){

            }
            // These keys are removed so they do not appear as info lines. order_id was only added
            // for the order_data JSON.
            data.remove("type");
            data.remove("type2");
            data.remove("order_id");
            extraInfo.putAll(data);
        }
        for(List<String> list:assignedTo) {
            if(list!=null)
            tag.addAll(list);
        }
        ccount = 1;
        try{
            if(this.extraInfo.containsKey("cover")){
                ccount = Integer.valueOf(""+ this.extraInfo.get("cover"));
            }
        }catch (Exception e){
        }
        // Passes false, so the daily counter is not advanced.
        generatePNO(false);
        first_print = true;
        for(Menu menu:orders){
            menu.noteObj = null;
        }
        return this;
    }
    /**
     * Appends every entry without removing duplicates.
     */
    public PaymentItem setTags(Collection<String> tag){
        for(String t:tag)
            this.tag.add(t);
        return this;
    }
    /**
     * error takes priority. Otherwise it returns the first fixed label while id is empty and the
     * second once uploadItem has stored a server id.
     */
    public String getstatus(View view){
        if(!isEmpty(error))
            return error;
        if(isEmpty(id))
        return "MENGIRIM";
        else
        return "TERSIMPAN";
    }
    public List<List<String>> assignedTo;
    /**
     * Colours the row's grandparent red when the subtotal after cancelled lines is zero or less,
     * and blue otherwise. It shows update_time when that parses as OFORMAT, otherwise order_time.
     */
    public String getorder_time(View view){
        ((View)view.getParent().getParent()).setBackgroundResource(getSubSum()<=0?R.color.red:R.color.blue_200);
        try {
            return new SimpleDateFormat("dd/MM/yy HH:mm:ss").format(new SimpleDateFormat("yyMM.ddHH.mmss").parse(update_time));
        }catch (Exception e){}
        return Ut.convertTimeStamp(getOrderTime(), "dd/MM/yy HH:mm:ss");
    }


    /**
     * A long press opens an edit dialog holding the current note, and the result comes back
     * through get(String, Integer). The listener returns false, so the long press is not consumed.
     */
    public void open(View view){
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Util.setDialogText(Ut.s(R.string.ubah),null,Ut.s(R.string.batal2));
                Util.showEditDialog(view.getContext(), Ut.s(R.string.edit_keterangan), note, PaymentItem.this);
                return false;
            }
        });
    }
    public Object getorders(View view){
        return orders;
    }
    /**
     * Shows id as the confirmation text. Only on yes does it send req asynchronously with
     * "order_id" set to this item's id.
     */
    public void set(View v, String id, Request<Request.Status> req){
        Util.showConfirmationDialog(v.getContext(), id, Ut.s(R.string.yes), Ut.s(R.string.no1), new Util.ReturnInterface<Boolean>() {
            @Override
            public void get(Boolean obj) {
                if(obj.booleanValue()){
                    req.set("order_id", PaymentItem.this.id).requestAsync(v.getContext(), null, 2);
                }
            }
        });
    }
    public String gettotal_price(){
        return Util.asCurrency("" + gettotal());
    }
    /**
     * Builds a TOTAL line, one line per payment type and a CHANGE line only when paid exceeds
     * total, with amounts right-aligned to 15 characters. Example: total 50,000 paid 60,000 adds
     * change 10,000.
     */
    public String getpayment_detail(){
        double total = getSum(), sumPaid = getPaymentSum();
        List<PaymentType> types = getDetail();
        String result = "";
        result += Ut.s(R.string.total).toUpperCase(Locale.US)+" "
                +String.format("%15s\n", Util.asCurrency(total));
        if(!isEmpty(types)){
            for(PaymentType type:types){
                result += ((""+type.getTitle()).toUpperCase(Locale.US)+" "
                        +String.format("%15s\n", Util.asCurrency(type.getPaid())));
            }
        }
        if(sumPaid - total>0){
            result+=Ut.s(R.string.change).toUpperCase(Locale.US)+" "
                    +String.format("%15s\n", Util.asCurrency(sumPaid-total));
        }
        return result;
    }
    public double gettotal(){
        return getSum();
    }
    /**
     * Non-cash payment types ticked in the refund dialog. createRefund clears it, and
     * refundPayment turns each entry into a negative payment.
     */
    public transient HashSet<PaymentType> selected = new HashSet<>();



    /**
     * Sends the item synchronously. A null response returns false and leaves error unchanged. On
     * success it stores the server id and writes the backup. Any other response stores the message
     * in error.
     */
    public boolean uploadItem(){
        Request.Status result = (Request.Status)API.PESAN.set(getMap()).request();
        if(result==null){
            return false;
        }else if(result.isSuccess()){
            id = result.id;
            save();
            updateView();
            return true;
        }else
            error = result.getMsg();
        updateView();
        return false;
    }
    @Override
    public CharSequence getTitle() {
        return ""+getOrderTime();
    }

    /**
     * Combines order time, user and shop into one identifier string.
     */
    @Override
    public String getId() {
        return getOrderTime()+"."+user_id+"."+shop_id;
    }

    /**
     * PaymentItems are ordered by their order_time string, and other models use the base ordering.
     */
    @Override
    public int compareTo(Model another) {
        if(another instanceof PaymentItem)
            return getOrderTime().compareTo(((PaymentItem) another).getOrderTime());
        return super.compareTo(another);
    }

    /**
     * Only code -1 is acted on. It stores the note, records it in PaymentSync under this id,
     * refreshes the view and closes the keyboard.
     */
    @Override
    public void get(String obj1, Integer obj2) {
        if(obj2.intValue()==-1){
            note = obj1;
            ((PaymentSync)Util.get(PaymentSync.class)).addNote(id, note);
            updateView();
            Util.closeKeyboard(getActivity());
        }
    }


    /**
     * Upload payload. orders and the getDetails map are sent as JSON strings, the timestamp is
     * order_time, and "user" is the JSON of p.
     */
    public Map<String,Object> getMap(){
        return Ut.map("user_id",
                "orders",
                "detail",
                "ccount",
                "shop_id",
                "costumer_id",
                "timestamp", "user")
                .value(user_id,
                        (Ut.parser().toJson(orders)),
                        (Ut.parser().toJson(getDetails())),
                        ""+ccount,
                        shop_id,
                        costumer_id,
                        order_time, Util.parser().toJson(p));
    }
    /**
     * Same keys and values as getMap, with the map typed as strings.
     */
    public Map<String,String> getMapString(){
        return Ut.map("user_id",
                "orders",
                "detail",
                "ccount",
                "shop_id",
                "costumer_id",
                "timestamp", "user")
                .value(user_id,
                        (Ut.parser().toJson(orders)),
                        (Ut.parser().toJson(getDetails())),
                        ""+ccount,
                        shop_id,
                        costumer_id,
                        order_time, Util.parser().toJson(p));
    }
    /**
     * Builds the detail map for upload. Discount values are computed against the subtotal. Charges
     * take two passes, as in getChargeSum. Type-1 charges use the discounted sum minus the non-tax
     * sum. Type-2 charges use that base plus the type-1 amounts. Example: if a type-1 charge
     * yields 8,000 on an 80,000 base, type-2 charges see 88,000.
     */
    public Object getDetails(){
        List<Map<String, Object>> discount = new ArrayList<>();
        for(Discount entry:this.discount){
            discount.add(Ut.map("id", "title", "type", "value", "percentage","menu_id").value(
                    entry.id, entry.title, entry.type, entry.getValue(getSubSum()), entry.getPercentage(), entry.menu_id
            ));
        }
        List<Map<String, Object>> charges = new ArrayList<>();
        double sum = getSumDiscount();
        sum -= getNonTaxSum();
        double add = 0;
        for(Discount entry:getCharges(1)){
            G model = entry.getModel(sum);
            if(model!=null){
                // items[2] of the charge model is the numeric amount, and only type-1 amounts feed
                // the type-2 base.
                add += ((Number)model.items[2]).doubleValue();
                charges.add(Ut.map("id", "title", "type", "value", "percentage").value(
                        entry.id, model.items[0], entry.type, model.items[2], entry.getPercentage()
                ));
            }
        }
        sum += add;
        for(Discount entry:getCharges(2)){
            G model = entry.getModel(sum);
            if(model!=null){
                charges.add(Ut.map("id", "title", "type", "value", "percentage").value(
                        entry.id, model.items[0], entry.type, model.items[2], entry.getPercentage()
                ));
            }
        }
        // Lines are reduced to id, title, qty, price, uuid and bonus flag. The key order here is
        // the order of the values that follow.
        return Ut.map("tax_type", "discount", "canceled", "payment", "charges", "payment_time", "info", "order_ids", "payment_no", "items"
        , "order_data", "order_id", "no_tax", "tag", "assignedTo").value(tax_type, discount, canceled, detail, charges, payment_time, extraInfo, order_ids, payment_no, Ut.transList(orders, new Util.MethodInterface<Map<String, Object>, Menu>() {
            @Override
            public Map<String, Object> invoke(Menu menu) {
                return Ut.map("id", "title", "qty", "price", "uuid", "is_bonus").value(
                        menu.id, menu.title, menu.qty, menu.getPrice(), menu.uuid, menu.is_bonus
                );
            }
        }), order_data, order_id, no_tax, tag, getAssignedTo());
    }

    /**
     * Lazily filled from the detail record. If that throws, it stays null.
     */
    public List<List<String>> getAssignedTo() {
        if(assignedTo == null)
        try {
            assignedTo = getTDetail().assignedTo;
        }catch (Exception e){}
        return assignedTo;
    }

    /**
     * Falls back to the first order line's shop name, which throws when orders is empty.
     */
    public String getshop_name(View v){
        return !isEmpty(shop_name) ?shop_name : orders.get(0).shop_name;
    }
    public String getshop_id(){
        return !isEmpty(shop_id) ? shop_id : orders.get(0).shop_id;
    }
    /**
     * Returns a scaled logo file for the current shop, or null when there is no matching shop, no
     * logo or any failure. The file sits next to the image loader's disk-cache entry with the
     * width in its name, so each size is scaled and saved only once.
     */
    public File getlogo(int width, int limit){
        try {
            Log.w("PRINT:LOGO:1:" , Ut.parser().toJson(ListConnector.getTimeline(API.SETTING, "SETTING:" + Profile.getCurrent().id)));
            for(UCls shop:ListConnector.getTimeline(API.SETTING, "SETTING:"+Profile.getCurrent().id)){
                if(shop.id.equals(getshop_id())){
                    Log.w("PRINT:LOGO:" , ""+shop.logo);
                    if(isEmpty(shop.logo))
                        return null;
                    width = width*11;
                    ImageLoader ia = ImageLoader.getInstance();
                File file = new File(ia.getDiskCache().get(shop.logo).getAbsolutePath()+"-6-"+width);
                if(!file.exists()){
                    Bitmap rect = ia.loadImageSync(shop.logo, (ImageSize) null);
                    int orgWidth = rect.getWidth();
                    // Keeps the aspect ratio. Example: a 400×200 logo scaled to width 440 gets
                    // height 200×440/400 = 220.
                    final int wantedHeight = rect.getHeight()*width/orgWidth;

                    //scale
                    Bitmap gray = Ut.whitenTransparent(rect);
                    rect = Bitmap.createScaledBitmap(gray, width, wantedHeight, false);
                    gray.recycle();
                    Ut.savePhoto(rect, file);
                    rect.recycle();
                }
                    return file;
                }
            }
        }catch (Exception e){
            Log.w("PRINT:", Log.getStackTraceString(e));
        }
        return null;
    }
    /**
     * Builds the receipt footer. It adds the tax summary, and the time and cashier for struk_type
     * 1. It adds member number and name when a matching customer exists. With payments present it
     * prints a closing banner, and without them an unpaid banner with the grand total. The shop
     * footer comes last.
     */
    public String getFooter(int limit){
        String result = "\n";

        result += getinc_tax(null)+"\n";
        if(Profile.getSetting(getshop_id()).struk_type==1){
            result += (Ut.convertTimeStamp(getOrderTime(), "EEE, dd-MM-yyyy HH:mm:ss")+"\n");
            result += (Ut.notNull(getUser(),"")+"\n");
        }

        if(!isEmpty(costumer_id)){
            for(Costumer costumer: Ut.get(CostumerList.class).getTimeline()){
                if(costumer.id.equals(costumer_id)) {
                    result+=Ut.s(R.string.mno)+"   : " + costumer.getcard_no(null) + "\n";
                    result+=Ut.s(R.string.mname)+" : " + costumer.name+"\n";
                    break;
                }
            }
        }

        // The banner depends on whether any payment types exist. first_print chooses between
        // "Closed Bill" and "Reprint".
        if(!isEmpty(getDetail())) {
            result+=Ut.repeat("-", limit)+"\n";
            result+=Ut.center((first_print ? "Closed Bill\n" : "Reprint\n")+order_time, limit)+"\n";
            result+=Ut.repeat("-", limit)+"\n";
        }else{
        result+=StringUtils.center(Ut.s(R.string.hap), limit, "-")+"\n";
        result+=Ut.center("Grand Total : " + Ut.asCurrency(Double.valueOf(getSum()), ""), limit)+"\n";
        result+=StringUtils.center(Ut.s(R.string.bbb), limit, "-")+"\n";
        }

        for(UCls shop:ListConnector.getTimeline(API.SETTING, "SETTING:"+Profile.getCurrent().id)){
            if(shop.id.equals(shop_id))
                result+=isEmpty(shop.footer) ? "" : "\n"+Ut.center(shop.footer, limit)+"\n";
        }
        return result;
    }
    /**
     * Builds the receipt header: centred shop name, then the shop header text or, if that is
     * empty, address and phone. struk_type 1 returns early after the number and the first of
     * table, queue or customer name. Other types add the date, the number, every info entry and
     * the order-type tags. On failure it logs and returns what was built so far.
     */
    public String getheader(int size) {
        String result = "";
        result+=Ut.center(getshop_name(null).toUpperCase(Locale.US), size)+"\n";
        try {
            Iterable<UCls> list = ListConnector.getTimeline(API.SETTING, "SETTING:"+Profile.getCurrent().id);
            UCls shop = null;
            for(UCls shop_:list){
                if(shop_.id.equals(getshop_id())){
                    shop = shop_;
                    if(!isEmpty(shop.header)){
                        result+=Ut.center(shop.header, size)+"\n\n";
                    }else{
                        if(!isEmpty(shop.address))
                            result+=Ut.s(R.string.alamat) +" : " + shop.address + "\n";
                        if(!isEmpty(shop.phone))
                            result+=Ut.s(R.string.telp) + shop.phone + "\n";
                    }
                    break;
                }
            }

            if(Profile.getSetting(getshop_id()).struk_type==1){
                result+=Ut.s(R.string.no)+" : " + getorder_id()+"\n";
                Map<String, String> map = getInfo();
                String v = Ut.notNull(map.get(Ut.s(R.string.no_meja)), map.get(Ut.s(R.string.no_antrian)), map.get(Ut.s(R.string.nama_pelanggan)), "");
                // The "%<size>s" format right-aligns the value but does not truncate text longer
                // than size.
                return isEmpty(v) ? result : result + (String.format("%"+size+"s\n", v));
            }else {
                result += Ut.s(R.string.tgl) + " : " + Ut.convertTimeStamp(getOrderTime(), "HH:mm, dd/MM/yy") + "\n";
            }
            result+=Ut.s(R.string.no)+" : " + getorder_id()+"\n";
            for(Map.Entry<String, String> map:getInfo().entrySet()){
                result+=(map.getKey()+" : "+map.getValue()+"\n");
            }
            List<String> cs = new ArrayList<>();
            for(String c:getTags())
                if(c.startsWith(TAGS))
                    cs.add(c.substring(TAGS.length()));
            // Order-type tags are stripped of their prefix and printed right-aligned on one
            // comma-separated line.
            if(!isEmpty(cs))
            result += (String.format("%"+size+"s\n", Ut.join(", ", cs.toArray(new String[0]))));
        }catch (Exception e){
            Log.w("PRINT:", Log.getStackTraceString(e));
        }
        return result;
    }

    /**
     * Hands the printer the result of copy() rather than this instance.
     */
    public void clickprint(View v){
        PaymentItem paymentItem = (PaymentItem) copy();
        IPOS.getCurrentPrinter().printReceipt(v, null, paymentItem);
        Log.w("RECEIPT:", Ut.parser().toJson(paymentItem));
    }
    /**
     * Full total: the discounted sum plus the charges computed from it.
     */
    public double getSum(){
        double result = getSumDiscount();
        return result + getChargeSum(result);
    }
    public double getSumDiscount(){
        double result = getSubSum();
        double discount = getDiscount(result);
        return result - discount;
    }
    /**
     * Sums line prices, then subtracts each cancelled entry against the running total. The order
     * of the cancelled list therefore matters when a value depends on its base.
     */
    public double getSubSum(){
        double total = 0;
        for(int i = 0; i < orders.size(); i++){
            total += orders.get(i).getPrice();
        }
        for(Discount discount:getCanceled()){
            total -= discount.getValue(total);
        }
        return total;
    }
    /**
     * Type-1 charges are applied to the base minus the non-tax sum. Type-2 charges are applied to
     * that base plus the type-1 result. The returned value is the sum of both.
     */
    public double getChargeSum(double sum){
        double result = 0;
        sum -= getNonTaxSum();
        for(Discount entry:getCharges(1)){
            result += entry.getValue(sum);
        }
        sum += result;
        for(Discount entry:getCharges(2)){
            result += entry.getValue(sum);
        }
        return result;
    }
    /**
     * Filters getCharges() to entries whose type equals the argument.
     */
    public List<Discount> getCharges(int type){
        List<Discount> result = new ArrayList<>();
        for(Discount discount:getCharges()){
            if(discount.type==type)
                result.add(discount);
        }
        return result;
    }
    /**
     * Adopts tDetail's charges when the local list is empty. It then sorts the list in place, in
     * reverse order, on every call.
     */
    public List<Discount> getCharges(){
        if(isEmpty(charges)&&!isEmpty(tDetail))
            try {
                charges = tDetail.charges;
            }catch (Exception e) {
                Log.w("ERROR:", Log.getStackTraceString(e));
            }
        if(charges==null)
            charges = new ArrayList<>();
        Collections.sort(charges, Collections.<Discount>reverseOrder());
        return charges;
    }
    /**
     * Prefers the detail record's list whenever tDetail is present, even if that list is empty.
     * Otherwise it returns the local list, never null.
     */
    public List<Discount> getDiscount(){
        if(!isEmpty(tDetail))
            try{
                return tDetail.discount;
            }catch (Exception e){}
        if(discount==null)
            discount = new ArrayList<>();
        return discount;
    }
    /**
     * Same preference as getDiscount(): tDetail's list when present, otherwise the local list,
     * never null.
     */
    public List<Discount> getCanceled(){
        if(!isEmpty(tDetail))
            try {
                return tDetail.canceled;
            }catch (Exception e) {}
        if(canceled==null)
            canceled = new ArrayList<>();
        return canceled;
    }
    /**
     * Entries that target menus take their value against the summed price of the matching lines.
     * Others use the given base. Example: a 10% entry on one line worth 30,000 adds 3,000.
     */
    public double getDiscount(double value){
        double discount = 0;
        for(Discount entry:getDiscount()){
            if(!isEmpty(entry.menu_id))
                discount += entry.getValue(SUM(orders, entry.menu_id));
            else
            discount += entry.getValue(value);
        }
        return discount;
    }
    /**
     * Adds the prices of lines whose uuid() is in c.
     */
    public static double SUM(List<Menu> menu, Collection<String> c){
        double sum = 0;
        for(Menu m:menu){
            if(c.contains(m.uuid())){
                sum += m.getPrice();
            }
        }
        return sum;
    }
    public String getpayment_sum(){
        return "" + Util.asCurrency(getPaymentSum());
    }
    /**
     * One line per cancelled entry, from its model at base 0. Then a single discount line shown as
     * a negative amount, omitted when the discount is 0.
     */
    public String getdiscount_total(){
        String dc = "";
        List<Discount> canceled = getCanceled();
        if(canceled!=null) {
            for (Discount discount : canceled) {
                G model = discount.getModel(0);
                if(model!=null)
                    dc+= (model.items[0] + " " + String.format("%15s\n", model.items[1]));
            }
        }
        double discount = getDiscount(getSubSum());
        dc+=discount != 0 ? Ut.s(R.string.discount) + " " + String.format("%15s", Util.asCurrency(-discount)) : "";
        return dc;
    }

    /**
     * Display version of the two-pass charge calculation in getDetails. It shows items[1] of each
     * model and trims the trailing newline.
     */
    public String getcharges_total(){
        String cd = "";
        double discount = getSumDiscount();
        discount -= getNonTaxSum();
        double add = 0;
        for(Discount dt:getCharges(1)){
            G model = dt.getModel(discount);
            if(model!=null) {
                cd += (model.items[0] + " " + String.format("%15s\n", model.items[1]));
                add += ((Number) model.items[2]).doubleValue();
            }
        }
        discount += add;
        for(Discount dt:getCharges(2)){
            G model = dt.getModel(discount);
            if(model!=null)
                cd+=(model.items[0]+" "+String.format("%15s\n", model.items[1]));
        }
        return cd.trim();
    }
    /**
     * Change owed, never below zero.
     */
    public String getpayment_rest(){
        Log.w("PAY:", getPaymentSum()+":"+getSum());
        double rest = getPaymentSum() - getSum();
        return ""+Util.asCurrency(rest > 0 ? rest : 0);
    }
    /**
     * Payment types with a null paid amount are skipped.
     */
    public double getPaymentSum(){
        double result = 0;
        for(PaymentType type:getDetail()){
            if(type.getPaid()!=null)
                result += type.getPaid();
        }
        return result;
    }
    /**
     * Compares the business day of order_time with the business day of now, both shifted by the
     * same offset_hour. Example: with an offset of 4, an order at 01:00 and a check at 03:00 on
     * the same calendar day both map to the previous day, so the result is true. A parse failure
     * returns false.
     */
    public boolean isToday(){
        try {
        int offset_hour = 0;
            Iterable<UCls> list = ListConnector.getTimeline(API.SETTING, "SETTING:" + Profile.getCurrent().id);
            for (UCls shop : list) {
                if (shop.id.equals(getshop_id())) {
                    offset_hour = shop.offset_hour;
                }
            }
            if (offset_hour < 0)
                offset_hour = 0;
            Log.w("TIME:I:" , (Ut.convertTimeStamp(getOrderTime(), "yyyy-MM-dd")
                    .equals(Ut.YYMMDD.format(new Date(System.currentTimeMillis()-offset_hour*3600000L))))+":"+offset_hour
                    +":"+ Ut.convertTimeStamp(getOrderTime(), "yyyy-MM-dd")+":" + (Ut.YYMMDD.format(new Date(System.currentTimeMillis()-offset_hour*3600000L)))
            );
            return Ut.YYMMDD.format(new Date(Ut.dateFormat.parse(order_time).getTime() - offset_hour*3600000L))
                    .equals(Ut.YYMMDD.format(new Date(System.currentTimeMillis() -  offset_hour*3600000L)));
        }catch (Exception e){
            Log.w("TIME:I:" , Log.getStackTraceString(e));
        }
        return false;
    }
    /**
     * Fills the list only when it is empty. It tries tDetail's payments first; if that throws, it
     * parses t_detail. Entries that are null or have an empty name are then removed. A list that
     * is already filled is returned unfiltered.
     */
    public List<PaymentType> getDetail(){
        if(isEmpty(detail)) {
            //if none get from tdetail
            try { detail = tDetail.payment; }catch (Exception e){
                try {
                    detail = Ut.parser().fromJson(t_detail, API.PAYMENTTYPE.class);
                }catch (Exception b){
                }
            }
            if(detail==null)
                detail = new ArrayList<>();
            List<PaymentType> types = new ArrayList<>();
            for(int i = 0; i < detail.size(); i++){
                PaymentType type = detail.get(i);
                if(type!=null&&!isEmpty(type.name))
                types.add(detail.get(i));
            }
            detail = types;
        }
        return detail;
    }
    /**
     * Adopts tDetail's tags when the local list is empty.
     */
    public List<String> getTags(){
        if(isEmpty(tag)) {
            try{
                tag = tDetail.tag;
            }catch (Exception e){}
        }
        return tag;
    }
    /**
     * Fills the map from tDetail when it is empty. It then renames known raw keys such as
     * "table_no" to their display labels, keeping the values. For example {"table_no":"5"} becomes
     * {<table label>:"5"}. Renamed keys move to the end, and the loop runs over a copy so the map
     * can be changed safely while iterating.
     */
    public Map<String,String> getInfo(){
        if(extraInfo.size()==0) {
            try {
                extraInfo = tDetail.info;
            } catch (Exception e) {
            }
            if (extraInfo == null)
                extraInfo = new LinkedHashMap<>();
        }
        HashMap<String, String> map = Ut.map("table_no", "cust_name", "cover", "queue_no", "phone", "address", "order_data").value(
                Ut.s(R.string.no_meja),
                Ut.s(R.string.nama_pelanggan),
                Ut.s(R.string.cover),
                Ut.s(R.string.no_antrian),
                Ut.s(R.string.no_telp),
                Ut.s(R.string.alamat),
                Ut.s(R.string.jenis_order));
        List<String> oriKey = new ArrayList<>();
        for(Map.Entry<String, String> entry:new ArrayList<>(extraInfo.entrySet())){
            String newKey = map.get(entry.getKey());
            if(!isEmpty(newKey)){
                extraInfo.put(newKey, entry.getValue());
                extraInfo.remove(entry.getKey());
            }
        }
        return extraInfo;
    }
    /**
     * With no tDetail, it returns a new PaymentDetail merged from this item without storing it.
     */
    public PaymentDetail getTDetail(){
        if(isEmpty(tDetail))
            return ((PaymentDetail)new PaymentDetail().merge(this));
        try {
            return tDetail;
        }catch (Exception e){
            Log.e("ERROR:", getorder_id()+":"+Log.getStackTraceString(e));
            return null;
        }
    }
    /**
     * Shape of the stored detail record parsed from t_detail. Most of its fields share their names
     * with the keys that getDetails and refundData write.
     */
    static public class PaymentDetail extends Model{
        public List<PaymentType> payment = new ArrayList<>();
        public List<Discount> canceled = new ArrayList<>(),
                discount = new ArrayList<>(),
                charges = new ArrayList<>();
        public String order_data;
        public String remark;
        public String order_id;
        public List<List<String>> assignedTo = new ArrayList<>();
        public int tax_type;
        public List<Menu> items = new ArrayList<>();
        public LinkedHashMap<String,String> info = new LinkedHashMap<>();
        public List<String> no_tax = new ArrayList<>();
        public List<String> tag = new ArrayList<>();
        public String payment_no;
        public String payment_time;

        @Override
        public CharSequence getTitle() {
            return payment_no;
        }
    }

    /**
     * Uses the first payment type's name, or the cash label when there is none, in upper case.
     */
    public String getpayment_type(){
        String type = Ut.s(R.string.cash).toUpperCase(Locale.US);
        for(PaymentType pt:getDetail()){
            // The loop breaks after the first entry, so only the first payment type counts. A null
            // name keeps the cash label.
            type = ((String)Ut.notNull(pt.name, type)).toUpperCase(Locale.US);
            break;
        }
        return type;
    }

    /**
     * Visible only with the delete_payment feature, a positive subtotal and a server id.
     */
    public boolean getrefund(View v){
        return Profile.getCurrent().hasFeature("delete_payment")&&getSubSum()>0&&!isEmpty(id);
    }
    public boolean getrefundall(View v){
        return Profile.getCurrent().hasFeature("delete_payment")&&getSubSum()>0&&!isEmpty(id);
    }
    /**
     * After the admin PIN check, it builds a refund with every remaining quantity. The null view
     * makes processRefund return stock and use an empty remark.
     */
    public void clickrefundall(View v){
        Ut.checkPinAdminStrict(v, getshop_id(), new Runnable() {
            @Override
            public void run() {
                try {
                    final PaymentItem p = createRefund(1);
                    processRefund(p, null);
                } catch (Exception e) {
                    Log.w("REFUND:E:", Log.getStackTraceString(e));
                }
            }
        });

    }
    /**
     * Builds the refund dialog rows. Each "Refund X" payment is negative and is added to the
     * earlier X entry, which nets out past refunds; it is dropped when X has not appeared before
     * it. Only types with a positive remainder are kept. Example: card 50,000 with a refund of
     * -20,000 shows 30,000. The first row is cash, followed by one checkbox per non-cash type.
     */
    public Object getrefund_detail(View view){
        List<PaymentType> types = getDetail();
        LinkedHashMap<String,PaymentType> ptypes = new LinkedHashMap<>();
        List<PaymentType> other = new ArrayList<>();
        for(PaymentType type:types){
            if(type==null)
                continue;
            if(type.name.startsWith("Refund")){
                PaymentType n = ptypes.get(type.getname().substring("Refund ".length()));
                if(n!=null){
                    n.payment += type.payment;
                }
            }
            else
            ptypes.put(type.getname(), new PaymentType(type));
        }
        for(PaymentType type:ptypes.values()){
            if(type.payment>0)
                other.add(type);
        }
        Log.w("REFUND:P:", Ut.parser().toJson(other));
        final G model = new G(R.layout.select_text2, new int[]{R.id.title});
        List<Object> list = new ArrayList<>();
        // Recomputed on every bind as the total minus the ticked types. The amount is stored in
        // items[1] for refundPayment, and the checkbox is made unclickable.
        cash = model.i(new Util.ReturnInterface<View>() {
            @Override
            public void get(View obj) {
                double total = getSum();
                double p = 0;
                for(PaymentType type:selected)
                    p+=type.payment;
                cash.items[1] = total - p;
                PaymentItem.this.setField(obj, 0, Ut.s(R.string.cash)+" : " + Ut.asCurrency(total - p));
                if(obj instanceof CompoundButton){
                    CompoundButton b = (CompoundButton) obj;
                    b.setButtonDrawable(android.R.color.transparent);
                    obj.setClickable(false);
                }
            }
        }, 0.0);
        list.add(cash);
        for(final PaymentType pt:other){
            // Cash-named types get no checkbox, because the cash row covers the remainder.
            if(!Ut.s(R.string.cash).equalsIgnoreCase(pt.name))
            list.add(model.i(new Util.ReturnInterface<View>() {
                @Override
                public void get(View view) {
                    if(view instanceof CompoundButton){
                        CompoundButton.OnCheckedChangeListener checker = new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                if(isChecked)
                                    selected.add(pt);
                                else
                                    selected.remove(pt);
                                if(isChecked)
                                PaymentItem.this.setField(buttonView, 0, pt.getname()+" : " + Ut.asCurrency(pt.payment.doubleValue()));
                                else
                                    PaymentItem.this.setField(buttonView, 0, pt.getname()+" : " + Ut.asCurrency(0.0));
                                cash.updateView();
                            }
                        };
                        CompoundButton b = (CompoundButton) view;
                        b.setOnCheckedChangeListener(checker);
                        // Runs the listener once with the current state, so a rebound row shows
                        // the right label and amount.
                        checker.onCheckedChanged(b, selected.contains(pt));
                    }

                }
            }));
        }


        return list;
    }
    /**
     * Opens the refund dialog on a copy with every quantity at 0. Confirming proceeds only when
     * the chosen total is positive and the admin PIN check passes.
     */
    public void clickrefund(View v){
        Log.w("REFUND", ""+getshop_id());
        try {
            final PaymentItem p = createRefund();
            final PaymentItem finalPayment = p;
            Ut.createDialog(v.getContext(), p, R.layout.refund, Ut.s(R.string.ro2)+" "+getorder_id(), new Util.ReturnInterface<View>() {
                @Override
                public void get(final View obj) {


                    if(p.gettotal()>0){
                        try {
                            Ut.checkPinAdminStrict(Model.getView(), getshop_id(), new Runnable() {
                                @Override
                                public void run() {
                        processRefund(finalPayment, obj);
                                }
                            });
                        } catch (Exception e) {
                            Log.w("REFUND", Log.getStackTraceString(e));
                        }
                    }
                }
            });
        }catch (Exception e){
            Log.w("REFUND:E:", Log.getStackTraceString(e));
        }
    }
    /**
     * Reads the stock checkbox and remark from the dialog view. With a null view, stock is
     * returned and the remark is empty. After a confirmation dialog it calls refundPayment.
     */
    public void processRefund(final PaymentItem p, View obj){
        boolean ret = true;
        String remark = "";
        if(obj!=null) {
            View t = obj.findViewById(R.id.stok_refund);
            // If the checkbox is missing, stock is not returned.
            ret = t instanceof CompoundButton && ((CompoundButton) t).isChecked();
            View b = obj.findViewById(R.id.remark);
            if(b instanceof TextView)
                remark = ""+((TextView)b).getText();
        }
        final boolean a = ret;
        final String r = remark;
        Ut.confirmDialog(getActivity(), ""+Ut.s(R.string.ro, getorder_id(), p.gettotal_price()), new Runnable() {
            @Override
            public void run() {
                refundPayment(p, a, r);
            }
        });
    }
    /**
     * Default checked state of the stock checkbox.
     */
    public boolean getstok_refund(View v){
        return Ut.type("ret");
    }
    /**
     * Drops lines with zero quantity, adds negative payments for the cash amount and each ticked
     * type, and records the original number under "from". It then sends the detail, first through
     * the stock refund when stock is returned and inventory is enabled.
     */
    public void refundPayment(PaymentItem p, boolean ret, String remark){
        final PaymentItem payment = p;
        ArrayList<Menu> menu = new ArrayList<>();
        for(Menu menu_:payment.orders){
            if(menu_.qty>0)
                menu.add(menu_);
        }

        payment.orders = menu;
        // A cash refund entry is added only when the cash row holds a positive amount.
        if(payment.cash!=null&&(Double)payment.cash.items[1]>0)
            payment.detail.add(new PaymentType("Refund "+Ut.s(R.string.cash), 0).setId("0").setPayment(-(Double) payment.cash.items[1]));
        for(PaymentType type:payment.selected){
            payment.detail.add(new PaymentType(type).setName("Refund "+type.name).setPayment(-type.payment));
        }
        payment.extraInfo.put("from", getorder_id());
        // refundData runs on the refund copy, so its cancelled lines are exactly the refunded
        // quantities.
        final String d = payment.refundData(remark);
        Util.ReturnInterface r = new Util.ReturnInterface<PaymentItem>() {
            @Override
            public void get(PaymentItem obj) {
                if (obj != null) {
                    tDetail = obj.tDetail;
                    charges = new ArrayList<>();
                    detail = new ArrayList<>();
                    if(f!=null)
                    save();
                    PaymentSync sync = Ut.get(PaymentSync.class);
                    int i = sync.finished.indexOf(PaymentItem.this);
                    if(i>=0){
                        if(sync.finished.get(i)!=PaymentItem.this)
                            sync.finished.get(i).merge(PaymentItem.this);
                        Ut.setInstance(Ut.get(PaymentSync.class));
                    }
                    updateView();
                    if(parent!=null)
                    parent.updateView();
                    Ut.toast(Model.getActivity(), Ut.s(R.string.prb));
                    }
                }
        };
        // With no server id nothing is sent. Inventory-enabled stock returns call REFUND first,
        // then EDIT_TRANSAKSI synchronously inside its callback.
        if(!isEmpty(id))
        if(ret&&Profile.getCurrent().is_inventory_enabled>0)
            API.REFUND.set("id", id)
                    .set("menu", Ut.parser().toJson(payment.orders)).requestAsync(getActivity(), new Util.ReturnInterface<Request.Status>() {
                @Override
                public void get(Request.Status obj) {
                    // A failed stock refund stops here, so the detail edit is not sent.
                    if(!Request.Status.success(obj, true))
                        return;
                    PaymentItem retu = (PaymentItem) API.EDIT_TRANSAKSI.set("id", id)
                            .set("detail", d).request();
                    r.get(retu);
                }
            }, 2);
        else
        API.EDIT_TRANSAKSI.set("id", id)
                .set("detail", d).requestAsync(getActivity(), r, 2);
    }
    /**
     * Adopts the detail record's no_tax list. It then sums, over lines left after cancellations,
     * the price minus menu-targeted percentage discounts for each line whose id is listed.
     * Example: a listed line of 20,000 with a discount worth 2,000 adds 18,000.
     */
    public double getNonTaxSum(){
        double result = 0;
        PaymentDetail p = getTDetail();
        if(p!=null) {
            if (p.no_tax != null)
                this.no_tax = p.no_tax;
        }
        List<Menu> orders = getOrder();
        for(Menu menu:orders){
            menu = ((Menu) menu);
            if(this.no_tax.contains(""+menu.id)){
                double sum = menu.getPrice() - getDSum(menu, getDiscount());
                result += sum;
            }
        }
        return result;
    }
    /**
     * Adds price × getPercentage() for each discount whose menu_id contains the line's uuid. Only
     * the percentage part is counted.
     */
    static public double getDSum(Menu menu, List<Discount> discounts){
        double total = 0;
        for(Discount dis:discounts){
            if(dis.menu_id.contains(menu.uuid())){
                total += menu.getPrice()*((Discount) dis).getPercentage();
            }
        }
        return total;
    }
    /**
     * Serialises the refund. Each line becomes a cancelled entry titled "R -qty x title" and tied
     * to its uuid, which getRefund recognises. Discounts are recomputed against this copy's
     * subtotal, charges use the two-pass rule, and the payments include the negative refund
     * entries.
     */
    public String refundData(String remark){
        List<Discount> canceled = new ArrayList<>();
        for(Menu menu:orders){
            Discount discount = new Discount(menu.id, menu.shop_id, menu.qty, "R -"+ menu.qty+" x " + menu.gettitle(null), menu.getPrice());
            discount.menu_id.add(menu.uuid());
            canceled.add(discount);
        }
        //add discount
        List<Map<String, Object>> discount = new ArrayList<>();
        double total = getSubSum();
        for(Discount entry:this.discount){
            double d_val = 0;
            if (!isEmpty(entry.menu_id))
                d_val += entry.getValue(SUM(orders, entry.menu_id));
            else
                d_val += entry.getValue(total);
            discount.add(Ut.map("id", "title", "type", "value", "percentage", "menu_id").value(
                    entry.id, entry.title, entry.type, d_val, entry.getPercentage(), entry.menu_id
            ));
        }
        //add charges
        List<Map<String, Object>> charges = new ArrayList<>();
        double sum = getSumDiscount();
        sum -= getNonTaxSum();
        double add = 0;
        for(Discount entry:getCharges(1)){
            G model = entry.getModel(sum);
            if(model!=null){
                add += ((Number)model.items[2]).doubleValue();
                charges.add(Ut.map("id", "title", "type", "value", "percentage").value(
                        entry.id, model.items[0], entry.type, model.items[2], entry.getPercentage()
                ));
            }
        }
        sum += add;
        for(Discount entry:getCharges(2)){
            G model = entry.getModel(sum);
            if(model!=null){
                charges.add(Ut.map("id", "title", "type", "value", "percentage").value(
                        entry.id, model.items[0], entry.type, model.items[2], entry.getPercentage()
                ));
            }
        }
        HashMap<String, Object> map = Ut.map("discount", "canceled", "payment", "charges", "payment_time",
                "info", "order_ids", "payment_no", "remark").value(discount, canceled, detail, charges, payment_time, extraInfo, order_ids, payment_no, remark);
        return Ut.parser().toJson(map);
    }
    private PaymentItem createRefund(){
        return createRefund(0);
    }
    /**
     * Copies the lines left after cancellations as RefundMenu items. Each gets unit price = line
     * price / qty, max = remaining qty, and qty 0, or the full qty when flag is 1. Example: 3
     * items totalling 45,000 give 15,000 each with max 3. Discounts and charges are copied through
     * getOri. tDetail is null so the getters use these copies.
     */
    private PaymentItem createRefund(int flag){
        selected.clear();
        final PaymentItem p = new PaymentItem(true);
        p.user_id = user_id;
        p.shop_id = shop_id;
        p.shop_id = shop_id;
        p.orders = new ArrayList<>();
        for(Menu menu:getOrder()){
            Menu menu1 = new RefundMenu(p);
            menu1.merge(menu);
            menu1.is_bonus = false;
            // A zero quantity gives price 0 instead of dividing by zero.
            menu1.price = menu.qty>0 ? menu.price/menu.qty : 0;
            menu1.max_value = menu.qty;
            menu1.id = Ut.notNull(menu.menu_id, menu1.id);
            menu1.qty = flag==1 ? menu.qty : 0;
            p.orders.add(menu1);
        }
        p.discount = new ArrayList<>();
        for(Discount discount:getDiscount()){
            discount = discount.getOri();
            if(discount!=null) {
                discount = (Discount) discount;
                p.discount.add(discount);
            }

        }
        p.charges = new ArrayList<>();
        for(Discount charges:getCharges()){
            // Charges with id "0" are not carried into the refund.
            if("0".equals(charges.id))
                continue;
            charges = charges.getOri();
            if(charges!=null) {
                charges = (Discount) charges;
                p.charges.add(charges);

            }
        }
        PaymentDetail d = getTDetail();
        p.no_tax = d != null ? d.no_tax : no_tax;
        p.tDetail = null;
        return p;
    }
    /**
     * Caps each non-cash payment at the total on its own, and lets cash absorb the remainder.
     * Several cash entries collapse into the first. Example: total 100,000 with card 70,000 and
     * cash 50,000 gives card 70,000 and cash 30,000. When non-cash payments cover the total, cash
     * is removed.
     */
    public List<PaymentType> normalize(List<PaymentType> paymentTypes){
        SummaryMapD<PaymentType, Double> types = new SummaryMapD<>();
        double total = gettotal();
        double p = 0;
        PaymentType cash = null;
        for(PaymentType type:paymentTypes){
            if(type==null)
                continue;
            if(!Ut.s(R.string.cash).equalsIgnoreCase(type.name)) {
                double r = Math.min(total, type.getPayment());
                p += r;
                types.add(type, r);
            }else{
                if(cash==null)
                cash = type;
                types.add(cash, 0.0);
            }
        }
        // With no cash entry, a new cash type with id "0" is made in case a remainder is left.
        if(cash==null)
            cash = ((PaymentType) new PaymentType(Ut.s(R.string.cash), 0).setId("0"));
        p=total - p;
        if(p>0)
            types.add(cash, p);
        else
            types.remove(cash);
        List<PaymentType> toSend = new ArrayList<>();
        for(Map.Entry<PaymentType, Double> entry:types.entrySet()){
            PaymentType type = new PaymentType(entry.getKey());
            type.payment = entry.getValue();
            toSend.add(type);
        }
        return toSend;
    }

    /**
     * Parses t_detail into tDetail. Then, for each position present in both lists whose ids match,
     * it copies the title (prefixed with getPre() and "|"), uuid and bonus flag onto the order
     * line. Lines are matched by index. uuid-based discount and cancellation matching relies on
     * this step.
     */
    public void postProcess() {
        try{
            tDetail = Ut.parser().fromJson(t_detail, PaymentDetail.class);
            PaymentDetail detail = getTDetail();
            if (detail != null && !isEmpty(detail.items)) {
                //if the uuid not same use the index
                for (int i = 0; i < Math.min(orders.size(), detail.items.size()); i++) {
                    Menu left = orders.get(i);
                    Menu right = detail.items.get(i);
                    if (((String)Ut.notNull(left.id, left.menu_id)).equals(right.id)) {
                        left.title = left.getPre() + "|" + right.title;
                        left.uuid = right.uuid;
                        left.is_bonus = right.is_bonus;
                    }
                }
            }
        }catch (Exception e){
            Log.w("PP:", Log.getStackTraceString(e));
        }
    }
    /**
     * Refund line whose price holds the unit price, so totals follow the quantity the user picks.
     * max_value caps that quantity through the plus button.
     */
    static public class RefundMenu extends Menu {

        public RefundMenu(PaymentItem parent){
            this.parent = parent;
        }
        public RefundMenu(Menu menu){
            merge(menu);
            max_value = this.qty;
        }
        /**
         * Blanks the note and makes the quantity click do nothing. The plus button shows only
         * below max_value. The parent's totals are refreshed only on rebinds, because the f1 tag
         * is set after the first bind.
         */
        @Override
        public boolean getData(View view, final int status) {
            super.getData(view, status);
            setField(view, R.id.add_note, "");
            setField(view, R.id.qty, new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
            View pButton = view.findViewById(R.id.plus);
            if(pButton!=null)
                pButton.setVisibility(qty<max_value ? View.VISIBLE : View.INVISIBLE);
            if(parent!=null&&view.getTag(R.id.f1)!=null)
                parent.updateView(R.id.discount_total, R.id.charges_total, R.id.total_price);
            view.setTag(R.id.f1,true);
            return false;
        }

        @Override
        public double getPrice() {
            // Unit price × chosen quantity, so getSubSum and the refund totals scale with the
            // selection.
            return super.getPrice() * qty;
        }

        @Override
        public double getTotal() {
            return getPrice();
        }
    }
    /**
     * Returns copies of the lines with cancellations applied, leaving orders unchanged. Example:
     * qty 3 at 45,000 with a cancelled entry of qty 1 worth 15,000 becomes qty 2 at 30,000.
     */
    public ListConnector<Menu> getOrder(){
        ListConnector<Menu> menus = new ListConnector<>();
        for(Menu menu:this.orders)
            menus.add(menu.copy());
        for(Discount discount:getCanceled()){
            // When the entry has menu_id, the uuid match replaces the id match. If no uuid
            // matches, the entry is skipped.
            Menu menu = getMenuById(menus, discount.id);
            if(!isEmpty(discount.menu_id))
                menu = getMenuByUUID(menus, discount.menu_id);
            if(menu!=null){
                menu.qty -= discount.qty;
                menu.price -= discount.getValue(menu.price);
            }
        }
        return menus;
    }

    /**
     * Returns the first line whose uuid() is in the list, or null.
     */
    static public Menu getMenuByUUID(List<Menu> menus, List<String> uuids){
        for(Menu menu:menus){
            if(uuids.contains(menu.uuid()))
                return menu;
        }
        return null;
    }
    /**
     * Matches on either id or menu_id. An empty key returns null.
     */
    static public Menu getMenuById(Collection<Menu> menus, String c){
        if(isEmpty(c))
            return null;
        for(Menu menu:menus){
            if(c.equals(menu.id)||c.equals(menu.menu_id))
                return menu;
        }
        return null;
    }
    /**
     * First save picks backupDir/<business date>/<current millis>, with the folder taken from
     * getOrderDate. A write failure returns null but keeps f.
     */
    public File save(){
        String lastPath = File.separator;
        if(f == null)
            f = new File(Profile.getCurrent().getBackupDir(),
                    Ut.DATE2.format(getOrderDate())+lastPath+System.currentTimeMillis());
        try{
            Ut.saveString(Ut.parser().toJson(this), f);
        }catch (Exception e) {
            Log.w("SAVE:", Log.getStackTraceString(e));
            return null;
        }
        return f;
    }
    /**
     * Empty text matches every item. Otherwise it is a case-insensitive substring test on the
     * order number.
     */
    @Override
    public boolean match(String text){
        return isEmpty(text)||getorder_id().toLowerCase(Locale.US).contains(text.toLowerCase(Locale.US));
    }
    /**
     * Tax-inclusive summary, empty when tax_type is 0. For taxed lines, base = price/(1+tax) and
     * tax = price − base. Example: 110,000 at 0.1 gives base 100,000 and tax 10,000. Untaxed lines
     * are totalled separately.
     */
    public Object getinc_tax(View v){
        PaymentDetail p = getTDetail();
        if(p==null||p.tax_type==0)
            return "";
        G model = new G(R.layout.text, new int[]{android.R.id.text1});
        List<Menu> toUse = new ArrayList<>();
        double normal = 0;
        double tax = 0;
        double nn = 0;
        List<Menu> orders = getOrder();
        for(Menu menu:orders){
            menu = ((Menu) menu);
            if(menu.no_tax>0||no_tax.contains(menu.menu_id)) {
                nn += menu.getPrice();
            }
            else {
                double num = menu.getPrice();
                normal += num / (menu.tax + 1);
                tax += num - (num / (1 + menu.tax));
            }
        }
        String s = Profile.getCurrent().tax_name;
        return Ut.s(R.string.bkp)+"     : "+Ut.s(R.string.dpp)+"= " + Util.asCurrency(normal, "") + " " + s +
                "= " + Util.asCurrency(tax, "")
                + "\n"+"NON "+ Ut.s(R.string.bkp)+" : "+Ut.s(R.string.dpp)+"= " + Util.asCurrency(nn, "");
    }
    /**
     * Shows one chip per non-empty tag with its prefix removed. Clicking a chip asks the parent
     * list to filter by the full tag, prefix included.
     */
    public void tags(View v){
        Log.w("TAG:", "START");
        if(v instanceof ChipCloud){
            v.setVisibility(View.VISIBLE);
            final List<String> s = getTags();
            Log.w("TAG:", "" + s);
            ChipCloud c = (ChipCloud) v;
            c.removeAllViews();
            for(int i = 0; i < s.size(); i++) {
                if(isEmpty(s.get(i)))
                    continue;
                String text = s.get(i);
                if(text.startsWith(TAGS))
                    text = text.substring(TAGS.length());
                c.addChip(text);
                Log.w("TAG:", "ADD:"+text);
                final int finalI = i;
                c.getChildAt(c.getChildCount() - 1).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(parent instanceof PaymentList) {
                            PaymentList list = ((PaymentList) parent);
                            list.showByTag(v, s.get(finalI));
                        }
                        else if(parent instanceof  PaymentOffline){
                            ((PaymentOffline)parent).showByTag(v, s.get(finalI));
                        }
                    }
                });
            }
            c.setMode(ChipCloud.Mode.NONE);
        }
    }
    /**
     * True as soon as any payment amount is negative, which is how refund entries are stored.
     */
    public boolean isNewRefund() {
        for(PaymentType type:getDetail()){
            if(type.payment<0)
                return true;
        }
        return false;
    }
    /**
     * Copies the listed fields of the current profile into a new Profile held in p, with
     * profile_id falling back to sub_id. It returns this, cast to the caller's type.
     */
    public <T> T setProfile() {
        Profile current = Profile.getCurrent();
        p = new Profile();
        p.id = current.id;
        p.is_inventory_enabled = current.is_inventory_enabled;
        p.email = current.email;
        p.username = current.username;
        p.password = current.password;
        p.old_pass = current.old_pass;
        p.profile_id = Ut.notNull(current.profile_id, current.sub_id);
        return ((T)this);
    }
}
