/*
 * Shows one tab as an icon and a label that switch between a disabled and an enabled drawable and
 * text color. The four-argument constructor inflates the layout, loads both drawables and colors,
 * and starts in the disabled look. enable and disable only swap these. After the one-argument
 * constructor the fields stay null, so enable and disable need the four-argument constructor.
 */
package cn.dortalor.med_sys_patient;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TabLinearLayout extends LinearLayout
{
	private int enableColor;
	private int disableColor;
	private ImageView mImageView;
	private Drawable mImageDisable;
	private Drawable mImageEnable;
	private TextView mTextView;
	public TabLinearLayout(Context context)
	{
		super(context);
	}
	public TabLinearLayout(Context context,int imgDisabledRes, int imgEnabledRes, int textRes)
	{
		this(context);
		Resources res = this.getResources();
		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflating into this makes the returned view the tab itself, so the image and text are
		// found among its children.
		View view = inflater.inflate(R.layout.med_tab_linearlayout, this);
		mImageView = (ImageView)view.findViewById(R.id.image);
		mImageDisable = res.getDrawable(imgDisabledRes);
		mImageEnable = res.getDrawable(imgEnabledRes);
		mImageView.setImageDrawable(mImageDisable);
		
		mTextView = (TextView)view.findViewById(R.id.txt);
		mTextView.setText(res.getString(textRes));
		enableColor = res.getColor(R.color.light_blue);
		disableColor = res.getColor(R.color.text_gray);		
	}
	public void enable()
	{
		mImageView.setImageDrawable(mImageEnable);
		mTextView.setTextColor(enableColor);
	}

	public void disable()
	{
		mImageView.setImageDrawable(mImageDisable);
		mTextView.setTextColor(disableColor);
	}
}
