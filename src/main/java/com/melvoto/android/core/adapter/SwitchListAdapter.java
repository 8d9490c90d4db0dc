/*
 * Shows SwitchItem entries as rows of title text plus a switch, reusing row views through a cached
 * holder. Each switch is tagged with its item and wired to the one listener the chosen constructor
 * set; the other listener stays null.
 */
package com.melvoto.android.core.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.melvoto.android.core.R;
import com.melvoto.android.core.ui.SwitchItem;

import java.util.List;

public class SwitchListAdapter extends BaseAdapter {
	private final Activity context;
	private final List<SwitchItem> list;
	private final CompoundButton.OnCheckedChangeListener checkedListener;
	private final View.OnClickListener clickListener;
	
	public SwitchListAdapter(Activity context, List<SwitchItem> list, 
			CompoundButton.OnCheckedChangeListener checkedListener){
		this.context = context;
		this.list = list;
		this.checkedListener = checkedListener;
		this.clickListener = null;
	}
	
	public SwitchListAdapter(Activity context, List<SwitchItem> list, 
			View.OnClickListener clickListener){
		this.context = context;
		this.list = list;
		this.checkedListener = null;
		this.clickListener = clickListener;
	}

	@Override
	public int getCount() {
		// A null list yields zero rows rather than an exception.
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		// getItem and getItemId carry no data; listeners get the item from the switch's tag
		// instead.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	private class ViewHolder{
		protected TextView text;
		protected CompoundButton sw;
	}


	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	View view = null;
		    
		    ViewHolder viewHolder;
		    // A new row caches its child views in a holder stored as its tag, and a recycled row
		    // reads the same holder back.
		    if (convertView == null) {
		        LayoutInflater inflator = context.getLayoutInflater();
		        view = inflator.inflate(R.layout.switch_text_list_item, null);
		        viewHolder = new ViewHolder();
		        viewHolder.text = (TextView) view.findViewById(R.id.txtTitle);
		        viewHolder.sw = (CompoundButton) view.findViewById(R.id.swSetting);
		        
		        view.setTag(viewHolder);
		    } else {
		        view = convertView;
		        viewHolder = (ViewHolder) view.getTag();
		    }

		    SwitchItem item = list.get(position);
		    
		    // Listeners are cleared before setChecked, so binding a recycled switch to a new state
		    // does not fire the checked listener.
		    viewHolder.sw.setOnClickListener(null);
		    viewHolder.sw.setOnCheckedChangeListener(null);
		    viewHolder.text.setText(item.text);
		    // State 1 is checked, -1 is disabled and unchecked, and any other value, such as 0, is
		    // enabled and unchecked.
		    viewHolder.sw.setChecked(item.state == 1);
		    viewHolder.sw.setTag(item);
		    viewHolder.sw.setEnabled(item.state != -1);
		    viewHolder.sw.setOnClickListener(clickListener);
		    viewHolder.sw.setOnCheckedChangeListener(checkedListener);

		    return view;
	    }
}
