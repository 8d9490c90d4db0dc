package com.melvoto.android.core.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.android.volley.toolbox.NetworkImageView;
import com.melvoto.android.core.R;
import com.melvoto.android.core.bll.AdManager;
import com.melvoto.android.core.bll.ImageManager;
import com.melvoto.android.core.interfaces.AdAction;

/**
 * Shows a full screen ad image over the activity, with a close button. Closing the dialog, by the
 * button or by back, is reported to the ad manager with the event the ad was shown for.
 */
public class AdFullScreenDialog extends Dialog
{
    private final String mImagePath;
    private final int mAdId;
    private final String mEventName;

    /**
     * @param activity The activity the ad is shown over.
     * @param imagePath The full URL of the ad image.
     * @param adId The id of the ad, for reporting.
     * @param eventName The name of the game event the ad was shown for.
     */
    public AdFullScreenDialog(Activity activity, String imagePath, int adId, String eventName)
    {
        super(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        mImagePath = imagePath;
        mAdId = adId;
        mEventName = eventName;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Window features must be requested before the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_ad_full_screen);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        NetworkImageView image = (NetworkImageView) findViewById(R.id.adFullScreenImage);
        ImageManager.Instance.setNetworkViewImage(mImagePath, image);

        findViewById(R.id.adFullScreenClose).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismiss();
            }
        });

        setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                AdManager.Instance.reportAdActivity(mAdId, AdAction.Close, mEventName, null, null);
            }
        });
    }
}
