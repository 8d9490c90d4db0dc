/*
 * Hosts a WebView that loads either a URL or an HTML string set before the activity is created,
 * and decides per navigation whether the page loads in place or goes out through an intent.
 * onActivityCreated finds the views, configures settings and clients, and then loads the content.
 * The WebViewClient swaps the stop and reload buttons while a page loads. It sends http, https and
 * www links either to an external viewer, to the app's own browser scheme, or back to the WebView.
 * Lifecycle callbacks pause, resume and stop the WebView.
 */
package com.melvoto.android.core.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.symenix.android.base.config.Config;
import com.symenix.android.base.config.ConfigValue;
import com.symenix.android.base.util.Logger;
import com.melvoto.android.core.R;
import com.melvoto.android.core.app.CoreApplication;

public class WebViewFragment extends Fragment {
	
	/**
	 * At most one of these is used: mUrl wins when both are set, and the setters must run before
	 * onActivityCreated to take effect.
	 */
	private String mUrl, mData;
    private WebView mWebView;
    private View mBtnBack, mBtnForward, mBtnReload, mBtnStop;
    
    private final String mLogTag = "WEB_VIEW";
    
    /**
     * When set by forkOnUrlOverride, web links that the page navigates to are handed to the app's
     * own browser screen instead of loading here.
     */
    private boolean mForkNew = false;
    private boolean mSetTitle = false;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_web_view, container, false);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
                
        // The views are looked up in the whole activity layout rather than in this fragment's
        // inflated view.
        mWebView = (WebView)getActivity().findViewById(R.id.webview);
        mBtnBack = getActivity().findViewById(R.id.btnBack);
        mBtnForward = getActivity().findViewById(R.id.btnForward);
        mBtnReload = getActivity().findViewById(R.id.btnReload);
        mBtnStop = getActivity().findViewById(R.id.btnStop);
        
        // The controls bar starts hidden, but the buttons inside it still get their listeners and
        // state updates below.
        getActivity().findViewById(R.id.controlsBar).setVisibility(View.GONE);
        
        configureWebView();
        
        if (mUrl != null) {
        	if (mUrl.startsWith("www")) mUrl = "http://" + mUrl;
        	
        	// The check uses "> 0", so ".pdf" at index 0 does not match. Any other position,
        	// including one in a query string, sends the URL to the Google Docs viewer.
        	if (mUrl.indexOf(".pdf") > 0) {        		
        		mUrl = "http://docs.google.com/gview?embedded=true&url=" + Uri.encode(mUrl);
        	}
        	
        	mWebView.loadUrl(mUrl);        	
        } else if (mData != null) {
        	// loadData treats its content as URL-encoded, so a literal % or # would be misread. %
        	// is escaped first, so "50% #1" becomes "50%25 %231". Reversing the order would turn
        	// the %23 into %2523.
        	mWebView.loadData(mData.replace("%", "%25").replace("#", "%23"), "text/html", "UTF-8");
        }
        
    }
    
    @Override
    public void onPause() {
    	
    	super.onPause();
    	
    	// Lets the WebView pause its own processing while the fragment is not in the foreground.
    	// onResume undoes this.
    	if (mWebView != null) mWebView.onPause();
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	
    	if (mWebView != null) mWebView.onResume();
    }
    
    @Override
    public void onStop() {
    	
    	if (mWebView != null) mWebView.stopLoading();    
    	
    	super.onStop();
    }
    
    @Override
    public void onDetach() {
    	
    	if (mWebView != null) mWebView.stopLoading();    
    	
    	super.onDetach();
    }
    
    public void forkOnUrlOverride() {
    	mForkNew = true;
    }
    
    public void setTitle(boolean setTitle) {
    	mSetTitle = setTitle;    	
    }
    
    @SuppressLint("SetJavaScriptEnabled")
	private void configureWebView() {
        
    	mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
    	mWebView.getSettings().setBuiltInZoomControls(true);
    	mWebView.getSettings().setSupportZoom(true);
    	
    	mWebView.getSettings().setDisplayZoomControls(false);
    	
    	// With the config flag on, the page's own viewport meta tag decides the scale. Otherwise
    	// the page is laid out on a wide viewport and zoomed out to fit the screen, starting from
    	// a 1 percent initial scale.
    	if (Config.Instance.getConfigBoolVal(ConfigValue.UseViewPortFromHTMLScale)) {    		
    		mWebView.getSettings().setLoadWithOverviewMode(false);
    		mWebView.getSettings().setUseWideViewPort(false);    		
    	} else {
    		mWebView.getSettings().setLoadWithOverviewMode(true);
        	mWebView.getSettings().setUseWideViewPort(true);
        	mWebView.setInitialScale(1);
    	}
    	       
    	mWebView.getSettings().setJavaScriptEnabled(true);
    	
    	mWebView.getSettings().setGeolocationEnabled(true);
    	
    	mWebView.getSettings().setDomStorageEnabled(true);
    	
    	mWebView.setWebChromeClient(new GeoWebChromeClient());
    	
    	// Returning true from shouldOverrideUrlLoading means this code handled the navigation.
    	// Returning false lets the WebView load the URL itself.
    	mWebView.setWebViewClient(new WebViewClient() {
    		@Override
    		public void onPageStarted(WebView view, String url, Bitmap favicon) {

    			Activity act = getActivity();
    			if (act != null) act.setProgressBarIndeterminateVisibility(true);
    			
    			// The stop button is shown while a page loads and the reload button while it does
    			// not. onPageFinished reverses this.
    			mBtnStop.setVisibility(View.VISIBLE);
    			mBtnReload.setVisibility(View.GONE);
    			
    			super.onPageStarted(view, url, favicon);

    		}

    		@Override
    		public void onPageFinished(WebView view, String url) {

    			Activity act = getActivity();
    			if (act != null) act.setProgressBarIndeterminateVisibility(false);

    			mBtnStop.setVisibility(View.GONE);
    			mBtnReload.setVisibility(View.VISIBLE);
    			
    			updateNavButtons();

    			if (mSetTitle) {

    			}

    			super.onPageFinished(view, url);
    		}

    		@Override
    		public boolean shouldOverrideUrlLoading(WebView view, String url) {
    			
    			updateNavButtons();

    			String lowerUrl = url == null ? null : url.toLowerCase();

    			if (lowerUrl != null) {

    				if (lowerUrl.startsWith("http:") || lowerUrl.startsWith("https:") || lowerUrl.startsWith("www.")) {

    					// The configured fragment is matched as a substring anywhere in the URL,
    					// so a non-empty value like a domain sends every link containing it to an
    					// external app.
    					String configUrl = Config.Instance.getConfigStrVal(ConfigValue.UrlToBeOpenedInExternalBrowser);
    					// Matching uses the lowercased URL, so the config value only matches if it
    					// is lowercase. The launched intent carries the original-case URL.
    					if (configUrl != null && !configUrl.isEmpty() && lowerUrl.contains(configUrl)) {
    						view.getContext().startActivity(
    								new Intent(Intent.ACTION_VIEW, Uri.parse(url)));

    						return true;

    					} else if (mForkNew) {
    						Logger.d(mLogTag, String.format("Forking a new browser to load Url %s", url));
    						Intent webIntent = new Intent(Intent.ACTION_VIEW);
    						// Builds an intent for "<app scheme>://browser", with the target URL
    						// in the WEBLINK extra.
    						webIntent.setData(Uri.parse(String.format("%s://browser", CoreApplication.getInstance().getAppScheme())));
    						webIntent.putExtra("WEBLINK", url);
    						getActivity().startActivity(webIntent);
    						return true;
    						
    					} else {
    						Logger.d(mLogTag, String.format("Loading Url %s", url));
    						return false;
    					}

    				} else {
    					// Nonstandard URL. Launch an activity to process it
    					if (isAdded()) {
    						try {
    							Logger.d(mLogTag, String.format("Launching activity with intent Url %s", url));
    							getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    							return true;
    						}
    						catch (ActivityNotFoundException anfe) {
    							Logger.e(mLogTag, String.format("Error loading URL %s", url));
    						}
    					}
    				}   				
    			}

    			return false;
    		}
    	});

    	mBtnBack.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View view) {
    			mWebView.goBack();
    			updateNavButtons();
    		}
    	});

    	mBtnForward.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View view) {
    			mWebView.goForward();
    			updateNavButtons();
    		}
    	});

    	mBtnReload.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View view) {
    			mWebView.reload();
    		}
    	});
    	
    	mBtnStop.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View view) {
    			mWebView.stopLoading();
    		}
    	});
    	
    	updateNavButtons();
    }
    
    /**
     * Called after page loads, link clicks and back or forward presses. It does nothing here, so a
     * subclass can override it to enable or disable the navigation buttons.
     */
    protected void updateNavButtons() {
    }
    
    public void setUrl(String url) {
    	mUrl = url;
    }
    
    public void setData(String data) {
    	mData = data;
    }
    
    /**
     * Asks the user before the page can read the device location. The callback's third argument
     * decides whether the answer is remembered for that origin.
     */
    public class GeoWebChromeClient extends WebChromeClient {

    	@Override
    	public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
    		final String message = getActivity().getString(R.string.current_location_permission);

    		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    		builder.setTitle(getActivity().getApplicationInfo().labelRes);
    		builder.setMessage(message).setCancelable(true).setPositiveButton(getActivity().getString(R.string.allow), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Allow grants access and retains the answer, so the same origin is not asked
                    // again.
                    callback.invoke(origin, true, true);
                }
            }).setNegativeButton(getActivity().getString(R.string.dont_allow), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Don't allow refuses and also retains the refusal.
                    callback.invoke(origin, false, true);
                }
            });

    		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    // Cancelling refuses only this request without retaining it, so the origin
                    // will be asked again next time.
                    callback.invoke(origin, false, false);
                }
            });

    		final AlertDialog alert = builder.create();
    		alert.show();
    	}
    }
    
}
