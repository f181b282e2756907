/*
 * Mutable feedback submission filled by setters; toString serializes it as a JSON object with
 * snake_case keys.
 */
package com.lanveria.customer.service.feedback;

import org.json.JSONException;
import org.json.JSONObject;

public class AdviseRequest {
    private String phone;
    private String content;
    private String mail;
    private int adviseType;
    private String advisePics;
    private String adviseTmpPics;

    public String getMail() {
        return this.mail;
    }

    public void setMail(String mail) {
        this.mail = mail;
    }

    public int getAdviseType() {
        return this.adviseType;
    }

    public void setAdviseType(int adviseType) {
        this.adviseType = adviseType;
    }

    public String getContent() {
        return this.content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getPhone() {
        return this.phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getAdvisePics() {
        return this.advisePics;
    }

    public void setAdvisePics(String advisePics) {
        this.advisePics = advisePics;
    }

    public String getAdviseTmpPics() {
        return this.adviseTmpPics;
    }

    public void setAdviseTmpPics(String adviseTmpPics) {
        this.adviseTmpPics = adviseTmpPics;
    }

    @Override
    public String toString() {
        JSONObject seriObj = null;
        try {
            seriObj = new JSONObject();
            seriObj.put("content", getContent());
            seriObj.put("phone", getPhone());
            seriObj.put("advise_type", getAdviseType());
            seriObj.put("mail", getMail());
            seriObj.put("advise_pics", getAdvisePics());
            seriObj.put("advise_tmp_pics", getAdviseTmpPics());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return seriObj.toString();
    }
}
