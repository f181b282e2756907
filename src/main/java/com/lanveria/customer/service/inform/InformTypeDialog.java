/*
 * Shows a full-width picker dialog at the bottom of the screen whose wheel lists five report
 * category labels from the app resources, and hands the label chosen with the OK button to a
 * caller-supplied listener. onCreate inflates the layout, then setupViews styles the window and
 * finds the views, then populateWheel fills the wheel, which relies on the wheel field set just
 * before. show hides the owning activity's soft keyboard before displaying the dialog.
 */
package com.lanveria.customer.service.inform;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.lanveria.customer.service.R;
import com.lanveria.customer.service.widget.WheelView;

import java.util.ArrayList;

public class InformTypeDialog extends AlertDialog implements android.view.View.OnClickListener {

	private WheelView wheel;
	private TextView titleView;
	private Button okButton;
	
	private OnTypeSelectedListener listener;
	/**
	 * Kept for the input method service, the focused view and string resources, and the
	 * constructor also passes it as the dialog context.
	 */
	private Activity mActivity;

	public InformTypeDialog(Activity activity, OnTypeSelectedListener listener) {
		super(activity, R.style.lanveria_kefu_dialog);
		this.listener = listener;
		this.mActivity = activity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lanveria_kefu_dialog_inform_type_picker);
		setupViews();
		populateWheel();
	}

	@Override
	public void show() {
		// Failures here, such as the activity having no focused view, are printed and ignored so
		// the dialog is still shown.
		try {
			//强制隐藏软键盘      
	        InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);  
	        imm.hideSoftInputFromWindow(mActivity.getCurrentFocus().getWindowToken(),  
	                InputMethodManager.HIDE_NOT_ALWAYS);  
		} catch (Exception e) {
			e.printStackTrace();
		}
	    
		super.show();
	}
	
	private void populateWheel() {
		wheel.setData(buildTypeList());
	}

	/**
	 * The order of the adds sets the order on the wheel, starting with the type1 label.
	 */
	private ArrayList<String> buildTypeList() {
		String cheat = mActivity.getResources().getString(R.string.lanveria_kefu_picker_dialog_inform_type1);
		String advertisement = mActivity.getResources().getString(R.string.lanveria_kefu_picker_dialog_inform_type2);
		String brush = mActivity.getResources().getString(R.string.lanveria_kefu_picker_dialog_inform_type3);
		String trouble = mActivity.getResources().getString(R.string.lanveria_kefu_picker_dialog_inform_type4);
		String dirty = mActivity.getResources().getString(R.string.lanveria_kefu_picker_dialog_inform_type5);	
		ArrayList<String> types = new ArrayList<String>();
		types.add(cheat);
		types.add(advertisement);
		types.add(brush);
		types.add(trouble);
		types.add(dirty);		
		return types;
	}

	private void setupViews() {
		WindowManager.LayoutParams params =  this.getWindow().getAttributes();
		params.gravity = Gravity.BOTTOM;
		params.windowAnimations = R.style.lanveria_kefu_timer_picker;
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		this.getWindow().setAttributes(params);
		// Touching outside the dialog closes it without calling the listener.
		this.setCanceledOnTouchOutside(true);

		wheel = this.findViewById(R.id.lanveria_kefu_dialog_inform_type);
		titleView = this.findViewById(R.id.lanveria_kefu_dialog_picker_title);
		okButton = this.findViewById(R.id.lanveria_kefu_dialog_picker_ok_btn);
		okButton.setOnClickListener(this);
		titleView.setText(R.string.lanveria_kefu_picker_dialog_inform_type_title);
	}

	/**
	 * Receives the wheel's selected label text, not an InformType or a code.
	 */
	public interface OnTypeSelectedListener {
		void onTypeSelected(String type);
		}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.lanveria_kefu_dialog_picker_ok_btn) {
			// A null listener is allowed, and the dialog is dismissed either way.
			if (listener != null) {
				listener.onTypeSelected(wheel.getSelectedText());
			}
			this.dismiss();
		}
	}

}
