package com.lanveria.customer.service.widget;

import android.util.SparseArray;
import android.view.View;

import com.lanveria.customer.service.R;

/**
 * View-holder helper: one object kept on a view under its own key, and its children found once and
 * cached in a second keyed tag, so neither clashes with a plain setTag.
 */
public class ViewUtils {

    public static void setTag(View view, Object tag) {
        view.setTag(R.id.lanveria_kefu_view_utils_tag, tag);
    }

    public static Object getTag(View view) {
        return view.getTag(R.id.lanveria_kefu_view_utils_tag);
    }

    @SuppressWarnings("unchecked")
    public static View findView(View view, int id) {
        SparseArray<View> views = (SparseArray<View>) view.getTag(R.id.lanveria_kefu_view_utils_holder);
        if (views == null) {
            views = new SparseArray<View>();
            view.setTag(R.id.lanveria_kefu_view_utils_holder, views);
        }
        View child = views.get(id);
        if (child == null) {
            child = view.findViewById(id);
            views.put(id, child);
        }
        return child;
    }
}
