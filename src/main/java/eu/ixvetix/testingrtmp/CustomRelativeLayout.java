/*
 * Reads and writes the view's Y and X position as a multiple of its own height or width rather
 * than in pixels, guarding the zero-size case before layout.
 */
package eu.ixvetix.testingrtmp;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class CustomRelativeLayout extends RelativeLayout {

	public static final String TAG = "CustomRelativeLayout";

	public CustomRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CustomRelativeLayout(Context context) {
		super(context);

	}

	public CustomRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}


	/**
	 * Example: Y of 240 on a 480-pixel-tall view gives 0.5; before layout the height is 0, and 0
	 * is returned to avoid dividing by zero.
	 */
	public float getYFraction()
	{
		final int height = getHeight();
		if (height == 0)
		{
			return 0;
		}
		return this.getY() / (float)getHeight();
	}

	public void setYFraction(float fraction)
	{
		final int height = getHeight();
		setY((height > 0) ? (fraction * getHeight()) : 0);
	}



	/**
	 * Unlike the Y getter, a zero width returns the raw X in pixels instead of 0.
	 */
	public float getXFraction()
	{
		final int width = getWidth();
		return (width == 0) ? this.getX() : (this.getX() / (float)getWidth());
	}

	/**
	 * With no width yet, X is set to the fixed value -9999; otherwise a fraction of 1.0 on a
	 * 300-pixel-wide view moves it to X = 300.
	 */
	public void setXFraction(float fraction)
	{
		final int width = getWidth();
		setX((width > 0) ? (fraction * width) : -9999);
	}






	
}
