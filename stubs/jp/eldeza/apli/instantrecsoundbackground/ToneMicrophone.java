package jp.eldeza.apli.instantrecsoundbackground;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Stand-in for a device's microphone, read through Robolectric's ShadowAudioRecord. It gives
 * 16-bit little-endian PCM of a steady 1000 Hz tone, and each read blocks for as long as its
 * buffer lasts at the sample rate, as a device's microphone does.
 */
public class ToneMicrophone implements ShadowAudioRecord.AudioRecordSource {
    private final int sampleRate;
    private long sample = 0;

    public ToneMicrophone(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    /** The tone's sample at the given index from the start of a recording. */
    public static short tone(long index, int sampleRate) {
        return (short) (8000 * Math.sin(2 * Math.PI * 1000 * index / sampleRate));
    }

    @Override
    public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
        int samples = sizeInBytes / 2;
        try {
            Thread.sleep(samples * 1000L / sampleRate);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        for (int i = 0; i < samples; i++, sample++) {
            short value = tone(sample, sampleRate);
            audioData[offsetInBytes + 2 * i] = (byte) value;
            audioData[offsetInBytes + 2 * i + 1] = (byte) (value >> 8);
        }
        return samples * 2;
    }
}
