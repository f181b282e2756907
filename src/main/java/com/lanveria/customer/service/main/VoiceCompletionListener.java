/*
 * Ends a voice clip once the player finishes: it sets ChatAdapter's static completion flag for
 * isRepeatClick, releases and clears the adapter's player, then calls stopVoice to reset the icon
 * and state.
 */
package com.lanveria.customer.service.main;

import android.media.MediaPlayer;

class VoiceCompletionListener implements MediaPlayer
.OnCompletionListener{
    final ChatAdapter.VoicePreparedListener preparedListener;

    VoiceCompletionListener(ChatAdapter.VoicePreparedListener preparedListener){
        this.preparedListener=preparedListener;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        ChatAdapter.voiceCompleted = true;
        preparedListener.adapter.mediaPlayer.release();
        preparedListener.adapter.mediaPlayer = null;
        preparedListener.adapter.stopVoice(preparedListener.message, preparedListener.holder);
    }

}
