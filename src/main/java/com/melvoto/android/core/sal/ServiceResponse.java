package com.melvoto.android.core.sal;

/**
 * Common envelope of every service answer. Field names match the JSON keys sent by the server.
 */
public class ServiceResponse {
    public boolean isSuccess;
    public int errorCode;
    public String errorMsg;

    public ServiceResponse() {
    }

    public int getErrorCode() {
        return errorCode;
    }
}
