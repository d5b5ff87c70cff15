package in.ralsalia.audioeffects;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.audiofx.Equalizer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Spinner;

import java.io.IOException;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.PhoneEqualizer;
import stubs.StandInServer;

// The app started as its users start it: the launcher activity under Robolectric, with the stand-in phone
// (stubs/test); the network is off unless a test turns it on.
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected final Application app = RuntimeEnvironment.getApplication();
	protected ActivityController<AudioEffects> controller;

	private final ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
	protected final ShadowConnectivityManager network = shadowOf(connectivity);
	protected final NetworkInfo online = connectivity.getActiveNetworkInfo();
	protected StandInServer server;

	@Before
	public void offline() {
		network.setActiveNetworkInfo(null);
		// AsyncTasks run at once; their onPostExecute still waits for the main looper
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		PhoneEqualizer.presets = PhoneEqualizer.PRESETS.length;
		PhoneEqualizer.bands = 5;
	}

	// the stand-in servers up, reached through the proxy setting, and the network on
	protected void goOnline() throws IOException {
		server = new StandInServer();
		network.setActiveNetworkInfo(online);
	}

	@After
	public void serverDown() {
		if (server != null)
			server.stop();
	}

	protected AudioEffects start() {
		if (controller != null)
			controller.pause().stop().destroy();
		controller = Robolectric.buildActivity(AudioEffects.class).setup();
		idle();
		return controller.get();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	// the activity's own effect, mEqualizer or mBassBoost
	protected static Object effect(AudioEffects activity, String name) throws ReflectiveOperationException {
		Field field = AudioEffects.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(activity);
	}

	protected static Equalizer equalizer(AudioEffects activity) throws ReflectiveOperationException {
		return (Equalizer) effect(activity, "mEqualizer");
	}

	protected SharedPreferences prefs(String name) {
		return app.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	protected static void menu(AudioEffects activity, int id) {
		((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
	}

	// as on a phone, a spinner reports a new selection when it is next laid out
	protected static void select(View spinner, int position) {
		((Spinner) spinner).setSelection(position);
		idle();
	}
}
