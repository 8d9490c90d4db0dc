/*
 * Names the properties an analytics event can carry, one constant per key.
 */
package com.melvoto.android.core.analytics;

public enum AnalyticsEventProperty {
    feedid,
    source,
    result,
    msg,
    type,
    itemName,
    adid,
    action,
    value
}
