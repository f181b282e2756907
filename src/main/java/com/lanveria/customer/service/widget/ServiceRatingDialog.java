/*
 * Inflates the rating layout, shows it in an AlertDialog and returns that dialog. On submit it
 * reads the three RatingBars into a RatingInfo and sends it through the activity's HTTP service;
 * cancel only closes the dialog. The inflated view is final so the click listener can read the
 * bars when the user submits.
 */
package com.lanveria.customer.service.widget;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RatingBar;

import com.lanveria.customer.service.R;
import com.lanveria.customer.service.activity.BaseActivity;
import com.lanveria.customer.service.feedback.RatingInfo;

/**
 * Offered when the service ends a session: the user rates how fast the service responded, its
 * attitude and the whole experience (1 to 5 each), sent with submitUserRating.
 */
public class ServiceRatingDialog {

    public static AlertDialog show(final BaseActivity activity) {
        // Inflated with a null root because the dialog supplies the container, so the layout's
        // root layout params are not applied.
        final View view = LayoutInflater.from(activity).inflate(R.layout.lanveria_kefu_service_rating, null);
        return new AlertDialog.Builder(activity).setTitle(R.string.lanveria_kefu_service_rating_title).setView(view)
                .setPositiveButton(R.string.lanveria_kefu_comment_submit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        RatingInfo rating = new RatingInfo();
                        rating.setRespondRating(stars(view, R.id.lanveria_kefu_rating_respond));
                        rating.setAttitudeRating(stars(view, R.id.lanveria_kefu_rating_attitude));
                        rating.setExperienceRating(stars(view, R.id.lanveria_kefu_rating_experience));
                        // The second argument is null, so nothing here handles the submission's
                        // result.
                        activity.getHttpService().submitUserRating(rating, null);
                    }
                }).setNegativeButton(R.string.lanveria_kefu_comment_back_dialog_cancel, null).show();
    }

    private static int stars(View view, int id) {
        // getRating returns a float and the cast truncates it, so 3.5 stars counts as 3.
        return (int) ((RatingBar) view.findViewById(id)).getRating();
    }
}
