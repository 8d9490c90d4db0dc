/*
 * Provides a developer screen whose buttons drive sign-in, anonymous sign-in, Twitter and Facebook
 * controls, location monitoring, a database export and test calls to backend services. onCreate
 * inflates the layout, caches the widgets and, when the launch intent carries the Twitter callback
 * URI, runs the token task. Each onResume, and each successful sign-in change, rereads
 * AuthManager, GeoManager and SocialManager to relabel buttons, so labels always come from those
 * singletons rather than from state kept here. Slow Twitter work runs in AsyncTasks that show a
 * non-cancelable progress dialog on the UI thread and do the calls on a worker thread.
 */
package com.melvoto.android.core.development;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.gimbal.android.PlaceManager;
import com.symenix.android.base.helper.LocationHelper;
import com.symenix.android.base.util.Logger;
import com.melvoto.android.core.R;
import com.melvoto.android.core.activity.AttractionActivity;
import com.melvoto.android.core.activity.FacebookBaseActivity;
import com.melvoto.android.core.activity.LoginActivity;
import com.melvoto.android.core.bll.AuthManager;
import com.melvoto.android.core.interfaces.LoginState;
import com.melvoto.android.core.bll.GeoManager;
import com.melvoto.android.core.bll.MapManager;
import com.melvoto.android.core.bll.SocialManager;
import com.melvoto.android.core.interfaces.OperationDataListener;
import com.melvoto.android.core.interfaces.OperationListener;
import com.melvoto.android.core.sal.feed.FeedService;
import com.melvoto.android.core.sal.feed.FeedServiceBlockResponse;
import com.melvoto.android.core.utils.TargetHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class DevelopmentActivity extends FacebookBaseActivity {

	/**
	 * Prefix matched against incoming intent data in processTwitterCallback and passed into every
	 * SocialManager Twitter call, so both uses must agree.
	 */
	private final String TWITTER_CALLBACK_URL = "grizzlies://devtwittercallback";
	
	public Button mfashionBtn;

	private Button mLoginBtn;
	private Button mSkipBtn;
	private TextView mLoginStatus;
	
	private TextView mFacebookLoginStatusText;
	private TextView mFacebookLikeCountText;
	private Button mFacebookLoginBtn;
	private Button mFacebookLikeBtn;
	private Button mFacebookUpdateStatusBtn;
	private EditText mFacebookUpdateStatusEditText;
	private EditText mSocialObjectIDEditText;

	private Button mTwitterLoginBtn;

	/**
	 * Local Facebook flag; read by setWidgetStates and the Facebook login button, and written only
	 * by that button and setFBWidgetStates.
	 */
	private boolean mFBLoggedIn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The layout must be set before initWidgets, because findViewById returns null until it
		// is.
		setContentView(R.layout.activity_development);
		
		// Caches the widget fields that setWidgetStates in onResume relies on, so this must run
		// before the first onResume.
		initWidgets();

		// Handles the case where the activity was opened by the Twitter callback URI; for a normal
		// launch the intent data is null and nothing happens.
		processTwitterCallback(getIntent().getData());
		
	} // onCreate

	@Override
	public void onResume(){
		super.onResume();
		
		// Refreshes labels each time the screen returns, for example after LoginActivity finishes.
		setWidgetStates();
		
	} // onResume
	
	@Override
	public void onPause(){
		super.onPause();
		
	} // onPause

	public void onStatsTestClicked(View v) {
	}

	public void onScheduleTestClicked(View v) {
	}

	/**
	 * onCopyDBClicked - Copy the app database to the public Downloads folder.
	 */
	public void onCopyDBClicked(View v) {
		try {
			// Derives the database path from the files directory, e.g. "/data/data/pkg/files"
			// becomes "/data/data/pkg/databases/core.db".
			String srcFile = getFilesDir().toString().replace("/files", "/databases/core.db");
			String destFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/AxonTeamApp";
			
			File path = new File(destFolder);
			// Short-circuit means mkdirs runs only when the folder is missing; the error toast
			// shows only if it still cannot be created.
			if(path.isDirectory() == false && path.mkdirs() == false) {
				Toast.makeText(this, "Error: cannot create destination directory.", Toast.LENGTH_SHORT).show();
			}
			else {
				String destFile = destFolder + "/core.db";
	
				// The mounted check happens after the folder step, so a folder may be created even
				// when the copy is then refused.
				if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
					copyFile(srcFile, destFile);
					Toast.makeText(this, String.format("Copied DB to: %s", destFile), Toast.LENGTH_LONG).show();
					Logger.d(String.format("Copied %s to %s", srcFile, destFile));
				}
				else {
					Toast.makeText(this, "Error: SD card is not mounted", Toast.LENGTH_SHORT).show();
				}
			}
		}
		catch(Exception e) {
			Toast.makeText(this, String.format("Exception: %s", e.getMessage()), Toast.LENGTH_SHORT).show();
		}
	} // onCopyDBClicked
	

	/**
	 * onTestCloudCallClicked - Call the cloud service from button click.
	 */
	public void onTestCloudCallClicked(View v) {
		// Also posts the test notification, so this button exercises three paths at once.
		onPostNotificationClicked(v);
		
		Toast.makeText(this, "Testing cloud call", Toast.LENGTH_SHORT).show();
		
		// The map pin lookup runs on a plain thread and its result is not used here.
		new Thread(){
			public void run() {
				MapManager.Instance.getMapPinInfo(149793);
			}
		}.start();
		
		// Requests the first page of 30 items.
		int pageNumber = 1;
		int pageSize = 30;
		
		FeedService.Instance.getFeedByName("mainfeed", 
												TargetHelper.getTargetsCSV(), 
												pageNumber, 
												pageSize, 
									  new OperationDataListener<FeedServiceBlockResponse>() {
		
			@Override
			public void onOperationComplete(int status, String message, FeedServiceBlockResponse blockResponse) {
				String toastMessage = "Get  feed successful";
				
				// A status of 0 means success; any other value shows the service's message
				// instead.
				if (status != 0) {
					toastMessage = message;
				}
	
				Toast appToast = Toast.makeText(DevelopmentActivity.this, toastMessage, Toast.LENGTH_SHORT);
				appToast.show();
			}
		});
		
	}

	public void onFashionClicked(View v) {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int density = dm.densityDpi;
		// Stays "no value found" for densities outside these six buckets, such as 213 (tvdpi) or
		// 420.
		String densityString = "no value found";
		if (density == DisplayMetrics.DENSITY_XXXHIGH){
			densityString = "xxxhdpi";
		} else if (density == DisplayMetrics.DENSITY_XXHIGH){
			densityString = "xxhdpi";
		} else if (density == DisplayMetrics.DENSITY_XHIGH){
			densityString = "xhdpi";
		} else if (density == DisplayMetrics.DENSITY_HIGH){
			densityString = "hdpi";
		} else if (density == DisplayMetrics.DENSITY_MEDIUM){
			densityString = "mdpi";
		} else if (density == DisplayMetrics.DENSITY_LOW){
			densityString = "ldpi";
		} 		
		
		// Every branch shows the same long toast, so the visible result depends only on
		// densityString.
		if ( density == DisplayMetrics.DENSITY_HIGH){
			Toast.makeText(this, "Density is " + densityString, Toast.LENGTH_LONG).show();
		}else if ( density == DisplayMetrics.DENSITY_MEDIUM){
			Toast.makeText(this, "Density is " + densityString, Toast.LENGTH_LONG).show();
		}else if ( density == DisplayMetrics.DENSITY_LOW){
			Toast.makeText(this, "Density is " + densityString, Toast.LENGTH_LONG).show();
		}else {
			Toast.makeText(this, "Density is " + densityString, Toast.LENGTH_LONG).show();			
		}
	}


	/**
	 * onLoginClicked - Log in, or log out the current user (0 = not logged in, 1 = logged in, 2 = anonymous).
	 */
	public void onLoginClicked(View v) {
		final Intent intent = new Intent(this, LoginActivity.class);
		// Read once before the async logout so the callback can still tell which state the user
		// was in.
		final int loginState = AuthManager.Instance.getLoginState();

		// A logged-out user is sent to LoginActivity; any other state is logged out first.
		if (loginState == LoginState.LoggedOut) {
			startActivity(intent);
		}
		else {
			AuthManager.Instance.logoutUser(new OperationListener() {
				@Override
				public void onOperationComplete(int status, String message) {
					if (status == 0) {
						// After a successful logout an anonymous user goes straight to the login
						// screen, while a fully logged-in user stays here and sees refreshed
						// labels.
						if (loginState == LoginState.Anonymous) {
							startActivity(intent);
						}
						else {
							setWidgetStates();	
						}
					}
					else {
						Toast appToast = Toast.makeText(DevelopmentActivity.this, message, Toast.LENGTH_SHORT);
						appToast.show();
					}
				}
			});
		}
	} // onLoginClicked

    public void onIRLClicked(View v) {
        final Intent intent = new Intent(this, AttractionActivity.class);
        startActivity(intent);
    }

	public void onSkipClicked(View v) {
		
		AuthManager.Instance.loginAnonymousUser(new OperationListener() {
			
			@Override
			public void onOperationComplete(int status, String message) {
				// Widgets refresh only on success, but a toast is shown either way.
				if (status == 0) {
					setWidgetStates();
				}
				
				String toastMessage = "Anonymous Login successful";
				
				if (status != 0) {
					toastMessage = message;
				}

				Toast appToast = Toast.makeText(DevelopmentActivity.this, toastMessage, Toast.LENGTH_SHORT);
				appToast.show();
			}
		});
	} // onSkipClicked
	
	public void onPostNotificationClicked(View v) {
		
		NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		
		// Only this object's icon is used later; build() returns a new Notification that replaces
		// it.
		Notification notification = new Notification();
		notification.icon = android.R.drawable.stat_notify_sync;
		notification.tickerText = "Test App ticker";
		notification.when = System.currentTimeMillis();

		Intent notificationIntent = new Intent(this, DevelopmentActivity.class);

		// Request code 0 and no flags; tapping the notification reopens this activity.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		
		String title = "Notification title";
		String text = "Context text";
		
		Notification.Builder notificationBuilder = new Notification.Builder(this);
		notificationBuilder.setContentTitle(title);
		notificationBuilder.setContentText(text);
		notificationBuilder.setContentIntent(pendingIntent);
		notificationBuilder.setSmallIcon(notification.icon);
		
		notification = notificationBuilder.build();
	
		// A fixed id means each new post replaces the previous one from this screen rather than
		// stacking.
		notificationManager.notify(1234, notification);

	}

	/**
	 * onGimbalClicked - Query the last known location.
	 */
	public void onGimbalClicked(View v) {
		LocationHelper.getLastKnownLocation(this);
	}


	public void onGimbalPermissionsClicked(View v) {
		Logger.d("GEO_MGR_DEV", "Starting monitoring");
		// Starts Gimbal place monitoring; logged under its own tag so it can be filtered.
		PlaceManager.getInstance().startMonitoring();
	}
	
	public void onFacebookLoginBtnClicked(View v) {
		// Only acts when the local flag is set; it clears the flag and redraws the Facebook
		// widgets as logged out.
		if (mFBLoggedIn){
			mFBLoggedIn = false;
			setFBWidgetStates(mFBLoggedIn);
		}
	}
	
	public void onUpdateStatusBtnClicked(View v) {
	}

	public void onLikeBtnClicked(View v) {
	}

	/**
	 * onTwitterLoginBtnClicked - Log out of Twitter, or start the Twitter login task.
	 */
	public void onTwitterLoginBtnClicked(View v) {
		// Toggles: logging out relabels the button at once, otherwise the login task runs with an
		// empty argument.
		if (SocialManager.Instance.isLoggedIntoTwitter()) {
			SocialManager.Instance.logoutFromTwitter();
			mTwitterLoginBtn.setText("Login to Twitter");
		}
		else {
			new TwitterLoginTask().execute("");
		}
	}
	
	private void initWidgets(){
		mLoginBtn = (Button) findViewById(R.id.btn_development_login);
		mSkipBtn = (Button) findViewById(R.id.btn_development_Skip);
		mLoginStatus = (TextView) findViewById(R.id.tv_development_LoginInfo);
		
		mFacebookLoginStatusText = (TextView) findViewById(R.id.tv_development_facebook_login_status);
		mFacebookLikeCountText = (TextView) findViewById(R.id.tv_development_like_count);
		mFacebookUpdateStatusEditText =	(EditText) findViewById(R.id.et_development_facebook_status);
		mSocialObjectIDEditText = (EditText) findViewById(R.id.et_development_social_id);
		mFacebookLoginBtn = (Button) findViewById(R.id.btn_development_facebook_login);
		mFacebookLikeBtn = (Button) findViewById(R.id.btn_development_like);
		mFacebookUpdateStatusBtn = (Button) findViewById(R.id.btn_development_update_status);
		mTwitterLoginBtn = (Button) findViewById(R.id.btn_development_twitter_login);
	
		mfashionBtn = (Button) findViewById(R.id.btn_development_fashion);
	}
	
	private void setWidgetStates() {
		int loginState = AuthManager.Instance.getLoginState();
		
		// Only a full login shows Sign Out; an anonymous user still sees Sign In.
		CharSequence buttonText = getResources().getText(
			(loginState == LoginState.LoggedIn) ?  R.string.Sign_Out : R.string.Sign_In);

		mLoginBtn.setText(buttonText);

		// Skip (anonymous login) is offered only while logged out.
		mSkipBtn.setVisibility((loginState == LoginState.LoggedOut) ? View.VISIBLE : View.GONE);
		
		// Default text covers LoggedIn and any state value other than Anonymous or LoggedOut.
		String status = "User is logged into the sports app.";

		if (loginState == LoginState.Anonymous) {
			status = "User is logged into the sports app with an anonymous account.";
		}
		else if (loginState == LoginState.LoggedOut) {
			status = "User is not logged into the sports app.";
		}
		 
		mLoginStatus.setText(status);
		
		setGimbalButtonStates();
		
		setFBWidgetStates(mFBLoggedIn);
	
		mTwitterLoginBtn.setText((SocialManager.Instance.isLoggedIntoTwitter()) ? "Logout from Twitter" : "Login to Twitter");
	}
	
	/*
	 * Handle changing the Gimbal activation button
	 */
	private void setGimbalButtonStates() {
		// Buttons are looked up on each call rather than cached in initWidgets.
		Button btn = (Button) findViewById(R.id.btn_development_gimbal);
		btn.setText((GeoManager.Instance.isEnabled()) ? "Disable Gimbal" : "Activate Gimbal");

		btn = (Button) findViewById(R.id.btn_development_gimbal_permissions);
		// The permissions button is shown only while GeoManager reports it is enabled.
		btn.setVisibility((GeoManager.Instance.isEnabled()) ? View.VISIBLE : View.GONE);
	}
	
	/*
	 * Handle setting Facebook Widget States
	 */
	private void setFBWidgetStates(boolean loggedIn) {
		// Labels switch on loggedIn, and the input fields and action buttons are enabled only when
		// it is true.
		mFacebookLoginStatusText.setText(((loggedIn) ? "Logged into FB" : "Logged out of FB"));
		mFacebookLikeCountText.setText(((loggedIn) ? "Like count:0" : "Like count: unknown"));
		mFacebookUpdateStatusEditText.setEnabled(loggedIn);
		mSocialObjectIDEditText.setEnabled(loggedIn);
		mFacebookLoginBtn.setText(((loggedIn) ? "Log off from FB" : "Login to FB"));
		mFacebookLikeBtn.setEnabled(loggedIn);
		mFacebookUpdateStatusBtn.setEnabled(loggedIn);
		mFBLoggedIn = false;
	}

	
	/**
	 * copyFile - Copy srcFile to destFile and register the copy with the media scanner.
	 */
	private void copyFile(String srcFile, String destFile) throws IOException {
		BufferedInputStream in = null;
		BufferedOutputStream out = null;
		
		try {
			File src = new File(srcFile);
			File dest = new File(destFile);
			// Copies in 4096-byte chunks; read returns -1 at end of file, which ends the loop.
			byte[] buff = new byte[4096];
			int len;

			in = new BufferedInputStream(new FileInputStream(src));
			out = new BufferedOutputStream(new FileOutputStream(dest));

			while ((len = in.read(buff)) > 0) {
				out.write(buff, 0, len);
			}

			// Flushes buffered bytes before the media scanner is asked to index the file.
			out.flush();
			
			// Register the newly written file with the media scanner
			
			MediaScannerConnection.scanFile(this, new String[] { destFile }, null,
				new MediaScannerConnection.OnScanCompletedListener() {
					public void onScanCompleted(String path, Uri uri) {
					}
				}
			);
		}
		catch (IOException ioe) {
			ioe.printStackTrace();
			
			// Rethrown after logging so onCopyDBClicked can report it in a toast.
			throw ioe;
		}
		finally {
			try {
				if (in != null) in.close();
				if (out != null) out.close();
			}
			catch (IOException ioe) {
				throw ioe;
			}
		}
	} // copyFile

	/**
	 * processTwitterCallback - Finish the Twitter login when started from the callback URL.
	 */
	private void processTwitterCallback(Uri uri) {
		// Runs the token task only for a URI starting with the callback prefix and only when
		// Twitter is not yet logged in, so a second callback with an existing session is ignored.
		if (uri != null && uri.toString().startsWith(TWITTER_CALLBACK_URL) && !SocialManager.Instance.isLoggedIntoTwitter()) {
			new TwitterTokenTask().execute(uri);
		}		
	}

	/*
	 * AsyncTask that processes the Twitter callback and runs test actions
	 * */
	class TwitterTokenTask extends AsyncTask<Uri, String, String> {
		ProgressDialog mDialog;

		/**
		 * Before starting background thread Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// onPreExecute runs on the UI thread, so the dialog can be created and shown here.
			mDialog = new ProgressDialog(DevelopmentActivity.this);
			mDialog.setMessage("Logging in to Twitter..."); 
			mDialog.setIndeterminate(false);
			mDialog.setCancelable(false);
			mDialog.show();
		}

		protected String doInBackground(Uri...args) {
			// Naming the worker thread makes it identifiable in logs and thread dumps.
			Thread.currentThread().setName("DevTwitterTokenAsyncTask");

			// Completes the login from the callback URI first; the test actions below depend on
			// that session.
			SocialManager.Instance.processTwitterCallback(DevelopmentActivity.this, TWITTER_CALLBACK_URL, args[0]);
			
			//Twitter Test			
			long tweetId = 466257934234968065L;

			// Retweets, replies to and favorites one fixed tweet in turn, all on the worker
			// thread.
			SocialManager.Instance.retweet(DevelopmentActivity.this, TWITTER_CALLBACK_URL, tweetId);
			SocialManager.Instance.replyToTweet(DevelopmentActivity.this, TWITTER_CALLBACK_URL, tweetId, "happy mothers day!");
			SocialManager.Instance.addTweetToFavs(DevelopmentActivity.this, TWITTER_CALLBACK_URL, tweetId);
			
			return "";
		}

		/**
		 * After completing background task Dismiss the progress dialog
		 * **/

		protected void onPostExecute(String file_url) {
			// onPostExecute runs on the UI thread, so the dialog from onPreExecute can be
			// dismissed directly.
			mDialog.dismiss();
			
			runOnUiThread(new Runnable() {
				public void run() {
				}
			});
		}
	}
	
	/*
	 * AsyncTask for the Twitter login
	 * */
	class TwitterLoginTask extends AsyncTask<String, String, String> {
		ProgressDialog mDialog;

		/**
		 * Before starting background thread Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			mDialog = new ProgressDialog(DevelopmentActivity.this);
			mDialog.setMessage("Logging in to Twitter..."); 
			mDialog.setIndeterminate(false);
			mDialog.setCancelable(false);
			mDialog.show();
		}

		protected String doInBackground(String...args) {
			// The background step only names the thread and returns an empty string, so the dialog
			// is shown and then dismissed.
			Thread.currentThread().setName("DevTwitterLoginAsyncTask");

			return "";
		}

		/**
		 * After completing background task Dismiss the progress dialog
		 * **/

		protected void onPostExecute(String file_url) {
			// Closes the dialog opened in onPreExecute; it cannot be dismissed by the user because
			// it was made non-cancelable.
			mDialog.dismiss();
			
			runOnUiThread(new Runnable() {
				public void run() {
				}
			});
		}
	}	
}
