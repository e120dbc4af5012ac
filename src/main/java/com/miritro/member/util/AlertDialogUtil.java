/*
 * Shows a one-line tip in a dialog built from the activity_dialog_text layout. Each constructor
 * stores the tip as either a String or an int resource id. onCreate runs when the dialog is first
 * shown; it inflates the view and sets the text. Until then tvTipMessage is null, so call
 * setMessage only after show().
 */
package com.miritro.member.util;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.miritro.member.R;

public class AlertDialogUtil extends AlertDialog{

	private TextView tvTipMessage;

	private Object tip;
	
	public AlertDialogUtil(Context context, String tip) {
		super(context);
		this.tip = tip;
	}
	
	public AlertDialogUtil(Context context, String tip,boolean cancleAble) {
		super(context);
		this.tip = tip;
		this.setCanceledOnTouchOutside(cancleAble);
	}

	public AlertDialogUtil(Context context, int tip) {
		super(context);
		this.tip = tip;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.activity_dialog_text, null);
		tvTipMessage = (TextView) view.findViewById(R.id.tip);
		// Any tip that is not a String came from the int constructor and is a string resource id.
		if (tip instanceof String) {
			tvTipMessage.setText("" + tip);
		} else {
			tvTipMessage.setText((Integer)tip);
		}
		setContentView(view);
	}

	public void setMessage(String message){
		tvTipMessage.setText(message);
	}
	
	public void setMessage(int message){
		tvTipMessage.setText(message);
	}
	
}
