// Stand-in for the Google Mobile Ads SDK (not served here): the type only, as the app declares
// one and never shows it.
package com.google.android.gms.ads;

public class InterstitialAd
{
}
