/*
 * Plays sounds through a single MMAPI Player at a time. Sound bytes live in numbered slots, sized
 * by setSlotCount and filled by loadSound, each tagged with a format code. playOnce and playLoop
 * build a Player from a slot's bytes, set its loop count and start it, first stopping and
 * releasing the previous one. The stored volume is applied through each new Player's
 * VolumeControl, and the object listens to its own Player so that an error event releases it.
 * While sound is disabled, playback and stopping do nothing.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements PlayerListener {
    private Player player;
    private VolumeControl volumeControl;
    /**
     * Parallel to soundTypes; both are indexed by slot and sized by setSlotCount, and a null entry
     * means the slot has no sound.
     */
    private byte[][] soundData;
    private byte[] soundTypes;
    private int slotCount;
    /**
     * Slot of the Player currently built, or -1 when there is none.
     */
    public int currentSound;
    public boolean looping;
    private int volume;
    public boolean enabled;
    public boolean playing;
    /**
     * Base paths without an extension, in the form loadSound expects, since it appends the
     * extension itself.
     */
    public static final String[] soundPaths = {
        "/music_menu", "/music_cutscene_chapter0", "/music_cutscene_chapter1", "/music_cutscene_chapter3", "/music_cutscene_chapter5", "/gemclick", "/hint", "/match", "/mismatch"
    };
    
    public SoundPlayer() {
        this.volume = 100;
        this.volumeControl = null;
        this.player = null;
        this.playing = false;
        this.enabled = true;
        this.currentSound = -1;
        this.looping = false;
        this.soundTypes = null;
        this.soundData = null;
        this.slotCount = 0;
    }
    
    /**
     * Resizes both slot arrays, copying the first slotCount entries across and clearing the new
     * ones; for example, growing from 5 to 9 keeps slots 0 to 4 and leaves slots 5 to 8 empty with
     * type 0.
     */
    public final void setSlotCount(final int newCount) {
        final byte[][] oldData = this.soundData;
        final byte[] oldTypes = this.soundTypes;
        this.soundData = new byte[newCount][];
        this.soundTypes = new byte[newCount];
        if (oldData != null) {
            for (int i = 0; i < this.slotCount; ++i) {
                this.soundData[i] = oldData[i];
                this.soundTypes[i] = oldTypes[i];
            }
        }
        for (int j = this.slotCount; j < newCount; ++j) {
            this.soundData[j] = null;
            this.soundTypes[j] = 0;
        }
        this.slotCount = newCount;
    }
    
    public final void setEnabled(final boolean enabled) {
        if (!enabled) {
            // The player is released before enabled goes false, because stopPlayback, which
            // releasePlayer calls, does nothing once sound is disabled.
            this.releasePlayer();
        }
        this.enabled = enabled;
    }
    
    private void releasePlayer() {
        // Stopping comes first so the player is halted before deallocate and close.
        this.stopPlayback();
        this.volumeControl = null;
        this.currentSound = -1;
        this.playing = false;
        if (this.player != null) {
            try {
                this.player.deallocate();
                this.player.close();
            }
            catch (IllegalStateException ex) {}
            this.player = null;
        }
    }
    
    // Tries the formats in turn; type codes: 0 midi, 1 wav, 2 amr, 3 amr-wb.
    public final boolean loadSound(final int slot, final String path) {
        // Tries the extensions in the order .amr, .awb, .wav, .mid and keeps the first resource
        // found; for example, if only "/hint.mid" exists, the slot gets its bytes and type 0. A
        // slot at or past slotCount is refused with false.
        if (slot >= this.slotCount) {
            return false;
        }
        try {
            final byte[] data = this.readResource(path + ".amr");
            if (data == null) {
                throw new Exception();
            }
            this.soundData[slot] = data;
            this.soundTypes[slot] = 2;
            return true;
        }
        catch (Exception ex) {
            try {
                final byte[] data = this.readResource(path + ".awb");
                if (data == null) {
                    throw new Exception();
                }
                this.soundData[slot] = data;
                this.soundTypes[slot] = 3;
                return true;
            }
            catch (Exception ex2) {
                try {
                    final byte[] data = this.readResource(path + ".wav");
                    if (data == null) {
                        throw new Exception();
                    }
                    this.soundData[slot] = data;
                    this.soundTypes[slot] = 1;
                    return true;
                }
                catch (Exception ex3) {
                    try {
                        final byte[] data = this.readResource(path + ".mid");
                        if (data == null) {
                            throw new Exception();
                        }
                        this.soundData[slot] = data;
                        this.soundTypes[slot] = 0;
                        return true;
                    }
                    catch (Exception ex4) {
                        // When no format is found the slot is emptied; its old type code stays,
                        // but it is not read while the data is null.
                        this.soundData[slot] = null;
                        return false;
                    }
                }
            }
        }
    }
    
    /**
     * Builds a Player only when sound is enabled, the slot has data and the slot is not already
     * the current one; otherwise the existing Player is kept. realize and prefetch run here so
     * that a later start has less to do. Any failure releases the player and leaves it null.
     */
    private void startPlayer(final int sound, final int level) {
        if (this.enabled && this.soundData[sound] != null && this.currentSound != sound) {
            String contentType = null;
            switch (this.soundTypes[sound]) {
                case 0: {
                    contentType = "audio/midi";
                    break;
                }
                case 1: {
                    contentType = "audio/x-wav";
                    break;
                }
                case 2: {
                    contentType = "audio/amr";
                    break;
                }
                case 3: {
                    contentType = "audio/amr-wb";
                    break;
                }
            }
            // The old Player is released before the new one is created, so at most one is held.
            this.releasePlayer();
            try {
                this.player = Manager.createPlayer(new ByteArrayInputStream(this.soundData[sound]), contentType);
                this.player.addPlayerListener(this);
                this.player.realize();
                this.player.prefetch();
                this.currentSound = sound;
                this.applyVolume(level);
            }
            catch (IOException ex) {
                this.releasePlayer();
            }
            catch (MediaException ex2) {
                this.releasePlayer();
            }
            catch (IllegalStateException ex3) {
                this.releasePlayer();
            }
        }
    }
    
    private void playTrack(final int sound, final int level, final boolean looping) {
        // Replaying the same slot while it loops is skipped, so a looping track is not restarted.
        // Replaying a one-shot sound stops and rewinds it; startPlayer then keeps the same Player,
        // and start plays it again from the beginning.
        if (this.enabled && sound >= 0 && this.soundData[sound] != null && (this.currentSound != sound || !this.looping)) {
            this.stopPlayback();
            this.startPlayer(sound, level);
            this.currentSound = sound;
            this.looping = looping;
            // If startPlayer left player null, getState throws and the catch below releases
            // everything, resetting currentSound to -1.
            try {
                // The loop count may be set only while the player is not started.
                if (this.player.getState() != Player.STARTED && this.player.getState() != Player.CLOSED) {
                    if (looping) {
                        this.player.setLoopCount(-1);
                    }
                    else {
                        this.player.setLoopCount(1);
                    }
                }
                if (this.player.getState() != Player.CLOSED) {
                    this.player.start();
                    this.playing = true;
                }
            }
            catch (Exception ex) {
                this.releasePlayer();
            }
        }
    }
    
    public final void setVolume(final int step) {
        // Steps of 25 map step from 0 to 4 onto the level range 0 to 100.
        this.volume = step * 25;
        this.applyVolume(this.volume);
    }
    
    private void applyVolume(final int level) {
        // Without a Player only the stored volume changes, and the next startPlayer applies it.
        if (this.player == null) {
            return;
        }
        // The control is looked up once per Player; releasePlayer clears it so that a new Player
        // fetches its own.
        if (this.volumeControl == null) {
            this.volumeControl = (VolumeControl)this.player.getControl("VolumeControl");
        }
        if (this.volumeControl != null) {
            this.volumeControl.setLevel(level);
        }
    }
    
    public final void playOnce(final int sound) {
        this.playTrack(sound, this.volume, false);
    }
    
    public final void playLoop(final int sound) {
        this.playTrack(sound, this.volume, true);
    }
    
    public final void stopPlayback() {
        if (!this.enabled) {
            return;
        }
        if (this.playing) {
            try {
                if (this.player != null) {
                    // Stops only when STARTED and loops until PREFETCHED, rewinding to time 0 on
                    // each pass.
                    if (this.player.getState() == Player.STARTED && this.player.getState() != Player.CLOSED) {
                        while (this.player.getState() != Player.PREFETCHED) {
                            this.player.setMediaTime(0L);
                            this.player.stop();
                        }
                    }
                    // The flags are cleared even when the player was not STARTED, as happens after
                    // a one-shot sound has ended.
                    this.playing = false;
                    this.looping = false;
                }
            }
            catch (IllegalStateException ex) {
                this.releasePlayer();
            }
            catch (MediaException ex2) {
                this.releasePlayer();
            }
        }
    }
    
    public final void playerUpdate(final Player player, final String event, final Object eventData) {
        // An error releases the Player, so the next play builds a new one.
        if (event == ERROR) {
            this.releasePlayer();
        }
        // Clearing looping lets the next playLoop of the current slot pass playTrack's guard
        // instead of being skipped.
        if (event == DEVICE_AVAILABLE) {
            this.looping = false;
        }
    }
    
    /**
     * Reads a classpath resource byte by byte into an array. A missing resource makes
     * getResourceAsStream return null, so the read throws and null is returned, which loadSound
     * treats as not found.
     */
    private byte[] readResource(final String path) {
        ByteArrayOutputStream byteArrayOutputStream = null;
        InputStream inputStream = null;
        byte[] byteArray = null;
        try {
            inputStream = this.getClass().getResourceAsStream(path);
            byteArrayOutputStream = new ByteArrayOutputStream();
            int read;
            for (read = inputStream.read(); read >= 0; read = inputStream.read()) {
                byteArrayOutputStream.write(read);
            }
            byteArray = byteArrayOutputStream.toByteArray();
        }
        catch (Exception ex) {
            byteArray = null;
        }
        finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (byteArrayOutputStream != null) {
                    byteArrayOutputStream.close();
                }
            }
            catch (IOException ex2) {}
        }
        return byteArray;
    }
}
