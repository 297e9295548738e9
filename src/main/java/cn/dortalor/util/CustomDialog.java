/*
 * A Dialog that takes its style from the theme resource and its whole content from the supplied
 * view.
 */
package cn.dortalor.util;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

/**
 * A dialog in the given theme that shows the given view.
 */
public class CustomDialog extends Dialog {
	public CustomDialog(Context context, View view, int theme) {
		super(context, theme);
		setContentView(view);
	}
}
