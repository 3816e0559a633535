package com.telvator.sdhzzs.dial;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

/**
 * 自定义Dialog
 */
public class CustomDialog extends Dialog {
	private Context context;
	private int resId;

	public CustomDialog(Context context, int theme) {
		this(context, theme, 0);
	}

	/**
	 * @param resId 资源ID
	 */
	public CustomDialog(Context context, int theme, int resId) {
		super(context, theme);
		this.context = context;
		this.resId = resId;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// resId names a layout resource, inflated only when the dialog is first created or shown,
		// not in the constructor. 0 (the two-argument constructor) leaves the content to the caller.
		if (resId != 0) {
			setContentView(resId);
		}
	}
}
