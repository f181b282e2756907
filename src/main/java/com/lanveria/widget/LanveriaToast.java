/*
 * Shows a toast built from a custom layout. The layout is inflated, its text view is filled, and
 * its container becomes the toast's view. The duration and optional position come from the
 * arguments.
 */
package com.lanveria.widget;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lanveria.context.ContextManager;
import com.lanveria.coreLib.R$id;
import com.lanveria.coreLib.R$layout;

import org.json.JSONObject;

/**
 * The game's toast. gravity, when given, is {"gravity":"top"|"center"|"bottom","x":px,"y":px}.
 */
public class LanveriaToast {
    public static void showToast(String text, int durationMs, JSONObject gravity) {
        View view = LayoutInflater.from(ContextManager.getInstance().getContext()).inflate(R$layout.lanveria_toast, null);
        ((TextView) view.findViewById(R$id.text)).setText(text);
        Toast toast = new Toast(ContextManager.getInstance().getContext());
        toast.setView(view.findViewById(R$id.container));
        // Toast has only two lengths, so any duration above 2000 ms maps to the long one and
        // everything else, including zero or negative values, maps to the short one.
        toast.setDuration(durationMs > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        if (gravity != null) {
            String side = gravity.optString("gravity", "bottom");
            // A missing or unknown "gravity" falls back to bottom, and a missing "x" or "y" reads
            // as 0.
            int vertical = "top".equals(side) ? Gravity.TOP : "center".equals(side) ? Gravity.CENTER : Gravity.BOTTOM;
            toast.setGravity(vertical | Gravity.CENTER_HORIZONTAL, gravity.optInt("x"), gravity.optInt("y"));
        }
        toast.show();
    }
}
