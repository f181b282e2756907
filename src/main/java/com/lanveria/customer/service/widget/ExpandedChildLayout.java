package com.lanveria.customer.service.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Detail card of the report, feedback and appeal lists: number, record id and type (the title
 * component), content with its title, email, phone, the service's reply and an optional button.
 */
public class ExpandedChildLayout extends LinearLayout {
    private LinearLayout titleComponent;
    private TextView num;
    private TextView recordId;
    private TextView type;
    private TextView contentTitle;
    private TextView content;
    private TextView email;
    private TextView phoneNum;
    private TextView callBack;
    private Button addition;

    public ExpandedChildLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        titleComponent = new LinearLayout(context);
        titleComponent.setOrientation(VERTICAL);
        addView(titleComponent);
        num = addText(titleComponent);
        recordId = addText(titleComponent);
        type = addText(titleComponent);
        contentTitle = addText(this);
        content = addText(this);
        email = addText(this);
        phoneNum = addText(this);
        callBack = addText(this);
        addition = new Button(context);
        addition.setVisibility(View.GONE);
        addView(addition);
    }

    private TextView addText(LinearLayout parent) {
        TextView text = new TextView(getContext());
        parent.addView(text);
        return text;
    }

    public void setTitleComponentVisible(boolean visible) {
        titleComponent.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setContentTitle(boolean visible, String title) {
        contentTitle.setVisibility(visible ? View.VISIBLE : View.GONE);
        contentTitle.setText(title);
    }

    /**
     * true leaves only the type row of the title component; number and id are hidden.
     */
    public void setOnlyShowTypeComponent(boolean only) {
        num.setVisibility(only ? View.GONE : View.VISIBLE);
        recordId.setVisibility(only ? View.GONE : View.VISIBLE);
    }

    public void setAdditionButton(boolean visible, String text, View.OnClickListener listener) {
        addition.setVisibility(visible ? View.VISIBLE : View.GONE);
        addition.setText(text);
        addition.setOnClickListener(listener);
    }

    public void setNum(String text) {
        num.setText(text);
    }

    /**
     * The record's id as text (not View.setId).
     */
    public void setId(String id) {
        recordId.setText(id);
    }

    public void setType(String text) {
        type.setText(text);
    }

    public void setContent(String text) {
        content.setText(text);
    }

    public void setEmailVisible(boolean visible) {
        email.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setEmail(String text) {
        email.setText(text);
    }

    public void setPhoneNumVisible(boolean visible) {
        phoneNum.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Setting a number shows its row again (a recycled card may have hidden it).
     */
    public void setPhoneNum(String text) {
        phoneNum.setText(text);
        setPhoneNumVisible(true);
    }

    public void setCallBack(CharSequence text) {
        callBack.setText(text);
    }
}
