/*
 * A circular seek control that draws a background arc, a progress arc, a thumb drawable at the
 * point matching the current angle and, optionally, a bubble bitmap showing the value as text.
 * Touch coordinates go through getTouchAngle to become degrees from the arc start. They are
 * clamped to the sweep, mapped to a value by angleToProgress and handed to updateProgress, which
 * notifies the listener, copies the angle into progressSweep, repositions the thumb and
 * invalidates. The fields angle, progress, thumbX/thumbY, centerX/centerY, radius and touchRadius
 * are shared by drawing and touch handling. onMeasure must run before touches are meaningful,
 * because it sets the center, radius and dead zone. Sweeps above 360 degrees track whole
 * revolutions across the 0/360 boundary.
 */
package jp.co.peldarel.wwapp.view.unitcontrol;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import ao.peldarel.remoapp.R;

/**
 * Holds the value twice: progress in min..max units and angle in degrees from the arc start.
 * progressSweep copies angle after each accepted update and is what onDraw paints, so the drawn
 * arc follows the unrounded angle.
 */
public class SeekArc extends View {

	/**
	 * onStartTrackingTouch fires on an accepted ACTION_DOWN. onProgressChanged fires only for
	 * values inside min..max. onStopTrackingTouch fires from resetTouch on up, on cancel, or when
	 * a gesture is dropped part-way.
	 */
	public interface OnSeekArcChangeListener {
		void onStartTrackingTouch();

		void onProgressChanged(int value);

		void onStopTrackingTouch();
	}

	@SuppressWarnings("unused")
	private static final String TAG = "SeekArc";

	/**
	 * Sentinel returned by angleToProgress for out-of-range angles and checked with == against
	 * doubles by its callers.
	 */
	private static int NO_PROGRESS = -1001;
	/**
	 * Tolerance in degrees that handleTouch allows past either end of the sweep before dropping
	 * the gesture; with a sweep of 270, angles from -50 to 320 are accepted and then clamped.
	 */
	private static int DEFAULT_MAX = 50;

	private OnSeekArcChangeListener changeListener;
	/**
	 * Canvas.drawArc measures 0 degrees at three o'clock, so -90 moves the arc start to twelve
	 * o'clock before startOffset and angleOffset are added.
	 */
	private final int startAngle = -90;
	private Drawable thumb;
	private int min = 0;
	private int max = 100;
	private double progress = 0;

	/**
	 * Degrees from the arc start to the thumb; init sets it to 90, and setProgress and touch
	 * handling keep it within 0..sweepAngle.
	 */
	private double angle;
	private int progressWidth = 4;
	/**
	 * Read by onMeasure together with baseSize and topOffset; all three default to 0 when the
	 * attribute is absent.
	 */
	private int aspectDivisor;
	private int baseSize;
	private int topOffset;
	private int arcWidth = 2;
	private int startOffset = 0;
	/**
	 * Above 360 the control works in multi-revolution mode: angleToProgress stops bounding values
	 * and getTouchAngle counts turns.
	 */
	private int sweepAngle = 360;
	/**
	 * Rotates the whole control: it is added when drawing and placing the thumb and subtracted
	 * when reading a touch angle.
	 */
	private int angleOffset = 0;
	private boolean roundCap = false;
	private boolean touchInside = true;
	/**
	 * When true, a down on the ring away from the thumb moves the value by one step toward the
	 * touch instead of jumping to it.
	 */
	private boolean dragEnabled = false;
	private boolean bubbleVisible;
	private boolean bubbleUnrotated;
	private boolean touchThumbOnly;
	/**
	 * When false, onDraw mirrors the canvas horizontally and getTouchAngle negates x, so both draw
	 * and touch run counter-clockwise.
	 */
	private boolean clockwise = true;

	private Bitmap bubbleBitmap, bubbleBackground;
	private float bubbleX, bubbleY;
	private int  viewWidth, viewHeight;
	private int  radius = 0;
	private int  lastAction;
	private int  textSize;
	private int  centerX, centerY;
	private Paint progressPaint, arcPaint, textPaint;
	private Paint bitmapPaint;
	private float progressSweep = 90;
	private RectF arcBounds = new RectF();
	private float thumbX = 0;
	private float thumbY = 0;
	/**
	 * Radius of the central dead zone; touches closer than this to the center end the gesture. Set
	 * by setTouchInSide from the current radius.
	 */
	private float touchRadius;
	/**
	 * -1 means no earlier sample, so getTouchAngle cannot detect a boundary crossing on the first
	 * call.
	 */
	private double lastAngle;
	/**
	 * Whole turns added to the raw angle when sweepAngle exceeds 360; changed by getTouchAngle on
	 * each call in that mode.
	 */
	private int revolutions;
	private boolean wrapping;
	private boolean showBubble;
	private boolean ignoreTouchMove;

	/**
	 * Display density used to turn attribute sizes into pixels; field initializers run after the
	 * View constructor, so getContext() is available here.
	 */
	private final float density = getContext().getResources().getDisplayMetrics().density;
	private final float screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;

	/**
	 * Returns 0, so the rotation matrix in createBubbleBitmap and the sine/cosine in
	 * updateBubblePosition all work with a zero angle.
	 */
	private float getRotationRealAngle() {
		return 0;
	}

	/**
	 * Copies the background into a new ARGB bitmap and writes the value for the given angle as
	 * text on it. Returns null when the background is null, the angle maps to NO_PROGRESS, or
	 * memory runs out.
	 */
	private Bitmap createBubbleBitmap(Bitmap b, float currentAngle) {
		if (b == null)
			return null;

		Bitmap bubbleBitmap = null;
		float angle = getRotationRealAngle();
		Matrix mx = new Matrix();
		mx.setRotate(angle, b.getWidth() / 2f, b.getHeight() / 2f);

		try {
			bubbleBitmap = Bitmap.createBitmap(b.getWidth(), b.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas myCanvas = new Canvas(bubbleBitmap);

			// Font ascent is negative; its absolute value shifts the baseline so the text top
			// lands about a quarter of the way down the bubble.
			int textMovePx = (int) Math.abs(textPaint.getFontMetrics().ascent);
			// Clamping first keeps the angle inside the sweep. With min 0, max 100 and sweep 300,
			// an angle of 150 gives round(0.333 × 150) = 50, shown as "50".
			double singleProgress = currentAngle;
			if (singleProgress < 0) {
				singleProgress = 0;
			} else if (singleProgress > sweepAngle) {
				singleProgress = sweepAngle;
			}
			singleProgress = angleToProgress(singleProgress);
			if (singleProgress == NO_PROGRESS) {
				return null;
			}

			String progressStr = String.valueOf((int) singleProgress);
			// Only -1, 0 and 1 get letters, so a range of -1..1 shows L, M and H, while other
			// values stay numeric.
			if (-1 <= singleProgress && singleProgress <= 1) {
				switch ((int) singleProgress) {
				case -1:
					progressStr = "L";
					break;

				case 0:
					progressStr = "M";
					break;

				case 1:
					progressStr = "H";
					break;

				default:
					break;
				}
			}

			float textWidth = textPaint.measureText(progressStr);
			float insideX = (b.getWidth() - textWidth) / 2;
			float insideY = b.getHeight() / 4 + textMovePx;

			myCanvas.drawBitmap(b, 0, 0, null);

			myCanvas.drawText(progressStr, insideX, insideY, textPaint);
			myCanvas.save();

			// The rotated copy goes through Bitmap.createBitmap with the matrix and needs a second
			// allocation, which the OutOfMemoryError catch also covers.
			if (bubbleUnrotated) {
				return bubbleBitmap;
			} else {
				Bitmap rotateBitmap = Bitmap.createBitmap(bubbleBitmap, 0, 0, b.getWidth(), b.getHeight(), mx, true);
				return rotateBitmap;
			}
		} catch (OutOfMemoryError e) {
			// No bubble when there is not enough memory for it
		}

		return null;
	}

	/**
	 * Does nothing unless showBubble is set. Because getRotationRealAngle() is passed as the
	 * angle, the bubble text is built for angle 0, which is the min value.
	 */
	private void refreshBubble() {
		if (!showBubble) {
			return;
		}
		// Falls back to the built-in bubble image when no bubbleResource attribute supplied one.
		if (bubbleBackground == null)
			bubbleBackground = BitmapFactory.decodeResource(getResources(), R.drawable.icon_compose_word);

		if (bubbleBitmap != null) {
			bubbleBitmap.recycle();
			bubbleBitmap = null;
		}
		bubbleBitmap = createBubbleBitmap(bubbleBackground, getRotationRealAngle());

		// Before onMeasure the radius is 0, so this places the thumb at the view center.
		updateThumbPosition();
	}

	/**
	 * Recycles the old bitmap before replacing it so its pixel memory is freed at once; a null
	 * background yields a null bubble.
	 */
	private void rebuildBubble(double currentAngle) {
		if (bubbleBitmap != null) {
			bubbleBitmap.recycle();
			bubbleBitmap = null;
		}
		bubbleBitmap = createBubbleBitmap(bubbleBackground, (float) currentAngle);
	}

	public SeekArc(Context context) {
		super(context);
		init(context, null, 0);
	}

	public SeekArc(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, R.attr.seekArcStyle);
	}

	public SeekArc(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}

	/**
	 * Sizes must be density-scaled before attributes are read, so the progressWidth default is
	 * already in pixels. Paints must exist before refreshBubble, because createBubbleBitmap draws
	 * with textPaint.
	 */
	private void init(Context context, AttributeSet attrs, int defStyle) {
		Resources res = getResources();
		int arcColor = 0xFF7F0548;
		int progressColor = res.getColor(android.R.color.holo_blue_light);
		progressWidth = (int) (progressWidth * density);
		angle = 90;
		bubbleVisible = false;
		bubbleUnrotated = false;

		touchThumbOnly = false;
		wrapping = false;
		lastAngle = -1;
		revolutions = 0;
		setmNeedToShowBubble(false);
		if (attrs != null) {
			TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.SeekArc, defStyle, 0);
			// scaleAngle resizes the thumb and bubble images by scaleAngle/360; for example, 180
			// halves both. These must be bitmap drawables when the ratio is not 1.
			int scaleAngleFromAttr = array.getInteger(R.styleable.SeekArc_scaleAngle, 360);
			double ratio = (double) scaleAngleFromAttr / (double) 360;
			Drawable thumbDrawable = array.getDrawable(R.styleable.SeekArc_thumb);
			if (thumbDrawable != null) {
				Drawable newThumbDrawable = thumbDrawable;
				if (ratio != 1.0) {
					Bitmap bitmap = ((BitmapDrawable) thumbDrawable).getBitmap();
					Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, (int) (thumbDrawable.getIntrinsicWidth() * ratio), (int) (thumbDrawable.getIntrinsicHeight() * ratio), true);
					newThumbDrawable = new BitmapDrawable(res, newBitmap);
				}
				thumb = newThumbDrawable;
			}
			Drawable tempDrawable = array.getDrawable(R.styleable.SeekArc_bubbleResource);
			if (tempDrawable != null) {
				// Any bubble resource switches the bubble on, overriding the false set by
				// setmNeedToShowBubble above.
				showBubble = true;
				if (ratio != 1.0) {
					Bitmap bitmap = ((BitmapDrawable) tempDrawable).getBitmap();
					Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, (int) (tempDrawable.getIntrinsicWidth() * ratio), (int) (tempDrawable.getIntrinsicHeight() * ratio), true);
					tempDrawable = new BitmapDrawable(res, newBitmap);
				}
				bubbleBackground = ((BitmapDrawable) tempDrawable).getBitmap();
			}
			int thumbRadio = thumb.getIntrinsicHeight() / 2;
			int thumbXRadio = thumb.getIntrinsicWidth() / 2;
			// The bounds are centered on the origin, so the translate in onDraw puts the thumb's
			// center on the thumb point.
			thumb.setBounds(-thumbXRadio, -thumbRadio, thumbXRadio, thumbRadio);

			max = array.getInteger(R.styleable.SeekArc_max, max);
			min = array.getInteger(R.styleable.SeekArc_min, min);
			textSize = array.getInteger(R.styleable.SeekArc_textSize, 24);
			progress = array.getInteger(R.styleable.SeekArc_progress, (int) progress);
			progressWidth = (int) array.getDimension(R.styleable.SeekArc_progressWidth, progressWidth);
			arcWidth = (int) array.getDimension(R.styleable.SeekArc_arcWidth, arcWidth);
			startOffset = array.getInt(R.styleable.SeekArc_startOffset, startOffset);
			sweepAngle = array.getInt(R.styleable.SeekArc_sweepAngle, sweepAngle);
			angleOffset = array.getInt(R.styleable.SeekArc_angleOffset, angleOffset);
			roundCap = array.getBoolean(R.styleable.SeekArc_roundCap, roundCap);
			arcColor = array.getColor(R.styleable.SeekArc_arcColor, arcColor);
			progressColor = array.getColor(R.styleable.SeekArc_progressColor, progressColor);
			touchInside = array.getBoolean(R.styleable.SeekArc_touchInside, touchInside);
			clockwise = array.getBoolean(R.styleable.SeekArc_clockwise, clockwise);
			aspectDivisor = array.getInteger(R.styleable.SeekArc_aspectDivisor, 0);
			baseSize = array.getInteger(R.styleable.SeekArc_baseSize, 0);
			topOffset = array.getInteger(R.styleable.SeekArc_topOffset, 0);

			array.recycle();
		}

		// Progress is clamped into min..max and sweepAngle to at least 0. A startOffset outside
		// 0..360 is reset to 0, so 400 and -30 both become 0.
		progress = (progress > max) ? max : progress;
		progress = (progress < min) ? min : progress;

		sweepAngle = (sweepAngle < 0) ? 0 : sweepAngle;
		startOffset = startOffset > 360 ? 0 : startOffset;
		startOffset = startOffset < 0 ? 0 : startOffset;

		arcPaint = new Paint();
		arcPaint.setColor(arcColor);
		arcPaint.setAntiAlias(true);
		arcPaint.setStyle(Paint.Style.STROKE);
		arcPaint.setStrokeWidth(arcWidth);

		progressPaint = new Paint();
		progressPaint.setColor(progressColor);
		progressPaint.setAntiAlias(true);
		progressPaint.setStyle(Paint.Style.STROKE);
		progressPaint.setStrokeWidth(progressWidth);

		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// Style 1 is Typeface.BOLD.
		Typeface font = Typeface.create(Typeface.SANS_SERIF, 1);
		textPaint.setTypeface(font);
		textPaint.setStrokeWidth(10);
		// The textSize attribute is a plain integer scaled by density, not a dimension.
		textPaint.setTextSize(textSize * density);
		textPaint.setColor(getResources().getColor(R.color.white_006));
		bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		if (roundCap) {
			arcPaint.setStrokeCap(Paint.Cap.ROUND);
			progressPaint.setStrokeCap(Paint.Cap.ROUND);
		}
		refreshBubble();
	}

	/**
	 * Shared by down and move. It drops the gesture, and blocks further moves, when the touch is
	 * in the central dead zone or more than DEFAULT_MAX degrees outside the sweep. Otherwise it
	 * clamps, rebuilds the bubble and updates progress.
	 */
	private void handleTouch(MotionEvent event) {
		if (isInsideThumb(event.getX(), event.getY())) {
			resetTouch();
			ignoreTouchMove = true;
			return;
		}
		setPressed(true);
		angle = getTouchAngle(event.getX(), event.getY());
		if (angle < 0 - DEFAULT_MAX || angle > sweepAngle + DEFAULT_MAX) {
			resetTouch();
			ignoreTouchMove = true;
			return;
		}
		// With sweep 270, a touch at 300 degrees is clamped to 270 and maps to max.
		if (angle <= 0) {
			angle = 0;
		} else if (angle >= sweepAngle) {
			angle = sweepAngle;
		}
		rebuildBubble(angle);
		updateProgress(angleToProgress(angle));
	}

	/**
	 * Tests distance from the view center, not from the thumb, against the dead-zone radius
	 * touchRadius.
	 */
	private boolean isInsideThumb(float x, float y) {
		float x2 = x - centerX;
		float y2 = y - centerY;
		return (float) Math.sqrt(x2 * x2 + y2 * y2) < touchRadius;
	}

	/**
	 * In angle mode (isSDrag) it accepts touches within one value step of the thumb's angle; with
	 * sweep 300 and range 0..100 that is 3 degrees. Otherwise it accepts touches within half the
	 * thumb width of the thumb point.
	 */
	private boolean isInRange(float x, float y, boolean isSDrag) {
		if (isSDrag) {
			// The thumb is drawn at the center minus (thumbX, thumbY), the same point onDraw
			// translates to. With a sweep above 360, each getTouchAngle call also updates
			// lastAngle and revolutions.
			double degree = getTouchAngle(centerX - thumbX, centerY - thumbY);
			double degreeDiff = getTouchAngle(x, y) - degree;
			try {
				return (Math.abs(degreeDiff) <= (sweepAngle / (double) (max - min)));
			} catch (ArithmeticException e) {
				return false;
			}
		} else {
			int height = thumb.getBounds().width() / 2;
			double dis = Math.sqrt(Math.abs(centerX - thumbX - x) * Math.abs(centerX - thumbX - x) + Math.abs(centerY - thumbY - y) * Math.abs(centerY - thumbY - y));
			if (dis <= height)
				return true;
		}
		return false;
	}

	/**
	 * Rounds degree × getProgressPerDegree() and adds min. With 0..100 over 300 degrees, 310
	 * degrees gives 103, which becomes NO_PROGRESS; with a sweep above 360 the raw 103 would be
	 * returned.
	 */
	private double angleToProgress(double degree) {
		double prog = (double) Math.round(getProgressPerDegree() * degree) + min;
		if (sweepAngle <= 360) {
			if (prog < min)
				prog = NO_PROGRESS;
			if (prog > max)
				prog = NO_PROGRESS;
		}
		return prog;
	}

	private void notifyStopTrackingTouch() {
		if (changeListener != null) {
			changeListener.onStopTrackingTouch();
		}
	}

	private boolean isOnThumb(float x, float y) {
		float x2 = x - centerX;
		float y2 = y - centerY;
		float dis = (float) Math.sqrt(x2 * x2 + y2 * y2);
		// A touch counts when it lies in the ring of radius ± half the thumb width; with radius
		// 100 and a 40 px thumb, that is strictly between 80 and 120.
		int bigger = radius + thumb.getBounds().width() / 2;
		int smaller = radius - thumb.getBounds().width() / 2;
		if (dis < bigger && dis > smaller)
			return true;
		return false;
	}

	/**
	 * atan2 measures from three o'clock with y pointing down. Adding 90 degrees moves zero to
	 * twelve o'clock, increasing clockwise. For example, a touch straight right of center with no
	 * offsets gives 90.
	 */
	private double getTouchAngle(float x, float y) {
		float x2 = x - centerX;
		float y2 = y - centerY;
		double c = (double) Math.atan2(y2, clockwise ? x2 : -x2);
		double a = c + Math.PI / 2 - Math.toRadians(angleOffset);
		double b = Math.toDegrees(a);
		if (b < 0) {
			b += 360;
		}
		
		// Moving from above 270 to below 90 adds a turn, and moving from below 90 to above 270
		// removes one. A previous angle of exactly 0 also marks a crossing.
		if (sweepAngle > 360) {
			boolean quadrant3 = false;
			if (lastAngle != -1) {
				wrapping = false;
				if (lastAngle > 270 && b < 90) {
					wrapping = true;
					quadrant3 = true;
				} else if ((lastAngle < 90 && b > 270) || lastAngle == 0) {
					quadrant3 = true;
				}
			}
			lastAngle = b;
	
			if (quadrant3) {
				if (b < 90) {
					if (wrapping) {
						revolutions++;
					}
				} else if (b > 270) {
					revolutions--;
				}
			}
			b = (revolutions * 360) + b;
		}
		
		// Measured from the arc start; the folding below pulls values more than a full turn
		// outside the range back by 360 and adjusts revolutions to match.
		b -= startOffset;

		if (b > sweepAngle + 360) {
			b -= 360;
			revolutions--;
		} else if (b < startOffset - 360) {
			b += 360;
			revolutions++;
		}
		
		return b;
	}

	/**
	 * Callers that want to block the rest of the gesture set ignoreTouchMove after this call,
	 * because this clears it.
	 */
	private void resetTouch() {
		setPressed(false);
		bubbleVisible = false;
		ignoreTouchMove = false;
		notifyStopTrackingTouch();
	}

	private void updateProgress(double curr) {
		// Values outside the sweep never move the thumb or reach the listener.
		if (curr == NO_PROGRESS) {
			return;
		}
		// While the bubble is shown, a jump of more than 10 cancels the touch
		if (bubbleVisible && Math.abs(progress - curr) > 10) {
			resetTouch();
			ignoreTouchMove = true;
			return;
		}
		// The listener sees only in-range values, even when a sweep above 360 lets progress itself
		// exceed max.
		if (changeListener != null && curr <= max && curr >= min)
			changeListener.onProgressChanged((int) curr);

		if (sweepAngle <= 360) {
			if (curr > max)
				curr = max;
			if (curr < min)
				curr = min;
		}

		// On a down, an exact end value snaps the angle to 0 or sweepAngle, so the arc is drawn
		// fully empty or full.
		if (lastAction == MotionEvent.ACTION_DOWN) {
			if (curr == min)
				angle = 0;
			if (curr == max)
				angle = sweepAngle;
		}
		progress = curr;
		progressSweep = (float) angle;

		updateThumbPosition();
		invalidate();
	}

	private float getProgressPerDegree() {
		// Float ratio of value units to degrees; 0..100 over 300 degrees gives about 0.333.
		return (float) (max - min) / sweepAngle;
	}

	/**
	 * True only when the touch is on the ring but farther than half a thumb width from the thumb
	 * point.
	 */
	private boolean isOnThumbRing(float x, float y) {
		if (isInRange(x, y, false)) {
			return false;
		}
		if (isOnThumb(x, y)) {
			return true;
		}
		return false;
	}

	private void updateThumbPosition() {
		// Out-of-range angles leave the thumb where it was.
		if (angle < 0 || angle > sweepAngle) {
			return;
		}
		// Adding 90 before cos/sin, combined with drawing at the center minus the result, puts
		// angle 0 at the top. With no offsets, angle 0 gives thumbX 0 and thumbY = radius, so the
		// thumb sits one radius above the center.
		double thumbAngle = startOffset + angle + angleOffset + 90;
		thumbX = (float) (radius * Math.cos(Math.toRadians(thumbAngle)));
		thumbY = (float) (radius * Math.sin(Math.toRadians(thumbAngle)));

		updateBubblePosition();
	}
	
	private void updateBubblePosition() {
		// Coordinates are relative to the thumb center, because onDraw has already translated
		// there. Both branches currently give x = -width/2 and y = -getPopHeightOffset().
		if (bubbleUnrotated) {
			bubbleX = -(float) bubbleBackground.getWidth() / 2;
			bubbleY = -getPopHeightOffset();
		} else if (bubbleBitmap != null) {
			float bubbleAngle = getRotationRealAngle();
			double x = getPopHeightOffset() * Math.sin(Math.toRadians(bubbleAngle));
			bubbleX = (float) x - bubbleBitmap.getWidth() / 2f;

			double y = getPopHeightOffset() * Math.cos(Math.toRadians(bubbleAngle));
			bubbleY = -(float) y;
		}
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();

		// Passes the pressed state from setPressed to a stateful thumb so it can show its pressed
		// look.
		if (thumb != null && thumb.isStateful()) {
			int[] state = getDrawableState();
			thumb.setState(state);
		}
		invalidate();
	}

	/**
	 * @return The maximum value that the SeekArc can be set to
	 */
	public int getMax() {
		return max;
	}

	/**
	 * @return The minimum value of the SeekArc
	 */
	public int getMin() {
		return min;
	}

	protected int getPopHeightOffset() {
		if (bubbleBackground != null) {
			// Bubble height plus half the thumb height, so the bubble's bottom edge sits on the
			// thumb's top edge; 0 without a bubble image.
			return bubbleBackground.getHeight() + (thumb.getMinimumHeight() / 2);
		}
		return 0;
	}

	/**
	 * @return The current progress between min and max
	 */
	public int getProgress() {
		// Clamps, then truncates the double toward zero.
		if (progress > max) {
			return max;
		} else if (progress < min) {
			return min;
		}
		return (int) progress;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Scaling before the thumb translate mirrors the thumb and bubble as well, so
		// thumbX/thumbY need no separate counter-clockwise handling.
		if (!clockwise) {
			canvas.scale(-1, 1, arcBounds.centerX(), arcBounds.centerY());
		}

		int startAngle = (this.startAngle + startOffset + angleOffset);
		if (sweepAngle <= 360) {
			canvas.drawArc(arcBounds, startAngle, sweepAngle, false, arcPaint);
			canvas.drawArc(arcBounds, startAngle, progressSweep, false, progressPaint);
		} else {
			// drawArc draws the whole oval when the sweep is 360 or more, so a progressSweep above
			// 360 shows as a full circle.
			canvas.drawArc(arcBounds, startAngle, 360, false, arcPaint);
			canvas.drawArc(arcBounds, startAngle, progressSweep, false, progressPaint);
		}

		canvas.translate(centerX - thumbX, centerY - thumbY);
		// An empty range hides the thumb and bubble but still draws the arcs.
		if (max - min == 0) {
			return;
		}

		thumb.draw(canvas);
		if (bubbleBackground != null && bubbleBitmap != null && bubbleVisible) {
			canvas.drawBitmap(bubbleBitmap, bubbleX, bubbleY, bitmapPaint);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// The arc's vertical position uses heightOfScreen / aspectDivisor × baseSize in integer
		// arithmetic, while centerY, used for touches, uses baseSize × density plus topOffset.
		int heightOfScreen = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		final int height = heightOfScreen / aspectDivisor * baseSize;
		final int height2 = (int) (baseSize * density);
		final int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		final int min1 = Math.min(width, height2);

		viewWidth = width;
		viewHeight = (int) (baseSize * density);
		centerX = (int) (viewWidth * 0.5f);
		centerY = (int) (viewHeight * 0.5f) + (int) (topOffset * density);

		// The arc diameter is 206/252 of the base size
		double scaleNum = (int) (baseSize * 206.0 / 252 / 2);
		// Example: baseSize 252, density 2 and width 1080 give min1 504 and scaleNum 103, so
		// radius = ceil(504 / 252 × 103) = 206.
		radius = (int) Math.ceil((double) min1 / baseSize * scaleNum);

		float top = height / 2 - radius;
		float left = width / 2 - radius;
		arcBounds.set(left, top, left + radius * 2, top + radius * 2);
		// The thumb point is recomputed here because the radius may have changed since the last
		// updateThumbPosition.
		double x = (startOffset + angle + angleOffset + 90);
		thumbX = (float) (radius * Math.cos(Math.toRadians(x))); // rotate in degree
		thumbY = (float) (radius * Math.sin(Math.toRadians(x))); // rotate in degree

		// The dead zone depends on the radius, so it is refreshed after each measure.
		setTouchInSide(touchInside);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// With touchThumbOnly, a down on the ring outside the thumb's rectangle is refused. Downs
		// off the ring pass on to the checks below.
		if (touchThumbOnly) {
			int halfHeight = thumb.getMinimumHeight() / 2;

			int inside = radius - halfHeight;
			int outside = radius + halfHeight;

			int xPad = (int) Math.abs((viewWidth / 2.0) - event.getX());
			int yPad = (int) Math.abs((viewHeight / 2.0) - event.getY());

			int touchRadius = (int) Math.sqrt(Math.pow(xPad, 2) + Math.pow(yPad, 2));

			if (touchRadius > inside && touchRadius < outside) {
				int width = thumb.getMinimumWidth();
				int height = thumb.getMinimumHeight();
				int bottom = viewHeight / 2 - (int) thumbY - (int) (height / 2);
				int right = viewWidth / 2 - (int) thumbX - (int) (width / 2);
				Rect rect = new Rect(right, bottom, right + width, bottom + height);

				// On the ring a touch may only start on the thumb itself
				if (!rect.contains((int) event.getX(), (int) event.getY()) && event.getAction() == MotionEvent.ACTION_DOWN) {
					return false;
				}
			}
		}
		// Recorded before handling so updateProgress can snap to the exact ends only during a
		// down.
		lastAction = event.getAction();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {

			// Returning false from a down means the view gets no further events for that gesture.
			if (max - min == 0) {
				return false;
			}
			if (angleToProgress(getTouchAngle(event.getX(), event.getY())) == NO_PROGRESS)
				return false;

			if (!isOnThumb(event.getX(), event.getY())) {
				return false;
			}

			if (changeListener != null)
				changeListener.onStartTrackingTouch();

			// In step mode the value moves one unit toward the touch, provided the touch is within
			// insideAngle of the sweep ends.
			if (dragEnabled && isOnThumbRing(event.getX(), event.getY())) {
				float x = event.getX();
				float y = event.getY();
				setPressed(true);

				double degree = getTouchAngle(centerX - thumbX, centerY - thumbY);
				double touchDegree = getTouchAngle(x, y);

				angle = degree;

				int insideArcSphare = radius;
				int insideThumbSphareRadius = thumb.getBounds().width() / 2;

				double insideArcR = Math.sqrt(insideArcSphare * insideArcSphare + insideThumbSphareRadius * insideThumbSphareRadius);

				// Angle covered by half of the thumb, seen from the center
				double insideAngle = Math.toDegrees(Math.acos((insideArcSphare * insideArcSphare + insideArcR * insideArcR - insideThumbSphareRadius * insideThumbSphareRadius) / (2 * insideArcSphare * insideArcR)));

				if (!(touchDegree < 0 - insideAngle || touchDegree > sweepAngle + insideAngle)) {
					if (touchDegree > degree && degree < sweepAngle) {
						try {
							angle += sweepAngle / (double) (max - min);
						} catch (ArithmeticException e) {
						}
						updateProgress(getProgress() + 1);
					} else if (touchDegree < degree && degree + startOffset > startOffset) {
						try {
							angle -= sweepAngle / (double) (max - min);
						} catch (ArithmeticException e) {
						}
						updateProgress(getProgress() - 1);
					}
					rebuildBubble(angle);
				}
			} else {
				handleTouch(event);
			}
			// Set after handling, so the more-than-10 jump check in updateProgress skips the down
			// itself and applies only to later moves.
			bubbleVisible = true;
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			if (ignoreTouchMove) {
				return false;
			}
			
			// In step mode, moves on the ring more than one step's angle from the thumb are
			// ignored.
			if (dragEnabled && isOnThumbRing(event.getX(), event.getY()) && !isInRange(event.getX(), event.getY(), true)) {
				return false;
			}
			handleTouch(event);
			break;
		}
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL: {
			resetTouch();
			break;
		}
		default:
			break;
		}
		return true;
	}

	/**
	 * Sets a listener to receive notifications of changes to the SeekArc's progress level. Also provides notifications of when the user starts and stops a touch gesture within the SeekArc.
	 * 
	 * @param l
	 *            The seek bar notification listener
	 * @see SeekArc.OnSeekArcChangeListener
	 */
	public void setOnSeekArcChangeListener(OnSeekArcChangeListener l) {
		changeListener = l;
	}

	public void setProgress(int newProgress) {
		if (newProgress > max || newProgress < min) {
			try {
				// An out-of-range value puts the angle at the nearer end. updateProgress then clamps the value
				// when the sweep is at most 360.
				angle = ((newProgress > max ? max - min : 0) / (double) (max - min)) * sweepAngle;
				updateProgress(newProgress);
			} catch (ArithmeticException e) {
			}
			return;
		}
		try {
			// Linear mapping: with 0..100 over 300 degrees, 25 gives 75 degrees. It goes through
			// updateProgress, so the listener is notified here too.
			angle = (((newProgress - min) / (double) (max - min)) * sweepAngle);
			updateProgress(newProgress);
		} catch (ArithmeticException e) {
		}
	}

	/**
	 * Min comes first. The current progress and angle are not recomputed.
	 */
	public void setRange(int minValue, int maxValue) {
		max = maxValue;
		min = minValue;
	}

	public void setTouchInSide(boolean isEnabled) {
		int thumbHalfheight = thumb.getBounds().height() / 2;
		int thumbHalfWidth = thumb.getBounds().width() / 2;
		touchInside = isEnabled;
		// Enabled gives 40% of (radius − half thumb width); radius 206 with a 60 px thumb gives
		// 70.4. Disabled gives radius minus the smaller half dimension, 176 in that example.
		touchRadius = touchInside ? (radius - thumbHalfWidth) * 0.4f : radius - Math.min(thumbHalfWidth, thumbHalfheight);
	}

	/**
	 * Rebuilds the bubble at once; setting the flag false leaves any existing bubble bitmap in
	 * place.
	 */
	public void setmNeedToShowBubble(boolean mNeedToOpenBubble) {
		this.showBubble = mNeedToOpenBubble;
		refreshBubble();
	}
}
