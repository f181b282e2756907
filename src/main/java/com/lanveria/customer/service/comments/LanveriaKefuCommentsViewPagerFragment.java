/*
 * Loads the user's earlier leave-messages page by page from obtainAdviseHistory into an expandable
 * list, with one group row and one child row built from each JSON row. refresh(true) asks from
 * offset 0 and hands the adapter a fresh set; refresh(false) asks from the current group count for
 * the next page. The scroll listener calls it once the list's end is visible, but only while
 * hasMore is set and no request is in flight. addRow derives each group's badge from
 * MessageStateManager. Expanding a group records its last reply with markCompleted and clears the
 * badge.
 */
package com.lanveria.customer.service.comments;

import android.app.Fragment;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;

import com.lanveria.customer.service.R;
import com.lanveria.customer.service.adapter.CommentAdapter;
import com.lanveria.customer.service.feedback.ReplyInfo;
import com.lanveria.customer.service.model.CommentGroup;
import com.lanveria.customer.service.model.CommentHistory;
import com.lanveria.customer.service.okhttp.callback.StringCallback;
import com.lanveria.customer.service.utils.MessageStateManager;
import com.lanveria.customer.service.utils.MessageStateManager.MessageType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Call;

/**
 * The list of the user's earlier messages (obtainAdviseHistory), each with the service's replies.
 * A group shows a badge while its last reply is unread (MessageStateManager); expanding it marks
 * the reply read. Scrolling to the end loads the next page.
 */
public class LanveriaKefuCommentsViewPagerFragment extends Fragment {

    /**
     * Page size. A page that returns exactly 20 rows means more may follow. A shorter page ends
     * paging, so a total of exactly 40 costs one extra request that comes back empty.
     */
    private static final int LIMIT = 20;

    /**
     * Set in onCreateView. refresh reads it and the adapter, so refresh must not run before the
     * view has been created.
     */
    private LanveriaKefuCommentsActivity activity;
    private CommentAdapter adapter;
    /**
     * True while a history request is in flight. It keeps repeated onScroll calls from sending the
     * same page twice.
     */
    private boolean loading;
    /**
     * Starts false, so scrolling requests nothing until the first page has answered.
     */
    private boolean hasMore;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast means this fragment can only be hosted by LanveriaKefuCommentsActivity; any
        // other host throws ClassCastException here.
        activity = (LanveriaKefuCommentsActivity) getActivity();
        ExpandableListView listView = new ExpandableListView(activity);
        // The adapter starts with no data (both lists null); the first refresh fills it.
        adapter = new CommentAdapter(this, null, null, activity, activity.isShowContact());
        listView.setAdapter(adapter);
        listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                // Each group has a single child, at index 0, which carries the whole message and
                // all its replies.
                CommentHistory child = (CommentHistory) adapter.getChild(groupPosition, 0);
                List<ReplyInfo> replies = child.getReplies();
                // A message without replies has nothing to mark, so its group keeps whatever badge
                // it has.
                if (replies != null && !replies.isEmpty()) {
                    // Passes the same message id, last reply text and reply count that addRow
                    // hands to isMsgValidWithFlags, so a later load compares against what was seen
                    // here.
                    activity.getMessageStateManager().markCompleted(MessageType.COMMENT, child.getId(),
                            replies.get(replies.size() - 1).getReply(), replies.size());
                    ((CommentGroup) adapter.getGroup(groupPosition)).setBadge(false);
                }
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
                // Example: first 15, visible 6, total 20 gives 21 >= 20, so the next page loads.
                // total > 0 stops it from firing on an empty list.
                if (hasMore && !loading && total > 0 && first + visible >= total) {
                    refresh(false);
                }
            }
        });
        // The first page is requested as soon as the view is built.
        refresh(true);
        return listView;
    }

    /**
     * true reloads the list from its first page; false appends the next page.
     */
    public void refresh(final boolean reload) {
        loading = true;
        // Offset of the page. With two full pages shown, getGroupCount is 40, so the request asks
        // for rows from 40 on. This works because addRow adds exactly one group per returned row.
        int start = reload ? 0 : adapter.getGroupCount();
        activity.getHttpService().obtainAdviseHistory(start, LIMIT, new StringCallback() {
            @Override
            public void onResponse(String response) {
                // Cleared before parsing, so an error code or bad JSON does not block later scroll
                // loads.
                loading = false;
                try {
                    JSONObject json = new JSONObject(response);
                    // A non-zero code leaves the list and hasMore as they were.
                    if (json.optInt("code", -1) != 0) {
                        return;
                    }
                    JSONArray data = json.optJSONArray("data");
                    List<CommentGroup> groups = new ArrayList<CommentGroup>();
                    List<CommentHistory> childs = new ArrayList<CommentHistory>();
                    // A missing data array counts as an empty page: no rows, and hasMore becomes
                    // false.
                    for (int i = 0; data != null && i < data.length(); i++) {
                        addRow(data.getJSONObject(i), groups, childs);
                    }
                    // Example: 20 rows give true; 7 rows give false, and further scrolling loads
                    // nothing.
                    hasMore = groups.size() == LIMIT;
                    // The third argument is !reload: false for a reload from offset 0, true for a
                    // next page.
                    adapter.updateData(groups, childs, !reload);
                } catch (JSONException e) {
                    // One row that is not a JSON object aborts the whole page; nothing is added
                    // and hasMore keeps its old value.
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Call call, Exception e) {
                // A failed page changes nothing else, so the next scroll that reaches the end asks
                // for the same offset again.
                loading = false;
            }
        });
    }

    @SuppressWarnings("unchecked")
    private void addRow(JSONObject row, List<CommentGroup> groups, List<CommentHistory> childs) {
        MessageStateManager states = activity.getMessageStateManager();
        String id = row.optString("id");
        // clock is read as epoch milliseconds; a missing clock becomes 0 and shows as the epoch
        // date in the local time zone.
        String date = DateFormat.format("yyyy-MM-dd HH:mm", row.optLong("clock")).toString();
        String[] types = activity.getResources().getStringArray(R.array.lanveria_kefu_advise_types);
        int adviseType = row.optInt("advise_type");
        // advise_type is 1-based, as the activity submits spinner position + 1. Example: 2 gives
        // types[1]. A missing (0) or out-of-range code shows as an empty string.
        String type = adviseType > 0 && adviseType <= types.length ? types[adviseType - 1] : "";
        JSONArray thread = row.optJSONArray("replies");
        int length = thread == null ? 0 : thread.length();
        List<ReplyInfo> replies = null;
        boolean badge = false;
        if (length > 0) {
            // getReplies is called twice on the same thread array: false yields the ReplyInfo list
            // and true a map keyed by int/string pairs. Both are unchecked casts, hence the
            // annotation on addRow.
            replies = (List<ReplyInfo>) states.getReplies(length, thread, false);
            Map<Pair<Integer, String>, Boolean> last = (Map<Pair<Integer, String>, Boolean>) states.getReplies(length, thread, true);
            // Only messages with at least one reply can get a badge; it depends on the id, the
            // last reply's text, the map and the reply count.
            badge = states.isMsgValidWithFlags(MessageType.COMMENT, id, replies.get(length - 1).getReply(), last, length);
        }
        // The group title is "#" plus the id, e.g. "#57".
        groups.add(new CommentGroup("#" + id, date, badge));
        childs.add(new CommentHistory(id, date, type, row.optString("content"), row.optString("phone"),
                row.optString("mail"), row.optString("reply"), replies));
    }
}
