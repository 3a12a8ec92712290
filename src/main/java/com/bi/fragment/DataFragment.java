package com.bi.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.util.LruCache;

public class DataFragment<T> extends CropIntentFragment {
    /**
     * Model objects pass through this static cache keyed by hashCode, since the Bundle carries
     * only the int. init hands the object to the fragment, so only a rebuilt fragment looks it up
     * here; after more than three puts the oldest entry is evicted. Distinct objects with equal
     * hash codes are given distinct ids.
     */
    public static final LruCache<Integer, Object> models = new LruCache<Integer, Object>(3);
    public static final String ID = "ID";
    protected T data;
    private Bundle mArguments;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mArguments = getArguments();
        if (data == null && mArguments != null && mArguments.containsKey(ID)) {
            data = (T) models.get(mArguments.getInt(ID));
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public static <T> DataFragment<T> init(Context context, T object) {
        Bundle args = new Bundle();
        int id = putModel(object);
        args.putInt(ID, id);
        // Always instantiates DataFragment itself, whatever T is.
        DataFragment fragment = (DataFragment) Fragment.instantiate(context, DataFragment.class.getName());
        fragment.setArguments(args);
        fragment.data = object;
        return fragment;
    }

    public static <U, T extends DataFragment<U>> T init(Context context, U object, Class<T> tClass) {
        Bundle args = new Bundle();
        int id = putModel(object);
        args.putInt(ID, id);
        // Instantiates the given subclass by name, which needs a public no-argument constructor.
        DataFragment fragment = (DataFragment) Fragment.instantiate(context, tClass.getName());
        fragment.setArguments(args);
        fragment.data = object;
        return (T) fragment;
    }

    private static synchronized int putModel(Object object) {
        int id = object.hashCode();
        Object existing;
        while ((existing = models.get(id)) != null && existing != object) {
            id++;
        }
        models.put(id, object);
        return id;
    }

    @Override
    protected void onImageReceived(Bitmap bitmap) {

    }
}
