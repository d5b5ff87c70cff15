// Stand-in for a stock phone's equalizer, as a Robolectric shadow (registered in robolectric.properties):
// 10 presets, 5 bands, levels -1500..1500 mB; usePreset sets that preset's band levels and refuses a preset
// it lacks. A test may set fewer presets or more bands; AppTest sets these back before each test.
package stubs;

import static android.media.audiofx.AudioEffect.byteArrayToInt;
import static android.media.audiofx.AudioEffect.byteArrayToShort;
import static android.media.audiofx.AudioEffect.concatArrays;
import static android.media.audiofx.AudioEffect.intToByteArray;
import static android.media.audiofx.AudioEffect.shortToByteArray;

import android.media.audiofx.AudioEffect;
import android.media.audiofx.Equalizer;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEqualizer;

@Implements(Equalizer.class)
public class PhoneEqualizer extends ShadowEqualizer {
	public static final String[] PRESETS = {"Normal", "Classical", "Dance", "Flat", "Folk",
			"Heavy Metal", "Hip Hop", "Jazz", "Pop", "Rock"};
	public static final short[][] LEVELS = {{300, 0, 0, 0, 300}, {500, 300, -200, 400, 400},
			{600, 0, 200, 400, 100}, {0, 0, 0, 0, 0}, {300, 0, 0, 200, -100}, {400, 100, 900, 300, 0},
			{500, 300, 0, 100, 300}, {400, 200, -200, 200, 500}, {-100, 200, 500, 100, -200},
			{500, 300, -100, 300, 500}};
	public static int presets = PRESETS.length, bands = 5;
	// band edges in milliHertz: band n runs from just above EDGES[n] to EDGES[n + 1]
	private static final int[] EDGES = {29999, 120000, 460000, 1800000, 7000000, 20000000};

	@Override
	protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer param) {
		byte[] p = param.array();
		int n = p.length > 4 ? byteArrayToInt(p, 4) : 0;
		byte[] value;
		switch (byteArrayToInt(p)) {
			case Equalizer.PARAM_LEVEL_RANGE:
				value = concatArrays(shortToByteArray((short) -1500), shortToByteArray((short) 1500));
				break;
			case Equalizer.PARAM_NUM_BANDS:
				value = shortToByteArray((short) bands);
				break;
			case Equalizer.PARAM_BAND_LEVEL:
				value = shortToByteArray((short) 0);
				break;
			case Equalizer.PARAM_BAND_FREQ_RANGE:
				n = Math.min(n, EDGES.length - 2); // bands past the fifth repeat the top band's range
				value = concatArrays(intToByteArray(EDGES[n] + 1), intToByteArray(EDGES[n + 1]));
				break;
			case Equalizer.PARAM_GET_NUM_OF_PRESETS:
				value = shortToByteArray((short) presets);
				break;
			case Equalizer.PARAM_GET_PRESET_NAME:
				value = (PRESETS[n] + "\0").getBytes(StandardCharsets.ISO_8859_1);
				break;
			default:
				return super.getDefaultParameter(param);
		}
		return Optional.of(ByteBuffer.wrap(value));
	}

	@Override
	protected int native_setParameter(int paramSize, byte[] param, int valueSize, byte[] value) {
		int preset = byteArrayToInt(param) == Equalizer.PARAM_CURRENT_PRESET ? byteArrayToShort(value) : -1;
		if (preset >= presets)
			return AudioEffect.ERROR_BAD_VALUE;
		int status = super.native_setParameter(paramSize, param, valueSize, value);
		if (preset >= 0) {
			short[] levels = LEVELS[preset];
			for (int band = 0; band < levels.length; band++) {
				byte[] key = concatArrays(intToByteArray(Equalizer.PARAM_BAND_LEVEL), intToByteArray(band));
				super.native_setParameter(key.length, key, 2, shortToByteArray(levels[band]));
			}
		}
		return status;
	}
}
