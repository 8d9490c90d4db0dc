/*
 * Shows one player or coach profile page. onCreate loads the layout config, reads the team colour
 * and the profile from the fragment arguments, either as a parcelled PlayerBlock or by feed item
 * id from the content provider, and sets the activity title. onCreateView draws the profile
 * through displayObject. The options menu keeps only the social links that have a URL and opens
 * the chosen one in WebViewActivity. mBlockObject is shared by all of these and may stay null, so
 * each reader checks for null first, except the menu handler, which is only reached through items
 * that exist when it is non-null.
 */
package com.melvoto.android.core.fragment;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.symenix.android.base.config.ConfigLoader;
import com.symenix.android.base.helper.WidgetHelper;
import com.symenix.android.base.util.Logger;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.melvoto.android.core.R;
import com.melvoto.android.core.activity.WebViewActivity;
import com.melvoto.android.core.app.CoreApplication;
import com.melvoto.android.core.bll.FeedManager;
import com.melvoto.android.core.bll.ImageManager;
import com.melvoto.android.core.config.fragment.PlayerGridPageFragmentConfig;
import com.melvoto.android.core.provider.TeamAppProvider;
import com.melvoto.android.core.sal.feed.FeedBlockDataEx;
import com.melvoto.android.core.sal.feed.sports.PlayerBlock;
import com.melvoto.android.core.ui.ModelType;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Fragment whose state is filled in onCreate from its arguments and then read by view creation,
 * menu creation and menu selection. It has no setter, so callers pass everything through
 * getArguments().
 */
public class PlayerGridPageFragment extends Fragment {
    /**
     * View type to display.
     */
    private ModelType mModelType;
    /**
     * Block object instance.
     */
    private PlayerBlock mBlockObject;

    /**
     * Layout settings from the player_grid_page_config raw resource; only its stats separator is
     * read here, when the details line is built.
     */
    PlayerGridPageFragmentConfig mConfig;
    /**
     * Colour string from the "abBgColor" argument; it stays null when the argument is absent. It
     * is handed to the web view screen and, when non-null, parsed as the page background colour.
     */
    String teamColor;
    /**
     * Feed item id used for the provider lookup; it stays 0 when there are no arguments.
     */
    private int mObjectID;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Loaded before super.onCreate and only when still null, so a config set earlier on this
        // instance is kept.
        if (mConfig == null)
            mConfig = ConfigLoader.getConfigObject(getActivity(),
                    R.raw.player_grid_page_config, PlayerGridPageFragmentConfig.class);
        super.onCreate(savedInstanceState);

        getActivity().getIntent();
        Bundle args = getArguments();

        // With no arguments, mBlockObject stays null and mObjectID stays 0, so onCreateView
        // retries the lookup with id 0.
        if (args != null) {

            if (args.containsKey("abBgColor"))
                teamColor = args.getString("abBgColor");
            // Any exception here is logged and swallowed. For example, if the provider lookup
            // returns null, the isCoach call throws, the title is left as it was, and mBlockObject
            // stays null for onCreateView to retry.
            try
            {
                mModelType = ModelType.fromViewType(
                        args.getInt("data"));
                // With "parceldata" the block is used directly and its id is taken from it.
                // Otherwise the id from "data2" is kept and the block is loaded from the
                // provider by that id.
                if (args.containsKey("parceldata"))
                {
                    mBlockObject =
                            args.getParcelable("parceldata");
                    mObjectID = mBlockObject.getId();
                }
                else
                {
                    mObjectID = args.getInt("data2");
                    mBlockObject = getObjectFromDB(mObjectID);
                }

                // The title is chosen from isCoach: coaches get the coach string, everyone else
                // the player string.
                if (!mBlockObject.isCoach())
                    getActivity().setTitle(getResources().getString(R.string.player));
                else
                    getActivity().setTitle(getResources().getString(R.string.coach));

            }
            catch (Exception ex)
            {
                Logger.e("Error obtaining detail object from the parcel.");
            }
        }
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are never invoked for
        // this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LayoutInflater mInflater = LayoutInflater.from(getActivity());
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        final View rootView = mInflater.inflate(R.layout.player_grid_page, container, false);

        // Determine if we need to query the DB to get our object
        if (mBlockObject == null) {
            // The block can still be null here when onCreate had no arguments or failed, so this
            // is a second lookup by mObjectID.
            mBlockObject = getObjectFromDB(mObjectID);
        }

        // If no block could be found, the inflated layout is returned with its default content.
        if (mBlockObject != null)
            displayObject(rootView, mBlockObject);
        return rootView;
    }

    /**
     * Inflates all three social items and then removes each one whose URL is null or empty. A null
     * block removes all three, so onOptionsItemSelected only sees items backed by a non-null
     * block.
     */
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.grid_menu, menu);
        if (mBlockObject == null || mBlockObject.getInstagramUrl() == null ||mBlockObject.getInstagramUrl().equals("") )
            menu.removeItem(R.id.instgram_url);
        if (mBlockObject == null || mBlockObject.getFacebookUrl() == null ||mBlockObject.getFacebookUrl().equals("") )
            menu.removeItem(R.id.facebook_url);
        if (mBlockObject == null || mBlockObject.getTwitterUrl() == null ||mBlockObject.getTwitterUrl().equals("") )
            menu.removeItem(R.id.twitter_url);

    }

    /**
     * The three branches differ only in the URL passed. After starting the activity, the result
     * still comes from super, so selection is not reported as consumed here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == R.id.instgram_url) {
            // WebViewActivity receives the link, a fixed title, the team colour under both colour
            // keys (possibly null) and the host activity's class name.
            Intent i = new Intent(getActivity(), WebViewActivity.class);
            i.putExtra("WEBLINK", mBlockObject.getInstagramUrl());
            i.putExtra("TITLE", getString(R.string.social));
            i.putExtra("sbBgColor", teamColor);
            i.putExtra("abBgColor", teamColor);
            i.putExtra("parentactivity", getActivity().getClass().getName());
            startActivity(i);
        }
        else if (item.getItemId() == R.id.facebook_url) {
            Intent i = new Intent(getActivity(), WebViewActivity.class);
            i.putExtra("WEBLINK", mBlockObject.getFacebookUrl());
            i.putExtra("TITLE", getString(R.string.social));
            i.putExtra("sbBgColor", teamColor);
            i.putExtra("abBgColor", teamColor);
            i.putExtra("parentactivity", getActivity().getClass().getName());
            startActivity(i);
        }
        else if (item.getItemId() == R.id.twitter_url) {
            Intent i = new Intent(getActivity(), WebViewActivity.class);
            i.putExtra("WEBLINK", mBlockObject.getTwitterUrl());
            i.putExtra("TITLE", getString(R.string.social));
            i.putExtra("sbBgColor", teamColor);
            i.putExtra("abBgColor", teamColor);
            i.putExtra("parentactivity", getActivity().getClass().getName());
            startActivity(i);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Sets the block's data to the UI.
     *
     * @param rootView Root view of the page.
     * @param block Block providing the image URL.
     */
    @SuppressWarnings("deprecation")
    private void displayObject(View rootView, FeedBlockDataEx block) {

        // Set all of the texts
        WidgetHelper.setSafeText((TextView) rootView.findViewById(R.id.playerName), mBlockObject.getTitle());

        // The details line is built from jersey number, age, height and weight. Each field counts
        // only when non-null and non-empty.
        TextView playerDetails = (TextView) rootView.findViewById(R.id.playerDetails);
        TextView tvVerticalText = (TextView) rootView.findViewById(R.id.tvVerticalText);

        // INVISIBLE rather than GONE keeps the label's space, so the layout does not shift when
        // there is no grid score.
        if (mBlockObject.getGridScore() != null && !mBlockObject.getGridScore().equals(""))
            tvVerticalText.setVisibility(View.VISIBLE);
        else
            tvVerticalText.setVisibility(View.INVISIBLE);

        // The first branch whose fields are all present wins. The order is all four; then the
        // three-field sets jersey+age+height, jersey+age+weight and jersey+height+weight; then
        // age+height, age+weight, height+weight, jersey+height, jersey+age and jersey+weight; then
        // age, height, weight and jersey alone. For example, jersey "12" with age "24" and nothing
        // else reaches the jersey+age branch and shows "#12", the separator, then "24 " and the
        // yrs string. If every field is empty, the view keeps its layout text. Presence is tested
        // on getHeight, but the shown text uses getDisplayHeight.
        if (mBlockObject.getJerseyNumber() != null && !mBlockObject.getJerseyNumber().equals("") && mBlockObject.getAge() != null && !mBlockObject.getAge().equals("") && mBlockObject.getHeight() != null && !mBlockObject.getHeight().equals("") && mBlockObject.getWeight() != null && !mBlockObject.getWeight().equals("") ){
            playerDetails.setText("#" + mBlockObject.getJerseyNumber() + mConfig.getMainStatsInfoSeparator() + mBlockObject.getAge()+ " " + getResources().getString(R.string.yrs) + mConfig.getMainStatsInfoSeparator() + mBlockObject.getDisplayHeight() + mConfig.getMainStatsInfoSeparator() + mBlockObject.getWeight() + " "+ getResources().getString(R.string.lbs));
        }
        else if (mBlockObject.getJerseyNumber() != null && !mBlockObject.getJerseyNumber().equals("") && mBlockObject.getAge() != null && !mBlockObject.getAge().equals("") && mBlockObject.getHeight() != null && !mBlockObject.getHeight().equals("") ){
            playerDetails.setText("#" + mBlockObject.getJerseyNumber() + mConfig.getMainStatsInfoSeparator() + mBlockObject.getAge()+ " " + getResources().getString(R.string.yrs) + mConfig.getMainStatsInfoSeparator() + mBlockObject.getDisplayHeight());
        }
        else if (mBlockObject.getJerseyNumber() != null && !mBlockObject.getJerseyNumber().equals("") && mBlockObject.getAge() != null && !mBlockObject.getAge().equals("") && mBlockObject.getWeight() != null && !mBlockObject.getWeight().equals("") ){
            playerDetails.setText("#" + mBlockObject.getJerseyNumber() + mConfig.getMainStatsInfoSeparator() + mBlockObject.getAge()+ " " + getResources().getString(R.string.yrs) + mConfig.getMainStatsInfoSeparator() + mBlockObject.getWeight());
        }
        else if (mBlockObject.getJerseyNumber() != null && !mBlockObject.getJerseyNumber().equals("") && mBlockObject.getHeight() != null && !mBlockObject.getHeight().equals("") && mBlockObject.getWeight() != null && !mBlockObject.getWeight().equals("") ){
            playerDetails.setText("#" + mBlockObject.getJerseyNumber() + mConfig.getMainStatsInfoSeparator() + mBlockObject.getDisplayHeight() + mConfig.getMainStatsInfoSeparator() + mBlockObject.getWeight() + " "+ getResources().getString(R.string.lbs));
        }
        else if (mBlockObject.getAge() != null && !mBlockObject.getAge().equals("") && mBlockObject.getHeight() != null && !mBlockObject.getHeight().equals("") ){
            playerDetails.setText(mBlockObject.getAge() + " " + getResources().getString(R.string.yrs) + mConfig.getMainStatsInfoSeparator() + mBlockObject.getDisplayHeight());
        }
        else if (mBlockObject.getAge() != null && !mBlockObject.getAge().equals("") && mBlockObject.getWeight() != null && !mBlockObject.getWeight().equals("") ){
            playerDetails.setText(mBlockObject.getAge() + " " + getResources().getString(R.string.yrs) + mConfig.getMainStatsInfoSeparator() + mBlockObject.getWeight());
        }
        else if (mBlockObject.getHeight() != null && !mBlockObject.getHeight().equals("") && mBlockObject.getWeight() != null && !mBlockObject.getWeight().equals("") ){
            playerDetails.setText(mBlockObject.getDisplayHeight() + mConfig.getMainStatsInfoSeparator() + mBlockObject.getWeight() + " "+ getResources().getString(R.string.lbs));
        }
        else if (mBlockObject.getJerseyNumber() != null && !mBlockObject.getJerseyNumber().equals("") && mBlockObject.getHeight() != null && !mBlockObject.getHeight().equals("") ){
            playerDetails.setText("#" + mBlockObject.getJerseyNumber() + mConfig.getMainStatsInfoSeparator() + mBlockObject.getDisplayHeight());
        }
        else if (mBlockObject.getJerseyNumber() != null && !mBlockObject.getJerseyNumber().equals("") && mBlockObject.getAge() != null && !mBlockObject.getAge().equals("")){
            playerDetails.setText("#" + mBlockObject.getJerseyNumber() + mConfig.getMainStatsInfoSeparator() + mBlockObject.getAge()+ " " + getResources().getString(R.string.yrs));
        }
        else if (mBlockObject.getJerseyNumber() != null && !mBlockObject.getJerseyNumber().equals("") && mBlockObject.getWeight() != null && !mBlockObject.getWeight().equals("")){
            playerDetails.setText("#" + mBlockObject.getJerseyNumber() + mConfig.getMainStatsInfoSeparator() + mBlockObject.getWeight()+ " " + getResources().getString(R.string.lbs));
        }
        else if (mBlockObject.getAge() != null && !mBlockObject.getAge().equals("")){
            playerDetails.setText(mBlockObject.getAge()+ " " + getResources().getString(R.string.yrs));
        }
        else if (mBlockObject.getHeight() != null && !mBlockObject.getHeight().equals("")){
            playerDetails.setText(mBlockObject.getDisplayHeight());
        }
        else if (mBlockObject.getWeight() != null && !mBlockObject.getWeight().equals("")){
            playerDetails.setText(mBlockObject.getWeight()+ " " + getResources().getString(R.string.lbs));
        }
        else if (mBlockObject.getJerseyNumber() != null && !mBlockObject.getJerseyNumber().equals("")){
            playerDetails.setText("#" + mBlockObject.getJerseyNumber());
        }
        // The score text is set whether or not tvVerticalText was made visible above.
        WidgetHelper.setSafeText((TextView) rootView.findViewById(R.id.tvScore), mBlockObject.getGridScore());
        LinearLayout llbackground =(LinearLayout)rootView.findViewById(R.id.llbackground);
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so a
        // non-null teamColor must be in a format it accepts, such as "#RRGGBB".
        if(teamColor != null){
            llbackground.setBackgroundColor(Color.parseColor(teamColor));
        }
        LinearLayout llStrength = (LinearLayout)rootView.findViewById(R.id.llStrength);
        LinearLayout llBody = (LinearLayout)rootView.findViewById(R.id.llBody);
        LinearLayout llPower = (LinearLayout)rootView.findViewById(R.id.llPower);
        LinearLayout llSpeed = (LinearLayout)rootView.findViewById(R.id.llSpeed);
        TextView StrengthId = (TextView)rootView.findViewById(R.id.StrengthId);
        TextView BodyWId = (TextView)rootView.findViewById(R.id.BodyWId);
        TextView power = (TextView)rootView.findViewById(R.id.PowerId);
        TextView SpeedId = (TextView)rootView.findViewById(R.id.SpeedId);

        // Each of the four stat rows shows its value when the value is non-empty. Otherwise the
        // row is GONE, so it takes no space and the remaining rows close up.
        if (mBlockObject.getStrength() != null && !mBlockObject.getStrength().equals("")){
            llStrength.setVisibility(View.VISIBLE);
            StrengthId.setText(mBlockObject.getStrength());
        }else{
            llStrength.setVisibility(View.GONE);
        }

        if (mBlockObject.getBodyWeight() != null && !mBlockObject.getBodyWeight().equals("")){
            llBody.setVisibility(View.VISIBLE);
            BodyWId.setText(mBlockObject.getBodyWeight());
        }else{
            llBody.setVisibility(View.GONE);
        }

        if (mBlockObject.getPower() != null && !mBlockObject.getPower().equals("")){
            llPower.setVisibility(View.VISIBLE);
            power.setText(mBlockObject.getPower());
        }else{
            llPower.setVisibility(View.GONE);
        }


        if (mBlockObject.getSpeed() != null && !mBlockObject.getSpeed().equals("")){
            llSpeed.setVisibility(View.VISIBLE);
            SpeedId.setText(mBlockObject.getSpeed());
        }else{
            llSpeed.setVisibility(View.GONE);
        }


        // The description comes from mBlockObject, while only the image URL comes from the block
        // parameter; onCreateView passes the same object for both.
        WidgetHelper.setSafeText((TextView) rootView.findViewById(R.id.description), mBlockObject.getDescription());

        NetworkImageView playerImage = (NetworkImageView) rootView.findViewById(R.id.playerImage);

        // The image view is null-checked, so a layout without playerImage simply shows no picture.
        if (playerImage != null) {

            String imgUrl = block.getDisplayImageUrl();

            try {
                URL u = new URL(imgUrl);
            } catch (IOException e) {
            }

            // When the URL cannot be parsed, imgUrl is replaced by a fixed string, so the image
            // loader is still called and the player_default drawable applies.
            try {
                URL u = new URL(imgUrl);
            } catch (MalformedURLException e) {
                imgUrl = "http://www.asdfakldjfasdlfjsdalfjdsalfjdslfsdfjsdalfjdsal";
            }

            // player_default is passed both as the placeholder and as the error image, so a
            // missing or failed image looks the same as one still loading.
            ImageManager.Instance.setNetworkViewImage(
                    imgUrl, playerImage, R.drawable.player_default, R.drawable.player_default);
        }
    }

    /**
     * Retrieves the object stored in the DB table.
     *
     * @param attractionID Feed item id.
     * @return Block object.
     */
    private PlayerBlock getObjectFromDB(int attractionID) {
        // Where to query
        Uri contentUri = TeamAppProvider.getContentUri(StatsBaseFragment.LoaderID.Designer);
        // Where to get the context
        Context context = CoreApplication.getInstance().getApplicationContext();
        // The query selects rows with group_type equal to the Chef group value and feed_item_id
        // equal to the given id; both are formatted with %d. For example, id 42 gives
        // "group_type=<Chef value> AND feed_item_id=42". Of the six projected columns, only json
        // is read.
        ContentResolver cr = context.getContentResolver();
        // Set the projection we are interested in
        String[] projection = new String[]{
                "_id",
                "json",
                "feed_item_date_1_ms",
                "feed_item_date_2_ms",
                "feed_sort_text_1",
                "feed_sort_text_2",
        };

        // Build the where clause
        String where = String.format("%s=%d AND %s=%d",
                "group_type",
                FeedManager.FeedGroupType.Chef.getValue(),
                "feed_item_id",
                attractionID);

        // Query the DB
        Cursor cursor = cr.query(
                contentUri,
                projection,
                where,
                null,
                null);
        // Result from the query, maybe
        PlayerBlock result = null;
        // If the resolver returns a null cursor, moveToFirst throws inside this try. The exception
        // is logged and null is returned.
        try {
            // Should only be one, just get the first one
            if (cursor.moveToFirst()) {
                // build the object
                Gson gson = new GsonBuilder().create();
                // Only the first matching row is converted. The json column holds the serialized
                // PlayerBlock that Gson maps back into an object; a malformed string throws and is
                // caught below.
                String jsonStr = cursor.getString(cursor.getColumnIndex("json"));
                // Convert it
                result = gson.fromJson(
                        jsonStr,
                        PlayerBlock.class);
            }
        } catch (Exception ex) {
            // Query, column and parse failures all end here, leaving result null.
            Logger.logException(ex);
        } finally {
            // Closing in finally releases the cursor on the found, not-found and exception paths
            // alike.
            if (cursor != null) {
                cursor.close();
            }
        }

        // Returns null when no row matches or any step failed. onCreate then ends in its catch,
        // and onCreateView skips displayObject.
        return result;
    }
}
