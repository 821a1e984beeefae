// Stand-in for the Google Mobile Ads SDK (not served): nothing to set up without the ad service.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String applicationId) {
    }
}
