package com.bi;

/**
 * A request paired with the tag its data is cached under. The tag defaults to the request's own
 * tag.
 */
public class DataCache<T> {
    public final String tag;
    public final Request<T> request;

    public DataCache(Request<T> request) {
        this(request.getTag(), request);
    }

    public DataCache(String tag, Request<T> request) {
        this.tag = tag;
        this.request = request;
    }
}
