// Stand-in for the Google Mobile Ads AdMob mediation adapter (not served here): only its class is
// used, as the key of network extras; ads never fill.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
