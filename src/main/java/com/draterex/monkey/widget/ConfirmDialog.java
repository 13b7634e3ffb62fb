/*
 * Plain Dialog subclass with no behaviour beyond the base class.
 */
package com.draterex.monkey.widget;

import android.app.Dialog;
import android.content.Context;

/**
 * 消息框
 */
public class ConfirmDialog extends Dialog{

	public ConfirmDialog(Context context) {
		super(context);
	}
}
