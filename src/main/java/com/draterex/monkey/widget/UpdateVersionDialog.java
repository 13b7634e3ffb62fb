/*
 * Builds the update-prompt dialog from the update_dlg layout, centered in the window. Each
 * createDialog call makes a new instance and stores it in the static field, replacing the previous
 * one.
 */
package com.draterex.monkey.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;

import com.draterex.monkey.R;

/**
 * 版本更新的提示Dialog
 *
 */
public class UpdateVersionDialog extends Dialog {

	 public UpdateVersionDialog(Context context) {
			super(context);
		}

		public UpdateVersionDialog(Context context, int theme) {
			super(context, R.style.AlertDialogTheme);
		}

		private static UpdateVersionDialog versionDialog = null;

		public static UpdateVersionDialog createDialog(Context context) {
			versionDialog = new UpdateVersionDialog(context,
					R.style.CustomProgressDialog);
			versionDialog.setContentView(R.layout.update_dlg);
			versionDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
			return versionDialog;
		}
}
