package com.melvoto.android.core.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.symenix.android.base.util.Logger;
import com.melvoto.android.core.R;
import com.melvoto.android.core.bll.SocialManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts a Facebook status at a place (a check-in): the place's name is shown, the user types the
 * message, and the post goes to the user's feed tagged with the place once the publish permission
 * is granted. A successful post closes the screen.
 */
public class FacebookStatusFragment extends FacebookBaseFragment
{
    private final String mLogTag = "FB_STATUS_FRAGMENT";

    private static final String ARG_NAME = "name";
    private static final String ARG_PLACE_ID = "placeid";
    private static final String ARG_LATITUDE = "latitude";
    private static final String ARG_LONGITUDE = "longitude";

    private EditText mMessageView;
    private Button mPostButton;

    /**
     * @param name The name of the place.
     * @param placeId The Facebook id of the place.
     * @param latitude The latitude of the place.
     * @param longitude The longitude of the place.
     * @return a new fragment for the place.
     */
    public static FacebookStatusFragment newInstance(String name, String placeId, double latitude, double longitude)
    {
        FacebookStatusFragment fragment = new FacebookStatusFragment();

        Bundle args = new Bundle();
        args.putString(ARG_NAME, name);
        args.putString(ARG_PLACE_ID, placeId);
        args.putDouble(ARG_LATITUDE, latitude);
        args.putDouble(ARG_LONGITUDE, longitude);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_facebook_status, container, false);

        TextView placeName = (TextView) view.findViewById(R.id.statusPlaceName);
        placeName.setText(getArguments() == null ? null : getArguments().getString(ARG_NAME));

        mMessageView = (EditText) view.findViewById(R.id.statusMessage);
        mPostButton = (Button) view.findViewById(R.id.statusPost);
        mPostButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onPostClicked();
            }
        });

        return view;
    }

    @Override
    protected void onFacebookOperationDone(SocialManager.FacebookOperation operation)
    {
        if (operation == SocialManager.FacebookOperation.UpdateStatus)
            postStatus();
    }

    private void onPostClicked()
    {
        if (TextUtils.isEmpty(mMessageView.getText().toString().trim()))
        {
            mMessageView.setError(getString(R.string.error_field_required));
            mMessageView.requestFocus();
            return;
        }

        mPostButton.setEnabled(false);
        // Signs in with the publish permission first when needed.
        setFacebookOperation(SocialManager.FacebookOperation.Login);
        setFacebookPendingOperation(SocialManager.FacebookOperation.UpdateStatus);
    }

    private void postStatus()
    {
        JSONObject post = new JSONObject();
        try
        {
            post.put("message", mMessageView.getText().toString().trim());
            post.put("place", getArguments().getString(ARG_PLACE_ID));
        }
        catch (JSONException e)
        {
            Logger.logException(mLogTag, e);
        }

        GraphRequest.newPostRequest(AccessToken.getCurrentAccessToken(), "me/feed", post, new GraphRequest.Callback()
        {
            @Override
            public void onCompleted(GraphResponse response)
            {
                onStatusPosted(response);
            }
        }).executeAsync();
    }

    private void onStatusPosted(GraphResponse response)
    {
        if (!isAdded())
            return;

        mPostButton.setEnabled(true);

        if (response.getError() != null)
        {
            Logger.e(mLogTag, "Error posting the status: " + response.getError().getErrorMessage());
            Toast.makeText(getActivity(), R.string.facebook_status_error, Toast.LENGTH_LONG).show();
        }
        else
        {
            Toast.makeText(getActivity(), R.string.facebook_status_posted, Toast.LENGTH_SHORT).show();
            getActivity().finish();
        }
    }
}
