/*
 * Callbacks from the whiteboard drawing toolbox for closing it and for choices of tool, color,
 * width, selection mode and eraser mode.
 */
package CommonTypes;

import whiteboard.WBToolBox;

public interface DrawingToolboxEventListener
{
	void onClosed(final WBToolBox view);
	void onDrawingToolSelected(int toolGroup, final int currentTool);
	void onColorChanged(int colorID, final int newColor);
	void onWidthChanged(final int newWidth);
	void onSelectModeSelected(final int mode);
	void onEraserModeSelected(int mode);
}
