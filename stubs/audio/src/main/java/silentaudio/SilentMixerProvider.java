/*
 * Stand-in for a sound card (not a real audio device). Java Sound finds no mixer on a machine without
 * one, so MicroEmulator's MMAPI players cannot open a line there. This provider, registered in
 * META-INF/services, hands Java Sound one mixer whose clips keep time but send the samples nowhere.
 * It sits on the host's class path (target/game-audio.jar), never in the game's jar.
 */
package silentaudio;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

public class SilentMixerProvider extends MixerProvider {
    private static final SilentMixer MIXER = new SilentMixer();

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] { MIXER.getMixerInfo() };
    }

    public Mixer getMixer(Mixer.Info info) {
        if (info == null || info.equals(MIXER.getMixerInfo())) {
            return MIXER;
        }
        throw new IllegalArgumentException("not this provider's mixer: " + info);
    }
}
