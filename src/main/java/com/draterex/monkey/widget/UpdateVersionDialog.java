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

		private static UpdateVersionDialog customProgressDialog = null;

		public static UpdateVersionDialog createDialog(Context context) {
			customProgressDialog = new UpdateVersionDialog(context,
					R.style.CustomProgressDialog);
			customProgressDialog.setContentView(R.layout.update_dlg);
			customProgressDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
			return customProgressDialog;
		}
}
