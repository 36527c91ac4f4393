/*
 * Stand-in for a sound card (not a real audio device): a clip of the silent mixer. It keeps the samples
 * it is opened with and "plays" them in real time, looping as asked, with the START and STOP events and
 * the position of a real clip; the samples go nowhere. Members that MicroEmulator's players do not call
 * (drain, loop points, controls) are plain defaults.
 */
package silentaudio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;

/**
 * A Java Sound clip that copies the samples it is opened with and times their playback against
 * System.nanoTime on a daemon thread, sending OPEN, START, STOP and CLOSE events while producing
 * no sound.
 */
public class SilentClip implements Clip, Runnable {
    private final Line.Info info;
    private final List<LineListener> listeners = new CopyOnWriteArrayList<LineListener>();
    private AudioFormat format;
    private byte[] samples;
    private long frames;
    private boolean open;
    // The thread that times the playing; null while stopped.
    private Thread player;
    // The frame reached at the moment 'since' (System.nanoTime); while playing, time moves it on.
    private long position;
    private long since;
    // Further passes from the start once the end is reached; LOOP_CONTINUOUSLY for ever.
    private int loopsLeft;

    SilentClip(Line.Info info) {
        this.info = info;
    }

    public void open(AudioInputStream stream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = stream.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        open(stream.getFormat(), out.toByteArray(), 0, out.size());
    }

    public void open(AudioFormat format, byte[] data, int offset, int length) {
        synchronized (this) {
            if (open) {
                throw new IllegalStateException("the clip is already open");
            }
            this.format = format;
            samples = new byte[length];
            System.arraycopy(data, offset, samples, 0, length);
            frames = length / Math.max(1, format.getFrameSize());
            position = 0;
            open = true;
        }
        send(LineEvent.Type.OPEN);
    }

    public void start() {
        play(0);
    }

    public void loop(int count) {
        play(count);
    }

    private void play(int loops) {
        synchronized (this) {
            if (!open || player != null) {
                return;
            }
            loopsLeft = loops;
            since = System.nanoTime();
            player = new Thread(this, "silent clip");
            player.setDaemon(true);
            player.start();
        }
        send(LineEvent.Type.START);
    }

    /** Waits out the clip's real length, pass after pass, then stops it. */
    public void run() {
        boolean ended = false;
        synchronized (this) {
            while (player == Thread.currentThread()) {
                long at = frame();
                if (at >= frames) {
                    if (loopsLeft == 0 || frames == 0) {
                        position = frames;
                        player = null;
                        ended = true;
                        break;
                    }
                    if (loopsLeft > 0) {
                        loopsLeft--;
                    }
                    position = 0;
                    since = System.nanoTime();
                    continue;
                }
                try {
                    wait(1 + (long) ((frames - at) * 1000 / rate()));
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
        if (ended) {
            send(LineEvent.Type.STOP);
        }
    }

    public void stop() {
        synchronized (this) {
            if (player == null) {
                return;
            }
            position = frame();
            player = null;
            notifyAll();
        }
        send(LineEvent.Type.STOP);
    }

    /** Nothing is buffered ahead of the position, so there is nothing to discard. */
    public void flush() {
    }

    public void close() {
        synchronized (this) {
            if (!open) {
                return;
            }
            position = frame();
            player = null;
            open = false;
            samples = null;
            notifyAll();
        }
        send(LineEvent.Type.CLOSE);
    }

    public synchronized void setFramePosition(int frame) {
        position = Math.max(0, Math.min(frames, frame));
        since = System.nanoTime();
        notifyAll();
    }

    public void setMicrosecondPosition(long microseconds) {
        setFramePosition((int) (microseconds * rate() / 1000000));
    }

    public long getMicrosecondPosition() {
        return (long) (getLongFramePosition() * 1000000 / rate());
    }

    public synchronized long getLongFramePosition() {
        return frame();
    }

    public int getFramePosition() {
        return (int) getLongFramePosition();
    }

    private long frame() {
        if (player == null) {
            return position;
        }
        return Math.min(frames, position + (long) ((System.nanoTime() - since) * rate() / 1e9));
    }

    private double rate() {
        return format == null || format.getFrameRate() <= 0 ? 1 : format.getFrameRate();
    }

    private void send(LineEvent.Type type) {
        LineEvent event = new LineEvent(this, type, getLongFramePosition());
        for (LineListener listener : listeners) {
            listener.update(event);
        }
    }

    public void addLineListener(LineListener listener) {
        listeners.add(listener);
    }

    public void removeLineListener(LineListener listener) {
        listeners.remove(listener);
    }

    public synchronized boolean isRunning() {
        return player != null;
    }

    public boolean isActive() {
        return isRunning();
    }

    public synchronized boolean isOpen() {
        return open;
    }

    public AudioFormat getFormat() {
        return format;
    }

    public int getFrameLength() {
        return open ? (int) frames : AudioSystem.NOT_SPECIFIED;
    }

    public long getMicrosecondLength() {
        return open ? (long) (frames * 1000000 / rate()) : AudioSystem.NOT_SPECIFIED;
    }

    public int getBufferSize() {
        return samples == null ? 0 : samples.length;
    }

    public Line.Info getLineInfo() {
        return info;
    }

    public void open() {
    }

    /**
     * Returns at once even while the clip is playing, unlike Java Sound's drain, which blocks
     * until the queued data has been played.
     */
    public void drain() {
    }

    /**
     * The points are ignored, unlike Java Sound, where they bound the looped section; here every
     * pass of a loop runs over the whole clip.
     */
    public void setLoopPoints(int start, int end) {
    }

    public int available() {
        return 0;
    }

    public float getLevel() {
        return AudioSystem.NOT_SPECIFIED;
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
}
