/*
 * Wraps the feed web service: each public method on the single Instance builds a URL from the
 * configured FeedSvcUrl base, sends it through ServiceHelper as a GET (a POST for where-to-watch
 * lookups), and reports back through an OperationDataListener. A per-call Volley listener turns a
 * decoded reply into onOperationComplete with code 0 and "Success" when isSuccess is set, or an
 * error code, the server's message and null data otherwise. Transport errors go to the listener
 * from ServiceHelper.getErrorListener instead. No state is kept between calls, so the methods can
 * be called in any order.
 */
package com.melvoto.android.core.sal.feed;

import com.android.volley.Response.Listener;
import com.symenix.android.base.config.Config;
import com.symenix.android.base.config.ConfigValue;
import com.melvoto.android.core.interfaces.OperationDataListener;
import com.melvoto.android.core.sal.PaginatedServiceResponse;
import com.melvoto.android.core.sal.ServiceHelper;
import com.melvoto.android.core.sal.ServiceResponse;

import java.net.MalformedURLException;

/**
 * FeedService - Provides methods for requesting json objects by web service.
 *
 */
public enum FeedService {

	/**
	 * Sole enum constant, giving one shared instance with no fields of its own.
	 */
	Instance;
	
	/**
	 * Requests a page of the named feed; a non-positive page size falls back to the configured default.
	 */
	public void getFeedByName(final String feedName, final String targets, final int pageNum, final int pageSize, final OperationDataListener<FeedServiceBlockResponse> dataListener) {
		try {
			final Listener<FeedServiceBlockResponse> respListener = new Listener<FeedServiceBlockResponse>(){
				@Override
				public void onResponse(final FeedServiceBlockResponse response) {
					if (response.isSuccess) {
						dataListener.onOperationComplete(0, "Success", response);
					} else {
						// A failure maps to 12 unless the server sent errorCode 5, which passes
						// through unchanged; for example errorCode 7 reaches the caller as 12.
						int error = 12;
						switch (response.errorCode) {
							case 5:
								error = 5;
								break;
						}
						// Data is null on failure, so callers must check the code before using the
						// response.
						dataListener.onOperationComplete(error, response.errorMsg, null);
					}
				}		
			};

			// A pageSize of 0 or below uses NewsFeedDefaultPageSize; for example feedName "news",
			// targets "all", pageNum 2 and pageSize 0 give base/feed/news/all/2/ followed by the
			// configured default.
			int size = (pageSize > 0) ? pageSize : Config.Instance.getConfigIntVal(ConfigValue.NewsFeedDefaultPageSize);
			String url = String.format("%s/feed/%s/%s/%d/%d", 
					Config.Instance.getConfigStrVal(ConfigValue.FeedSvcUrl),
					feedName,
					targets,
					pageNum,
					size);

			ServiceHelper.invokeGetAPI(url, true, FeedServiceBlockResponse.class, respListener, ServiceHelper.getErrorListener(dataListener));
		}
		catch (MalformedURLException malEx) {
			malEx.printStackTrace();
		}
	}

	/**
	 * Same request as the overload above, but the reply is decoded into the caller's className and
	 * passed through whole, so any ServiceResponse subclass can receive the feed.
	 */
	public <T extends ServiceResponse> void getFeedByName(final String feedName, final String targets, final int pageNum, final int pageSize, final Class<T> className, final OperationDataListener<T> dataListener) {
		try {
			final Listener<T> respListener = new Listener<T>(){
				@Override
				public void onResponse(final T response) {
					if (response.isSuccess) {
						dataListener.onOperationComplete(0, "Success", response);
					} else {
						int error = 12;
						switch (response.errorCode) {
						case 5:
							error = 5;
							break;
						}
						dataListener.onOperationComplete(error, response.errorMsg, null);
					}
				}		
			};
			
			int size = (pageSize > 0) ? pageSize : Config.Instance.getConfigIntVal(ConfigValue.NewsFeedDefaultPageSize);
			String url = String.format("%s/feed/%s/%s/%d/%d", 
					Config.Instance.getConfigStrVal(ConfigValue.FeedSvcUrl),
					feedName,
					targets,
					pageNum,
					size);

			ServiceHelper.invokeGetAPI(url, true, className, respListener, ServiceHelper.getErrorListener(dataListener));
		}
		catch (MalformedURLException malEx) {
			malEx.printStackTrace();
		}
		
	}

	/**
	 * Asks for the change count of a feed since lastModifiedDate; the date string goes into the
	 * path as given, between feed name and targets, and the whole reply is handed back.
	 */
	public void getFeedChangeCount(final String feedName, final String lastModifiedDate, final String targets, final OperationDataListener<PaginatedServiceResponse> dataListener) {
		try {
			final Listener<PaginatedServiceResponse> respListener = new Listener<PaginatedServiceResponse>(){
				@Override
				public void onResponse(final PaginatedServiceResponse response) {
					if (response.isSuccess) {
						dataListener.onOperationComplete(0, "Success", response);
					} else {
						int error = 12;
						switch (response.errorCode) {
							case 5:
								error = 5;
								break;
						}
						dataListener.onOperationComplete(error, response.errorMsg, null);
					}
				}		
			};

			String url = String.format("%s/changecount/%s/%s/%s", 
					Config.Instance.getConfigStrVal(ConfigValue.FeedSvcUrl),
					feedName,
					lastModifiedDate,
					targets);

			ServiceHelper.invokeGetAPI(url, true, PaginatedServiceResponse.class, respListener, ServiceHelper.getErrorListener(dataListener));
		}
		catch (MalformedURLException malEx) {
			malEx.printStackTrace();
		}
	}

	/**
	 * Sends its parameters as a FeedRequestInfo body rather than in the path, and hands the caller
	 * only the reply's data array.
	 */
	public void getWhereToWatchFeedInfo(final int destinationID, final int contentType, final int target, final OperationDataListener<WhereToWatchInfo[]> dataListener) {
		try {
			FeedRequestInfo reqInfo = new FeedRequestInfo();
			reqInfo.destination = destinationID;
			reqInfo.contentType = contentType;
			reqInfo.target = target;
			// lastCmsItemID is fixed at 0 on every call; callers cannot set it.
			reqInfo.lastCmsItemID = 0;
			
			final Listener<FeedServiceWhereToWatchResponse> respListener = new Listener<FeedServiceWhereToWatchResponse>(){
				@Override
				public void onResponse(final FeedServiceWhereToWatchResponse response) {
					if (response.isSuccess) {
						dataListener.onOperationComplete(0, "Success", response.data);
					} else {
						int error = 12;
						switch (response.errorCode) {
							case 5:
								error = 5;
								break;
						}
						dataListener.onOperationComplete(error, response.errorMsg, null);
					}
				}		
			};

			String url = String.format("%s/getfeed", Config.Instance.getConfigStrVal(ConfigValue.FeedSvcUrl));

			ServiceHelper.invokePostAPI(url, true, FeedRequestInfo.class, reqInfo, FeedServiceWhereToWatchResponse.class, respListener, ServiceHelper.getErrorListener(dataListener));
		}
		catch (MalformedURLException malEx) {
			malEx.printStackTrace();
		}
	}

	public void getSegments(int pageNum, int pageSize, final OperationDataListener<SegmentInfo[]> dataListener) {
		
		try {
			final Listener<SegmentInfoResponse> respListener = new Listener<SegmentInfoResponse>(){
				@Override
				public void onResponse(final SegmentInfoResponse response) {
					if (response.isSuccess) {
						dataListener.onOperationComplete(0, "Success", response.data);
					} else {
						// Unlike the other methods, every failure here reports 12, errorCode 5
						// included.
						int error = 12;
						dataListener.onOperationComplete(error, response.errorMsg, null);
					}
				}		
			};
			
			// Non-positive page sizes fall back to SegmentsDefaultPageSize, not the news feed
			// default.
			int size = (pageSize > 0) ? pageSize : Config.Instance.getConfigIntVal(ConfigValue.SegmentsDefaultPageSize);

			String url = String.format("%s/segments/%d/%d", 
					Config.Instance.getConfigStrVal(ConfigValue.FeedSvcUrl),
					pageNum,
					size);

			ServiceHelper.invokeGetAPI(url, true, SegmentInfoResponse.class, respListener, ServiceHelper.getErrorListener(dataListener));
		}
		catch (MalformedURLException malEx) {
			malEx.printStackTrace();
		}
	}
}
