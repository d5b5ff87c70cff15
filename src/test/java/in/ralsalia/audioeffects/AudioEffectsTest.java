/*
 * Drives the main screen through its widgets, keys and toolbar menu, then checks what reached the
 * shadowed Equalizer and BassBoost, the preference files and the started intents. Several tests
 * call start() a second time to prove that a setting survives a new activity instance, since
 * start() destroys the previous one first.
 */
package in.ralsalia.audioeffects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.net.Uri;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.PhoneEqualizer;

// The screen, presets, sliders, switch, intro dialog, menu, preferences and ads, with KarmaTask kept off the network
public class AudioEffectsTest extends AppTest {
	/**
	 * A D-pad right key moves a focused SeekBar by its key step, which the band test expects to
	 * take 50 to 51; idle() lets the change callbacks finish.
	 */
	private static void pressRight(View view) {
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		idle();
	}

	private static int progress(AudioEffects activity, int id) {
		return ((SeekBar) activity.findViewById(id)).getProgress();
	}

	@Test
	public void screenShowsDevicePresetsAndBands() {
		AudioEffects activity = start();
		Spinner spinner = (Spinner) activity.findViewById(R.id.spinner);
		// Eleven entries: the ten presets PhoneEqualizer reports, then Custom last.
		assertEquals(11, spinner.getCount());
		for (int i = 0; i < 10; i++)
			assertEquals(PhoneEqualizer.PRESETS[i], spinner.getItemAtPosition(i));
		assertEquals("Custom", spinner.getItemAtPosition(10));
		// Labels come from the band frequency ranges in milliHertz: band 0 runs from 29999 + 1 =
		// 30000 mHz to 120000 mHz, shown as 30Hz-120Hz, and band 4 from 7000001 to 20000000 mHz,
		// shown as 7kHz-20kHz.
		assertEquals("30Hz-120Hz", ((TextView) activity.findViewById(R.id.slider_lbl_1)).getText().toString());
		assertEquals("7kHz-20kHz", ((TextView) activity.findViewById(R.id.seek_lbl_5)).getText().toString());
		// With five bands, only the first five sliders are shown; the sixth slider and the tenth
		// label stay hidden.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.seekBar5).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.seekBar6).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.seek_lbl_10).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.bass_boost_seek).getVisibility());
		assertEquals(3, ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().size());
		// the ads: banner placeholder loaded; the interstitial shown, as num_views % (0/10+1) == 0
		assertEquals("Ad", ((AdView) activity.findViewById(R.id.bannerAd_home)).getText().toString());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void presetIsAppliedSavedAndRestored() throws Exception {
		AudioEffects activity = start();
		select(activity.findViewById(R.id.spinner), 9);
		assertEquals(9, equalizer(activity).getCurrentPreset());
		// Preset 9 sets band 0 to 500 and band 2 to -100; a level maps to progress as level * 100
		// / 3000 + 50, so 500 gives 16 + 50 = 66 and -100 gives -3 + 50 = 47 with integer
		// division.
		assertEquals(500 * 100 / 3000 + 50, progress(activity, R.id.slider_1));
		assertEquals(-100 * 100 / 3000 + 50, progress(activity, R.id.seekBar3));
		// The second start must read the saved position back into both the spinner and the
		// equalizer.
		activity = start();
		assertEquals(9, ((Spinner) activity.findViewById(R.id.spinner)).getSelectedItemPosition());
		assertEquals(9, equalizer(activity).getCurrentPreset());
	}

	@Test
	public void movedBandBecomesCustomAndIsRestored() throws Exception {
		AudioEffects activity = start();
		pressRight(activity.findViewById(R.id.seekBar2));
		int moved = progress(activity, R.id.seekBar2);
		// One key step from the centre 50, the slider for band index 1.
		assertEquals(51, moved);
		Spinner spinner = (Spinner) activity.findViewById(R.id.spinner);
		assertEquals("Custom", spinner.getSelectedItem());
		Equalizer eq = equalizer(activity);
		// Progress maps back to a level as -1500 + 30 * progress, so 51 gives 30 mB.
		assertEquals(-1500 + 30 * moved, eq.getBandLevel((short) 1));
		// Custom is saved as every band's level in band order, joined by commas with no trailing
		// comma.
		StringBuilder shown = new StringBuilder();
		for (short band = 0; band < 5; band++)
			shown.append(band == 0 ? "" : ",").append(eq.getBandLevel(band));
		assertEquals(shown.toString(), prefs(AudioEffects.CUSTOM_PRESET).getString(AudioEffects.CUSTOM_PRESET, ""));
		activity = start();
		assertEquals("Custom", ((Spinner) activity.findViewById(R.id.spinner)).getSelectedItem());
		// The restored Custom puts the moved slider and its band level back as they were.
		assertEquals(moved, progress(activity, R.id.seekBar2));
		assertEquals(-1500 + 30 * moved, equalizer(activity).getBandLevel((short) 1));
		// a preset chosen afterwards leaves the saved Custom alone
		select(activity.findViewById(R.id.spinner), 9);
		start();
		assertEquals(shown.toString(), prefs(AudioEffects.CUSTOM_PRESET).getString(AudioEffects.CUSTOM_PRESET, ""));
	}

	// five presets, so Custom is entry 5, and six bands, one more than the levels of Custom's default
	@Test
	public void customWorksOnAPhoneWithOtherCounts() throws Exception {
		PhoneEqualizer.presets = 5;
		PhoneEqualizer.bands = 6;
		// Position 5 lies past this phone's five presets, so the app must treat the saved choice
		// as Custom.
		prefs(AudioEffects.PRESET_PREF).edit().putInt(AudioEffects.PRESET_PREF, 5).commit();
		AudioEffects activity = start();
		Spinner spinner = (Spinner) activity.findViewById(R.id.spinner);
		assertEquals("Custom", spinner.getSelectedItem());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.seekBar6).getVisibility());
		select(spinner, 0);
		// Preset 0 sets band 0 to 300.
		assertEquals(300, equalizer(activity).getBandLevel((short) 0));
		select(spinner, 5);
		// Choosing Custom after a preset brings band 0 back from 300 to 0, even though the phone
		// has six bands.
		assertEquals(0, equalizer(activity).getBandLevel((short) 0));
		select(spinner, 0);
		// Moving the sixth band, beyond the default's five levels, must still switch the spinner
		// to Custom.
		pressRight(activity.findViewById(R.id.seekBar6));
		assertEquals("Custom", spinner.getSelectedItem());
	}

	@Test
	public void bassBoostAndSwitchDriveTheEffects() throws Exception {
		AudioEffects activity = start();
		// PhoneBassBoost starts at strength 0, and the slider shows it.
		assertEquals(0, progress(activity, R.id.bass_boost_seek));
		pressRight(activity.findViewById(R.id.bass_boost_seek));
		// The moved slider's progress is what the app passes to the BassBoost as its strength.
		assertEquals(progress(activity, R.id.bass_boost_seek), ((BassBoost) effect(activity, "mBassBoost")).getRoundedStrength());
		assertTrue(progress(activity, R.id.bass_boost_seek) > 0);
		View eqSwitch = activity.findViewById(R.id.eq_switch);
		// Each click on the switch toggles whether the equalizer is enabled.
		eqSwitch.performClick();
		assertFalse(equalizer(activity).getEnabled());
		eqSwitch.performClick();
		assertTrue(equalizer(activity).getEnabled());
	}

	@Test
	public void autoEqIntroShowsOnlyOnce() {
		start();
		android.support.v7.app.AlertDialog intro = null;
		// The interstitial uses the platform AlertDialog, so the support-library AlertDialog found
		// here is the intro.
		for (android.app.Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog instanceof android.support.v7.app.AlertDialog)
				intro = (android.support.v7.app.AlertDialog) dialog;
		intro.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Confirming the intro stores 0 under IS_AUTOEQ_NEW, where a missing value reads as 1.
		assertEquals(0, prefs(AudioEffects.IS_AUTOEQ_NEW).getInt(AudioEffects.IS_AUTOEQ_NEW, 1));
		// Forgets the dialogs shown so far, so the loop below sees only those from the second
		// start.
		ShadowDialog.reset();
		start();
		for (android.app.Dialog dialog : ShadowDialog.getShownDialogs())
			assertFalse(dialog instanceof android.support.v7.app.AlertDialog);
	}

	@Test
	public void preferencesTurnAutoEqOffAndSetTheThemeColour() {
		AudioEffects activity = start();
		// dynamic_eq is unset, so AutoEq starts on, and AudioEffects says so in a toast.
		assertEquals("AutoEq Enabled.", ShadowToast.getTextOfLatestToast());
		menu(activity, R.id.action_sett);
		// The settings item starts PreferencesActivity; Robolectric only records the intent, so
		// the test builds the screen from it.
		Intent intent = shadowOf(app).getNextStartedActivity();
		PreferencesActivity prefsScreen = Robolectric.buildActivity(PreferencesActivity.class, intent).setup().get();
		// The switch starts on, so this click turns it off and stores 0.
		prefsScreen.findViewById(R.id.autoeq_switch).performClick();
		select(prefsScreen.findViewById(R.id.theme_spinner), 1);
		assertEquals(0, prefs("dynamic_eq").getInt("dynamic_eq", 1));
		int color = PreferencesActivity.THEME_COLORS[1];
		assertEquals(color, prefs("theme_color").getInt("theme_color", 0));

		activity = start();
		assertEquals("AutoEq Disabled.", ShadowToast.getTextOfLatestToast());
		// The new activity reads theme_color and paints both the toolbar and the status bar with
		// it.
		assertEquals(color, ((ColorDrawable) activity.findViewById(R.id.toolbar).getBackground()).getColor());
		assertEquals(color, activity.getWindow().getStatusBarColor());
		// A fresh settings screen shows the stored values: the switch off, and the colour mapped
		// back to position 1.
		prefsScreen = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		assertFalse(((CompoundButton) prefsScreen.findViewById(R.id.autoeq_switch)).isChecked());
		assertEquals(1, ((Spinner) prefsScreen.findViewById(R.id.theme_spinner)).getSelectedItemPosition());
	}

	@Test
	public void rateOpensTheStoreOrElseItsWebPage() {
		AudioEffects activity = start();
		menu(activity, R.id.action_rate);
		assertEquals("market://details?id=in.ralsalia.audioeffects",
				shadowOf(app).getNextStartedActivity().getDataString());

		String web = "http://play.google.com/store/apps/details?id=in.ralsalia.audioeffects";
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
		// From here startActivity fails for an intent that nothing resolves, so the market URI has
		// no handler and the app must fall back to the web page, for which a browser was just
		// registered.
		shadowOf(app).checkActivities(true);
		menu(activity, R.id.action_rate);
		assertEquals(web, shadowOf(app).getNextStartedActivity().getDataString());
	}
}
