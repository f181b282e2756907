/*
 * Binds inform or feedback records to an expandable list in which each group header has one child
 * row, filled through ExpandedChildLayout setters. The type chosen at construction picks the
 * child's mode: INFORM and FEEDBACK show a titled content section, with FEEDBACK limited to the
 * type component, and any other value hides the title and shows an addition button whose listener
 * does nothing. The childs list is indexed by group position, so it must hold at least as many
 * entries as groups. Headers, badges and updateData follow the same code as CommentAdapter.
 */
package com.lanveria.customer.service.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import com.lanveria.customer.service.R;
import com.lanveria.customer.service.model.CommentGroup;
import com.lanveria.customer.service.model.CommentHistory;
import com.lanveria.customer.service.utils.ConversationCache;
import com.lanveria.customer.service.widget.BadgeView;
import com.lanveria.customer.service.widget.ExpandedChildLayout;
import com.lanveria.customer.service.widget.ExpandedParentLayout;
import com.lanveria.customer.service.widget.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class InformAdapter extends BaseExpandableListAdapter {

    private List<CommentGroup> groups;
    private List<CommentHistory> childs;
    private LayoutInflater inflater;
    private Context context;
    public static final int INFORM = 1;
    public static final int FEEDBACK = 2;
    /**
     * 0 matches neither INFORM nor FEEDBACK and so selects the addition-button mode; the
     * constructor always overwrites it.
     */
    private int type = 0;

    public InformAdapter(Context context, List<CommentGroup> groups, List<CommentHistory> childs, int type) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.groups = groups == null ? new ArrayList<CommentGroup>() : groups;
        this.childs = childs == null ? new ArrayList<CommentHistory>() : childs;
        this.type = type;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // One child per group, so the record is looked up by group position and childPosition is
        // ignored.
        return childs.get(groupPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return 1;
    }

    @Override
    public View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        // Rows are inflated once and reused; there is no holder, so findView runs on every bind.
        if (null == convertView) {
            convertView = inflater.inflate(R.layout.lanveria_kefu_expanded_child_items, null);
        }
        ExpandedChildLayout items = (ExpandedChildLayout) ViewUtils.findView(convertView,R.id.lanveria_kefu_expanded_child_items_id);
        if (type == INFORM) {
            items.setTitleComponentVisible(true);
            items.setContentTitle(true, context.getString(R.string.lanveria_kefu_inform_content));
            items.setOnlyShowTypeComponent(false);
        } else if (type == FEEDBACK) {
            items.setTitleComponentVisible(true);
            items.setContentTitle(true, context.getString(R.string.lanveria_kefu_comment_content));
            items.setOnlyShowTypeComponent(true);
        } else {
            items.setTitleComponentVisible(false);
            items.setContentTitle(false, "");
            items.setAdditionButton(true, context.getString(R.string.lanveria_kefu_inform_additon), emptyClickListener);
        }
        items.setNum(childs.get(groupPosition).getTitle());
        items.setId(childs.get(groupPosition).getId());
        items.setType(childs.get(groupPosition).getType());
        items.setContent(childs.get(groupPosition).getContent());

        String emailStr = childs.get(groupPosition).getEmail();
        String phoneStr = childs.get(groupPosition).getPhoneNum();
        // TextUtils.isEmpty treats both null and an empty string as empty, hiding the email row; a
        // non-empty address is shown and set.
        if (TextUtils.isEmpty(emailStr)) {
            items.setEmailVisible(false);
        } else {
            items.setEmailVisible(true);
            items.setEmail(emailStr);
        }
        // An empty phone number hides its row; a non-empty one is only set here.
        if (TextUtils.isEmpty(phoneStr)) {
            items.setPhoneNumVisible(false);
        } else {
            items.setPhoneNum(phoneStr);
        }
        
        // The callback goes through formatText only, without the toSpannable step CommentAdapter
        // applies.
        items.setCallBack(ConversationCache.formatText(context, childs.get(groupPosition).getCallback()));

        return convertView;
    }

    /**
     * Attached to the addition button in the default mode; clicks do nothing.
     */
    private OnClickListener emptyClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
        }
    };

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
        // A BadgeView is created per inflated header and kept on it with ViewUtils.setTag, so a
        // recycled header reuses it.
        BadgeView badgeView = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.lanveria_kefu_expanded_parent_items, null);
            badgeView = new BadgeView(context);
            ViewUtils.setTag(convertView, badgeView);
        }
        if (badgeView == null) {
            badgeView = (BadgeView) ViewUtils.getTag(convertView);
        }

        ExpandedParentLayout item = (ExpandedParentLayout) ViewUtils.findView(convertView,R.id.lanveria_kefu_expanded_parent_items_id);
        CommentGroup groupVo = groups.get(groupPosition);
        item.setLeftText(groupVo.getLeftText());
        item.setRightText(groupVo.getRightText());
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
                // Hiding only when visible leaves headers that never showed a badge untouched.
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
     * When isNext is true, items are appended to the current list object. When it is false, the
     * passed list replaces it by reference, without a copy; a null list becomes an empty one.
     */
    public void updateData(List<CommentGroup> group, List<CommentHistory> child, boolean isNext) {
        if (this.groups != null) {
            if (isNext) {
                // Append mode calls addAll on the passed lists, so they must not be null there.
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

        notifyDataSetChanged();
    }

    /**
     * Empties the held lists in place without notifying the list, so the change shows only after
     * updateData or notifyDataSetChanged.
     */
    public void clearData() {

        if (this.groups != null) {
            this.groups.clear();
        }

        if (this.childs != null) {
            this.childs.clear();
        }

    }

}
