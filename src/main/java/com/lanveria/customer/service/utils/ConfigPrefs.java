package com.lanveria.customer.service.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Every value lives in the private preferences file "configs_im_lanveria_table". Missing string keys
 * read as "".
 */
public class ConfigPrefs {

	/**
	 * apply() writes in the background and returns at once; so does setTmpCommentHistory. The other
	 * setters below use commit(), which writes before returning.
	 */
	public static void setTmpInformHistory(Context context, String content) {
		SharedPreferences prefs = context.getSharedPreferences(
				"configs_im_lanveria_table", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("tmp_inform_history", content);
		editor.apply();
	}
	
	public static void setTmpCommentHistory(Context context, String content) {
		SharedPreferences prefs = context.getSharedPreferences(
				"configs_im_lanveria_table", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("tmp_comment_history", content);
		editor.apply();
	}

	public static String getTmpInformHistory(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(
				"configs_im_lanveria_table", Context.MODE_PRIVATE);
		return prefs.getString("tmp_inform_history", "");
	}

	public static String getTmpCommentHistory(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(
				"configs_im_lanveria_table", Context.MODE_PRIVATE);
		return prefs.getString("tmp_comment_history", "");
	}

	// set Inform clicked message num
	public static void setInformClickedNum(Context context, String number) {
		// MessageStateManager.persist stores its JSON state for inform messages here, and
		// loadState parses it back.
		SharedPreferences prefs = context.getSharedPreferences(
				"configs_im_lanveria_table", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putString("msg_inform_clicked_num", number);
		ed.commit();
	}

	// set Comment clicked message num
	public static void setCommentClickedNum(Context context, String number) {
		SharedPreferences prefs = context.getSharedPreferences(
				"configs_im_lanveria_table", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putString("msg_comment_clicked_num", number);
		ed.commit();
	}
	
	//set Comment score message num
	public static void setCommentScoredNum(Context context, String number) {
		// isCommentValid splits this value on commas and matches advise ids as exact strings.
		SharedPreferences prefs = context.getSharedPreferences(
				"configs_im_lanveria_table", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putString("msg_comment_scored_num", number);
		ed.commit();
	}

	// set Complain clicked message num
	public static void setComplainClickedNum(Context context, String number) {
		SharedPreferences prefs = context.getSharedPreferences(
				"configs_im_lanveria_table", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putString("msg_complain_clicked_num", number);
		ed.commit();
	}

	public static String getInformClickedNum(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(
				"configs_im_lanveria_table", Context.MODE_PRIVATE);
		return prefs.getString("msg_inform_clicked_num", "");
	}

	public static String getCommentClickedNum(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(
				"configs_im_lanveria_table", Context.MODE_PRIVATE);
		return prefs.getString("msg_comment_clicked_num", "");
	}
	
	public static String getCommentScoredNum(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(
				"configs_im_lanveria_table", Context.MODE_PRIVATE);
		return prefs.getString("msg_comment_scored_num", "");
	}

	public static String getComplainClickedNum(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(
				"configs_im_lanveria_table", Context.MODE_PRIVATE);
		return prefs.getString("msg_complain_clicked_num", "");
	}

	// set service fid tag
	public static void setServiceFidTag(Context context, String fid) {
		SharedPreferences prefs = context.getSharedPreferences(
				"configs_im_lanveria_table", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putString("service_fid_tag", fid);
		ed.commit();
	}

	// get service fid tag
	public static String getServiceFidTag(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(
				"configs_im_lanveria_table", Context.MODE_PRIVATE);
		return prefs.getString("service_fid_tag", "");
	}

	/**
	 * get string with key from preference
	 * 
	 * @param context
	 * @param key
	 * @return
	 */
	public static String getPrefString(Context context, final String key) {
		SharedPreferences prefs = context.getSharedPreferences(
				"configs_im_lanveria_table", Context.MODE_PRIVATE);
		return prefs.getString(key, "");
	}

	/**
	 * set string into preference base on key value
	 * 
	 * @param context
	 * @param key
	 * @param value
	 */
	public static void setPrefString(Context context, final String key,
			final String value) {
		// Generic access to the same file, so a key passed here can overwrite any named key in
		// this class.
		SharedPreferences prefs = context.getSharedPreferences(
				"configs_im_lanveria_table", Context.MODE_PRIVATE);
		prefs.edit().putString(key, value).commit();
	}

	/**
	 * Synchronized on ConfigPrefs.class. A null context is ignored.
	 */
	public static synchronized void setRecordConnectCallback(Context context,
			boolean callback) {
		if (context == null) {
			return;
		}
		SharedPreferences prefs = context.getSharedPreferences(
				"configs_im_lanveria_table", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("record_connect_callback", callback);
		edit.commit();
	}

	/**
	 * A null context or a missing key reads as false.
	 */
	public static synchronized boolean isRecordConnectCallback(Context context) {
		if (context == null) {
			return false;
		}
		SharedPreferences prefs = context
				.getSharedPreferences("configs_im_lanveria_table",
						Context.MODE_PRIVATE);
		return prefs.getBoolean("record_connect_callback",
				false);
	}

	public static String getConnectStatisticalHistory(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(
				"configs_im_lanveria_table", Context.MODE_PRIVATE);
		return prefs.getString(
				"record_connect_statistical_history", "");
	}

	public static void setConnectStatisticalHistory(Context context,
			String config) {
		SharedPreferences prefs = context.getSharedPreferences(
				"configs_im_lanveria_table", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putString("record_connect_statistical_history", config);
		ed.commit();
	}

	/**
	 * After removal the getter returns "".
	 */
	public static void clearConnectStatisticalHistory(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(
				"configs_im_lanveria_table", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = prefs.edit();
		ed.remove("record_connect_statistical_history");
		ed.commit();
	}

	public static String getDynamicTabsHistory(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(
				"configs_im_lanveria_table", Context.MODE_PRIVATE);
		return prefs.getString("record_dynamic_tabs_history",
				"");
	}

	public static void setDynamicTabsHistory(Context context,
			String dynamicTabs) {
		SharedPreferences prefs = context.getSharedPreferences(
				"configs_im_lanveria_table", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putString("record_dynamic_tabs_history", dynamicTabs);
		ed.commit();
	}

}
