/*
 * A plain stand-in sound device for machines without a sound card, used by the tests: a source
 * line that accepts any PCM format and discards the audio, write() taking as long as the written
 * bytes would take to play.
 */
package silentsound;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.SourceDataLine;

/**
 * Write drops the audio after sleeping for as long as the bytes would take to play, whereas a real
 * SourceDataLine buffers and plays them, so drain and flush have nothing to wait for or discard.
 */
public class SilentLine implements SourceDataLine {
    private final SilentMixer mixer;
    private AudioFormat format;
    private int bufferSize;
    private boolean open;
    private boolean running;
    private long frames;

    SilentLine(SilentMixer mixer) {
        this.mixer = mixer;
    }

    public void open(AudioFormat format, int bufferSize) {
        this.format = format;
        // half a second when the caller leaves it open
        this.bufferSize = bufferSize > 0 ? bufferSize : (int) (format.getFrameRate() / 2) * format.getFrameSize();
        frames = 0;
        open = true;
        synchronized (mixer) {
            mixer.openLines.add(this);
        }
    }

    public void open(AudioFormat format) {
        open(format, AudioSystem.NOT_SPECIFIED);
    }

    public void open() {
        open(new AudioFormat(44100, 16, 2, true, false));
    }

    public void close() {
        open = false;
        running = false;
        synchronized (mixer) {
            mixer.openLines.remove(this);
        }
    }

    public boolean isOpen() {
        return open;
    }

    /** Sleeps for as long as the bytes would play, then drops them. */
    public int write(byte[] b, int off, int len) {
        int count = len / format.getFrameSize();
        long micros = (long) (count * 1000000L / format.getFrameRate());
        try {
            Thread.sleep(micros / 1000, (int) (micros % 1000) * 1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return 0;
        }
        frames += count;
        return count * format.getFrameSize();
    }

    public void drain() {
    }

    public void flush() {
    }

    public void start() {
        running = true;
    }

    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isActive() {
        return running;
    }

    public AudioFormat getFormat() {
        return format;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    public int available() {
        return bufferSize;
    }

    public int getFramePosition() {
        return (int) frames;
    }

    public long getLongFramePosition() {
        return frames;
    }

    public long getMicrosecondPosition() {
        return (long) (frames * 1000000L / format.getFrameRate());
    }

    public float getLevel() {
        return AudioSystem.NOT_SPECIFIED;
    }

    public Line.Info getLineInfo() {
        return SilentMixer.LINE_INFO;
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

    /**
     * Listeners are dropped, so no OPEN, CLOSE, START or STOP events are ever sent, unlike a real
     * line, which notifies its listeners of these.
     */
    public void addLineListener(LineListener listener) {
    }

    public void removeLineListener(LineListener listener) {
    }
}
