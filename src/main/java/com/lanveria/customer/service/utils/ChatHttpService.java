/*
 * Sends the customer-service chat's HTTP requests through the OkHttpUtils builders: image and
 * voice uploads and downloads for chat messages, chat, appeal, report and advice history, ratings,
 * feedback submissions, connection statistics, and the auth token plus dynamic info. Instance
 * methods read the gid, site id, station id, session id and token from the ConversationClient
 * config fetched in the constructor, and show results in the activity's ChatAdapter. An upload
 * goes through doUploadFile; its UploadCallback creates the chat bubble if none was given, shows
 * progress, and on success builds the message payload with publishMessage. A finished download is
 * added to the adapter and acknowledged over MQTT by sendMessageAck. The static auth helpers share
 * the token kept in Constant.token.
 */
package com.lanveria.customer.service.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.lanveria.customer.service.activity.BaseActivity;
import com.lanveria.customer.service.activity.VipChatActivity;
import com.lanveria.customer.service.client.mqttv3.MqttMessage;
import com.lanveria.customer.service.domain.BoyimProto;
import com.lanveria.customer.service.feedback.AdviseDetail;
import com.lanveria.customer.service.feedback.AdviseRequest;
import com.lanveria.customer.service.feedback.BaseInfo;
import com.lanveria.customer.service.feedback.LostUserRecord;
import com.lanveria.customer.service.feedback.RatingInfo;
import com.lanveria.customer.service.feedback.ReplyInfo;
import com.lanveria.customer.service.feedback.ReportData;
import com.lanveria.customer.service.feedback.ReportInfo;
import com.lanveria.customer.service.feedback.ServiceMessage;
import com.lanveria.customer.service.inform.InformType;
import com.lanveria.customer.service.main.ChatAdapter;
import com.lanveria.customer.service.main.ConversationClient;
import com.lanveria.customer.service.main.Constant;
import com.lanveria.customer.service.okhttp.OkHttpUtils;
import com.lanveria.customer.service.okhttp.callback.FileCallBack;
import com.lanveria.customer.service.okhttp.callback.StringCallback;
import com.lanveria.customer.service.okhttp.request.RequestCall;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatHttpService {
	/**
	 * Set only when the activity is a BaseActivity. Every method and callback that updates the
	 * message list relies on it.
	 */
	private ChatAdapter chatAdapter;
	/**
	 * Supplies the client key, session id, header, ack topic and config values that almost every
	 * request carries.
	 */
	protected ConversationClient chatManager;
	private Activity activity;
	// a failed voice upload is retried once
	private static int voiceRetryCount = 0;

	public ChatHttpService(Activity activity) {
		this.activity = activity;
		this.chatManager = ConversationClient.getInstanceFor(activity);
		// An activity of another type leaves chatAdapter null, so such callers can only use the
		// methods that never touch the list.
		if (activity instanceof BaseActivity) {
			this.chatAdapter = ((BaseActivity) activity).getChatAdapter();
		}
	}

	/**
	 * Takes a message whose bubble already exists. UploadCallback then updates that message rather
	 * than creating one.
	 */
	public synchronized void uploadFile(MqttMessage msg, File file,
										MqttMessage.Type type) {
		doUploadFile(msg, file, type);
	}

	/**
	 * Passing no message makes UploadCallback.onBefore create the bubble from the file path. The
	 * voice retry in UploadCallback.onError also comes through here after removing the failed
	 * bubble.
	 */
	public synchronized void uploadFileWithoutMessage(File file,
													  MqttMessage.Type type) {
		doUploadFile(null, file, type);
	}

	public synchronized void doUploadFile(MqttMessage msg, File file,
										  MqttMessage.Type type) {

		// A missing file ends the call with a toast, and no request or callback is created.
		if (!file.exists()) {
			Toast.makeText(activity, "文件不存在，请修改文件路径", Toast.LENGTH_SHORT).show();
			return;
		}
		// fid and session_id go with the upload as form fields beside the multipart file.
		Map<String, String> params = new HashMap<String, String>();
		params.put("fid", chatManager.getClientKey());
		params.put("session_id", chatManager.getConfig().getSessionId());
		File compFile = null;
		if (type.equals(MqttMessage.Type.IMAGE)) {
			// The copy keeps the first and last dot-separated parts of the name. "photo.v2.jpg"
			// gives "photo_compressd.jpg" in the same folder. A name with no dot gives one part,
			// used as base and extension, so "img" becomes "img_compressd.img".
			String[] nameParts = file.getName().split("\\.");
			compFile = new File(file.getParent() + "/" + nameParts[0]
					+ "_compressd." + nameParts[nameParts.length - 1]);
			boolean compressed = ImageUtils.compressImage(file.getAbsolutePath(),
					compFile.getAbsolutePath());
			// When compression fails the original file is sent. The callback then sees matching
			// paths and does not delete it in onAfter.
			if (!compressed) {
				compFile = file;
			}

		} else if (type.equals(MqttMessage.Type.VOICE)) {
			compFile = file;
		}
		String fileUploadUrl = Constant.FILE_UPLOAD_URI;
		// The callback gets both paths. The original path creates the bubble and is re-sent on a
		// voice retry, and the sent path is removed after an image upload.
		UploadCallback uploadCallback = new UploadCallback(msg,
				file.getAbsolutePath(), compFile.getAbsolutePath(), type);
		// The multipart part is named "file" and carries the name of the file actually sent, so a
		// compressed image arrives as "..._compressd.ext".
		OkHttpUtils.post().addFile("file", compFile.getName(), compFile)
				.url(fileUploadUrl).params(params).headers(null).build()
				.execute(uploadCallback);

	}

	/**
	 * Uploads an avatar to the same endpoint as chat files, and the caller's callback handles the
	 * reply. A sign field equal to the client key is added to the usual fid and session_id.
	 */
	public void uploadAvatarImage(File file, StringCallback callback) {

		if (!file.exists()) {
			Toast.makeText(activity, "文件不存在，请修改文件路径", Toast.LENGTH_SHORT).show();
			return;
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("fid", chatManager.getClientKey());
		params.put("session_id", chatManager.getConfig().getSessionId());
		params.put("sign", chatManager.getClientKey());

		String fileUploadUrl = Constant.FILE_UPLOAD_URI;

		// Only when Constant.isAbroad is set is the image compressed first, with the same naming
		// rule and fallback as doUploadFile.
		if (Constant.isAbroad) {
			String[] nameParts = file.getName().split("\\.");
			File compFile = new File(file.getParent() + "/" + nameParts[0]
					+ "_compressd." + nameParts[nameParts.length - 1]);
			boolean compressed = ImageUtils.compressImage(file.getAbsolutePath(),
					compFile.getAbsolutePath());

			File imageFile;
			if (!compressed) {
				imageFile = file;
			} else {
				imageFile = compFile;
			}

			// The part name stays the original file name even when the compressed bytes are sent.
			OkHttpUtils.post().addFile("file", file.getName(), imageFile)
					.url(fileUploadUrl).params(params).headers(null).build()
					.execute(callback);
		} else {
			OkHttpUtils.post().addFile("file", file.getName(), file)
					.url(fileUploadUrl).params(params).headers(null).build()
					.execute(callback);
		}
	}


	/**
	 * seqId is the server sequence number that is acknowledged once the file arrives. The
	 * message's type picks the target folder, and the file name comes from the uri.
	 */
	public void downloadFile(final long seqId, final String uri, final MqttMessage message) {
		if (TextUtils.isEmpty(uri)) {
			Toast.makeText(activity, "uri is empty", Toast.LENGTH_SHORT).show();
			return;
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("fid", chatManager.getClientKey());
		params.put("session_id", chatManager.getConfig().getSessionId());
		RequestCall call = OkHttpUtils.get().tag("downloadFile").url(uri).params(params).build();
		// Only IMAGE and VOICE messages start the request. For any other type the call is built
		// but never executed, so nothing is downloaded or acknowledged.
		switch (message.getType()) {
			case IMAGE:
				call.execute(new DownloadCallback(seqId, IMFileHelper.getPictureDir(activity).getAbsolutePath(), IMFileHelper.getFileNameByUri(uri), message));
				break;
			case VOICE:
				call.execute(new DownloadCallback(seqId, IMFileHelper.getVoiceDir(activity).getAbsolutePath(), IMFileHelper.getFileNameByUri(uri), message));
				break;
			default:
				break;
		}
	}

	/**
	 * Builds a ChatMessageAck holding the current header, the session id and this one sequence id.
	 * It publishes it on the chat ack topic through the client's handle, and only
	 * DownloadCallback.onResponse calls it.
	 */
	private void sendMessageAck(long seqId) {
		BoyimProto.ChatMessageAck ack = BoyimProto.ChatMessageAck.newBuilder().setHeader(
				chatManager.getHeader()).setSessionId(chatManager.getConfig().getSessionId())
				.addSeqIds(seqId).build();
		MqttMessage mqttMessage = new MqttMessage();
		mqttMessage.setPayload(ack.toByteArray());
		ConversationClient.getInstance().sendToHandle(
				activity,
				chatManager.getClientHandle(),
				chatManager.getChatAckTopic(), mqttMessage, null);
	}

	/**
	 * content is a local file path for IMAGE and VOICE and the text itself for TXT. The new
	 * message is added to the adapter at once, so this must run on the UI thread, which is why
	 * UploadCallback.onBefore posts it with runOnUiThread.
	 */
	public MqttMessage createPublishMessage(String content,
											MqttMessage.Status status, MqttMessage.Type type) {
		MqttMessage msg = new MqttMessage();
		switch (type) {
			case IMAGE:
				msg.setSourceUri(Uri.fromFile(new File(content)));
				break;
			case VOICE:
				msg.setSourceUri(Uri.fromFile(new File(content)));
				// VOICE messages need the activity to be a VipChatActivity, since the recorded
				// length is read from it by a cast.
				msg.setVoiceLength(((VipChatActivity) activity).getRecordedVoiceLength());
				break;
			case TXT:
				msg.setTextMessageBody(content);
				break;
			default:
				msg.setType(MqttMessage.Type.TXT);
				msg.setTextMessageBody(content);
				break;
		}
		// The caller's type is set after the switch and is the one the message keeps.
		msg.setType(type);

		msg.setStatus(status);
		msg.setMsgTime(System.currentTimeMillis());
		msg.direct = MqttMessage.Direct.SEND;
		chatAdapter.addMessage(msg);
		chatAdapter.notifyDataSetChanged();
		return msg;
	}

	/**
	 * Builds the protobuf ChatMessage and stores it as the payload, but sends nothing itself. The
	 * one timestamp serves as both seq id and message time, so the two always match. The type goes
	 * out as the decimal string of the enum's value.
	 */
	public MqttMessage publishMessage(MqttMessage msg, String content) {
		BoyimProto.Header header = chatManager.getHeader();
		long timeSeq = System.currentTimeMillis();
		BoyimProto.ChatMessage chatMessage = BoyimProto.ChatMessage.newBuilder().setHeader(header)
				.setSeqId(timeSeq).setType(msg.getType().getValue() + "")
				.setMsg(content)
				.setSessionId(chatManager.getConfig().getSessionId()).build();
		// Status goes back to CREATE, away from INPROGRESS set during upload, and the sender is
		// the raw client key.
		msg.setStatus(MqttMessage.Status.CREATE);
		msg.setPayload(chatMessage.toByteArray());
		msg.setMsgTime(timeSeq);
		msg.direct = MqttMessage.Direct.SEND;
		msg.setFrom(chatManager.getRawClientKey());
		chatAdapter.notifyDataSetChanged();
		return msg;
	}

	/**
	 * Static, so it needs no activity. fid is "gid/siteId/stationId", so "g1", "s2", "m3" give
	 * "g1/s2/m3".
	 */
	public static void getOfflineMessageNum(String gid, String siteId, String stationId, StringCallback callback) {
		StringBuilder builder = new StringBuilder();
		builder.append(gid).append("/")
				.append(siteId).append("/")
				.append(stationId);

		if (callback == null) {
			callback = new StringCallback() {

				@Override
				public void onError(Call call, Exception e) {
				}

				@Override
				public void onResponse(String response) {
					try {
						JSONObject json = new JSONObject(response);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			};
		}
		OkHttpUtils.get().url(Constant.HTTP_OBTAIN_OFFLINE_MESSAGES)
				.addParams("fid", builder.toString())
				.build().execute(callback);
	}

	/**
	 * Posts the three ratings as a JSON body. client_id carries the station id and service_fid the
	 * current destination fid, both from the ConversationClient.
	 */
	public void submitUserRating(RatingInfo rating, StringCallback callback) {
		try {
			JSONObject json = new JSONObject();
			json.put("gid", chatManager.getConfig().getGid());
			json.put("site_id", chatManager.getConfig().getSiteId());
			json.put("client_id", chatManager.getConfig().getStationId());
			json.put("session_id", chatManager.getConfig().getSessionId());
			json.put("service_fid", chatManager.getDestFid());
			json.put("respond_rating", rating.getRespondRating());
			json.put("attitude_rating", rating.getAttitudeRating());
			json.put("experience_rating", rating.getExperienceRating());
			if (callback == null) {
				callback = new StringCallback() {

					@Override
					public void onError(Call call, Exception e) {
					}

					@Override
					public void onResponse(String response) {
						try {
							JSONObject json = new JSONObject(response);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				};
			}
			OkHttpUtils.postString().url(Constant.HTTP_SUBMIT_RATING_URI)
					.mediaType(MediaType.parse("application/json; charset=utf-8"))
					.content(json.toString())
					.build().execute(callback);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	/**
	 * The ids come from the Bundle, and a missing key reads as 0. With advise_id 12 and reply_id
	 * 34 the request is a PUT to base + "/12/34?token=...", with is_resolved fixed at 1 in the
	 * body.
	 */
	public void submitUserCommentRating(int rate,
										Bundle infos,
										StringCallback callback) {

		int reply_id = infos.getInt("reply_id");
		int advise_id = infos.getInt("advise_id");
		try {
			JSONObject json = new JSONObject();
			json.put("is_resolved", 1);
			json.put("rating", rate);
			if (callback == null) {
				callback = new StringCallback() {

					@Override
					public void onError(Call call, Exception e) {
					}

					@Override
					public void onResponse(String response) {
						try {
							JSONObject json = new JSONObject(response);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				};
			}
			String url = Constant.HTTP_SUBMIT_COMMENT_RATING_URI + "/" + advise_id + "/"
					+ reply_id + "?token=" + chatManager.getConfig().getToken();

			OkHttpUtils.put().url(url)
					.mediaType(MediaType.parse("application/json; charset=utf-8"))
					.requestBody(json.toString())
					.build().execute(callback);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	/**
	 * The reply id goes into the URL path and the advise id into the body. from_client 1 marks the
	 * text as coming from the client side.
	 */
	public void submitAdditionalComment(ReplyInfo replyInfo,
										String feedback,
										StringCallback callback) {

		int reply_id = replyInfo.getReplyId();
		int advise_id = replyInfo.getAdviseId();
		try {
			JSONObject json = new JSONObject();
			json.put("reply", feedback);
			json.put("advise_id", advise_id);
			json.put("from_client", 1);

			if (callback == null) {
				callback = new StringCallback() {

					@Override
					public void onError(Call call, Exception e) {
					}

					@Override
					public void onResponse(String response) {
						try {
							JSONObject json = new JSONObject(response);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				};
			}

			// With reply_id 34 this is base + "/34?token=...".
			String url = Constant.HTTP_SUBMIT_ADDITION_COMMENT_URI + "/" + reply_id + "?token=" + chatManager.getConfig().getToken();

			OkHttpUtils.postString().url(url)
					.mediaType(MediaType.parse("application/json; charset=utf-8"))
					.content(json.toString())
					.build().execute(callback);

		} catch (JSONException e) {
			e.printStackTrace();
		}


	}


	/**
	 * Unlike the rating calls, a null callback is passed straight to execute. client_info is built
	 * by the ConversationClient with an empty first argument and the given context.
	 */
	public void submitAppeal(LostUserRecord lostRecord, boolean isResubmit, StringCallback callback, Context context) {
		try {
			JSONObject json = new JSONObject();
			json.put("gid", chatManager.getConfig().getGid());
			json.put("site_id", chatManager.getConfig().getSiteId());
			json.put("client_id", chatManager.getConfig().getStationId());
			json.put("device_type", 2);
			json.put("lost_mid", lostRecord.getLostMid());
			json.put("lost_time", lostRecord.getLostTime());
			json.put("lost_chip", lostRecord.getLostChip());
			json.put("first_login_time", lostRecord.getFirstLoginTime());
			json.put("last_login_time", lostRecord.getLastLoginTime());
			json.put("ip", lostRecord.getIp());
			json.put("last_chip", lostRecord.getLastChip());
			json.put("bank", lostRecord.getBank());
			json.put("client_info", chatManager.generateClientInfo("", context));
			// A first submission posts to the base URL. A resubmission adds the record id to the
			// path, so record 57 goes to base + "/57?token=...".
			if (!isResubmit) {
				OkHttpUtils.postString().url(Constant.HTTP_SUBMIT_APPEAL_URI +
						"?token=" + chatManager.getConfig().getToken())
						.mediaType(MediaType.parse("application/json; charset=utf-8"))
						.content(json.toString())
						.build().execute(callback);
			} else {
				OkHttpUtils.postString().url(Constant.HTTP_SUBMIT_APPEAL_URI + "/" + lostRecord.getRecordId() +
						"?token=" + chatManager.getConfig().getToken())
						.mediaType(MediaType.parse("application/json; charset=utf-8"))
						.content(json.toString())
						.build().execute(callback);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}


	/**
	 * The report is posted with no token in the URL, unlike appeals. The caller's callback is used
	 * as given.
	 */
	public void submitReport(ReportData reportData, StringCallback callback, Context context) {
		try {
			JSONObject json = new JSONObject();
			json.put("gid", chatManager.getConfig().getGid());
			json.put("site_id", chatManager.getConfig().getSiteId());
			json.put("client_id", chatManager.getConfig().getStationId());
			json.put("report_mid", reportData.getReportMid());
			json.put("report_data", reportData.getReportData());
			json.put("report_type", reportData.getReportType());
			json.put("report_content", reportData.getReportContent());
			json.put("report_pics", reportData.getReportPics());
			json.put("client_info", chatManager.generateClientInfo("", context));
			OkHttpUtils.postString().url(Constant.HTTP_SUBMIT_REPORT_URI)
					.mediaType(MediaType.parse("application/json; charset=utf-8"))
					.content(json.toString())
					.build().execute(callback);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}


	/**
	 * Posts the advice with the same gid, site_id, client_id and client_info fields as reports.
	 * The caller's callback is used as given.
	 */
	public void submitAdvise(AdviseRequest adviseRequest, StringCallback callback, Context context) {
		try {
			JSONObject json = new JSONObject();
			json.put("gid", chatManager.getConfig().getGid());
			json.put("site_id", chatManager.getConfig().getSiteId());
			json.put("client_id", chatManager.getConfig().getStationId());
			json.put("content", adviseRequest.getContent());
			json.put("phone", adviseRequest.getPhone());
			json.put("advise_type", adviseRequest.getAdviseType());
			json.put("mail", adviseRequest.getMail());
			json.put("pic", adviseRequest.getAdvisePics());
			json.put("client_info", chatManager.generateClientInfo("", context));
			OkHttpUtils.postString().url(Constant.HTTP_SUBMIT_ADVISE_URI)
					.mediaType(MediaType.parse("application/json; charset=utf-8"))
					.content(json.toString())
					.build().execute(callback);
		} catch (JSONException e) {
			e.printStackTrace();
		}


	}


	/**
	 * Fetches one page of appeals. start and limit are sent as decimal strings, with gid, site id,
	 * station id and token as query parameters.
	 */
	public void obtainAppealHistory(int start, int limit, StringCallback callback) {
		if (callback == null) {
			callback = new StringCallback() {

				@Override
				public void onError(Call call, Exception e) {
				}

				@Override
				public void onResponse(String response) {
					try {
						JSONObject json = new JSONObject(response);
						// A missing code reads as -1, so only an explicit 0 counts as success.
						int errorCode = json.optInt("code", -1);
						if (errorCode == 0) {
							JSONArray appealHistory = json.optJSONArray("data");
							parseAppealHistory(appealHistory);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// Each array element is read on its own inside try, so a null or malformed entry
				// is skipped and the loop goes on.
				private void parseAppealHistory(JSONArray appealHistory) {
					if (appealHistory == null) return;
					LostUserRecord lostUserRecord = null;
					JSONObject jsonObject = null;
					int appealNum = appealHistory.length();
					if (appealNum > 0) {
						for (int i = 0; i < appealNum; i++) {
							try {
								jsonObject = appealHistory.optJSONObject(i);
								String gid = jsonObject.optString("gid");
								String clientId = jsonObject.optString("client_id");
								int id = jsonObject.optInt("id");
								int deviceType = jsonObject.optInt("device_type");
								int lostMid = jsonObject.optInt("lost_mid");
								String lostTime = jsonObject.optString("lost_time");
								int lostChip = jsonObject.optInt("lost_chip");
								String firstLoginTime = jsonObject.optString("first_login_time");
								String lastLoginTime = jsonObject.optString("last_login_time");
								String ip = jsonObject.optString("ip");
								int lastChip = jsonObject.optInt("last_chip");
								int bank = jsonObject.optInt("bank");
								String reply = jsonObject.optString("reply");

								// gid is stored as the reserved tag, client_id as the reserved
								// label, device_type as the reserved count and reply as the
								// reserved note.
								lostUserRecord = new LostUserRecord();
								lostUserRecord.setReservedTag(gid);
								lostUserRecord.setReservedLabel(clientId);
								lostUserRecord.setRecordId(id);
								lostUserRecord.setReservedCount(deviceType);
								lostUserRecord.setLostMid(lostMid);
								lostUserRecord.setLostTime(lostTime);
								lostUserRecord.setLostChip(lostChip);
								lostUserRecord.setFirstLoginTime(firstLoginTime);
								lostUserRecord.setLastLoginTime(lastLoginTime);
								lostUserRecord.setIp(ip);
								lostUserRecord.setLastChip(lastChip);
								lostUserRecord.setBank(bank);
								lostUserRecord.setReservedNote(reply);
							} catch (Exception e) {
								e.printStackTrace();
							}


						}
					}

				}

			};
		}
		OkHttpUtils.get().url(Constant.HTTP_SUBMIT_APPEAL_HISTORY_URI)
				.addParams("gid", chatManager.getConfig().getGid())
				.addParams("site_id", chatManager.getConfig().getSiteId())
				.addParams("client_id", chatManager.getConfig().getStationId())
				.addParams("start", "" + start)
				.addParams("limit", "" + limit)
				.addParams("token", chatManager.getConfig().getToken())
				.build().execute(callback);

	}


	/**
	 * Same paging and query parameters as obtainAppealHistory, aimed at the report history
	 * endpoint.
	 */
	public void obtainInformHistory(int start, int limit, StringCallback callback) {
		if (callback == null) {
			callback = new StringCallback() {

				@Override
				public void onError(Call call, Exception e) {
				}

				@Override
				public void onResponse(String response) {
					try {
						JSONObject json = new JSONObject(response);
						int errorCode = json.optInt("code", -1);
						if (errorCode == 0) {
							JSONArray informHistory = json.optJSONArray("data");
							parseInformHistory(informHistory);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				private void parseInformHistory(JSONArray informHistory) {
					if (informHistory == null) return;
					ReportInfo reportInfo = null;
					JSONObject jsonObject = null;
					int informNum = informHistory.length();
					if (informNum > 0) {
						for (int i = 0; i < informNum; i++) {
							try {
								jsonObject = informHistory.optJSONObject(i);
								String gid = jsonObject.optString("gid");
								String clientId = jsonObject.optString("client_id");
								int id = jsonObject.optInt("id");
								String reportMid = jsonObject.optString("report_mid");
								int reportType = jsonObject.optInt("report_type");
								String content = jsonObject.optString("report_content");
								String reportPics = jsonObject.optString("report_pics");
								long clock = jsonObject.optLong("clock");
								String reply = jsonObject.optString("reply");

								// The numeric report_type is turned into an InformType through
								// fromCode, and the builder stores that type's string form.
								InformType informType = InformType.fromCode(reportType);
								reportInfo = new ReportInfo.ReportInfoBuilder(null, gid, clientId).withRecordId(id)
										.withReportMid(reportMid).withReportType(informType.toString()).withReportContent(content)
										.withReportPics(reportPics).withClock(clock).withReply(reply).build();
							} catch (Exception e) {
								e.printStackTrace();
							}


						}
					}

				}

			};
		}
		OkHttpUtils.get().url(Constant.HTTP_SUBMIT_REPORT_HISTORY_URI)
				.addParams("gid", chatManager.getConfig().getGid())
				.addParams("site_id", chatManager.getConfig().getSiteId())
				.addParams("client_id", chatManager.getConfig().getStationId())
				.addParams("start", "" + start)
				.addParams("limit", "" + limit)
				.addParams("token", chatManager.getConfig().getToken())
				.build().execute(callback);

	}

	/**
	 * Same paging and query parameters as the other history calls, aimed at the advice endpoint.
	 */
	public void obtainAdviseHistory(int start, int limit, StringCallback callback) {
		if (callback == null) {
			callback = new StringCallback() {

				@Override
				public void onError(Call call, Exception e) {
				}

				@Override
				public void onResponse(String response) {
					try {
						JSONObject json = new JSONObject(response);
						int errorCode = json.optInt("code", -1);
						if (errorCode == 0) {
							JSONArray adviceHistory = json.optJSONArray("data");
							parseAdviseHistory(adviceHistory);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				private void parseAdviseHistory(JSONArray adviseHistory) {
					if (adviseHistory == null) return;
					AdviseDetail adviseDetail = null;
					JSONObject jsonObject = null;
					int adviceNum = adviseHistory.length();
					if (adviceNum > 0) {
						for (int i = 0; i < adviceNum; i++) {
							try {
								jsonObject = adviseHistory.optJSONObject(i);
								String gid = jsonObject.optString("gid");
								String clientId = jsonObject.optString("client_id");
								int id = jsonObject.optInt("id");
								String content = jsonObject.optString("content");
								String phone = jsonObject.optString("phone");
								String mail = jsonObject.optString("mail");
								long clock = jsonObject.optLong("clock");
								String reply = jsonObject.optString("reply");
								long reply_clock = jsonObject.optLong("reply_clock");

								// The builder gets null for its first two values and the client id
								// for the third. gid is read but not passed on.
								adviseDetail = new AdviseDetail.AdviseDetailBuilder(null, null, clientId).withId(id)
										.withContent(content).withPhone(phone).withMail(mail).withClock(clock)
										.withReplyClock(reply_clock).withReply(reply).build();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}

				}

			};
		}
		OkHttpUtils.get().url(Constant.HTTP_SUBMIT_ADVISE_HISTORY_URI)
				.addParams("gid", chatManager.getConfig().getGid())
				.addParams("site_id", chatManager.getConfig().getSiteId())
				.addParams("client_id", chatManager.getConfig().getStationId())
				.addParams("start", "" + start)
				.addParams("limit", "" + limit)
				.addParams("token", chatManager.getConfig().getToken())
				.build().execute(callback);

	}

	/**
	 * start is sent as the seq_id query value. errorCode is not sent; it is handed back unchanged
	 * to onHistoryLoaded.
	 */
	public void obtainNetworkHistory(String start, int limit, StringCallback callback, final int errorCode) {
		if (callback == null) {
			callback = new StringCallback() {

				@Override
				public void onError(Call call, Exception e) {
					((BaseActivity) activity).onHistoryLoadFailed();
				}

				@Override
				public void onResponse(String response) {
					try {
						JSONObject json = new JSONObject(response);
						int receivedErrorCode = json.optInt("code", -1);
						// A network error, a non-zero or missing code, an unparsable body and a
						// missing data array all end in onHistoryLoadFailed.
						if (receivedErrorCode == 0) {
							JSONArray networkHistory = json.optJSONArray("data");
							handleHistory(networkHistory, errorCode);
						} else {
							((BaseActivity) activity).onHistoryLoadFailed();
						}
					} catch (Exception e) {
						e.printStackTrace();
						((BaseActivity) activity).onHistoryLoadFailed();
					}
				}

				// An empty data array leaves messages null, and onHistoryLoaded gets null instead
				// of an empty list.
				private void handleHistory(JSONArray networkHistory, int errorCode) {
					if (networkHistory == null) {
						((BaseActivity) activity).onHistoryLoadFailed();
						return;
					}
					ServiceMessage serviceMessage = null;

					int newNetworkNum = networkHistory.length();
					List<MqttMessage> messages = null;
					if (newNetworkNum > 0) {
						messages = new ArrayList<MqttMessage>();
						for (int i = 0; i < newNetworkNum; i++) {
							try {
								JSONObject jsonObject = networkHistory.optJSONObject(i);
								// Null elements are skipped. An exception inside one element is
								// logged and the loop goes on.
								if (jsonObject != null) {
									int id = jsonObject.optInt("id");
									String sessionId = jsonObject.optString("session_id");
									String serviceId = jsonObject.optString("service_id");
									int fromClient = jsonObject.optInt("from_client");
									long seqId = jsonObject.optLong("seq_id");
									int msgType = jsonObject.optInt("msg_type");
									String msg = jsonObject.optString("msg");
									long clock = jsonObject.optLong("clock");

									serviceMessage = new ServiceMessage.Builder()
											.setMessageId(id).setSessionId(sessionId).setServiceId(serviceId)
											.setFromClient(fromClient)
											.setSeqId(seqId).setMsgType(msgType).setMsg(msg).setClock(clock)
											.build();
									messages.add(MessageFactory.createMessage(activity, serviceMessage));
									// For msg_type 2 the read-storage permission is requested with
									// request code 101.
									if (msgType == 2) {
										PermissionUtils.requestPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE, 101, true);
									}
								}

							} catch (Exception e) {
								e.printStackTrace();
							}


						}
						// If every element was skipped, the list is empty, get(-1) throws, and the
						// outer catch reports onHistoryLoadFailed.
						MqttMessage lastMessage = messages.get(messages.size() - 1);
						// Read before sorting, so it is the last entry in server order. With
						// message times 300, 200, 100 it is 100.
						chatAdapter.setLastMessageTime(lastMessage.getMsgTime() + "");
						// Orders the page oldest first by message time, then hands it to the
						// activity.
						Collections.sort(messages, new Comparator<MqttMessage>() {

							@Override
							public int compare(MqttMessage m1, MqttMessage m2) {
								Long time1 = m1.getMsgTime();
								Long time2 = m2.getMsgTime();
								return time1.compareTo(time2);
							}

						});
					}

					((BaseActivity) activity).onHistoryLoaded(messages, errorCode);

				}

			};
		}
		OkHttpUtils.get().url(Constant.HTTP_NETWORK_HISTORY_MESSAGE_URI)
				.addParams("gid", chatManager.getConfig().getGid())
				.addParams("site_id", chatManager.getConfig().getSiteId())
				.addParams("client_id", chatManager.getConfig().getStationId())
				.addParams("seq_id", start)
				.addParams("limit", "" + limit)
				.addParams("token", chatManager.getConfig().getToken())
				.build().execute(callback);

	}


	/**
	 * Appends one connection record to the conn_log history kept in ConfigPrefs and posts the
	 * whole log. The stored copy is cleared only when the default callback sees code 0, so records
	 * from failed sends are sent again next time.
	 */
	public void submitStatisticsInfo(BaseInfo info, StringCallback callback) {
		JSONObject json = null;
		try {
			json = new JSONObject();
			// clock is in seconds, e.g. 1700000000123 ms becomes 1700000000.
			json.put("clock", System.currentTimeMillis() / 1000);
			json.put("gid", chatManager.getConfig().getGid());
			json.put("sid", chatManager.getConfig().getSiteId());
			json.put("mid", chatManager.getConfig().getStationId());
			json.put("connectivity", NetworkUtils.getConnectivity(activity));
			json.put("ip", NetworkUtils.getIpAddress());
			json.put("deviceType", "Android");
			json.put("deviceDetail", DeviceInfo.getManufacturer() + " " + DeviceInfo.getModel());
			json.put("osVersion", DeviceInfo.getOsVersion());
			json.put("sdkVersion", chatManager.getSdkVersion());
			json.put("success", chatManager.isReconnecting() ? 1 : 0);
			json.put("retries", chatManager.getConnectAttempts());
			json.put("exceptionInfo", chatManager.getLastError());
		} catch (Exception e) {
			json = null;
		}
		String statisticHistory = ConfigPrefs.getConnectStatisticalHistory(activity);

		boolean hasHistory = false;
		JSONObject msgJsonObject = null;
		JSONArray connLog = null;
		try {
			if (!TextUtils.isEmpty(statisticHistory)) {
				msgJsonObject = new JSONObject(statisticHistory);
				connLog = msgJsonObject.getJSONArray("conn_log");
				if (connLog == null) {
					connLog = new JSONArray();
				} else {
					hasHistory = true;
				}
			} else {
				msgJsonObject = new JSONObject();
				connLog = new JSONArray();
			}
		} catch (Exception e) {
			msgJsonObject = new JSONObject();
			connLog = new JSONArray();
		}

		// Returns with nothing sent only when there is neither a new record nor stored history.
		if (json == null && !hasHistory) {
			return;
		} else if (json != null) {
			connLog.put(json);
		}

		try {
			msgJsonObject.put("conn_log", connLog);
			String jsonMsg = msgJsonObject.toString();
			if (callback == null) {
				callback = new StringCallback() {

					@Override
					public void onError(Call call, Exception e) {
					}

					@Override
					public void onResponse(String response) {
						try {
							JSONObject json = new JSONObject(response);
							int errorCode = json.optInt("code", -1);
							if (errorCode == 0) {
								ConfigPrefs.clearConnectStatisticalHistory(activity);
							}
						} catch (Exception e) {
						}
					}

				};
			}

			// The log is saved before the request, so it survives a failure or a process exit
			// until a code 0 reply clears it.
			ConfigPrefs.setConnectStatisticalHistory(activity, jsonMsg);
			OkHttpUtils.postString().url(Constant.HTTP_SUBMIT_STATISTICAL_MESSAGE_URI)
					.mediaType(MediaType.parse("application/json; charset=utf-8"))
					.content(jsonMsg)
					.build().execute(callback);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posts gid, site_id and station_id from the config as form fields to the auth URL. The
	 * caller's callback reads the reply.
	 */
	public void requestAuth(StringCallback callback) {
		String gid = chatManager.getConfig().getGid();
		String siteId = chatManager.getConfig().getSiteId();
		String stationId = chatManager.getConfig().getStationId();
		OkHttpUtils.post().url(Constant.HTTPS_AUTH_URL)
				.addParams("gid", gid)
				.addParams("site_id", siteId)
				.addParams("station_id", stationId).build().execute(callback);
	}

	/**
	 * Static form of requestAuth for callers that have the ids but no instance.
	 */
	public static void requestAuthWithIds(String gid, String siteId, String stationId, StringCallback callback) {
		OkHttpUtils.post().url(Constant.HTTPS_AUTH_URL)
				.addParams("gid", gid)
				.addParams("site_id", siteId)
				.addParams("station_id", stationId).build().execute(callback);
	}

	/**
	 * An empty or null Constant.token counts as no token.
	 */
	public static boolean hasToken() {
		return !TextUtils.isEmpty(Constant.token);
	}

	/**
	 * Three paths. Over plain HTTP the fid alone is sent. Over HTTPS a stored token is added. Over
	 * HTTPS without a token an auth request runs first, and handleSecretToken then issues the info
	 * request.
	 */
	public static void getDynamicInfo(String gid, String siteId, String stationId, final StringCallback callback) {
		final StringBuilder builder = new StringBuilder();
		builder.append(gid).append("/")
				.append(siteId).append("/")
				.append(stationId);
		if (Constant.isHttps) {
			if (hasToken()) {
				OkHttpUtils.get().url(Constant.HTTP_GET_DYNAMIC_INFO_URI)
						.addParams("fid", builder.toString())
						.addParams("token", Constant.token)
						.build().execute(callback);
			} else {
				// fetch a token first, then request the dynamic info with it
				OkHttpUtils.post().url(Constant.HTTPS_AUTH_URL)
						.addParams("gid", gid)
						.addParams("site_id", siteId)
						.addParams("station_id", stationId).build().execute(new StringCallback() {
					@Override
					public void onResponse(String response) {
						handleSecretToken(response, builder, callback);

					}

					// If the auth request fails, the caller's callback gets the error.
					@Override
					public void onError(Call call, Exception e) {
						callback.onError(call, e);
					}
				});
			}
		} else {
			OkHttpUtils.get().url(Constant.HTTP_GET_DYNAMIC_INFO_URI)
					.addParams("fid", builder.toString())
					.build().execute(callback);
		}
	}

	/**
	 * Builds the same "gid/siteId/stationId" fid inline and always sends the given token.
	 */
	public static void getDynamicInfoWithToken(String gid, String siteId,
											   String stationId, String token, final StringCallback callback) {
		OkHttpUtils.get().url(Constant.HTTP_GET_DYNAMIC_INFO_URI)
				.addParams("fid", gid + "/" + siteId + "/" + stationId)
				.addParams("token", token).build().execute(callback);
	}

	/**
	 * Stores a non-empty token in Constant.token and through setSecurityAccessToken, so later
	 * getDynamicInfo calls skip auth. Then it requests the dynamic info. A missing or empty token,
	 * or an unparsable body, ends here, and the caller's callback is not called.
	 */
	private static void handleSecretToken(String response, final StringBuilder builder, final StringCallback callback) {
		try {
			JSONObject jsonObject = new JSONObject(response);
			String token = jsonObject.optString("token", "");
			if (!"".equals(token)) {
				Constant.token = token;
				Constant.setSecurityAccessToken(token);
				OkHttpUtils.get().url(Constant.HTTP_GET_DYNAMIC_INFO_URI)
						.addParams("fid", builder.toString())
						.addParams("token", Constant.token)
						.build().execute(callback);
			}
		} catch (Exception e) {
		}
	}


	/**
	 * The token is sent only when the config says one is required. gid and site_id are always
	 * sent.
	 */
	public void getComplainReply(StringCallback callback) {
		if (chatManager.getConfig().isTokenRequired()) {
			OkHttpUtils.get().url(Constant.HTTP_GET_SERVICE_COMPLAIN_REPLY)
					.addParams("gid", chatManager.getConfig().getGid())
					.addParams("site_id", chatManager.getConfig().getSiteId())
					.addParams("token", chatManager.getConfig().getToken()).build().execute(callback);
		} else {
			OkHttpUtils.get().url(Constant.HTTP_GET_SERVICE_COMPLAIN_REPLY)
					.addParams("gid", chatManager.getConfig().getGid())
					.addParams("site_id", chatManager.getConfig().getSiteId()).build().execute(callback);
		}
	}


	/**
	 * Saves a downloaded image or voice file into the folder and under the name chosen in
	 * downloadFile. Progress and errors show nothing, and an error sends no ack.
	 */
	protected class DownloadCallback extends FileCallBack {
		private long seqId;
		private MqttMessage message;

		public DownloadCallback(long seqId, String destFileDir, String destFileName, MqttMessage message) {
			super(destFileDir, destFileName);
			this.seqId = seqId;
			this.message = message;
		}

		@Override
		public void onBefore(Request request) {
			super.onBefore(request);
		}

		@Override
		public void inProgress(float progress, long total) {
		}


		@Override
		public void onError(Call call, Exception e) {
		}

		@Override
		public void onResponse(File file) {
			// Points the message at the saved file. For voice the length is measured from the file
			// itself.
			switch (message.getType()) {
				case IMAGE:
					message.setSourceUri(Uri.fromFile(file));
					break;
				case VOICE:
					message.setSourceUri(Uri.fromFile(file));
					message.setVoiceLength(VoiceUtils.getVoiceLength(file));
					break;
				default:
					break;
			}
			chatAdapter.addMessage(message);
			chatAdapter.notifyDataSetChanged();
			// The ack goes out only after the message is in the list.
			sendMessageAck(seqId);
		}
	}

	/**
	 * Tracks one upload. msg may start null and is filled in by onBefore. remoteFileName holds the
	 * server's name for the stored file.
	 */
	private class UploadCallback extends StringCallback {

		private MqttMessage msg;
		private String fileCompPath;
		private MqttMessage.Type messageType;
		private String filePath;
		private String remoteFileName = "";

		public UploadCallback(MqttMessage msg, String filePath, String fileCompPath, MqttMessage.Type type) {
			this.msg = msg;
			this.messageType = type;
			this.filePath = filePath;
			this.fileCompPath = fileCompPath;

		}

		@Override
		public void onBefore(Request request) {
			// Creation is posted to the UI thread and not awaited, so msg is assigned once that
			// Runnable runs.
			if (msg == null) {
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						msg = getOuterService().createPublishMessage(filePath,
								MqttMessage.Status.INPROGRESS, messageType);
					}
				});


			}
		}


		@Override
		public void onAfter() {
			// Only image uploads go through the temporary "_compressd" copy, so cleanup applies
			// only to them. When compression failed the original itself was sent, and it is kept.
			if (messageType.equals(MqttMessage.Type.IMAGE) && !fileCompPath.equals(filePath)) {
				File fileComp = new File(fileCompPath);
				if (fileComp.exists()) {
					fileComp.delete();
				}
			}
		}

		/**
		 * progress is a fraction scaled to a whole percent, e.g. 0.375 becomes 37.
		 */
		@Override
		public void inProgress(float progress) {
			msg.setStatus(MqttMessage.Status.INPROGRESS);
			msg.setCurUploadLength((int) (progress * 100));
			chatAdapter.notifyDataSetChanged();
		}

		@Override
		public void onError(Call call, Exception exception) {
			// Only voice uploads are retried, and only once per failure chain. A server-side
			// rejection calls onError(null, null), so its null exception skips the retry and marks
			// the message FAIL at once. The counter is static, so it is shared by every instance
			// and every upload. It goes back to 0 when an upload succeeds or a failure is final.
			if (exception != null && messageType == MqttMessage.Type.VOICE && voiceRetryCount == 0) {
				voiceRetryCount++;
				chatAdapter.removeMessage(msg);
				chatAdapter.notifyDataSetChanged();
				uploadFileWithoutMessage(new File(filePath), messageType);
			} else {
				voiceRetryCount = 0;
				msg.setStatus(MqttMessage.Status.FAIL);
				chatAdapter.notifyDataSetChanged();
			}
		}

		/**
		 * Success needs code 0 and a non-empty "file" value. Anything else, including bad JSON,
		 * goes through onError(null, null), so it fails with no retry.
		 */
		@Override
		public void onResponse(String response) {
			try {
				JSONObject json = new JSONObject(response);
				int errorCode = json.optInt("code", -1);
				if (errorCode == 0) {
					remoteFileName = json.optString("file");
					if (!TextUtils.isEmpty(remoteFileName)) {
						voiceRetryCount = 0;
						msg.setUploadUrl(remoteFileName);
						// The published content is JSON with the local uri, the remote URL and the
						// voice length. A file name "a.jpg" gives remoteUrl FILE_UPLOAD_HOST +
						// "a.jpg".
						JSONObject messageContent = new JSONObject();
						messageContent.put("localUri", msg.getSourceUri().toString());
						messageContent.put("remoteUrl", Constant.FILE_UPLOAD_HOST + remoteFileName);
						messageContent.put("voiceLength", msg.getVoiceLength());
						publishMessage(msg, messageContent.toString());
					} else {
						onError(null, null);
					}
				} else {
					onError(null, null);
				}

			} catch (JSONException e) {
				remoteFileName = "";
				e.printStackTrace();
				onError(null, null);
			}
		}

		/**
		 * Lets the anonymous Runnable in onBefore reach the enclosing service to call
		 * createPublishMessage.
		 */
		private ChatHttpService getOuterService() {
			return ChatHttpService.this;
		}

	}

}
