package adapters;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/** View for displaying slider view (similar to seekbar) with ability to show current download value, current playback value,
 * current thumb position and to toggle its minimized state.
 */
public class SyviriaSlider extends View implements View.OnTouchListener {

	/** The max value. */
	private float maxValue = 100.0f;

	/** The current progress value. */
	private float currentProgressValue = 0.0f;

	/** The current download value. */
	private float currentDownloadValue = 0.0f;

	/** The current thumb value. */
	private float currentThumbValue = 0.0f;

	/** The horizontal inset. */
	private int horizontalInset = 2;

	/** The vertical inset. */
	private int verticalInset = 2;

	/** The thumb width. */
	private int thumbWidth = 2;

	/** The minimized. */
	private boolean minimized;

	/** The slider height. */
	float sliderHeight = 4.0f;

	/** Indicates if current thumb is currently being handled by user. */
	private boolean thumbIsMoving;

	/** The thumb val on thumb down. */
	private float thumbValOnThumbDown = 0.0f;

	/** The empty color. */
	private int emptyColor = Color.rgb(233, 234, 237);

	/** The playback color. */
	private int playbackColor = Color.rgb(88, 144, 255);

	/** The download color. */
	private int downloadColor = Color.rgb(153, 204, 102);

	/** Whether the thumb can be moved by the user. */
	private boolean thumbActive;

	/** The thumb listener. */
	OnThumbEventListener thumbListener = null;

	/** The paint. */
	private Paint paint = new Paint();

	/** The rect used for drawing. */
	private RectF r;

	/**
	 * Instantiates a new syviria slider.
	 * 
	 * @param context
	 *            the context
	 */
	public SyviriaSlider(Context context) {
		super(context);
		paint.setAntiAlias(true);
		paint.setDither(true);
		r = new RectF();
		// The slider starts minimized, so it is 4 px tall until setMinimized(false) makes it 20
		// px.
		setMinimized(true);
		setOnTouchListener(this);
		setThumbActive(true);
	}

	/**
	 * Checks if is thumb active.
	 * 
	 * @return true, if is thumb active
	 */
	public boolean isThumbActive() {
		return thumbActive;
	}

	/**
	 * Sets the thumb active.
	 * 
	 * @param thumbActive
	 *            the new thumb active
	 */
	public void setThumbActive(boolean thumbActive) {
		this.thumbActive = thumbActive;
		invalidate();
	}

	/**
	 * Sets the thumb listener.
	 * 
	 * @param listener
	 *            the new thumb listener
	 */
	public void setThumbListener(OnThumbEventListener listener) {
		thumbListener = listener;
	}

	/**
	 * Checks if is minimized.
	 * 
	 * @return true, if is minimized
	 */
	public boolean isMinimized() {
		return minimized;
	}

	/**
	 * Sets the minimized.
	 * 
	 * @param minimized
	 *            the new minimized
	 */
	public void setMinimized(boolean minimized) {
		this.minimized = minimized;
		if (!minimized) {
			sliderHeight = 20.0f;
		}
		else {
			sliderHeight = 4.0f;
		}
		invalidate();
	}

	/**
	 * Gets the current download value.
	 * 
	 * @return the current download value
	 */
	public float getCurrentDownloadValue() {
		return currentDownloadValue;
	}

	/**
	 * Sets the current download value.
	 * 
	 * @param currentDownloadValue
	 *            the new current download value
	 */
	public void setCurrentDownloadValue(float currentDownloadValue) {
		this.currentDownloadValue = currentDownloadValue;
		// Stored values are clamped to 0..maxValue. With max 100, 150 stores 100 and -5 stores 0.
		if (currentDownloadValue > maxValue)
			this.currentDownloadValue = maxValue;
		if (currentDownloadValue < 0)
			this.currentDownloadValue = 0.0f;
		invalidate();
	}

	/**
	 * Gets the current progress value.
	 * 
	 * @return the current progress value
	 */
	public float getCurrentProgressValue() {
		return currentProgressValue;
	}

	/**
	 * Sets the current progress value.
	 * 
	 * @param currentProgressValue
	 *            the new current progress value
	 */
	public void setCurrentProgressValue(float currentProgressValue) {
		this.currentProgressValue = currentProgressValue;
		if (currentProgressValue > maxValue)
			this.currentProgressValue = maxValue;
		if (currentProgressValue < 0)
			this.currentProgressValue = 0.0f;
		// While the user drags, playback updates do not move the thumb. It follows progress again
		// once ACTION_UP or ACTION_CANCEL clears thumbIsMoving.
		if (!thumbIsMoving) {
			currentThumbValue = this.currentProgressValue;
		}
		invalidate();
	}

	/**
	 * Gets the max value.
	 * 
	 * @return the max value
	 */
	public float getMaxValue() {
		return maxValue;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// When the thumb is inactive, touches are consumed and ignored.
		if (!isThumbActive())
			return true; // not interested in events here
		final RectF r = getThumbRect(isMinimized(), currentThumbValue);
		float x = event.getX();
		final float y = event.getY();
		// A drag starts only if ACTION_DOWN lands inside the thumb rect. The value at that moment
		// is kept so the listener can get both old and new values.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (r.contains(x, y)) {
				// hit Thumb
				thumbIsMoving = true;
				thumbValOnThumbDown = currentThumbValue;
				return true;
			}
			else {
				// miss Thumb
				thumbIsMoving = false;
				return true;
			}
		}

		if (!thumbIsMoving)
			return true; // Not our business anywhere else

		// Clamps x to the track between the two insets.
		if (x < horizontalInset)
			x = horizontalInset;
		if (x > getWidth() - horizontalInset)
			x = getWidth() - horizontalInset;

		// Bring it to max value based on actual width (1.0 is from realPercentage, max
		// value is from the property, most cases 100.0, but we might want to set them to anything we want
		final float realPercentage = (x - horizontalInset) / (getWidth() - horizontalInset * 2);
		currentThumbValue = ((realPercentage > 1) ? 1.0f : (realPercentage < 0.0f ? 0.0f : realPercentage)) * maxValue;

		// The listener is notified only on release, not during moves.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			if (thumbListener != null)																// notify the listeners
				thumbListener.onThumbMoved(thumbValOnThumbDown, currentThumbValue);
			thumbIsMoving = false;
			invalidate();
		}

		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			thumbIsMoving = true;
			invalidate();
		}

		if (event.getAction() == MotionEvent.ACTION_CANCEL)
			thumbIsMoving = false;
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

	}

	@Override
	public void onDraw(Canvas canvas) {

		// The track spans the width minus both insets and is centred vertically at sliderHeight
		// tall.
		final float realW = getWidth() - horizontalInset * 2;
		final float realH = sliderHeight;
		final float realY = getHeight() / 2.0f - realH / 2.0f;

		paint.setStyle(Paint.Style.FILL);

		// Base line
		r.set(0 + horizontalInset, realY, horizontalInset + realW, realY + realH);
		paint.setColor(emptyColor);
		canvas.drawRect(r, paint);

		// Download line
		// Progress bar size, based on actual width
		final int wDownload = Math.round(currentDownloadValue * realW / maxValue);

		r.set(0 + horizontalInset, realY, horizontalInset + 0 + wDownload, realY + realH);
		paint.setColor(downloadColor);
		canvas.drawRoundRect(r, 4, 4, paint);

		// Playback line
		// Progress bar size, based on actual width
		final int wCurrentProgress = Math.round(realW * currentProgressValue / maxValue);

		r.set(0 + horizontalInset, realY, horizontalInset + 0 + wCurrentProgress, realY + realH);
		paint.setColor(playbackColor);
		canvas.drawRoundRect(r, 4, 4, paint);

		// Draw Thumb
		r = getThumbRect(isMinimized(), currentThumbValue);
		// When minimized the thumb is a solid red bar. Otherwise it is a translucent square, more
		// opaque when the thumb is active.
		if (isMinimized()) {
			paint.setColor(Color.RED);
			canvas.drawRect(r, paint);
		}
		else {
			if (isThumbActive()) {
				paint.setColor(Color.argb(80, 153, 0, 0));
			}
			else {
				paint.setColor(Color.argb(30, 153, 0, 0));
			}
			canvas.drawRoundRect(r, 3, 3, paint);
		}
	}

	/**
	 * Gets the thumb rect.
	 * 
	 * @param minimized
	 *            the minimized
	 * @param curValue
	 *            the cur value
	 * @return the thumb rect
	 */
	private RectF getThumbRect(boolean minimized, float curValue) {
		final float realW = (getWidth() - horizontalInset * 2);
		final float realY = getHeight() / 2.0f - sliderHeight / 2.0f;
		// The thumb centre is measured from the view's left edge with no horizontalInset added.
		// Width 204, value 50 of 100 gives 100.
		final int xThumbMoved = Math.round(realW * curValue / maxValue);
		if (minimized) {
			// The minimized thumb is thumbWidth wide and as tall as the track. thumbWidth / 2 is
			// integer division.
			return new RectF(xThumbMoved - thumbWidth / 2, realY, xThumbMoved - thumbWidth / 2 + thumbWidth, realY + sliderHeight);
		}
		else {
			// The expanded thumb is a square as tall as the view minus both vertical insets,
			// centred on the value.
			final float thumbHeight = (getHeight() - verticalInset * 2);
			return new RectF(xThumbMoved - thumbHeight / 2.0f, 0 + verticalInset, xThumbMoved + thumbHeight / 2.0f, 0 + verticalInset + thumbHeight);
		}
	}
}
