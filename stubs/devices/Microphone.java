/*
 * Stand-in for the phone's microphone in the Android host (Robolectric): AudioRecord reads
 * 16-bit samples whose peak is the level, in dB, that the PC service stand-in's speakers make at
 * the listening spot at that moment.
 */
package devices;

import org.robolectric.shadows.ShadowAudioRecord;

import pcservice.PcService;

public final class Microphone {
    private Microphone() {
    }

    /** Lets every AudioRecord hear the given service's speakers. */
    public static void install(PcService service) {
        ShadowAudioRecord.setSourceProvider(audioRecord -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
                long peak = Math.min(Short.MAX_VALUE, Math.round(Math.pow(10, service.soundLevel() / 20)));
                for (int i = 0; i < size; i++) {
                    data[offset + i] = (short) (i % 2 == 0 ? peak : -peak);
                }
                return size;
            }
        });
    }
}
