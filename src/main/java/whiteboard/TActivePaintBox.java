/*
 * Android view that keeps a list of paint objects for one whiteboard slide. It draws them over a
 * background colour and an optional background image, and lets touch input select, move, erase or
 * draw them. onTouch hands each touch to mouseDown, mouseMove and mouseUp, which act by the
 * current canvas mode. These handlers share scaledRect, scaleX and scaleY, set by the last
 * drawBuffer, to turn screen pixels into board coordinates. Boards are written by saveToStream and
 * read back by loadFromStream in one field order, with single objects applied through
 * processObjectFromStream and keyed by user id plus local id. Changes reach registered
 * PaintBoxEventListener instances through the _fire methods, and a GestureDetector turns double
 * taps and horizontal flings into scale changes and swipe events.
 */
package whiteboard;

import CommonTypes.ByteFx;
import CommonTypes.SyviriaDialogs;
import CommonTypes.ImageOperations;
import CommonTypes.LEDataInputStream;
import CommonTypes.LEDataOutputStream;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.InputType;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.syviria.app.MainActivity;
import com.syviria.app.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Every change asks for its repaint through postInvalidate, which Android allows from any thread,
 * not only the UI thread.
 */
public class TActivePaintBox extends View implements View.OnTouchListener {
    // mouse events
    private float Xo, Yo;
    float distanceX, distanceY, TotalOffsX, TotalOffsY; // variables of screen translation movements
    // Paint Events
    private ArrayList<PaintBoxEventListener> _listeners = new ArrayList<PaintBoxEventListener>();
    /**
     * Snapshot of the whole board taken when a paint gesture starts. While the finger moves,
     * onDraw copies it and draws only the new shape on top, and mouseUp drops it again.
     */
    private Canvas canvasBuffer = null;
    private Bitmap bitmapBuffer = null;
    private int PresentationId = 0;
    private int SlideNo = 0;
    private boolean BoardLoaded = false;
    /**
     * Byte count of everything the last loadFromStream consumed, totalled step by step as it
     * reads; see getHeaderSize.
     */
    private int HeaderSize = 0;
    /**
     * True between ACTION_DOWN and ACTION_UP; processObjectFromStream holds back its repaint while
     * it is set.
     */
    private boolean FMouseDown = false;
    /**
     * Index of the pointer bitmap now held in imgPointer, or -1 until one has loaded.
     */
    private int CurrentPointerIndex = -1;
    public int FPointerIndex = 2;
    public String BoardId;
    public String Title;
    /**
     * Starts true. Until setReadOnly(false) is called, touches cannot select, move, erase or add
     * shapes, though panning still works.
     */
    private boolean readOnly = true;
    private int ImageType = 0; // low byte: ImageTypeIndex, next byte: RotationIndex
    private int scaleType = 0; // 0-original size, 1-aspect fit, 2-fit to width

    /**
     * Written first in the stream and used in the file name chosen by storeToDisk.
     */
    public int Index = 0;

    public int getImageType() {
        return ImageType;
    }

    public int getImageTypeIndex() {
        return ByteFx.LOWBYTE(ByteFx.LOWWORD(ImageType));
    }

    public int getRotationIndex() {
        return ByteFx.HIBYTE(ByteFx.LOWWORD(ImageType));
    }

    /**
     * Turns the background from its current rotation back to none, then to the rotation in the
     * second byte of NewRotation. Each turn therefore starts from the unrotated image instead of
     * adding to the last one.
     */
    public void setRotation(int NewRotation) {
        // Compares the whole type word, so a change in the image-type byte alone also gets through
        // this check.
        if (NewRotation == ImageType) {
            return;
        }
        if (BackgroundImage != null) {
            System.out.println(BackgroundImage.getWidth());
            // The negated angle of the current rotation index undoes the present turn.
            double ang = -1.0f * ImageOperations.AngleFromIdx(getRotationIndex());
            BackgroundImage = ImageOperations.RotateImage2(BackgroundImage, (int) ang);
            ang = ImageOperations.AngleFromIdx(ByteFx.HIBYTE(ByteFx.LOWWORD(NewRotation)));
            BackgroundImage = ImageOperations.RotateImage2(BackgroundImage, (int) ang);
            // The board size follows the turned bitmap, so drawBuffer scales the new shape.
            setOriginalW(BackgroundImage.getWidth());
            setOriginalH(BackgroundImage.getHeight());
            setImageType(NewRotation);
            this.postInvalidate();
        }
    }

    public void setImageType(int type) {
        ImageType = type;
    }

    /**
     * One of the AptConst tm modes. setCanvasMode changes it, and mouseDown, mouseMove, mouseUp
     * and onDraw branch on it.
     */
    private int CanvasMode = 0;
    /**
     * Shape being built by the current paint gesture, or the image last placed by PlaceImage;
     * mouseUp adds a drawn shape to shapes.
     */
    private TPaintObject newPaintObject = null;
    private Paint paint = new Paint();
    /**
     * Held at its decoded and rotated size; drawBuffer stretches it into scaledRect.
     */
    public Bitmap BackgroundImage = null;
    /**
     * Bitmap of the shown pointer; while it is null, drawBuffer draws no pointer.
     */
    private Bitmap imgPointer = null;

    /**
     * Moves the shape with this local id and user id to one end of the list. A non-negative
     * newindex puts it first, where drawBuffer paints it underneath everything and
     * getObjectByPoint reaches it last. A negative newindex puts it last, on top.
     */
    public void ReorderItem(int ItemID, int newindex, int userID, boolean refresh) {
        try {
            TPaintObject paintObject = ObjectByLocalIDUserID(ItemID, userID);
            if (paintObject != null) {
                System.out.println("Item:" + newindex);
                if (newindex >= 0) {
                    shapes.remove(paintObject);
                    shapes.add(0, paintObject);
                } else {
                    shapes.remove(paintObject);
                    shapes.add(shapes.size(), paintObject);
                }
                if (refresh) {
                    this.postInvalidate();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Removes the shape with this user id and local id, and clears the selection if it was that
     * shape. Nothing happens when no shape matches.
     */
    public void deleteObjectByUserIdLocalIndex(int UserId, int LocalId, boolean refresh) {
        TPaintObject pob = ObjectByLocalIDUserID(LocalId, UserId);
        if (pob != null) {
            boolean rem = shapes.remove(pob);
            if (rem) {
                if (SelectedObject == pob) {
                    SelectedObject = null;
                }
                this.postInvalidate();
            }
        }
    }

    /**
     * Applies one object record from the stream. An existing shape with the same user id and local
     * id is overwritten in place; otherwise a new one is created and appended. Repeated records
     * for one id therefore update the shape instead of adding a copy.
     */
    public void processObjectFromStream(int UserID, int LocalIndex, LEDataInputStream dis, boolean refresh) throws IOException {
        boolean addshape = false;
        TPaintObject paintObject = null;
        paintObject = ObjectByLocalIDUserID(LocalIndex, UserID);
        if (paintObject == null) {
            paintObject = new TPaintObject(this, UserID, LocalIndex);
            addshape = true;
            // Keeps FCurrentLocalId past every received id whatever its user. After LocalIndex 5
            // it is 6, so newObjectId hands out 7 next.
            if (FCurrentLocalId <= LocalIndex) {
                FCurrentLocalId = LocalIndex + 1;
            }
        }
        // The object reads its fields before it is appended, so a read failure keeps a new object
        // out of shapes.
        paintObject.LoadFromStream(dis, false);
        if (addshape) {
            shapes.add(paintObject);
        }
        // No repaint while a finger is down.
        if (!FMouseDown) {
            if (refresh) {
                this.postInvalidate();
            }
        }
        { // mouse cursor
            // Any incoming object hides the pointer image until showPointer loads it again.
            imgPointer = null;
        }
    }

    public void setBoardLoaded(boolean state) {
        BoardLoaded = state;
    }

    public boolean getBoardLoaded() {
        return BoardLoaded;
    }

    public void setSlideNo(int value) {
        SlideNo = value;
    }

    public int getSlideNo() {
        return SlideNo;
    }

    public int getPresentationId() {
        return PresentationId;
    }

    public void setPresentationId(int aPresentationId) {
        PresentationId = aPresentationId;
    }

    /**
     * Builds an empty white board of the given original size. c must be a MainActivity, because
     * setListener casts it.
     */
    public TActivePaintBox(Context c, int AIndex, String ABoardId, int aPresentationId, int aUserId, int aOriginalW, int aOriginalH, String aTitle,
            boolean bHasBgImage, int aScaleType, Rect wbrect) {
        super(c);
        mainActivity = c;
        scaleType = aScaleType;
        // Copied, so later changes to the caller's rect do not reach this view.
        WBRect = new Rect(wbrect);
        Index = AIndex;
        OriginalH = aOriginalH;
        OriginalW = aOriginalW;
        UserId = aUserId;
        PresentationId = aPresentationId;
        BoardId = ABoardId;
        // The view is laid out at the board's original pixel size.
        setLayoutParams(new ViewGroup.LayoutParams(OriginalW, OriginalH));
        FBackgroundColor = 0xFFFFFFFF;
        FHasBgImage = bHasBgImage;
        Title = aTitle;
        setListener(c);
        setFocusable(true);
    }

    /**
     * Builds a board from a saved stream. bOriginalRatio is passed to loadFromStream as
     * WithHeaders, so it decides whether per-object headers are read.
     */
    public TActivePaintBox(Context c, LEDataInputStream dataInputStream, boolean bOriginalRatio, int aScaleType, Rect wbrect) throws IOException {
        super(c);
        mainActivity = c;
        scaleType = aScaleType;
        // Must be set before loadFromStream, which decodes the background image sampled to this
        // rect's width and height.
        WBRect = new Rect(wbrect);
        loadFromStream(dataInputStream, false, bOriginalRatio);
        setFocusable(true);
        setListener(c);
    }

    public void ClearMarkup(boolean aInitialClear) {
        eraseAll();
    }

    /**
     * Stretches the whole bitmap into scaledRect, so it must run inside drawBuffer after that rect
     * is set.
     */
    private void PaintBackgroundImage(Canvas canvas) {
        if (BackgroundImage != null) {
            Paint paint = new Paint();
            canvas.drawBitmap(BackgroundImage, null, scaledRect, paint);
        }
    }

    /**
     * After this a loaded board is saved as having no background image, since saveToStream writes
     * the image flag only when a bitmap is present.
     */
    public void clearImages() {
        BackgroundImage = null;
        imgPointer = null;
    }

    public float getScaleX() {
        return scaleX;
    }

    public float getScaleY() {
        return scaleY;
    }

    /**
     * Writes the board to wb-<Index>.wbf inside AFileDir, replacing any earlier file. Write errors
     * are logged, not thrown.
     */
    public void storeToDisk(String AFileDir) {
        File filename = new File(AFileDir, "wb-" + this.Index + ".wbf");
        System.out.println("Store to: " + filename.getAbsolutePath());
        if (filename.exists()) {
            filename.delete();
        }
        try (FileOutputStream fos = new FileOutputStream(filename)) {
            LEDataOutputStream dataOutputStream = new LEDataOutputStream(fos);
            saveToStream(dataOutputStream);
            dataOutputStream.close();
            fos.close();
        } catch (IOException ex) {
            Logger.getLogger(TActivePaintBox.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Field order here must match loadFromStream and getBgImageFromFile exactly. Shapes go last,
     * in list order, so their stacking order survives a reload.
     */
    public void saveToStream(LEDataOutputStream dataOutputStream) throws IOException {
        dataOutputStream.writeInt(Index);
        dataOutputStream.writeInt(this.getPresentationId());
        dataOutputStream.writeInt(this.getSlideNo());
        // Written inverted: true in the stream means the board was not yet loaded, and
        // loadFromStream negates it back.
        dataOutputStream.writeBoolean(!this.getBoardLoaded());
        dataOutputStream.writeStringIntSize(BoardId);
        dataOutputStream.writeStringIntSize(Title);

        dataOutputStream.writeInt(UserId);
        dataOutputStream.writeInt(OriginalW);
        dataOutputStream.writeInt(OriginalH);
        dataOutputStream.writeColor(FBackgroundColor);
        dataOutputStream.writeBoolean(FMarkupVisible);
        // A loaded board without an image is stored as having none, since the loaders read the
        // type and length words whenever a loaded board has the flag.
        dataOutputStream.writeBoolean(FHasBgImage && (BackgroundImage != null || !this.getBoardLoaded()));
        // The image block follows only when the flag above was written as true.
        if ((FHasBgImage) && (this.getBoardLoaded())) {
            if (BackgroundImage != null) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // PNG is lossless, so the quality argument of 90 does not reduce the image.
                BackgroundImage.compress(Bitmap.CompressFormat.PNG, 90, bos);
                byte[] bArray = bos.toByteArray();
                // BackgroundImage is stored already turned. This type word carries image type
                // index 2 and rotation index 0 in its second byte.
                dataOutputStream.writeInt(2);
                dataOutputStream.writeInt(bArray.length);
                dataOutputStream.write(bArray);
                bos.close();
            }
        }
        try {
            dataOutputStream.writeInt(shapes.size());
            for (int ii = 0; ii < shapes.size(); ii++) {
                TPaintObject pobj = shapes.get(ii);
                pobj.SaveToStream(dataOutputStream, true, AptConst.imgTypePNG);
            }
        } catch (IOException ex) {
            Logger.getLogger(TActivePaintBox.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Reads a board written by saveToStream and totals every consumed byte in HeaderSize. Example:
     * BoardId "ab", Title "xyz", no image and no shapes gives 12 + 1 + 6 + 7 + 16 + 2 + 4 = 48.
     * Objects are read only when the board is marked loaded; otherwise only the count is read.
     */
    public void loadFromStream(LEDataInputStream dataInputStream, boolean LoadExtras, boolean WithHeaders) throws IOException {
        // Reset so the total covers this load alone.
        HeaderSize = 0;
        Index = dataInputStream.readInt();
        setPresentationId(dataInputStream.readInt());
        setSlideNo(dataInputStream.readInt());
        HeaderSize += 12;
        setBoardLoaded(!dataInputStream.readBoolean());
        HeaderSize += 1;
        BoardId = dataInputStream.readStringIntSize();
        // Adds the 4-byte length prefix plus the string's length.
        HeaderSize += 4 + BoardId.length();
        Title = dataInputStream.readStringIntSize();
        HeaderSize += 4 + Title.length();

        UserId = dataInputStream.readInt();
        OriginalW = dataInputStream.readInt();
        OriginalH = dataInputStream.readInt();
        FBackgroundColor = dataInputStream.readColor();
        // Three ints and the colour, counted together as 16 bytes.
        HeaderSize += 16;

        // false: no repaint yet, but markup listeners are still told.
        setMarkupVisible(dataInputStream.readBoolean(), false);
        FHasBgImage = dataInputStream.readBoolean();
        HeaderSize += 2;
        // The image block is read only for a loaded board with the flag, the same rule
        // saveToStream writes by.
        if (BoardLoaded && FHasBgImage) {
            int dataType = dataInputStream.readInt();
            int ItemDataCount = dataInputStream.readInt();
            HeaderSize += 8;
            byte[] bitmapdata = readByteBlock(dataInputStream, ItemDataCount);
            // The bitmap is decoded sampled toward WBRect's size, so the board size taken from it
            // below can differ from the one just read.
            Bitmap bmp = ImageOperations.decodeSampledBitmapFromByteArray(bitmapdata, WBRect.width(), WBRect.height());
            // The stored type word becomes ImageType, and its second byte picks the rotation
            // applied next.
            setImageType(dataType);

            bmp = ImageOperations.RotateImage2(bmp, (int) ImageOperations.AngleFromIdx(ByteFx.HIBYTE(ByteFx.LOWWORD(ImageType))));
            BackgroundImage = bmp;
            HeaderSize += ItemDataCount;
            OriginalW = BackgroundImage.getWidth();
            OriginalH = BackgroundImage.getHeight();

        }
        int cnt = dataInputStream.readInt();
        HeaderSize += 4;
        if (BoardLoaded) {
            for (int i = 0; i < cnt; i++) {
                try {
                    boolean processobject = true;
                    TPaintObjectHeader tpoh = null;
                    // With headers, each record names its owner and local id and gives its size. A
                    // record of size 0 carries no object and is skipped.
                    if (WithHeaders) {
                        tpoh = new TPaintObjectHeader();
                        tpoh.LoadFromStream(dataInputStream);
                        HeaderSize += tpoh.getSize();
                        processobject = tpoh.ObjectSize > 0;
                        HeaderSize += tpoh.ObjectSize;
                        if (processobject) {
                            processObjectFromStream(tpoh.UserId, tpoh.LocalIndex, dataInputStream, false);
                        }
                    } else {
                        // Without headers, every object is keyed as user 0, local id 0.
                        processObjectFromStream(0, 0, dataInputStream, false);
                    }
                } catch (IOException ex) {
                    Logger.getLogger(TActivePaintBox.class.getName()).log(Level.SEVERE, null, ex);
                    return;
                }
            }
        }
    }

    /**
     * Pre-increments, so the first id on a fresh board is 1, and each id handed out is above every
     * local id received so far.
     */
    public int newObjectId() {
        FCurrentLocalId++;
        return FCurrentLocalId;
    }

    /**
     * Paint order: index 0 is drawn first and the last shape ends up on top. Hit tests walk the
     * list from the end.
     */
    ArrayList<TPaintObject> shapes = new ArrayList<TPaintObject>();
    private boolean FMarkupVisible = true; // true-always see markups
    public int FMouseMode = 0; // 0-none, 1-moving the object
    // used to set up the object id when adding a new paintObject to the collection
    private int FCurrentLocalId = 0;
    /**
     * Screen pixels per board unit on each axis, set by the last drawBuffer. Touch handlers divide
     * by them to reach board coordinates.
     */
    private float scaleX = 1f;
    private float scaleY = 1f;
    private int OriginalH;
    private int OriginalW;
    private int FBackgroundColor;
    private boolean FHasBgImage;
    private int UserId;
    private Context mainActivity;
    /**
     * Screen rectangle the board occupies, set by drawBuffer; null until the first draw.
     */
    private Rect scaledRect;
    /**
     * Last touch point in screen pixels relative to scaledRect; an object being moved is shifted
     * step by step from it.
     */
    private Point FLastPoint;

    public int getOriginalH() {
        return OriginalH;
    }

    public int getOriginalW() {
        return OriginalW;
    }

    public void setOriginalW(int value) {
        OriginalW = value;
    }

    public void setOriginalH(int value) {
        OriginalH = value;
    }

    // position of the shown pointer
    private int PointerX;
    /**
     * In board coordinates; drawBuffer scales them along with the board.
     */
    private int PointerY;

    /**
     * Created later on the UI thread, so onTouch checks it for null.
     */
    private GestureDetector gestureDetector;

    /**
     * Posts creation of the detector to the UI thread of c, which must be a MainActivity. The view
     * registers itself as its own touch listener at once.
     */
    private void setListener(final Context c) {
        ((MainActivity) c).runOnUiThread(new Runnable() {
            public void run() {
                // the gesture detector has to be created on the UI thread
                gestureDetector = new GestureDetector(c, new GestureListener());
            }
        });
        this.setOnTouchListener(this);
    }

    /**
     * Paints the board in layers, each over the previous: background colour in scaledRect,
     * background image, shapes, the loading notice, then the pointer. It also fixes scaledRect,
     * scaleX and scaleY for the touch handlers.
     */
    private void drawBuffer(Canvas canvas) {
        Rect rectOrig = new Rect(0, 0, OriginalW, OriginalH);
        Rect rectDraw = new Rect(0, 0, getWidth(), getHeight());
        // Mode 0: the board at its original size, moved by both pan offsets.
        if (scaleType == 0) {
            rectOrig.offset((int) TotalOffsX, (int) TotalOffsY);
            scaledRect = rectOrig;
        }
        if (scaleType == 1) {
            // Mode 1: the rect ImageOperations.AspectFittedRect gives for the board inside the
            // view; pan offsets are not applied.
            scaledRect = ImageOperations.AspectFittedRect(rectOrig, rectDraw);
        }
        if (scaleType == 2) {
            // Mode 2: full view width, height kept in proportion, vertical pan only. Example: an
            // 800x600 board in a 400-pixel-wide view gives height 300 and scaleX = scaleY = 0.5.
            float ratio = (float) OriginalW / (float) OriginalH;
            int he = (int) (this.getWidth() / ratio);
            scaledRect = new Rect(0, (int) TotalOffsY, this.getWidth(), (int) TotalOffsY + he);
        }


        paint.setColor(FBackgroundColor);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(scaledRect, paint);


        // Both scales are 1 in mode 0, since panning moves the rect without resizing it.
        scaleX = (float) scaledRect.width() / (float) rectOrig.width();
        scaleY = (float) scaledRect.height() / (float) rectOrig.height();



        if (FHasBgImage && BoardLoaded) {
            PaintBackgroundImage(canvas);
        }
        if (FMarkupVisible) {
            try {// the shapes may change while they are drawn
                int i;
                for (i = 0; i < shapes.size(); i++) {
                    TPaintObject paintObject = shapes.get(i);

                    // Each shape gets the rect's origin in board units plus the scale factors, so
                    // its board coordinates land inside scaledRect.
                    paintObject.draw((int) (scaledRect.left / scaleX), (int) (scaledRect.top / scaleY), canvas, cCOPY, scaleX, scaleY,
                            paintObject == this.getSelectedObject(), null);
                }
            } catch (java.lang.Exception ex) {
            }
        }
        if (!BoardLoaded) {
            Paint pp = new Paint();
            pp.setTextSize(13);
            pp.setColor(0xFF000000);
            canvas.drawText("Loading board...", 5, 15, pp);
        }
        if (imgPointer != null) {
            // Board position to screen: about scaledRect.left + PointerX * scaleX, then shifted up
            // and left by the pointer correction constant.
            canvas.drawBitmap(imgPointer, (PointerX + (int) (scaledRect.left / scaleX)) * scaleX - AptConst.cPointerCorrection, (PointerY + (int) (scaledRect.top / scaleY)) * scaleY - AptConst.cPointerCorrection, paint);
        }
    }

    /**
     * Starts a shape of the chosen type at a board point, using the current new-shape colours, pen
     * width and font. A highlighter takes the highlighter width and strokes in the fill colour
     * instead of the outline colour. Each call uses a fresh local id, even if the shape is later
     * dropped.
     */
    private void CreateNewTempShape(int pX, int pY) {
        newPaintObject = new TPaintObject(this, UserId, newObjectId());
        newPaintObject.FTyp = getNewShape();
        newPaintObject.FColor = NewShapeOutlineColor;
        newPaintObject.FBackColor = NewShapeFillColor;
        newPaintObject.FPenWidth = NewShapeOutlineWidth;
        if (newPaintObject.FTyp == AptConst.ptHighLighter) {
            newPaintObject.FPenWidth = NewShapeHighlighterWidth;
        }
        newPaintObject.setX(pX);
        newPaintObject.setY(pY);
        newPaintObject.font = new SyviriaFontColor(NewShapeFontName, NewShapeTextSize, NewShapeFontColor, false, false);
        if (newPaintObject.FTyp == AptConst.ptHighLighter) {
            newPaintObject.FColor = NewShapeFillColor;
        }
    }

    /**
     * Returns the topmost shape whose rectangle test passes for this board point with a tolerance
     * of 10, or null when none does.
     */
    private TPaintObject getObjectByPoint(int pX, int pY) {
        TPaintObject paintObject = null;
        int ii;
        for (ii = shapes.size() - 1; ii >= 0; ii--) {
            paintObject = shapes.get(ii);
            if (paintObject.PointInObjectRectangle(pX, pY, 10)) {
                return paintObject;
            }
        }
        return null;
    }

    /**
     * Shifts both corners by pt in board units. For freehand and highlighter shapes it also shifts
     * every stored hand point.
     */
    private void ApplyPosChange(TPaintObject pobj, Point pt) {
        pobj.setX(pobj.FX + pt.x);
        pobj.setX2(pobj.FX2 + pt.x);
        pobj.setY(pobj.FY + pt.y);
        pobj.setY2(pobj.FY2 + pt.y);
        if ((pobj.FTyp == AptConst.ptFreeHand) | (pobj.FTyp == AptConst.ptHighLighter)) {
            for (int ick = 0; ick < pobj.FHandPoints.length; ick++) {
                pobj.FHandPoints[ick].x += pt.x;
                pobj.FHandPoints[ick].y += pt.y;
            }
        }
    }

    /**
     * Moves only the edges named by the handle. Each moved edge is clamped at the opposite edge,
     * so the shape can shrink to zero width or height but never turn inside out. Example: for
     * mmSize_W with FX2 = 50, dragging to xx = 80 sets FX to 50.
     */
    private void ApplySizeChange(TPaintObject pobj, int sizeMode, int xx, int yy, int avalue) {
        switch (sizeMode) {
            case AptConst.mmSize_NW: {
                pobj.setX(Math.min(pobj.FX2, xx));
                pobj.setY(Math.min(pobj.FY2, yy));
                break;
            }

            case AptConst.mmSize_N:
                pobj.setY(Math.min(pobj.FY2, yy));
                break;

            case AptConst.mmSize_NE: {
                pobj.setX2(Math.max(pobj.FX, xx));
                pobj.setY(Math.min(pobj.FY2, yy));
                break;
            }

            case AptConst.mmSize_E:
                pobj.setX2(Math.max(pobj.FX, xx));
                break;

            case AptConst.mmSize_SE: {
                pobj.setX2(Math.max(pobj.FX, xx));
                pobj.setY2(Math.max(pobj.FY, yy));
                break;
            }

            case AptConst.mmSize_S:
                pobj.setY2(Math.max(pobj.FY, yy));
                break;

            case AptConst.mmSize_SW: {
                pobj.setX(Math.min(pobj.FX2, xx));
                pobj.setY2(Math.max(pobj.FY, yy));
                break;
            }

            case AptConst.mmSize_W:
                pobj.setX(Math.min(pobj.FX2, xx));
                break;
        }
    }

    /**
     * Listeners hear about the deletion before the shape leaves the list. The selection is then
     * cleared, which fires a selection event with null.
     */
    public void DeleteSelected() {

        if (getSelectedObject() != null) {
            this._fireBeforeDeleteObject(getSelectedObject());
            shapes.remove(SelectedObject);
            this.setSelectedObject(null);
            this.postInvalidate();
            imgPointer = null;
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        if (this.getCanvasMode() == AptConst.tmPaint) {
            // while drawing a new shape only the buffered board and the new shape are painted
            if ((bitmapBuffer != null) && (newPaintObject != null)) {
                // Uses scaledRect and the scales from the drawBuffer call that filled bitmapBuffer
                // in mouseDown.
                int ox = (int) (scaledRect.left / scaleX);
                int oy = (int) (scaledRect.top / scaleY);
                canvas.drawBitmap(bitmapBuffer, 0, 0, paint);
                newPaintObject.draw(ox, oy, canvas, false, scaleX, scaleY, false, null);
            } else {
                drawBuffer(canvas);
            }
        } else {
            // Outside paint mode, a hidden view skips painting.
            if (isShown()) {
                drawBuffer(canvas);
            }
        }
    }

    /**
     * imageTypeIndex is placed in the low byte and rotationIndex in the second byte: (2, 1) gives 0x0102.
     */
    public int getNewImageType(int imageTypeIndex, int rotationIndex) {
        int ret = 0;
        // The short cast keeps the low 16 bits, sign-extended; the image type index is meant to
        // fit the low byte, where getImageTypeIndex reads it back.
        ret |= (short) imageTypeIndex;
        ret |= rotationIndex << 8;
        return ret;
    }

    // places an image as a new object
    public void PlaceImage(Bitmap aImg, int X, int Y, boolean b) {
        // The image's own pixel size gives the second corner, so the image is placed unscaled in
        // board units at X, Y. Unlike a drawn shape, it is added at once, selected, and reported
        // through apItemUpdated with action 1.
        newPaintObject = new TPaintObject(this, UserId, newObjectId());
        newPaintObject.FTyp = AptConst.ptImg;
        newPaintObject.FColor = 0xFFFFFFFF;
        newPaintObject.FBackColor = 0xFFFFFFFF;
        newPaintObject.FPenWidth = 1;
        newPaintObject.setX(X);
        newPaintObject.setY(Y);
        newPaintObject.FObjectImage = aImg;
        newPaintObject.font = new SyviriaFontColor(NewShapeFontName, NewShapeTextSize, NewShapeFontColor, false, false);
        newPaintObject.FImageType = AptConst.imgTypePNG;
        newPaintObject.setX2(X + newPaintObject.FObjectImage.getWidth());
        newPaintObject.setY2(Y + newPaintObject.FObjectImage.getHeight());
        shapes.add(newPaintObject);
        this.setSelectedObject(newPaintObject);
        this._fireObjectEvent(newPaintObject, 1, 0);
        this.postInvalidate();
    }

    /**
     * Each shape clears its own properties before the list is emptied.
     */
    void eraseAll() {
        int ii;
        for (ii = 0; ii < shapes.size(); ii++) {
            TPaintObject mobj = shapes.get(ii);
            mobj.ClearTheProperties();
            mobj = null;
        }
        shapes.clear();
        this.postInvalidate();
    }

    /**
     * Defaults for the next drawn shape. CreateNewTempShape copies them at touch down, so changing
     * them leaves shapes already drawn as they are.
     */
    private int NewShapeOutlineColor = 0xFF000000;
    private int NewShapeOutlineWidth = 3;
    private int NewShapeFillColor = 0xFFFFFF00;
    private int NewShapeHighlighterWidth = 15;

    /**
     * Reads only the background image from a file written by saveToStream, skipping the other
     * header fields in the same order. It returns null if the file is missing, the image flag is
     * off, the board was stored as not loaded, or reading fails before decoding. The image is
     * decoded at full size and not rotated.
     */
    private Bitmap getBgImageFromFile(String FilePath) {
        File fl = new File(FilePath);
        if (!fl.exists()) {
            return null;
        }
        Bitmap ret = null;
        try (FileInputStream fis = new FileInputStream(fl)) {
            LEDataInputStream dataInputStream = new LEDataInputStream(fis);
            dataInputStream.readInt();
            dataInputStream.readInt();
            dataInputStream.readInt();
            // Stored inverted: true means not loaded.
            boolean bNotLoaded = dataInputStream.readBoolean();
            dataInputStream.readStringIntSize();
            dataInputStream.readStringIntSize();
            dataInputStream.readInt();
            dataInputStream.readInt();
            dataInputStream.readInt();
            dataInputStream.readColor();

            dataInputStream.readBoolean();
            boolean xHasBgImage = dataInputStream.readBoolean();
            if (xHasBgImage && !bNotLoaded) {
                dataInputStream.readInt();
                int ItemDataCount = dataInputStream.readInt();
                byte[] bitmapdata = readByteBlock(dataInputStream, ItemDataCount);
                ByteArrayInputStream bais = new ByteArrayInputStream(bitmapdata);
                Bitmap bmp = BitmapFactory.decodeStream(bais);
                bais.close();
                ret = bmp;
            }
        } catch (IOException ex) {
            Logger.getLogger(TActivePaintBox.class.getName()).log(Level.SEVERE, null, ex);
        }
        return ret;
    }

    // reads a block of the given size in chunks, so memory only grows with the data actually present
    private static byte[] readByteBlock(LEDataInputStream in, int count) throws IOException {
        // A negative size is rejected before any allocation. A size of 0 skips the loop and yields
        // an empty array.
        if (count < 0) {
            throw new IOException("Invalid data size: " + count);
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.min(count, 65536));
        int remaining = count;
        byte[] chunk = new byte[Math.min(count, 65536)];
        // Example: count 150000 reads chunks of 65536, 65536 and a last one of 18928 bytes.
        while (remaining > 0) {
            if (remaining < chunk.length) {
                chunk = new byte[remaining];
            }
            in.readFully(chunk);
            bos.write(chunk, 0, chunk.length);
            remaining -= chunk.length;
        }
        return bos.toByteArray();
    }

    /**
     * Decodes a drawable resource and scales it to 24x24 pixels without filtering.
     */
    private Bitmap getImg(int idSource) {
        int ImgWidth = 24;
        int ImgHeight = 24;
        Bitmap DispObject = BitmapFactory.decodeResource(getResources(), idSource);
        DispObject = Bitmap.createScaledBitmap(DispObject, ImgWidth, ImgHeight, false);
        return DispObject;
    }

    public void setNewShapeHighlighterWidth(int aNewShapeHighlighterWidth) {
        NewShapeHighlighterWidth = aNewShapeHighlighterWidth;
    }

    public int getCanvasMode() {
        return CanvasMode;
    }

    public boolean getMarkupVisible() {
        return FMarkupVisible;
    }

    int oldPointerX = 0, oldPointerY = 0;

    /**
     * Listeners are kept in registration order, and each _fire method calls them in that order.
     * Adding the same listener twice makes it hear every event twice.
     */
    public synchronized void setPaintBoxListener(PaintBoxEventListener listener) {
        _listeners.add(listener);

    }

    public synchronized void removePaintBoxListener(PaintBoxEventListener listener) {
        _listeners.remove(listener);
    }

    /**
     * Passed as the mode argument to every shape draw in drawBuffer; false unless set elsewhere.
     */
    public static boolean cCOPY;
    public static boolean cXOR = true;
    public static int ClearType_EraseMarkup = 2;
    public static int ClearType_ShowMarkup = 1;
    public static int ClearType_HideMarkup = 0;

    public void setNewShape(int value) {
        newShape = value;
    }

    public int getNewShape() {
        return newShape;
    }
    /**
     * ptNone until setNewShape picks a type.
     */
    private int newShape = AptConst.ptNone;
    private int NewShapeTextSize = 12;
    private String NewShapeFontName = "Arial";
    private int NewShapeFontColor = 0xFF000000;
    private TPaintObject SelectedObject = null;
    /**
     * Copy of the rect given at construction; its size bounds background image decoding.
     */
    private Rect WBRect;

    /**
     * Always notifies listeners, even when the value is unchanged or null.
     */
    public void setSelectedObject(TPaintObject aValue) {
        SelectedObject = aValue;
        this._fireSetSelectedObject(aValue);
    }

    /**
     * Listeners hear the change even when no repaint is asked for, as in loadFromStream.
     */
    public void setMarkupVisible(boolean aValue, boolean Invalidate) {
        FMarkupVisible = aValue;
        if (Invalidate) {
            this.postInvalidate();
        }
        this._fireMarkupStatusChanged(aValue);
    }

    public void setBackgroundColor(int aValue) {
        FBackgroundColor = aValue;
        this.postInvalidate();
    }

    public void setNewShapeFillColor(int aValue) {
        NewShapeFillColor = aValue;
    }

    public int getNewShapeFillColor() {
        return NewShapeFillColor;
    }

    public int getNewShapeOutlineWidth() {
        return NewShapeOutlineWidth;
    }

    public void setNewShapeOutlineColor(int aValue) {
        NewShapeOutlineColor = aValue;
    }

    public int getNewShapeOutlineColor() {
        return NewShapeOutlineColor;
    }

    public void setNewShapeOutlineWidth(int aValue) {
        NewShapeOutlineWidth = aValue;
    }

    public void setCanvasMode(int aCanvasMode) {
        int oldValue = CanvasMode;
        if (oldValue == aCanvasMode) {
            return;
        }
        CanvasMode = aCanvasMode;
        // Any mode other than browse drops the selection first, so listeners get the selection
        // event before the mode event. Setting the current mode again does nothing, not even an
        // event.
        if (aCanvasMode != AptConst.tmBrowse) {
            this.setSelectedObject(null);
        }
        this._fireCanvasModeEvent(aCanvasMode, oldValue);
    }

    /**
     * Bytes consumed by the last loadFromStream; 0 before any load.
     */
    public int getHeaderSize() {
        return HeaderSize;
    }

    public void setNewShapeFontColor(int aValue) {
        NewShapeFontColor = aValue;
    }

    public int getNewShapeFontColor() {
        return NewShapeFontColor;
    }

    public void setNewShapeFontName(String aValue) {
        NewShapeFontName = aValue;
    }

    public void setNewShapeFontSize(Integer aValue) {
        NewShapeTextSize = aValue.intValue();
    }

    public void setPointerIndex(int val) {
        FPointerIndex = val;
    }

    /**
     * The local id comes first here, unlike in deleteObjectByUserIdLocalIndex. The search runs
     * from the end, so among duplicate keys the last one wins; it returns null when none matches.
     */
    private TPaintObject ObjectByLocalIDUserID(int LocalId, int UserId) {
        TPaintObject res = null;
        TPaintObject paintObject;
        int ii;
        for (ii = shapes.size() - 1; ii >= 0; ii--) {
            paintObject = shapes.get(ii);
            if ((paintObject.FUserID == UserId) && (paintObject.FObjectID == LocalId)) {
                res = paintObject;
                break;
            }
        }
        return res;
    }

    /**
     * Turns double taps in browse mode into scale-type changes, and long, fast horizontal flings
     * into swipe events.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        private static final int SWIPE_THRESHOLD = 300; // minimum movement distance
        private static final int SWIPE_VELOCITY_THRESHOLD = 150; // minimum movement velocity

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true for the down event makes onTouch report it as handled, so the view
            // keeps getting the rest of the gesture.
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Only in browse mode. All pan state is reset, so the new scale type starts unpanned.
            if (getCanvasMode() != AptConst.tmBrowse) {
                return false;
            }
            Xo = 0;
            Yo = 0;
            distanceX = 0;
            distanceY = 0;
            TotalOffsX = 0;
            TotalOffsY = 0;

            setNextScaleType();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float v, float v2) {
            System.out.println("On fling:" + v + " " + v2);
            boolean result;
            try {
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();
                // Only horizontal flings count, needing more than 300 pixels of travel and more
                // than 150 of horizontal velocity. Example: a finger moving right from x=100 to
                // x=500 fast enough gives diffX = 400 and fires -1.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if ((Math.abs(diffX) > SWIPE_THRESHOLD) && (Math.abs(v) > SWIPE_VELOCITY_THRESHOLD)) {
                        if (diffX > 0) {
                            _fireSwipe(-1);
                        } else {
                            _fireSwipe(1);
                        }
                        result = true;
                    } else {
                        result = false;
                    }
                } else {
                    result = false;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                result = false;
            }

            return result;
        }
    }

    /**
     * Each _fire method builds one event and hands it to every listener in turn.
     */
    private void _fireMarkupStatusChanged(boolean aValue) {
        for (PaintBoxEventListener listener : _listeners) {
            listener.apMarkupStatusChanged(aValue);
        }
    }

    private void _fireSetSelectedObject(TPaintObject aObject) {
        PaintBoxEvent event = new PaintBoxEvent(this, aObject, AptConst.Event_ObjectSelected);
        for (PaintBoxEventListener listener : _listeners) {
            listener.apItemSelected(event);
        }
    }

    private void _fireBeforeDeleteObject(TPaintObject aObject) {
        PaintBoxEvent event = new PaintBoxEvent(this, aObject, AptConst.Event_ObjectDeleted);
        for (PaintBoxEventListener listener : _listeners) {
            listener.apBeforeDelete(event);
        }
    }

    private void _firePointerEvent(int PointerIndex, int Left, int Top, boolean PointerVisible) {
        PaintBoxEvent event = new PaintBoxEvent(this, null, AptConst.Event_Pointer);
        event.X = Left;
        event.Y = Top;
        event.PointerIndex = PointerIndex;
        event.isPointerVisible = PointerVisible;
        for (PaintBoxEventListener listener : _listeners) {
            listener.apOnPointer(event);
        }
    }

    private void _fireCanvasModeEvent(int newMode, int oldMode) {
        PaintBoxEvent event = new PaintBoxEvent(this, null, AptConst.Event_CanvasModeChange);
        event.oldMode = oldMode;
        event.newMode = newMode;
        for (PaintBoxEventListener listener : _listeners) {
            listener.apModeChanged(event);
        }
    }

    /**
     * Null objects are ignored. The action goes into both newMode and oldMode, and the mouse mode
     * rides along to apItemUpdated.
     */
    public void _fireObjectEvent(TPaintObject aObject, int objectAction, int aMouseMode) {
        if (aObject == null) {
            return;
        }
        PaintBoxEvent event = new PaintBoxEvent(this, aObject, AptConst.Event_ObjectPainted);
        event.newMode = objectAction;
        event.oldMode = objectAction;
        event.mouseMode = aMouseMode;
        for (PaintBoxEventListener listener : _listeners) {
            listener.apItemUpdated(event);
        }
    }

    /**
     * Same event as _fireObjectEvent, but delivered through apItemCreated.
     */
    public void _fireObjectCreated(TPaintObject aObject, int objectAction, int aMouseMode) {
        if (aObject == null) {
            return;
        }
        PaintBoxEvent event = new PaintBoxEvent(this, aObject, AptConst.Event_ObjectPainted);
        event.newMode = objectAction;
        event.oldMode = objectAction;
        event.mouseMode = aMouseMode;
        for (PaintBoxEventListener listener : _listeners) {
            listener.apItemCreated(event);
        }
    }

    public TPaintObject getSelectedObject() {
        return SelectedObject;
    }

    /**
     * Negative coordinates are clamped to 0. The bitmap is reloaded only when none is held or the
     * pointer index changed, and a hidden pointer drops it. The view repaints in every case.
     */
    public void showPointer(int X, int Y, boolean PointerVisible, int PointerIndex) {
        if (Y < 0) {
            Y = 0;
        }
        if (X < 0) {
            X = 0;
        }
        PointerX = X;
        PointerY = Y;
        if (PointerVisible) {
            if (imgPointer == null || CurrentPointerIndex != PointerIndex) {
                loadPointerImage(PointerIndex);
            }
        } else {
            imgPointer = null;
        }
        this.postInvalidate();
    }

    /**
     * Indices 0 to 7 map to their drawables; any other index leaves the id at 0. A failure while
     * loading keeps both imgPointer and CurrentPointerIndex as they were.
     */
    private void loadPointerImage(int PointerIndex) {
        int id = 0;
        switch (PointerIndex) {
            case 0:
                id = R.drawable.pt0;
                break;
            case 1:
                id = R.drawable.pt1;
                break;
            case 2:
                id = R.drawable.pt2;
                break;
            case 3:
                id = R.drawable.pt3;
                break;
            case 4:
                id = R.drawable.pt4;
                break;
            case 5:
                id = R.drawable.pt5;
                break;
            case 6:
                id = R.drawable.pt6;
                break;
            case 7:
                id = R.drawable.pt7;
                break;
        }
        try {
            imgPointer = getImg(id);
            CurrentPointerIndex = PointerIndex;
        } catch (Exception e) {
        }
    }

    /**
     * Cycles 0, 1, 2, 0 and stores the new value on the MainActivity the view was built with.
     */
    public void setNextScaleType() {
        scaleType++;
        if (scaleType > 2) {
            scaleType = 0;
        }
        ((MainActivity) mainActivity).StoredScaleType = scaleType;
        this.postInvalidate();
    }

    public synchronized boolean isReadOnly() {
        return readOnly;
    }

    /**
     * Switching to read-only clears any selection, so no object stays movable. Switching back
     * changes nothing else.
     */
    public synchronized void setReadOnly(boolean ReadOnly) {
        this.readOnly = ReadOnly;
        if (ReadOnly) {
            if (this.getSelectedObject() != null) {
                this.setSelectedObject(null);
                this.postInvalidate();
            }
        }
    }

    public int getNewShapeHighlighterWidth() {
        return NewShapeHighlighterWidth;
    }

    public Integer getNewShapeFontSize() {
        return NewShapeTextSize;
    }

    /**
     * Swipes go out only in browse mode with nothing selected, so a fling during an object drag
     * produces no swipe event.
     */
    public void _fireSwipe(int Position) {
        if (this.getCanvasMode() != AptConst.tmBrowse) {
            return;
        }
        if (this.getSelectedObject() != null) {
            return;
        }
        for (PaintBoxEventListener listener : _listeners) {
            listener.apSwipe(Position);
        }
    }

    /**
     * FMouseDown is set before mouseDown and cleared before mouseUp. Every event then goes to the
     * gesture detector and its result is returned; until the detector exists, the view claims
     * every event.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            FMouseDown = true;
            mouseDown(event);
        }
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            mouseMove(event);
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            FMouseDown = false;
            mouseUp(event);
        }

        if (gestureDetector != null) {
            return gestureDetector.onTouchEvent(event);
        } else {
            return true;
        }
    }

    /**
     * Records the down point and turns it into a point relative to scaledRect, clamped inside it;
     * dividing by scaleX and scaleY then gives board coordinates. Example: with scaledRect.left
     * 100 and scaleX 0.5, a touch at x = 300 gives r = 200 and board x = 400.
     */
    public void mouseDown(MotionEvent event) {
        Xo = event.getX();
        Yo = event.getY();
        // Zeroed so mouseMove's subtract-then-add keeps the pan offsets left by earlier gestures.
        distanceX = 0;
        distanceY = 0;
        float r = 0, r2 = 0;
        r = Xo - scaledRect.left;
        r2 = Yo - scaledRect.top;
        if (r > scaledRect.width()) {
            r = scaledRect.width();
        }
        if (r < 0) {
            r = 0;
        }
        if (r2 > scaledRect.height()) {
            r2 = scaledRect.height();
        }
        if (r2 < 0) {
            r2 = 0;
        }
        FLastPoint = new Point((int) r, (int) r2);
        // canvas modes: 0-select and move, 1-draw a new shape, 3-erase
        switch (getCanvasMode()) {
            case AptConst.tmMultipleEraser:
                if (isReadOnly()) {
                    return;
                }
                // The topmost shape under the finger is selected and deleted at once. With no
                // shape there, null is selected and nothing is removed.
                TPaintObject paintObject = getObjectByPoint((int) (r / scaleX), (int) (r2 / scaleY));
                this.setSelectedObject(paintObject);
                this.DeleteSelected();
                break;
            case AptConst.tmPaint: {
                // Snapshot of the board as it is now, before the new shape exists, so onDraw can
                // reuse it on every move. Read-only is not checked here; mouseUp discards the
                // shape instead.
                bitmapBuffer = Bitmap.createBitmap(this.getWidth(), this.getHeight(), Bitmap.Config.ARGB_8888);
                canvasBuffer = new Canvas(bitmapBuffer);
                this.drawBuffer(canvasBuffer);
                CreateNewTempShape((int) ((FLastPoint.x) / scaleX), (int) ((FLastPoint.y) / scaleY));
                // Both corners start at the down point.
                newPaintObject.setX2(newPaintObject.FX);
                newPaintObject.setY2(newPaintObject.FY);
                if ((newPaintObject.FTyp == AptConst.ptFreeHand) | (newPaintObject.FTyp == AptConst.ptHighLighter)) {
                    // Freehand and highlighter paths begin with that same point.
                    newPaintObject.FHandPoints = new Point[1];
                    newPaintObject.FHandPoints[0] = new Point();
                    newPaintObject.FHandPoints[0].x = (int) ((FLastPoint.x) / scaleX);
                    newPaintObject.FHandPoints[0].y = (int) ((FLastPoint.y) / scaleY);
                }

                break;
            }
            case AptConst.tmBrowse: {
                if (isReadOnly()) {
                    return;
                }
                // Hidden markups cannot be picked.
                if (FMarkupVisible) {
                    paintObject = getObjectByPoint((int) (r / scaleX), (int) (r2 / scaleY));
                    this.setSelectedObject(paintObject);
                    if (getSelectedObject() != null) {
                        // A hit arms moving. A miss clears the selection and leaves FMouseMode as
                        // it was.
                        FMouseMode = AptConst.mmPosit;
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    private void mouseMove(MotionEvent event) {
        float r = 0, r2 = 0;
        // Same clamping as mouseDown, so moves past the board edge stick to it.
        r = event.getX() - scaledRect.left;
        r2 = event.getY() - scaledRect.top;
        if (r > scaledRect.width()) {
            r = scaledRect.width();
        }
        if (r < 0) {
            r = 0;
        }
        if (r2 > scaledRect.height()) {
            r2 = scaledRect.height();
        }
        if (r2 < 0) {
            r2 = 0;
        }
        switch (getCanvasMode()) {
            case AptConst.tmMultipleEraser: {
                if (isReadOnly()) {
                    return;
                }
                // Each move deletes whatever shape is under the finger, so dragging erases along
                // the path.
                TPaintObject paintObject = getObjectByPoint((int) (r / scaleX), (int) (r2 / scaleY));
                this.setSelectedObject(paintObject);
                this.DeleteSelected();
                break;
            }
            case AptConst.tmPaint: {
                if (newPaintObject != null) {
                    // The second corner follows the finger in board units.
                    newPaintObject.setX2((int) ((r) / scaleX));
                    newPaintObject.setY2((int) ((r2) / scaleY));
                    if ((newPaintObject.FTyp == AptConst.ptFreeHand) | (newPaintObject.FTyp == AptConst.ptHighLighter)) {
                        Point[] trackPoints = newPaintObject.FHandPoints;
                        // The path grows by one point per move event.
                        trackPoints = (Point[]) AptConst.resizeArray(trackPoints, trackPoints.length + 1);
                        trackPoints[trackPoints.length - 1] = new Point();
                        trackPoints[trackPoints.length - 1].x = (int) ((r) / scaleX);
                        trackPoints[trackPoints.length - 1].y = (int) ((r2) / scaleY);
                        newPaintObject.FHandPoints = trackPoints;
                    }
                }
                break;
            }
            case AptConst.tmBrowse: {
                // Panning takes back the previous step's distance and adds the distance from the
                // down point, so the total is the offset at touch down plus the current drag.
                // Example: down at x = 50 with offset 0, then moves to 80 and 90 give offsets 30
                // then 40.
                if (getSelectedObject() == null) {
                    TotalOffsX -= distanceX;
                    TotalOffsY -= distanceY;
                    distanceX = event.getX() - Xo;
                    distanceY = event.getY() - Yo;
                    TotalOffsX += distanceX;
                    TotalOffsY += distanceY;
                } else // in object mode
                {
                    if (!this.isReadOnly()) {
                        // Each step converts the current and last points to board units separately
                        // and moves the object by their difference.
                        if (FMouseMode == AptConst.mmPosit) // object movement
                        {
                            Point pt = new Point();
                            pt.x = ((int) (r / scaleX)) - (int) (FLastPoint.x / scaleX);
                            pt.y = ((int) (r2 / scaleY)) - (int) (FLastPoint.y / scaleY);
                            ApplyPosChange(getSelectedObject(), pt);
                        }
                        // Updated even when not moving an object, so the next step measures from
                        // here.
                        FLastPoint = new Point((int) r, (int) r2);
                    }
                }
                break;
            }
            default:
                break;
        }
        // Eraser moves skip this repaint; DeleteSelected posts its own whenever it removes a
        // shape.
        if ((getCanvasMode() == AptConst.tmBrowse) || (getCanvasMode() == AptConst.tmPaint)) {
            this.postInvalidate();
        }
    }

    private void mouseUp(MotionEvent event) {
        switch (getCanvasMode()) {
            case AptConst.tmBrowse: {
                // A finished move is reported once, at lift, with action 0 and the mouse mode
                // used.
                if ((this.getSelectedObject() != null) && (FMouseMode != AptConst.mmNone)) {
                    if (!isReadOnly()) {
                        this._fireObjectEvent(getSelectedObject(), 0, FMouseMode);
                    }
                }
                FMouseMode = AptConst.mmNone;
                break;
            }
            case AptConst.tmPaint: {
                if (isReadOnly()) {
                    // a read-only board keeps neither the snapshot nor the shape of the touch
                    bitmapBuffer = null;
                    canvasBuffer = null;
                    newPaintObject = null;
                    break;
                }
                if (newPaintObject == null) {
                    return;
                }
                // The snapshot is dropped, so the next onDraw paints the full list again, now with
                // the new shape.
                bitmapBuffer = null;
                canvasBuffer = null;
                if ((newPaintObject.FTyp == AptConst.ptFreeHand) | (newPaintObject.FTyp == AptConst.ptHighLighter)) {
                    // bounding rectangle of the hand drawn points
                    int mnx = newPaintObject.FX;
                    int mny = newPaintObject.FY;
                    int mxx = newPaintObject.FX2;
                    int mxy = newPaintObject.FY2;
                    // Starts from the two corners and widens to take in every point. FX, FY end as
                    // the minimum and FX2, FY2 as the maximum, whichever way the stroke went.
                    for (int ptx = 0; ptx < newPaintObject.FHandPoints.length; ptx++) {
                        Point pt = newPaintObject.FHandPoints[ptx];
                        if (pt.x < mnx) {
                            mnx = pt.x;
                        }
                        if (pt.y < mny) {
                            mny = pt.y;
                        }
                        if (pt.x > mxx) {
                            mxx = pt.x;
                        }
                        if (pt.y > mxy) {
                            mxy = pt.y;
                        }
                    }
                    newPaintObject.FX = mnx;
                    newPaintObject.FY = mny;
                    newPaintObject.FX2 = mxx;
                    newPaintObject.FY2 = mxy;
                }
                // Text shapes wait for the dialog and join the list only if it is confirmed.
                if (newPaintObject.FTyp == AptConst.ptText) {
                    setTextToObject(newPaintObject, shapes);
                } else {
                    shapes.add(newPaintObject);
                    this._fireObjectCreated(newPaintObject, 1, 0);
                }
                break;
            }
            default:
                break;

        }
        if (getCanvasMode() == AptConst.tmPaint) {
            this.postInvalidate();
        }
    }

    /**
     * Asks for the text in a dialog. Only on the positive button does the shape get a fixed box
     * 100 board units wide and font size plus 10 high, get added, and fire the created event; for
     * example, font size 12 makes FY2 = FY + 22. The listener captures the parameters, so a new
     * shape started meanwhile does not replace this one.
     */
    private void setTextToObject(final TPaintObject newPaintObject,
            final ArrayList<TPaintObject> shapes) {
        final EditText input = new EditText(this.getContext());
        input.setInputType(InputType.TYPE_CLASS_TEXT);

        SyviriaDialogs.ShowInputTextDialog(
                this.getContext().getString(R.string.title_AddText),
                this.getContext(), input, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                newPaintObject.FText = input.getText().toString();
                                newPaintObject.FX2 = newPaintObject.FX + 100;
                                newPaintObject.FY2 = newPaintObject.FY
                                        + newPaintObject.font.FontSize + 10;
                                shapes.add(newPaintObject);
                                _fireObjectCreated(newPaintObject, 1, 0);
                                break;
                        }
                    }
                });
    }

    private void DrawMoveRect(TPaintObject anObject, boolean ForceClick) {
    }

}
