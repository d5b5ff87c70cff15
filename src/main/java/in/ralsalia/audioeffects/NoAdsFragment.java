/*
 * Shows one message and one button whose text and action depend on type: 0 gives the no-ads text
 * and a Share button that calls AudioEffects.share(), and any other value gives the feedback text
 * and a Rate button that calls rate().
 */
package in.ralsalia.audioeffects;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

// The panel that KarmaTask puts in fragLayout: type 0 "No Ads" (share your link), type 1 "Feedback" (rate)
public class NoAdsFragment extends Fragment implements View.OnClickListener {
	private int type = 0;

	/**
	 * Must be called before onCreateView runs, because the text and button label are chosen only
	 * there; a later call changes only what onClick does.
	 */
	public void setType(int type) {
		this.type = type;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_no_ads, container, false);
		((TextView) view.findViewById(R.id.no_ads_text)).setText(type == 0 ? R.string.no_ads_text : R.string.feedback_text);
		Button button = (Button) view.findViewById(R.id.no_ads_button);
		button.setText(type == 0 ? R.string.share : R.string.rate);
		button.setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View view) {
		// The cast is unchecked, so the fragment must be attached to an AudioEffects activity when
		// its button is clicked.
		AudioEffects activity = (AudioEffects) getActivity();
		if (type == 0)
			activity.share();
		else
			activity.rate();
	}
}
