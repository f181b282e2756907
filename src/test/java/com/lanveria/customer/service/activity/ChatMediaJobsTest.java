package com.lanveria.customer.service.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.lanveria.customer.service.R;
import com.lanveria.customer.service.client.mqttv3.MqttMessage;
import com.lanveria.customer.service.comments.LanveriaKefuCommentsActivity;
import com.lanveria.customer.service.main.ChatAdapter;
import com.lanveria.customer.service.main.ConversationClient;
import com.lanveria.customer.service.main.ConversationClient.ConnectionState;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

/**
 * Pictures, voice, history and the end-of-session rating, run from the chat screen against the
 * stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatMediaJobsTest extends ChatJobsBase {

    /**
     * Bytes that are not an image, so decoding them fails once invalid image data is disallowed.
     */
    private static final byte[] PICTURE = "picture bytes".getBytes();

    /**
     * Returns the first match in list order, or null, which waitFor conditions test for. It
     * iterates a copy so that messages added from other threads during the loop do not disturb it.
     */
    private MqttMessage row(MqttMessage.Type type, MqttMessage.Direct direct) {
        for (MqttMessage m : new ArrayList<MqttMessage>(activity.getChatAdapter().getMessages())) {
            if (m.getType() == type && m.direct == direct) return m;
        }
        return null;
    }

    /**
     * Binds with a null convert view, so every call makes and binds a new view; the fetch-once
     * test relies on this to bind the same row repeatedly.
     */
    private View view(MqttMessage message) {
        ChatAdapter adapter = activity.getChatAdapter();
        return adapter.getView(adapter.getMessages().indexOf(message), null, activity.getListView());
    }

    /**
     * True when any event recorded under KEY starts with "chat:" and contains the given text.
     */
    private boolean sent(String part) {
        for (String event : server.events(KEY)) {
            if (event.startsWith("chat:") && event.contains(part)) return true;
        }
        return false;
    }

    @Test
    public void aPickedPictureIsUploadedAndPublished() throws Exception {
        // as on a device, bytes that are not a picture do not decode
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // The gallery cursor has one row. Every column maps to index 0, so the display name read
        // from it is "beach.png" and every int read from it is 1.
        pick("content://gallery/images/1", new BaseCursor() {
            public int getCount() { return 1; }
            public boolean moveToFirst() { return true; }
            public int getColumnIndex(String column) { return 0; }
            public int getInt(int column) { return 1; }
            public String getString(int column) { return "beach.png"; }
            public void close() {}
        }, new ByteArrayInputStream(PICTURE));
        // The chat event gets "remoteUrl" only after the upload, so this waits for the published
        // message rather than the local row.
        waitFor("published", () -> sent("remoteUrl"));
        MqttMessage sent = row(MqttMessage.Type.IMAGE, MqttMessage.Direct.SEND);
        waitFor("sent", () -> sent.status == MqttMessage.Status.SUCCESS);
        // A finished upload reports 100 as its current upload length.
        assertEquals(100, sent.getCurUploadLength());
        assertTrue(sent("beach"));
        // compressing failed, so the copy itself was sent, and it stays for the row
        assertTrue(new File(sent.getSourceUri().getPath()).exists());
    }

    /** A document picker's row: a display name and no _id column; no row for a null name. */
    private BaseCursor named(String name) {
        return new BaseCursor() {
            public int getCount() { return name == null ? 0 : 1; }
            public boolean moveToFirst() { return name != null; }
            public int getColumnIndex(String column) { return OpenableColumns.DISPLAY_NAME.equals(column) ? 0 : -1; }
            public String getString(int column) { return name; }
            public void close() {}
        };
    }

    /**
     * Mirrors what a device picker returns: the cursor and stream are registered before the click,
     * and the started-for-result intent is answered with RESULT_OK and the URI as its data.
     */
    private void pick(String uri, BaseCursor cursor, InputStream content) {
        shadowOf(activity.getContentResolver()).setCursor(Uri.parse(uri), cursor);
        shadowOf(activity.getContentResolver()).registerInputStream(Uri.parse(uri), content);
        activity.findViewById(R.id.lanveria_kefu_chat_picture).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse(uri)));
    }

    @Test
    public void aPickedDocumentIsCopiedAgainAfterAFailedCopy() throws Exception {
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // The stream fails on its first read, so the first copy fails midway.
        pick("content://docs/1", named("doc.png"), new InputStream() {
            public int read() throws IOException { throw new IOException("gone"); }
        });
        File copy = new File(activity.getFilesDir(), "doc.png");
        // The partial copy is deleted, so the second pick under the same name writes a new file.
        waitFor("failed copy removed", () -> !copy.exists());
        pick("content://docs/2", named("doc.png"), new ByteArrayInputStream(PICTURE));
        waitFor("published", () -> sent("doc"));
        // The copy's length equals the full PICTURE length, which shows the second copy completed.
        assertEquals(PICTURE.length, copy.length());
        // with no name there is nothing to copy, and no picture is sent
        pick("content://docs/3", named(null), new ByteArrayInputStream(PICTURE));
        // Running the looper lets any posted work finish before counting; the count of sent image
        // rows stays at the one from the successful pick.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, activity.getChatAdapter().getMessages().stream()
                .filter(m -> m.getType() == MqttMessage.Type.IMAGE && m.direct == MqttMessage.Direct.SEND).count());
    }

    @Test
    public void aReceivedPictureIsShownAckedAndOpensInTheBrowser() throws Exception {
        // putFile gives the path the server serves the bytes under. The sequence number returned
        // by say is what the ack must carry.
        String url = "http://127.0.0.1:" + server.getHttpPort() + server.getHttpApi().putFile("sunset.png", PICTURE);
        long seq = server.say(KEY, "" + MqttMessage.Type.IMAGE.getValue(), url);
        waitFor("shown", () -> row(MqttMessage.Type.IMAGE, MqttMessage.Direct.RECEIVE) != null);
        waitFor("acked", () -> server.acks(KEY).toString().contains("" + seq));
        // Granted before the tap. The browser intent's first "imagePaths" entry must be a file
        // that exists on disk, and the browser is then built from that intent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        view(row(MqttMessage.Type.IMAGE, MqttMessage.Direct.RECEIVE)).findViewById(R.id.iv_sendPicture).performClick();
        Intent browse = shadowOf(activity).getNextStartedActivity();
        String[] paths = browse.getStringArrayExtra("imagePaths");
        assertTrue(new File(paths[0]).exists());
        Robolectric.buildActivity(LanveriaImageBrowser.class, browse).setup();
    }

    /** A picture the server answers 404 for is not shown; the next one is. */
    @Test
    public void aReceivedPictureTheServerLacksIsNotShown() throws Exception {
        String base = "http://127.0.0.1:" + server.getHttpPort();
        // This path was never put on the server, so it answers 404, as the test's comment says.
        server.say(KEY, "" + MqttMessage.Type.IMAGE.getValue(), base + "/file/gone.png");
        server.say(KEY, "" + MqttMessage.Type.IMAGE.getValue(), base + server.getHttpApi().putFile("sunset.png", PICTURE));
        // The missing picture was sent first, so the later one showing is not enough on its own.
        // 25 rounds of 20 ms sleeps and idles give the failed one time to show before its absence
        // is checked.
        waitFor("shown", () -> pictures().contains("sunset.png"));
        for (int i = 0; i < 25; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(pictures().contains("gone.png"));
    }

    /** A picture row whose file is gone is fetched once, not again on each bind, and a failed fetch stays failed. */
    @Test
    public void aPictureRowWhoseFileIsGoneIsFetchedOnce() throws Exception {
        AtomicInteger fetches = new AtomicInteger();
        // A separate server on a free port counts every request and answers each with 404 and no
        // body (length -1).
        HttpServer files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        files.createContext("/", ex -> {
            fetches.incrementAndGet();
            ex.sendResponseHeaders(404, -1);
            ex.close();
        });
        files.start();
        MqttMessage picture = new MqttMessage();
        picture.setType(MqttMessage.Type.IMAGE);
        picture.direct = MqttMessage.Direct.RECEIVE;
        // The row points at a cache file that does not exist, so binding it starts a fetch from
        // the URL below.
        picture.setSourceRealPath(new File(activity.getCacheDir(), "gone.png").getPath());
        picture.setUploadUrl("http://127.0.0.1:" + files.getAddress().getPort() + "/gone.png");
        activity.getChatAdapter().addMessage(picture);
        // Two binds before the fetch fails and one after it. The 200 ms pause lets any further
        // request arrive before the count is read; exactly one request is expected.
        view(picture);
        view(picture);
        waitFor("failed", () -> picture.status == MqttMessage.Status.FAIL);
        view(picture);
        Thread.sleep(200);
        files.stop(0);
        assertEquals(1, fetches.get());
    }

    private String pictures() {
        // Source URIs joined with spaces; a message without a source URI contributes "null".
        return activity.getChatAdapter().getMessages().stream().map(m -> "" + m.getSourceUri()).collect(Collectors.joining(" "));
    }

    @Test
    public void aRecordedVoiceIsSentAndPlaysUntilTappedAgain() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        View voice = activity.findViewById(R.id.lanveria_kefu_chat_voice);
        // The press starts recording into the activity's "voiceFile" field, which is read by
        // reflection and given a few bytes of content.
        voice.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        Files.write(((File) ReflectionHelpers.getField(activity, "voiceFile")).toPath(), "amr".getBytes());
        // Holding for 2 seconds on the main looper's clock makes the release yield a length of 2,
        // which the published "voiceLength":2 checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        voice.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
        waitFor("published", () -> sent("\"voiceLength\":2"));
        MqttMessage clip = row(MqttMessage.Type.VOICE, MqttMessage.Direct.SEND);
        waitFor("sent", () -> clip.status == MqttMessage.Status.SUCCESS);
        // Registers a 2000 ms duration for the clip's path, so ShadowMediaPlayer has media
        // information when the bubble plays it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getSourceUri().getPath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
        View bubble = view(clip).findViewById(R.id.bubble);
        // The first tap starts playback once the looper has run; the second tap stops it, and
        // voicePlaying is false right after the click.
        bubble.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ChatAdapter.voicePlaying);
        bubble.performClick();
        assertFalse(ChatAdapter.voicePlaying);
    }

    @Test
    public void pagesOfTheLocalStoreHoldTheLinesJustOlderThanThoseShown() throws Exception {
        // The first session stores an incoming line and a question with its answer. The chat is
        // then closed and the client cleared as in closeChat, and reopened against the same
        // server, so the second session reads that store.
        server.say(KEY, "older news");
        waitFor("received", () -> texts().contains("older news"));
        ((EditText) activity.findViewById(R.id.lanveria_kefu_chat_input)).setText("newer question");
        activity.findViewById(R.id.lanveria_kefu_chat_send).performClick();
        waitFor("answered", () -> texts().contains("You wrote \"newer question\" (2 words)"));
        controller.pause().stop().destroy();
        ConversationClient.clearInstance();
        openChat();
        // A sent hint row marks the reopened screen as ready before the next question is typed.
        waitFor("ready", () -> row(MqttMessage.Type.HINT, MqttMessage.Direct.SEND) != null);
        ((EditText) activity.findViewById(R.id.lanveria_kefu_chat_input)).setText("third one");
        activity.findViewById(R.id.lanveria_kefu_chat_send).performClick();
        // the first answer brings a page of two stored lines, a pull the rest
        waitFor("first page", () -> texts().size() == 4);
        assertEquals(Arrays.asList("newer question", "You wrote \"newer question\" (2 words)", "third one",
                "You wrote \"third one\" (2 words)"), texts());
        // The pull asks for one more page, which brings the single remaining stored line, "older
        // news", to the top.
        activity.getChatAdapter().loadMoreMessages();
        waitFor("next page", () -> texts().size() == 5);
        assertEquals("older news", texts().get(0));
    }

    private List<String> texts() {
        List<String> texts = new ArrayList<String>();
        for (MqttMessage m : new ArrayList<MqttMessage>(activity.getChatAdapter().getMessages())) {
            if (m.getType() == MqttMessage.Type.TXT) texts.add(m.getTextMessageBody());
        }
        return texts;
    }

    /**
     * Depth first, returning the first TextView whose text ends with the given text. Menu items
     * render with a number prefix such as "1.", so an exact match would not find them.
     */
    private View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().endsWith(text)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void aRobotMenuItemIsSentAndItsLeaveMessageItemOpensTheForm() throws Exception {
        // The session is moved to the robot desk; the wait requires both the desk's site id "1"
        // and the SESSION state again.
        server.shiftSession(KEY, "kefu/1/robot");
        waitFor("robot desk", () -> "1".equals(ConversationClient.getInstance().getConfig().getServiceSiteId())
                && ConversationClient.getInstance().getState() == ConnectionState.SESSION);
        // The menu's links have types 1 and 21. The menu renders them numbered by their "value",
        // under the "head" text.
        server.say(KEY, "" + MqttMessage.Type.ROBOT.getValue(), "{\"head\":\"How can we help?\",\"links\":["
                + "{\"type\":1,\"text\":\"Lost chips\",\"value\":1},{\"type\":21,\"text\":\"Leave a message\",\"value\":2}]}");
        waitFor("menu", () -> row(MqttMessage.Type.ROBOT, MqttMessage.Direct.RECEIVE) != null);
        View menu = view(row(MqttMessage.Type.ROBOT, MqttMessage.Direct.RECEIVE));
        assertTrue(textOf(menu).contains("How can we help?\n1.Lost chips\n2.Leave a message"));
        // Tapping the type 1 item sends its text, which the server answers. Tapping the type 21
        // item starts LanveriaKefuCommentsActivity instead.
        find(menu, "Lost chips").performClick();
        waitFor("answer", () -> texts().contains("You chose \"Lost chips\""));
        find(menu, "Leave a message").performClick();
        assertEquals(LanveriaKefuCommentsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theServiceIsRatedWhenItEndsTheSession() throws Exception {
        // Ending the session from the server side moves the client to FINSHED and shows the rating
        // dialog, the latest AlertDialog.
        server.endSession(KEY, 1);
        waitFor("ended", () -> ConversationClient.getInstance().getState() == ConnectionState.FINSHED);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((RatingBar) dialog.findViewById(R.id.lanveria_kefu_rating_respond)).setRating(3);
        ((RatingBar) dialog.findViewById(R.id.lanveria_kefu_rating_attitude)).setRating(4);
        // Only two bars are set; the experience bar is left alone and is expected as 5 in the
        // posted record.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("rated", () -> server.getHttpApi().records("rating").size() == 1);
        JSONObject rating = server.getHttpApi().records("rating").get(0);
        assertEquals(3, rating.getInt("respond_rating"));
        assertEquals(4, rating.getInt("attitude_rating"));
        assertEquals(5, rating.getInt("experience_rating"));
        // The rating names the session that the server just ended.
        assertEquals(server.session(KEY).sessionId, rating.getString("session_id"));
    }
}
