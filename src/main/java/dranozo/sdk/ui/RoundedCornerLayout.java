/*
 * Clips its children to a rectangle whose chosen corners are rounded. The radius comes only from a
 * radius attribute read in the two-argument constructor; the clip path is rebuilt on each size
 * change and applied in dispatchDraw.
 */
package dranozo.sdk.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import dranozo.sdk.utilities.Dimensions;

public class RoundedCornerLayout extends RelativeLayout {
	public RoundedCornerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
				

		// The attribute name is matched regardless of namespace; the other constructors leave the
		// radius at 0, which gives square corners.
		for(int i = 0; i < attrs.getAttributeCount(); i++) {
			String k = attrs.getAttributeName(i);
			if(k.equals("radius")) {
				_radius = Dimensions.convert(attrs.getAttributeValue(i), context);
			}
		}
		
	}

	public RoundedCornerLayout(Context context) {
		super(context);
	}
	
	public RoundedCornerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * The corner flags are read only by recalculateClippingPath, so after changing them at runtime
	 * call it with the current width and height; otherwise it runs only on a size change.
	 */
	public boolean topLeft = true;
	public boolean topRight = true;
	public boolean bottomRight = true;
	public boolean bottomLeft = true;	
	private Path _path;
	private float _radius;
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		recalculateClippingPath(w, h);
	}

	public void recalculateClippingPath(int w, int h) {
		// The eight values are x/y radius pairs running clockwise from top-left, as
		// Path.addRoundRect expects; corners left unset keep radius 0.
		float[] array = new float[8];
		
		if(topLeft) {
			array[0] = _radius;
			array[1] = _radius;			
		}
		if(topRight) {
			array[2] = _radius;
			array[3] = _radius;			
		}
		if(bottomRight) {
			array[4] = _radius;
			array[5] = _radius;			
		}
		if(bottomLeft) {
			array[6] = _radius;
			array[7] = _radius;			
		}
		
		_path = new Path();
		_path.addRoundRect(new RectF(0, 0, w, h), array, Path.Direction.CW);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// The path is null before the first size change, so nothing is clipped until then.
		// Clipping before super.dispatchDraw affects only the children; the layout's own
		// background, drawn earlier by View.draw, is not clipped.
		if(_path != null) {
			canvas.clipPath(_path);
		}
	
		super.dispatchDraw(canvas);
	}

}
