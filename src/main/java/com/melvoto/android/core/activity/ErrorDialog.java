/*
 * Shows an error or confirmation dialog with a title, a message and up to two buttons. Callers set
 * the text with setValues and may override the font, pixel size and color of the text before
 * showing. onCreate inflates the layout and bindWidgets applies the stored values, so values must
 * be set before the dialog is first created. The optional listener receives Positive for the
 * positive button and Negative for the negative button or a cancel, and each path then dismisses
 * the dialog.
 */
package com.melvoto.android.core.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;

import com.symenix.android.base.customviews.CustomButton;
import com.symenix.android.base.customviews.CustomTextView;
import com.symenix.android.base.helper.WidgetHelper;
import com.melvoto.android.core.R;

public class ErrorDialog extends Dialog {
    private String mTitle;
    private String mMessage;
    private String mPositive;
    private String mNegative;
    private String mTitleFont;
    private String mMessageFont;
    private String mButtonFont;
    /**
     * A size of 0 or less leaves the layout's text size; the same holds for the other two sizes.
     */
    private float mTitleFontSize = 0;
    private float mMessageFontSize = 0;
    private float mButtonFontSize = 0;
    private Integer mTitleFontColor;
    private Integer mMessageFontColor;
    private Integer mButtonFontColor;
    private boolean mIsHtml = false;
    /**
     * Optional; every callback checks for null, so the dialog also works without a listener.
     */
    ErrorDialogListener mListener = null;

    public enum ErrorDialogButton { Positive, Negative }
    public interface ErrorDialogListener {
        void onDismissed(ErrorDialogButton button);
    }

    public ErrorDialog(Context context) {
        super(context, R.style.AppDialog_Error);
    }

    public ErrorDialog(Context context, ErrorDialogListener listener) {
        super(context, R.style.AppDialog_Error);
        mListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Removes the window title; Android requires window features to be requested before
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_error);

        // A cancel, such as the back key, is reported as the Negative button so callers handle it
        // like a refusal.
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // send in a dismissed event (negative)
                if (mListener != null)
                    mListener.onDismissed(ErrorDialogButton.Negative);

                dismiss();
            }
        });

        bindWidgets();
    }


    public void setFont(String titleFont, String msgFont, String buttonFont) {
        mTitleFont = titleFont;
        mMessageFont = msgFont;
        mButtonFont = buttonFont;
    }

    /**
     * The values are stored and later applied as raw pixel sizes with COMPLEX_UNIT_PX.
     */
    public void setFontDimenId(float titleFontDimenId, float msgFontDimenId, float buttonFontDimenId) {
        mTitleFontSize = titleFontDimenId;
        mMessageFontSize = msgFontDimenId;
        mButtonFontSize = buttonFontDimenId;
    }

    /**
     * A null color leaves the layout's color for that text.
     */
    public void setFontColor(Integer titleFontColor, Integer msgFontColor, Integer buttonFontColor) {
        mTitleFontColor = titleFontColor;
        mMessageFontColor = msgFontColor;
        mButtonFontColor = buttonFontColor;
    }

    /**
     * Delegates to the Integer overload with null button ids, so no button labels are set.
     */
    public void setValues(int titleResId, int msgResId) {
        setValues(titleResId, msgResId, null, null);
    }

    public void setValues(Integer titleResId, String msg) {
        String title = titleResId == null ? null : getContext().getResources().getString(titleResId);
        setValues(title, msg, null, null);
    }

    public void setValues(int titleResId, int msgResId, int positiveBtnResId) {
        setValues(titleResId, msgResId, positiveBtnResId, null);
    }

    /**
     * Each non-null resource id is resolved to its string and a null id becomes a null string,
     * then all four are stored through the String overload.
     */
    public void setValues(Integer titleResId, Integer msgResId, Integer positiveBtnResId, Integer negativeBtnResId) {
        String title = titleResId == null ? null : getContext().getResources().getString(titleResId);
        String msg = msgResId == null ? null : getContext().getResources().getString(msgResId);
        String positiveBtn = positiveBtnResId == null ? null : getContext().getResources().getString(positiveBtnResId);
        String negativeBtn = negativeBtnResId == null ? null : getContext().getResources().getString(negativeBtnResId);
        setValues(title, msg, positiveBtn, negativeBtn);
    }

    public void setValues(String title, String msg) {
        setValues(title, msg, null, null);
    }

    public void setValues(String title, String msg, String positiveBtn) {
        setValues(title, msg, positiveBtn, null);
    }

    /**
     * Stores the final text, which bindWidgets reads when the dialog is created.
     */
    public void setValues(String title, String msg, String positiveBtn, String negativeBtn) {
        mTitle = title;
        mMessage = msg;
        mPositive = positiveBtn;
        mNegative = negativeBtn;
    }

    /**
     * When true, the message is shown with makeTextViewLink rather than as plain text.
     */
    public void isHtml(boolean html) {
        mIsHtml = html;
    }

    /**
     * Each font, size and color override is applied only when set (non-empty font, size above 0,
     * non-null color); otherwise the layout's style stays.
     */
    private void bindWidgets() {
        // Bind widget events.
        CustomTextView titleText = findViewById(R.id.tvTitle);
        CustomTextView messageText = findViewById(R.id.tvMessage);
        CustomButton positiveBtn = findViewById(R.id.btnPositive);
        CustomButton negativeBtn = findViewById(R.id.btnNegative);

        // set optional font attributes if they have been set
        if (!TextUtils.isEmpty(mTitleFont))
            titleText.setFont(mTitleFont);

        if (!TextUtils.isEmpty(mMessageFont))
            messageText.setFont(mMessageFont);

        if (!TextUtils.isEmpty(mButtonFont)) {
            positiveBtn.setFont(mButtonFont);
            negativeBtn.setFont(mButtonFont);
        }

        if (mTitleFontSize > 0)
            titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTitleFontSize);

        if (mMessageFontSize > 0)
            messageText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mMessageFontSize);

        if (mButtonFontSize > 0) {
            positiveBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, mButtonFontSize);
            negativeBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, mButtonFontSize);
        }

        if (mTitleFontColor != null)
            titleText.setTextColor(mTitleFontColor);

        if (mMessageFontColor != null)
            messageText.setTextColor(mMessageFontColor);

        if (mButtonFontColor != null) {
            positiveBtn.setTextColor(mButtonFontColor);
            negativeBtn.setTextColor(mButtonFontColor);
        }

        WidgetHelper.setSafeText(titleText, mTitle);

        if (mIsHtml)
            WidgetHelper.makeTextViewLink(messageText, mMessage);
        else
            WidgetHelper.setSafeText(messageText, mMessage);

        WidgetHelper.setSafeText(positiveBtn, mPositive);
        positiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null)
                    mListener.onDismissed(ErrorDialogButton.Positive);

                dismiss();
            }
        });

        // With no negative label, the negative button is removed from layout and the vertical
        // anchor is made invisible rather than gone, so it still takes up its space.
        if (TextUtils.isEmpty(mNegative)) {
            // no negative button
            negativeBtn.setVisibility(View.GONE);
            // also hide the vertical anchor
            View vertAnchor = findViewById(R.id.verticalAnchor);
            if (vertAnchor != null)
                vertAnchor.setVisibility(View.INVISIBLE);
        }
        else {
            WidgetHelper.setSafeText(negativeBtn, mNegative);
            // Like the cancel listener, this reports Negative, then dismisses.
            negativeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null)
                        mListener.onDismissed(ErrorDialogButton.Negative);

                    dismiss();
                }
            });
        }
    }
}
