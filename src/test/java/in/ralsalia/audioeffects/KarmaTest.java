/*
 * Starts AudioEffects against StandInServer with the network on and a fixed ANDROID_ID as the user
 * id. The tests then check the server's user record, the stored short link and view count, and the
 * panel and interstitial that follow from clicks and views. openLink follows the stored link
 * through its redirects so that the server counts a click. The last tests cover a task that ends
 * after stop, an empty id and no network.
 */
package in.ralsalia.audioeffects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

// Share, karma account, share link, panel and ads against the stand-in server, with the network on
public class KarmaTest extends AppTest {
	@Before
	public void serverUp() throws IOException {
		goOnline();
		// a phone has an ANDROID_ID; Robolectric's has none
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c0e7d21b486");
	}

	private int[] user() {
		// Index 0 is the link id, 1 the clicks and 2 the visits.
		return server.users.get("5f3a9c0e7d21b486");
	}

	private String link() {
		return prefs(AudioEffects.BITLINK_STORE).getString(AudioEffects.BITLINK_STORE, "");
	}

	private void setViews(int views) {
		prefs(AudioEffects.VIEW_COUNT).edit().putInt(AudioEffects.VIEW_COUNT, views).commit();
	}

	// a friend opens the shared link: po.st leads to onShare, which leads to the store page
	private void openLink(int times) throws IOException {
		for (int i = 0; i < times; i++)
			((HttpURLConnection) new URL(link()).openConnection()).getResponseCode();
	}

	// the panel's text, or null where fragLayout is GONE
	private static String panel(AudioEffects activity) {
		if (activity.findViewById(R.id.fragLayout).getVisibility() == View.GONE)
			return null;
		return ((TextView) activity.findViewById(R.id.no_ads_text)).getText().toString();
	}

	@Test
	public void firstStartMakesTheAccountAndLinkOnceAndClicksComeBack() throws IOException {
		start();
		// The first start creates the user with link id 1 and one visit.
		assertEquals(1, user()[0]);
		assertEquals(1, user()[2]);
		// The first URL shortened gets code 0.
		assertEquals("http://po.st/0", link());
		assertEquals("http://eqservice.example/aeapi.php?method=onShare&uid=0&lid=1", server.shortened.get(0));
		assertEquals(1, prefs(AudioEffects.VIEW_COUNT).getInt(AudioEffects.VIEW_COUNT, 0));
		openLink(1);
		assertEquals(1, user()[1]);

		AudioEffects activity = start();
		// The second start finds the user and the stored link, so it makes no second account and
		// no second short link, but it still counts the visit.
		assertEquals(1, server.users.size());
		assertEquals(1, server.shortened.size());
		assertEquals(2, user()[2]);
		assertEquals(2, prefs(AudioEffects.VIEW_COUNT).getInt(AudioEffects.VIEW_COUNT, 0));
		// one click and one view: neither No Ads nor Feedback
		assertNull(panel(activity));
	}

	@Test
	public void shareCarriesTheShortLink() {
		AudioEffects activity = start();
		String text = "Hey! Check out Audio Effects; the awesome equalizer app!\nhttp://po.st/0";
		menu(activity, R.id.action_share);
		Intent sent = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("text/plain", sent.getType());
		assertEquals(text, sent.getStringExtra(Intent.EXTRA_TEXT));
		// On the first start the panel is type 0, so its button shares the same text as the menu.
		activity.findViewById(R.id.no_ads_button).performClick();
		assertEquals(text, shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void panelFollowsClicksAndViews() throws IOException {
		// With no clicks yet, the panel shows the No Ads text.
		assertEquals(app.getString(R.string.no_ads_text), panel(start()));
		openLink(1);
		setViews(7);
		AudioEffects activity = start();
		// One click and seven views give the Feedback panel; at fifteen views the No Ads panel
		// comes back.
		assertEquals(app.getString(R.string.feedback_text), panel(activity));
		// The Feedback button rates, which opens the market URI.
		activity.findViewById(R.id.no_ads_button).performClick();
		assertEquals("market://details?id=in.ralsalia.audioeffects",
				shadowOf(app).getNextStartedActivity().getDataString());
		setViews(15);
		assertEquals(app.getString(R.string.no_ads_text), panel(start()));
	}

	@Test
	public void interstitialFollowsTheServersNumbers() throws IOException {
		start();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		openLink(11);
		// Forgets the dialogs shown so far, so the next check sees only the next start's.
		ShadowAlertDialog.reset();
		start();
		// 11 clicks: shown every second view, and this is view 1
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// Eleven clicks give a divisor of 11 / 10 + 1 = 2; the previous start had 1 view, and 1 %
		// 2 is 1, so no ad, while this start has 2, and 2 % 2 == 0 shows it.
		start();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void karmaTaskEndingAfterStopStillAddsThePanel() {
		ArrayList<Runnable> later = new ArrayList<>();
		// Holds the AsyncTask's background work until the activity has been paused and stopped.
		ShadowPausedAsyncTask.overrideExecutor(later::add);
		controller = Robolectric.buildActivity(AudioEffects.class).setup().pause().stop();
		// Runs the held work, then idle() delivers onPostExecute to a stopped activity, which must
		// still add the panel.
		later.forEach(Runnable::run);
		idle();
		assertEquals(app.getString(R.string.no_ads_text), panel(controller.get()));
	}

	@Test
	public void badReplyEndsKarmaTaskQuietly() {
		// With an empty ANDROID_ID the karma API answers with an error.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "");
		AudioEffects activity = start();
		// Only that one request is made; the task stops with no link and no counted view, and the
		// No Ads panel stays.
		assertEquals(1, server.requests);
		assertEquals("", link());
		assertEquals(0, prefs(AudioEffects.VIEW_COUNT).getInt(AudioEffects.VIEW_COUNT, 0));
		assertEquals(app.getString(R.string.no_ads_text), panel(activity));
	}

	@Test
	public void offlineMakesNoCall() {
		// Turns the network back off after serverUp turned it on.
		network.setActiveNetworkInfo(null);
		assertEquals(app.getString(R.string.no_ads_text), panel(start()));
		assertEquals(0, server.requests);
		// Offline, the view count is not written at all.
		assertFalse(prefs(AudioEffects.VIEW_COUNT).contains(AudioEffects.VIEW_COUNT));
	}
}
