/*
 * Callbacks a ColorPickerView sends to each registered listener on a close, a color pick or an
 * image pick.
 */
package CommonTypes;

import android.media.Image;

public interface ColorPickerEventListener
{
	void onClosed(final ColorPickerView view);
	void onColorSelected(final ColorPickerView view, final int newColor);
	void onImageSelected(final ColorPickerView view, final Image newImage);
}
