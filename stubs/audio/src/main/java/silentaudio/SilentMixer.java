/*
 * Stand-in for a sound card (not a real audio device): the one mixer of SilentMixerProvider. Any number
 * of SilentClips at once; it has no other lines, controls or ports.
 */
package silentaudio;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;

/**
 * A Java Sound mixer that answers every clip, data line or line request with a new SilentClip and
 * offers no other lines, controls or synchronization.
 */
public class SilentMixer implements Mixer {
    private static final Line.Info CLIP = new DataLine.Info(javax.sound.sampled.Clip.class, null);
    private final Mixer.Info info = new Mixer.Info("Silent mixer", "stand-in", "a sound card stand-in: plays nothing", "1.0") {
    };

    public Mixer.Info getMixerInfo() {
        return info;
    }

    public Line.Info[] getSourceLineInfo() {
        return new Line.Info[] { CLIP };
    }

    public Line.Info[] getTargetLineInfo() {
        return new Line.Info[0];
    }

    public Line.Info[] getSourceLineInfo(Line.Info wanted) {
        return isLineSupported(wanted) ? getSourceLineInfo() : getTargetLineInfo();
    }

    public Line.Info[] getTargetLineInfo(Line.Info wanted) {
        return new Line.Info[0];
    }

    /** Any request that a clip answers: a Clip, a DataLine or a Line. */
    public boolean isLineSupported(Line.Info wanted) {
        return wanted.getLineClass().isAssignableFrom(SilentClip.class);
    }

    public Line getLine(Line.Info wanted) {
        if (!isLineSupported(wanted)) {
            throw new IllegalArgumentException("the silent mixer has only clips, not " + wanted);
        }
        return new SilentClip(CLIP);
    }

    public int getMaxLines(Line.Info wanted) {
        return isLineSupported(wanted) ? AudioSystem.NOT_SPECIFIED : 0;
    }

    /**
     * Gives no lines even while clips it made are open, unlike Java Sound, whose mixers list their
     * open source lines here.
     */
    public Line[] getSourceLines() {
        return new Line[0];
    }

    public Line[] getTargetLines() {
        return new Line[0];
    }

    public void synchronize(Line[] lines, boolean maintainSync) {
        throw new IllegalArgumentException("no synchronization");
    }

    public void unsynchronize(Line[] lines) {
    }

    public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
        return false;
    }

    public Line.Info getLineInfo() {
        return new Line.Info(Mixer.class);
    }

    public void open() {
    }

    public void close() {
    }

    public boolean isOpen() {
        return true;
    }

    public Control[] getControls() {
        return new Control[0];
    }

    public boolean isControlSupported(Control.Type control) {
        return false;
    }

    public Control getControl(Control.Type control) {
        throw new IllegalArgumentException("no controls");
    }

    public void addLineListener(LineListener listener) {
    }

    public void removeLineListener(LineListener listener) {
    }
}
