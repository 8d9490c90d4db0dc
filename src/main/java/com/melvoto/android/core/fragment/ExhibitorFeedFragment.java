/*
 * Lists exhibitors from ExhibitorFeedManager sorted by title, parsing each row's JSON into
 * FeedBlockDataEx. onCreateView loads ExhibitorFragmentConfig once into a static field shared by
 * every instance, wires the list and starts the loader. The adapter's instantiateModel hands each
 * parsed model to an ExhibitorViewHolder, which builds the row subtitle from category and location
 * according to the config type. Tapping an exhibitor row sends a VIEW intent carrying its
 * location, but only when the config type is 1.
 */
package com.melvoto.android.core.fragment;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.symenix.android.base.config.Config;
import com.symenix.android.base.config.ConfigValue;
import com.symenix.android.base.config.ConfigLoader;
import com.symenix.android.base.util.Logger;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.melvoto.android.core.R;
import com.melvoto.android.core.app.CoreApplication;
import com.melvoto.android.core.bll.ExhibitorFeedManager;
import com.melvoto.android.core.bll.FeedManager;
import com.melvoto.android.core.config.fragment.ExhibitorFragmentConfig;
import com.melvoto.android.core.interfaces.AdDestination;
import com.melvoto.android.core.sal.feed.FeedBlockDataEx;
import com.melvoto.android.core.ui.ModelType;

public class ExhibitorFeedFragment extends ListGridFragment {

    @Override
    public ExhibitorFeedManager getFeedManager() {
        return ExhibitorFeedManager.getInstance();
    }

    @Override
    public int getLoaderId() {
        return StatsBaseFragment.LoaderID.ExhibitorFeed.getValue();
    }

    @Override
    public AdDestination getAdDestination() {
        return AdDestination.ExhibitorFeed;
    }

    @Override
    protected String getFeedSortColumns() {
        // Titles sort ascending with case ignored, so "apple" comes before "Banana".
        return "title COLLATE NOCASE ASC";
    }

    @Override
    protected int getFeedAutoRefreshInterval() {
        return Config.Instance.getConfigIntVal(ConfigValue.CuisineFeedAutoRefreshInterval);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_teamroster, container, false);

        // mConfig is the static field declared below, so the config JSON is read on the first view
        // creation and later fragments reuse it.
        if (mConfig == null) {
            mConfig = ConfigLoader.getConfigObject(getActivity(), R.raw.fragment_exhibitor_config, ExhibitorFragmentConfig.class);
        }

        mListView = (ListView) v.findViewById(R.id.teamRoster);
        mListView.setAdapter(mAdapter);
        mListView.setOnScrollListener(this);
        mListView.setOnItemClickListener(this);

        getActivity().getSupportLoaderManager().initLoader(getLoaderId(), null, this);
        return v;
    }

    @Override
    protected int getEdgeScrollThreshold() {
        return -1;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The cast assumes the row's tag is an ExhibitorViewHolder, as getViewHolder creates; a
        // tag of another type throws ClassCastException.
        ExhibitorViewHolder tagHolder = (ExhibitorViewHolder) view.getTag();
        if (tagHolder.getModelType() == ModelType.Exhibitor) {
            onExhibitorClicked(tagHolder);
        } else {
            super.onItemClick(parent, view, position, id);
        }
    }


    @Override
    protected CursorAdapter getListAdapter() {
        return new ExhibitorJsonCursorAdapter(getActivity(), null, 0);
    }

    @Override
    protected FeedBlockDataEx createModelFromJson(ModelType modelType, FeedManager.FeedGroupType groupType, String jsonString) throws JsonSyntaxException {

        Gson gson = new Gson();
        return gson.fromJson(jsonString, FeedBlockDataEx.class);

    }

    /**
     * Static, so one config is shared by all instances and outlives any single fragment in the
     * process.
     */
    private static ExhibitorFragmentConfig mConfig;

    private void onExhibitorClicked(ExhibitorViewHolder viewHolder) {
        // Only perform an action if the config is set
        if (mConfig != null && mConfig.getType() == 1) {

            if (viewHolder.getExhibitor() != null) {
                String location = viewHolder.getExhibitor().getLocation();

                // An empty or null location does nothing and shows no message.
                if (!TextUtils.isEmpty(location)) {
                    try {

                        Intent it = new Intent(Intent.ACTION_VIEW);
                        // The URI is the app scheme followed by "://browser", with the location
                        // passed as WEBLINK. TITLE is added only while attached, since getString
                        // needs the fragment's resources.
                        it.setData(Uri.parse(String.format("%s://browser", CoreApplication.getInstance().getAppScheme())));
                        it.putExtra("WEBLINK", location);
                        if (isAdded())
                            it.putExtra("TITLE", getString(R.string.Exhibitor));
                        startActivity(it);
                    } catch (Exception e) {
                        // Any failure, such as no activity handling the URI, is logged; the toast
                        // appears only while the fragment is attached.
                        if (isAdded()) {
                            Toast.makeText(getActivity(), R.string.exhibitor_launch_error, Toast.LENGTH_SHORT).show();
                        }
                        Logger.logException(e);
                    }
                }
            }

        }
    }

    /**
     * Adapter to bind the exhibitor block ui elements onto the passed in view
     */
    protected class ExhibitorJsonCursorAdapter extends JsonCursorAdapter {
        public ExhibitorJsonCursorAdapter(Context context, Cursor c, int flags) {
            super(context, c, flags);
        }


        @Override
        public void bindView(View view, Context ctx, Cursor cursor) {
            super.bindView(view, ctx, cursor);
        }


        @Override
        protected ViewHolder getViewHolder(View row) {
            // Reuses the row's tag as an ExhibitorViewHolder when present and makes a new one
            // otherwise, so holders from here are always ExhibitorViewHolder.
            Object tag = row.getTag();
            boolean tagExists = tag != null;
            ViewHolder viewHolder = (tagExists) ? (ExhibitorViewHolder) tag : new ExhibitorViewHolder();
            return viewHolder;

        }


        @Override
        protected int getLayoutForModel(ModelType modelType, Cursor cursor) {
            return (modelType == ModelType.Exhibitor) ? R.layout.feed_exhibitor_block
                    : super.getLayoutForModel(modelType, cursor);

        }


        @Override
        protected FeedBlockDataEx instantiateModel(Cursor cursor, ViewHolder holder, String jsonString) {
            FeedBlockDataEx model = null;
            // Wapper just in case bad the exhibitor json is... well... bad
            try {
                // Any exception from parsing, the holder cast or setExhibitor is logged and
                // becomes a null model instead of propagating.
                model = (FeedBlockDataEx) super.instantiateModel(cursor, holder, jsonString);


                ExhibitorViewHolder extendedViewHolder = (ExhibitorViewHolder) holder;
                extendedViewHolder.setExhibitor(model);
            } catch (Exception e) {
                Logger.e("Unknown Exception while de-serializing Exhibitor json.");
                Logger.logException(e);
                model = null;
            }
            return model;
        }


        @Override
        protected void bindImageViews(View view, ViewHolder holder) {
            // Exhibitor rows register one image view, mainImage, which is null if the layout lacks
            // that id.
            holder.setImageViews(
                    new ImageView[]{
                            (ImageView) view.findViewById(R.id.mainImage)
                    }
            );
        }

        @Override
        protected boolean bindModelDefinitionSpecificFields(View view, ViewHolder holder, boolean isEvenRow, int position) {
            boolean processed = false;
            if (holder != null && holder.modelType == ModelType.Exhibitor) {
                // Exhibitor rows count as processed only when bindModelImage succeeds and never
                // fall back to the inherited binding.
                if (bindModelImage(holder))
                    processed = true;
            } else {
                processed = super.bindModelDefinitionSpecificFields(view, holder, isEvenRow, position);
            }
            return processed;
        }

    }

    /**
     * ViewHolder for an Exhibitor Item
     */
    protected class ExhibitorViewHolder extends ViewHolder {

        /**
         * Kept so onExhibitorClicked can read the location.
         */
        protected FeedBlockDataEx mExhibitor;

        protected ExhibitorViewHolder() {
            super();
        }


        public void setExhibitor(FeedBlockDataEx exhibitor) {

            // The subtitle is written only while the holder has a model, and then exhibitor must
            // be non-null; the exhibitor is stored either way.
            if (model != null) {
                // Config type 1, the same value that enables clicks, shows only the location.
                if (mConfig != null && mConfig.getType() == 1) {
                    model.subtitle = exhibitor.getLocation();
                } else {

                    // A newline is added only when both parts are non-empty: "Food" and "Hall B"
                    // give "Food\nHall B", "Food" alone gives "Food", and two empty values give an
                    // empty subtitle.
                    model.subtitle = String.format("%s%s%s",
                            TextUtils.isEmpty(exhibitor.getCategory()) ? "" : exhibitor.getCategory(),
                            (TextUtils.isEmpty(exhibitor.getCategory()) || TextUtils.isEmpty(exhibitor.getLocation())) ? "" : "\n",
                            TextUtils.isEmpty(exhibitor.getLocation()) ? "" : exhibitor.getLocation());
                }
            }
            mExhibitor = exhibitor;
        }

        public FeedBlockDataEx getExhibitor() {
            return mExhibitor;
        }
    }
}
