/*
 * Switches a screen between its content and a progress panel with a status label. On API 13 and
 * later the two views cross-fade; on older versions their visibility is toggled directly.
 * loadWidget must run first, since it stores the activity and the views that showProgress and
 * setStatus use.
 */
package com.symenix.android.base.customviews;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import com.symenix.android.base.R;

public class ProgressWidget
{
    /*=======================================================================
    Access to necessary view elements
    =======================================================================*/    
    private Activity mActivity;
    /**
     * Content view that is faded out and hidden while progress shows, and brought back when it
     * ends.
     */
    private View mParentLayout;
    private View mWidgetLayout;
    private TextView mStatusText;   // Status message text
    
    /*=======================================================================
    Load widget
    =======================================================================*/     
    public void loadWidget(Activity pActivity, View pParent)
    {
        mActivity = pActivity;
        mParentLayout = pParent;
        
        // Panel and label are found in the activity's whole layout, not under pParent, so that
        // layout must contain llProgress and tvProgressStatus.
        mWidgetLayout = mActivity.findViewById(R.id.llProgress);
        mStatusText = (TextView)mActivity.findViewById(R.id.tvProgressStatus);
    }
    
    /*=======================================================================
    Shows or hides the progress widget
    =======================================================================*/
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public void showProgress(final boolean pShow)
    {
        // On Honeycomb MR2 and later, animate the content    
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2)
        {
            int nShortAnimTime = mActivity.getResources().getInteger(android.R.integer.config_shortAnimTime);
            // Both views are made visible before animating, so a view that was GONE can fade in
            // rather than stay hidden.
            mWidgetLayout.setVisibility(View.VISIBLE);
            mWidgetLayout.animate().setDuration(nShortAnimTime).alpha(pShow ? 1 : 0).setListener(new AnimatorListenerAdapter()
            {
                @Override
                public void onAnimationEnd(Animator animation)
                {
                    // Once the fade ends the final state is set: with pShow true the panel stays
                    // visible at alpha 1, and with false it becomes GONE, so it no longer takes up
                    // layout space.
                    mWidgetLayout.setVisibility(pShow ? View.VISIBLE : View.GONE);
                }
            });
    
            mParentLayout.setVisibility(View.VISIBLE);
            // Opposite alpha to the panel, so the two cross-fade over the same duration.
            mParentLayout.animate().setDuration(nShortAnimTime).alpha(pShow ? 0 : 1).setListener(new AnimatorListenerAdapter()
            {
                @Override
                public void onAnimationEnd(Animator animation)
                {
                    mParentLayout.setVisibility(pShow ? View.GONE : View.VISIBLE);
                }
            });
        }else{
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            mWidgetLayout.setVisibility(pShow ? View.VISIBLE : View.GONE);
            mParentLayout.setVisibility(pShow ? View.GONE : View.VISIBLE);
        }
    }
    
    /*=======================================================================
    Set progress status
    =======================================================================*/
    public void setStatus(int pStringID)
    {
        // Takes a string resource id; the overload below takes the text itself.
        mStatusText.setText(pStringID);
    }
    public void setStatus(String pString)
    {
        mStatusText.setText(pString);
    }
}
