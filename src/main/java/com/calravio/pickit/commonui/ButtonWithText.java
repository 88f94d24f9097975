/*
 * Builds a clickable frame holding an image that fills it, with a centred text label on top, both
 * configured from XML attributes. Touch handling swaps the image between the pull and push
 * resources: down shows push, while up or cancel returns to whatever pushed says, so a button with
 * pushed set keeps its push image. A resource id of 0 clears the image instead of loading one.
 */
package com.calravio.pickit.commonui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.calravio.pickit.R;

/**
 * Title-bar button: an image with a text over it. The image shows imagePull normally and
 * imagePush while the button is held down (or always, when the pushed attribute is set).
 */
public class ButtonWithText extends FrameLayout {
	ImageView imageView;
	TextView textView;
	int imagePull = 0;
	int imagePush = 0;
	/**
	 * Read only from the pushed XML attribute; when true, the push image shows at rest as well.
	 */
	boolean pushed = false;

	public ButtonWithText(Context context) {
		this(context, null);
	}

	public ButtonWithText(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);

		imageView = new ImageView(context);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		textView = new TextView(context);
		textView.setGravity(Gravity.CENTER);
		textView.setTextColor(Color.WHITE);
		addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ButtonWithText);
			String text = a.getString(R.styleable.ButtonWithText_text);
			if (text != null) {
				textView.setText(text);
			}
			// Applied after the constructor's white, so an XML textColor overrides it and white
			// stays the fallback.
			textView.setTextColor(a.getColor(R.styleable.ButtonWithText_textColor, Color.WHITE));
			imagePull = a.getResourceId(R.styleable.ButtonWithText_image_pull, 0);
			imagePush = a.getResourceId(R.styleable.ButtonWithText_image_push, 0);
			pushed = a.getBoolean(R.styleable.ButtonWithText_pushed, false);
			a.recycle();
		}
		showImage(pushed);
	}

	public void setText(String text) {
		textView.setText(text);
	}

	/**
	 * Replaces the images of the normal (pull) and pressed (push) state.
	 */
	public void replacePushPull(int pull, int push) {
		imagePull = pull;
		imagePush = push;
		// Including isPressed keeps a button that is held down during the swap on its push image.
		showImage(pushed || isPressed());
	}

	void showImage(boolean down) {
		int image = down ? imagePush : imagePull;
		if (image != 0) {
			imageView.setImageResource(image);
		} else {
			imageView.setImageDrawable(null);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN) {
			showImage(true);
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			showImage(pushed);
		}
		// Passing the event on to FrameLayout keeps click handling working, because the image swap
		// does not consume it.
		return super.onTouchEvent(event);
	}
}
