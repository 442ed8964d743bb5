// Stand-in for the Google consent SDK (not served here): an ad technology provider; none are
// listed here.
package com.google.ads.consent;

public class AdProvider {
}
