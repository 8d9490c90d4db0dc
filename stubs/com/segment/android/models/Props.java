/*
 * Stand-in for Segment's Props (analytics-android 0.x SDK). Not the maker's code: the properties of
 * a tracked event.
 */
package com.segment.android.models;

import java.util.LinkedHashMap;

public class Props extends LinkedHashMap<String, Object>
{
    private static final long serialVersionUID = 1L;
}
