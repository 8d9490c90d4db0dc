/*
 * Builds navigation menu rows from NavMenuItem entries, inflating a new row for each call with a
 * layout chosen by the item's style. Tiled items become a row of up to two clickable cells. Other
 * styles show a title and an optional image, branding headers add a subtitle and a clickable
 * second image, and footers have their clicks cleared. Clicks go to the listener given at
 * construction, with the item as the clicked view's tag so the listener can tell which entry was
 * hit.
 */
package com.melvoto.android.core.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.symenix.android.base.helper.WidgetHelper;
import com.melvoto.android.core.R;
import com.melvoto.android.core.ui.NavMenuItem;

import java.util.List;

public class NavMenuListAdapter extends ArrayAdapter<NavMenuItem>{

	/**
	 * Attached only to tile cells and to a branding header's second image.
	 */
	View.OnClickListener mClickListener;
	
	public NavMenuListAdapter(Activity context, List<NavMenuItem> list, View.OnClickListener clickListener) {
		// Resource ID 0 is never inflated by ArrayAdapter, because getView is overridden.
		super(context, 0, list);
		mClickListener = clickListener;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is not reused. Every call inflates a fresh row, so a row built for one style
		// is never reused for an item of another style.
		return buildItemView(getItem(position));
	}
	
	private View buildItemView(NavMenuItem item) {
		
		NavMenuItem.NavMenuItemStyle itemStyle = item.getStyle();
	    View view;
	    if(itemStyle == NavMenuItem.NavMenuItemStyle.TiledItem)
	    {
	    	view = buildTileView(item.getTiles());
	    }
	    else{
			Activity context = (Activity) getContext();
		    LayoutInflater inflator = context.getLayoutInflater();
		    // Inflated with a null root. A style that getLayoutForStyle does not list yields
		    // layout 0.
		    view = inflator.inflate(getLayoutForStyle(item.getStyle()), null);
		    
		    TextView title = (TextView) view.findViewById(R.id.title);
		    WidgetHelper.setSafeText(title, item.title);
		    
		    ImageView iv = (ImageView)view.findViewById(R.id.image);
		    
		    // Not every row layout has an image, so it is filled only when the view is present.
		    if(iv != null)
		    {
		    	iv.setImageResource(WidgetHelper.getResourceIdentifierFromStr(getContext(), item.imageResId));
		    }

		    // Footer rows have click and long-click handling removed so they do not respond to
		    // presses.
		    if (item.isFooter()) {
				view.setClickable(false);
				view.setOnClickListener(null);
				view.setOnLongClickListener(null);
				view.setLongClickable(false);
			} else if (itemStyle == NavMenuItem.NavMenuItemStyle.BrandingHeader){
		    	TextView subTitle = (TextView) view.findViewById(R.id.sub_title);
			    WidgetHelper.setSafeText(subTitle, item.subtitle);
			    
			    ImageView iv2 = (ImageView)view.findViewById(R.id.image2);
			    
			    // The second image carries the item as its tag and the shared listener, so the
			    // click handler can identify the entry from the view.
			    if(iv2!=null){
				    iv2.setImageResource(WidgetHelper.getResourceIdentifierFromStr(getContext(), item.imageResId2));

					iv2.setTag(item);

					view.setClickable(true);
					iv2.setClickable(true);
					iv2.setOnClickListener(mClickListener);
			    } 
		    }

		    // Every non-tiled row is tagged with its item, footers included.
		    view.setTag(item);
		    
	    }

	    return view;
	}


	/**
	 * Fills at most two cells: no items hides both, one item hides the second, and two or more
	 * show the first two. Items past index 1 are ignored; with three tiles, for example, only
	 * items[0] and items[1] appear.
	 */
	private View buildTileView(NavMenuItem[] items) {
		Activity context = (Activity) getContext();
	    LayoutInflater inflator = context.getLayoutInflater();
	    View view = inflator.inflate(R.layout.nav_menu_tiled_item, null);

		View cell1 = view.findViewById(R.id.llContent);
		View cell2 = view.findViewById(R.id.llContent2);

		if(items==null || items.length==0){
			cell1.setVisibility(View.GONE);
			cell2.setVisibility(View.GONE);
			return view;
		}

	    TextView title = (TextView) view.findViewById(R.id.title);
	    WidgetHelper.setSafeText(title, items[0].title);

		cell1.setTag(items[0]);
		cell1.setClickable(true);
		cell1.setOnClickListener(mClickListener);
	    
	    ImageView iv = (ImageView)view.findViewById(R.id.image);
	    if(iv != null)
	    {
	    	iv.setImageResource(WidgetHelper.getResourceIdentifierFromStr(getContext(), items[0].imageResId));
	    }


		if(items.length==1){
			cell2.setVisibility(View.GONE);
			return view;
		}

		cell2.setTag(items[1]);
		cell2.setClickable(true);
		cell2.setOnClickListener(mClickListener);

		TextView title2 = (TextView) view.findViewById(R.id.title2);
		WidgetHelper.setSafeText(title2, items[1].title);

		ImageView iv2 = (ImageView)view.findViewById(R.id.image2);
		if(iv2 != null) {
			iv2.setImageResource(WidgetHelper.getResourceIdentifierFromStr(getContext(), items[1].imageResId));
		}

		return view;
	}
	
	/**
	 * Maps each style to its row layout. Any style not listed falls to the default case and
	 * returns 0.
	 */
	private int getLayoutForStyle(NavMenuItem.NavMenuItemStyle style)
	{
		int layoutResId = 0;
		switch(style)
		{
			case SimpleItem:
				layoutResId = R.layout.nav_menu_simple_item;
				break;
			case SimpleFooter:
				layoutResId = R.layout.nav_menu_simple_footer;
				break;
			case ImageButton:
				layoutResId = R.layout.nav_menu_button_item;
				break;
			case HighlightedHeader:
				layoutResId = R.layout.nav_menu_uber_header_item;
				break;
			case SimpleHeaderDivider:
				layoutResId = R.layout.nav_menu_simple_header_divider;
				break;
			case SimpleHeader:
				layoutResId = R.layout.nav_menu_simple_header_item;
				break;
			case LargeHeader:
				layoutResId = R.layout.nav_menu_large_header_item;
				break;
			case BrandingHeader:
				layoutResId = R.layout.nav_menu_branding_header;
				break;
			case TiledItem: 
				layoutResId  = R.layout.nav_menu_tiled_item;
				break;
			case SimpleItemDivider: 
				layoutResId  = R.layout.nav_menu_simple_item_divider;
				break;
			default:
				break;
		
		}
		
		return layoutResId;

	}
}
