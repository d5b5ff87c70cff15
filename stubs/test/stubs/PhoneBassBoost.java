// Stand-in for a stock phone's bass boost, as a Robolectric shadow (registered in robolectric.properties):
// strength supported, 0..1000, 0 at first.
package stubs;

import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;

import java.nio.ByteBuffer;
import java.util.Optional;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioEffect;

@Implements(BassBoost.class)
public class PhoneBassBoost extends ShadowAudioEffect {
	@Override
	protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer param) {
		switch (AudioEffect.byteArrayToInt(param.array())) {
			case BassBoost.PARAM_STRENGTH_SUPPORTED:
				return Optional.of(ByteBuffer.wrap(AudioEffect.intToByteArray(1)));
			case BassBoost.PARAM_STRENGTH:
				return Optional.of(ByteBuffer.wrap(AudioEffect.shortToByteArray((short) 0)));
			default:
				return super.getDefaultParameter(param);
		}
	}
}
