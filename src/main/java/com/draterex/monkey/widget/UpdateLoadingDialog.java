/*
 * Builds the centered loading dialog shown during an update, using the CustomProgressDialog style
 * and the update_loading_dlg layout.
 */
package com.draterex.monkey.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;

import com.draterex.monkey.R;

/**
 * 
 * 升级dialog
 *
 */
public class UpdateLoadingDialog extends Dialog {
	 public UpdateLoadingDialog(Context context) {
			super(context);
		}

		public UpdateLoadingDialog(Context context, int theme) {
			super(context, theme);
		}

		/**
		 * Each createDialog call makes a new instance and overwrites this field with it.
		 */
		private static UpdateLoadingDialog customProgressDialog = null;

		public static UpdateLoadingDialog createDialog(Context context) {
			customProgressDialog = new UpdateLoadingDialog(context,
					R.style.CustomProgressDialog);
			customProgressDialog.setContentView(R.layout.update_loading_dlg);
			customProgressDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
			// The dialog is not cancelable, so back presses leave it open and the caller has to
			// dismiss it.
			customProgressDialog.setCancelable(false);
			return customProgressDialog;
		}
}
