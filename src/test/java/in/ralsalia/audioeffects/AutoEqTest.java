/*
 * Sends music-player broadcasts to a started AudioEffects with the network on, then checks that
 * the tags looked up for each track choose the preset in both the spinner and the equalizer.
 * Repeated track info, a broadcast with no track and AutoEq turned off must make no extra lookup.
 * LfmHelper.getTags is also called directly, for its order, its encoding and its failure on an
 * unknown track.
 */
package in.ralsalia.audioeffects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Spinner;

import in.ralsalia.audioeffects.support.LfmHelper;

import java.io.IOException;
import java.util.Arrays;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;

// AutoEq: a music player's broadcasts, with the network on and Last.fm's stand-in up
public class AutoEqTest extends AppTest {
	@Before
	public void serverUp() throws IOException {
		goOnline();
	}

	private void play(String action, String track, String artist) {
		// idle() lets the lookup's result reach the main thread before the test asserts.
		app.sendBroadcast(new Intent(action).putExtra("track", track).putExtra("artist", artist).putExtra("id", 7L));
		idle();
	}

	private static void assertPreset(int preset, AudioEffects activity) throws ReflectiveOperationException {
		assertEquals(preset, ((Spinner) activity.findViewById(R.id.spinner)).getSelectedItemPosition());
		assertEquals(preset, equalizer(activity).getCurrentPreset());
	}

	@Test
	public void playedTrackSelectsThePresetOfItsTags() throws ReflectiveOperationException {
		AudioEffects activity = start();
		play("com.android.music.metachanged", "Enter Sandman", "Metallica");
		// The track's top tags lead to position 5, Heavy Metal, in PhoneEqualizer's presets.
		assertPreset(5, activity);
		play("com.andrew.apollo.metachanged", "The Boxer", "Simon & Garfunkel");
		assertPreset(4, activity);
		// The request count taken here shows that the same track under another action causes no
		// new lookup.
		int requests = server.requests;
		play("com.android.music.playstatechanged", "The Boxer", "Simon & Garfunkel");
		assertEquals(requests, server.requests);
		play("com.android.music.metachanged", "No Such Song", "Nobody");
		// An unknown track gets an error reply, and the preset falls back to 0.
		assertPreset(0, activity);
		// a broadcast without a track is passed over
		app.sendBroadcast(new Intent("com.android.music.playstatechanged"));
		idle();
		// One request more than before: the unknown track's lookup; the broadcast without a track
		// adds none.
		assertEquals(requests + 1, server.requests);
	}

	@Test
	public void autoEqOffIgnoresThePlayer() throws ReflectiveOperationException {
		prefs("dynamic_eq").edit().putInt("dynamic_eq", 0).commit();
		AudioEffects activity = start();
		// With AutoEq off, no broadcast receiver is registered at all.
		assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
		int requests = server.requests;
		play("com.android.music.metachanged", "Enter Sandman", "Metallica");
		assertEquals(requests, server.requests);
		assertPreset(0, activity);
	}

	@Test
	public void getTagsSendsNamesEncodedAndKeepsTheReplysOrder() throws Exception {
		LfmHelper lfm = new LfmHelper();
		assertEquals(Arrays.asList("metal", "heavy metal", "thrash metal", "hard rock"),
				lfm.getTags("Enter Sandman", "Metallica"));
		// The ampersand in the artist must be URL-encoded, or the query would split there and the
		// track would not be found.
		assertEquals("folk", lfm.getTags("The Boxer", "Simon & Garfunkel").get(0));
		// The error reply has no toptags, so getTags throws JSONException instead of returning an
		// empty list.
		assertThrows(JSONException.class, () -> lfm.getTags("No Such Song", "Nobody"));
	}
}
