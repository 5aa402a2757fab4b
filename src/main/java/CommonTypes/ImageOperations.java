/*
 * Static helpers for Android camera frames and bitmaps. They copy android.media.Image planes into
 * packed byte arrays, either plane by plane or as a Y plane followed by interleaved VU pairs, and
 * convert RGB pixel data into those YUV layouts with integer or floating-point formulas. Other
 * helpers rotate and aspect-fit bitmaps, build a preview transform matrix, pick a power-of-two
 * sample size for decoding, and map app pixel-format codes to Bitmap configs. The methods keep no
 * per-call state; the public static constants, masks and colour table are the only shared data.
 */
package CommonTypes;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.Image;
import android.view.Surface;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

public class ImageOperations {

    /**
     * Builds a matrix that maps the buffer onto the view. Note that texHeight comes before
     * texWidth. For ROTATION_90 and ROTATION_270 it centres the buffer rectangle on the view and
     * maps view to buffer with FILL. It then scales by the larger ratio so the result covers the
     * view, and rotates. ROTATION_180 only rotates about the view centre, and ROTATION_0 returns
     * the identity matrix.
     */
    public static Matrix configureTransform(int viewWidth,int viewHeight,  int texHeight, int texWidth,int mRotation)
    {
        Matrix matrix = new Matrix();
        RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
        RectF bufferRect = new RectF(0, 0, texWidth, texHeight);
        float centerX = viewRect.centerX();
        float centerY = viewRect.centerY();
        if (Surface.ROTATION_90 == mRotation || Surface.ROTATION_270 == mRotation) {
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
            float scale = Math.max(
                    (float) viewHeight / texWidth,
                    (float) viewWidth / texHeight);
            matrix.postScale(scale, scale, centerX, centerY);
            // Surface rotation constants are 0 to 3, so ROTATION_90 (1) gives -90 degrees and
            // ROTATION_270 (3) gives +90 degrees.
            matrix.postRotate(90 * (mRotation - 2), centerX, centerY);
        } else if (Surface.ROTATION_180 == mRotation) {
            matrix.postRotate(180, centerX, centerY);
        }
        return matrix;
    }

    /**
     * Copies every plane into one array, plane after plane, with row-stride padding removed. Plane
     * 0 keeps full width and height, and later planes are taken at half width and half height.
     * Pixel-strided planes are reduced to one byte per sample by the generic branch.
     */
    public static byte[] getDataFromImage(Image image) {
        int format = image.getFormat();
        int w = image.getWidth();
        int h = image.getHeight();
        Image.Plane[] planes = image.getPlanes();
        int dataIndex = 0;
        int bytesPerPixel;
        int row_stride;
        // The output size comes from the format's bits per pixel, e.g. a 12-bit YUV format at
        // 640x480 gives 640*480*12/8 = 460800 bytes.
        byte[] data = new byte[w*h*ImageFormat.getBitsPerPixel(format)/8];
        // Scratch row for the generic branch, sized from plane 0's row stride.
        byte[] rowData = new byte[planes[0].getRowStride()];

        for (int i = 0; i < planes.length; i++) {
            ByteBuffer buffer = planes[i].getBuffer();
            row_stride = planes[i].getRowStride();
            int pixelStride = planes[i].getPixelStride();

            // Plane 0 is read at full size and every later plane at half width and half height, as
            // for 4:2:0 chroma.
            int w1 = (i == 0) ? w : w / 2;
            int h1 = (i == 0) ? h : h / 2;
            for (int row = 0; row < h1; row++) {
                // For a 12-bit format the integer division gives 1 byte per pixel, so the fast
                // path runs only when a plane's samples are contiguous.
                bytesPerPixel=ImageFormat.getBitsPerPixel(format)/8;

                if (pixelStride == bytesPerPixel) {
                    //Special case: optimized read of the entire row
                    int length = w1 * bytesPerPixel;
                    buffer.get(data, dataIndex, length);
                    // Advance buffer the remainder of the row stride, but not past its end
                    buffer.position(Math.min(buffer.position() + row_stride - length, buffer.limit()));
                    dataIndex += length;
                } else {
                    // Generic case: read the row and take every pixelStride-th byte
                    buffer.get(rowData, 0, Math.min(row_stride, buffer.limit() - buffer.position()));
                    for (int col = 0; col < w1; col++) {
                        data[dataIndex++] = rowData[col * pixelStride];
                    }
                }
            }
        }
        return data;
    }

    /**
     * Produces a Y plane of width*height bytes followed by chroma rows. Each chroma row holds
     * width/2 V,U pairs built from planes 2 and 1, which is the NV21 layout.
     */
    public static byte[] yuvImageToByteArray(Image image) {

        int width = image.getWidth();
        int height = image.getHeight();
        Image.Plane[] planes = image.getPlanes();

        // Y plus quarter-size U and V: e.g. 4x4 gives 16 + 8 = 24 bytes.
        byte[] result = new byte[width * height * 3 / 2];

        int stride = planes[0].getRowStride();

        if (stride == width) {
            // Copy whole plane from buffer into |result| at once.
            planes[0].getBuffer().get(result, 0, width * height);
        } else {
            // Copy row by row respecting stride.
            // Stride >= width, therefore resultPos <= pos.
            ByteBuffer buffer = planes[0].getBuffer();
            for (int i = 0; i < height; ++i) {
                // Each Y row starts at i*stride in the source but at i*width in the result, which
                // skips the padding at the end of each row.
                buffer.position(i * stride);
                buffer.get(result, i * width, width);
            }
        }

        int stride_u = planes[1].getRowStride();
        int pixelStride = planes[1].getPixelStride();

        // One chroma row per plane is buffered, clamped to what remains because the last row may
        // be shorter than the stride.
        byte[] result_u = new byte[stride_u];
        byte[] result_v = new byte[stride_u];

        // Interleave the chroma planes as VU pairs after the Y plane
        for (int i = 0; i < height / 2; ++i) {
            // Chroma row i starts width*i bytes after the Y plane, because each row carries
            // width/2 pairs of two bytes.
            int resultPos=width*i+width*height;

            planes[1].getBuffer().position(stride_u * i);
            planes[1].getBuffer().get(result_u, 0, Math.min(stride_u, planes[1].getBuffer().remaining()));

            planes[2].getBuffer().position(stride_u * i);
            planes[2].getBuffer().get(result_v, 0, Math.min(stride_u, planes[2].getBuffer().remaining()));

            for(int j = 0;j<width/2;j++)
            {
                // V goes first and U second in each pair. The pixel stride of plane 1 is used to
                // step through both chroma rows.
                result[resultPos+j*2]  =result_v[j* pixelStride];
                result[resultPos+j*2+1]  =result_u[j* pixelStride];
            }
        }

        return result;
    }

    /**
     * Expects 4 bytes per pixel in R, G, B, unused order and returns width*height*3/2 bytes as
     * NV21. Y values are written for every pixel, and one V,U pair for every even pixel on every
     * even row.
     */
    public static byte [] RGBtoNV21(byte [] argb, int inputWidth, int inputHeight) {
        int argbIndex = 0;
        // byte buffer to be handled
        byte [] nv21 = new byte[inputWidth * inputHeight * 3/2];
        int yIndex = 0;
        int uvIndex = inputWidth * inputHeight;

        // Worked value: white (255,255,255) gives Y = ((220*255+128)>>8)+16 = 235, U = V = 128,
        // while black gives Y = 16.
        int R, G, B, a,Y, U, V;
        int index = 0;
        for (int j = 0; j < inputHeight; j++) {
            for (int i = 0; i < inputWidth; i++) {
                // first three bytes are R, G, B; the fourth is unused
                R = (argb[argbIndex++] & 0xff);
                G = (argb[argbIndex++] & 0xff);
                B = (argb[argbIndex++] & 0xff);
                a = (argb[argbIndex++] & 0xff);

                // well known RGB to YUV algorithm
                Y = ( (  66 * R + 129 * G +  25 * B + 128) >> 8) +  16;
                U = ( ( -38 * R -  74 * G + 112 * B + 128) >> 8) + 128;
                V = ( ( 112 * R -  94 * G -  18 * B + 128) >> 8) + 128;
                // NV21 has a plane of Y and interleaved planes of VU each sampled by a factor of 2
                //    meaning for every 4 Y pixels there are 1 V and 1 U.  Note the sampling is every other
                //    pixel AND every other scanline.
                nv21[yIndex++] = (byte) ((Y < 0) ? 0 : ((Y > 255) ? 255 : Y));
                // index counts pixels across the whole image, not columns, so its parity matches
                // the column only when the width is even.
                if (j % 2 == 0 && index % 2 == 0) {
                    nv21[uvIndex++] = (byte)((V<0) ? 0 : ((V > 255) ? 255 : V));
                    nv21[uvIndex++] = (byte)((U<0) ? 0 : ((U > 255) ? 255 : U));
                }

                index ++;
            }
        }
        return nv21;
    }

    /**
     * App-level pixel-format codes consumed by ImageTypeFromPixelFormat and produced by
     * GetPixelFormatFromQualityLevel.
     */
    public static final int pfDevice = 0, pf1bit = 1, pf4bit = 2, pf8bit = 3,
            pf15bit = 4, pf16bit = 5, pf24bit = 6, pf32bit = 7, pfCustom = 8,pf24bit_LE=9;
    /**
     * RGB565 masks: red in the top 5 bits, green in the middle 6 and blue in the low 5.
     */
    public static int rMask16=0xF800,gMask16=0x7E0,bMask16=0x1F;
    /**
     * 32-bit masks that pick the three most significant bytes of an int as red, green and blue.
     */
    public static int rMask32=0xFF000000,gMask32=0x00FF0000,bMask32=0x0000FF00;

    /**
     * Turns a signed byte into 0..255, e.g. (byte)0xF0, which is -16, becomes 240.
     */
    public static int unsignedByteToInt(byte b) {
        return b & 0xFF;
    }

    /**
     * Returns byte n counted from the most significant end. For p = 0x11223344 and n = 1, shifting
     * left 8 gives 0x22334400, and the arithmetic shift right by 24 then leaves 0x22.
     */
    public static byte byteFromInt (int p,int n)
    {
        return (byte)(p << n*8 >> 24);
    }
    /**
     * Counts bytes from the least significant end, so n = 0 is the low byte and n = 1 the high
     * byte of the short.
     */
    public static byte byteFromShort (short p,int n)
    {
        int m = (p >> n*8)&0xff;
        return (byte)m;
    }

    /**
     * Colour table of 24-bit RGB ints with no alpha, searched by indexByColor.
     */
    public static int cmap[] = {
            0, 8388608, 32768, 8421376, 128, 8388736, 32896, 12632256, 12639424, 10930928, 51,
            3342336, 3342387, 13107, 1447446, 1842204, 2236962, 2697513, 5592405, 5066061, 4342338, 3750201, 16743552,
            16732240, 14024851, 13430015, 15718086, 15198166, 11381136, 3407616, 6684672, 10027008, 13369344, 13056,
            3355392, 6697728, 10040064, 13382400, 16724736, 26112, 3368448, 6710784, 10053120, 13395456, 16737792,
            39168, 3381504, 6723840, 10066176, 13408512, 16750848, 52224, 3394560, 6736896, 10079232, 13421568,
            16763904, 6749952, 10092288, 13434624, 65331, 3342591, 6684723, 10027059, 13369395, 16711731, 13311,
            3355443, 6697779, 10040115, 13382451, 16724787, 26163, 3368499, 6710835, 10053171, 13395507, 16737843,
            39219, 3381555, 6723891, 10066227, 13408563, 16750899, 52275, 3394611, 6736947, 10079283, 13421619,
            16763955, 3407667, 6750003, 10092339, 13434675, 16777011, 102, 3342438, 6684774, 10027110, 13369446,
            16711782, 13158, 3355494, 6697830, 10040166, 13382502, 16724838, 26214, 3368550, 6710886, 10053222,
            13395558, 39270, 3381606, 6723942, 10066278, 13408614, 16750950, 52326, 3394662, 10079334, 13421670,
            16764006, 65382, 3407718, 10092390, 13434726, 16711884, 13369599, 39321, 10040217, 10027161, 13369497, 153,
            3355545, 6684825, 13382553, 16711833, 26265, 3368601, 6697881, 10053273, 13395609, 16724889, 3381657,
            6723993, 10066329, 13408665, 16751001, 52377, 3394713, 6736998, 10079385, 13421721, 16764057, 65433,
            3407769, 6737049, 10092441, 13434777, 16777113, 204, 3342489, 6684876, 10027212, 13369548, 13209, 3355596,
            6697932, 10040268, 13382604, 16724940, 26316, 3368652, 6710937, 10053324, 13395660, 16737945, 39372,
            3381708, 6724044, 10066380, 13408716, 16751052, 52428, 3394764, 6737100, 10079436, 13421772, 16764108,
            65484, 3407820, 6750105, 10092492, 13434828, 16777164, 3342540, 6684927, 10027263, 13260, 3355647, 6697983,
            10040319, 13382655, 16724991, 26367, 3368703, 6710988, 10053375, 13395711, 16737996, 39423, 3381759,
            6724095, 10066431, 13408767, 16751103, 52479, 3394815, 6737151, 10079487, 13421823, 16764159, 3407871,
            6750156, 10092543, 13434879, 16737894, 6750054, 16777062, 6711039, 16738047, 6750207, 10813473, 6250335,
            7829367, 8816262, 9868950, 13355979, 11711154, 14145495, 14540253, 14935011, 15395562, 15856113, 16316664,
            16776176, 10526884, 8421504, 16711680, 65280, 16776960, 255, 16711935, 65535, 16777215
    };


    /**
     * Linear search that returns the first table index whose colour equals c, or -1 when there is
     * none.
     */
    public static int indexByColor (int c) {
        int entry;
        for (int i = 0; i < 256; i++) {
            entry = cmap[i];

            // Color.rgb sets alpha to 0xFF, so c only matches if it is an opaque colour.
            int cc = Color.rgb(Color.red(entry), Color.green(entry), Color.blue(entry));
            if (cc == c)
                return i;
        }
        return -1;

    }

    /**
     * Sizes the buffer at 4 bytes per pixel, which matches ARGB_8888. copyPixelsToBuffer throws if
     * the buffer is smaller than the bitmap's pixel data.
     */
    public static byte[] Bitmap32ToByteArray(Bitmap imageBitmap) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(imageBitmap.getWidth() * imageBitmap.getHeight() * 4);
        imageBitmap.copyPixelsToBuffer(byteBuffer);
        return byteBuffer.array();
    }

    /**
     * One short per pixel, which matches 2-byte configs such as RGB_565.
     */
    public static short[] Bitmap16ToShortArray(Bitmap imageBitmap) {
        ShortBuffer shortBuffer = ShortBuffer.allocate(imageBitmap.getWidth() * imageBitmap.getHeight());
        imageBitmap.copyPixelsToBuffer(shortBuffer);
        return shortBuffer.array();
    }

    /**
     * Only pf16bit maps to RGB_565. Every other code, including ones not listed, falls back to
     * ARGB_8888.
     */
    public static Bitmap.Config ImageTypeFromPixelFormat( int pf) {
        Bitmap.Config v = Bitmap.Config.ARGB_8888;
        switch (pf) {

            case pf8bit:
                v = Bitmap.Config.ARGB_8888;
                break;
            case pf16bit:
                v = Bitmap.Config.RGB_565;
                break;
            case pf24bit:
                v = Bitmap.Config.ARGB_8888;
                break;
            case pf24bit_LE:
                v = Bitmap.Config.ARGB_8888;
                break;
            case pf32bit:
                v = Bitmap.Config.ARGB_8888;
                break;


        }
        return v;
    }

    /**
     * The float quality is truncated to an int, e.g. 85.9 becomes 85, before being passed to
     * compress, which expects 0 to 100.
     */
    public static void BitmapToJpg(Bitmap imageBitmap, float colorQuality,OutputStream out)
    {
        imageBitmap.compress(Bitmap.CompressFormat.JPEG, (int) colorQuality, out);
    }

    /**
     * Sums the unsigned bytes in [start, start+width). Each term is non-negative, so an all-zero
     * range gives true.
     */
    static public boolean isBlackLine8 (byte [] argb, int start, int width)
    {
        int accum =0;
        for (int i = start; i <start+ width; i++) {
            accum += argb[i] & 0xff;
        }
        return (0==accum);
    }

    /**
     * Same check over 16-bit samples read as unsigned values 0..65535.
     */
    static public boolean isBlackLine16 (short [] argb, int start, int width)
    {
        int accum =0;
        for (int i = start; i <start+ width; i++) {
            accum += argb[i] & 0xffff;
        }
        return (0==accum);
    }

    /**
     * Checks only the three low bytes of each int through byteFromInt(n = 1, 2, 3), so the top
     * byte (alpha in ARGB) is ignored.
     */
    static public boolean isBlackLine24 (int [] argb, int start, int width)
    {
        int accum =0;
        for (int i = start; i <start+ width; i++) {
            accum += ImageOperations.byteFromInt(argb[i],1) & 0xff;
            accum += ImageOperations.byteFromInt(argb[i],2) & 0xff;
            accum += ImageOperations.byteFromInt(argb[i],3) & 0xff;
        }
        return (0==accum);
    }


    static public boolean isBlackLine32bit (byte [] argb)
    {
        return true;
    }

    /**
     * Rotates about the centre and sizes a new ARGB_8888 bitmap to the rotated bounding box. For
     * example, 100x50 rotated 90 degrees about (50,25) maps to a box from (25,-25) to (75,75). The
     * translate (-25, +25) then moves it onto a 50x100 bitmap.
     */
    public static Bitmap RotateImage(Bitmap bitmap, double degrees)
    {
        Matrix matrix = new Matrix();
        matrix.setRotate((float)degrees, bitmap.getWidth()/2, bitmap.getHeight()/2);
        // Create a bounding box capable of holding our image
        // pass in original source image bounds to find box bounds
        RectF srcBounding = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        RectF destBounding = new RectF();
        // mapRect gives the axis-aligned bounds of the rotated source. Its width and height are
        // later truncated to ints.
        matrix.mapRect(destBounding, srcBounding);
        // move the rotated image to the new bitmap's origin
        matrix.postTranslate(-destBounding.left, -destBounding.top);
        // create our final bitmap with correct dimensions
        Bitmap destBitmap = Bitmap.createBitmap((int)destBounding.width(),
                (int)destBounding.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(destBitmap);
        canvas.drawBitmap(bitmap, matrix, new Paint());
        return destBitmap;
    }

    /**
     * Rotates about the origin and lets Bitmap.createBitmap size the result, with filtering on.
     */
    public static Bitmap RotateImage1(Bitmap source, float angle)
    {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);

    }
    /**
     * Returns src unchanged for 0 degrees or null. Otherwise it rotates by the negated angle about
     * the centre.
     */
    public  static Bitmap RotateImage2(Bitmap src,int degree) {

        if (degree == 0 || src == null) {
            return src;
        }

        // create new matrix object
        Matrix matrix = new Matrix();
        matrix.setRotate(degree * -1, src.getWidth() / (float) 2, src.getHeight() / (float) 2);

        // create new bitmap object
        try {
            Bitmap bmp = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
            // When a new bitmap was produced the source is recycled, so callers must not use the
            // bitmap they passed in after this call.
            if (src != bmp) {
                src.recycle();
                src = bmp;
            }
        } catch (OutOfMemoryError e) {
            throw e;
        }

        return src;
    }

    /**
     * Returns the largest rectangle with the source's aspect ratio that fits inside receivingRect,
     * centred on the axis with spare room.
     */
    public static Rect AspectFittedRect(Rect sourceRect, Rect receivingRect)
    {
        // Set scale based on which dimension is most out of bounds.
        Rect dest=new Rect(receivingRect);

        // A source wider in proportion than the receiving rect fits its width. Math.max keeps a
        // zero height from dividing by zero.
        boolean areHoriz = ((float) sourceRect.width() / Math.max(sourceRect.height(), 1) >
                (float) receivingRect.width() / Math.max(receivingRect.height(), 1));

        if (areHoriz) {
            // Example: a 1600x900 source into a 400x400 rect is wider in proportion, so height =
            // 400*900/1600 = 225.
            int height = (int) ((float) receivingRect.width() * sourceRect.height() / Math.max((float)sourceRect.width(), 1));

            // The compound assignment truncates to int: (400-225)/2.0 = 87.5 gives top 87 and
            // bottom 312.
            dest.top += (receivingRect.height() - height)/2.0; // Center the image in the receiving rect.
            dest.bottom = dest.top + height;
        }
        else {
            int width = (int) ((float) receivingRect.height() * sourceRect.width() / Math.max((float)sourceRect.height(), 1));

            dest.left += (receivingRect.width() - width)/2.0;
            dest.right = dest.left + width;
        }
        return dest;
    }

    /**
     * Doubles the sample size while both halved dimensions divided by it still exceed the request.
     * For a 4000x3000 image and a 1000x1000 request, the halves are 2000x1500. Size 1 passes, size
     * 2 gives 750, which is not above 1000, so the result is 2.
     */
    public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            // Calculate ratios of height and width to requested height and width
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                // Powers of two are kept because the decoder works best with them.
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Decodes twice: once only for the bounds, then at the chosen sample size.
     */
    public static Bitmap decodeSampledBitmapFromByteArray(byte []res,
                                                          int reqWidth, int reqHeight) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, this call returns no bitmap and only fills outWidth and
        // outHeight. If the bytes cannot be decoded these stay negative, the sample size stays 1,
        // and the second decode returns null.
        BitmapFactory.decodeByteArray(res, 0, res.length, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(res, 0, res.length, options);
    }

    /**
     * Converts a quarter-turn index to degrees, e.g. 3 gives 270.
     */
    public static float AngleFromIdx(int dir)
    {
        return (float) (dir * 90.0);
    }

    /**
     * Quality 1 maps to pf8bit and 2 to pf16bit. Every other value maps to pf24bit. The constants
     * are compile-time ints small enough to assign to a byte.
     */
    public static byte GetPixelFormatFromQualityLevel(int qual)
    {

        byte pixelFormat;
        switch (qual) {
            case 1: pixelFormat = pf8bit;
                break;
            case 2: pixelFormat = pf16bit;
                break;
            default:
                pixelFormat = pf24bit;
        }
        return pixelFormat;
    }

    /**
     * Reads ints packed as 0xRRGGBB, ignores the top byte, and writes planar I420: a Y plane, then
     * a U plane, then a V plane.
     */
    public static byte[] colorconvertRGB_IYUV_I420(int [] arrayRGB, int width, int height){
        byte[] outputArray = new byte[width * height * 3 / 2];


        int frameSize = width * height;
        int  yIndex = 0,  R, G, B, Y, U, V, iIndex = 0;

        // U starts right after Y, and V starts a quarter of the frame later. For 4x4 that puts U
        // at 16 and V at 20.
        int uIndex = frameSize;
        int vIndex = frameSize + frameSize / 4;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {

                R = ( 0xff0000 & arrayRGB[iIndex]) >> 16;
                G = (0xff00 & arrayRGB[iIndex]) >> 8;
                B = (0xff & arrayRGB[iIndex]) >> 0;

                Y = ( (  66 * R + 129 * G +  25 * B + 128) >> 8) +  16;
                U = ( ( -38 * R -  74 * G + 112 * B + 128) >> 8) + 128;
                V = ( ( 112 * R -  94 * G -  18 * B + 128) >> 8) + 128;

                // I420 has a plane of Y followed by a U plane and a V plane, each sampled by a factor of 2
                //    meaning for every 4 Y pixels there are 1 U and 1 V.  Note the sampling is every other
                //    pixel AND every other scanline.
                outputArray[yIndex++] = (byte) ((Y < 0) ? 0 : ((Y > 255) ? 255 : Y));
                // iIndex is the running pixel count, so the chroma sampling matches even columns
                // on even rows only when the width is even.
                if (j % 2 == 0 && iIndex % 2 == 0) {
                    outputArray[uIndex++] = (byte)((U<0) ? 0 : ((U > 255) ? 255 : U));
                    outputArray[vIndex++] = (byte)((V<0) ? 0 : ((V > 255) ? 255 : V));
                }

                iIndex++;
            }
        }


        return outputArray;
    }

    /**
     * Floating-point version that writes a Y plane followed by interleaved V,U pairs into a
     * caller-supplied array. That array needs at least width*height*3/2 bytes, and the input 4
     * bytes per pixel, with the fourth byte read but unused.
     */
    public static void rgbToYuv(byte[] rgba, int width, int height,
                                byte[] outputArrayI420) {
        int size = width * height;

        int indexYUV = 0;
        int indexUV = size;
        int indexRGBA = 0;

        int r, g, b, a;
        double yd, ud, vd;
        int y, u, v;
        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                r = unsignedByteToInt(rgba[indexRGBA++]);
                g = unsignedByteToInt(rgba[indexRGBA++]);
                b = unsignedByteToInt(rgba[indexRGBA++]);
                a = unsignedByteToInt(rgba[indexRGBA++]);

                // Worked value: white gives yd = 0.859*255+16, about 235.0, and ud = vd = 128.0.
                yd =   0.257 * r + 0.504 * g + 0.098 * b +  16.0;
                ud = -0.148 * r  - 0.291 * g + 0.439 * b + 128.0;
                vd =  0.439 * r  - 0.368 * g - 0.071 * b + 128.0;

                // The casts truncate toward zero before clamping, so 235.9 becomes 235.
                y = (int)yd;
                u = (int)ud;
                v = (int)vd;


                y = Math.max(0, Math.min(255, y));
                u = Math.max(0, Math.min(255, u));
                v = Math.max(0, Math.min(255, v));

                // Y plane followed by interleaved VU pairs

                outputArrayI420[indexYUV++] = (byte)(y);
                // Uses the column j and row i parity, so one V,U pair is written per 2x2 block.
                if ( ((j & 1) == 0) && ((i & 1) == 0) ) {
                    outputArrayI420[indexUV++] = (byte)( v);
                    outputArrayI420[indexUV++] = (byte)( u);
                }

            }
        }
    }


}
