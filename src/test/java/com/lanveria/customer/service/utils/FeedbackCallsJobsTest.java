/*
 * Exercises the feedback-related HTTP calls of ChatHttpService from a running chat activity and
 * reads back what the server recorded or listed. The listed data is then fed into InformAdapter to
 * check the text its child rows render. Reports, appeals and advice each go out and come back
 * through their own history call. Auth and dynamic-info calls are checked against token rules. The
 * statistics call is checked for keeping a failed connection log in ConfigPrefs until a later send
 * gets through. Several tests change static Constant fields and set them back, so other tests rely
 * on that cleanup.
 */
package com.lanveria.customer.service.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.FrameLayout;

import com.lanveria.customer.service.R;
import com.lanveria.customer.service.activity.ChatJobsBase;
import com.lanveria.customer.service.adapter.InformAdapter;
import com.lanveria.customer.service.feedback.AdviseRequest;
import com.lanveria.customer.service.feedback.LostUserRecord;
import com.lanveria.customer.service.feedback.ReportData;
import com.lanveria.customer.service.inform.InformType;
import com.lanveria.customer.service.inform.InformTypeDialog;
import com.lanveria.customer.service.main.Constant;
import com.lanveria.customer.service.model.CommentGroup;
import com.lanveria.customer.service.model.CommentHistory;
import com.lanveria.customer.service.widget.WheelView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.Arrays;

/**
 * The report, appeal, advice, auth, dynamic-info and statistics calls of ChatHttpService, made
 * from the open chat against the stand-in server, each checked through its history; the report
 * type picker and InformAdapter's rows as a report screen would use them.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackCallsJobsTest extends ChatJobsBase {

    /**
     * Wraps one history entry in a single-group InformAdapter of the given type and returns the
     * text of its only child row, so tests can check the order in which fields are rendered.
     */
    private String row(int type, CommentHistory history) {
        InformAdapter adapter = new InformAdapter(activity, Arrays.asList(new CommentGroup("#" + history.getId(), "", false)),
                Arrays.asList(history), type);
        return textOf(adapter.getChildView(0, 0, true, null, new FrameLayout(activity)));
    }

    @Test
    public void aReportWithThePickedTypeIsSentAndListed() throws Exception {
        // A one-element array lets the listener lambda hand the picked label back to the test.
        final String[] picked = new String[1];
        InformTypeDialog dialog = new InformTypeDialog(activity, label -> picked[0] = label);
        dialog.show();
        ((WheelView) dialog.findViewById(R.id.lanveria_kefu_dialog_inform_type)).setValue(2);
        dialog.findViewById(R.id.lanveria_kefu_dialog_picker_ok_btn).performClick();
        assertEquals(activity.getString(R.string.lanveria_kefu_picker_dialog_inform_type3), picked[0]);
        InformType type = InformType.fromLabel(picked[0]);
        assertEquals(InformType.BRUSH, type);

        ReportData report = new ReportData();
        report.setReportMid("9001");
        // The enum's numeric code is what gets sent; for BRUSH it is 3, as the listed report_type
        // below confirms.
        report.setReportType(type.getCode());
        report.setReportContent("sends chips to his twin");
        assertEquals(0, call(cb -> activity.getHttpService().submitReport(report, cb, activity)).getInt("code"));
        JSONObject listed = call(cb -> activity.getHttpService().obtainInformHistory(0, 10, cb)).getJSONArray("data").getJSONObject(0);
        assertEquals(3, listed.getInt("report_type"));
        // The row is built from the listed fields, turning the numeric type back into its label
        // with fromCode.
        String shown = row(InformAdapter.INFORM, new CommentHistory(listed.getString("id"), listed.getString("report_mid"),
                InformType.fromCode(listed.getInt("report_type")).toString(), listed.getString("report_content"), "", "", "", null));
        // For INFORM rows the text runs reported id, record id, type label, content title, then
        // content, each on its own line.
        assertTrue(shown.contains("9001\n" + listed.getString("id") + "\n" + picked[0] + "\n"
                + activity.getString(R.string.lanveria_kefu_inform_content) + "\nsends chips to his twin"));
    }

    @Test
    public void anAppealIsSentResubmittedAndListedWithItsReply() throws Exception {
        LostUserRecord record = new LostUserRecord();
        record.setLostMid(77);
        record.setLostChip(5000);
        record.setLostTime("2026-12-01");
        // The first submit, with false, creates the appeal and returns its id. Setting that id on
        // the record and sending again with true resubmits the same appeal, so the listing shows
        // one record carrying the new 8000 chips.
        int id = call(cb -> activity.getHttpService().submitAppeal(record, false, cb, activity)).getInt("id");
        record.setRecordId(id);
        record.setLostChip(8000);
        call(cb -> activity.getHttpService().submitAppeal(record, true, cb, activity));
        JSONObject listed = call(cb -> activity.getHttpService().obtainAppealHistory(0, 10, cb)).getJSONArray("data").getJSONObject(0);
        assertEquals(id, listed.getInt("id"));
        assertEquals(8000, listed.getInt("lost_chip"));
        // The test sets no device type, so the 2 listed here comes from outside the record's
        // setters.
        assertEquals(2, listed.getInt("device_type"));
        // The reply is written straight into the server's stored appeal, and getComplainReply must
        // return it.
        server.getHttpApi().records("appeal").get(0).put("reply", "Chips returned");
        assertEquals("Chips returned", call(cb -> activity.getHttpService().getComplainReply(cb))
                .getJSONArray("data").getJSONObject(0).getString("reply"));
        // the other-type rows: no titles, an addition button
        String shown = row(0, new CommentHistory("" + id, "77", "", "lost 8000", "", "", "Chips returned", null));
        // With type 0 the row leaves out the second field, so the reported id "77" must not
        // appear.
        assertFalse(shown.contains("77"));
        assertTrue(shown.contains("lost 8000\nChips returned\n" + activity.getString(R.string.lanveria_kefu_inform_additon)));
        // a copy keeps its own error list
        record.setErrorInfo("lost_time,ip");
        LostUserRecord copy = record.clone();
        copy.setErrorInfo("bank");
        // hasError finds one name in the comma-separated list, so "ip" is found, while "bank", set
        // only on the copy, is not.
        assertTrue(record.hasError("ip"));
        assertFalse(record.hasError("bank"));
    }

    @Test
    public void advicePostedIsListedAsAFeedbackRow() throws Exception {
        AdviseRequest advice = new AdviseRequest();
        advice.setContent("more tables please");
        advice.setPhone("555-0100");
        advice.setAdviseType(1);
        // The answer to submitAdvise is not checked here; the listing below is what proves the
        // advice was stored.
        call(cb -> activity.getHttpService().submitAdvise(advice, cb, activity));
        JSONObject listed = call(cb -> activity.getHttpService().obtainAdviseHistory(0, 10, cb)).getJSONArray("data").getJSONObject(0);
        assertEquals("more tables please", listed.getString("content"));
        String shown = row(InformAdapter.FEEDBACK, new CommentHistory(listed.getString("id"), "#" + listed.getString("id"),
                "Suggestion", listed.getString("content"), listed.getString("phone"), listed.optString("mail"), "", null));
        // FEEDBACK rows start with the type label, then the content title, content and phone, each
        // on its own line.
        assertTrue(shown.startsWith("Suggestion\n" + activity.getString(R.string.lanveria_kefu_comment_content)
                + "\nmore tables please\n555-0100\n"));
        // rows updated with no list show none, and the next list is taken
        InformAdapter adapter = new InformAdapter(activity, null, null, InformAdapter.FEEDBACK);
        // Null lists given at construction and on update must both leave zero groups rather than
        // fail.
        adapter.updateData(null, null, false);
        assertEquals(0, adapter.getGroupCount());
        adapter.updateData(Arrays.asList(new CommentGroup("#1", "", false)),
                Arrays.asList(new CommentHistory("1", "#1", "Suggestion", "more tables please", "", "", "", null)), false);
        assertEquals(1, adapter.getGroupCount());
        assertTrue(textOf(adapter.getChildView(0, 0, true, null, new FrameLayout(activity))).contains("more tables please"));
    }

    @Test
    public void authDynamicInfoAndTheConnectionLogKeptUntilAccepted() throws Exception {
        assertTrue(call(cb -> activity.getHttpService().requestAuth(cb)).getString("token").length() > 0);
        // requestAuthWithIds yields the token that is reused below for the token-checked
        // dynamic-info call.
        String token = call(cb -> ChatHttpService.requestAuthWithIds("7", "1", "42", cb)).getString("token");
        // The server answers with an fid made of the three ids joined by slashes.
        assertEquals("7/1/42", call(cb -> ChatHttpService.getDynamicInfo("7", "1", "42", cb)).getJSONObject("data").getString("fid"));
        assertEquals(0, call(cb -> ChatHttpService.getDynamicInfoWithToken("7", "1", "42", token, cb)).getInt("code"));
        // A token the server did not issue gets code 1, while the issued one gets 0.
        assertEquals(1, call(cb -> ChatHttpService.getDynamicInfoWithToken("7", "1", "42", "forged", cb)).getInt("code"));
        // isHttps and token are static, so the finally block turns https off and clears the token
        // whatever fails.
        Constant.isHttps = true;
        try {
            // over https a token is fetched first, then kept
            assertEquals(0, call(cb -> ChatHttpService.getDynamicInfo("7", "1", "42", cb)).getInt("code"));
            assertTrue(ChatHttpService.hasToken());
            // a failed token request reaches the caller (the next test sets the addresses again)
            Constant.token = null;
            // Binding port 0 picks a free port, and closing the socket when the block ends leaves
            // that port refusing connections.
            try (ServerSocket refused = new ServerSocket(0)) {
                Constant.HTTPS_AUTH_URL = "http://127.0.0.1:" + refused.getLocalPort() + "/auth";
            }
            // The refused token request reaches the caller as code -2 in the dynamic-info answer.
            assertEquals(-2, call(cb -> ChatHttpService.getDynamicInfo("7", "1", "42", cb)).getInt("code"));
        } finally {
            Constant.isHttps = false;
            Constant.token = null;
        }

        String url = Constant.HTTP_SUBMIT_STATISTICAL_MESSAGE_URI;
        // Points the statistics address at a port whose socket is closed right after, so the first
        // send fails.
        ServerSocket closed = new ServerSocket(0);
        Constant.HTTP_SUBMIT_STATISTICAL_MESSAGE_URI = "http://127.0.0.1:" + closed.getLocalPort() + "/statistics";
        closed.close();
        activity.getHttpService().submitStatisticsInfo(null, null);
        // After the failed send, the connection log stays in the ConfigPrefs history under
        // "conn_log".
        waitFor("kept", () -> ConfigPrefs.getConnectStatisticalHistory(activity).contains("conn_log"));
        Constant.HTTP_SUBMIT_STATISTICAL_MESSAGE_URI = url;
        // Sending again to the real address empties the kept history.
        activity.getHttpService().submitStatisticsInfo(null, null);
        waitFor("accepted", () -> ConfigPrefs.getConnectStatisticalHistory(activity).isEmpty());
        // Only this second send could reach the server, yet two statistics records arrive.
        assertEquals(2, server.getHttpApi().records("statistics").size());
        assertEquals("Android", server.getHttpApi().records("statistics").get(0).getString("deviceType"));
    }
}
