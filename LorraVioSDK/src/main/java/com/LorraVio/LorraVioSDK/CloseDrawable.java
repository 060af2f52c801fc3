/*
 * Paints one anti-aliased filled shape on each draw, ignores alpha and color filters, and reports
 * its opacity as unknown.
 */
package com.LorraVio.LorraVioSDK;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/*
 * A rounded gray square that can be used as the background of a close button.
 */
class CloseDrawable extends Drawable {
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CloseDrawable() {
        super();
        paint.setColor(Color.GRAY);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void draw(Canvas canvas) {
    	int radius = 5;
    	// Both sides use the canvas width, so on a 40x60 canvas the shape is 40x40 from the
    	// top-left, with 5-unit corner radii.
    	canvas.drawRoundRect(new RectF(0, 0, canvas.getWidth(), canvas.getWidth()), radius, radius, paint);
    }

    @Override
	public void setAlpha(int alpha) {
		
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		
	}

	@Override
	public int getOpacity() {
		return PixelFormat.UNKNOWN;
	}

}
