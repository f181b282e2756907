/*
 * Measures a voice file's length with MediaMetadataRetriever and releases the retriever however
 * the read ends.
 */
package com.lanveria.customer.service.utils;

import android.media.MediaMetadataRetriever;

import java.io.File;

public class VoiceUtils {

    /**
     * Length of a voice clip in whole seconds, rounded up; 0 when it can't be read.
     */
    public static int getVoiceLength(File file) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // The duration is in milliseconds, and adding 999 rounds it up: 1000 ms gives 1 and
            // 1001 ms gives 2.
            return duration == null ? 0 : (int) ((Long.parseLong(duration) + 999) / 1000);
        } catch (Exception e) {
            return 0;
        } finally {
            try {
                // An error from release is only logged, so it cannot replace the length already
                // computed.
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
