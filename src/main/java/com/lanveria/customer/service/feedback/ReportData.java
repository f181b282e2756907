/*
 * Mutable report submission filled by setters; toString writes it as JSON with report_ keys.
 */
package com.lanveria.customer.service.feedback;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportData {
    private String reportMid;
    private int reportType;
    private String reportContent;
    private String reportPics;
    private String reportData;
    private String reportTmpPics;

    public String getReportMid() {
        return reportMid;
    }

    public void setReportMid(String reportMid) {
        this.reportMid = reportMid;
    }

    public int getReportType() {
        return reportType;
    }

    public void setReportType(int reportType) {
        this.reportType = reportType;
    }

    public String getReportContent() {
        return reportContent;
    }

    public void setReportContent(String reportContent) {
        this.reportContent = reportContent;
    }

    public String getReportPics() {
        return reportPics;
    }

    public void setReportPics(String reportPics) {
        this.reportPics = reportPics;
    }

    public String getReportData() {
        return reportData;
    }

    public void setReportData(String reportData) {
        this.reportData = reportData;
    }

    public String getReportTmpPics() {
        return reportTmpPics;
    }

    public void setReportTmpPics(String reportTmpPics) {
        this.reportTmpPics = reportTmpPics;
    }

    @Override
    public String toString() {
        JSONObject seriObj = null;
        try {
            seriObj = new JSONObject();
            seriObj.put("report_mid", getReportMid());
            seriObj.put("report_data", getReportData());
            seriObj.put("report_type", getReportType());
            seriObj.put("report_content", getReportContent());
            seriObj.put("report_pics", getReportPics());
            seriObj.put("report_tmp_pics", getReportTmpPics());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return seriObj.toString();
    }
}
