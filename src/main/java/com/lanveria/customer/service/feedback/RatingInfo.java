/*
 * Holds three integer ratings and serializes them to JSON through toString.
 */
package com.lanveria.customer.service.feedback;

import org.json.JSONException;
import org.json.JSONObject;

public class RatingInfo {
    private int respondRating;
    private int attitudeRating;
    private int experienceRating;

    public int getRespondRating() {
        return respondRating;
    }

    public void setRespondRating(int respondRating) {
        this.respondRating = respondRating;
    }

    public int getAttitudeRating() {
        return attitudeRating;
    }

    public void setAttitudeRating(int attitudeRating) {
        this.attitudeRating = attitudeRating;
    }

    public int getExperienceRating() {
        return experienceRating;
    }

    public void setExperienceRating(int experienceRating) {
        this.experienceRating = experienceRating;
    }

    @Override
    public String toString() {
        JSONObject seriObj = null;
        try {
            seriObj = new JSONObject();
            seriObj.put("respond_rating", getRespondRating());
            seriObj.put("attitude_rating", getAttitudeRating());
            seriObj.put("experience_rating", getExperienceRating());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return seriObj.toString();
    }
}
