package com.ralnovel.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that shows its picture inside a circle: the image is drawn as usual into an
 * offscreen bitmap, which then fills a circle as wide as the view's shorter side.
 */
public class RoundedImageView extends ImageView {

	private Bitmap offscreen;
	private Canvas offscreenCanvas;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		// A zero size cannot back a bitmap, since createBitmap throws on it, so nothing is drawn
		// before layout.
		if (width == 0 || height == 0) {
			return;
		}
		// Kept while the size holds; a new size needs a new bitmap, canvas and shader, because the
		// shader only reads the bitmap it was made with.
		if (offscreen == null || offscreen.getWidth() != width || offscreen.getHeight() != height) {
			offscreen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			offscreenCanvas = new Canvas(offscreen);
			paint.setShader(new BitmapShader(offscreen, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		}
		// Cleared each frame so the last picture does not show through the transparent parts of
		// the new one.
		offscreen.eraseColor(Color.TRANSPARENT);
		super.onDraw(offscreenCanvas);
		// Radius is half the shorter side: a 100 by 60 view gives radius 30 centred at 50, 30.
		canvas.drawCircle(width / 2f, height / 2f, Math.min(width, height) / 2f, paint);
	}
}
