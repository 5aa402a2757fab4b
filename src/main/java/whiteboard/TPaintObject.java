/*
 * Holds one whiteboard drawing object and draws it onto an Android Canvas, writes it to a
 * little-endian stream, reads it back, and keeps eight handle rectangles used to pick a resize
 * handle. The object's data is its two corners, colors, pen, text, freehand points and an optional
 * bitmap. draw calls PaintXY for the shape and, when the object is selected, drawSelection for a
 * dashed red outline. Every coordinate setter calls updateBoxes, so the handles follow the latest
 * corners. LoadFromStream reads FTyp before the coordinates, so line handles are chosen by type,
 * and it must read fields in the same order SaveToStream writes them.
 */
package whiteboard;

import CommonTypes.LEDataInputStream;
import CommonTypes.LEDataOutputStream;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import java.io.IOException;
import java.util.ArrayList;

public class TPaintObject {
    /**
     * FX, FY and FX2, FY2 are the two corners in unscaled board units and may be stored in either
     * order; PaintXY uses them as stored, while selection and hit testing sort them first.
     */
    int FX;
    int FY;
    int FX2;
    int FY2;
    int FColor;
    int FBackColor;
    boolean FFrame;
    int FRndRecRadius;
    boolean FTransparent;
    int FPenWidth;
    public int FObjectID;
    boolean FMultiLine;
    String FText;

    /**
     * Initialized to 0 here and only copied to and from the stream by this class.
     */
    int FQuadrant;

    /**
     * Image type SaveToStream uses when its caller passes -1.
     */
    int FImageType = AptConst.imgTypePNG;

    /**
     * Polyline points in board units, used only for freehand and highlighter objects;
     * LoadFromStream fills the array for those two types.
     */
    Point[] FHandPoints;

    public int FUserID;
    public SyviriaFontColor font;
    public Bitmap FObjectImage;

    public int FBoardIndex;
    TActivePaintBox FParentBoard;

    public int FTyp;

    /**
     * Eight handle rectangles in board units, clockwise from the top-left: 0 top-left, 1
     * top-middle, 2 top-right, 3 right-middle, 4 bottom-right, 5 bottom-middle, 6 bottom-left, 7
     * left-middle.
     */
    Rect[] Boxes;

    /**
     * Sets defaults: black pen, white back color, transparent, width 1, no type and eight empty
     * boxes, which stay empty until a coordinate setter runs updateBoxes.
     */
    public TPaintObject(TActivePaintBox Board, int UserID, int ID) {
        FParentBoard = Board;
        FBoardIndex = Board.Index;
        FObjectID = ID;
        FColor = Color.BLACK;
        FBackColor = Color.WHITE;
        FFrame = false;
        FObjectImage = null;
        FRndRecRadius = AptConst.cnRoundRect;
        FTransparent = true;
        FPenWidth = 1;
        FTyp = AptConst.ptNone;
        // Each Rect is allocated once here, and SetB and updateBoxes change it in place, so
        // getSelectedBox always tests the current handle positions.
        Boxes = new Rect[8];
        for (int myCtr = 0; myCtr < Boxes.length; myCtr++) {
            Boxes[myCtr] = new Rect(0,0,0,0 );
        }
        FText = "Text";
        FUserID = UserID;
        FMultiLine = false;
        FQuadrant = 0;
    }

    /**
     * Converts both corners to screen pixels and dispatches on FTyp to the matching drawing code.
     * For example, FX=10, offsetX=5 and dZoom=2 give X1=30. With xor set, the pen draws in XOR
     * transfer mode.
     */
    public void PaintXY(int offsetX, int offsetY, Canvas canvas, double dZoom, double dZoomF, Object oCP2, boolean xor) {
        int X1;
        int Y1;
        int X2;
        int Y2;
        // offset first, then scale: x by dZoom, y by dZoomF
        X1 = (int) Math.round((FX + offsetX) * dZoom);
        Y1 = (int) Math.round((FY + offsetY) * dZoomF);
        X2 = (int) Math.round((FX2 + offsetX) * dZoom);
        Y2 = (int) Math.round((FY2 + offsetY) * dZoomF);

        // A new Paint on each call keeps style changes made in one case from carrying over to
        // later draws.
        Paint pen = new Paint();
        if (xor) {
            pen.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.XOR));
        }
        int aColor = FColor;

        // highlighter strokes use the back color
        if (FTyp == AptConst.ptHighLighter) {
            aColor = FBackColor;
        }
        pen.setColor(aColor);
        // Stroke width follows the horizontal zoom only, so a pen width of 3 at dZoom 2 strokes 6
        // pixels wide whatever dZoomF is.
        pen.setStrokeWidth((float) (FPenWidth * dZoom));
        pen.setStyle(Paint.Style.STROKE);
        pen.setStrokeJoin(Paint.Join.ROUND);    // set the join to round you want
        pen.setStrokeCap(Paint.Cap.ROUND);      // set the paint cap to round too
        switch (FTyp) {
            case AptConst.ptFreeHand:   // hand drawn
            case AptConst.ptHighLighter: { // highlighter
                if (FTyp == AptConst.ptHighLighter) {
                    // Called after setColor, because setColor also sets alpha; 50 out of 255 lets
                    // strokes underneath show through.
                    pen.setAlpha(50);
                }
                pen.setDither(true);
                pen.setPathEffect(new CornerPathEffect(10));
                pen.setAntiAlias(true);
                Path path = new Path();
                // Each point is offset and then scaled like the corners; the first point starts
                // the path, later points extend it with straight segments, and the corner effect
                // rounds each joint with a radius of 10.
                for (int jMyCtr = 0; jMyCtr < FHandPoints.length; jMyCtr++) {
                    Point p = FHandPoints[jMyCtr];
                    if (jMyCtr == 0) {
                        path.moveTo((float)((p.x + offsetX)* dZoom),
                                (float)((p.y + offsetY)* dZoomF));
                    } else {
                        path.lineTo((float)((p.x + offsetX)* dZoom),
                                (float)((p.y + offsetY)* dZoomF));
                    }
                }
                canvas.drawPath(path, pen);
                break;
            }
            case AptConst.ptText: { // text
                // Converts the font size from points to pixels at 96 per 72, so 12 becomes 16
                // before the zoom is applied.
                int TSize = (int) Math.round(font.FontSize * 96 / 72.0);
                Typeface tf = Typeface.create(font.FontName, Typeface.NORMAL);
                Paint rt = new Paint();
                rt.setTypeface(tf);
                rt.setTextSize((float)(TSize * dZoom));
                rt.setColor(font.FontColor);
                if (!FMultiLine) {
                    // drawText places text on its baseline, so adding the scaled size moves the
                    // top of the text down to about Y1; at TSize 16 and dZoom 1 the baseline sits
                    // at Y1+16.
                    canvas.drawText(FText, X1, (float) (Y1 + TSize * dZoom), rt);
                } else {
                    // This branch adds no baseline shift; it passes the scaled box width and the
                    // raw top-left corner to the helper.
                    AptConst.paintMultiLineLines(canvas, FText,X2-X1, rt, X1,Y1);
                }
                break;
            }
            case AptConst.ptLine: { // line
                canvas.drawLine(X1, Y1, X2, Y2, pen);
                break;
            }
            case AptConst.ptRect: { // rectangle
                canvas.drawRect(X1, Y1, X2, Y2, pen);
                break;
            }
            case AptConst.ptCirc: { // ellipse
                RectF rectF = new RectF(X1,Y1,X2,Y2);
                canvas.drawOval(rectF, pen);
                break;
            }
            case AptConst.ptFillRect: { // filled rectangle
                // Fill is drawn first in the back color and the outline second in the pen color,
                // so the outline stays visible on top.
                pen.setStyle(Paint.Style.FILL);
                pen.setColor(FBackColor);
                canvas.drawRect(X1, Y1, X2, Y2, pen);
                pen.setColor(aColor);
                pen.setStyle(Paint.Style.STROKE);
                canvas.drawRect(X1, Y1, X2, Y2, pen);
                break;
            }
            case AptConst.ptFillCirc: { // filled ellipse
                pen.setStyle(Paint.Style.FILL);
                pen.setColor(FBackColor);
                canvas.drawOval(new RectF(X1, Y1, X2, Y2), pen);
                pen.setColor(aColor);
                pen.setStyle(Paint.Style.STROKE);
                canvas.drawOval(new RectF(X1, Y1, X2, Y2), pen);
                break;
            }
            case AptConst.ptCylinder: { // cylinder
                // TopH is a tenth of the height and BottomH a fifth; at height 100 the ellipses
                // span Y1..Y1+20 and Y2-20..Y2, and the sides run from Y1+10 to Y2-10, meeting
                // each ellipse at its middle.
                int TopH = (Y2 - Y1) / 10;
                int BottomH = ((int) Math.round((Y2 - Y1) / 5.0));
                canvas.drawLine(X1, Y1 + TopH, X1, (Y2 - TopH), pen);
                canvas.drawOval(new RectF(X1, Y1, X2, Y1 + BottomH), pen);
                canvas.drawLine(X2, Y1+TopH, X2, Y2-TopH, pen);
                canvas.drawOval(new RectF(X1, Y2 - BottomH, X2, Y2), pen);
                break;
            }
            case AptConst.ptCone: { // cone
                int TopH = (Y2 - Y1) / 10;
                int HalfW = (int) ((X2 - X1) / 2.0);
                // The base ellipse is twice the rounded tenth of the height, and the sides start
                // at its middle height (TopH). At height 100 the ellipse spans Y2-20..Y2, and the
                // sides rise from Y2-10 to the apex at the horizontal middle of Y1.
                canvas.drawOval(new RectF(X1, Y2 - (int) Math.round((Y2 - Y1) / 10.0) * 2, X2, Y2), pen);
                canvas.drawLine(X1, Y2 - TopH, X1 + HalfW, Y1, pen);
                canvas.drawLine(X1 + HalfW, Y1, X2, Y2 - TopH, pen);
                break;
            }
            case AptConst.ptPentagone: { // five-sided outline
                // Radius is half the width and the center is (X1+r, Y1+r), so only the width sets
                // the size. The loop runs through PointCount inclusive, so the last vertex equals
                // the first and closes the outline; the first pass draws a zero-length segment.
                int r = (int) Math.round(Math.abs(X2 - X1) / 2.0);
                int midX = X1 + r;
                int midY = Y1 + r;
                double BeginAngle = -0.314159265;
                int PointCount = 5;
                int OldX = 0;
                int OldY = 0;
                for (int iAngle = 0; iAngle <= PointCount; iAngle++) {
                    double Angle = (float) (iAngle * 2 * Math.PI / 5.0 + BeginAngle);
                    int NewX = (int) Math.round(midX + Math.cos(Angle) * r);
                    int NewY = (int) Math.round(midY + r * Math.sin(Angle));
                    if (iAngle == 0) {
                        OldX = NewX;
                        OldY = NewY;
                    }
                    canvas.drawLine(OldX, OldY, NewX, NewY, pen);
                    OldX = NewX;
                    OldY = NewY;
                }
                break;
            }
            case AptConst.ptHexagone: { // hexagon
                // Same vertex walk as the pentagon but with six steps and no start offset, so the
                // first vertex is the rightmost point (midX+r, midY).
                int r = (int) Math.round(Math.abs(X2 - X1) / 2.0);
                int midX = X1 + r;
                int midY = Y1 + r;
                int PointCount = 6;
                int OldX = 0;
                int OldY = 0;
                for (int iAngle = 0; iAngle <= PointCount; iAngle++) {
                    double Angle = (float) (iAngle * 2 * Math.PI / 6.0);
                    int NewX = (int) Math.round(midX + Math.cos(Angle) * r);
                    int NewY = (int) Math.round(midY + r * Math.sin(Angle));
                    if (iAngle == 0) {
                        OldX = NewX;
                        OldY = NewY;
                    }
                    canvas.drawLine(OldX, OldY, NewX, NewY, pen);
                    OldX = NewX;
                    OldY = NewY;
                }
                break;
            }
            case AptConst.ptRhombus: { // diamond
                // midX and midY are half the width and height, used as offsets from X1 and Y1. For
                // a 40 by 20 box the vertices are (X1, Y1+10), (X1+20, Y1), (X2, Y1+10) and
                // (X1+20, Y2).
                int midX = (int) Math.round(Math.abs(X2 - X1) / 2.0);
                int midY = (int) Math.round(Math.abs(Y2 - Y1) / 2.0);
                canvas.drawLine(X1, Y1 + midY, X1 + midX, Y1, pen);
                canvas.drawLine(X1 + midX, Y1, X2, Y1 + midY, pen);
                canvas.drawLine(X2, Y1 + midY, X1 + midX, Y2, pen);
                canvas.drawLine(X1 + midX, Y2, X1, Y1 + midY, pen);
                break;
            }
            case AptConst.ptParallelogram: { // parallelogram
                // The top edge is shifted right and the bottom edge left by a third of the width;
                // at width 90 the top runs X1+30..X2 and the bottom runs X1..X2-30.
                int SideLength = ((int) Math.round(Math.abs(X2 - X1) / 3.0));
                canvas.drawLine(X1+SideLength, Y1, X2, Y1, pen);
                canvas.drawLine(X2, Y1, X2-SideLength, Y2, pen);
                canvas.drawLine(X2-SideLength, Y2, X1, Y2, pen);
                canvas.drawLine(X1, Y2, X1+SideLength, Y1, pen);
                break;
            }
            case AptConst.ptImg: { // image
                // Without a bitmap, only the outline is drawn as a placeholder; with one, the
                // whole bitmap is stretched to fill the scaled box.
                if (FObjectImage==null) {
                    canvas.drawRect(new Rect(X1, Y1, X2, Y2), pen);
                } else {
                    Rect src = new Rect(0,0, FObjectImage.getWidth(), FObjectImage.getHeight());
                    Rect dst = new Rect(X1, Y1, X2, Y2);
                    canvas.drawBitmap(FObjectImage, src, dst, pen);
                }
                break;
            }
            case AptConst.ptCoordinateSystem: { // coordinate system
                // The grid step is scaled by the horizontal zoom only.
                AptConst.drawCoordSystem(canvas, X1, Y1, X2, Y2, (int) Math.round(AptConst.cnGridStepSize * dZoom));
                break;
            }
            case AptConst.ptTriangle: { // triangle
                // The apex is at the horizontal middle of the top edge and the base lies along Y2;
                // the middle is truncated, not rounded.
                canvas.drawLine(X1, Y2, X1+(int) (Math.abs(X2-X1)/2.0), Y1, pen);
                canvas.drawLine(X1+(int) (Math.abs(X2-X1)/2.0), Y1, X2, Y2, pen);
                canvas.drawLine(X2, Y2, X1, Y2, pen);
                break;
            }
            case AptConst.ptTrapezium: { // trapezoid
                // The top edge is inset by a quarter of the width on each side; at width 80 it
                // runs from X1+20 to X2-20, and the bottom spans the full width.
                int SideLength = ((int) Math.round(Math.abs(X2 - X1) / 4.0));
                canvas.drawLine(X1+SideLength, Y1, X2-SideLength, Y1, pen);
                canvas.drawLine(X2-SideLength, Y1, X2, Y2, pen);
                canvas.drawLine(X2, Y2, X1, Y2, pen);
                canvas.drawLine(X1, Y2, X1+SideLength, Y1, pen);
                break;
            }
            default:
                break;
        }
    }


    // Draws the small handle boxes of the object.
    private void drawBoxes(int offsetX, int offsetY, Canvas canvas, double dZoom, double dZoomF) {

        Paint pen = new Paint();

        pen.setColor(Color.RED);

        for (int iCtr = 0; iCtr < Boxes.length; iCtr++) {
            if ((Boxes[iCtr].left > 0) || (Boxes[iCtr].top > 0)) {
                canvas.drawRect(
                        Math.round((Boxes[iCtr].left + offsetX) * dZoom),
                        Math.round((Boxes[iCtr].top + offsetY) * dZoomF),
                        Math.round((Boxes[iCtr].right + offsetX) * dZoom),
                        Math.round((Boxes[iCtr].bottom + offsetY) * dZoomF), pen);
            }
        }
    }

    /**
     * Every type gets the dashed rectangle; only multi-line text also gets its handle boxes.
     */
    private void drawSelection(int offsetX, int offsetY, Canvas canvas, boolean xor,
                               double dZoom, double dZoomF) {
        switch (FTyp) {
            case AptConst.ptFreeHand:
            case AptConst.ptHighLighter: {
                drawSelectionRectangle(offsetX, offsetY, canvas, xor,dZoom,dZoomF);
                break;
            }
            case AptConst.ptText: {
                drawSelectionRectangle(offsetX, offsetY, canvas, xor, dZoom, dZoomF);
                if (FMultiLine) {
                    drawBoxes(offsetX, offsetY, canvas, dZoom, dZoomF);
                }
                break;
            }
            default: {
                drawSelectionRectangle(offsetX, offsetY, canvas, xor, dZoom, dZoomF);
                break;
            }
        }
    }

    /**
     * The shape is drawn before the selection, so the dashed outline lies on top of it.
     */
    public void draw(int offsetX, int offsetY, Canvas canvas, boolean xor, double dZoom, double dZoomF, boolean isSelected, Object oCP2) {
        PaintXY(offsetX, offsetY, canvas, dZoom,dZoomF, oCP2, xor);
        if (isSelected) {
            drawSelection(offsetX,offsetY,canvas,xor,dZoom,dZoomF);
        }
    }

    public boolean PointInObjectRectangle(int XC, int YC, int Margin ) {
        // Tests against the sorted corners; Rect.contains counts the left and top edges as inside
        // and the right and bottom edges as outside.
        return getNormalizedRectangle().contains(XC, YC);
    }
    /**
     * Returns the corners as stored, so left may be greater than right; use getNormalizedRectangle
     * where order matters.
     */
    public Rect getRectangle() {
        return new Rect(FX, FY, FX2, FY2);
    }

    /**
     * Swaps corners so that left <= right and top <= bottom; FX=50 and FX2=10 give left 10 and
     * right 50.
     */
    public Rect getNormalizedRectangle() {
        int left=FX;
        int right = FX2;
        int upper=FY;
        int lower=FY2;
        if (left>right) {
            int Temp = right;
            right = left;
            left = Temp;
        }

        if (upper>lower) {
            int Temp = lower;
            lower = upper;
            upper = Temp;
        }
        return new Rect(left,upper,right,lower);
    }

    private void drawSelectionRectangle(int offsetX, int offsetY, Canvas canvas, boolean xor, double dZoom, double dZoomF) {
        Rect myRect = getNormalizedRectangle();

        // The 5-pixel padding is added after scaling, so the gap around the shape stays the same
        // at every zoom.
        myRect.left = (int) (Math.round((myRect.left + offsetX) * dZoom)) - 5;
        myRect.top = (int) (Math.round((myRect.top + offsetY) * dZoomF)) - 5;
        myRect.right = (int) (Math.round((myRect.right + offsetX) * dZoom)) + 5;
        myRect.bottom = (int) (Math.round((myRect.bottom + offsetY) * dZoomF)) + 5;

        Paint pen = new Paint();
        pen.setStyle(Paint.Style.STROKE);

        // Builds one on/off pair of 10 pixels each; the loop writes the array in pairs because
        // DashPathEffect needs an even number of intervals.
        int intervals = 2;
        float[] dashIntervals = new float[intervals];
        int totalLength = 20;
        int dash = 10;
        int space = totalLength - dash;
        for (int i = 0; i < dashIntervals.length; i = i + 2) {
            dashIntervals[i] = dash;
            dashIntervals[i + 1] = space;
        }
        float phase = 0; // Phase lets you start the dash at an offset distance

        DashPathEffect effect = new DashPathEffect(dashIntervals, phase);
        pen.setPathEffect(effect);
        if (xor) {
            pen.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.XOR));
        }

        pen.setColor(Color.RED);
        canvas.drawRect(myRect.left, myRect.top, myRect.right, myRect.bottom, pen);
    }

    /**
     * Each setter recomputes the handles at once, so they always match the most recent corner
     * values.
     */
    public void setX(int x) {FX = x;updateBoxes();}
    public void setY(int y) {FY = y;updateBoxes();}
    public void setX2(int x2) {FX2 = x2;updateBoxes();}
    public void setY2(int y2) {FY2 = y2;updateBoxes();}

    public void setObjectMetrics() {

    }

    /**
     * Places a cnBoxSize square with its top-left corner at (aLeft, aTop).
     */
    private void SetB(int BI, int aLeft, int aTop) {
        Boxes[BI].left = aLeft;
        Boxes[BI].top = aTop;
        Boxes[BI].right = aLeft + AptConst.cnBoxSize;
        Boxes[BI].bottom = aTop + AptConst.cnBoxSize;
    }

    /**
     * First resets every box to the origin; drawBoxes skips boxes whose left and top are both 0,
     * so handles a line doesn't use are not drawn.
     */
    private void updateBoxes() {
        for (int iCtr = 0; iCtr < Boxes.length; iCtr++ ) {
            Boxes[iCtr].left = 0;
            Boxes[iCtr].top=0;
            Boxes[iCtr].right=AptConst.cnBoxSize;
            Boxes[iCtr].bottom=AptConst.cnBoxSize;
        }

        // Handle offsets: -7 puts a box outside the left or top edge, +1 (-3+4) outside the right
        // or bottom edge, and -3 centers it on a midpoint. With left 100 and right 200, box 0
        // starts at x 93, box 1 at 147 and box 2 at 201.
        Rect aRect = getNormalizedRectangle();
        int XX = aRect.left;
        int YY = aRect.top;
        int XX1 = aRect.right;
        int YY1 = aRect.bottom;
        // The stored corners are compared with the sorted ones to tell which diagonal the line
        // runs along: the top-left to bottom-right diagonal gets boxes 0 and 4, and the other
        // diagonal gets boxes 2 and 6.
        if (FTyp == AptConst.ptLine) {
            // a line only gets handles at its two end points
            if ((FX==XX) && (FY==YY) && (FX2==XX1) && (FY2==YY1)) {
                SetB(0, (XX - 3 - 4), (YY - 3 - 4));
                SetB(4, (XX1 - 3 + 4), (YY1 - 3 + 4));
            }
            // The line starts at the top-right and ends at the bottom-left.
            if ((FX == XX1) && (FY==YY) && (FX2==XX) && (FY2==YY1)) {
                SetB(2, (XX1 - 3 + 4), (YY - 3 - 4));
                SetB(6, (XX - 3 - 4), (YY1 - 3 + 4));
            }

            // The line runs from the bottom-right to the top-left, so it uses the same handles as
            // the first case.
            if ((FX == XX1) && (FY==YY1) && (FX2==XX) && (FY2==YY)) {
                SetB(0, (XX - 3 - 4), (YY - 3 - 4));
                SetB(4, (XX1 - 3 + 4), (YY1 - 3 + 4));
            }
            // The line runs from the bottom-left to the top-right.
            if ((FX == XX) && (FY==YY1) && (FX2==XX1) && (FY2==YY)) {
                SetB(2, (XX1 - 3 + 4), (YY - 3 - 4));
                SetB(6, (XX - 3 - 4), (YY1 - 3 + 4));
            }
        } else {
            SetB(0, (XX - 3 - 4), (YY - 3 - 4));
            SetB(1, (XX + ((XX1 - XX) / 2) - 3), (YY - 3 - 4));
            SetB(2, (XX1 - 3 + 4), (YY - 3 - 4));
            SetB(3, (XX1 - 3 + 4), (YY + ((YY1 - YY) / 2) - 3));
            SetB(4, (XX1 - 3 + 4), (YY1 - 3 + 4));
            SetB(5, (XX + ((XX1 - XX) / 2) - 3), (YY1 - 3 + 4));
            SetB(6, (XX - 3 - 4), (YY1 - 3 + 4));
            SetB(7, (XX - 3 - 4), (YY + ((YY1 - YY) / 2) - 3));
        }
    }

    /**
     * Returns the lowest index whose box contains the point, or -1; the point must be in board
     * units, since the boxes are never scaled.
     */
    public int getSelectedBox(int iCX, int iCY) {

        for (int iCtr = 0; iCtr < Boxes.length; iCtr++ ) {
            if (Boxes[iCtr].contains(iCX, iCY)) {
                return iCtr;
            }
        }
        return -1;
    }

    /**
     * Drops references to the bitmap, board, font, points and boxes so they can be released; the
     * object isn't meant to be drawn or moved after this.
     */
    void ClearTheProperties()
    {
        Boxes = null;
        FBackColor = 0;
        FColor=0;
        FHandPoints = null;
        FObjectImage = null;
        FParentBoard = null;
        font = null;
    }

    /**
     * Reads fields in exactly the order SaveToStream writes them; coordinates go through the
     * setters, so the handles are rebuilt once FY2 is set.
     */
    public void LoadFromStream(LEDataInputStream stream, boolean BlankImages) throws IOException {
        FObjectID = stream.readInt();
        FUserID = stream.readInt();
        FTyp = stream.readInt();
        setX (stream.readInt());
        setY (stream.readInt());
        setX2 (stream.readInt());
        setY2 (stream.readInt());
        FTransparent = stream.readBoolean();
        FPenWidth = stream.readInt();
        FText =  AptConst.LEreadString(stream);
        font = AptConst.LELoadFontColor(stream);
        FRndRecRadius = stream.readInt();
        FFrame = stream.readBoolean();
        FColor = stream.readColor();
        // A text object takes its pen color from the font color loaded just above.
        if (FTyp == AptConst.ptText)
            FColor = font.FontColor;

        FBackColor = stream.readColor();
        FQuadrant = stream.readInt();
        FMultiLine = stream.readBoolean();

        if ((FTyp == AptConst.ptFreeHand)||(FTyp == AptConst.ptHighLighter)) {
            // A negative count is rejected before anything is allocated; a count of 0 gives an
            // empty point array, and each point is read as x then y.
            int iCtr = stream.readInt();
            if (iCtr < 0) {
                throw new IOException("Invalid point count: " + iCtr);
            }
            ArrayList<Point> points = new ArrayList<Point>();
            int myCtr2 = 0;
            while (myCtr2 < iCtr) {
                points.add(new Point(stream.readInt(),stream.readInt()));
                myCtr2++;
            }
            FHandPoints = points.toArray(new Point[points.size()]);
        }
        boolean isImage = stream.readBoolean();
        if (isImage) {
            // The bitmap is loaded with the object's width and height taken as absolute values;
            // FX=110 and FX2=10 pass a width of 100.
            FObjectImage = AptConst.LEloadImage(stream, Math.abs(FX2 - FX), Math.abs(FY2 - FY));
        }
    }

    /**
     * isImage requests the bitmap, but it is written only when one exists. The flag is written
     * either way, so the reader knows whether image data follows.
     */
    public void SaveToStream(LEDataOutputStream stream, boolean isImage, int imageType) throws IOException {
        stream.writeInt(FObjectID);
        stream.writeInt(FUserID);
        stream.writeInt(FTyp);
        stream.writeInt(FX);
        stream.writeInt(FY);
        stream.writeInt(FX2);
        stream.writeInt(FY2);
        stream.writeBoolean(FTransparent);
        stream.writeInt(FPenWidth);
        AptConst.LEsaveString(stream, FText);
        AptConst.saveFont(stream, font);
        stream.writeInt(FRndRecRadius);
        stream.writeBoolean(FFrame);
        stream.writeColor(FColor);
        stream.writeColor(FBackColor);
        stream.writeInt(FQuadrant);
        stream.writeBoolean(FMultiLine);

        if ((FTyp==AptConst.ptFreeHand)||(FTyp == AptConst.ptHighLighter)) {

            // The point count comes before the x,y pairs, which is how LoadFromStream reads them
            // back.
            stream.writeInt(FHandPoints.length);
            for (int iCtr = 0; iCtr<FHandPoints.length; iCtr++) {
                stream.writeInt(FHandPoints[iCtr].x);
                stream.writeInt(FHandPoints[iCtr].y);
            }
        }

        if (isImage) {
            isImage = (FObjectImage!= null);
        }
        stream.writeBoolean(isImage);
        if (isImage) {
            // -1 means the caller leaves the choice to this object's FImageType.
            if (imageType==-1)
                imageType=FImageType;
            // only image types 1 and 2 are written; anything else falls back to 1
            if ((imageType != AptConst.imgTypeJPG) && (imageType != AptConst.imgTypePNG))
                imageType=AptConst.imgTypeJPG;
            AptConst.LEsaveImage(stream, FObjectImage, imageType);
        }
    }
}
