/*
 * A plain stand-in sound device for machines without a sound card, used by the tests: it offers
 * the one SilentMixer, whose lines discard the audio.
 */
package silentsound;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

public class SilentMixerProvider extends MixerProvider {
    private static final SilentMixer MIXER = new SilentMixer();

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {SilentMixer.INFO};
    }

    public Mixer getMixer(Mixer.Info info) {
        if (info != null && !SilentMixer.INFO.equals(info)) {
            throw new IllegalArgumentException("not this provider's mixer: " + info);
        }
        return MIXER;
    }
}
