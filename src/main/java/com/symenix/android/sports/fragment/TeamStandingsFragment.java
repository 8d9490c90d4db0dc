/*
 * Shows a team standings table, either as an adapter-backed ListView that can regroup by division
 * or conference, or as rows built straight into LinearLayouts, depending on the configured style
 * and which containers the inflated layout holds. TeamInfo handed to updateUI is cached in
 * teamInfo. Once the fragment has been made visible, a posted runnable pushes its standings into
 * StandingsAdapter and rebuilds the static and dynamic layouts. The adapter flattens the standings
 * into DataHolder rows (group title, column header, team) that getView binds by row type. The
 * toggle buttons call changeMode to regroup.
 */
package com.symenix.android.sports.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.android.volley.toolbox.NetworkImageView;
import com.symenix.android.base.config.Config;
import com.symenix.android.base.config.ConfigValue;
import com.symenix.android.base.config.ConfigLoader;
import com.symenix.android.base.helper.WidgetHelper;
import com.symenix.android.base.util.Logger;
import com.symenix.android.sports.R;
import com.melvoto.android.core.bll.ImageManager;
import com.melvoto.android.core.bll.StatsManager;
import com.melvoto.android.core.config.fragment.sports.TeamStandingsFragmentConfig;
import com.melvoto.android.core.fragment.StatsBaseFragment;
import com.melvoto.android.core.sal.stats.Standing;
import com.melvoto.android.core.sal.stats.StatsRequestType;
import com.melvoto.android.core.sal.stats.TeamInfo;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TeamStandingsFragment extends StatsBaseFragment<TeamInfo> {
	private StandingsAdapter mAdapter;
	private ToggleButton mBtnConf, mBtnDiv;
	private final String mLogTag = "TEAM_STANDINGS_FRAGMENT";
	/**
	 * Static, so every instance shares the config read from the raw resource and it is loaded
	 * once; if loading yields null, the next onCreate tries again.
	 */
	private static TeamStandingsFragmentConfig mConfig = null;
	/**
	 * Null unless the inflated layout contains the matching container; executeHandler skips any
	 * layout left null.
	 */
	LinearLayout mStaticLayout = null;
	LinearLayout mDynamicLayout = null;
	/**
	 * Set to true by setUserVisibleHint and never set back to false, so after the first visible
	 * hint every updateUI refreshes at once.
	 */
	private boolean isVisibleToUser = false;
	/**
	 * A no-argument Handler is bound to the looper of the thread that constructs the fragment;
	 * every refresh is posted through it.
	 */
	private Handler handler = new Handler();
	/**
	 * Latest data from updateUI, kept so setUserVisibleHint can render data that arrived while the
	 * fragment was hidden.
	 */
	private TeamInfo teamInfo;

    public TeamStandingsFragment(){}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (mConfig == null)
			mConfig = ConfigLoader.getConfigObject(getActivity(), R.raw.fragment_team_standings_config, TeamStandingsFragmentConfig.class);
		super.onCreate(savedInstanceState);
		// Built with no data, so datalist stays null and getCount returns 0 until dataChanged
		// receives a non-null list.
		mAdapter = new StandingsAdapter(getActivity(), null);
		setHasOptionsMenu(true);
	}

    @Override
    protected void updateUI(TeamInfo ti) {
    	teamInfo = ti;
        if(isVisibleToUser){
        	executeHandler();
        }
    }
    /**
     * Posts the refresh rather than running it inline, so it runs on the handler's thread after
     * the current call returns. The adapter is updated first: with client sorting on, dataChanged
     * sorts teamInfo.standings in place, so the layouts built afterwards use the same order. A
     * null teamInfo passes null to the adapter, which leaves its rows as they were.
     */
    private void executeHandler(){
        handler.post(new Runnable(){
            public void run() {
   			        			if(teamInfo!=null)
        					mAdapter.dataChanged(teamInfo.standings);
        				else
        					mAdapter.dataChanged(null);
        			        			if(teamInfo!=null)
        			   		    		{
        			   		    		// The static layout gets rows with only seed and logo
        			   		    		// filled; the dynamic layout gets scrollable rows with
        			   		    		// every column filled.
        			   		    		if(mStaticLayout!=null) buildStaticViews(mStaticLayout, teamInfo.standings,false);
        			   		    		if(mDynamicLayout!=null) buildStaticViews(mDynamicLayout, teamInfo.standings,true);
        			   		    		}
            }
        });
    }
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
      // Only a true hint is recorded, and a false hint changes nothing here. If no data has
      // arrived yet, the runnable just passes null to the adapter.
      if (isVisibleToUser) {
      this.isVisibleToUser=isVisibleToUser;
      executeHandler();
      }
      }
	    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
    	// Defaults to 1, the plain list layout, when the config did not load; any other style
    	// value selects the dynamic layout.
    	int styleType = 1;
		if (mConfig != null)
			styleType = mConfig.getStyleType();
		View view = inflater.inflate(styleType == 1 ? R.layout.fragment_teamstandings : R.layout.fragment_teamstandings_dynamic, container, false);

	    // Each button is looked up on its own and is null in a layout that lacks it.
	    mBtnConf = (ToggleButton) view.findViewById(R.id.btnConf);
		mBtnDiv = (ToggleButton) view.findViewById(R.id.btnDiv);
		// The ListView is optional; whenever it is present, it is backed by the adapter created in
		// onCreate.
		ListView lv = (ListView) view.findViewById(R.id.teamStandings);
		if (lv != null)
			lv.setAdapter(mAdapter);

		initLoader(LoaderID.TeamStandings.getValue(),
				StatsRequestType.TeamInfo);

		// A ToggleButton flips its own state on click, and this handler flips the other one, or
		// flips the tapped one back when its mode is already active. Two
		// buttons that start in opposite states therefore stay opposite.
		if (mBtnConf != null) {
			mBtnConf.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					if (mAdapter.mMode == StandingsMode.Conference) {
						mBtnConf.toggle();
						return;
					}
					mAdapter.changeMode(StandingsMode.Conference);
					mBtnDiv.toggle();
				}
			});
		}

		if (mBtnDiv != null) {
			mBtnDiv.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					if (mAdapter.mMode == StandingsMode.Division) {
						mBtnDiv.toggle();
						return;
					}
					mAdapter.changeMode(StandingsMode.Division);
					mBtnConf.toggle();
				}
			});
		}
		mStaticLayout = (LinearLayout) view.findViewById(R.id.staticLayout);
		mDynamicLayout = (LinearLayout) view.findViewById(R.id.dynamicLayout);

		return view;
	}

	/**
	 * The division seed (dseed) is used only for the NBA and ALPB sources in division mode; every
	 * other case, including conference mode, uses seed. A null standing yields 0. The result feeds
	 * both the comparator and the displayed seed column.
	 */
	private double getSeeding(Standing stat, StandingsMode mode) {
		if (stat == null)
			return 0;
		if ((mStatsSrc == StatsSource.NBA || mStatsSrc == StatsSource.ALPB) && mode == StandingsMode.Division)
			return stat.dseed;
		else
			return stat.seed;
	}

	/**
	 * Returns the count unchanged; callers print an empty cell when it is -1.
	 */
	private int getGP(Standing stat) {
		return stat.games;
	}

	// ========== Data Management Logic ==========
	private class DataHolder {
		/**
		 * One flattened row: rowType picks the layout and the binding, data is the team's standing
		 * (null on title and header rows), and rowData holds the group name.
		 */
		RowType rowType;
		Standing data;
		String rowData;
	}
	/**
	 * Child views are cached in a row view's tag so recycled rows skip findViewById. val2 holds
	 * the group name on title rows and the team name or abbreviation on team rows.
	 */
	private class ViewHolder {
		TextView val1, val2, val3, val4;
		NetworkImageView teamLogo;
	}
	/**
	 * The ordinals double as adapter view types, so adding a constant also raises
	 * getViewTypeCount.
	 */
	enum RowType {
		GroupDisplayName, ListHeaderItem, ListNormalItem, ListSpecialItem
	}

	enum StandingsMode {
		Division, Conference
	}
	/**
	 * Keeps the raw standings in mStandingList and the flattened rows in datalist. The
	 * constructor, dataChanged and changeMode each rebuild datalist through displayStandings,
	 * which then notifies the list.
	 */
	public class StandingsAdapter extends BaseAdapter {
		private List<DataHolder> datalist;
		private List<Standing> mStandingList;
		private StandingsMode mMode = StandingsMode.Division;
		private Context ctx;

		public StandingsAdapter(Context context, List<Standing> data) {
			this.mStandingList = data;
			this.ctx = context;
			displayStandings(mMode);
		}

		public void dataChanged(List<Standing> data) {
			this.mStandingList = data;
			displayStandings(mMode);
		}

		public void changeMode(StandingsMode newMode) {
			// Choosing the current mode again skips the rebuild and the notify.
			if (mMode == newMode)
				return;
			mMode = newMode;
			displayStandings(mMode);
		}

		private void displayStandings(StandingsMode mode) {
			setupData(mode);
			notifyDataSetChanged();
		}

		/**
		 * With a null list nothing is rebuilt, so datalist keeps whatever it last held. The sort
		 * works in place on the list the caller passed, which from executeHandler is
		 * teamInfo.standings itself.
		 */
		private void setupData(StandingsMode mode) {
			if (this.mStandingList != null) {
				// config flag: sort the standings on the client
				if (Config.Instance.getConfigBoolVal(ConfigValue.TeamStandingsClientSort)) {
					Logger.d(mLogTag, "Sorting the standings list...");
					Collections.sort(this.mStandingList, getComparator(mode));
				} else {
					Logger.d(mLogTag, "Retaining the server's sort order for the standings list");
				}
				datalist = processData(this.mStandingList);
			}
		}

		/**
		 * Orders by group name, ignoring case, then by seed within a group. Each seed is cast to
		 * int before the subtraction. For seeds 3.0 and 1.0 this gives 3 - 1 = 2, so the 1 seed
		 * sorts first. Seeds 2.5 and 2.0 both become 2 and compare equal.
		 */
		private Comparator<Standing> getComparator(final StandingsMode mode) {
			Comparator<Standing> comparator = new Comparator<Standing>() {
				public int compare(Standing std1, Standing std2) {
					int nameOrder = 0;
					if (mode == StandingsMode.Division)
						nameOrder = std1.divName.compareToIgnoreCase(std2.divName);
					else
						nameOrder = std1.confName.compareToIgnoreCase(std2.confName);
					
										if (nameOrder == 0){
						return (int) getSeeding(std1, mode) - (int) getSeeding(std2, mode);
					}
					else {
						return nameOrder;
					}
				}
			};

			return comparator;
		}

		/**
		 * Emits a title row and a header row whenever a team's group name differs from the
		 * previous team's, then one row per team; the team matching StatsManager's team id gets
		 * ListSpecialItem. Grouping reads the mMode field. Example: East A, East B, West C gives
		 * title East, header East, A, B, title West, header West, C, which is seven rows. Because
		 * groupName starts as "", leading teams with a null or empty group get no title or header,
		 * and a group split by another group gets a second title.
		 */
		private List<DataHolder> processData(List<Standing> data) {
			List<DataHolder> ret = new ArrayList<DataHolder>();
			String groupName = "";
			String myTeamId = StatsManager.Instance.getTeamid();
			if(data!=null){
			for (Standing sd : data) {
				
								String currGroupName = mMode == StandingsMode.Division ? sd.divName : sd.confName;
				if (currGroupName == null)
					currGroupName = "";
				if (groupName.compareToIgnoreCase(currGroupName) != 0) {
					groupName = currGroupName;
					DataHolder sTitle = new DataHolder();
					sTitle.rowData = currGroupName;
					sTitle.rowType = RowType.GroupDisplayName;
					ret.add(sTitle);

					DataHolder sHead = new DataHolder();
					sHead.rowData = currGroupName;
					sHead.rowType = RowType.ListHeaderItem;
					ret.add(sHead);
				}

								DataHolder rData = new DataHolder();
				rData.data = sd;
				rData.rowData = currGroupName;
				rData.rowType = sd.teamId.equals(myTeamId) ? RowType.ListSpecialItem : RowType.ListNormalItem;
				ret.add(rData);
			}
			}
			return ret;
		}

		// ========== Adapter Override Methods ==========
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates only when no recycled view is given; reuse works because getItemViewType
			// makes the list return only views of the same row type.
			DataHolder dh = datalist.get(position);
			View v = convertView;

			if (v == null) {
				LayoutInflater inflater = (LayoutInflater) ctx
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(getLayout(dh.rowType), null);
			}
			// Recycled views carry their ViewHolder in the tag, so the findViewById calls below
			// run only for freshly inflated views.
			ViewHolder vh = (ViewHolder) v.getTag();

			if (vh == null) vh = new ViewHolder();
			// Title rows show the group name; header rows match neither branch and are shown
			// exactly as inflated.
			if (dh.rowType == RowType.GroupDisplayName) {
				if (convertView == null)
					vh.val2 = (TextView) v.findViewById(R.id.divisionName);
				WidgetHelper.setSafeText(vh.val2, dh.rowData);
            } 
            else if (dh.rowType == RowType.ListNormalItem || dh.rowType == RowType.ListSpecialItem) {
                Standing stat = dh.data;
                if (stat != null && v != null) {
					if (convertView == null) {
						vh.val1 = (TextView) v.findViewById(R.id.columnValue1);
						vh.val2 = (TextView) v.findViewById(R.id.columnValue2);
						vh.val3 = (TextView) v.findViewById(R.id.columnValue3);
						vh.val4 = (TextView) v.findViewById(R.id.columnValue4);
						vh.teamLogo = (NetworkImageView) v.findViewById(R.id.teamLogo);
					}

					if (vh.teamLogo != null) {
						ImageManager.Instance.setNetworkViewImage(stat.teamLogo,vh.teamLogo);
					}
					if (vh.val1 != null) {
						// The "##" pattern prints the seed as a whole number with no fraction
						// digits, rounding half-even, so 4.0 prints as "4".
						DecimalFormat df = new DecimalFormat("##"); 	    		
						vh.val1.setText(df.format(getSeeding(stat, mMode)));
					}

					// ECHL rows show the team abbreviation and every other source shows the full
					// name; a null value prints as empty.
					if (mStatsSrc == StatsSource.ECHL)
						WidgetHelper.setSafeText(vh.val2, stat.teamAbbr == null ? "" : stat.teamAbbr);
					else
						WidgetHelper.setSafeText(vh.val2, stat.teamName == null ? "" : stat.teamName);
					WidgetHelper.setSafeText(vh.val4, stat.confRank);

                    int gp = getGP(stat);
                    WidgetHelper.setSafeText(vh.val3, gp == -1 ? "" : String.valueOf(gp));
                }
            }
            
            // The holder is stored on every pass so that a newly inflated view carries it when it
            // is recycled.
            v.setTag(vh);
            
            return v;            
        }
   
        @Override
        public int getCount() {
        	return datalist == null ? 0 : datalist.size();
        }

	    @Override
	    public Object getItem(int position) {
		    return (datalist != null && position >= 0 && position < datalist.size()) ? datalist.get(position) : null;
	    }
        
        @Override
        public long getItemId(int position) {
        	return (datalist != null && position >= 0 && position < datalist.size()) ? (long) position : 0;
        }
        
        @Override
        public int getViewTypeCount() {
        	// This must stay above the largest value getItemViewType returns, which is the highest
        	// RowType ordinal.
        	return RowType.values().length;
        }

        @Override
        public int getItemViewType(int position) {
        	if (datalist != null) {
        		DataHolder dh = datalist.get(position);
        		if (dh != null) {
        			return dh.rowType.ordinal();
        		}
        	}
        	return 0;
        }

        @Override
        public boolean isEnabled(int position) {
            // No row can be selected or clicked.
            return false;
        }

        /**
         * GroupDisplayName takes the default branch and gets the title layout.
         */
        private int getLayout(RowType rowType) {
        	int layoutId;
        	switch(rowType) {
        	case ListHeaderItem:
        		layoutId = R.layout.row_standings_head;
        		break;
        	case ListNormalItem:
        		layoutId = R.layout.row_standings_item;
        		break;
        	case ListSpecialItem:
        		layoutId = R.layout.row_standings_item_a;
        		break;
        	default:
        		layoutId = R.layout.row_standings_title;
        		break;
        	}
        	return layoutId;
        }
	}

        // Fills the layout with a header row per division and a row per team
        private void buildStaticViews(LinearLayout rootLayout, List<Standing> standings, boolean scrollable){
        	// Fixed to Division, so these layouts ignore the Conference toggle. No sorting happens
        	// here; rows follow the list as it stands. Unlike the adapter, no separate title row
        	// is added, because the header row already carries the group name.
        	StandingsMode mode = StandingsMode.Division;
        	String myTeamId = StatsManager.Instance.getTeamid();
        	String groupName = "";
        	// Clears the earlier rows so each refresh rebuilds from scratch instead of appending.
        	rootLayout.removeAllViews();
        	for (Standing standing : standings) {
        		String currGroupName = mode == StandingsMode.Division ? standing.divName : standing.confName;
        		if (currGroupName == null)
        			currGroupName = "";
        		if (groupName.compareToIgnoreCase(currGroupName) != 0) {
        			groupName = currGroupName;
        			rootLayout.addView(scrollable ? buildScrollableView(mode, RowType.ListHeaderItem, standing)
        					: buildStaticView(mode, RowType.ListHeaderItem, standing));
        		}
        		// Uses the same rule as the adapter: the row for StatsManager's team id gets the
        		// special layout.
        		RowType rowType = standing.teamId.equals(myTeamId) ? RowType.ListSpecialItem : RowType.ListNormalItem;
        		rootLayout.addView(scrollable ? buildScrollableView(mode, rowType, standing)
        				: buildStaticView(mode, rowType, standing));
        	}
        }
        private View buildDynamicViews(Context context, List<String> values){
        	LinearLayout ll = new LinearLayout(context);
    		ll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,  
    		ViewGroup.LayoutParams.WRAP_CONTENT));
    		int i=0;
    		for (String val : values)
            {
            	TextView tv = new TextView(context);
   				tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 
   						ViewGroup.LayoutParams.WRAP_CONTENT));
   				if(i++!=0)
   				{
   					tv.setText(val); 
   					tv.setTextSize(14); 
   					tv.setGravity(Gravity.CENTER_VERTICAL);
   				}
   				ll.addView(tv); 
            }
			return ll;
        }
        /**
         * Fills only the seed column and the logo on team rows, and returns header rows as
         * inflated. Seeds always follow division rules whatever mode is passed.
         */
        private View buildStaticView(StandingsMode mode, RowType rowType, Standing stat){
        	LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(   Context.LAYOUT_INFLATER_SERVICE);
        	View v = inflater.inflate(getLayout(rowType,false),null);
            if (stat != null && v != null && (rowType == RowType.ListNormalItem || rowType == RowType.ListSpecialItem)) {
            	TextView val1 = (TextView) v.findViewById(R.id.columnValue1);
            	NetworkImageView teamLogo = (NetworkImageView) v.findViewById(R.id.teamLogo);
				if (teamLogo != null) {
					ImageManager.Instance.setNetworkViewImage(stat.teamLogo,teamLogo);
				}
				if (val1 != null) {
					DecimalFormat df = new DecimalFormat("##"); 	    		
					val1.setText(df.format(getSeeding(stat, StandingsMode.Division)));
        	    }
            }
            return v;
        }
        /**
         * Header rows get column titles from setListItemHeaders; every other row type gets data
         * from setListItemData.
         */
        private View buildScrollableView(StandingsMode mode, RowType rowType, Standing stat){
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(   Context.LAYOUT_INFLATER_SERVICE);
    	View v = inflater.inflate(getLayout(rowType,true),null);
        if (stat != null && v != null) {
        	if (rowType == RowType.ListHeaderItem)
            	setListItemHeaders(v, mode, stat);                		
            else
	            setListItemData(v, mode, stat);
        }
        return v;
    }
    /**
     * Uses the same mapping as the adapter's getLayout but picks the scrollable variant when
     * asked; the default title layout has no scrollable form.
     */
    private int getLayout(RowType rowType, boolean isScrollable) {
       	int layoutId;
    	switch(rowType) {
    	case ListHeaderItem:
    		layoutId = isScrollable?R.layout.row_standings_head_scrollable:R.layout.row_standings_head;
    		break;
    	case ListNormalItem:
    		layoutId = isScrollable?R.layout.row_standings_item_scrollable:R.layout.row_standings_item;
    		break;
    	case ListSpecialItem:
    		layoutId = isScrollable?R.layout.row_standings_item_a_scrollable:R.layout.row_standings_item_a;
    		break;
    	default:
    		layoutId = R.layout.row_standings_title;
    		break;
    	}
    	return layoutId;
    }        
    /**
     * The first cell shows the group name for the mode. The other six titles depend on
     * isBaseballApp: either wins, losses, percentage, games behind, streak and last ten, or games
     * played, wins, losses, overtime losses, shootout losses and points.
     */
    private void setListItemHeaders(View v, StandingsMode mode, Standing stat) {
        TextView val1 = (TextView) v.findViewById(R.id.tvColumnHeader1);
        TextView val2 = (TextView) v.findViewById(R.id.tvColumnHeader2);
        TextView val3 = (TextView) v.findViewById(R.id.tvColumnHeader3);
        TextView val4 = (TextView) v.findViewById(R.id.tvColumnHeader4);
        TextView val5 = (TextView) v.findViewById(R.id.tvColumnHeader5);
        TextView val6 = (TextView) v.findViewById(R.id.tvColumnHeader6);
        TextView val7 = (TextView) v.findViewById(R.id.tvColumnHeader7);
        String currGroupName = mode == StandingsMode.Division ? stat.divName : stat.confName;
        if (currGroupName == null)
            currGroupName = "";
        
		WidgetHelper.setSafeText(val1, currGroupName);
				
		if (isBaseballApp()) {
    		WidgetHelper.setSafeText(val2, getResources().getString(R.string.team_standings_wins));
			WidgetHelper.setSafeText(val3, getResources().getString(R.string.team_standings_losses));
			WidgetHelper.setSafeText(val4, getResources().getString(R.string.team_standings_percent));
    		WidgetHelper.setSafeText(val5, getResources().getString(R.string.team_standings_games_behind));
			WidgetHelper.setSafeText(val6, getResources().getString(R.string.team_standings_streak));
			WidgetHelper.setSafeText(val7, getResources().getString(R.string.team_standings_last_10));
		} else {
			WidgetHelper.setSafeText(val2, getResources().getString(R.string.team_standings_games_played));
			WidgetHelper.setSafeText(val3, getResources().getString(R.string.team_standings_wins));                
			WidgetHelper.setSafeText(val4, getResources().getString(R.string.team_standings_losses));                
			WidgetHelper.setSafeText(val5, getResources().getString(R.string.team_standings_overtime_losses));
			WidgetHelper.setSafeText(val6, getResources().getString(R.string.team_standings_shootout_losses));
			WidgetHelper.setSafeText(val7, getResources().getString(R.string.team_standings_points));                
		}
    }
    /**
     * Fills the seven cells in the same order as setListItemHeaders, so each value sits under its
     * title. Counts of -1 print as an empty cell; the baseball string fields and games behind are
     * printed as given.
     */
    private void setListItemData(View v, StandingsMode mode, Standing stat) {
        TextView val1 = (TextView) v.findViewById(R.id.columnValue1);
        TextView val2 = (TextView) v.findViewById(R.id.columnValue2);
        TextView val3 = (TextView) v.findViewById(R.id.columnValue3);
        TextView val4 = (TextView) v.findViewById(R.id.columnValue4);
        TextView val5 = (TextView) v.findViewById(R.id.columnValue5);
        TextView val6 = (TextView) v.findViewById(R.id.columnValue6);
        TextView val7 = (TextView) v.findViewById(R.id.columnValue7);

		WidgetHelper.setSafeText(val1, stat.teamName == null ? "" : stat.teamName);
				
		if (isBaseballApp()) {
			WidgetHelper.setSafeText(val2, stat.won == -1 ? "" : String.valueOf(stat.won));
			WidgetHelper.setSafeText(val3, stat.lost == -1 ? "" : String.valueOf(stat.lost));                
			WidgetHelper.setSafeText(val4, stat.per);                
			WidgetHelper.setSafeText(val5, String.valueOf(stat.dgb));
			WidgetHelper.setSafeText(val6, stat.streak);
			WidgetHelper.setSafeText(val7, stat.L10);
		} else {
            int gp = getGP(stat);
            WidgetHelper.setSafeText(val2, gp == -1 ? "" : String.valueOf(gp));
			WidgetHelper.setSafeText(val3, stat.won == -1 ? "" : String.valueOf(stat.won));
			WidgetHelper.setSafeText(val4, stat.lost == -1 ? "" : String.valueOf(stat.lost));                
			WidgetHelper.setSafeText(val5, stat.otlosses == -1 ? "" : String.valueOf(stat.otlosses));
			WidgetHelper.setSafeText(val6, stat.solosses == -1 ? "" : String.valueOf(stat.solosses));
			WidgetHelper.setSafeText(val7, stat.points == -1 ? "" :String.valueOf(stat.points));	       		
		}
		
    }

}
