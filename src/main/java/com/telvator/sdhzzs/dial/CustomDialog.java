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
		this(context, 0, 0);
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
		// resId must name a layout resource; it is inflated only when the dialog is first created
		// or shown, not in the constructor.
		setContentView(resId);
	}
}
