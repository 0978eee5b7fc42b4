/*
 * Builds image-server URLs with size, mask, face, quality and format query parameters, and works
 * on bitmaps: cutting them to mask shapes with SRC_IN compositing, a downscaled two-pass box blur,
 * view capture, sampled decoding, rotation, and releasing ImageView bitmaps through
 * VolleySingleton. Most public methods are aliases of buildImageUrl, applyMask, captureView,
 * releaseImage, loadBitmap or rotateBitmap, so behavior lives in those few. Masked bitmaps are
 * fitted to the output size by the shared centerCrop helper. With async, the view-taking mask
 * method builds the bitmap on a worker thread and sets it through the view's post.
 */
package com.pelrorel.social_core_lib.utils;


import com.pelrorel.resources.R;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;

/**
 * Bitmap helpers (masks, blur, rotation, release) and the image server's URL builder.
 */
public class ImageUtils {

	/**
	 * The extension is what goes into the f parameter of the image URL.
	 */
	public enum ImageFormat {
		JPG("jpg"), PNG("png");

		private final String extension;

		ImageFormat(String extension) {
			this.extension = extension;
		}

		public String getExtension() {
			return extension;
		}
	}

	// ---------------- Image server URLs ----------------

	/**
	 * The image at path on the image server, scaled to width x height (0 keeps the proportion),
	 * masked, with the face index (when positive), quality (1-100) and file format.
	 */
	public static String buildImageUrl(String path, int width, int height, AppTypes.MaskType mask, int face, int quality, String format) {
		// A null path gives null rather than a URL.
		if (path == null) return null;
		StringBuilder url = new StringBuilder(AppUtils.prefixWithMediaUrl(path));
		// Joins with an ampersand when the prefixed path already has a query, and negative sizes
		// become 0. Example: a.jpg at 100 x 0, no mask, face 0, quality 80 and null format gives
		// the prefixed path plus ?w=100&h=0&q=80.
		url.append(url.indexOf("?") < 0 ? "?" : "&").append("w=").append(Math.max(0, width)).append("&h=").append(Math.max(0, height));
		// NO_MASK, like null, adds no mask parameter; a face or quality of 0 or less is left out
		// too.
		if (mask != null && mask != AppTypes.MaskType.NO_MASK) url.append("&mask=").append(mask.getCode());
		if (face > 0) url.append("&face=").append(face);
		if (quality > 0) url.append("&q=").append(quality);
		if (format != null) url.append("&f=").append(format);
		return url.toString();
	}

	public static String buildImageUrl(String path, int width, int height, AppTypes.MaskType mask, int face, int quality) {
		return buildImageUrl(path, width, height, mask, face, quality, null);
	}

	public static String buildImageUrlWithFormat(String path, int width, int height, AppTypes.MaskType mask, int face, int quality, String format) {
		return buildImageUrl(path, width, height, mask, face, quality, format);
	}

	public static String buildImageUrlWithFormatName(String path, int width, int height, AppTypes.MaskType mask, int face, int quality, String format) {
		return buildImageUrl(path, width, height, mask, face, quality, format);
	}

	public static String buildUrl(String path, int width, int height, AppTypes.MaskType mask, int face, int quality, String format) {
		return buildImageUrl(path, width, height, mask, face, quality, format);
	}

	public static String buildImageKey(String path, int width, int height, AppTypes.MaskType mask, int face, int quality, String format) {
		return buildImageUrl(path, width, height, mask, face, quality, format);
	}

	public static String formatImageUrlWithExtension(String path, int width, int height, AppTypes.MaskType mask, int face, int quality, String format) {
		return buildImageUrl(path, width, height, mask, face, quality, format);
	}

	public static String getResizedImageUrl(String path, int width, int height, AppTypes.MaskType mask, int face, int quality, String format) {
		return buildImageUrl(path, width, height, mask, face, quality, format);
	}

	public static String buildAvatarUrl(String path, int width, int height, AppTypes.MaskType mask, int face, int quality) {
		return buildImageUrl(path, width, height, mask, face, quality);
	}

	public static String buildThumbnailUrl(String path, int width, int height, AppTypes.MaskType mask, int face, int quality) {
		return buildImageUrl(path, width, height, mask, face, quality);
	}

	public static String formatImageUrl(String path, int width, int height, AppTypes.MaskType mask, int face, int quality) {
		return buildImageUrl(path, width, height, mask, face, quality);
	}

	public static String getImageUrl(String path, int width, int height, AppTypes.MaskType mask, int face, int quality) {
		return buildImageUrl(path, width, height, mask, face, quality);
	}

	public static String getImageUrl(String path, int width, int height, ImageFormat format, int face, int quality) {
		// This form never sends a mask, and format must not be null.
		return buildImageUrl(path, width, height, null, face, quality, format.getExtension());
	}

	public static String buildImageUrl(String path, int width, int height, ImageFormat format, int face, int quality) {
		return getImageUrl(path, width, height, format, face, quality);
	}

	public static String buildFormattedImageUrl(String path, int width, int height, ImageFormat format, int face, int quality) {
		return getImageUrl(path, width, height, format, face, quality);
	}

	public static String buildSizedImageUrl(String path, int width, int height, ImageFormat format, int face, int quality) {
		return getImageUrl(path, width, height, format, face, quality);
	}

	public static String getResizedImageUrl(String path, int width, int height, ImageFormat format, int face, int quality) {
		return getImageUrl(path, width, height, format, face, quality);
	}

	// ---------------- Masks ----------------

	/**
	 * The bitmap cropped to the mask's shape, size wide (0 keeps the bitmap's width).
	 */
	public static Bitmap applyMask(Context context, Bitmap source, int maskRes, int size) {
		if (source == null) return null;
		Drawable mask = ContextCompat.getDrawable(context, maskRes);
		int width = size > 0 ? size : source.getWidth();
		// The height follows the mask's aspect ratio, so a 100 x 120 mask at width 200 gives 240;
		// without a mask, or with one reporting no intrinsic width, the output is square.
		int height = mask != null && mask.getIntrinsicWidth() > 0 ? width * mask.getIntrinsicHeight() / mask.getIntrinsicWidth() : width;
		Bitmap result = Bitmap.createBitmap(width, Math.max(1, height), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		if (mask != null) {
			mask.setBounds(0, 0, width, height);
			mask.draw(canvas);
			// SRC_IN keeps the photo only where the mask has painted, taking the mask's alpha;
			// without a mask the photo fills the whole area unmasked.
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		}
		// The crop rect from centerCrop fills the target without stretching the photo.
		canvas.drawBitmap(source, centerCrop(source, width, height), new Rect(0, 0, width, height), paint);
		return result;
	}

	/**
	 * Shows the masked bitmap in the view; with async the mask is made off the main thread. A null
	 * size takes the view's width.
	 */
	public static void applyMask(final Context context, final ImageView view, final Bitmap source, final int maskRes, Integer size, boolean async) {
		// The width is read on the calling thread, before any worker starts, because getViewWidth
		// may measure the view.
		final int width = size != null ? size : AppUtils.getViewWidth(view);
		if (!async) {
			view.setImageBitmap(applyMask(context, source, maskRes, width));
			return;
		}
		// Each async call starts its own thread, and the result is set through view.post because
		// views may only be changed on the main thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Bitmap masked = applyMask(context, source, maskRes, width);
				view.post(new Runnable() {
					@Override
					public void run() {
						view.setImageBitmap(masked);
					}
				});
			}
		}).start();
	}

	public static void applyMask(Context context, ImageView view, Bitmap source, int maskRes, int size) {
		applyMask(context, view, source, maskRes, size, false);
	}

	/**
	 * Shows the bitmap in the view cut to the shape of the given mask bitmap.
	 */
	public static void applyMask(ImageView view, Bitmap source, Bitmap mask) {
		if (source == null || mask == null) {
			// With either bitmap missing the source is shown as it is, which clears the view when
			// the source is null.
			view.setImageBitmap(source);
			return;
		}
		// The output takes the mask bitmap's size, not the source's.
		Bitmap result = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		canvas.drawBitmap(mask, 0, 0, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(source, centerCrop(source, mask.getWidth(), mask.getHeight()), new Rect(0, 0, mask.getWidth(), mask.getHeight()), paint);
		view.setImageBitmap(result);
	}

	public static void applyMask(ImageView view, Bitmap source, Bitmap mask, View progress) {
		applyMask(view, source, mask);
		if (progress != null) {
			progress.setVisibility(View.GONE);
		}
	}

	public static Bitmap createMaskedBitmap(Context context, Bitmap source, int maskRes, int size) {
		return applyMask(context, source, maskRes, size);
	}

	public static Bitmap getMaskedImage(Context context, Bitmap source, int maskRes, int size) {
		return applyMask(context, source, maskRes, size);
	}

	public static Bitmap maskBitmap(Context context, Bitmap source, int maskRes, int size) {
		return applyMask(context, source, maskRes, size);
	}

	public static void setMaskedBitmap(ImageView view, Bitmap source, Bitmap mask) {
		applyMask(view, source, mask);
	}

	public static void setMaskedBitmap(Context context, ImageView view, Bitmap source, int maskRes, int size) {
		applyMask(context, view, source, maskRes, size);
	}

	public static void setMaskedBitmap(Context context, ImageView view, Bitmap source, int maskRes, Integer size, boolean async) {
		applyMask(context, view, source, maskRes, size, async);
	}

	public static void setMaskedImage(Context context, ImageView view, Bitmap source, int maskRes, int size) {
		applyMask(context, view, source, maskRes, size);
	}

	public static void setMaskedImage(Context context, ImageView view, Bitmap source, int maskRes, Integer size, boolean async) {
		applyMask(context, view, source, maskRes, size, async);
	}

	public static void displayMaskedImage(Context context, ImageView view, Bitmap source, int maskRes, int size) {
		applyMask(context, view, source, maskRes, size);
	}

	public static void displayMaskedImage(Context context, ImageView view, Bitmap source, int maskRes, Integer size, boolean async) {
		applyMask(context, view, source, maskRes, size, async);
	}

	public static void displayMaskedBitmap(Context context, ImageView view, Bitmap source, int maskRes, Integer size, boolean async) {
		applyMask(context, view, source, maskRes, size, async);
	}

	public static void applyMaskToView(Context context, ImageView view, Bitmap source, int maskRes, Integer size, boolean async) {
		applyMask(context, view, source, maskRes, size, async);
	}

	public static void showImage(Context context, ImageView view, Bitmap source, int maskRes, Integer size, boolean async) {
		applyMask(context, view, source, maskRes, size, async);
	}

	public static void applyMaskFromResourceAsync(Context context, ImageView view, Bitmap source, int maskRes, int size) {
		applyMask(context, view, source, maskRes, size, true);
	}

	/**
	 * Shows a drawable resource cut to the mask, at the view's width.
	 */
	public static void setMaskedPlaceholder(ImageView view, int drawableRes, int maskRes) {
		int size = AppUtils.getViewWidth(view);
		Drawable drawable = ContextCompat.getDrawable(view.getContext(), drawableRes);
		// Falls back to the plain resource when the drawable cannot be loaded or the view has no
		// width yet.
		if (drawable == null || size <= 0) {
			view.setImageResource(drawableRes);
			return;
		}
		// The drawable is drawn square at the view's width and then masked.
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		drawable.setBounds(0, 0, size, size);
		drawable.draw(new Canvas(bitmap));
		view.setImageBitmap(applyMask(view.getContext(), bitmap, maskRes, size));
	}

	/**
	 * The bitmap with the mask of an AppTypes.MaskType code (NO_MASK leaves it as it is).
	 */
	public static Bitmap processBitmap(Context context, Bitmap source, int maskCode) {
		AppTypes.MaskType mask = AppTypes.MaskType.get(maskCode);
		if (mask == null || mask == AppTypes.MaskType.NO_MASK) return source;
		// HEXAGON uses mask_android and every other mask type uses mask_android_gradient; size 0
		// keeps the source's width.
		return applyMask(context, source, mask == AppTypes.MaskType.HEXAGON ? R.drawable.mask_android : R.drawable.mask_android_gradient, 0);
	}

	public static Bitmap roundBitmap(Context context, Bitmap source, int maskCode) {
		return processBitmap(context, source, maskCode);
	}

	private static Rect centerCrop(Bitmap source, int width, int height) {
		// Scales by the larger ratio so the crop covers both sides, then centers it. Example: a
		// 200 x 100 source into 50 x 50 uses scale 0.5 and takes the rect from 50,0 to 150,100.
		float scale = Math.max((float) width / source.getWidth(), (float) height / source.getHeight());
		int cropW = Math.round(width / scale), cropH = Math.round(height / scale);
		int left = (source.getWidth() - cropW) / 2, top = (source.getHeight() - cropH) / 2;
		return new Rect(left, top, left + cropW, top + cropH);
	}

	// ---------------- Blur ----------------

	/**
	 * A box blur of the given radius on a quarter-size copy, scaled back up.
	 */
	public static Bitmap blurBitmap(Context context, Bitmap source, int radius) {
		if (source == null) return null;
		// Working at a quarter of each side handles one sixteenth of the pixels and widens the
		// blur fourfold once scaled back up; each side stays at least 1 px.
		int w = Math.max(1, source.getWidth() / 4), h = Math.max(1, source.getHeight() / 4);
		Bitmap small = Bitmap.createScaledBitmap(source, w, h, true);
		int[] pixels = new int[w * h];
		small.getPixels(pixels, 0, w, 0, 0, w, h);
		// A horizontal pass then a vertical pass together give a two-dimensional box blur.
		boxBlur(pixels, w, h, radius, true);
		boxBlur(pixels, w, h, radius, false);
		Bitmap blurred = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
		return Bitmap.createScaledBitmap(blurred, source.getWidth(), source.getHeight(), true);
	}

	public static Bitmap transformBitmap(Context context, Bitmap source, int radius) {
		return blurBitmap(context, source, radius);
	}

	private static void boxBlur(int[] pixels, int w, int h, int radius, boolean horizontal) {
		// Results go to a separate array so every average in this pass reads only input not yet
		// blurred by it.
		int[] out = new int[pixels.length];
		int lines = horizontal ? h : w, length = horizontal ? w : h;
		for (int line = 0; line < lines; line++) {
			for (int i = 0; i < length; i++) {
				int a = 0, r = 0, g = 0, b = 0, n = 0;
				// The window is clipped at the edges and n counts the pixels actually summed, so
				// radius 2 at i = 0 averages three pixels; radius 0 just copies each pixel.
				for (int k = Math.max(0, i - radius); k <= Math.min(length - 1, i + radius); k++, n++) {
					int p = pixels[horizontal ? line * w + k : k * w + line];
					// The unsigned shift keeps alpha in 0 to 255, so an opaque pixel adds 255
					// rather than a negative value.
					a += p >>> 24; r += (p >> 16) & 0xFF; g += (p >> 8) & 0xFF; b += p & 0xFF;
				}
				// Each channel is averaged on its own and repacked as ARGB.
				out[horizontal ? line * w + i : i * w + line] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
			}
		}
		System.arraycopy(out, 0, pixels, 0, pixels.length);
	}

	// ---------------- Views to bitmaps ----------------

	public static Bitmap captureView(View view) {
		// Null before layout, while the view has no size.
		if (view.getWidth() <= 0 || view.getHeight() <= 0) return null;
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		// draw renders the view and its children as they are at this moment.
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	public static Bitmap captureViewBitmap(View view) {
		return captureView(view);
	}

	public static Bitmap getBitmapFromView(View view) {
		return captureView(view);
	}

	public static Bitmap takeScreenshot(View view) {
		return captureView(view);
	}

	// ---------------- Release ----------------

	/**
	 * Empties the view and hands its bitmap back to VolleySingleton, which recycles it when no
	 * cache holds it.
	 */
	public static void releaseImage(ImageView view, Context context) {
		if (view == null) return;
		Drawable drawable = view.getDrawable();
		// The view drops the drawable before the bitmap is handed back, so the bitmap is not drawn
		// afterwards.
		view.setImageDrawable(null);
		if (drawable instanceof BitmapDrawable) {
			VolleySingleton.getInstance(context).releaseBitmap(((BitmapDrawable) drawable).getBitmap());
		}
	}

	public static void releaseImageBitmap(ImageView view, Context context) {
		releaseImage(view, context);
	}

	public static void releaseImageView(ImageView view, Context context) {
		releaseImage(view, context);
	}

	public static void recycleImage(ImageView view, Context context) {
		releaseImage(view, context);
	}

	public static void recycleImageView(ImageView view, Context context) {
		releaseImage(view, context);
	}

	public static void clearImage(ImageView view, Context context) {
		releaseImage(view, context);
	}

	public static void clearImageDrawable(ImageView view, Context context) {
		releaseImage(view, context);
	}

	public static void clearImageView(ImageView view, Context context) {
		releaseImage(view, context);
	}

	// ---------------- Files ----------------

	public static Bitmap loadBitmap(String path) {
		// decodeFile gives null for a file it cannot read or decode.
		return path == null ? null : BitmapFactory.decodeFile(path);
	}

	public static Bitmap loadBitmapFromPath(String path) {
		return loadBitmap(path);
	}

	public static Bitmap readBitmap(String path) {
		return loadBitmap(path);
	}

	public static Bitmap decodeBitmap(String path) {
		return loadBitmap(path);
	}

	public static Bitmap decodeFile(String path) {
		return loadBitmap(path);
	}

	/**
	 * The resource decoded at the smallest power-of-two reduction that still covers reqWidth x
	 * reqHeight.
	 */
	public static Bitmap decodeSampledBitmap(Resources res, int resId, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the size, allocating no pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, resId, options);
		options.inSampleSize = 1;
		// Doubles while the halved size still covers the request on both sides. Example: 1000 x
		// 800 for 200 x 200 goes to 2, then 4 (250 x 200), and stops before 8 because 125 < 200.
		while (options.outWidth / (options.inSampleSize * 2) >= reqWidth && options.outHeight / (options.inSampleSize * 2) >= reqHeight) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeResource(res, resId, options);
	}

	public static int getScaledHeight(Bitmap bitmap, int width) {
		// A zero-width bitmap gives 0 instead of dividing by zero.
		return bitmap.getWidth() == 0 ? 0 : width * bitmap.getHeight() / bitmap.getWidth();
	}

	public static int scaledHeight(Bitmap bitmap, int width) {
		return getScaledHeight(bitmap, width);
	}

	public static String getDeviceId(Context context) {
		// Works with the given context, so unlike AppUtils.getDeviceId it does not need
		// setAppContext first.
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return id == null ? "" : id;
	}

	// ---------------- Rotation ----------------

	public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
		// A null bitmap or a multiple of 360 degrees returns the same bitmap, not a copy.
		if (bitmap == null || degrees % 360 == 0) return bitmap;
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		// Filtering is on, and for 90 and 270 degrees the result swaps width and height.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	public static Bitmap rotateByDegrees(Bitmap bitmap, int degrees) {
		return rotateBitmap(bitmap, degrees);
	}

	/**
	 * Turns the bitmap upright for an EXIF orientation code.
	 */
	public static Bitmap rotateByExifOrientation(Bitmap bitmap, int orientation) {
		switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return rotateBitmap(bitmap, 90);
			case ExifInterface.ORIENTATION_ROTATE_180:
				return rotateBitmap(bitmap, 180);
			case ExifInterface.ORIENTATION_ROTATE_270:
				return rotateBitmap(bitmap, 270);
			default:
				// Mirrored and unknown orientation codes are returned unrotated.
				return bitmap;
		}
	}

	public static Bitmap rotateByOrientation(Bitmap bitmap, int orientation) {
		return rotateByExifOrientation(bitmap, orientation);
	}
}
