/*
 * Carries one board notification: the affected paint object, an int event type, and public fields
 * for pointer position, pointer visibility, mode change and markup visibility. The constructor
 * casts the source to TActivePaintBox, so any other source throws ClassCastException, and
 * EventObject rejects a null source.
 */
package whiteboard;

import java.util.EventObject;

public class PaintBoxEvent extends EventObject {

    public int X = 0;
    public int Y = 0;
    public int PointerIndex = 0; // Index of Touchscreen Pointer. 0= First Pointer
    public boolean isPointerVisible = false;
    public int oldMode=0;
    public int newMode=0;
    public int mouseMode = 0;
    public boolean markupVisible = true;
    TActivePaintBox _canvas;
    TPaintObject _item = null;
    int eventType;
    public PaintBoxEvent(Object source,TPaintObject Item, int type)
    {
        super(source);

        this.eventType = type;
        this._item =Item;
        _canvas = (TActivePaintBox)source;
    }

    public TPaintObject getItem()
    {
        return _item;
    }

    public int getEventType()
    {
        return eventType;
    }

    public TActivePaintBox getCanvas()
    {
        return _canvas;
    }

}
