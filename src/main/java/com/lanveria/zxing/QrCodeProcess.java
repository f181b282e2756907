/*
 * Lazily created singleton that links Lua requests to QR code work: it makes QR bitmaps, starts a
 * camera scan activity after a permission check, and caches a QR image of an app-page address.
 * Building the instance registers a Cocos2dx activity-result listener that passes SCAN_QR_CODE
 * results to processQrcodeResult. The scan result goes back to Lua under the key saved by the
 * latest scanQRcode call, held in the static replyKey.
 */
package com.lanveria.zxing;

import android.content.Intent;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.lanveria.context.ContextManager;
import com.lanveria.entity.Constants;
import com.lanveria.entity.luaManager.LuaCallManager;
import com.lanveria.gameString.GameString;
import com.lanveria.permission.PermissionManager;
import com.lanveria.utils.BitmapUtil;
import com.lanveria.utils.encry.Md5;
import com.lanveria.zxing.activity.CaptureActivity;
import com.lanveria.zxing.encoding.EncodingHandler;

import java.io.File;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONException;
import org.json.JSONObject;

public class QrCodeProcess {
	
	/**
	 * volatile makes the double-checked locking in getInstance publish a fully constructed
	 * instance.
	 */
	private volatile static QrCodeProcess INSTANCE;//单例
	public static int replyKey;
	/**
	 * This request code is read from Constants once at class load, and the result listener matches
	 * on it.
	 */
	public static int SCAN_QR_CODE = Constants.getRequestCode();

	private QrCodeProcess() {
		initListener();
	}
	
	public static QrCodeProcess getInstance() {
		if (INSTANCE == null) {
			synchronized (QrCodeProcess.class) {
				if (INSTANCE == null) {
					INSTANCE = new QrCodeProcess();
				}
			}
		}
		return INSTANCE;
	}
	
	private void initListener() {
		Cocos2dxHelper.addOnActivityResultListener(new PreferenceManager.OnActivityResultListener() {

			@Override
			public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
				// Other request codes are ignored here, and false is returned in every case.
				if (requestCode == SCAN_QR_CODE) {
					QrCodeProcess.getInstance().processQrcodeResult(data);
				}
				return false;
			}
		});
	}

	public Bitmap createQRcode(String contents, int qrSize) {
		// Null, empty or whitespace-only contents return null without calling the encoder, and
		// encoder exceptions also return null.
		if (contents == null || "".equals(contents.trim())) {
			return null;
		}
		try {
			return 	EncodingHandler.createQRCode(contents, qrSize);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public void scanQRcode(int key, String data) {
		// The key is stored before the permission check, so a second scan request replaces the key
		// of any scan still pending; data is not used.
		replyKey = key;
		PermissionManager.getInstance().checkCameraPermissions(new PermissionManager.PermissionInterface()
		{
			@Override
			public void onGranted() {
				Intent intent = new Intent(ContextManager.getInstance().getContext(), CaptureActivity.class);
				// The scan result comes back through the activity-result listener registered in
				// the constructor.
				ContextManager.getInstance().getActivity().startActivityForResult(intent, SCAN_QR_CODE);
			}
			@Override
			public void onDeny() {
				PermissionManager.getInstance().showTipsDialog(GameString.getString("permissions_msg3"));
			}
		});

	}
	
	public static void processQrcodeResult (Intent data) {
		String qrResult = null;
		// A null intent or a missing result extra sends nothing to Lua.
		if (data != null) {
			qrResult = data.getExtras().getString("result");
		}
		if (qrResult != null) {
			// Lua receives JSON of the form {"result": text}.
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("result", qrResult);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			LuaCallManager.callLua(replyKey, jsonObject.toString());
		}
	}

	/**
	 * The callback goes to the key passed here, not to the scan's replyKey.
	 */
	public void generateQRCode(Integer key, String data) {
		JSONObject jsonObject = new JSONObject();
		try {
			// data must be JSON; if parsing fails, the catch sends result -1 with no name.
			JSONObject jsonData = new JSONObject(data);
			String googleUrl = jsonData.optString("googleUrl");
			// A missing or empty googleUrl falls back to a built-in prefix, and the package name
			// is appended in both cases.
			if (TextUtils.isEmpty(googleUrl)) {
				googleUrl = "https://play.google.com/store/apps/details?id=";
			} else {
				googleUrl = jsonData.optString("googleUrl");
			}
			String qrCodeAddress = googleUrl + Constants.PACKAGE_NAME;
			// The file name is the MD5 of the full address plus .png, so each distinct address
			// maps to one cached file, and an existing file is reused without encoding again.
			String md5Name = Md5.hash(qrCodeAddress) + ".png";
			String path = Constants.IMAGE_DIR;
			File qrCode = new File(path, md5Name);
			if (!qrCode.exists()) {
				Bitmap qrCodeBm = createQRcode(qrCodeAddress, 120);
				// Result is -1 only when saving fails; an existing file or a null bitmap falls
				// through to result 1 below.
				if (qrCodeBm != null) {
					String savedPath = BitmapUtil.saveBitmapAsFile(qrCodeBm, path, md5Name, Bitmap.CompressFormat.PNG);
					if (savedPath == null) {
						jsonObject.put("result", "-1");
					} else {
						jsonObject.put("result", "1");
					}
				}
			}
			if (!jsonObject.has("result")) {
				jsonObject.put("result", "1");
			}
			jsonObject.put("name", qrCode.getAbsolutePath());
		} catch (Exception e) {
			try {
				jsonObject.put("result", "-1");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
		}
		// A null key skips the callback entirely.
		if (key != null) {
			LuaCallManager.callLua(key, jsonObject.toString());
		}
	}
}
