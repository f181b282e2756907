/*
 * Drives the leave-message flow through real activities under Robolectric. The chat activity opens
 * the comments screen, a message is submitted, the server records it under "advise" and is given
 * an answer, and the screen is cycled so it reloads. Every test starts with leaveAnsweredMessage,
 * which sets the shared comments controller that child() and the assertions then read. Checks look
 * both at what the server recorded and at what CommentAdapter renders, and the adapter is reached
 * through its static instance rather than through the screen.
 */
package com.lanveria.customer.service.comments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RatingBar;

import com.lanveria.customer.service.R;
import com.lanveria.customer.service.activity.ChatJobsBase;
import com.lanveria.customer.service.activity.IMCommentRateActivity;
import com.lanveria.customer.service.adapter.CommentAdapter;
import com.lanveria.customer.service.model.CommentGroup;
import com.lanveria.customer.service.widget.BadgeView;
import com.lanveria.customer.service.widget.ExpandedParentLayout;
import com.lanveria.customer.service.widget.ViewUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The leave-message screen opened from the chat: a message is left, answered by the service,
 * followed up or rated as resolved.
 */
@RunWith(RobolectricTestRunner.class)
public class LeaveMessageJobsTest extends ChatJobsBase {

    /**
     * Set by leaveAnsweredMessage, so that helper must run first in each test before child() or
     * the assertions use this field.
     */
    private ActivityController<LanveriaKefuCommentsActivity> comments;

    /** Opens the leave-message screen, leaves a message, and the service answers it. */
    private int leaveAnsweredMessage() throws Exception {
        activity.openLeaveMessage();
        // openLeaveMessage only records the start request under Robolectric, so the recorded
        // intent is taken and the comments screen is built from it by hand.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        comments = Robolectric.buildActivity(LanveriaKefuCommentsActivity.class, intent).setup();
        LanveriaKefuCommentsActivity screen = comments.get();
        ((EditText) screen.findViewById(R.id.lanveria_kefu_comments_content)).setText("Chips vanished");
        ((EditText) screen.findViewById(R.id.lanveria_kefu_comments_contact)).setText("me@example.com");
        screen.findViewById(R.id.lanveria_kefu_comments_submit).performClick();
        // Submitting is asynchronous, so the adapter is polled until it holds the one new group.
        waitFor("listed", () -> CommentAdapter.instance.getGroupCount() == 1);
        // The first "advise" record is the message just submitted, and its fields show what the
        // form sent, with advise_type 1 for this screen.
        JSONObject sent = server.getHttpApi().records("advise").get(0);
        assertEquals("Chips vanished", sent.getString("content"));
        assertEquals("me@example.com", sent.getString("mail"));
        assertEquals(1, sent.getInt("advise_type"));
        // The id assigned by the server is used to attach the answer, and it is returned for tests
        // that check state by advise id.
        int id = sent.getInt("id");
        server.getHttpApi().answerAdvise(id, "We restored them");
        // The stop and restart cycle is what lets the screen pick up the answer; the wait below
        // holds until the first child carries replies.
        comments.stop().restart().start().resume();
        waitFor("reply", () -> ((CommentAdapter.instance.getGroupCount() == 1)
                && ((com.lanveria.customer.service.model.CommentHistory) CommentAdapter.instance.getChild(0, 0)).getReplies() != null));
        return id;
    }

    /**
     * Builds a new view for the first message's only child with no recycled view, so each call
     * reflects the adapter's current data.
     */
    private View child() {
        return CommentAdapter.instance.getChildView(0, 0, true, null, new FrameLayout(comments.get()));
    }

    @Test
    public void aLeftMessageIsListedWithTheServiceReplyAndAnUnreadBadge() throws Exception {
        leaveAnsweredMessage();
        FrameLayout parent = new FrameLayout(comments.get());
        View group = CommentAdapter.instance.getGroupView(0, false, null, parent);
        ExpandedParentLayout header = (ExpandedParentLayout) ViewUtils.findView(group, R.id.lanveria_kefu_expanded_parent_items_id);
        // The header's left text is the message number prefixed with "#", and the BadgeView is
        // stored as the group view's tag and is visible while the reply is unread.
        assertTrue(header.getLeftTextView().getText().toString().startsWith("#"));
        assertTrue(((BadgeView) ViewUtils.getTag(group)).isBadgeVisible());
        String text = textOf(child());
        assertTrue(text.contains("Chips vanished"));
        assertTrue(text.contains("We restored them"));
        // expanding the message marks its reply read
        ((android.widget.ExpandableListView) comments.get().getFragmentManager()
                .findFragmentById(R.id.lanveria_kefu_comments_list).getView()).expandGroup(0);
        // The check reads hasBadge on the CommentGroup model, so the unread state must be cleared
        // in the data and not only in a drawn view.
        assertFalse(((CommentGroup) CommentAdapter.instance.getGroup(0)).hasBadge());
    }

    @Test
    public void aFollowUpCommentJoinsTheThread() throws Exception {
        int id = leaveAnsweredMessage();
        View card = child();
        // Choosing "unresolved" reveals the additional-comment control, and clicking it opens a
        // dialog whose view is a single EditText.
        card.findViewById(R.id.lanveria_kefu_comment_history_feedback_unfix_layout).performClick();
        card.findViewById(R.id.lanveria_kefu_comment_history_feedback_addtional_comment_click).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Still missing 500");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The server then holds two replies on that advise: the service answer and this follow-up.
        waitFor("follow-up", () -> server.getHttpApi().records("advise").get(0).getJSONArray("replies").length() == 2);
        waitFor("reloaded", () -> textOf(child()).contains("Still missing 500"));
        // Once a follow-up has been sent, the feedback box on the card is gone.
        assertEquals(View.GONE, child().findViewById(R.id.lanveria_kefu_comment_history_feedback).getVisibility());
        // After the follow-up, the manager counts a reply with this advise id as valid.
        assertTrue(comments.get().getMessageStateManager().isCommentValid(
                new com.lanveria.customer.service.feedback.ReplyInfo.ReplyInfoBuilder().withAdviseId(id).withReply("x").build()));
    }

    @Test
    public void aResolvedReplyIsRated() throws Exception {
        leaveAnsweredMessage();
        // Marking the reply resolved starts the rating activity, which is again built from the
        // recorded intent.
        child().findViewById(R.id.lanveria_kefu_comment_history_feedback_fix_layout).performClick();
        Intent intent = shadowOf(comments.get()).getNextStartedActivity();
        ActivityController<IMCommentRateActivity> rate = Robolectric.buildActivity(IMCommentRateActivity.class, intent).setup();
        ((RatingBar) rate.get().findViewById(R.id.lanveria_kefu_comment_rate_bar)).setRating(4);
        rate.get().findViewById(R.id.lanveria_kefu_comment_rate_submit).performClick();
        // Submitting finishes the rating activity, so isFinishing marks the point at which the
        // server record can be read.
        waitFor("rated", () -> rate.get().isFinishing());
        JSONObject reply = server.getHttpApi().records("advise").get(0).getJSONArray("replies").getJSONObject(0);
        assertEquals(1, reply.getInt("is_resolved"));
        assertEquals(4, reply.getInt("rating"));
        // Restarting the comments screen reloads the history, and the feedback box is then hidden
        // for the rated reply.
        comments.stop().restart().start().resume();
        waitFor("box hidden", () -> child().findViewById(R.id.lanveria_kefu_comment_history_feedback).getVisibility() == View.GONE);
    }
}
