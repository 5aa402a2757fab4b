/*
 * Inflates a drawing toolbar into this frame layout and turns its button and seek-bar events into
 * calls on every registered DrawingToolboxEventListener. Each tool button click fires a tool,
 * select-mode or eraser event, restyles the buttons so only the clicked one looks selected, and
 * records the tool in selectedTool. That field is sent with every color change, so listeners learn
 * which tool a new color is for. The color picker view is built on first use and afterwards only
 * shown or hidden. The chosen color is kept as the picker button's background, which
 * getCurrentColor reads back.
 */
package whiteboard;

import CommonTypes.ColorPickerEventListener;
import CommonTypes.ColorPickerView;
import CommonTypes.DrawingToolboxEventListener;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.Image;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.syviria.app.R;

import java.util.ArrayList;

public class WBToolBox extends FrameLayout {
    private ImageButton dtColorPicker,dtBtnClose, dtPen, dtText, dtArrow, dtHighliter, dtRubber, dtPointer;
    private SeekBar dtPenWidth;
    private ColorPickerView colorPicker;
    /**
     * Last drawing tool chosen. The eraser and arrow buttons set it back to AptConst.ptNone.
     */
    private int selectedTool;
    /**
     * Moves the width bar without notifying listeners, because onProgressChanged is empty and
     * width events come only from onStopTrackingTouch.
     */
    public void setSeekBarProgress(int progress){
        dtPenWidth.setProgress(progress);
    }
    /**
     * Notified in registration order; an ArrayList keeps duplicates, so a listener added twice
     * gets each event twice.
     */
    private ArrayList<DrawingToolboxEventListener> _listeners;

    private void _fireToolSelected(int tool,int icon) {
        for (DrawingToolboxEventListener l : _listeners) {
            l.onDrawingToolSelected(tool, icon);
        }
    }
    private void _fireSelectModeSelected(int icon) {
        for (DrawingToolboxEventListener l : _listeners) {
            l.onSelectModeSelected(icon);
        }
    }    private void _fireEraserModeSelected(int icon) {
        for (DrawingToolboxEventListener l : _listeners) {
            l.onEraserModeSelected(icon);
        }
    }

    /**
     * Appends rather than replaces, so several listeners can be registered at once.
     */
    public synchronized void setListener(DrawingToolboxEventListener l) {
        _listeners.add(l);
    }

    public synchronized void removeListener(DrawingToolboxEventListener l) {
        _listeners.remove(l);
    }

    public WBToolBox(Context context){
        super(context);
        _listeners = new ArrayList();
        // Starts with no tool, so a color picked before any tool click is reported with ptNone.
        selectedTool = AptConst.ptNone;
        initToolBox();
    }
    private void initToolBox() {
        // Inflates the layout into this view, so the findViewById calls below find the toolbar's
        // own buttons. Each button's tag is set to its own id.
        inflate(getContext(), R.layout.drawing_tools, this);
        dtBtnClose=(ImageButton)findViewById(R.id.dtBtnClose);
        dtBtnClose.setTag(R.id.dtBtnClose);

        dtBtnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _fireClosed();
            }
        });

        dtPenWidth=(SeekBar)findViewById(R.id.dtPenWidth);
        dtPenWidth.setTag(R.id.dtPenWidth);
        dtPenWidth.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Width is reported once, when the drag ends, not on every progress step.
                _firePenWidthChanged(seekBar.getProgress());
            }
        });
        dtColorPicker=(ImageButton)findViewById(R.id.dtColorPicker);
        dtColorPicker.setTag(R.id.dtColorPicker);

        dtColorPicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first click builds the picker and adds it as a child. Later clicks make the
                // same instance visible again.
                if (colorPicker==null)
                {
                    colorPicker=new ColorPickerView(getContext(),false,false,false);
                    colorPicker.setListener(new ColorPickerEventListener() {
                        @Override
                        public void onColorSelected(ColorPickerView view, int color) {
                            // Stores the color on the button so getCurrentColor can read it back.
                            dtColorPicker.setBackgroundColor(color);
                            _fireColorChanged(color);
                            // Hidden rather than removed, so the else branch can show it again.
                            colorPicker.setVisibility(GONE);
                        }
                        @Override
                        public void onImageSelected(ColorPickerView view, Image color) {
                        }

                        @Override
                        public void onClosed(ColorPickerView view) {
                            colorPicker.setVisibility(GONE);

                        }
                    });

                    // Places the picker at the right edge, 100 pixels below the top. Index -1 adds
                    // it as the last child, so it draws above the toolbar.
                    LayoutParams lp=new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT,Gravity.RIGHT);
                    lp.setMargins(0,100,0,0);
                    addView(colorPicker,-1,lp);

                }
                else {
                    colorPicker.setVisibility(VISIBLE);

                }
            }
        });

        dtRubber=(ImageButton)findViewById(R.id.dtRubber);
        dtRubber.setTag(R.id.dtRubber);
        dtRubber.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                _fireEraserModeSelected(R.drawable.a_rubber_64);
                setActiveTool(v);
                // Eraser mode is not a drawing tool, so later color changes carry ptNone.
                selectedTool = AptConst.ptNone;
            }
        });

        dtText=(ImageButton)findViewById(R.id.dtText);
        dtText.setTag(R.id.dtText);
        dtText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                _fireToolSelected(AptConst.ptText,R.drawable.a_text_64);
                setActiveTool(v);
                selectedTool = AptConst.ptText;

            }
        });
        dtHighliter=(ImageButton)findViewById(R.id.dtHighliter);
        dtHighliter.setTag(R.id.dtHighliter);
        dtHighliter.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                _fireToolSelected(AptConst.ptHighLighter,R.drawable.a_highliter_64);
                setActiveTool(v);
                selectedTool = AptConst.ptHighLighter;

            }
        });
        dtPen=(ImageButton)findViewById(R.id.dtPen);
        dtPen.setTag(R.id.dtPen);
        dtPen.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                _fireToolSelected(AptConst.ptFreeHand,R.drawable.a_pen_64);
                setActiveTool(v);
                selectedTool = AptConst.ptFreeHand;

            }
        });
        dtArrow=(ImageButton)findViewById(R.id.dtArrow);
        dtArrow.setTag(R.id.dtArrow);
        dtArrow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                _fireSelectModeSelected(R.drawable.a_arrow_64);
                setActiveTool(v);
                // Select mode also clears the drawing tool, just as the eraser does.
                selectedTool = AptConst.ptNone;

            }
        });
    }
    private void _firePenWidthChanged(int width) {
        for (DrawingToolboxEventListener l : _listeners) {
            l.onWidthChanged(width);
        }
    }
    private void _fireColorChanged(int color) {
        for (DrawingToolboxEventListener l : _listeners) {
            l.onColorChanged(selectedTool,color);
        }
    }
    private void _fireClosed() {
        for (DrawingToolboxEventListener l : _listeners) {
            l.onClosed(WBToolBox.this);
        }
    }

    /**
     * Resets the five tool buttons to the unselected background and then marks the given view, so
     * one tool appears selected. The close and color buttons are not touched.
     */
    private void setActiveTool(View that){
        dtArrow.setBackgroundResource(R.drawable.unselected_button_bg);
        dtPen.setBackgroundResource(R.drawable.unselected_button_bg);
        dtText.setBackgroundResource(R.drawable.unselected_button_bg);
        dtHighliter.setBackgroundResource(R.drawable.unselected_button_bg);
        dtRubber.setBackgroundResource(R.drawable.unselected_button_bg);
        that.setBackgroundResource(R.drawable.selected_button_bg);

    }
    /**
     * Returns 0 when the background is not a ColorDrawable, for example before any color is set.
     * So a 0 result looks the same as fully transparent black.
     */
    public int getCurrentColor()
    {
        Drawable background = dtColorPicker.getBackground();
        if (background instanceof ColorDrawable)
            return ((ColorDrawable)background).getColor();
        else return 0;

    }
    /**
     * Changes only the button's color. It fires no onColorChanged event.
     */
    public void setSelectedColor(int color)
    {
        dtColorPicker.setBackgroundColor(color);
    }
}
