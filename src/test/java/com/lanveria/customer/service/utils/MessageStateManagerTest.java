/*
 * Checks MessageStateManager's read tracking, which is kept in ConfigPrefs so that a newly built
 * manager sees what an earlier one stored. The first test covers unread counting and the completed
 * marks, which are keyed by message type, id and reply length. The second test covers comment
 * validity, which depends on the scored advise ids held in ConfigPrefs or on the reply coming from
 * the client.
 */
package com.lanveria.customer.service.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Pair;

import com.lanveria.customer.service.R;
import com.lanveria.customer.service.feedback.ReplyInfo;
import com.lanveria.customer.service.utils.MessageStateManager.MessageType;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessageStateManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void unreadRepliesFollowTheStoredState() {
        MessageStateManager manager = new MessageStateManager(context);
        // A reply that ends in the default-key string is treated as automatic and is left out of
        // the unread count.
        String auto = "hello " + context.getString(R.string.lanveria_kefy_mqtt_menu_replay_default_key);
        List<Pair<Integer, String>> replies = Arrays.asList(
                new Pair<Integer, String>(7, "We fixed it"), new Pair<Integer, String>(8, auto));
        // No saved state: only user replies count, the default-key reply does not.
        assertEquals(1, manager.countUnreadable(MessageType.INFORM, replies));

        // The last argument equals the reply's length: 11 for "We fixed it". The same id with 16,
        // the length of the longer text, is valid again, so a changed reply counts as new.
        manager.markCompleted(MessageType.INFORM, "7", "We fixed it", 11);
        MessageStateManager reloaded = new MessageStateManager(context);
        assertFalse(reloaded.isMsgValid(MessageType.INFORM, "7", "We fixed it", 11));
        assertTrue(reloaded.isMsgValid(MessageType.INFORM, "7", "We fixed it, see", 16));
        // The stored state is JSON that maps the id to that length.
        assertTrue(ConfigPrefs.getInformClickedNum(context).contains("\"7\":11"));

        // Removing the completed mark for id 7 makes the same reply valid again for any new
        // manager.
        reloaded.removeCompletedMsg(MessageType.INFORM, "7");
        assertTrue(new MessageStateManager(context).isMsgValid(MessageType.INFORM, "7", "We fixed it", 11));

        // the first completion of another type, in the same manager, is kept too
        manager.markCompleted(MessageType.COMMENT, "9", "Thanks", 6);
        // A new manager reading COMMENT 9 as not valid shows that the second type's mark was
        // written to storage.
        assertFalse(new MessageStateManager(context).isMsgValid(MessageType.COMMENT, "9", "Thanks", 6));
    }

    @Test
    public void commentNeedsActionUntilItsAdviseIdIsScored() {
        MessageStateManager manager = new MessageStateManager(context);
        ReplyInfo open = new ReplyInfo.ReplyInfoBuilder().withAdviseId(15).withReply("Try again").build();
        // Advise 15 is not yet in the scored list, so the reply is not valid.
        assertFalse(manager.isCommentValid(open));
        // With 15 in the stored "12,15", the same reply becomes valid.
        ConfigPrefs.setCommentScoredNum(context, "12,15");
        assertTrue(manager.isCommentValid(open));
        ReplyInfo fromClient = new ReplyInfo.ReplyInfoBuilder().withAdviseId(3).withFromClient(1).withReply("x").build();
        // A reply from the client is valid even though its advise id, 3, was never scored.
        assertTrue(manager.isCommentValid(fromClient));
    }
}
