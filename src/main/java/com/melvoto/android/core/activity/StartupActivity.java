/*
 * Shows a splash layout, then runs start-up work and routes the user to the next screen once both
 * that work and a minimum display time have finished. onCreate posts an initializer that starts a
 * timer and hands a queue of Runnables to StartupAsyncTask, which runs them in order on a
 * background thread. Each of the two completions sets its own flag and calls advancePostLoad only
 * if the other flag is already set, so the routing step runs after whichever finishes last. A step
 * that throws ends the queue and shows a blocking ErrorDialog that finishes the activity when
 * dismissed.
 */
package com.melvoto.android.core.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.symenix.android.base.config.Config;
import com.symenix.android.base.config.ConfigValue;
import com.symenix.android.base.customviews.CustomTextView;
import com.symenix.android.base.util.Logger;
import com.urbanairship.push.PushMessage;
import com.melvoto.android.core.R;
import com.melvoto.android.core.analytics.AnalyticsEvent;
import com.melvoto.android.core.app.CoreApplication;
import com.melvoto.android.core.bll.AnalyticsManager;
import com.melvoto.android.core.bll.AuthManager;
import com.melvoto.android.core.interfaces.LoginState;
import com.melvoto.android.core.bll.PushNotificationManager;
import com.melvoto.android.core.bll.ServerManager;
import com.melvoto.android.core.interfaces.OperationListener;
import com.melvoto.android.core.utils.UIHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

public class StartupActivity extends ActionBarActivity {
	private UIHelper uiHelper;
	private LinearLayout mainLayout;
	private ImageView logo;
	private CustomTextView caption;
	/**
	 * Milliseconds between onCreate and the start of initialization, so the splash layout can be
	 * drawn before the main thread does CoreApplication.initialize().
	 */
	private long INIT_DELAY_TIME = 1000;    //Time before we start loading things up, allows UI to render a view for at least 1 second
	/**
	 * Counted from when the initializer was posted, not from when the queue started;
	 * setupLoadAnimation may raise it to 3000 before it is read.
	 */
	private long MIN_DISPLAY_TIME = 2000; //Minimum time this view is displayed, accounts for INIT_DELAY_TIME
	private ArrayList<Runnable> mStartupQueue;
	/**
	 * Carries the step that failed and what it threw from doInBackground to onPostExecute; a null
	 * result means every step finished.
	 */
	private class RunTaskError {Runnable errorRunnable; Throwable error;}
	/**
	 * Both flags are written only on the main thread (handler callback and onPostExecute), so the
	 * check-then-advance in each path needs no locking.
	 */
	private boolean mMinDisplayTimerComplete;
	private boolean mInitializationComplete;
    /**
     * Cleared only when this launch is an opened push arriving after start-up has already
     * completed; in that case no layout or start-up work is set up.
     */
    private boolean mSplash = true;
    private boolean mDestroyed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        Intent activityIntent = getIntent();
        // An opened push after a completed start-up needs no splash, so the activity finishes at
        // once without loading anything.
        if (activityIntent != null && "com.urbanairship.push.OPENED".equals(activityIntent.getAction())
                && CoreApplication.getInstance().isStartupComplete()) {
            mSplash = false;
            // The push receiver has handed the opened push to the application already.
            finish();
        }
		if (mSplash) {
            setContentView(R.layout.activity_startup);

            // Runs on the main thread INIT_DELAY_TIME after being posted, because the Handler is
            // created in onCreate.
            new Handler().postAtTime(new Runnable() {
                @Override
                public void run() {

                    // Subtracting INIT_DELAY_TIME gives roughly the time the runnable was posted,
                    // the origin for the minimum display time.
                    long delayTime = SystemClock.uptimeMillis() - INIT_DELAY_TIME;

			        //Initialize Critical Config Parameters
                    CoreApplication.getInstance().initialize();

			        if (CoreApplication.getInstance().isInitialized()) {
				        setupLoadAnimation();
				        // Added after setupLoadAnimation so that a raised MIN_DISPLAY_TIME of 3000
				        // applies.
				        delayTime += MIN_DISPLAY_TIME;

				        mStartupQueue = createStartupQueue();
				        processStartupQueue(mStartupQueue);

				        // delayTime is now the time left until posting time plus MIN_DISPLAY_TIME;
				        // e.g. posted at t, run at t+1000, queue started at t+1200 with a 2000
				        // minimum gives t+2000-(t+1200) = 800 ms.
				        delayTime -= SystemClock.uptimeMillis();
				        //Start a timer to compute minimum time delay
						long displayTimerEndTime = SystemClock.uptimeMillis();
						// If initialization used up the whole minimum, the timer still waits 100
						// ms rather than firing at once or with a negative delay.
						if (delayTime > 100) {  // Minimum 100ms
                            displayTimerEndTime = displayTimerEndTime + delayTime;
                        } else {
                            displayTimerEndTime = displayTimerEndTime + 100;
                        }

                        new Handler().postAtTime(new Runnable() {
                            @Override
                            public void run() {
                                mMinDisplayTimerComplete = true;
                                if (mInitializationComplete) {
                                    advancePostLoad();
                                }
                            }
                        }, displayTimerEndTime);
			        } else {
				        // Initialization failed before any queue was created, so neither flag will
				        // ever be set and this dialog is the only way out.
				        criticalExit(R.string.startup_error_title, CoreApplication.getInstance().getInitError());
			        }
                }
            }, SystemClock.uptimeMillis() + INIT_DELAY_TIME);
		}
	}

	private void applyStyles() {
		uiHelper = new UIHelper(this);
		mainLayout = (LinearLayout) findViewById(R.id.main_layout);
		uiHelper.setStyle(mainLayout);

		logo = (ImageView) findViewById(R.id.logo);
		uiHelper.setStyle(logo);

		caption = (CustomTextView) findViewById(R.id.caption);
		uiHelper.setStyle(caption);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mDestroyed = true;
    }

    /**
     * Splash Screen Fade-In, only on API levels above 16
     */
    private void setupLoadAnimation(){
        if (Config.Instance.getConfigBoolVal(ConfigValue.Startup_Animation_Enabled)) {
            ImageView logo = (ImageView)findViewById(R.id.logo);

            // Only on SDK levels above 16 and when the logo view exists does the longer minimum
            // apply, giving the fade-in time to play.
            if ((Build.VERSION.SDK_INT > 16) && (logo != null)) {
                MIN_DISPLAY_TIME = 3000;

                Animation anim1=AnimationUtils.loadAnimation(getApplicationContext(),R.anim.fadein);
                logo.startAnimation(anim1);
            }
        }
    }

	private ArrayList<Runnable> createStartupQueue() {
		final ArrayList<Runnable> workQueue = new ArrayList<Runnable>();

		//1. Load Back-End Configuration Parameters
		workQueue.add(new Runnable() {
			@Override
			public void run() {
				// Up to three retries after the first attempt, sleeping 100, 3000 and then 5000 ms
				// before each, so at most four loads and about 8.1 s of waiting.
				int[] retryTimes = { 100, 3000, 5000 };
				boolean loadsuccess = ServerManager.Instance.loadBackground();
				if (!loadsuccess) {
					for (int i = 0; i < retryTimes.length; ++i) {
						try {
							Logger.e(String.format("Error loading server configuration parameters. Will retry after %d ms...", retryTimes[i]));
							Thread.sleep(retryTimes[i]);
							loadsuccess = ServerManager.Instance.loadBackground();
							if (loadsuccess)
								break;
						} catch (InterruptedException e) {
							// An interrupted sleep skips that retry's load and moves on to the
							// next wait.
							e.printStackTrace();
						}
					}
					if (!loadsuccess) {
						Logger.e("Error loading server configuration parameters. Failed!");
						// The IOException cause is what makes startupError choose the network
						// error title instead of the generic one.
						if (ServerManager.Instance.getErrorCode() == 3) {
							//Show specific network error message to the user
							throw new RuntimeException(getString(R.string.startup_network_error), new IOException());
						}
						throw new RuntimeException(getString(R.string.startup_error_load_configuration));
					}
				}
			}
		});

        // 2. Placeholder step, currently does nothing
        workQueue.add(new Runnable() {
            @Override
            public void run() {
            }
        });

		// 3. Log the user in anonymously if nobody is logged in
        if (Config.Instance.getConfigBoolVal(ConfigValue.LoginOnDemand)) {
            workQueue.add(new Runnable() {
                @Override
                public void run() {
                    // A state of 0 is taken to mean nobody is logged in; any other value skips the
                    // anonymous login.
                    int success = AuthManager.Instance.getLoginState();
                    if (success == 0) {
                        Logger.d("Trying to Log the user in anonymously...");
                        // Blocks this background thread until the login listener fires, so the
                        // next queued step never starts before the login result is known.
                        final CountDownLatch latch = new CountDownLatch(1);
                        // A one-element array, because the listener can only capture final
                        // variables but must report failure back to this thread.
                        final boolean[] failed = new boolean[1];
                        AuthManager.Instance.loginAnonymousUser(new OperationListener() {
                            @Override
                            public void onOperationComplete(int operation, String error) {
                                if (operation == 0) {
                                    latch.countDown();
                                }
                                else {
                                    failed[0] = true;
                                    latch.countDown();
                                }
                            }
                        });
                        try {
                            latch.await();
                            if (failed[0]) {
                                throw new RuntimeException(getString(R.string.anonymous_login_failed));
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            throw new RuntimeException(getString(R.string.anonymous_login_failed));
                        }
                    } else {
                        Logger.d("User is currently logged in.");
                    }
                }
            });
        }

		return workQueue;
	}

	private void processStartupQueue(ArrayList<Runnable> workQueue) {
		Runnable workQueueArray[] = new Runnable[workQueue.size()];
		workQueue.toArray(workQueueArray);

		new StartupAsyncTask().execute(workQueueArray);
	}

	private class StartupAsyncTask extends AsyncTask<Runnable, Void, RunTaskError> {
		@Override
		protected RunTaskError doInBackground(Runnable... runQueue) {
			// Steps run strictly in queue order; the first Throwable stops the loop, so later
			// steps never run after a failure.
			Thread.currentThread().setName("StartupAsyncTask");
			for (Runnable task : runQueue) {
				try {
					task.run();
				} catch (Throwable e) {
					RunTaskError res = new RunTaskError();
					res.errorRunnable = task;
					res.error = e;
					return res;
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(RunTaskError result) {
			// Runs on the main thread, which keeps the flag handling in startupComplete in step
			// with the display timer callback.
			if (result == null) {
				startupComplete();
			} else {
				startupError(result);
			}
		}

	}

	private void startupComplete() {
		mInitializationComplete = true;
		if (mMinDisplayTimerComplete) {
			advancePostLoad();
		}
	}

	private void startupError(RunTaskError result) {
		int titleResId = R.string.startup_error_title;
		String msg = result.error.getMessage();
		Throwable error = result.error.getCause();
		if (error != null) {
			// Only an IOException cause, as thrown for server error code 3, switches to the
			// network title; the message always comes from the thrown exception.
			if (error instanceof IOException) {
				titleResId = R.string.startup_network_error_title;
			}
		}
		criticalExit(titleResId, msg);
		result.error.printStackTrace();
	}

	private void advancePostLoad() {
        // Both callbacks can arrive after the user has left or the system destroyed the activity,
        // when starting another activity would be wrong.
        if (isFinishing() || mDestroyed) return;

        Intent activityIntent = getIntent();
        // Set before routing so that a later opened-push launch of this activity finishes
        // immediately instead of showing the splash.
        CoreApplication.getInstance().setStartupComplete(true);
        // With login-on-demand off, a logged-out user goes to sign-in first; an opened push is
        // handled only when that case does not apply.
        if (!Config.Instance.getConfigBoolVal(ConfigValue.LoginOnDemand) && AuthManager.Instance.getLoginState() == LoginState.LoggedOut) {
            //If the user isn't logged in, then show the Sign In/Landing page.
            startActivity(new Intent(this, SignInLandingActivity.class));
        }
        else if (activityIntent != null && "com.urbanairship.push.OPENED".equals(activityIntent.getAction())) {
            //An opened push, which the application processes now that start-up is complete.
            CoreApplication.getInstance().onPushMessage(new PushMessage(activityIntent.getExtras()));
        }
        else {
            //Start the main activity of the application.
            startActivity(new Intent(this, CoreApplication.getInstance().getMainActivity()));
        }
        // Called for every route, so the splash is never left in the back stack.
        finish();

        if (mSplash) {
            if (Config.Instance.getConfigBoolVal(ConfigValue.AnalyticsSupported)) {
                //Track analytic only when the splash screen was shown
                AnalyticsManager.Instance.recordEvent(AnalyticsEvent.VIEW_LOADING);
            }
        }
	}

	private void criticalExit(int titleResId, String message) {
        // Showing a dialog on a finishing or destroyed activity is avoided, since its window may
        // already be gone.
        if (isFinishing() || mDestroyed) return;

		// Any dismissal, whatever button was clicked, ends the activity; start-up cannot continue
		// past an error.
		ErrorDialog errorDlg = new ErrorDialog(this, new ErrorDialog.ErrorDialogListener() {
			@Override
			public void onDismissed(ErrorDialog.ErrorDialogButton buttonClicked) {
				finish();
			}
		});

        // Exceptions built without a message, or a missing init error, fall back to the generic
        // unexpected-error text.
        if (TextUtils.isEmpty(message)) {
            message = getString(R.string.unexpected_error_msg);
        }
		errorDlg.setValues(titleResId, message);

		errorDlg.show();
	}
}
