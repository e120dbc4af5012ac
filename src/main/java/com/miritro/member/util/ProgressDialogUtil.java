/*
 * Progress dialogs that show themselves as soon as they are built: a String tip becomes a
 * cancelable message, an int tip a non-cancelable title resource.
 */
package com.miritro.member.util;

import android.app.ProgressDialog;
import android.content.Context;

public class ProgressDialogUtil extends ProgressDialog{

	public ProgressDialogUtil(Context context, String tip) {
		super(context);
		super.setMessage(tip);
		super.setCancelable(true);
		super.show();
	}
	
	public ProgressDialogUtil(Context context, int tip) {
		super(context);
		super.setTitle(tip);
		super.setCancelable(false);
		super.show();
		
	}
	
}
