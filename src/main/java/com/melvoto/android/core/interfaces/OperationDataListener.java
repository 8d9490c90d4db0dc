package com.melvoto.android.core.interfaces;

/**
 * Completion callback of an operation that returns data of type T. errorCode 0 means success; on
 * failure data is usually null.
 */
public interface OperationDataListener<T> {
	void onOperationComplete(int errorCode, String errorMsg, T data);
}
