/*
 * A merging list of models that can be seeded from a cached array and refreshed from a URL. add
 * merges an incoming model into an existing equal one instead of storing a duplicate. updateThread
 * downloads JSON, parses it with cls, caches it under the URL and swaps the contents on the main
 * thread. The static get hands out one shared instance per array class and URL hash.
 */
package com.bi.model;

import android.content.Context;
import android.util.Log;

import com.bi.MainApplication;
import com.bi.Util;
import com.bi.util.ListConnector;

import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;

public class ModelList<T extends Model> extends ListConnector<T> {
    private static final long serialVersionUID = -4955975697571658362L;

    public ModelList (){

    }
    public ModelList(String url, Class<T[]> cls) {
        if(url != null){
            // cls must be set before updateThread runs, because the JSON is parsed into this array
            // type.
            this.cls = cls;
            // An array cached earlier under this url fills the list at once, before any download.
            T [] serialized = Util.getVar(MainApplication.baseContext, url, cls);
            if(serialized != null)addAll(Arrays.asList(serialized));

            update(url);
        }
    }
    protected transient Class<T[]> cls;
    public void update(String url){
        // The isUpdating flag limits onUpdateStart to one call; the hook is empty here.
        if(url != null && !isUpdating){
            isUpdating = true;
            onUpdateStart();
        }
    }

    protected void onUpdateStart() {}
    protected void onUpdateFinished(){}

    private transient boolean isUpdating;
    protected void updateThread(final Context cx, final String url){
        try {
            Log.v("Updating:URL", url);
            InputStream is = new URL(url).openStream();
            String data = Util.streamToString(is);
            Log.v("Updating:Response", data);
            // Network and parse errors are caught and printed, and the list is left unchanged.
            final T [] m = Util.parser().fromJson(data, cls);
            if(m != null){
                Util.setVar(cx, url, m);
                Util.mainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        // Clearing first means the downloaded array replaces the current contents
                        // rather than merging into them.
                        if(url.equals(url))clear();
                        addAll(Arrays.asList(m));
                        notifyAdapter();
                    }
                });
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    public ModelClassList toModelClassList(){
        ModelClassList mcl = new ModelClassList();
        for(Model m:this){
            mcl.add(new ModelClass(m));
        }
        return mcl;
    }

    /**
     * Linear scan that returns the first model whose id matches, or null.
     */
    public T get(String id) {
        for(T m:this){
            if(m.getId().equals(id))
                return m;
        }
        return null;
    }

    @Override
    public void add(int i, T model) {
        // A match found by indexOf is merged in place, so the list size does not change.
        int ind = indexOf(model);
        if(ind < 0) super.add(i, model);
        else get(ind).merge(model);
    }

    @Override
    public boolean add(T model) {
        int ind = indexOf(model);
        if(ind<0) return super.add(model);
        else get(ind).merge(model);
        return true;
    }

    public final static HashMap<String, ModelList> modelMap = new HashMap<String, ModelList>();
    public static <T extends Model> ModelList<T> get(Class<T[]> cls, String url){
        // The key joins the array class name and url.hashCode(); an instance is built and stored
        // only on the first request for a key.
        ModelList<T> _cls = modelMap.get(cls.getName()+":"+url.hashCode());
        if(_cls == null){
            _cls = new ModelList<T>(url, cls);
            Log.v("Updating:Map:", cls.getName()+":"+url.hashCode());
            modelMap.put(cls.getName() + ":" + url.hashCode(), _cls);
            _cls.update(url);
        }

        return _cls;
    }

}
