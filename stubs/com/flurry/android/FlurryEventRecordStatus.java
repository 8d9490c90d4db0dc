/*
 * Stand-in for Flurry's FlurryEventRecordStatus (analytics SDK). Not the maker's code: the outcome
 * of logging an event.
 */
package com.flurry.android;

public enum FlurryEventRecordStatus
{
    kFlurryEventRecorded,
    kFlurryEventFailed
}
