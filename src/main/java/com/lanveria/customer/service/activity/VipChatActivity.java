/*
 * Runs the customer-service chat screen on top of BaseActivity. onCreate wires the input controls
 * and the list, then hands the list and the loading view to startChat, which connects. Text is
 * sent through the HTTP service as a publish message. A gallery picture is copied to a file and a
 * held voice button records an AMR clip, and both files are uploaded without a message row made
 * first. When the session ends, sending is disabled and a rating is offered.
 */
package com.lanveria.customer.service.activity;

import android.Manifest;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

import com.lanveria.customer.service.R;
import com.lanveria.customer.service.client.mqttv3.MqttMessage;
import com.lanveria.customer.service.comments.LanveriaKefuCommentsActivity;
import com.lanveria.customer.service.utils.IMFileHelper;
import com.lanveria.customer.service.utils.PermissionUtils;
import com.lanveria.customer.service.utils.UriFileCopier;
import com.lanveria.customer.service.widget.ServiceRatingDialog;

import java.io.File;

/**
 * The chat screen: the message list, a text box with send, a picture picked from the gallery and
 * a voice message recorded while the voice button is held.
 */
public class VipChatActivity extends BaseActivity {

    /**
     * Request code that ties the gallery result back to onActivityResult.
     */
    private static final int PICK_PICTURE = 1;
    /**
     * Request code of the microphone permission prompt.
     */
    private static final int RECORD_AUDIO = 2;

    private EditText input;
    private View sendButton;
    /**
     * Set only while a clip is recording; null otherwise, which makes stopRecording return at
     * once.
     */
    private MediaRecorder recorder;
    private File voiceFile;
    private long recordStart;
    private int recordedVoiceLength;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered as the chat screen so incoming messages are shown here; BaseActivity clears
        // it in onDestroy.
        mChatActivity = this;
        setContentView(R.layout.lanveria_kefu_vip_chat);
        input = findViewById(R.id.lanveria_kefu_chat_input);
        sendButton = findViewById(R.id.lanveria_kefu_chat_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendText();
            }
        });
        findViewById(R.id.lanveria_kefu_chat_picture).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, PICK_PICTURE);
            }
        });
        findViewById(R.id.lanveria_kefu_chat_voice).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Recording starts only when requestPermission returns true; otherwise
                    // recorder stays null and the matching release does nothing.
                    if (PermissionUtils.requestPermission(VipChatActivity.this, Manifest.permission.RECORD_AUDIO,
                            RECORD_AUDIO, true)) {
                        startRecording();
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP
                        || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    stopRecording();
                }
                // Consuming every event keeps the button receiving the ACTION_UP or ACTION_CANCEL
                // that stops the recording.
                return true;
            }
        });
        ListView listView = findViewById(R.id.lanveria_kefu_chat_list);
        // Reaching the top of the list loads older messages.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Loading on the idle state asks for older messages once, when a scroll comes to
                // rest at the top, not on every scroll step.
                if (scrollState == SCROLL_STATE_IDLE && view.getFirstVisiblePosition() == 0) {
                    getChatAdapter().loadMoreMessages();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        // startChat runs last, after every view and listener is in place, because it sets the
        // adapter on this list and starts connecting.
        startChat(listView, findViewById(R.id.lanveria_kefu_chat_loading));
    }

    /**
     * The row is added in progress and becomes CREATE once its payload is set; the list sends it
     * when it shows the row.
     */
    private void sendText() {
        String text = input.getText().toString().trim();
        // Whitespace-only input is dropped after the trim, so nothing is sent and the box keeps
        // its text.
        if (TextUtils.isEmpty(text)) {
            return;
        }
        MqttMessage message = getHttpService().createPublishMessage(text, MqttMessage.Status.INPROGRESS,
                MqttMessage.Type.TXT);
        getHttpService().publishMessage(message, text);
        input.setText("");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or a result without a uri is ignored.
        if (requestCode == PICK_PICTURE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            UriFileCopier.openUriFile(this, data.getData(), new UriFileCopier.FileReadyCallback() {
                @Override
                public void onFileReady(final File outFile) {
                    // The upload is posted to the UI thread, whichever thread UriFileCopier calls
                    // back on.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getHttpService().uploadFileWithoutMessage(outFile, MqttMessage.Type.IMAGE);
                        }
                    });
                }
            });
        }
    }

    private void startRecording() {
        voiceFile = new File(IMFileHelper.getVoiceDir(this), "voice_" + System.currentTimeMillis() + ".amr");
        recorder = new MediaRecorder();
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(voiceFile.getAbsolutePath());
            recorder.prepare();
            recorder.start();
            recordStart = SystemClock.elapsedRealtime();
        } catch (Exception e) {
            recorder.release();
            recorder = null;
        }
    }

    /**
     * The clip is sent with its length in whole seconds, rounded up. A clip that the recorder
     * could not finish (released too soon) is dropped.
     */
    private void stopRecording() {
        if (recorder == null) {
            return;
        }
        try {
            recorder.stop();
            // Rounding up: 1200 ms gives (1200 + 999) / 1000 = 2 seconds, and 1000 ms gives
            // exactly 1; the length is stored before the upload starts.
            recordedVoiceLength = (int) ((SystemClock.elapsedRealtime() - recordStart + 999) / 1000);
            getHttpService().uploadFileWithoutMessage(voiceFile, MqttMessage.Type.VOICE);
        } catch (RuntimeException e) {
            // MediaRecorder.stop throws a RuntimeException when no valid audio was captured, and
            // the partial file is then deleted instead of uploaded.
            voiceFile.delete();
        } finally {
            // The recorder is released on both paths, which frees the microphone and leaves the
            // field null for the next press.
            recorder.release();
            recorder = null;
        }
    }

    /**
     * Length in seconds of the last voice clip recorded.
     */
    public int getRecordedVoiceLength() {
        return recordedVoiceLength;
    }

    /**
     * Nothing more can be sent once the service has ended the session.
     */
    @Override
    public void onSessionEnded() {
        super.onSessionEnded();
        sendButton.setEnabled(false);
    }

    /** The user can rate the service once it has ended the session. */
    @Override
    public void handleEndType(int endType) {
        // endType is not read, so every end opens the rating dialog.
        ServiceRatingDialog.show(this);
    }

    @Override
    public void openLeaveMessage() {
        startActivity(new Intent(this, LanveriaKefuCommentsActivity.class));
    }

    @Override
    public void onBackPressed() {
        // Back logs out and disconnects through leaveChat, which finishes the screen itself, so
        // the default Back handling is not called.
        leaveChat();
    }
}
