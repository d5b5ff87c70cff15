/*
 * Drives the platform Equalizer and BassBoost effects on the global output session from one
 * screen. It shows one slider per band plus a bass slider, and a spinner holding the device
 * presets and a stored Custom preset. onCreate wires the views through loadApp, restores the last
 * preset and custom levels from SharedPreferences, and syncs the sliders with updateUI; onStop
 * writes the preset and levels back. When AutoEq is on, a broadcast receiver catches track
 * changes, and a background task fetches tags through LfmHelper and applies the preset whose name
 * best matches them. A second background task talks to a remote counter service, and the counts it
 * returns decide which fragment and how often an interstitial ad is shown.
 */
package in.ralsalia.audioeffects;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import in.ralsalia.audioeffects.support.LfmHelper;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own listener, so one onProgressChanged serves every band slider and the bass
 * slider, and onClick serves only the AutoEq intro dialog's Ok button.
 */
public class AudioEffects extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener,
		CompoundButton.OnCheckedChangeListener,
		AdapterView.OnItemSelectedListener, DialogInterface.OnClickListener {

	/**
	 * Each of these names is used twice: as the SharedPreferences file name and as the single key
	 * stored in that file.
	 */
	public static final String IS_AUTOEQ_NEW = "is_AutoEq_new";
	public static final String PRESET_PREF = "last_set_preset";
	public static final String CUSTOM_PRESET = "custom_preset_1";
    public static final String BITLINK_STORE = "bitlink_store";
	private static final int MAX_BANDS = 10;
	private static final String USER_KARMA_COUNTS = "user_karma_counts";
	public static final String VIEW_COUNT = "view_count";

	/**
	 * Band level range in millibels; loadApp overwrites these defaults with getBandLevelRange, and
	 * slider progress 0..100 is mapped onto this span.
	 */
	private int min_level = 0;
	private int max_level = 100;

	private Equalizer mEqualizer;
	private BassBoost mBassBoost;

	private SharedPreferences mSharedPreferences;

	/**
	 * Ten fixed view slots; only the first num_sliders get listeners and labels, and the rest are
	 * hidden in loadApp.
	 */
	private SeekBar[] bandSliders = new SeekBar[MAX_BANDS];
	private TextView[] bandLabels = new TextView[MAX_BANDS];
	private SeekBar bass_boostSeek;
	private TextView bass_boostTV;
	/**
	 * Short link appended to the share message; it stays empty until KarmaTask has run
	 * generateShareLink.
	 */
	public String BitLink = "";
	/**
	 * Filled from the remote service's JSON reply in isUserExists or getInfo; counts drives both
	 * the fragment choice and the interstitial frequency, and both stay 0 when offline.
	 */
	private int counts = 0;
	private int linkId=0;

	private Spinner mSpinner;
	private String preset = "Normal";
	private short loaded_id = 0;
	/**
	 * Index of the active preset; it equals num_presets when Custom is active, which onStop checks
	 * before saving the custom levels.
	 */
	private int preset_id = 0;
	/**
	 * Comma-separated band levels in millibels, rebuilt on every band slider change and stored as
	 * the custom preset.
	 */
	private String newEq = "0,0,0,0,0";
	private String nowTrack = "";
	private String nowArtist = "";
	private long nowId;

	/**
	 * Set once the first AutoEq task starts, so each later track change cancels the running task
	 * before starting another.
	 */
	private boolean isDynamicEqStarted = false;

	private IntentFilter mIntentFilter;
	private BRcvr bRcvr;
	private FragmentManager manager;
	private FragmentTransaction transaction;
	private int num_views = 0;
	private startDynamicEq dynamicEq;
	private String lastTrack;

	private LfmHelper lfmHelper;

	private int num_sliders;
	private String[] presets;
	private int num_presets;
	private ArrayAdapter<String> spinnerAdapter;
	private HashMap<String, Integer> presetMap;
	private int isDynaNew;
	private InterstitialAd mInterstitialAd;
    private boolean isAdLoaded = false;

    @Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_audio_effects);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setTheme();
		setSupportActionBar(toolbar);
		manager = getSupportFragmentManager();
		// The transaction is begun here but only committed in KarmaTask.onPostExecute, after the
		// network calls have finished.
		transaction = manager.beginTransaction();
		// Runs on a background thread and fills counts and num_views, which the ad listener below
		// also reads, so the listener may see either the defaults or the fetched values depending
		// on timing.
		new KarmaTask().execute();
		loadApp();
		mInterstitialAd = new InterstitialAd(this);
		mInterstitialAd.setAdUnitId("YOUR_AD_UNIT_ID");
		requestNewInterstitial();
		mInterstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				super.onAdClosed();
			}

			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				// Shows the ad only on some view counts: with counts 25 the divisor is 25/10+1 =
				// 3, so it shows when num_views is 0, 3, 6 and so on; with counts 0 the divisor is
				// 1 and it always shows.
				if (num_views % (counts/10+1) == 0)
					mInterstitialAd.show();
			}
		});
		AdView mAdView = (AdView) findViewById(R.id.bannerAd_home);
		AdRequest mAdRequest = new AdRequest.Builder().build();
		mAdView.loadAd(mAdRequest);
	}

	/**
	 * A stored color of 0 means none was chosen, and the default theme stays. Otherwise the status
	 * bar, the navigation bar (Lollipop and later only) and the toolbar take that color. It must
	 * run after setContentView because it looks up the toolbar.
	 */
	public void setTheme() {
		SharedPreferences prefs = getApplicationContext().getSharedPreferences("theme_color", Context.MODE_PRIVATE);
		int color = prefs.getInt("theme_color",0);
		System.out.println("AEColor:"+color);
		if(color != 0) {
			Window window = getWindow();
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				window.setStatusBarColor(color);
				window.setNavigationBarColor(color);
			}
			Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
			toolbar.setBackgroundColor(color);
		}
	}

	private void requestNewInterstitial() {
		AdRequest adRequest = new AdRequest.Builder().build();
		mInterstitialAd.loadAd(adRequest);
	}

	private void showInterstitialAd() {
	}

	private int getViewCount() {
		SharedPreferences prefs = getApplicationContext().getSharedPreferences(VIEW_COUNT, Context.MODE_PRIVATE);
		int vc = prefs.getInt(VIEW_COUNT, 0);
		return vc;
	}

	/**
	 * Stores one more than the given value, so passing the count just read from getViewCount
	 * increments it.
	 */
	private void updateViewCount(int views) {
		SharedPreferences prefs = getApplicationContext().getSharedPreferences(VIEW_COUNT, Context.MODE_PRIVATE);
		SharedPreferences.Editor mEditor = prefs.edit();
		mEditor.putInt(VIEW_COUNT, views+1).commit();
	}

	/**
	 * Binds the views, creates both audio effects, fills the preset spinner, applies the saved
	 * preset and, when AutoEq is enabled, registers the track-change receiver.
	 */
	private void loadApp() {
		isDynaNew = getIsDynaNew();
		// The flag defaults to 1, so the intro dialog shows on every launch until its Ok button
		// reaches onClick, which stores 0.
		if (isDynaNew == 1) {
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setPositiveButton("Ok", this);
			AlertDialog alertDialog = adb.create();
			alertDialog.setIcon(R.mipmap.ic_launcher);
			alertDialog.setTitle("Introducing AutoEq!");
			alertDialog.setMessage("AutoEq intelligently sets a preset based on the song that's being played. It is enabled by default. It can be disabled in Preferences in the three dots menu. This dialog will not show up again.");
			alertDialog.show();
		}
		bass_boostSeek = (SeekBar) findViewById(R.id.bass_boost_seek);
		bass_boostTV = (TextView) findViewById(R.id.bass_boost);
		mSpinner = (Spinner) findViewById(R.id.spinner);
		mSpinner.setOnItemSelectedListener(this);
		((CompoundButton) findViewById(R.id.eq_switch)).setOnCheckedChangeListener(this);
		bandSliders[0] = (SeekBar) findViewById(R.id.slider_1);
		bandLabels[0] = (TextView) findViewById(R.id.slider_lbl_1);
		bandSliders[1] = (SeekBar) findViewById(R.id.seekBar2);
		bandLabels[1] = (TextView) findViewById(R.id.seek_lbl_2);
		bandSliders[2] = (SeekBar) findViewById(R.id.seekBar3);
		bandLabels[2] = (TextView) findViewById(R.id.seek_lbl_3);
		bandSliders[3] = (SeekBar) findViewById(R.id.seekBar4);
		bandLabels[3] = (TextView) findViewById(R.id.seek_lbl_4);
		bandSliders[4] = (SeekBar) findViewById(R.id.seekBar5);
		bandLabels[4] = (TextView) findViewById(R.id.seek_lbl_5);
		bandSliders[5] = (SeekBar) findViewById(R.id.seekBar6);
		bandLabels[5] = (TextView) findViewById(R.id.seek_lbl_6);
		bandSliders[6] = (SeekBar) findViewById(R.id.seekBar7);
		bandLabels[6] = (TextView) findViewById(R.id.seek_lbl_7);
		bandSliders[7] = (SeekBar) findViewById(R.id.seekBar8);
		bandLabels[7] = (TextView) findViewById(R.id.seek_lbl_8);
		bandSliders[8] = (SeekBar) findViewById(R.id.seekBar9);
		bandLabels[8] = (TextView) findViewById(R.id.seek_lbl_9);
		bandSliders[9] = (SeekBar) findViewById(R.id.seekBar10);
		bandLabels[9] = (TextView) findViewById(R.id.seek_lbl_10);
		// Session 0 attaches the equalizer to the global output mix rather than to a single
		// player.
		mEqualizer = new Equalizer(0, 0);
		if (mEqualizer != null) {
			int i;
			mEqualizer.setEnabled(true);
			num_sliders = mEqualizer.getNumberOfBands();
			short[] range = mEqualizer.getBandLevelRange();
			num_presets = mEqualizer.getNumberOfPresets();
			// One slot after the device presets holds Custom, so Custom sits at index num_presets
			// in both the spinner and presetMap.
			presets = new String[num_presets + 1];
			presetMap = new HashMap<>();
			for (i = 0; i < num_presets + 1; i++) {
				presetMap.put(mEqualizer.getPresetName((short) i), i);
				presets[i] = mEqualizer.getPresetName((short) i);
				// The last iteration relabels that slot as Custom and maps the name Custom to
				// num_presets.
				if (i == num_presets) {
					presets[i] = "Custom";
					presetMap.put("Custom", i);
				}
			}
			spinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, presets);
			spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mSpinner.setAdapter(spinnerAdapter);
			min_level = range[0];
			max_level = range[1];
			// Labels show each band's frequency span, for example 60Hz-230Hz, built by
			// formatBandDisplay from getBandFreqRange.
			for (i = 0; i < num_sliders && i < MAX_BANDS; i++) {
				int rng[] = mEqualizer.getBandFreqRange((short) i);
				bandSliders[i].setOnSeekBarChangeListener(this);
				bandLabels[i].setText(formatBandDisplay(rng));
			}
		} else {
			Toast.makeText(this, "Eq is Null", Toast.LENGTH_SHORT).show();
		}
		// Hides the slots beyond the device's band count; with 5 bands, slots 5 to 9 are gone.
		for (int i = num_sliders; i < MAX_BANDS;i++){
			bandSliders[i].setVisibility(View.GONE);
			bandLabels[i].setVisibility(View.GONE);
		}
		mBassBoost = new BassBoost(0, 0);
		bass_boostSeek.setOnSeekBarChangeListener(this);
		if (mBassBoost != null) {
			mBassBoost.setEnabled(true);
		} else {
			bass_boostTV.setVisibility(View.GONE);
			bass_boostSeek.setVisibility(View.GONE);
		}
		// A stored index below num_presets is a device preset; any other index means Custom, whose
		// levels come from preferences.
		loaded_id = loadPreset();
		if (loaded_id < num_presets) {
			mEqualizer.usePreset(loaded_id);
		} else {
			useCustomPreset();
		}
		// Read again before the spinner selection, and loadPreset also resets preset_id to the
		// stored index; setSelection then leads to onItemSelected, which applies the preset again
		// and refreshes the sliders.
		loaded_id = loadPreset();
		mSpinner.setSelection(loaded_id);
		bRcvr = new BRcvr();
		// Listens for metadata-change, playback-complete and play-state broadcasts from a list of
		// music players. mIntentFilter stays null when AutoEq is off, and onDestroy relies on that
		// to skip unregistering.
		if (isDynaEnabled()) {
			Toast.makeText(this, "AutoEq Enabled.", Toast.LENGTH_SHORT).show();
			mIntentFilter = new IntentFilter();
			mIntentFilter.addAction("com.android.music.metachanged");
			mIntentFilter.addAction("com.htc.music.metachanged");
			mIntentFilter.addAction("fm.last.android.metachanged");
			mIntentFilter.addAction("com.sec.android.app.music.metachanged");
			mIntentFilter.addAction("com.nullsoft.winamp.metachanged");
			mIntentFilter.addAction("com.amazon.mp3.metachanged");
			mIntentFilter.addAction("com.miui.player.metachanged");
			mIntentFilter.addAction("com.real.IMP.metachanged");
			mIntentFilter.addAction("com.sonyericsson.music.metachanged");
			mIntentFilter.addAction("com.rdio.android.metachanged");
			mIntentFilter.addAction("com.samsung.sec.android.MusicPlayer.metachanged");
			mIntentFilter.addAction("com.andrew.apollo.metachanged");
			mIntentFilter.addAction("com.android.music.playbackcomplete");
			mIntentFilter.addAction("com.htc.music.playbackcomplete");
			mIntentFilter.addAction("fm.last.android.playbackcomplete");
			mIntentFilter.addAction("com.sec.android.app.music.playbackcomplete");
			mIntentFilter.addAction("com.nullsoft.winamp.playbackcomplete");
			mIntentFilter.addAction("com.amazon.mp3.playbackcomplete");
			mIntentFilter.addAction("com.miui.player.playbackcomplete");
			mIntentFilter.addAction("com.real.IMP.playbackcomplete");
			mIntentFilter.addAction("com.sonyericsson.music.playbackcomplete");
			mIntentFilter.addAction("com.rdio.android.playbackcomplete");
			mIntentFilter.addAction("com.samsung.sec.android.MusicPlayer.playbackcomplete");
			mIntentFilter.addAction("com.andrew.apollo.playbackcomplete");
			mIntentFilter.addAction("com.android.music.playstatechanged");
			mIntentFilter.addAction("com.htc.music.playstatechanged");
			mIntentFilter.addAction("fm.last.android.playstatechanged");
			mIntentFilter.addAction("com.sec.android.app.music.playstatechanged");
			mIntentFilter.addAction("com.nullsoft.winamp.playstatechanged");
			mIntentFilter.addAction("com.amazon.mp3.playstatechanged");
			mIntentFilter.addAction("com.miui.player.playstatechanged");
			mIntentFilter.addAction("com.real.IMP.playstatechanged");
			mIntentFilter.addAction("com.sonyericsson.music.playstatechanged");
			mIntentFilter.addAction("com.rdio.android.playstatechanged");
			mIntentFilter.addAction("com.samsung.sec.android.MusicPlayer.playstatechanged");
			mIntentFilter.addAction("com.andrew.apollo.playstatechanged");
			registerReceiver(bRcvr, mIntentFilter);
		} else {
			Toast.makeText(this, "AutoEq Disabled.", Toast.LENGTH_SHORT).show();
		}
		updateUI();
	}

	private void forgetDynaNew() {
		mSharedPreferences = getApplicationContext().getSharedPreferences(IS_AUTOEQ_NEW, Context.MODE_PRIVATE);
		SharedPreferences.Editor mEditor = mSharedPreferences.edit();
		mEditor.putInt(IS_AUTOEQ_NEW, 0).commit();
	}

	private int getIsDynaNew() {
		mSharedPreferences = getApplicationContext().getSharedPreferences(IS_AUTOEQ_NEW, Context.MODE_PRIVATE);
		int isNew = mSharedPreferences.getInt(IS_AUTOEQ_NEW, 1);
		return isNew;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		forgetDynaNew();
	}

	/**
	 * Applies the stored custom levels band by band and points the spinner at the Custom slot.
	 */
	private void useCustomPreset() {
		short[] levels = getCustomPreset();
		for (int i = 0; i < num_sliders; i++) {
			mEqualizer.setBandLevel((short) i, levels[i]);
		}
		mSpinner.setSelection(num_presets);
	}

	/**
	 * Parses the stored list, for example 300,0,0,-150,0. The array has at least num_sliders
	 * entries, so a shorter list leaves the remaining bands at 0, and a longer one keeps entries
	 * that useCustomPreset ignores. A non-numeric entry throws NumberFormatException.
	 */
	private short[] getCustomPreset() {
		mSharedPreferences = getApplicationContext().getSharedPreferences(CUSTOM_PRESET, Context.MODE_PRIVATE);
		String cpString = mSharedPreferences.getString(CUSTOM_PRESET, "0,0,0,0,0");
		String[] intVals = cpString.split(",");
		short[] vals = new short[Math.max(intVals.length, num_sliders)];
		for (int i = 0; i < intVals.length; i++) {
			vals[i] = (short) Integer.parseInt(intVals[i]);
		}
		return vals;
	}

	private String formatBandDisplay(int rng[]) {
		return milliHzToString(rng[0]) + "-" + milliHzToString(rng[1]);
	}

	/**
	 * Input is in milliHertz, as getBandFreqRange returns it. Values under 1000 give an empty
	 * string, and integer division drops fractions: 60000 gives 60Hz, while 3600000 gives 3kHz.
	 */
	private String milliHzToString(int mHz) {
		return mHz < 1000 ? "" : mHz < 1000000 ? mHz / 1000 + "Hz" : mHz / 1000000 + "kHz";
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_audio_effects, menu);
		return true;
	}

	/**
	 * After any of these branches the superclass call still runs and its result is returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_sett) {
			Intent intent = new Intent(this, PreferencesActivity.class);
			startActivity(intent);
		}
		if (item.getItemId() == R.id.action_rate) {
			rate();
		}
		if (item.getItemId() == R.id.action_share) {
			share();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Opens the app's store listing; if no activity handles the market scheme, it falls back to
	 * the web listing.
	 */
	public void rate() {
		Uri uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
		goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
				Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
				Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		try {
			startActivity(goToMarket);
		} catch (ActivityNotFoundException e) {
			startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName())));
		}
	}

	/**
	 * Sends plain text to any app that accepts ACTION_SEND; the message goes out without a link if
	 * BitLink is still empty.
	 */
	public void share() {
		String shareMsg = "Hey! Check out Audio Effects; the awesome equalizer app!\n" + BitLink;
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_TEXT, shareMsg);
		sendIntent.setType("text/plain");
		startActivity(sendIntent);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Progress is passed unscaled as the bass strength.
		if (seekBar.getId() == R.id.bass_boost_seek) {
			mBassBoost.setStrength((short) progress);
		} else {
			if (mEqualizer != null) {
				// Maps 0..100 progress linearly into the band range: with -1500..1500, progress 50
				// gives -1500 + 3000*50/100 = 0, and progress 75 gives 750.
				int new_level = min_level + ((max_level - min_level) * progress / 100);
				newEq = "";
				// Only the moved slider's band is set, but every band is read back, so newEq
				// always holds the full set of levels.
				for (int j = 0; j < num_sliders; j++) {
					if (bandSliders[j] == seekBar) {
						mEqualizer.setBandLevel((short) j, (short) new_level);
					}
					newEq = newEq + mEqualizer.getBandLevel((short) j);
					if (j != num_sliders - 1)
						newEq = newEq + ",";
				}
				// A drag by the user turns the state into Custom and saves it at once; a change
				// made in code, such as updateUI setting progress, reselects the current preset
				// instead.
				if(fromUser) {
					updateCustomPreset(newEq);
					mSpinner.setSelection(num_presets);
				}
				else {
					mSpinner.setSelection(preset_id);
				}
			}
		}
	}

	private void updateCustomPreset(String newEq) {
		mSharedPreferences = getApplicationContext().getSharedPreferences(CUSTOM_PRESET, Context.MODE_PRIVATE);
		SharedPreferences.Editor mEditor = mSharedPreferences.edit();
		mEditor.putString(CUSTOM_PRESET, newEq).commit();
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}

	/**
	 * Only the equalizer follows the switch; bass boost stays enabled.
	 */
	@Override
	public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
		System.out.println("IE:" + isChecked);
		mEqualizer.setEnabled(isChecked);
	}

	public void updateBassBoost() {
		if (mBassBoost != null)
			bass_boostSeek.setProgress(mBassBoost.getRoundedStrength());
		else
			bass_boostSeek.setProgress(0);
	}

	/**
	 * Reverses the onProgressChanged mapping for a range centred on zero: level 750 with a 3000
	 * span gives 750*100/3000 = 25, and adding 50 gives progress 75.
	 */
	public void updateUI() {
		int val = 0;
		for (int i = 0;i < num_sliders;i++) {
			val = (mEqualizer != null) ? mEqualizer.getBandLevel((short) i) : 0;
			val = val * 100/(max_level-min_level);
			val = val + 100/2;
			// setProgress calls onProgressChanged with fromUser false, which recomputes the level
			// from the rounded progress, sets it and reselects preset_id.
			bandSliders[i].setProgress(val);
			mEqualizer.setBandLevel((short) i, mEqualizer.getBandLevel((short) i));
		}
		updateBassBoost();
	}

	/**
	 * Finds the index by the item's label; if two device presets shared a name, the map would hold
	 * the later index. Custom routes to the stored levels and every other label to the device
	 * preset.
	 */
	@Override
	public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
		preset = adapterView.getItemAtPosition(position).toString();
		preset_id = presetMap.get(preset);
		if(preset_id != num_presets)
			mEqualizer.usePreset((short) preset_id);
		else
			useCustomPreset();
		updateUI();
	}

	@Override
	public void onNothingSelected(AdapterView<?> adapterView) {

	}

	/**
	 * Defaults to 0, the first device preset, and updates preset_id as a side effect.
	 */
	public short loadPreset() {
		mSharedPreferences = getApplicationContext().getSharedPreferences(PRESET_PREF, Context.MODE_PRIVATE);
		preset_id = mSharedPreferences.getInt(PRESET_PREF, 0);
		return (short) preset_id;
	}

	/**
	 * Stores the index mapped from the current label, not preset_id itself.
	 */
	public void savePreset() {
		mSharedPreferences = getApplicationContext().getSharedPreferences(PRESET_PREF, Context.MODE_PRIVATE);
		SharedPreferences.Editor mEditor = mSharedPreferences.edit();
		mEditor.putInt(PRESET_PREF, presetMap.get(preset)).commit();
	}

	/**
	 * Custom levels are saved only while Custom is active, so device presets never overwrite them.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		savePreset();
		if (preset_id == num_presets)
			updateCustomPreset(newEq);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// the receiver is only registered when AutoEq was enabled
		if (mIntentFilter != null)
			unregisterReceiver(bRcvr);

	}

	private ArrayList<String> getSystemGenre(ArrayList<String> gl) {
		ArrayList<String> res = new ArrayList<>();
		return gl;
	}

	/**
	 * Scores each device preset, excluding Custom, by how many tags contain its lower-cased name
	 * or are contained in it; with more than 50 tags, only the first half are checked. For
	 * example, the tags rock, classic rock and pop score a Rock preset 2 and a Pop preset 1.
	 */
	private Integer getPresetMatch(ArrayList<String> Genre) {
		int scores[] = new int[num_presets];
		int gps = Genre.size();
		if (gps > 50)
			gps = gps / 2;
		for (int i = 0; i < num_presets; i++) {
			String lp = presets[i].toLowerCase();
			for (int j = 0; j < gps; j++) {
				String gp = Genre.get(j).toLowerCase();
				if (lp.contains(gp) || gp.contains(lp))
					scores[i]++;
			}
		}
		return findMaxScore(scores);
	}

	/**
	 * Returns the first index with the strictly highest score, so a tie keeps the earlier preset
	 * and all-zero scores give index 0.
	 */
	private int findMaxScore(int[] scores) {
		int i = 0, hi = 0, h_ind = 0;
		for (i = 0; i < scores.length; i++) {
			if (scores[i] > hi) {
				hi = scores[i];
				h_ind = i;
			}
		}
		return h_ind;
	}

	/**
	 * AutoEq is on unless the stored value is something other than 1.
	 */
	private boolean isDynaEnabled() {
		mSharedPreferences = getApplicationContext().getSharedPreferences("dynamic_eq", Context.MODE_PRIVATE);
		int res = mSharedPreferences.getInt("dynamic_eq", 1);
		return res == 1;
	}

	public boolean isOnline() {
		ConnectivityManager cm =
				(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting();
	}

	/**
	 * Looks up tags off the UI thread, then applies the winning preset on the UI thread in
	 * onPostExecute.
	 */
	private class startDynamicEq extends AsyncTask<Void, Void, Integer> {

		private String curTrack;
		private String curArt;

		public startDynamicEq(String curTrack, String curArt) {
			this.curTrack = curTrack;
			this.curArt = curArt;
		}

		@Override
		protected Integer doInBackground(Void... voids) {
			lfmHelper = new LfmHelper();
			ArrayList<String> res = new ArrayList<>();
			Integer match = 0;
			// Offline, the empty list scores nothing and the result is preset 0; any exception
			// also leaves match at 0.
			try {
				if (isOnline())
					res = lfmHelper.getTags(curTrack, curArt);
				match = getPresetMatch(res);
			} catch (Exception e) {
			}
			return match;
		}

		@Override
		protected void onPostExecute(Integer res) {
			// Selecting the spinner item leads to onItemSelected, which applies the same preset
			// again and refreshes the sliders.
			mEqualizer.usePreset(res.shortValue());
			mSpinner.setSelection(res);
		}
	}

	/**
	 * Registers the device with the remote service if needed, then fetches the share link, records
	 * a visit and bumps the local view count, in that order; any failure skips the remaining
	 * steps.
	 */
	private class KarmaTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... voids) {
			if (isOnline()) {
				try {
					// The device's ANDROID_ID serves as the user id in every service request.
					String Android_ID = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
					if (!isUserExists(Android_ID)) {
						createUser(Android_ID);
					}
					generateShareLink();
					//Android Id exists in server
					onVisit(Android_ID);
					// num_views keeps the value read before the increment, and that is the value
					// onPostExecute tests.
					num_views = getViewCount();
					updateViewCount(num_views);
				} catch (Exception e) {
					System.out.println("Exception: " + e);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			System.out.println("Counts: " + counts + "- num_views: " + num_views);
			// Shows type 0 when counts is 0 or a multiple of 10, or views are a multiple of 15,
			// but only while counts is below 140; otherwise type 1 on every seventh nonzero view;
			// otherwise hides the container. For example, counts 23 with 14 views gives feedback,
			// and counts 150 with 30 views hides it. Offline, both values are 0, so the first
			// branch is taken.
			if ((counts == 0 || counts % 10 == 0 || num_views%15==0) && counts < 140) {
				System.out.println("No Ads");
				NoAdsFragment naf = new NoAdsFragment();
				naf.setType(0);
				transaction.add(R.id.fragLayout, naf);
				// The task can finish after the activity has saved its state, where a plain commit
				// would throw.
				transaction.commitAllowingStateLoss();
			} else if (num_views != 0 && num_views%7 == 0) {
				System.out.println("Feedback");
				NoAdsFragment naf = new NoAdsFragment();
				naf.setType(1);
				transaction.add(R.id.fragLayout,naf);
				transaction.commitAllowingStateLoss();
			}else {
				System.out.println("No Frag");
				findViewById(R.id.fragLayout).setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Starts a lookup only when the track name is non-null and differs from the last one, so
	 * repeated broadcasts for the same song are ignored.
	 */
	public class BRcvr extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			nowTrack = intent.getStringExtra("track");
			nowArtist = intent.getStringExtra("artist");
			nowId = intent.getLongExtra("id", 0);
			if (isDynaEnabled()) {
				if (nowTrack != null && !nowTrack.equals(lastTrack)) {
					if (isDynamicEqStarted) {
						// A cancelled AsyncTask does not run onPostExecute, so a stale lookup
						// cannot overwrite the newer track's preset.
						dynamicEq.cancel(true);
					}
					lastTrack = nowTrack;
					dynamicEq = new startDynamicEq(nowTrack, nowArtist);
					dynamicEq.execute();
					isDynamicEqStarted = true;
				}
			}
		}
	}

	/**
	 * Besides answering, it refreshes counts and linkId from the reply; a missing key throws
	 * JSONException and ends KarmaTask's work.
	 */
	private boolean isUserExists(String uid) throws IOException, JSONException {
		String apiurl = "http://eqservice.example/aeapi.php?method=isUserExists&lid=0&uid=" + uid;
		URL url = new URL(apiurl);
		String dat = LfmHelper.slurp(url.openStream(), 1024);
		JSONObject json = new JSONObject(dat);
		counts = json.getInt("clicks");
		linkId = json.getInt("linkId");
		return (json.getInt("isExists") == 1);
	}

	/**
	 * The response body is discarded; getInfo then fetches the new user's counts and linkId.
	 */
	private void createUser(String uid) throws IOException, JSONException {
		String apiurl = "http://eqservice.example/aeapi.php?method=createUser&lid=0&uid=" + uid;
		new URL(apiurl).openStream().close();
		getInfo(uid);
	}

	private void onVisit(String uid) throws IOException {
		String apiurl = "http://eqservice.example/aeapi.php?method=onVisit&lid=0&uid=" + uid;
		new URL(apiurl).openStream().close();
	}

	private void getInfo(String uid) throws IOException, JSONException {
		String apiurl = "http://eqservice.example/aeapi.php?method=getInfo&lid=0&uid=" + uid;
		URL url = new URL(apiurl);
		String dat = LfmHelper.slurp(url.openStream(), 1024);
		JSONObject json = new JSONObject(dat);
		linkId = json.getInt("linkId");
		counts = json.getInt("clicks");
	}

	/**
	 * Reuses a stored link of at least 2 characters. Otherwise it shortens the onShare URL built
	 * from linkId through a URL-shortening service and caches the result, so the network call
	 * happens only until a link is stored.
	 */
	public String generateShareLink() throws IOException, JSONException {
		String apiurl = "http://eqservice.example/aeapi.php?method=onShare&uid=0&lid=" + linkId;
		String ret = readLink();
		if (ret.length() < 2) {
			String sfurl = URLEncoder.encode(apiurl, "UTF-8");
			String burl = "http://po.st/api/shorten?&apiKey=YOUR_API_KEY&longUrl=" + sfurl;
			URL url = new URL(burl);
			String dat = LfmHelper.slurp(url.openStream(), 1024);
			BitLink = new JSONObject(dat).getString("short_url");
			writeLink(BitLink);
		}else
			BitLink = ret;
		return BitLink;
	}

	private void writeLink(String bitLink) {
		SharedPreferences prefs = getApplicationContext().getSharedPreferences(BITLINK_STORE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(BITLINK_STORE, bitLink).commit();
	}

	/**
	 * Returns an empty string when nothing is stored, and generateShareLink treats that as no
	 * link.
	 */
	private String readLink() {
		SharedPreferences prefs = getApplicationContext().getSharedPreferences(BITLINK_STORE, Context.MODE_PRIVATE);
		String ret = prefs.getString(BITLINK_STORE, "");
		return ret;
	}
}
