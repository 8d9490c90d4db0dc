package com.melvoto.android.core.sal;

/**
 * A service answer for one page of a list. totalCount is the number of items on the server for the
 * whole list, not only for this page.
 */
public class PaginatedServiceResponse extends ServiceResponse {
    public int totalCount;

    public PaginatedServiceResponse() {
        super();
    }
}
