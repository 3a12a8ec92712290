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
     * only the int. After more than three puts, the oldest entry is evicted and a fragment
     * attaching later gets null data. Equal hash codes overwrite each other.
     */
    public static final LruCache<Integer, Object> models = new LruCache<Integer, Object>(3);
    public static final String ID = "ID";
    protected T data;
    private Bundle mArguments;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mArguments = getArguments();
        if (mArguments != null && mArguments.containsKey(ID)) {
            // data is looked up again on every attach, so it reflects the cache at that moment.
            data = (T) models.get(mArguments.getInt(ID));
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public static <T> DataFragment<T> init(Context context, T object) {
        Bundle args = new Bundle();
        int id = object.hashCode();
        args.putInt(ID, id);
        models.put(id, object);
        // Always instantiates DataFragment itself, whatever T is.
        DataFragment fragment = (DataFragment) Fragment.instantiate(context, DataFragment.class.getName());
        fragment.setArguments(args);
        return fragment;
    }

    public static <U, T extends DataFragment<U>> T init(Context context, U object, Class<T> tClass) {
        Bundle args = new Bundle();
        int id = object.hashCode();
        args.putInt(ID, id);
        models.put(id, object);
        // Instantiates the given subclass by name, which needs a public no-argument constructor.
        DataFragment fragment = (DataFragment) Fragment.instantiate(context, tClass.getName());
        fragment.setArguments(args);
        return (T) fragment;
    }

    @Override
    protected void onImageReceived(Bitmap bitmap) {

    }
}
