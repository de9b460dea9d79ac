// Stand-in for Google Mobile Ads' ad request: an empty request, built and handed to AdView.loadAd.
package com.google.android.gms.ads;

public final class AdRequest {
	public static final class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
