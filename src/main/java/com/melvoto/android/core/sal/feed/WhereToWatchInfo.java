package com.melvoto.android.core.sal.feed;

/**
 * One entry of the where-to-watch feed. No caller reads its contents yet.
 */
public class WhereToWatchInfo {
}
