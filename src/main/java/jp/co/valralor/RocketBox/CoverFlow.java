package jp.co.valralor.RocketBox;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * The Kokocamera galleries of frames and photos; createCoverImage gives each image its fading
 * reflection, as CameraConfirmActivity.savePicture does for a saved photo.
 */
public class CoverFlow extends Gallery {

	public CoverFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Returns the image with its bottom third mirrored below it, fading out downward.
	 */
	public static Bitmap createCoverImage(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		Matrix matrix = new Matrix();
		matrix.preScale(1, -1);

		Bitmap reflection = Bitmap.createBitmap(bitmap, 0, height - height / 3, width, height / 3, matrix, false);

		Bitmap compositeImage = Bitmap.createBitmap(width, height + height / 3, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(compositeImage);
		canvas.drawBitmap(bitmap, 0f, 0f, null);
		canvas.drawBitmap(reflection, 0f, height + 3f, null);

		Paint paint = new Paint();
		LinearGradient shader = new LinearGradient(0, height, 0, compositeImage.getHeight() + 3,
				0x66ffffff, 0xffffff, Shader.TileMode.CLAMP);
		paint.setShader(shader);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		canvas.drawRect(0, height, width, compositeImage.getHeight() + 3, paint);
		return compositeImage;
	}
}
