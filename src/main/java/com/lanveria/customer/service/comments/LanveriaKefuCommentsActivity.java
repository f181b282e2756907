package com.lanveria.customer.service.comments;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.lanveria.customer.service.R;
import com.lanveria.customer.service.feedback.AdviseRequest;
import com.lanveria.customer.service.main.ConversationClient;
import com.lanveria.customer.service.okhttp.callback.StringCallback;
import com.lanveria.customer.service.utils.ChatHttpService;
import com.lanveria.customer.service.utils.MessageStateManager;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Call;

/**
 * The leave-message screen, opened from the chat: the user leaves a message (content, phone or
 * mail, type), sent with submitAdvise, and sees the earlier messages with their replies in the
 * list fragment below the form. It keeps its own ChatHttpService over the chat's client.
 */
public class LanveriaKefuCommentsActivity extends Activity {

    private ChatHttpService httpService;
    private MessageStateManager messageStateManager;
    private LanveriaKefuCommentsViewPagerFragment fragment;
    private EditText content;
    private EditText contact;
    private Spinner type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lanveria_kefu_comments_activity);
        httpService = new ChatHttpService(this);
        messageStateManager = new MessageStateManager(this);
        content = findViewById(R.id.lanveria_kefu_comments_content);
        contact = findViewById(R.id.lanveria_kefu_comments_contact);
        type = findViewById(R.id.lanveria_kefu_comments_type);
        contact.setHint(isShowContact() ? R.string.lanveria_kefu_comment_phone_hint : R.string.lanveria_kefu_comment_mail_hint);
        findViewById(R.id.lanveria_kefu_comments_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        fragment = new LanveriaKefuCommentsViewPagerFragment();
        getFragmentManager().beginTransaction().add(R.id.lanveria_kefu_comments_list, fragment).commit();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // back from the rating screen: the rated reply is resolved now
        fragment.refresh(true);
    }

    /**
     * With contact mode on, the contact field is a phone number (and the list labels it "contact
     * information"); otherwise it is a mail address.
     */
    boolean isShowContact() {
        return ConversationClient.getInstance().getConfig().isShowContact();
    }

    private void submit() {
        String text = content.getText().toString().trim();
        if (TextUtils.isEmpty(text)) {
            return;
        }
        AdviseRequest request = new AdviseRequest();
        request.setContent(text);
        if (isShowContact()) {
            request.setPhone(contact.getText().toString().trim());
        } else {
            request.setMail(contact.getText().toString().trim());
        }
        request.setAdviseType(type.getSelectedItemPosition() + 1);
        httpService.submitAdvise(request, new StringCallback() {
            @Override
            public void onResponse(String response) {
                int code = -1;
                try {
                    code = new JSONObject(response).optInt("code", -1);
                } catch (JSONException e) {
                    // an unreadable reply counts as a failure
                }
                if (code == 0) {
                    content.setText("");
                    Toast.makeText(LanveriaKefuCommentsActivity.this, R.string.lanveria_kefu_comment_submitted, Toast.LENGTH_SHORT).show();
                    fragment.refresh(true);
                } else {
                    onError(null, null);
                }
            }

            @Override
            public void onError(Call call, Exception e) {
                Toast.makeText(LanveriaKefuCommentsActivity.this, R.string.lanveria_kefu_comment_failed, Toast.LENGTH_SHORT).show();
            }
        }, this);
    }

    public ChatHttpService getHttpService() {
        return httpService;
    }

    public MessageStateManager getMessageStateManager() {
        return messageStateManager;
    }
}
