/*
 * Runs one Robolectric test, through JUnitCore, against a server named on the command line. The
 * test opens the chat screen as a game would, through FeedbackManager, and picks a report type in
 * InformTypeDialog. It then makes a fixed sequence of ChatHttpService calls, printing each answer,
 * and finally renders the report and appeal history rows through InformAdapter. Answers of earlier
 * calls feed later ones: the appeal's returned id is used for the resubmission, the token from the
 * auth-with-ids call for the tokened dynamic info, and the two history arrays for the rows. main
 * passes its arguments to the test through the "example.server" system property, which run splits
 * back apart.
 */
package com.lanveria.customer.service;

import static com.lanveria.customer.service.activity.ChatJobsBase.textOf;
import static com.lanveria.customer.service.activity.ChatJobsBase.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.text.format.DateFormat;
import android.widget.FrameLayout;

import com.lanveria.context.ContextManager;
import com.lanveria.customService.FeedbackManager;
import com.lanveria.customer.service.activity.ChatJobsBase;
import com.lanveria.customer.service.activity.VipChatActivity;
import com.lanveria.customer.service.adapter.InformAdapter;
import com.lanveria.customer.service.feedback.LostUserRecord;
import com.lanveria.customer.service.feedback.ReportData;
import com.lanveria.customer.service.inform.InformType;
import com.lanveria.customer.service.inform.InformTypeDialog;
import com.lanveria.customer.service.main.ConversationClient;
import com.lanveria.customer.service.main.ConversationClient.ConnectionState;
import com.lanveria.customer.service.model.CommentGroup;
import com.lanveria.customer.service.model.CommentHistory;
import com.lanveria.customer.service.okhttp.callback.StringCallback;
import com.lanveria.customer.service.utils.ChatHttpService;
import com.lanveria.customer.service.widget.WheelView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Example, run from the command line with the server's HOST MQTT_PORT HTTP_PORT: the reports,
 * appeals, statistics, auth and dynamic-info calls of ChatHttpService that no screen makes, made
 * from the open chat as a game would make them, each answer printed; then the report and appeal
 * rows through InformAdapter.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackCallsExample {
    /**
     * The arguments are joined with single spaces and split on spaces in run, so their order is
     * host, MQTT port, HTTP port, and an argument that holds a space would shift the later ones.
     * The exit code is 0 only when the run succeeded; otherwise each failure's trace is printed
     * first and the exit code is 1.
     */
    public static void main(String[] args) {
        System.setProperty("example.server", String.join(" ", args));
        Result result = JUnitCore.runClasses(FeedbackCallsExample.class);
        for (org.junit.runner.notification.Failure f : result.getFailures()) {
            System.out.println(f.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Set in run before show is ever called; show uses it as the Context for both the adapter and
     * the parent layout.
     */
    private VipChatActivity chat;

    /** Makes one call and prints its answer as "name answer". */
    private JSONObject call(String name, Consumer<StringCallback> request) throws Exception {
        JSONObject reply = ChatJobsBase.call(request);
        System.out.println(name + " " + reply);
        return reply;
    }

    /** Prints each row's texts as InformAdapter shows them, title line first. */
    private void show(String name, int type, List<CommentHistory> rows) {
        List<CommentGroup> groups = new ArrayList<CommentGroup>();
        for (CommentHistory row : rows) {
            groups.add(new CommentGroup("#" + row.getId(), row.getTitle(), false));
        }
        InformAdapter adapter = new InformAdapter(chat, groups, rows, type);
        FrameLayout parent = new FrameLayout(chat);
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            System.out.println(name + " row\n" + textOf(adapter.getGroupView(i, true, null, parent))
                    + textOf(adapter.getChildView(i, 0, true, null, parent)).trim());
        }
    }

    /**
     * DateFormat.format reads "clock" as milliseconds since the epoch and formats it in the
     * default time zone. A record without "clock" gets 0 from optLong and so shows the epoch.
     */
    private String date(JSONObject record) {
        return DateFormat.format("yyyy-MM-dd HH:mm", record.optLong("clock")).toString();
    }

    @Test
    public void run() throws Exception {
        // Index 0 is the host, 1 the MQTT port and 2 the HTTP port, as main received them.
        String[] server = System.getProperty("example.server").split(" ");
        Activity game = Robolectric.setupActivity(Activity.class);
        ContextManager.getInstance().setContext(game);
        // "port" is the MQTT port and "httpPort" the HTTP one. The ids 7, 1 and 42 are passed
        // again to the auth and dynamic-info calls below.
        new FeedbackManager().openCustomerService(new JSONObject().put("host", server[0]).put("port", server[1])
                .put("httpPort", server[2]).put("gameId", "7").put("siteId", "1").put("stationId", "42")
                .put("role", "1").put("nickname", "Ann").toString());
        // The intent that openCustomerService started from the game activity is built into a real
        // VipChatActivity; setup runs it up to resumed.
        chat = Robolectric.buildActivity(VipChatActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        waitFor("session", () -> ConversationClient.getInstance().getState() == ConnectionState.SESSION);
        ChatHttpService http = chat.getHttpService();

        // A one-element array, because the lambda cannot assign a local variable; the dialog's
        // callback stores the chosen label in it.
        final String[] picked = new String[1];
        InformTypeDialog dialog = new InformTypeDialog(chat, label -> picked[0] = label);
        dialog.show();
        ((WheelView) dialog.findViewById(R.id.lanveria_kefu_dialog_inform_type)).setValue(2);
        dialog.findViewById(R.id.lanveria_kefu_dialog_picker_ok_btn).performClick();
        System.out.println("picked type " + picked[0]);

        ReportData report = new ReportData();
        report.setReportMid("9001");
        report.setReportType(InformType.fromLabel(picked[0]).getCode());
        report.setReportContent("sends chips to his twin");
        call("report", cb -> http.submitReport(report, cb, chat));
        LostUserRecord appeal = new LostUserRecord();
        appeal.setLostMid(77);
        appeal.setLostChip(5000);
        appeal.setLostTime("2026-12-01");
        // The first submission, with false, answers an id. That id becomes the record id, so the
        // second submission, with true and a larger chip count, refers to the same record.
        appeal.setRecordId(call("appeal", cb -> http.submitAppeal(appeal, false, cb, chat)).getInt("id"));
        appeal.setLostChip(8000);
        call("appeal resubmitted", cb -> http.submitAppeal(appeal, true, cb, chat));
        call("statistics", cb -> http.submitStatisticsInfo(null, cb));
        call("auth", http::requestAuth);
        String token = call("auth with ids", cb -> ChatHttpService.requestAuthWithIds("7", "1", "42", cb)).getString("token");
        call("dynamic info", cb -> ChatHttpService.getDynamicInfo("7", "1", "42", cb));
        call("dynamic info with token", cb -> ChatHttpService.getDynamicInfoWithToken("7", "1", "42", token, cb));
        // Both histories are read from offset 0 with a page size of 20. Their "data" arrays are
        // kept for the rows built below.
        JSONArray reports = call("report history", cb -> http.obtainInformHistory(0, 20, cb)).getJSONArray("data");
        JSONArray appeals = call("appeal history", cb -> http.obtainAppealHistory(0, 20, cb)).getJSONArray("data");
        call("advice history", cb -> http.obtainAdviseHistory(0, 20, cb));
        call("complain reply", http::getComplainReply);

        // Report rows are built from: id, formatted clock, type name from "report_type", "#mid:
        // content", two empty fields, the reply (optString gives "" when it is absent), and null.
        List<CommentHistory> rows = new ArrayList<CommentHistory>();
        for (int i = 0; i < reports.length(); i++) {
            JSONObject r = reports.getJSONObject(i);
            rows.add(new CommentHistory(r.getString("id"), date(r), InformType.fromCode(r.getInt("report_type")).toString(),
                    "#" + r.getString("report_mid") + ": " + r.getString("report_content"), "", "", r.optString("reply"), null));
        }
        show("report", InformAdapter.INFORM, rows);
        rows = new ArrayList<CommentHistory>();
        // Appeal rows carry an empty title and "#mid lost N chips on date" as their text.
        for (int i = 0; i < appeals.length(); i++) {
            JSONObject a = appeals.getJSONObject(i);
            rows.add(new CommentHistory(a.getString("id"), date(a), "", "#" + a.getLong("lost_mid") + " lost "
                    + a.getLong("lost_chip") + " chips on " + a.getString("lost_time"), "", "", a.optString("reply"), null));
        }
        // Appeals are shown with type 0, where reports pass InformAdapter.INFORM.
        show("appeal", 0, rows);
    }
}
