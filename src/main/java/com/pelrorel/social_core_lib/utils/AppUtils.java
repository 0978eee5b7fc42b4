/*
 * Static helpers that the screens call for translated text and club-name coloring, dp and px
 * sizes, view measuring, press fading, height animation, cached fonts, sounds, analytics, server
 * URL prefixing, date parsing and formatting, distances and default avatars. Many public methods
 * are plain aliases that forward to one implementation, so a change to translate, enableTouchFade
 * or setBackgroundKeepPadding reaches every alias. Shared state is the application context stored
 * by setAppContext, which getPlaceholderImage and getDeviceId read, plus a per-process font cache.
 * Several helpers read the ConfigManager and GlobalData singletons, and only some of them check
 * whether those are set.
 */
package com.pelrorel.social_core_lib.utils;


import com.pelrorel.resources.R;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.media.MediaPlayer;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.elviria.sdk.api.elviRiaClient;
import com.pelrorel.social_core_lib.activities.SplashPageActivity;
import com.pelrorel.social_core_lib.api.ApiClient;
import com.pelrorel.social_core_lib.config.AppConfig;
import com.pelrorel.social_core_lib.config.ConfigManager;
import com.pelrorel.social_core_lib.entities.FaqContent;
import com.pelrorel.social_core_lib.entities.WPRFetisher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Static helpers shared by the screens: translations, sizes, touch effects, fonts, keyboard,
 * analytics, server URLs and dates.
 */
public class AppUtils {

	/**
	 * Set by setAppContext to the application context, not an activity, so it outlives screens;
	 * until it is set, getDeviceId returns an empty string.
	 */
	private static Context appContext;

	/**
	 * Typefaces by resource id, filled by getTypeface; a font that failed to load is stored as
	 * Typeface.DEFAULT and is not retried in this process.
	 */
	private static final HashMap<Integer, Typeface> typefaces = new HashMap<Integer, Typeface>();

	/**
	 * Tried in this order by parseCalendar. The longer patterns come before the date-only one
	 * because SimpleDateFormat.parse stops once its pattern is matched, so the date-only pattern
	 * would accept a full timestamp and drop its time.
	 */
	private static final String[] dateFormats = {AppTypes.dateFormat, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
			"yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};

	/**
	 * Ten ARGB colors that randomColor hands out to chat members.
	 */
	private static final int[] userColors = {0xFFE53935, 0xFF1E88E5, 0xFF43A047, 0xFFFB8C00, 0xFF8E24AA,
			0xFF00ACC1, 0xFFD81B60, 0xFF6D4C41, 0xFF3949AB, 0xFF7CB342};

	/**
	 * Shared by every view given enableTouchFade: half alpha on press, full alpha on release or
	 * cancel. It returns false so the view's own click and press handling still runs.
	 */
	private static final View.OnTouchListener touchFade = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
				v.setAlpha(0.5f);
			} else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
				v.setAlpha(1f);
			}
			return false;
		}
	};

	// ---------------- Translations ----------------

	/**
	 * The text of the key in the LANG tables of the current language, or the key itself when the
	 * tables do not hold it.
	 */
	public static String translate(Context context, String key) {
		// Falls back to the key when the config singleton is not loaded, the key is null or the
		// tables lack it, so a null key returns null.
		String text = ConfigManager.getInstance() == null || key == null ? null
				: ConfigManager.getInstance().getLocalizedString(context, key);
		return text == null ? key : text;
	}

	public static String getLocalizedString(Context context, String key) {
		return translate(context, key);
	}

	public static String getString(Context context, String key) {
		return translate(context, key);
	}

	public static String getText(Context context, String key) {
		return translate(context, key);
	}

	/**
	 * The translated text with each mention of the club name in the given color.
	 */
	public static CharSequence styleClubNameWithColor(Context context, int colorRes, String key) {
		return styleClubNameWithText(context, translate(context, key), colorRes);
	}

	public static CharSequence getColoredText(Context context, int colorRes, String key) {
		return styleClubNameWithColor(context, colorRes, key);
	}

	public static CharSequence styleClubNameWithText(Context context, String text, int colorRes) {
		SpannableString span = new SpannableString(text);
		String club = context.getString(R.string.club_name).toLowerCase();
		String lower = text.toLowerCase();
		int color = ContextCompat.getColor(context, colorRes);
		// Searches lowercase copies so the match ignores case, and resumes after each match so
		// spans do not overlap. The empty check matters: indexOf of an empty string finds it at
		// the same index every step, which would loop forever.
		for (int i = club.isEmpty() ? -1 : lower.indexOf(club); i >= 0; i = lower.indexOf(club, i + club.length())) {
			// A new span object per match is needed, because setting the same span object again
			// moves it instead of adding a second one.
			span.setSpan(new ForegroundColorSpan(color), i, i + club.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return span;
	}

	/**
	 * One FAQ answer as a page, with the FAQ's html header (its fonts and styles).
	 */
	public static String buildFaqHtml(Context context, FaqContent.FaqSection.FaqSubsection subsection) {
		FaqContent faq = GlobalData.getGlobal() == null ? null : GlobalData.getGlobal().getFaqContent();
		// The FAQ's own html, its head with fonts and styles, opens the page; without it a bare
		// head is used. Question and answer are appended as they are, so markup inside them is
		// kept.
		StringBuilder html = new StringBuilder(faq != null && faq.getHtml() != null ? faq.getHtml() : "<html><head></head>");
		html.append("<body><h3>").append(subsection.getQuestion() == null ? "" : subsection.getQuestion()).append("</h3>");
		html.append("<p>").append(subsection.getAnswer() == null ? "" : subsection.getAnswer()).append("</p>");
		if (subsection.getImages() != null) {
			for (String img : subsection.getImages()) {
				// Image paths go through prefixWithMediaUrl, so relative paths point at the image
				// server and absolute URLs stay as they are.
				html.append("<img width=\"100%\" src=\"").append(prefixWithMediaUrl(img)).append("\"/>");
			}
		}
		if (subsection.getLink() != null) {
			html.append("<p><a href=\"").append(subsection.getLink()).append("\">").append(subsection.getLink()).append("</a></p>");
		}
		return html.append("</body></html>").toString();
	}

	// ---------------- Sizes ----------------

	public static int dpToPx(float dp, Context context) {
		// Rounded to the nearest pixel; for example 24 dp at density 2.0 gives 48 px.
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	public static int pxToDp(float px, Context context) {
		return Math.round(px / context.getResources().getDisplayMetrics().density);
	}

	public static Point getScreenSize(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return new Point(metrics.widthPixels, metrics.heightPixels);
	}

	/**
	 * The laid-out width, or the measured one for a view that is not laid out yet.
	 */
	public static int getViewWidth(View view) {
		if (view.getWidth() > 0) return view.getWidth();
		// measure(0, 0) passes UNSPECIFIED specs, so the view reports its natural size; a view
		// that already has a measured width is not measured again.
		if (view.getMeasuredWidth() == 0) view.measure(0, 0);
		return view.getMeasuredWidth();
	}

	public static int getViewHeight(View view) {
		if (view.getHeight() > 0) return view.getHeight();
		if (view.getMeasuredHeight() == 0) view.measure(0, 0);
		return view.getMeasuredHeight();
	}

	public static int getViewSize(View view) {
		return getViewWidth(view);
	}

	public static boolean isInBounds(float x, float y, int width, int height) {
		// Points on the edges count as inside.
		return x >= 0 && y >= 0 && x <= width && y <= height;
	}

	/**
	 * Whether the point falls in the diamond inscribed in a width x height box.
	 */
	public static boolean isPointInDiamond(float x, float y, int width, int height) {
		float halfW = width / 2f, halfH = height / 2f;
		// Normalizes the distance from the center on each axis, and the point is inside when the
		// sum is at most 1. Example: in a 100 x 50 box the point (75, 12.5) gives 25/50 + 12.5/25
		// = 1, on the edge.
		return Math.abs(x - halfW) / halfW + Math.abs(y - halfH) / halfH <= 1;
	}

	// ---------------- Views ----------------

	/**
	 * Dims the view while it is pressed.
	 */
	public static void enableTouchFade(View view) {
		view.setOnTouchListener(touchFade);
	}

	public static void addTouchEffect(View view) {
		enableTouchFade(view);
	}

	public static void setPressEffect(View view) {
		enableTouchFade(view);
	}

	public static void setAlphaCompat(View view, float alpha) {
		view.setAlpha(alpha);
	}

	public static void setViewAlpha(View view, float alpha) {
		view.setAlpha(alpha);
	}

	public static void applyAlpha(View view, float alpha) {
		view.setAlpha(alpha);
	}

	public static void setBackgroundKeepPadding(View view, int drawableRes) {
		// Padding is read first because setting a background resource can replace it with the
		// drawable's own padding.
		int left = view.getPaddingLeft(), top = view.getPaddingTop(), right = view.getPaddingRight(), bottom = view.getPaddingBottom();
		view.setBackgroundResource(drawableRes);
		view.setPadding(left, top, right, bottom);
	}

	public static void setBackgroundRes(View view, int drawableRes) {
		setBackgroundKeepPadding(view, drawableRes);
	}

	public static void setBackgroundDrawable(View view, int drawableRes) {
		setBackgroundKeepPadding(view, drawableRes);
	}

	public static void setMaxLength(TextView textView, int maxLength) {
		// Replaces every input filter the view had before with this single length filter.
		textView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
	}

	public static void removeGlobalLayoutListener(View view, ViewTreeObserver.OnGlobalLayoutListener listener) {
		view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
	}

	public static void expand(View view) {
		int width = view.getParent() instanceof View ? ((View) view.getParent()).getWidth() : 0;
		// Measures at the parent's exact width so wrapped content gets its real height, with the
		// height unspecified; with no laid-out parent both specs are unspecified.
		view.measure(width > 0 ? View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY) : 0, 0);
		animateHeight(view, 0, view.getMeasuredHeight(), true);
	}

	public static void collapse(View view) {
		// Animates from the current height to 0 and ends with the view GONE.
		animateHeight(view, view.getHeight(), 0, false);
	}

	private static void animateHeight(final View view, int from, int to, final boolean expand) {
		// The starting height is set before the view is made visible, so an expanding view does
		// not flash at full size for a frame.
		view.getLayoutParams().height = from;
		view.setVisibility(View.VISIBLE);
		ValueAnimator animator = ValueAnimator.ofInt(from, to);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				view.getLayoutParams().height = (Integer) animation.getAnimatedValue();
				view.requestLayout();
			}
		});
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// At the end the fixed height goes back to WRAP_CONTENT so later content changes
				// resize the view; a collapsed view is hidden instead.
				view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
				view.setVisibility(expand ? View.VISIBLE : View.GONE);
				view.requestLayout();
			}
		});
		animator.setDuration(300).start();
	}

	public static void hideKeyboard(View view) {
		if (view == null) return;
		InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the view's window token, so any view in that window can close the keyboard.
		if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public static void showKeyboard(View view) {
		// The keyboard is shown for the focused view, so focus is requested first.
		view.requestFocus();
		InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}

	public static void showAlert(Context context, String title, String message) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
	}

	// ---------------- Fonts ----------------

	/**
	 * A font kept as a raw (or font) resource; it is copied once to the cache folder and loaded
	 * from there.
	 */
	public static Typeface getTypeface(Context context, int fontRes) {
		Typeface typeface = typefaces.get(fontRes);
		if (typeface == null) {
			try {
				// Typeface.createFromFile needs a real file, so the resource bytes are copied into
				// the cache folder under a name made from the resource id and reused on later
				// launches while the file stays.
				File file = new File(context.getCacheDir(), "font_" + fontRes + ".ttf");
				if (!file.exists()) {
					// Writing under a temp name and renaming keeps a half-written copy from being
					// taken as the cached font by the exists check.
					File temp = new File(context.getCacheDir(), "font_" + fontRes + ".tmp");
					try (InputStream in = context.getResources().openRawResource(fontRes);
						 FileOutputStream out = new FileOutputStream(temp)) {
						byte[] buffer = new byte[8192];
						for (int n = in.read(buffer); n > 0; n = in.read(buffer)) out.write(buffer, 0, n);
					}
					temp.renameTo(file);
				}
				typeface = Typeface.createFromFile(file);
			} catch (Exception e) {
				// Any failure, including a missing resource, falls back to the default typeface.
				typeface = Typeface.DEFAULT;
			}
			typefaces.put(fontRes, typeface);
		}
		return typeface;
	}

	public static void applyTypeface(Context context, View view, int fontRes) {
		if (view instanceof TextView) {
			((TextView) view).setTypeface(getTypeface(context, fontRes));
		}
	}

	public static void applyTypeface(View view) {
		applyTypeface(view.getContext(), view, R.raw.lato_regular);
	}

	public static void applyFont(View view) {
		applyTypeface(view);
	}

	// ---------------- Sound ----------------

	/**
	 * Plays a raw sound resource from startMs on, unless the user turned sounds off.
	 */
	public static void playSound(Context context, int rawRes, int startMs) {
		// The user's sound setting is checked on every call.
		if (!AppPreferences.getInstance().isSoundOn(context)) return;
		MediaPlayer player = MediaPlayer.create(context, rawRes);
		// create returns null when the resource cannot be prepared, and then nothing plays.
		if (player == null) return;
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Each call makes its own player, released once playback ends.
				mp.release();
			}
		});
		if (startMs > 0) player.seekTo(startMs);
		player.start();
	}

	// ---------------- Analytics ----------------

	public static void trackEvent(Context context, String action, String category, String label) {
		LorrinoAnalytics.getInstance().trackEvent(action);
	}

	public static void trackEventWithAppsFlyer(Context context, String event, double value, Map<String, Object> values) {
		LorrinoAnalytics.getInstance().trackEvent(event);
	}

	public static void logEvent(Context context, String event) {
		LorrinoAnalytics.getInstance().trackCountedEvent(context, event);
	}

	/**
	 * Sends the screen to the SCREENVIEW endpoint when the app model asks for screen views.
	 */
	public static void trackScreen(Context context, String screen) {
		// Only sent when the app model's saveScreenViews flag is on and a signed-in user is
		// loaded.
		if (ConfigManager.getInstance() != null && ConfigManager.getInstance().getConfig().getSaveScreenViews()
				&& GlobalData.getInstance() != null && GlobalData.getInstance().getMySelf() != null) {
			ApiClient.getInstance().sendScreenView(context, screen);
		}
	}

	// ---------------- Server URLs ----------------

	/**
	 * A path on the app model's server; absolute URLs are returned unchanged.
	 */
	public static String prefixWithBaseUrl(String path) {
		return prefix(ConfigManager.getInstance().getConfig().getServer(), path);
	}

	/**
	 * A path on the app model's image server; absolute URLs are returned unchanged.
	 */
	public static String prefixWithMediaUrl(String path) {
		return prefix(ConfigManager.getInstance().getConfig().getImageServer(), path);
	}

	public static String prepareImageUrl(String url) {
		return prefixWithMediaUrl(url);
	}

	private static String prefix(String server, String path) {
		// Null, empty and absolute http or https paths come back unchanged, and so does every path
		// when no server is configured.
		if (path == null || path.isEmpty() || path.startsWith("http://") || path.startsWith("https://") || server == null) return path;
		boolean slash = server.endsWith("/"), lead = path.startsWith("/");
		// Joins with exactly one slash: base/ plus /a.png drops one slash to give base/a.png, base
		// plus a.png inserts one, and base/ plus a.png or base plus /a.png are simply
		// concatenated.
		return slash && lead ? server + path.substring(1) : (slash || lead ? server + path : server + "/" + path);
	}

	// ---------------- Dates and numbers ----------------

	/**
	 * A server date (UTC), or null when empty or unreadable.
	 */
	public static Calendar parseCalendar(String date) {
		// The literal text null counts as no date, like an empty string.
		if (date == null || date.isEmpty() || date.equals("null")) return null;
		for (String format : dateFormats) {
			// A new parser per attempt, since SimpleDateFormat keeps state while parsing; every
			// pattern is read as UTC.
			SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
			parser.setTimeZone(TimeZone.getTimeZone("UTC"));
			try {
				// The Calendar uses the device time zone but holds the parsed UTC instant.
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(parser.parse(date));
				return calendar;
			} catch (ParseException e) {
				// next format
			}
		}
		return null;
	}

	public static String formatCalendar(Calendar calendar) {
		if (calendar == null) return null;
		// Writes in the first parse pattern and in UTC, so parseCalendar can read its own output
		// back.
		SimpleDateFormat formatter = new SimpleDateFormat(AppTypes.dateFormat, Locale.US);
		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		return formatter.format(calendar.getTime());
	}

	/**
	 * A countdown text such as "2 days 03:04:05".
	 */
	public static String formatDuration(long millis, Context context) {
		// Negative durations show as 00:00:00. Example: 93784000 ms is 93784 s, which is 1 day, 2
		// h, 3 min and 4 s, giving 1, the translation of day, and 02:03:04.
		long seconds = Math.max(0, millis / 1000);
		long days = seconds / 86400;
		String time = String.format(Locale.US, "%02d:%02d:%02d", (seconds / 3600) % 24, (seconds / 60) % 60, seconds % 60);
		return days > 0 ? days + " " + translate(context, days == 1 ? "day" : "days") + " " + time : time;
	}

	/**
	 * Whole years from the given time to now, e.g. an age.
	 */
	public static int getYearsSince(Date date) {
		Calendar then = Calendar.getInstance();
		then.setTime(date);
		Calendar now = Calendar.getInstance();
		// The year difference is reduced by one when this year's month and day have not been
		// reached yet, so the day before the anniversary still counts the previous year.
		int years = now.get(Calendar.YEAR) - then.get(Calendar.YEAR);
		if (now.get(Calendar.MONTH) < then.get(Calendar.MONTH)
				|| (now.get(Calendar.MONTH) == then.get(Calendar.MONTH) && now.get(Calendar.DAY_OF_MONTH) < then.get(Calendar.DAY_OF_MONTH))) years--;
		return years;
	}

	/**
	 * Moves the time up to the next multiple of step minutes, with zero seconds.
	 */
	public static void roundMinutes(Calendar calendar, int step) {
		int minutes = calendar.get(Calendar.MINUTE);
		// The outer modulo leaves an aligned minute as it is. With step 15, minute 7 adds (15 - 7)
		// % 15 = 8 to reach 15, while minute 30 adds 15 % 15 = 0. Adding rather than setting
		// carries into the next hour.
		calendar.add(Calendar.MINUTE, (step - minutes % step) % step);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
	}

	public static float getTimezoneOffsetHours() {
		// Includes daylight saving at the current moment; an offset of 5 h 30 min gives 5.5.
		return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000f;
	}

	public static double roundTo(double value, int places) {
		// Half-up rounding applied to the exact binary value of the double.
		return new BigDecimal(value).setScale(places, BigDecimal.ROUND_HALF_UP).doubleValue();
	}

	public static String doubleToString(double value) {
		return String.format(Locale.US, "%.2f", value);
	}

	/**
	 * Great-circle distance in km; 0 when either point is missing.
	 */
	public static double distanceKm(GPS from, GPS to) {
		if (from == null || to == null) return 0;
		double dLat = Math.toRadians(to.getLatitude() - from.getLatitude());
		double dLng = Math.toRadians(to.getLongitude() - from.getLongitude());
		// Haversine formula: a is the squared half-chord between the points, and atan2 turns it
		// into the central angle, multiplied by an earth radius of 6371 km.
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(from.getLatitude()))
				* Math.cos(Math.toRadians(to.getLatitude())) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	public static GPS getLocationFromAddress(Context context, String address) {
		try {
			// Only the first geocoder hit is used; no hit or any geocoder error gives null.
			List<Address> found = new Geocoder(context).getFromLocationName(address, 1);
			if (found != null && !found.isEmpty()) return new GPS(found.get(0).getLatitude(), found.get(0).getLongitude());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static ArrayList<Integer> toIntegerList(List<String> values) {
		ArrayList<Integer> list = new ArrayList<Integer>();
		// Entries are trimmed first; a non-numeric entry throws NumberFormatException and no list
		// is returned.
		for (String value : values) list.add(Integer.valueOf(value.trim()));
		return list;
	}

	public static boolean equalsNullable(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * The string value, or null when the key is missing or JSON null.
	 */
	public static String optNullableString(JSONObject json, String key) {
		// isNull is true both for a missing key and for JSON null, so neither comes back as text.
		return json.isNull(key) ? null : json.optString(key);
	}

	public static boolean containsRegex(String text, String regex) {
		// Finds the pattern anywhere in the text and ignores case, and an empty pattern gives
		// false; matchesRegex instead must match the whole text and is case sensitive.
		return text != null && regex != null && !regex.isEmpty() && Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(text).find();
	}

	public static boolean matchesRegex(String text, String regex) {
		return text != null && text.matches(regex);
	}

	/**
	 * A color for a chat member, the first of the palette (from index on) that no member has yet.
	 */
	public static int randomColor(int index, Map<String, Integer> usedColors) {
		for (int i = 0; i < userColors.length; i++) {
			// Walks the palette from index and wraps around: with index 3 and the colors at 3 and
			// 4 taken, the one at 5 is returned. When all ten are taken, the color at index modulo
			// 10 is reused.
			int color = userColors[(index + i) % userColors.length];
			if (!usedColors.containsValue(color)) return color;
		}
		return userColors[index % userColors.length];
	}

	// ---------------- Avatars ----------------

	/**
	 * The default avatar drawn at size x size.
	 */
	public static Bitmap getSmallAvatar(Context context, int size, int gender) {
		Drawable avatar = ContextCompat.getDrawable(context, R.drawable.avatar);
		// A size of 0 or less takes the drawable's own width, or 100 dp when it reports none.
		if (size <= 0) size = avatar != null && avatar.getIntrinsicWidth() > 0 ? avatar.getIntrinsicWidth() : dpToPx(100, context);
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		if (avatar != null) {
			avatar.setBounds(0, 0, size, size);
			avatar.draw(new Canvas(bitmap));
		} else {
			// Without the drawable the bitmap is plain light gray.
			bitmap.eraseColor(Color.LTGRAY);
		}
		return bitmap;
	}

	public static Bitmap getBigAvatar(Context context, int size, int gender) {
		return getSmallAvatar(context, size, gender);
	}

	public static Bitmap getDefaultAvatar(Context context, int size, int gender) {
		return getSmallAvatar(context, size, gender);
	}

	public static Bitmap getPlaceholderImage() {
		// Reads appContext, so setAppContext must have run first.
		return getSmallAvatar(appContext, 0, 0);
	}

	public static Bitmap resizeImage(Bitmap bitmap, int width, int filter) {
		// Keeps the aspect ratio in integer math with a height of at least 1 px, and a nonzero
		// filter turns on bitmap filtering. Example: 400 x 300 scaled to width 200 becomes 200 x
		// 150.
		return Bitmap.createScaledBitmap(bitmap, width, Math.max(1, width * bitmap.getHeight() / bitmap.getWidth()), filter != 0);
	}

	// ---------------- Users ----------------

	/**
	 * Anonymous users start the app without an account.
	 */
	public static boolean isAnonymousUser() {
		return GlobalData.getInstance() != null && GlobalData.getInstance().getMySelf() != null
				&& GlobalData.getInstance().getMySelf().isAnonymous();
	}

	public static boolean canSendSpark(String userId) {
		// False when no user is loaded or when either side has blocked the other.
		return GlobalData.getInstance().getMySelf() != null && !GlobalData.getInstance().getMySelf().isBlockedEitherWay(userId);
	}

	/**
	 * Updates the favourite flag of the listed user with that id.
	 */
	public static void setFavouriteStatus(String userId, boolean favourite) {
		for (WPRFetisher fetisher : GlobalData.getInstance().getFetisherList()) {
			// Every listed entry with that id is updated, not only the first, and entries without
			// other fields are skipped.
			if (userId.equals(fetisher.getUserId()) && fetisher.getOtherFields() != null) {
				fetisher.getOtherFields().setFavourite(favourite);
			}
		}
	}

	// ---------------- App ----------------

	public static void setAppContext(Context context) {
		// Stores the application context so no activity is held by this static field.
		appContext = context.getApplicationContext();
	}

	public static Context getAppContext() {
		return appContext;
	}

	public static String getDeviceId() {
		// Returns an empty string, not null, when no context is set or the system has no id.
		String id = appContext == null ? null : Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		return id == null ? "" : id;
	}

	public static int getVersionCode(Context context) {
		PackageInfo info = packageInfo(context);
		// Gives 0, or an empty name below, when the package lookup fails.
		return info == null ? 0 : info.versionCode;
	}

	public static String getVersionName(Context context) {
		PackageInfo info = packageInfo(context);
		return info == null ? "" : info.versionName;
	}

	private static PackageInfo packageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Starts the app anew from the splash page, which loads the app model again.
	 */
	public static void restartApp(Context context) {
		Intent intent = new Intent(context, SplashPageActivity.class);
		// NEW_TASK lets a non-activity context start the page, and CLEAR_TASK drops the existing
		// back stack so only the splash page is left.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(intent);
		// A calling activity also finishes itself.
		if (context instanceof Activity) ((Activity) context).finish();
	}

	/**
	 * Sets up the video-call client with the app model's elviriaKeys and authorizes it.
	 */
	public static void initElviRia(Context context) {
		HashMap<String, String> keys = ConfigManager.getInstance().getConfig().getElviriaKeys();
		// Nothing is set up when the app model has no elviriaKeys.
		if (keys == null) return;
		try {
			// Errors from the client are printed and otherwise ignored.
			elviRiaClient.sharedInstance().authorizeClient(context, keys.get(AppConfig.Keys.elviriaAppTokenKey));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
