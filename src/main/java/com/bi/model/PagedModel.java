package com.bi.model;

import java.util.List;

/**
 * Source of pages for PagingModels.
 */
public interface PagedModel<T> {
    /**
     * The page that starts at offset, or null when it could not be loaded.
     */
    List<T> get(int offset);

    boolean hasNext();
}
