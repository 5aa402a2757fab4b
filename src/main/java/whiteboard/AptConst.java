/*
 * Shared integer codes for board events, paint-object shapes, tool modes, drag handles and image
 * formats, plus static helpers that the drawing and file code call. The drawing helpers put
 * polylines, a snapped grid and multi-line text on a Canvas, and the point helpers offset and
 * scale coordinate lists. The stream helpers read and write length-prefixed strings, font records
 * and compressed images on little-endian streams. Each save method and its load partner must keep
 * the same field order, because the reader relies on position alone.
 */
package whiteboard;

import CommonTypes.ImageOperations;
import CommonTypes.LEDataInputStream;
import CommonTypes.LEDataOutputStream;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.ArrayList;

public class AptConst {
    /**
     * Event codes numbered 1 to 8, none at 0.
     */
    public static final int Event_ObjectSelected = 1;
    public  static final int Event_ObjectPainted = 2;
    public  static final int Event_ObjectDeleted = 3;
    public  static final int Event_Pointer = 4;
    public static final int Event_CanvasModeChange = 5;
    public static final int Event_CanvasCleared = 6;
    public static final int Event_ObjectReordered = 7;
    public static final int Event_MarkupStatusChanged = 8;

    public static final int pointerHide = 0;
    public static final int pointerShow = 1;


    /**
     * Shape codes run from 0 to 21 with no gaps, and ptNone sits at 12 in the middle of the range
     * rather than at an end.
     */
    public static final int ptLine = 0;
  public static final int  ptRect = 1;
  public static final int  ptCirc = 2;
  public static final int  ptText = 3;
  public static final int  ptRoudRect = 4;
  public static final int  ptImg = 5;
  public static final int  ptBorder = 6;
  public static final int  ptFreeHand = 7;
  public static final int  ptHighLighter = 8;
  public static final int  ptPointer = 9;
  public static final int  ptFillRect = 10;
  public static final int  ptFillCirc = 11;
  public static final int  ptNone = 12;
  public static final int  ptCoordinateSystem = 13;
  public static final int  ptTriangle = 14;
  public static final int  ptPentagone = 15;
  public static final int  ptHexagone = 16;
  public static final int  ptRhombus = 17;
  public static final int  ptParallelogram = 18;
  public static final int ptTrapezium = 19;
  public static final int  ptCylinder = 20;
  public static final int  ptCone = 21;



  public static final int tmBrowse = 0;
  public static final int tmPaint = 1;
  public static final int tmPointer = 2;
  public static final int tmMultipleEraser = 3;

  /**
   * Drag-handle codes: mmSize_NW reuses the value 2 of mmSize, so a comparison against either
   * value matches both.
   */
  public static final int mmNone = 0;
  public static final int mmPosit = 1;
  public static final int mmSize = 2;
  public static final  int mmSize_N = 3;
  public static final  int mmSize_NE = 4;
  public static final  int mmSize_NW = 2;

  public static final  int mmSize_SE = 6;
  public static final  int mmSize_SW = 8;

  public static final int mmSize_E = 5;
  public static final  int mmSize_S = 7;
  public static final  int mmSize_W = 9;

  /**
   * Only imgTypePNG changes how LEsaveImage compresses; any other code produces JPEG bytes.
   */
  public static final  int  imgTypeBMP = 0;
  public static final  int imgTypeJPG = 1;
  public static final  int imgTypePNG = 2;




    public static final  double cnGridStepSize = 25;

    public static final  int cnBorderDist = 4;
    public static final  int cnBorderColor=Color.RED;
    public static final  int cnColorTransparency = 100;
    public static final  int cnBoxSize = 6;
    public static final  int cnRoundRect = 15;

  public static final int cPointerCorrection = 12;
    /**
     * Not final, so these status codes can be reassigned at run time.
     */
    public static int ss_AudioConnectionDisrupted = 1;
   public static int  ss_DataConnectionDisrupted=2;


    /**
     * Draws the segment from a[i-1] to a[i] for each i from 1 while i < a.length.
     */
    public static void drawPolyLine(Canvas c, Point[] a, Paint p)
    {

        for (int i = 1 ; i < a.length ; i++) {
            Point from = a[i - 1];
            Point to = a[i];
            c.drawLine(from.x, from.y, to.x, to.y, p);
        }
    }
    /**
     * Same as the array overload: a list with fewer than two points draws nothing.
     */
    public static void drawPolyLine(Canvas c, ArrayList<Point> a, Paint p)
    {

        for ( int i = 1 ; i < a.size() ; i++ )
        {
            Point from = a.get(i-1);
            Point to = a.get(i);
            c.drawLine( from.x , from.y, to.x,to.y,p);
        }
    }

    // offsets each point by (dx, dy) and then scales it
    public static ArrayList<Point> polygonFromPointArray (Point[] a , double scaleX, double scaleY, int dx , int dy)
    {
        ArrayList<Point> poly = new ArrayList<Point>();

        for (int i = 0; i < a.length; i++) {
            // Example: point (10,20) with dx 5, dy -10, scaleX 2, scaleY 0.5 gives ((10+5)*2,
            // (20-10)*0.5) = (30, 5); the int cast truncates toward zero.
            poly.add(new Point((int) ((a[i].x  + dx) *  scaleX), (int) ((a[i].y + dy) *scaleY)));
        }
        return poly;
    }

    public static ArrayList<Point> scalePolygon (ArrayList<Point> a , double scaleX, double scaleY)
    {
        ArrayList<Point> poly = new ArrayList<Point>();

        for (int i = 0; i < a.size(); i++) {
            // No offset here; truncation toward zero maps 1.5 to 1 and -1.5 to -1.
            poly.add(new Point((int) ((a.get(i).x) *  scaleX), (int) ((a.get(i).y) *scaleY)));
        }
        return poly;
    }

    /**
     * Reflection lets this work for primitive and object arrays alike; the caller casts the
     * returned Object back to the array type.
     */
    public static Object resizeArray (Object oldArray, int newSize) {
        int oldSize = Array.getLength(oldArray);
        Class elementType = oldArray.getClass().getComponentType();
        Object newArray = Array.newInstance(
                elementType,newSize);
        // Example: shrinking 5 to 3 keeps the first 3 elements, while growing 5 to 8 keeps all 5
        // and leaves the last 3 at the element type's default.
        int preserveLength = Math.min(oldSize,newSize);
        if (preserveLength > 0)
            System.arraycopy (oldArray,0,newArray,0,preserveLength);
        return newArray;
    }

    public static double RoundUp(double n,int places)
    {
         double pow = (int) Math.pow(10, places);
        // Rounds half up: n 1.236 with places 2 gives floor(123.6+0.5)/100 = 1.24, and -1.5 with
        // places 0 gives -1.
        return (Math.floor(n*pow+0.5))/pow;
    }

    public static Bitmap EmptyBI(int x, int y)
    {
        // ARGB_8888 uses 4 bytes per pixel, so a 100 by 100 bitmap needs about 40,000 bytes.
        return Bitmap.createBitmap(x, y, Bitmap.Config.ARGB_8888);
    }

    static  SyviriaFontColor LELoadFontColor(LEDataInputStream stream) throws IOException
    {

        // Reads the same ten fields in the order saveFont writes them, but keeps only name, size,
        // color, bold and italic.
        String Name = AptConst.LEreadString(stream);
        int Size = stream.readInt();
        int CharSet = stream.readInt();
        int Color = stream.readColor();
        int Pitch = stream.readInt();
        int ColorMapArraySize = stream.readInt();
        Boolean bold = stream.readBoolean();
        Boolean italic = stream.readBoolean();
        Boolean b1 = stream.readBoolean();
        Boolean b2 = stream.readBoolean();

        return new SyviriaFontColor(Name,Size,Color,bold,italic);
    }

    public static void saveFont(LEDataOutputStream stream, SyviriaFontColor fontColor) throws IOException
    {
        LEsaveString(stream,fontColor.FontName);
        stream.writeInt(fontColor.FontSize);

        // Example: FontSize 12 gives ln -12 and fsize -12*96/72 = -16, which goes into the fifth
        // field.
        int ln = fontColor.FontSize * -1;
        int fsize = ln * 96 / 72;

        stream.writeInt(0);
        stream.writeColor(fontColor.FontColor);
        stream.writeInt(fsize);
        stream.writeInt(0);
        stream.writeBoolean(fontColor.isBold);
        stream.writeBoolean(fontColor.isItalic);
        stream.writeBoolean(false);
        stream.writeBoolean(false);
    }


    /**
     * Length prefix counts UTF-8 bytes, not characters, so "é" writes length 2; an empty string
     * writes only the int 0.
     */
    public static void LEsaveString( LEDataOutputStream stream, String s) throws IOException {

        byte[] txtBuffer = s.getBytes("UTF-8");
        int dataLen  = txtBuffer.length;

        //*** Buffer neu organisieren: LELength voran stellen

        stream.writeInt(dataLen);
        if (dataLen > 0)
            stream.write(txtBuffer);
    }


    public static String LEreadString( LEDataInputStream stream) throws IOException {
        int dataLen = stream.readInt();
        String str = "";
        // A zero or negative length returns "" without reading further, so readBytes' negative
        // check is never reached from here.
        if ( dataLen > 0 )
        {
            byte[] txtRaw = readBytes(stream, dataLen);

            str =  new String( txtRaw, "UTF-8");
        }
        return str;
    }

    // reads dataLen bytes in chunks, so the buffer only grows with data actually present in the stream
    private static byte[] readBytes(LEDataInputStream stream, int dataLen) throws IOException {
        if (dataLen < 0)
            throw new IOException("Invalid data length: " + dataLen);
        int chunkSize = Math.min(dataLen, 8192);
        ByteArrayOutputStream bs = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        int remaining = dataLen;
        // Example: dataLen 20000 reads chunks of 8192, 8192 and 3616 bytes.
        while (remaining > 0) {
            int n = Math.min(remaining, chunk.length);
            stream.readFully(chunk, 0, n);
            bs.write(chunk, 0, n);
            remaining -= n;
        }
        return bs.toByteArray();
    }


    static void LEsaveImage(LEDataOutputStream stream, Bitmap bmp, int bType) throws IOException {

        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        // PNG is lossless and ignores the quality of 90, which only affects JPEG.
        if(bType == imgTypePNG){
            bmp.compress(Bitmap.CompressFormat.PNG, 90, bs);

        }
        else{

            bmp.compress(Bitmap.CompressFormat.JPEG, 90, bs);
        }

        // Layout is type int, byte-length int, then the compressed bytes, and LEloadImage reads
        // them back in that order.
        stream.writeInt(bType);
        stream.writeInt(bs.size());
        stream.write(bs.toByteArray());
        bs.close();
    }



    static Bitmap LEloadImage(LEDataInputStream stream, int maxX, int maxY) throws IOException {

        // The type tag is consumed to keep the stream aligned, but decoding works from the bytes
        // alone.
        int type = stream.readInt();

        int dataLen = stream.readInt();

        // A negative stored length makes readBytes throw IOException here.
        byte[] txtRaw = readBytes(stream, dataLen);

        return ImageOperations.decodeSampledBitmapFromByteArray(txtRaw, maxX,  maxY);
    }


    public static void drawCoordSystem(Canvas canvas, int x1, int y1, int x2, int y2, int iGridstep)
    {

        Paint paintGridPen = new Paint();
        Paint paintPen = new Paint();

        paintPen.setColor(AptConst.cnBorderColor);

        int screenLeft;
        int screenRight;
        int screenTop;
        int screenBottom;
        // Swapping ensures left <= right and top <= bottom, so any two opposite corners give the
        // same box.
        if (x1 > x2)
        {
            screenLeft = x2;
            screenRight = x1;

        }
        else
        {
            screenLeft = x1;
            screenRight = x2;
        }

        if (y1 > y2)
        {
            screenTop = y2;
            screenBottom = y1;

        }
        else
        {
            screenTop = y1;
            screenBottom = y2;
        }

        // snap the right and bottom edges to whole grid steps
        screenRight = screenLeft + (screenRight - screenLeft) / iGridstep * iGridstep;
        // Example: left 10, right 112, step 25 gives 102/25 = 4 whole steps, so right becomes 110;
        // iGridstep must be positive, and zero throws ArithmeticException.
        screenBottom = screenTop + (screenBottom - screenTop) / iGridstep * iGridstep;

        canvas.drawLine(screenLeft,screenTop,screenRight,screenTop,paintPen);
        canvas.drawLine(screenLeft,screenBottom,screenRight,screenBottom,paintPen);
        // Horizontal edges are drawn in cnBorderColor, vertical edges in blue.
        paintPen.setColor(Color.BLUE);
        canvas.drawLine(screenLeft,screenTop,screenLeft,screenBottom,paintPen);
         canvas.drawLine(screenRight,screenTop,screenRight,screenBottom,paintPen);

        paintGridPen.setColor(Color.rgb(232, 232, 232));

        // Inner grid lines stop before the far edge, so with left 10 and right 110 they fall at
        // 35, 60 and 85.
        for (int xg = screenLeft + iGridstep; xg < screenRight; xg += iGridstep)
        {
            canvas.drawLine(xg,screenTop,xg,screenBottom,paintGridPen);
        }
        for (int yg = screenTop + iGridstep; yg < screenBottom; yg += iGridstep)
        {
            canvas.drawLine(screenLeft,yg,screenRight,yg,paintGridPen);
        }
    }




    public static  void paintMultiLineLines(Canvas c, String text, int width, Paint textPaint, int left,int top)
    {
        // Splits only on "\r\n", so a lone "\n" stays inside its line; Java's split also drops
        // trailing empty lines.
        String[] lines = text.split("\r\n");

        int index;
        for (index = 0; index < lines.length; ++index) {

            // Example: top 0 and text size 20 give baselines 20, 40 and 60, so the first line
            // sits below top as single-line text does.
            int lineY = top + (index + 1) * (int) textPaint.getTextSize();
            if(lines[index].isEmpty())
                lines[index] = " ";


            c.drawText(lines[index], left, lineY , textPaint);
        }

    }
}
