/*
 * Lets the user give a star rating and submits it, with the intent extras, through
 * ChatHttpService. The submit button's listener reads the bar and calls rate, whose callback
 * either records the advise and closes the screen or shows a failure toast.
 */
package com.lanveria.customer.service.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.RatingBar;
import android.widget.Toast;

import com.lanveria.customer.service.R;
import com.lanveria.customer.service.okhttp.callback.StringCallback;
import com.lanveria.customer.service.utils.ChatHttpService;
import com.lanveria.customer.service.utils.MessageStateManager;
import com.lanveria.customer.service.utils.MessageStateManager.MessageType;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Call;

/**
 * "Resolved": the user rates the service's reply to a message (extras "reply_id", "advise_id").
 * Once the server takes the rating, the advise is recorded as answered so its feedback box is not
 * offered again.
 */
public class IMCommentRateActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lanveria_kefu_comment_rate_activity);
        final RatingBar bar = findViewById(R.id.lanveria_kefu_comment_rate_bar);
        findViewById(R.id.lanveria_kefu_comment_rate_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The rating is truncated to a whole number, so 3.5 stars is sent as 3.
                rate((int) bar.getRating());
            }
        });
    }

    private void rate(int rating) {
        final Bundle infos = getIntent().getExtras();
        new ChatHttpService(this).submitUserCommentRating(rating, infos, new StringCallback() {
            @Override
            public void onResponse(String response) {
                int code = -1;
                try {
                    // A reply without a code counts as -1, so only a reply with code 0 is a
                    // success.
                    code = new JSONObject(response).optInt("code", -1);
                } catch (JSONException e) {
                    // an unreadable reply counts as a failure
                }
                if (code == 0) {
                    // getInt gives 0 when "advise_id" is absent, and appending "" passes the id as
                    // a string; the screen closes only on this path.
                    new MessageStateManager(IMCommentRateActivity.this).addUserReply(MessageType.COMMENT, infos.getInt("advise_id") + "");
                    finish();
                } else {
                    // A non-zero code takes the same path as a network error, so both show one
                    // toast and leave the screen open for another try.
                    onError(null, null);
                }
            }

            @Override
            public void onError(Call call, Exception e) {
                Toast.makeText(IMCommentRateActivity.this, R.string.lanveria_kefu_comment_failed, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
