/*
 * Shows a remote shared screen on an Android ImageView. processFrame reads each frame from a
 * stream, lets TAppShareFrame paint it into an offscreen bitmap sized from the TAppShareStruct,
 * and requests a redraw. onDraw then paints that bitmap either scaled to fit and centred, or at
 * full size at a drag offset. Touches move the offset, and a double tap seen by a GestureDetector
 * built on the UI thread switches between the two modes. _clear nulls the surface and frame, so
 * processFrame, Init and Clear must not run after it.
 */
package appshare;

import CommonTypes.ImageOperations;
import CommonTypes.LEDataInputStream;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.syviria.app.MainActivity;

import java.io.IOException;

public class AppShareView extends ImageView implements View.OnTouchListener{
       
    private Context context;
    private GestureDetector detector;
    
    public TAppShareStruct ass = null;
    /**
     * Holds the palette index of every surface pixel, allocated only for 8-bit formats so XOR
     * frames can combine with the previous index; otherwise it stays null.
     */
    public int[] colorIndices = null;
    //which control can do
    public int ControlStatus = 0;
    
    //paint surface
    public Bitmap assPaintSurface;
    
    //variables
    int ofsx = 0; int ofsy = 0;
    float dstw = 0.0f, dsth = 0.0f, bounding = 0.0f;
    Rect src = new Rect();
    Rect dst = new Rect();
    private float Xo; private float Yo; 
    float distanceX = 0.0f; float distanceY = 0.0f;
    /**
     * The net drag offset used when the image is not scaled. It survives between gestures, so each
     * drag continues from where the last one ended.
     */
    float TotalOfsX = 0.0f; float TotalOfsY = 0.0f;
    
    private boolean imageScaled = true;
    
    public int assLastKeyFrameId = 0;
    public int assPrevFrameId = 0;
    /**
     * Read by onDraw and written by processFrame only through synchronized accessors, so the two
     * stay consistent if they run on different threads.
     */
    private boolean paintEffective = false;
    
    private TAppShareFrame frame = null;
    private Paint paint;

    private final Bitmap.Config imgType;
    private boolean scaletoFit = true;
    
    /**
     * The context is cast to MainActivity, so it must be one. The detector is created via
     * runOnUiThread; until that runs, onTouch sees null and returns true.
     */
    public AppShareView(final Context context, TAppShareStruct assin){
        super(context);
        this.context = context;
        
        ((MainActivity) context).runOnUiThread(new Runnable() {
            public void run() {                
                detector = new GestureDetector(context, new GestureListener());
            }
        });
        
        //enable touch with gesture to enable scrolling
        this.setOnTouchListener(this);        
        
        ass = assin;        
        imgType = ImageOperations.ImageTypeFromPixelFormat(assin.PixelFormat);        
        assPaintSurface = Bitmap.createBitmap(ass.TargetWidth, ass.TargetHeight, imgType);
        
        if(ass.PixelFormat == ImageOperations.pf8bit)
        	colorIndices = new int[ass.TargetWidth*ass.TargetHeight];
        
        frame = new TAppShareFrame(ass);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
    }
    
    synchronized public boolean isPaintEffective() {
        return paintEffective;
    }

    synchronized public void setPaintEffective(boolean paintEffective) {
        this.paintEffective = paintEffective;
    }    
    
    
    @Override
    protected void onDraw(Canvas canvas) {      
        int sx, sy;
        if(!isPaintEffective()) 
           return;
        
        if(!imageScaled)
        	canvas.drawBitmap(assPaintSurface, (int)(TotalOfsX), (int)(TotalOfsY), paint);
        else {
        	//scale to fit on the screen
        	dstw = getWidth();
        	dsth = getHeight();
        	
            // Keeps the aspect ratio by shrinking the side with spare room. For an 800x600 surface
            // in a 1080x1920 view, 1080/800=1.35 is below 1920/600=3.2, so dsth becomes
            // 600*1.35=810. sy is then (1920-810)/2=555, giving dst from 0,555 to 1080,1365.
            if(dstw/assPaintSurface.getWidth()>=dsth/assPaintSurface.getHeight()) {
                dstw = assPaintSurface.getWidth()*(dsth/assPaintSurface.getHeight());
            }
            else {
                dsth = assPaintSurface.getHeight()*(dstw/assPaintSurface.getWidth());
            }
        	    
            
            sx = 0; sy = 0;
            if(dstw<getWidth())
	            sx = (int)((getWidth()-dstw)/2);

	        if(dsth<getHeight())
	            sy = (int)((getHeight()-dsth)/2);
            
            src.top = 0;
            src.left = 0;
            src.right = assPaintSurface.getWidth();
            src.bottom = assPaintSurface.getHeight();                        
            dst.top = 0+sy;
            dst.left = 0+sx;
            dst.right = (int)dstw+sx;
            dst.bottom = (int)dsth+sy;
            canvas.drawBitmap(assPaintSurface, src, dst, paint);
        }            
        
    }    

    // this is called when a frame is received
    public void processFrame(LEDataInputStream stream, boolean paintFlag) throws IOException{
    	
        // The flag is stored first, so even a header-only frame turns drawing on or off.
        setPaintEffective(paintFlag);
        
        frame.readFromStream(stream);
        // A size of zero or less means there is no data to read or apply. Otherwise the data is
        // read even when the frame is skipped below, which keeps the stream positioned at the next
        // header.
        if(frame.FrameSize > 0) {
            //read the new frame data
            frame.readFrameData(stream);
            if(frame.KeyFrame)
            	assLastKeyFrameId = frame.FrameNo;
            
     
            // A frame is applied only if it follows the last applied one or is a key frame. If the
            // last applied frame is 5 and frame 7 arrives, assPrevFrameId stays 5, so every later
            // frame is dropped until a key frame.
            if((frame.FrameNo == assPrevFrameId+1) | frame.KeyFrame) {
                //decompress frame
                frame.decompressFrame(ass, assPaintSurface, colorIndices);
                assPrevFrameId = frame.FrameNo;
                
                if(paintFlag)                                    
                    postInvalidate();
            }
        }
    }
    
    // clear info
    public void _clear() {
    	ass = null;
    	assPaintSurface = null;
    	frame.clear();
    	frame = null;   	
    }     
    
    // initialize application sharing window
    public void Init() {        
        assPaintSurface.eraseColor(0xFF4C4C4C);      
        Toast msg = Toast.makeText(context,
        		"Double tap screen to scale.", Toast.LENGTH_SHORT);
            msg.setGravity(Gravity.TOP|Gravity.RIGHT, 30, 30);
            msg.show();
    }
    
    // clear application sharing 
    public void Clear() {
        assPaintSurface.eraseColor(0xFF4C4C4C);
    }	
	
  
    // control
    @Override
	public boolean onTouch(View v, MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            Xo = event.getX();
            Yo = event.getY();
            distanceX = 0;
            distanceY = 0;
        }
        // Each move first undoes the delta added by the previous move, then adds the full distance
        // from the down point. For a touch down at x=100 with moves to 110 and then 130, TotalOfsX
        // gains 10, then loses 10 and gains 30, for a net change of 30.
        if(event.getAction() == MotionEvent.ACTION_MOVE) {
            TotalOfsX-=distanceX;
            TotalOfsY-=distanceY;

            //on move drag image
            float sx = event.getX()-Xo;
            float sy = event.getY()-Yo;

            TotalOfsX+=sx;
            TotalOfsY+=sy;

            distanceX = sx;
            distanceY = sy;

            postInvalidate();
        }
                
        // Events go on to the detector so that double taps reach GestureListener.
        if(detector != null)
            return detector.onTouchEvent(event);
        else
            return true;
	}
    
    
    public class GestureListener extends GestureDetector.SimpleOnGestureListener{


        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Switches between scaled-to-fit drawing and full-size drawing at the drag offset.
            imageScaled = !imageScaled;
            postInvalidate();
            return true;
        }        
        
        @Override
        public boolean onDown(MotionEvent e) {
            //don't return false here or else none of the other
            //gestures will work            
            return true;
        }               
    }    
}
