/*
 * Configures the schedule feed list fragment on top of BaseConfig's version and type. Top-level
 * flags switch the add-to-planner icon, circular images, detail-image thumbnails and date filters
 * built from local database events. displayCategories lists ScheduleCategory entries, each with
 * feed group types, a database field and value, two sort field/order pairs, a search flag, four
 * action text/state pairs and an optional ScheduleFilter. A ScheduleFilter holds FilterValue
 * choices, and each FilterValue may carry SubFilterValue entries bounded by value1 and value2.
 */
package com.melvoto.android.core.config.fragment;

import com.melvoto.android.core.config.BaseConfig;

public class ScheduleFeedListFragmentConfig extends BaseConfig {
    private int feedGroupTypes[] = null;
    /**
     * Every flag here starts false, so each getter reports false until a value is filled in;
     * several getters use other names, e.g. convertImageToCircular reads displayCircularImages.
     */
    private boolean useAddToPlannerIcon = false;
    private boolean timeMandatoryForAddToPlanner = false;
    private boolean displayCircularImages = false;
    private boolean useDetailImageForThumbnail = false;
    private boolean useEventDataFromLocalDBForDateFilters = false;
    private ScheduleFilter commonFilter = null;
    private String commonSortOrder1 = null;
    private ScheduleCategory displayCategories[] = null;

    public ScheduleFeedListFragmentConfig() {
        super();
    }

    public boolean useAddToPlannerIcon() {
        return useAddToPlannerIcon;
    }

    public boolean isTimeMandatoryForAddToPlanner() {
        return timeMandatoryForAddToPlanner;
    }

    public boolean convertImageToCircular() {
        return displayCircularImages;
    }

    public boolean detailImageUsedForThumbnail() {
        return useDetailImageForThumbnail;
    }

    public boolean shouldCreateDateFiltersDynamically() {
        return useEventDataFromLocalDBForDateFilters;
    }

    /**
     * Returns the raw ints unconverted, unlike EventFeedConfig, and gives the array itself,
     * possibly null.
     */
    public int[]getFeedGroupTypes() {
        return feedGroupTypes;
    }

    public ScheduleCategory[]getDisplayCategories() {
        return displayCategories;
    }

    /**
     * Returns null instead of throwing when the array is null or too short. Example: with three
     * categories, index 2 gives the last one and index 3 gives null; callers must not pass a
     * negative index.
     */
    public ScheduleCategory getDisplayCategory(int index) { return displayCategories != null && displayCategories.length > index 
                                                ? displayCategories[index] : null;}
    /**
     * One title per category in order; null or empty categories give null, not an empty array.
     */
    public String[] getDisplayCategoryTitles() {
        String[] result = null;

        if (displayCategories != null && displayCategories.length != 0) {
            result = new String[displayCategories.length];
            for (int i = 0; i < displayCategories.length; i++) {
                result[i] = displayCategories[i].getTitle();
            }
        }
        return result;
    }

    public ScheduleFilter getCommonFilter() { return commonFilter;}
    public String getCommonSortOrder1() { return commonSortOrder1;}

    /**
     * A class to define a filter on the schedule list that can display different types
     * of pickers
     */
    public class ScheduleFilter {
        private String type = null; // Type of filter, e.g. Date, List
        private String dbField = null; // Name of the DB field to compare to filter value
        private String filterDateFormat = null; // Date format string for conversion to local time
        private FilterValue filterValues[] = null; // Values to compare with the db field

        public ScheduleFilter() {
        }

        public String getType() {
            return type;
        }
        public String getDBField() {
            return dbField;
        }
        public String getfilterDateFormat() {
            return filterDateFormat;
        }
        /**
         * Returns the stored array itself, possibly null.
         */
        public FilterValue[] getFilters() {
            return filterValues;
        }
        /**
         * Indexes filterValues directly, so the caller must make sure filterValues is non-null and
         * i lies within getFilters().
         */
        public FilterValue getFilter(int i) {
            return filterValues[i];
        }
        /**
         * Titles in the order of filterValues, or null for a null or empty array.
         */
        public String[] getFilterTitles() {
            String[] result = null;

            if (filterValues != null && filterValues.length != 0) {
                result = new String[filterValues.length];
                for (int i = 0; i < filterValues.length; i++) {
                    result[i] = filterValues[i].getTitle();
                }
            }
            return result;
        }
    }

    /**
     * A single selectable value of a schedule filter, with optional sub-filters
     */
    public class FilterValue {
        private String title = null; // Used as description in the picker
        private String value = null; // Filter field value
        private SubFilterValue subFilters[] = null;

        public FilterValue() {
        }
        /**
         * Builds a value with no sub-filters, e.g. FilterValue("All", "0") gives title All and
         * value 0. Being an inner class, it needs an enclosing config instance, as in config.new
         * FilterValue(t, v).
         */
        public FilterValue(String t, String v) {
            title = t;
            value = v;
            subFilters = null;
        }

        public String getTitle() {
            return title;
        }
        public String getValue() {
            return value;
        }
        /**
         * Returns the stored array itself, null when the value has no sub-filters.
         */
        public SubFilterValue[] getSubFilters() { return subFilters; }
    }

    /**
     * A sub-filter belonging to a filter value
     */
    public class SubFilterValue {
        private String type = null; // Type of filter, e.g. Date, List
        private String dbField = null; // Name of the DB field to compare to filter value
        private String value1 = null; // Starting value to compare with the db field
        private String value2 = null; // Ending value to compare with the db field

        public SubFilterValue() {
        }

        public String getType() {
            return type;
        }
        public String getDBField() {
            return dbField;
        }
        public String getValue1() {
            return value1;
        }
        public String getValue2() {
            return value2;
        }
    }

    /**
     * A class to represent a category in the schedule list
     */
    public class ScheduleCategory {
        private String title = null;
        private String type = null;
        /**
         * Raw ints, handed out unconverted by getFeedGroupType.
         */
        private int feedGroupType[] = null;
        private String filterDBField = null;
        private String filterDBFieldValue = null;
        private String sortDBField1 = null;
        private String sortOrder1 = null;
        private String sortDBField2 = null;
        private String sortOrder2 = null;
        private boolean searchEnabled = false;
        private String action1Text = null;
        /**
         * Action states start at 0 and texts at null; the state getters reverse the word order, so
         * action1State is read through getActionState1 and action1Text through getAction1Text.
         */
        private int action1State = 0;
        private String action2Text = null;
        private int action2State = 0;
        private String action3Text = null;
        private int action3State = 0;
        private String action4Text = null;
        private int action4State = 0;
        /**
         * Stays null unless configured, and is kept apart from the fragment-wide commonFilter.
         */
        private ScheduleFilter filter = null;

        public ScheduleCategory() {
        }

        public String getTitle() { return title;}
        public String getType() {
            return type;
        }
        public int[] getFeedGroupType() { return feedGroupType; };
        public String getFilterDBField() { return filterDBField; }
        public String getFilterDBFieldValue() { return filterDBFieldValue; }
        public String getSortDBField1() {
            return sortDBField1;
        }
        public String getSortOrder1() {
            return sortOrder1;
        }
        public String getSortDBField2() {
            return sortDBField2;
        }
        public String getSortOrder2() { return sortOrder2; }
        public boolean isSearchEnabled() { return searchEnabled; }
        public String getAction1Text() {
            return action1Text;
        }
        public int getActionState1() {
            return action1State;
        }
        public String getAction2Text() {
            return action2Text;
        }
        public int getActionState2() {
            return action2State;
        }
        public String getAction3Text() {
            return action3Text;
        }
        public int getActionState3() {
            return action3State;
        }
        public String getAction4Text() {
            return action4Text;
        }
        public int getActionState4() {
            return action4State;
        }
        public ScheduleFilter getFilter() {
            return filter;
        }
    }
}
