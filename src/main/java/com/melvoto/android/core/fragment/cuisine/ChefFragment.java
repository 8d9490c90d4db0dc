/*
 * Shows one chef's detail page from a Chef parcelled into the fragment arguments, filling the
 * image, title, restaurant list and description, and records a view event when analytics is
 * enabled in config. A three-state field tracks whether the chef is in My Shows: onCreateView sets
 * it from UserManager, onCreateOptionsMenu reads it to keep either the add or the remove item, and
 * addToMyShows updates it and then invalidates the menu so it is rebuilt. The first successful add
 * by an anonymous user shows a one-time login prompt.
 */
package com.melvoto.android.core.fragment.cuisine;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.symenix.android.base.config.Config;
import com.symenix.android.base.config.ConfigValue;
import com.symenix.android.base.helper.WidgetHelper;
import com.symenix.android.base.util.Logger;
import com.melvoto.android.core.R;
import com.melvoto.android.core.activity.ErrorDialog;
import com.melvoto.android.core.analytics.AnalyticsEvent;
import com.melvoto.android.core.analytics.AnalyticsEventProperty;
import com.melvoto.android.core.app.CoreApplication;
import com.melvoto.android.core.bll.AnalyticsManager;
import com.melvoto.android.core.bll.AuthManager;
import com.melvoto.android.core.interfaces.LoginState;
import com.melvoto.android.core.bll.ImageManager;
import com.melvoto.android.core.bll.RunOnce;
import com.melvoto.android.core.bll.UserManager;
import com.melvoto.android.core.sal.feed.cuisine.Chef;
import com.melvoto.android.core.sal.feed.cuisine.Restaurant;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Displays the chef's details page.
 *
 */
public class ChefFragment extends Fragment {
    /**
     * -1 means not yet known, 0 means not in My Shows and 1 means in My Shows; only onCreateView
     * and addToMyShows change it.
     */
    private int mAddToMyShowsStatus = -1;
    private Chef mChef;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getArguments();
        if (extras != null) {
            try {
                // The "parceldata" argument must hold a Chef; on any failure mChef stays null, and
                // the view keeps only its inflated layout.
                mChef = extras.getParcelable("parceldata");
            } catch (Exception ex) {
                Logger.e("Error obtaining chef object from the parcel.");
            }
        }

        // Without this, neither options menu callback is invoked for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.designer_menu, menu);
        menu.removeItem(R.id.designer_calendar);

        // With status -1 both items go (this line and the next). With 0 only "add" stays, and with
        // 1 only "remove" stays; for example, status 1 skips both -1 checks and falls to the last
        // branch.
        if (mAddToMyShowsStatus == -1) menu.removeItem(R.id.designer_Remove);
        if (mAddToMyShowsStatus == -1) menu.removeItem(R.id.designer_add);
        else if (mAddToMyShowsStatus == 0) menu.removeItem(R.id.designer_Remove);
        else menu.removeItem(R.id.designer_add);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.designer_add) {
            addToMyShows(true);
        }
        else if (item.getItemId() == R.id.designer_Remove) {
            addToMyShows(false);
        }

        // Returns the base result, which is false by default in Fragment, even after handling the
        // add or remove item.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chef, container, false);

        if(mChef != null) {
            // Recomputed on every view creation, so the menu matches UserManager's current state
            // rather than a stale value.
            mAddToMyShowsStatus = UserManager.Instance.isAddedToMyShows(mChef.getId())
                    ? 1
                    : 0
                    ;

            NetworkImageView netImageView = (NetworkImageView)view.findViewById(R.id.imgImage);
            if (netImageView != null) {
                String sUrl = mChef.getDetailedImageUrl();
                try {
                    // The constructed URL is discarded; it only checks that the string parses.
                    new URL(sUrl);
                } catch (MalformedURLException ex) {
                    // A string that fails to parse is swapped for this fixed, well-formed
                    // fallback. The image manager then always receives a parsable URL, with the
                    // default chef drawable passed for both placeholder arguments.
                    sUrl = "http://www.asdfakldjfasdlfjsdalfjdsalfjdslfsdfjsdalfjdsal";
                }
                ImageManager.Instance.setNetworkViewImage(
                        sUrl, netImageView,
                        R.drawable.ic_default_chef_detail, R.drawable.ic_default_chef_detail
                );
            }

            WidgetHelper.setSafeText((TextView) view.findViewById(R.id.title), mChef.getTitle());
            WidgetHelper.setSafeText((TextView)view.findViewById(R.id.restaurant), Restaurant.getCSV(mChef.getRestaurants()));
            WidgetHelper.setSafeText((TextView)view.findViewById(R.id.detail), mChef.getDescription());

            if (Config.Instance.getConfigBoolVal(ConfigValue.AnalyticsSupported)) {
                Map<AnalyticsEventProperty, String> map = new HashMap<>();
                // The title property is added only when non-empty, so the event may be recorded
                // with an empty map.
                if (!TextUtils.isEmpty(mChef.getTitle())) {
                    map.put(AnalyticsEventProperty.itemName, mChef.getTitle());
                }
                AnalyticsManager.Instance.recordEvent(AnalyticsEvent.VIEW_CHEF, map);
            }
        }
        return view;
    }

    /**
     * Called to add/remove the current chef from My Shows according to the specified flag.
     * @param bAdd Specifies whether the add or remove operation must be performed.
     */
    private void addToMyShows(boolean bAdd) {
        // An id of 0 is treated as no chef, and nothing changes.
        if(mChef == null || mChef.getId() == 0) {
            Logger.e("Error - Invalid event object.");
        }
        else {
            if (bAdd) {
                // Status changes only when UserManager reports success, so a failed add leaves the
                // menu as it was.
                if (UserManager.Instance.addToMyShows(mChef.getId())) {
                    mAddToMyShowsStatus = 1;
                    // The prompt appears only for anonymous users, and only until RunOnce records
                    // that it has been shown.
                    if (AuthManager.Instance.getLoginState() == LoginState.Anonymous
                            && !RunOnce.MyShowLoginPrompt.hasRun()) {

                        ErrorDialog dlg = new ErrorDialog(getActivity(), new ErrorDialog.ErrorDialogListener() {
                            @Override
                            public void onDismissed(ErrorDialog.ErrorDialogButton button) {
                                // Marked on any dismissal, so pressing either button stops the
                                // prompt from appearing again.
                                RunOnce.MyShowLoginPrompt.setHasRun();

                                if (button == ErrorDialog.ErrorDialogButton.Positive) {
                                    Intent i = new Intent(Intent.ACTION_VIEW);
                                    i.setData(Uri.parse(String.format("%s://myshows", CoreApplication.getInstance().getAppScheme())));
                                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    // The forced-auth broadcast carries the My Shows intent under
                                    // "nextintent" for the auth handler.
                                    Intent authForce = new Intent(AuthManager.ACTION_FORCE_AUTH);
                                    authForce.putExtra("nextintent", i);
                                    CoreApplication.getInstance().localBroadcast(authForce);
                                }
                            }
                        });

                        dlg.setValues(
                                getString(R.string.my_shows_login_prompt_title),
                                getString(R.string.my_shows_login_prompt_text),
                                getString(R.string.my_shows_login_prompt_ok_button_text),
                                getString(R.string.my_shows_login_prompt_cancel_button_text)
                        );

                        dlg.show();
                    }
                }
            } else {
                if (UserManager.Instance.removeFromMyShows(mChef.getId())) {
                    mAddToMyShowsStatus = 0;
                }
            }

            // The guard stops the call when the fragment is detached, since getActivity() would be
            // null then.
            if (isAdded()) {
                getActivity().invalidateOptionsMenu();
            }

        }
    }
}
