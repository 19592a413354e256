/* Stand-in for the Play services ads SDK, which no registry serves. */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }
}
