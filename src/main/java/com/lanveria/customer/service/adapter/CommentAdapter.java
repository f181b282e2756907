/*
 * Binds feedback records to an expandable list in which each group header has exactly one child
 * row showing the record's details, its reply thread and a feedback area. The childs list is
 * indexed by group position, so it must hold at least as many entries as groups. getChildView
 * decides from the last reply whether the feedback area shows nothing, a describe layout or an
 * additional-comment layout, and saves each group's layouts in SparseArrays that the click
 * listeners later toggle. Submitting an additional comment goes through a dialog, a network
 * request and, on success, a fragment refresh. updateData either appends to the lists or replaces
 * them, then redraws.
 */
package com.lanveria.customer.service.adapter;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.lanveria.customer.service.R;
import com.lanveria.customer.service.feedback.ReplyInfo;
import com.lanveria.customer.service.activity.BaseActivity;
import com.lanveria.customer.service.activity.IMCommentRateActivity;
import com.lanveria.customer.service.comments.LanveriaKefuCommentsActivity;
import com.lanveria.customer.service.comments.LanveriaKefuCommentsViewPagerFragment;
import com.lanveria.customer.service.main.ConversationClient;
import com.lanveria.customer.service.model.CommentGroup;
import com.lanveria.customer.service.model.CommentHistory;
import com.lanveria.customer.service.okhttp.callback.StringCallback;
import com.lanveria.customer.service.utils.ConversationCache;
import com.lanveria.customer.service.utils.DensityUtil;
import com.lanveria.customer.service.utils.DialogUtil;
import com.lanveria.customer.service.utils.MessageStateManager.MessageType;
import com.lanveria.customer.service.widget.BadgeView;
import com.lanveria.customer.service.widget.ExpandedParentLayout;
import com.lanveria.customer.service.widget.ViewUtils;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

import org.json.JSONObject;

public class CommentAdapter extends BaseExpandableListAdapter {
    /**
     * groups whose additional layout was opened
     */
    private SparseArray<Boolean> mExpandedStates = new SparseArray<Boolean>();

    /**
     * additional comment layout of each group
     */
    private SparseArray<RelativeLayout> mLayouts = new SparseArray<RelativeLayout>();
    /**
     * original describe layout of each group
     */
    private SparseArray<RelativeLayout> mDescribeLayouts = new SparseArray<RelativeLayout>();

    /**
     * Parallel lists: getChildView and getChild read childs with the group position as index,
     * because getChildrenCount fixes one child per group.
     */
    private List<CommentGroup> groups;
    private List<CommentHistory> childs;
    private LayoutInflater inflater;
    private LanveriaKefuCommentsActivity activity;
    /**
     * Picks the contact field: true shows the phone number under a contact-information label set
     * at inflation, false shows the email under the layout's own label.
     */
    private boolean showContactInformation;

    /**
     * Holds the most recently constructed adapter; each constructor call replaces it.
     */
    public static CommentAdapter instance;

    private LanveriaKefuCommentsViewPagerFragment fragment;

    /**
     * Null lists become new empty lists; non-null lists are held by reference, so later appends in
     * updateData change the caller's list too.
     */
    public CommentAdapter(LanveriaKefuCommentsViewPagerFragment parent, List<CommentGroup> groups, List<CommentHistory> childs, LanveriaKefuCommentsActivity activity,
            boolean showContactInformation) {
        this.activity = activity;
        this.showContactInformation = showContactInformation;
        this.inflater = LayoutInflater.from(activity);
        this.groups = groups == null ? new ArrayList<CommentGroup>() : groups;
        this.childs = childs == null ? new ArrayList<CommentHistory>() : childs;
        instance = this;
        fragment = parent;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Returns the record for the group; with one child per group, childPosition is ignored.
        return childs.get(groupPosition);

    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.lanveria_kefu_comment_expanded_view, null);
            holder.contactLayout = convertView.findViewById(R.id.lanveria_kefu_contact_show);
            holder.title = convertView.findViewById(R.id.lanveria_kefu_comment_history_title_show);
            holder.type = convertView.findViewById(R.id.lanveria_kefu_comment_history_type_show);
            holder.unknownTitle = convertView.findViewById(R.id.lanveria_kefu_comment_history_unknown_title_show);
            // The label is set only when the view is inflated. Recycled views keep it, which works
            // because showContactInformation is fixed for the adapter's lifetime.
            if (showContactInformation) {
                holder.unknownTitle.setText(activity.getString(R.string.lanveria_kefu_comment_contact_information) + ":");
            }
            holder.unknown = convertView.findViewById(R.id.lanveria_kefu_comment_history_unknown_show);
            holder.context = convertView.findViewById(R.id.lanveria_kefu_comment_history_context_show);
            holder.callback = convertView.findViewById(R.id.lanveria_kefu_comment_history_callback_show);
            holder.feedbackLayout = convertView.findViewById(R.id.lanveria_kefu_comment_history_feedback);
            holder.describeLayout = convertView.findViewById(R.id.lanveria_kefu_comment_history_feedback_describe);
            holder.additionalLayout = convertView.findViewById(R.id.lanveria_kefu_comment_history_feedback_addtional_comment);
            holder.fixLayout = convertView.findViewById(R.id.lanveria_kefu_comment_history_feedback_fix_layout);
            holder.unfixLayout = convertView.findViewById(R.id.lanveria_kefu_comment_history_feedback_unfix_layout);
            holder.additionalClick = convertView.findViewById(R.id.lanveria_kefu_comment_history_feedback_addtional_comment_click);
            holder.callbackLayout = convertView.findViewById(R.id.lanveria_kefu_comment_history_callback_layout);
            holder.dynamicLayout = convertView.findViewById(R.id.lanveria_kefu_comment_history_dynamic_layout);

            // The holder is kept on the row's tag so a recycled row skips the lookups above.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.title.setText(childs.get(groupPosition).getTitle());
        holder.type.setText(childs.get(groupPosition).getType());

        // Only the hidden case is applied here; otherwise the contact layout keeps the visibility
        // it already has.
        if (!isContactVisible()) {
            holder.contactLayout.setVisibility(View.GONE);
        }
        
        if(showContactInformation) {
        	holder.unknown.setText(childs.get(groupPosition).getPhoneNum());
        } else {
        	holder.unknown.setText(childs.get(groupPosition).getEmail());
        }
        
        holder.context.setText(childs.get(groupPosition).getContent());

        // showAdditionalClickListener reads this group position back to find the layouts saved for
        // the group.
        holder.unfixLayout.setTag(Integer.valueOf(groupPosition));

        holder.fixLayout.setOnClickListener(fixClickListener);
        holder.unfixLayout.setOnClickListener(showAdditionalClickListener);
        holder.additionalClick.setOnClickListener(submitClickListener);

        List<ReplyInfo> replies = childs.get(groupPosition).getReplies();
        int length = 0;
        // With no replies, the single callback text is shown after ConversationCache formatting
        // and set as spannable; otherwise the dynamic layout is rebuilt from the replies.
        if (replies == null || replies.size() == 0) {
            holder.callbackLayout.setVisibility(View.VISIBLE);
            holder.dynamicLayout.setVisibility(View.GONE);
            CharSequence callback = ConversationCache.toSpannable(activity, ConversationCache.formatText(activity, childs.get(groupPosition).getCallback()));
            holder.callback.setText(callback, TextView.BufferType.SPANNABLE);
        } else {
            // fill reply dynamic view
            if (replies != null && replies.size() > 0) {
                holder.callbackLayout.setVisibility(View.GONE);
                holder.dynamicLayout.setVisibility(View.VISIBLE);

                length = replies.size();
                // Both buttons carry the last reply on their tags, and fixClickListener and
                // submitClickListener read its reply and advise ids from there.
                holder.fixLayout.setTag(replies.get(length - 1));
                holder.additionalClick.setTag(replies.get(length - 1));
                fillReplies(holder.dynamicLayout, length, replies);
            }

        }

        // Saved after binding so the listeners toggle the views that now show this group.
        mLayouts.put(groupPosition, holder.additionalLayout);
        mDescribeLayouts.put(groupPosition, holder.describeLayout);

        // decide the feedback layouts' visibility from the last reply
        if (replies != null && length > 0) {
            ReplyInfo lastReply = replies.get(length - 1);
            String reply = lastReply.getReply();
            boolean isScored = activity.getMessageStateManager().isCommentValid(lastReply);
            if (isScored) {
                holder.feedbackLayout.setVisibility(View.GONE);
            } else if (activity.getMessageStateManager().isUserReply(MessageType.COMMENT, reply)) {
                if (mExpandedStates.get(groupPosition) == null) {
                    holder.feedbackLayout.setVisibility(View.VISIBLE);
                    holder.describeLayout.setVisibility(View.VISIBLE);
                    holder.additionalLayout.setVisibility(View.GONE);
                } else {
                    holder.feedbackLayout.setVisibility(View.VISIBLE);
                    holder.describeLayout.setVisibility(View.GONE);
                    holder.additionalLayout.setVisibility(View.VISIBLE);
                }

            } else {
                holder.feedbackLayout.setVisibility(View.VISIBLE);
                holder.describeLayout.setVisibility(View.GONE);
                holder.additionalLayout.setVisibility(View.VISIBLE);
            }
        } else {
            holder.feedbackLayout.setVisibility(View.GONE);
        }

        return convertView;
    }    
    
    private boolean isContactVisible() {
		return ConversationClient.getInstance().getConfig().isShowContact();
	}

	/**
	 * Rebuilds the layout with one row per shown reply, each holding a grey heading and the
	 * formatted reply text. A reply is skipped when it and the next both have fromClient 0, so
	 * only the last of such a run appears, and the final reply is always shown. Example:
	 * fromClient values 0, 0, 1, 0 show entries 1, 2 and 3 and skip entry 0.
	 */
	private void fillReplies(LinearLayout layout, int length, List<ReplyInfo> replies) {
        // Clearing first keeps a recycled row from stacking rows left from an earlier bind.
        layout.removeAllViews();
        for (int i = 0; i < length; i++) {
            ReplyInfo replyInfo = replies.get(i);
            if (i != length - 1) {
                ReplyInfo next = replies.get(i + 1);
                if (replyInfo.getFromClient() == 0 && next.getFromClient() == 0) {
                    continue;
                }
            }
            LinearLayout rowLayout = new LinearLayout(activity);
            rowLayout.setPadding(0, 0, 0, DensityUtil.dip2px(activity, 15f));
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layout.addView(rowLayout, rowParams);

            // 标题
            TextView title = new TextView(activity);
            title.setTextColor(Color.parseColor("#9B9B9B"));
            title.setTextSize(15);
            title.setPadding(DensityUtil.dip2px(activity, 15f), DensityUtil.dip2px(activity, 15f), 0, DensityUtil.dip2px(activity, 5f));
            // fromClient 0 gets the callback heading; any other value gets the content heading.
            if (replyInfo.getFromClient() == 0) {
                title.setText(R.string.lanveria_kefu_comment_history_callback_title);
            } else {
                title.setText(R.string.lanveria_kefu_commemnt_content_callback);
            }

            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            rowLayout.addView(title, params);

            // 详细内容
            TextView content = new TextView(activity);
            content.setTextColor(Color.parseColor("#000000"));
            content.setTextSize(15);
            // Same two-step formatting as the single callback text in getChildView.
            CharSequence callback = ConversationCache.toSpannable(activity, ConversationCache.formatText(activity, replyInfo.getReply()));
            content.setText(callback, TextView.BufferType.SPANNABLE);
            content.setPadding(0, DensityUtil.dip2px(activity, 15f), 0, DensityUtil.dip2px(activity, 5f));
            params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            rowLayout.addView(content, params);

        }

    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Exactly one detail row per group; getChild and getChildView rely on this.
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // The BadgeView is created once per inflated header and stored on it with
        // ViewUtils.setTag; a recycled header gets it back through getTag.
        BadgeView badgeView = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.lanveria_kefu_expanded_parent_items, null);
            badgeView = new BadgeView(activity);

            ViewUtils.setTag(convertView, badgeView);
        }
        if (badgeView == null) {
            badgeView = (BadgeView) ViewUtils.getTag(convertView);
        }

        ExpandedParentLayout item = (ExpandedParentLayout) ViewUtils.findView(convertView, R.id.lanveria_kefu_expanded_parent_items_id);
        CommentGroup groupVo = groups.get(groupPosition);
        item.setLeftText(groupVo.getLeftText());
        item.setRightText(groupVo.getRightText());
        // The arrow icon follows the expanded state the list passes in.
        if (isExpanded) {
            item.setImg(R.drawable.lanveria_kefu_up_icon);
        } else {
            item.setImg(R.drawable.lanveria_kefu_down_icon);
        }

        if (badgeView != null) {
            if (groupVo.hasBadge()) {
                badgeView.setTargetView(item.getLeftTextView());
                badgeView.setBadgeColor(Color.WHITE).setBadgeVisible(true);
            } else {
                // Hidden only when currently visible, so a header that never showed a badge is
                // left untouched.
                if (badgeView.isBadgeVisible()) {
                    badgeView.setBadgeVisible(false);
                }
            }
        }

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Reads the last reply from the clicked button's tag and stops when it is missing or either id
     * is 0. Otherwise it opens a comment dialog whose confirm listener takes the typed comment
     * from the tag of the view passed to it and hands it to submitAdditionalComment; the cancel
     * action has no listener.
     */
    private OnClickListener submitClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {

            final ReplyInfo replyInfo = (ReplyInfo) v.getTag();
            if (replyInfo == null || replyInfo.getAdviseId() == 0 || replyInfo.getReplyId() == 0) {
                return;
            }
            DialogUtil.showCommentDialog(activity, activity.getResources().getString(R.string.lanveria_kefu_comment_back_dialog_submit),
                    activity.getResources().getString(R.string.lanveria_kefu_comment_back_dialog_cancel), new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String comment = (String) v.getTag();
                            submitAdditionalComment(replyInfo, comment);
                        }
                    }, null);

        }
    };

    /**
     * Opens IMCommentRateActivity with the last reply's reply_id and advise_id as extras; nothing
     * starts when either id is 0.
     */
    private OnClickListener fixClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            ReplyInfo replyInfo = (ReplyInfo) v.getTag();
            Bundle bundle = new Bundle();
            if (replyInfo.getReplyId() != 0 && replyInfo.getAdviseId() != 0) {

                bundle.putInt("reply_id", replyInfo.getReplyId());
                bundle.putInt("advise_id", replyInfo.getAdviseId());
                Intent intent = new Intent(activity, IMCommentRateActivity.class);
                intent.putExtras(bundle);
                activity.startActivity(intent);
            }
        }
    };

    /**
     * Swaps the describe layout for the additional-comment layout of the group whose position is
     * on the clicked view's tag, and records the group in mExpandedStates so a later rebind in
     * getChildView keeps that choice.
     */
    private OnClickListener showAdditionalClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // The tag is the Integer set in getChildView, parsed back from its string form.
            int group = Integer.valueOf(v.getTag().toString());

            mLayouts.get(group).setVisibility(View.VISIBLE);
            mDescribeLayouts.get(group).setVisibility(View.GONE);

            mExpandedStates.put(group, Boolean.TRUE);
        }
    };

    /**
     * submit additional comment
     * 
     * @param replyInfo
     *            the last reply of the advice
     */
    private void submitAdditionalComment(final ReplyInfo replyInfo, final String comment) {
        // Kept as a string because addUserReply records the reply under it after a successful
        // submit.
        final String adviseId = replyInfo.getAdviseId() + "";

        // Indeterminate and not cancelable, so the user waits until onResponse or onError closes
        // it.
        final ProgressDialog progressDialog = ProgressDialog.show(activity, "", activity.getResources().getString(R.string.lanveria_kefu_submiting), true, false);

        StringCallback callback = new StringCallback() {

            @Override
            public void onResponse(String response) {
                progressDialog.cancel();
                try {
                    JSONObject object = new JSONObject(response);
                    // A missing code counts as -1; only 0 is success, which refreshes the fragment
                    // and records the advise id with the message state manager.
                    int code = object.optInt("code", -1);
                    if (code == 0) {
                        fragment.refresh(true);
                        activity.getMessageStateManager().addUserReply(MessageType.COMMENT, adviseId);
                    }

                } catch (Exception e) {
                    // an unreadable response is ignored
                }

            }

            @Override
            public void onError(Call call, Exception e) {
                progressDialog.dismiss();
            }
        };
        // Sent through the request manager of BaseActivity.getInstance(), not through this
        // adapter's activity.
        BaseActivity.getInstance().getRequestManager().submitAdditionalComment(replyInfo, comment, callback);
    }

    /**
     * When isNext is true, items are appended to the current list object, which may be the
     * caller's list from the constructor. When it is false, the passed list itself is held, not
     * copied; a null list becomes an empty one.
     */
    public void updateData(List<CommentGroup> group, List<CommentHistory> child, boolean isNext) {
        // Append mode calls addAll on the passed lists, so they must not be null there.
        if (this.groups != null) {
            if (isNext) {
                this.groups.addAll(group);
            } else {
                this.groups = group == null ? new ArrayList<CommentGroup>() : group;
            }
        } else {
            this.groups = new ArrayList<CommentGroup>();
        }

        if (this.childs != null) {
            if (isNext) {
                this.childs.addAll(child);
            } else {
                this.childs = child == null ? new ArrayList<CommentHistory>() : child;
            }
        } else {
            this.childs = new ArrayList<CommentHistory>();
        }

        // Makes the list rebind its headers and rows from the new lists.
        notifyDataSetChanged();
    }

    /**
     * Empties the held lists in place, which also empties a list the caller passed in, and does
     * not notify the list, so the view changes only after updateData or notifyDataSetChanged.
     */
    public void clearData() {

        if (this.groups != null) {
            this.groups.clear();
        }

        if (this.childs != null) {
            this.childs.clear();
        }

    }

    /**
     * Caches a row's child views; stored on the row's tag so the lookups run once per inflated
     * row.
     */
    public static class ViewHolder {
        TextView title;
        TextView type;
        TextView unknownTitle;
        TextView unknown;
        TextView context;
        TextView callback;
        LinearLayout dynamicLayout;
        LinearLayout callbackLayout;
        LinearLayout contactLayout;
        LinearLayout feedbackLayout;
        RelativeLayout describeLayout;
        RelativeLayout additionalLayout;
        LinearLayout unfixLayout;
        LinearLayout fixLayout;
        TextView additionalClick;
    }

}
