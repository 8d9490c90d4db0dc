/*
 * Binds remote images into several network image views through a Volley ImageLoader backed by a
 * BitmapLruCache, and can fade the views in according to config flags. It also hands fetched
 * bitmaps to a callback. It builds density-specific image and thumbnail URLs by adding a size
 * suffix chosen from the display density. It stores, reads and clears PNG files in a "cache_dir"
 * folder under the app's files directory. The one-argument init must run before any binding,
 * getImage or animation call, because those use the loader, context and flags that it sets.
 */
package com.melvoto.android.core.bll;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;
import com.symenix.android.base.config.Config;
import com.symenix.android.base.config.ConfigValue;
import com.symenix.android.base.customviews.CircularNetworkImageView;
import com.symenix.android.base.customviews.FeedImageView;
import com.symenix.android.base.customviews.ScaleTopImageView;
import com.symenix.android.base.helper.FileHelper;
import com.symenix.android.base.util.BitmapLruCache;
import com.melvoto.android.core.R;
import com.melvoto.android.core.app.CoreApplication;
import com.melvoto.android.core.config.ServerConfig;
import com.melvoto.android.core.interfaces.OperationDataListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Image manager singleton that loads remote images and manages the local image cache.
 */
public enum ImageManager {
	Instance;

	/** The Volley request queue. **/
	private RequestQueue mQueue;
	
	/** The image loader object. **/
	private ImageLoader mImageLoader;
	
	/**
	 * Set only by the one-argument init; animateImageView loads its fade-in from this context, so
	 * calling the two-argument init alone leaves it null.
	 */
	private Context mContext;
	
	/**
	 * Each flag starts false, is read from config only by the one-argument init, and controls the
	 * fade-in for one view type.
	 */
	private boolean mAnimateCircularImage = false;
	private boolean mAnimateFeedImage = false;
	private boolean mAnimateNetworkImage = false;
	
	/**
	 * Initialized the manager.
	 * @param appContext  The application context.
	 */
	public void init( Context appContext )
	{
		// Queue and loader setup is delegated first, so both init overloads create the loader the
		// same way.
		init( appContext, Volley.newRequestQueue( appContext ) );
		
		this.mContext = appContext;
		
		this.mAnimateFeedImage = Config.Instance.getConfigBoolVal(ConfigValue.HomeFeedImageAnimationSupported);
		this.mAnimateNetworkImage = Config.Instance.getConfigBoolVal(ConfigValue.NetworkImageAnimationSupported);
		this.mAnimateCircularImage = Config.Instance.getConfigBoolVal(ConfigValue.CircularImageAnimationSupported);
		
	}
	
	/**
	 * Initialized the Volley request and image loading.
	 * @param appContext  Application context.
	 * @param reqQueue    Request queue.
	 */
	public void init( Context appContext, RequestQueue reqQueue ) {
		mQueue = reqQueue;
		// Each call creates a new loader with a fresh in-memory cache, so a repeat init drops any
		// bitmaps already cached.
		mImageLoader = new ImageLoader( mQueue, new BitmapLruCache() );
		
	}

	/**
	 * @param url    The remote URL of the image.
	 * @return A device specific version of the url, based on screen density.
	 * @throws IOException
	 */
	public String getDensitySpecificUrl( String url ) throws IOException 
	{
		// Null or empty urls pass through unchanged; otherwise the density suffix goes between the
		// name and the extension that FileHelper returns.
		if( !TextUtils.isEmpty(url) ) 
			url = FileHelper.removeExtension( url ) + getSuffixForImage() + FileHelper.getExtension( url );

		return url;
	}

	/**
	 * @param imageFilename The image filename.
	 * @return   The device specific version of the image filename.
	 * @throws IOException
	 */
	public String getDensitySpecUrl(String imageFilename) throws IOException 
	{
		// Unlike getDensitySpecificUrl, this takes a bare filename and first puts the server's
		// ImageBaseUrl and a slash in front of it.
		if( !TextUtils.isEmpty(imageFilename) )
			imageFilename = FileHelper.addFileNameSuffix( String.format("%s/%s", ServerManager.Instance.getConfigStr( ServerConfig.ImageBaseUrl ), imageFilename), getSuffixForImage() );

		return imageFilename;
	}

	/**
	 * @return the image suffix used in constructing the image URL.
	 */
	private String getSuffixForImage(){
		
		String suffix = "_320";
		int displayDensity = CoreApplication.getInstance().getDisplayDensity();

		// Density buckets are: above 5 gives _1080, 5 gives _720, 4 gives _640, 3 gives _480, and
		// anything lower, including 0 or negative, keeps _320. For example, density 2 yields
		// "_320".
		if( displayDensity > 5 )
			suffix = "_1080";
		else if( displayDensity == 5 )
			suffix = "_720";
		else if( displayDensity == 4 )
			suffix = "_640";
		else if( displayDensity == 3 )
			suffix = "_480";

		return suffix;
	}
	
	
	
	/**
	 * Get a device density-specific thumbnail filename.
	 * @param imageFilename The filename for the thumbnail.
	 * @return A device specific thumbnail filename.
	 * @throws IOException 
	 */
	public String getDensitySpecThumbUrl( String imageFilename ) throws IOException
	{
		if ( !TextUtils.isEmpty( imageFilename ) ) {
			int displayDensity = CoreApplication.getInstance().getDisplayDensity();
	
			String suffix = "_75";
	
			// Thumbnails use a smaller scale: density above 4 gives _200, 3 or 4 gives _110, and
			// lower keeps _75; density 5 therefore yields "_200".
			if ( displayDensity > 4 ) {
				suffix = "_200";
			}
			else if ( displayDensity == 4 || displayDensity == 3 ) {
				suffix = "_110";
			}
	
			imageFilename = FileHelper.addFileNameSuffix( String.format( "%s/%s",
					ServerManager.Instance.getConfigStr( ServerConfig.ImageBaseUrl ), imageFilename ), suffix );
		}
	
		return imageFilename;
	}
	
	/**
	 * Get a device density-specific thumbnail filename.
	 * @param imageFilename The filename for the thumbnail.
	 * @return A device specific thumbnail filename for Events.
	 * @throws IOException 
	 */
	public String getDensitySpecThumbUrlforEvents( String imageFilename ) throws IOException
	{
		if ( !TextUtils.isEmpty( imageFilename ) ) {
			int displayDensity = CoreApplication.getInstance().getDisplayDensity();
	
			// Event thumbnails are one size step larger than getDensitySpecThumbUrl: above 4 gives
			// _320, 3 or 4 gives _200, and lower keeps _110.
			String suffix = "_110";
	
			if ( displayDensity > 4 ) {
				suffix = "_320";
			}
			else if ( displayDensity == 4 || displayDensity == 3 ) {
				suffix = "_200";
			}
	
			imageFilename = FileHelper.addFileNameSuffix( String.format( "%s/%s",
					ServerManager.Instance.getConfigStr( ServerConfig.ImageBaseUrl ), imageFilename ), suffix );
		}
	
		return imageFilename;
	}

	
	public void setNetworkViewImage( String url, NetworkImageView netView )
	{		
		setNetworkViewImage( url, netView, R.drawable.ic_default_loading, R.drawable.ic_default_error );		
	}
	
	public void setNetworkViewImage( String url, FeedImageView netView, float ratio )
	{		
		setNetworkViewImage( url, netView, R.drawable.ic_default_loading, R.drawable.ic_default_error, ratio );		
	}
	
	public void setNetworkViewImage( String url, ScaleTopImageView netView )
	{		
		setNetworkViewImage( url, netView, R.drawable.ic_default_loading, R.drawable.ic_default_error );		
	}
	
	/**
	 * isError decides which slot resId fills. When it is true, resId becomes the error image and
	 * the default loading image stays; when it is false, resId becomes the placeholder and the
	 * default error image stays.
	 */
	public void setNetworkViewImage( String url, NetworkImageView netView, int resId, boolean isError )
	{
		setNetworkViewImage( url, netView, isError ? R.drawable.ic_default_loading : resId, isError ? resId : R.drawable.ic_default_error );
	}
	
	public void setNetworkViewImage( String url, FeedImageView netView, int resId, boolean isError, float ratio )
	{
		setNetworkViewImage( url, netView, isError ? R.drawable.ic_default_loading : resId, isError ? resId : R.drawable.ic_default_error, ratio );
	}
	
	public void setNetworkViewImage( String url, ScaleTopImageView netView, int resId, boolean isError  )
	{
		setNetworkViewImage( url, netView, isError ? R.drawable.ic_default_loading : resId, isError ? resId : R.drawable.ic_default_error );
	}

	
	/**
	 * Sets a image view to the proper remote resource.
	 * @param url    The URL of the resource.
	 * @param netView   The network image view.
	 * @param defaultImageResId  The default resources id when no image is available.
	 * @param errorImageResId    The error resources id.
	 */
	public void setNetworkViewImage( String url, NetworkImageView netView, int defaultImageResId, int errorImageResId ) {		
		netView.setDefaultImageResId(defaultImageResId);
		netView.setErrorImageResId(errorImageResId);
		// The placeholder and error ids are set before the URL, so they are already in place when
		// the shared loader starts the request.
		netView.setImageUrl( url, mImageLoader );	
		
		
		// The fade starts right after the request is issued, not when the bitmap arrives.
		if ( mAnimateNetworkImage)
			animateImageView( netView );
		
	}
	
	public void setNetworkViewImage( String url, CircularNetworkImageView netView, int defaultImageResId, int errorImageResId ) {		
		netView.setDefaultImageResId(defaultImageResId);
		netView.setErrorImageResId(errorImageResId);
		netView.setImageUrl( url, mImageLoader );
		
		if ( mAnimateCircularImage)
			animateImageView( netView );
		
	}
	
	public void setNetworkViewImage( String url, FeedImageView netView, int defaultImageResId, int errorImageResId, float imgRatio ) {
		
		netView.setDefaultImageResId(defaultImageResId);
		netView.setErrorImageResId(errorImageResId);
		netView.setImageUrl( url, mImageLoader, imgRatio );
		
		if ( mAnimateFeedImage)
			animateImageView( netView );
		
	}
	
	/**
	 * This view type has no animation flag, so it is never faded in.
	 */
	public void setNetworkViewImage( String url, ScaleTopImageView netView, int defaultImageResId, int errorImageResId  ) {
		
		netView.setDefaultImageResId(defaultImageResId);
		netView.setErrorImageResId(errorImageResId);
		netView.setImageUrl( url, mImageLoader );
	}
	
	public void animateImageView( ImageView v )
	{
		// The animation is loaded even when v is null; only starting it is skipped.
		Animation anim1 = AnimationUtils.loadAnimation(mContext, R.anim.fadein);	    
	    if (v != null) v.startAnimation(anim1);		
	}
	
	public void getImage( String url, final OperationDataListener<Bitmap> opListener ) {
		// Volley's ImageLoader calls onResponse at once with isImmediate true and a null bitmap
		// when the image is not cached, and again after the download. The listener can therefore
		// get code 12 and then code 0 for the same url.
		mImageLoader.get(url, new ImageLoader.ImageListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// A network failure reports code 1 with a null bitmap.
				opListener.onOperationComplete(1, "Error downloading image", null );
			}

			@Override
			public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
				
				Bitmap bmp = response.getBitmap();
				
				
				int errorCode = bmp == null ? 12 : 0;
				String errorMessage = bmp == null ? "Unable to download image from server" : "success"; 
				opListener.onOperationComplete( errorCode, errorMessage, bmp );
				
				
			}

		});
	}
	
	public void saveFileToAppCacheDir( Context context, String urlWithExt, Bitmap bmp ) {
    	
    	// The child path is only a separator, so f names the cache_dir folder itself; mkdirs
    	// creates it and any missing parents on first use.
    	File f = new File(context.getFilesDir() + File.separator + "cache_dir" , File.separator );
    	
    	if ( !f.exists() ) f.mkdirs();
    	
    	File newfile = new File(f, urlWithExt );
    	
    	FileOutputStream output = null;
    	
    	// urlWithExt only names the file; bmp is the image written under it.
    	try {
    		newfile.createNewFile();
			output = new FileOutputStream( newfile );			
			// PNG is lossless, so the quality value 100 has no effect. A null bmp throws here; the
			// catch only prints it, and the file that createNewFile made is left empty.
			bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
		} catch (Exception e) {
			e.printStackTrace();			
		}
    	finally {
    		// close runs in finally, so the stream is released even when compress fails; close
    		// errors are printed and swallowed.
    		if ( output != null)
				try {
					output.close();				
				} catch (IOException e) {
					e.printStackTrace();
				}    
    	}
    	
    }
	
	public Bitmap getFileFromAppCacheDir( Context context, String urlWithExt ) {
    	
    	File f = new File(context.getFilesDir() + File.separator + "cache_dir" , urlWithExt );
				
    	Bitmap myBitmap = null;
    	
    	// Returns null both when the file is absent and when BitmapFactory cannot decode it.
    	if (f.exists()) {
		    myBitmap = BitmapFactory.decodeFile(f.getAbsolutePath());		    
		}
    	
    	return myBitmap;
    }
	
	public void clearImageCache( Context context) {
		// Deletes the whole cache_dir folder; saveFileToAppCacheDir creates it again on the next
		// save.
		File path = new File(context.getFilesDir() + File.separator + "cache_dir" , File.separator );
		deleteDirectory(path);
	}
	
	public boolean deleteDirectory(File path) {
	    if( path.exists() ) {
	      File[] files = path.listFiles();
	      // listFiles gives null when path is not a directory or cannot be read; the method then
	      // returns true without deleting path.
	      if(files == null){
	          return true;
	      }
	      // Subfolders are emptied depth-first before this folder's own delete. Child results are
	      // ignored, but a child that remains makes the final delete fail.
	      for(int i=0; i<files.length; i++) {
	         if(files[i].isDirectory()) {
	           deleteDirectory(files[i]);
	         }
	         else {
	           files[i].delete();
	                     }
	      }
	    }
	    // Only the outcome for path itself is returned; a path that does not exist returns false.
	    return( path.delete() );  
	}
}
