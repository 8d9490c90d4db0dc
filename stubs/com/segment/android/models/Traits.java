/*
 * Stand-in for Segment's Traits (analytics-android 0.x SDK). Not the maker's code: the traits of an
 * identified user.
 */
package com.segment.android.models;

import java.util.LinkedHashMap;

public class Traits extends LinkedHashMap<String, Object>
{
    private static final long serialVersionUID = 1L;
}
