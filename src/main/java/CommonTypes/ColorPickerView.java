/*
 * A FrameLayout that inflates a palette of color buttons, plus optional close and image-picker
 * buttons, and fans each click out to the registered ColorPickerEventListener objects. All color
 * buttons share one click handler, which reports the color of the clicked button's background.
 * When no close button is shown, every pick is followed by onClosed, so the picker dismisses
 * itself after each selection.
 */
package CommonTypes;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.media.Image;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.syviria.app.R;

import java.util.ArrayList;

public class ColorPickerView extends FrameLayout
	{
		private ImageButton cpBtnWhite;
		private ImageButton cpBtnBlack;
		private ImageButton cpBtn4C4C4C;
		private ImageButton cpBtnClose;
		private ImageButton cpBtnDarkBlue;
		private ImageButton cpBtnDarkGreen;
		private ImageButton cpBtnDarkGray;
		private ImageButton cpBtnDarkOliveGreen;
		private ImageButton cpBtnDarkRed;
		private ImageButton cpBtnYellow;
		private ImageButton cpBtnImagePicker;

		/**
		 * Kept so the fire methods can append onClosed after a pick when the close button is
		 * hidden.
		 */
		private boolean showClose;

		/**
		 * Duplicates are kept, so a listener added twice is called twice per event.
		 */
		private ArrayList<ColorPickerEventListener> _listeners = new ArrayList<ColorPickerEventListener>();
		private OnClickListener onClickListener = new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Each color button's background must be a ColorDrawable set by the layout, or
				// this cast throws; that drawable's color becomes the selection.
				ColorDrawable colorView = (ColorDrawable)  v.getBackground();
				_fireItemSelected(colorView.getColor());
			}
		};
		
		public ColorPickerView(Context context, final boolean userImage, final boolean horizontalScroll, final boolean showClose)
		{
			super(context);
			this.showClose = showClose;
			initView(showClose, userImage, horizontalScroll);
		}

		private void initView(final boolean showClose, final boolean userImage, final boolean horizontalScroll)
		{
			// A true horizontalScroll selects R.layout.color_picker_vertical, otherwise
			// R.layout.color_picker is used. Both layouts must define every id looked up below, or
			// the setOnClickListener calls that follow fail on null.
			if (horizontalScroll)
			{
				inflate(getContext(), R.layout.color_picker_vertical, this);
			}
			else
			{
				inflate(getContext(), R.layout.color_picker, this);
			}

			cpBtnWhite = (ImageButton) findViewById(R.id.cpBtnWhite);
			cpBtnBlack = (ImageButton) findViewById(R.id.cpBtnBlack);
			cpBtn4C4C4C = (ImageButton) findViewById(R.id.cpBtn4C4C4C);
			cpBtnClose = (ImageButton) findViewById(R.id.cpBtnClose);
			cpBtnDarkBlue = (ImageButton) findViewById(R.id.cpBtnDarkBlue);
			cpBtnDarkGreen = (ImageButton) findViewById(R.id.cpBtnDarkGreen);
			cpBtnDarkGray = (ImageButton) findViewById(R.id.cpBtnDarkGray);
			cpBtnDarkOliveGreen = (ImageButton) findViewById(R.id.cpBtnDarkOliveGreen);
			cpBtnDarkRed = (ImageButton) findViewById(R.id.cpBtnDarkRed);
			cpBtnImagePicker = (ImageButton) findViewById(R.id.cpBtnImagePicker);
			cpBtnYellow = (ImageButton) findViewById(R.id.cpBtnYellow);

			cpBtnWhite.setOnClickListener(onClickListener);
			cpBtnBlack.setOnClickListener(onClickListener);
			cpBtn4C4C4C.setOnClickListener(onClickListener);
			cpBtnDarkBlue.setOnClickListener(onClickListener);
			cpBtnDarkGreen.setOnClickListener(onClickListener);
			cpBtnDarkGray.setOnClickListener(onClickListener);
			cpBtnDarkOliveGreen.setOnClickListener(onClickListener);
			cpBtnDarkRed.setOnClickListener(onClickListener);
			cpBtnYellow.setOnClickListener(onClickListener);

			// The close button has its own handler, so it only reports onClosed and never a color.
			cpBtnClose.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					_fireClosed();
				}
			});

			if (!userImage)
			{
				cpBtnImagePicker.setVisibility(View.GONE);
			}
			else
			{
				cpBtnImagePicker.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// The image button always reports a null image, so listeners must accept
						// null in onImageSelected.
						_fireImageSelected(null);
					}
				});
			}

			if (!showClose)
			{
				cpBtnClose.setVisibility(View.GONE);
			}
		}

		public synchronized void setListener(final ColorPickerEventListener listener)
		{
			// Adds to the list rather than replacing an earlier listener; add and remove both
			// synchronize on the view.
			_listeners.add(listener);
		}

		public synchronized void removeListener(final ColorPickerEventListener listener)
		{
			_listeners.remove(listener);
		}

		private void _fireClosed()
		{
			for (final ColorPickerEventListener l : _listeners)
			{
				l.onClosed(ColorPickerView.this);
			}
		}

		private void _fireImageSelected(Image img)
		{
			for (final ColorPickerEventListener l : _listeners)
			{
				l.onImageSelected(ColorPickerView.this, img);
			}

			// When the close button is hidden, each pick ends with onClosed, which is sent only
			// after every listener has received the selection.
			if (!showClose) _fireClosed();
		}

		private void _fireItemSelected(final int color)
		{
			for (final ColorPickerEventListener l : _listeners)
			{
				l.onColorSelected(ColorPickerView.this, color);
			}

			if (!showClose) _fireClosed();
		}
	}
