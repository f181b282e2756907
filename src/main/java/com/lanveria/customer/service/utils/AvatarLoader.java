package com.lanveria.customer.service.utils;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;

import com.lanveria.customer.service.R;
import com.lanveria.customer.service.main.ConversationClient;
import com.squareup.picasso.Picasso;

import java.io.File;

/**
 * Avatars of the chat rows: the user's own from the config, the service's from a URL; a default
 * picture when there is none.
 */
public class AvatarLoader {

    public static void loadSelfAvatar(Context context, ImageView view) {
        ConversationClient client = ConversationClient.getInstance();
        String avatar = client == null ? null : client.getConfig().getAvatar();
        load(context, avatar, view, R.drawable.lanveria_kefu_self_avatar);
    }

    public static void loadAvatar(Context context, String url, ImageView view) {
        load(context, url, view, R.drawable.lanveria_kefu_service_avatar);
    }

    /**
     * A URL is fetched, anything else is taken as a local file path.
     */
    private static void load(Context context, String avatar, ImageView view, int defaultRes) {
        if (TextUtils.isEmpty(avatar)) {
            view.setImageResource(defaultRes);
        } else if (avatar.contains("://")) {
            Picasso.with(context).load(avatar).placeholder(defaultRes).into(view);
        } else {
            Picasso.with(context).load(new File(avatar)).placeholder(defaultRes).into(view);
        }
    }
}
