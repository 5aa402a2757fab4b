/*
 * Sizes itself to the largest box of the set aspect ratio that fits the space offered, swapping
 * the ratio when the device is turned sideways. Taps on the camera preview go to MainActivity.
 * Setting the ratio or the rotation requests a new layout, so that onMeasure runs again.
 */
package video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;

import com.syviria.app.MainActivity;

// TextureView of the camera preview (mode 0) and of the video from another user (mode 1).
// It measures at the ratio given by setAspectRatio; a tap on the preview switches cameras.
public class AutoFitTextureView extends TextureView {
    // scale factors MainActivity hands to setScaleX/setScaleY (-1 mirrors)
    public float hflip = 1;
    public float vflip = 1;

    /**
     * 0 means no ratio has been set yet; onMeasure then keeps the default size.
     */
    private int ratioWidth = 0;
    private int ratioHeight = 0;
    private int deviceRotation = Surface.ROTATION_0;
    private int mode = 0;
    private MainActivity activity;

    public AutoFitTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAspectRatio(int width, int height) {
        ratioWidth = width;
        ratioHeight = height;
        requestLayout();
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setActivity(MainActivity activity) {
        this.activity = activity;
    }

    public void setDeviceRotation(int rotation) {
        deviceRotation = rotation;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (ratioWidth == 0 || ratioHeight == 0) return;
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int rw = ratioWidth, rh = ratioHeight;
        // at ROTATION_90 and ROTATION_270 MainActivity's transform turns the picture a quarter
        if (deviceRotation == Surface.ROTATION_90 || deviceRotation == Surface.ROTATION_270) {
            rw = ratioHeight;
            rh = ratioWidth;
        }
        // For example, with 1080x1920 offered and a 4:3 ratio swapped to 3:4: 1080 < 1920*3/4 =
        // 1440, so the width stays 1080 and the height becomes 1080*4/3 = 1440.
        if (width < height * rw / rh) {
            setMeasuredDimension(width, width * rh / rw);
        } else {
            setMeasuredDimension(height * rw / rh, height);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the preview with an activity set handles touches itself; the remote video keeps the
        // default handling.
        if (mode != 0 || activity == null) return super.onTouchEvent(event);
        // Consumes the whole gesture but swaps cameras only once, when the finger lifts.
        if (event.getAction() == MotionEvent.ACTION_UP) activity.swapCameras();
        return true;
    }
}
