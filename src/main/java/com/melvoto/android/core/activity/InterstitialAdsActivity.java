/*
 * Declares an empty public class with no fields, methods or declared superclass.
 */
package com.melvoto.android.core.activity;

public class InterstitialAdsActivity {
}
