package com.melvoto.android.core.sal;

/**
 * A page of items of type T. Concrete subclasses fix T, so Gson can resolve the element class of
 * data from the subclass.
 */
public class GenericPaginatedServiceResponse<T> extends PaginatedServiceResponse {
    protected T[] data;

    public GenericPaginatedServiceResponse() {
        super();
    }

    /**
     * Returns null when the answer carried no data.
     */
    public T[] getData() {
        return data;
    }
}
