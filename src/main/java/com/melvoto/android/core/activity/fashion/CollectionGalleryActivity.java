/*
 * Shows a designer's three photo galleries as thumbnail grids on one scrolling screen. onCreate
 * needs a Designer parcelable. It places gallery1 in the outer grid and galleries 2 and 3 in fully
 * expanded grids inside that grid's header, hiding the title and grid of each empty one. A
 * thumbnail tap calls startViewPagerWithImages, which opens GalleryDesignerActivity at the tapped
 * position with the gallery's type and the same Designer object.
 */
package com.melvoto.android.core.activity.fashion;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.symenix.android.base.config.Config;
import com.symenix.android.base.config.ConfigValue;
import com.symenix.android.base.customviews.ExpandableHeightGridView;
import com.symenix.android.base.sal.ImageInfo;
import com.symenix.android.base.util.IntentUri;
import com.symenix.android.base.util.Logger;
import com.melvoto.android.core.R;
import com.melvoto.android.core.activity.BaseActivity;
import com.melvoto.android.core.adapter.fashion.PhotoGridAdapter;
import com.melvoto.android.core.analytics.AnalyticsEvent;
import com.melvoto.android.core.bll.AnalyticsManager;
import com.melvoto.android.core.sal.feed.fashion.Designer;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

public class CollectionGalleryActivity extends BaseActivity {

    /**
     * Values sent under the TYPE extra key to tell GalleryDesignerActivity which of the designer's
     * galleries to page through.
     */
    public static final String GALLERY1 = "gallery1";
    public static final String GALLERY2 = "gallery2";
    public static final String GALLERY3 = "gallery3";
    public static final String TYPE = "type";

    private Designer designer;
    int mObjectID;
    TextView tvGallery1title;
    TextView tvGallery2title;
    TextView tvGallery3title;
    /**
     * Position of the last tapped thumbnail, set in startViewPagerWithImages.
     */
    int lastImagePosition;

    /**
     * Reassigned for each non-empty gallery in the order 3, 2, 1, so after onCreate it holds
     * gallery1's adapter when that gallery has photos, otherwise the last non-empty one's, or
     * null.
     */
    PhotoGridAdapter photoGridAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The parcelable branch is tried first; the URI is read only when there is no "parceldata"
        // extra.
        Intent intent = getIntent();
        if (intent.hasExtra("parceldata")) {
            try {
                intent.setExtrasClassLoader(this.getClassLoader());
                designer = intent.getParcelableExtra("parceldata");
                // A null parcelable makes getId throw; the catch logs it and mObjectID stays 0.
                mObjectID = designer.getId();
            } catch (Exception ex) {
                Logger.e("Error getting designer parcelable from the activity intent.");
            }
        } else {
            IntentUri intentUri = getIntentUri();
            if (intentUri != null && intentUri.launchedByUri()) {
                try {
                    // A URI launch yields only an id; a non-numeric last segment leaves it at 0.
                    mObjectID = Integer.valueOf(intentUri.getLastSegment());
                } catch (NumberFormatException e) {
                    // Do nothing
                }
            }
        }

        // Both an id and a Designer are required because every grid below is filled from the
        // Designer object, so a launch that supplies only a URI also ends here with the error
        // toast.
        if (mObjectID == 0 || designer == null) {
            Toast toast = Toast.makeText(this, R.string.designer_load_error, Toast.LENGTH_LONG);
            toast.show();
            finish();
            // Returning skips the layout setup, which would otherwise dereference the null
            // Designer.
            return;
        }

        setContentView(R.layout.fashion_collection_gallery);

        LayoutInflater inflater = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        //referencing grid view with header and footer from Cube , this allows to add headers and footers to a grid view
        GridViewWithHeaderAndFooter gvGallery1 = (GridViewWithHeaderAndFooter) findViewById(R.id.gvDesignerPhotos);

        //using inflater to inflate header
        View headerView = inflater.inflate(
                R.layout.activity_collections_header, null);

        //adding header to gridview present in default layout
        gvGallery1.addHeaderView(headerView);

        //using header's layout to intantiate ther gridviews
        ExpandableHeightGridView gvGallery2 = (ExpandableHeightGridView) headerView.findViewById(R.id.gvGallery2);
        //based on number of elements,this grid expands to that much size
        gvGallery2.setExpanded(true);

        ExpandableHeightGridView gvGallery3 = (ExpandableHeightGridView) headerView.findViewById(R.id.gvGallery3);
        gvGallery3.setExpanded(true);
        TextView tvGallery3title = (TextView) headerView.findViewById(R.id.tvGallery3title);
        TextView tvGallery2title = (TextView) headerView.findViewById(R.id.tvGallery2title);
        TextView tvGallery1title = (TextView) headerView.findViewById(R.id.tvGallery1title);

        ImageInfo[] galleryImages = designer.getGallery1();
        ImageInfo[] galleryImages2 = designer.getGallery2();
        ImageInfo[] galleryImages3 = designer.getGallery3();

        // Each non-empty gallery shows its title and grid with a new adapter; each empty one hides
        // both.
        if (galleryImages3 != null && galleryImages3.length > 0) {
            tvGallery3title.setVisibility(View.VISIBLE);
            gvGallery3.setVisibility(View.VISIBLE);
            photoGridAdapter = new PhotoGridAdapter(this, galleryImages3);
            gvGallery3.setAdapter(photoGridAdapter);
        } else {
            tvGallery3title.setVisibility(View.GONE);
            gvGallery3.setVisibility(View.GONE);
        }

        if (galleryImages2 != null && galleryImages2.length > 0) {
            gvGallery2.setVisibility(View.VISIBLE);
            photoGridAdapter = new PhotoGridAdapter(this, galleryImages2);
            gvGallery2.setAdapter(photoGridAdapter);
            tvGallery2title.setVisibility(View.VISIBLE);
        } else {
            tvGallery2title.setVisibility(View.GONE);
            gvGallery2.setVisibility(View.GONE);
        }
        // The header holding galleries 2 and 3 lives inside this grid, so the grid stays visible
        // even when gallery1 is empty.
        if (galleryImages != null && galleryImages.length > 0) {
            gvGallery1.setVisibility(View.VISIBLE);
            photoGridAdapter = new PhotoGridAdapter(this, galleryImages);
            gvGallery1.setAdapter(photoGridAdapter);
            tvGallery1title.setVisibility(View.VISIBLE);
        } else {
            tvGallery1title.setVisibility(View.GONE);
            // An empty adapter replaces gallery1's content instead of hiding the grid; only its
            // title is hidden.
            gvGallery1.setAdapter(new PhotoGridAdapter(this, new ImageInfo[0]));
        }

        //on item click for gvgallery3
        gvGallery3.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                startViewPagerWithImages(i, GALLERY3);
            }
        });

        //on item click for gvgallery2
        gvGallery2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                startViewPagerWithImages(i, GALLERY2);
            }
        });
        //on item click for gvgallery1
        gvGallery1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                startViewPagerWithImages(i, GALLERY1);
            }
        });
    }


    /**
     * Every menu item is reported as handled, so none reaches the base class; only home does
     * anything, closing this screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    /**
     * Starts the ViewPager class to display the images for the selected gallery from one of the three child galleries.
     * @param i                 The position of the image to display.
     * @param galleryType       The type of gallery to load the images from.
     */
    public void startViewPagerWithImages(int i, String galleryType) {
        // Sends "Position", TYPE and the Designer under "parceldata"; the viewer starts before the
        // analytics event, which is recorded only when analytics are enabled in config.
        lastImagePosition = i;
        Intent intent = new Intent(CollectionGalleryActivity.this, GalleryDesignerActivity.class);
        intent.putExtra("Position", i);
        intent.putExtra(TYPE, galleryType);
        intent.putExtra("parceldata", designer);
        startActivity(intent);
        if (Config.Instance.getConfigBoolVal(ConfigValue.AnalyticsSupported)) {
            AnalyticsManager.Instance.recordEvent(AnalyticsEvent.VIEW_GALLERY_THUMB);
        }
    }
}
