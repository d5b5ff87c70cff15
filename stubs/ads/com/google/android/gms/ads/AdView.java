// Stand-in for the Google ads SDK's banner: a plain grey "Ad" placeholder once a request has loaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest request) {
		post(new Runnable() {
			@Override
			public void run() {
				setGravity(Gravity.CENTER);
				setBackgroundColor(0xFFBDBDBD);
				setText("Ad");
			}
		});
	}
}
