/*
 * Decodes one frame of a shared screen into an Android bitmap. A caller first reads the header
 * with readFromStream, then the compressed bytes with readFrameData. Last, decompressFrame
 * inflates the bytes with jzlib and walks a list of row segments, pasting each into the bitmap
 * with one of three pixel decoders chosen by planesize. Plain frames replace pixels. XOR frames
 * combine the new data with what the bitmap already holds, and for 8-bit data with the palette
 * indices kept in the caller's colorIndices. One instance is reused for every frame of a share.
 */
package appshare;

import CommonTypes.ImageOperations;
import CommonTypes.LEDataInputStream;
import CommonTypes.LEDataOutputStream;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.InflaterInputStream;

import com.jcraft.jzlib.ZInputStream;

public class TAppShareFrame {
    
    //frame descriptor    
    public int FrameNo;
    public boolean KeyFrame;
    public boolean XorFrame;
    /**
     * The number of compressed bytes after the header; readFrameData reads exactly this many.
     */
    public int FrameSize;
    public int MsecsOffset;    
    
    public TAppShareFrame(int FrNo, boolean KF, boolean XF, int MsecsOfst, int FrameSz) {
        FrameNo = FrNo;
        KeyFrame = KF;
        XorFrame = XF;
        FrameSize = FrameSz;
        MsecsOffset = MsecsOfst;
    }
    
    //compressed frame buffer
    public byte[] compressedFrameBuffer;
    
    /**
     * Bytes per pixel in the segment data: 1, 2 or 3 by pixel format. A format the constructor
     * does not list leaves it at 1, so that format is decoded as 8-bit.
     */
    private int planesize = 1;
    /**
     * Set from each decompressed frame. Width is also the row stride for getPixels, setPixels and
     * colorIndices.
     */
    private int Width, Height, Pieces;
    
     public TAppShareFrame(TAppShareStruct struct) {
        switch(struct.PixelFormat)  {
           case ImageOperations.pf8bit: planesize = 1; break;
           case ImageOperations.pf16bit: planesize = 2; break;
           case ImageOperations.pf24bit: planesize = 3; break;
        }     
     }
    
    public void readFromStream(LEDataInputStream stream) throws IOException {
        FrameNo = stream.readInt();
        KeyFrame = stream.readBoolean();
        XorFrame = stream.readBoolean();
        FrameSize = stream.readInt();
        MsecsOffset = stream.readInt();
    }

    public void writeToStream(LEDataOutputStream stream) throws IOException {
        stream.writeInt(FrameNo);
        stream.writeBoolean(KeyFrame);
        stream.writeBoolean(XorFrame);
        stream.writeInt(FrameSize);
        stream.writeInt(MsecsOffset);
    }

    public void readFrameData(LEDataInputStream stream) throws IOException {
        // read in chunks so that memory grows only with the data actually received
        int remaining = Math.max(FrameSize, 0);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] chunk = new byte[Math.min(remaining, 65536)];
        while(remaining > 0) {
        	if(remaining < chunk.length)
        		chunk = new byte[remaining];
        	stream.readFully(chunk);
        	data.write(chunk, 0, chunk.length);
        	remaining -= chunk.length;
        }
        compressedFrameBuffer = data.toByteArray();
    }
    
    /**
     * Returns true only if len pixels starting at xofs on row y lie inside the bitmap and, for
     * 8-bit data, inside colorIndices with Width as the row stride. The sums use long so that
     * large stream values cannot wrap around and pass the check.
     */
    private boolean fitsSurface(Bitmap paintSurface, int[] colorIndices, int xofs, int y, int len) {
        if(xofs < 0 || y < 0 || (long) xofs + len > paintSurface.getWidth() || y >= paintSurface.getHeight())
            return false;
        if(planesize == 1)
            return colorIndices != null && (long) y * Width + xofs + len <= colorIndices.length;
        return true;
    }
    
    
    private static byte[] decompressBuffer(byte[] buf) {

        // Inflates the whole buffer one byte at a time. On an IOException it prints the trace and
        // returns whatever was inflated so far.
        InflaterInputStream f = new InflaterInputStream(new ByteArrayInputStream(buf));
        ByteArrayOutputStream ifs = new ByteArrayOutputStream(); 
        
        int v;
        try {
            v = f.read();
            while(v > -1) {
                ifs.write(v);
                v = f.read();
            }
            f.close();        
        }
        catch(IOException ex) {
            ex.printStackTrace();
        }         
        return ifs.toByteArray();
    }
    
    public void decompressFrame(TAppShareStruct ass, Bitmap paintSurface, int[] colorIndices) {

        ByteArrayInputStream bis = new ByteArrayInputStream(this.compressedFrameBuffer);
        ZInputStream zlibIs = new ZInputStream(bis);
        LEDataInputStream uncompressedInputStream = new LEDataInputStream(zlibIs);
    	
    	try {
            // compression id, not used
            uncompressedInputStream.readByte();
            // The inflated data starts with a compression byte that is skipped, then Width, Height
            // and Pieces. Segment records follow, each holding Y, PieceId and RLESize and then
            // planesize*RLESize pixel bytes.
            Width = uncompressedInputStream.readInt();
            Height = uncompressedInputStream.readInt();
            Pieces = uncompressedInputStream.readInt();
            
            int Y, PieceId, RLESize;            
            boolean stop = false;

            Y = 0; PieceId = 0; RLESize = 0;
            
            try {
                while(!stop) {
                    Y = uncompressedInputStream.readInt();
                    PieceId = uncompressedInputStream.readInt();
                    RLESize = uncompressedInputStream.readInt();

                    // The first record failing these checks stops the loop, as does an IOException
                    // from reading past the end; segments already pasted stay. A piece starts at
                    // PieceId*(Width/Pieces), so with Width 800 and Pieces 4, piece 2 starts at
                    // x=400.
                    if((RLESize > 0 & RLESize <= Width) & (Y >= 0 & Y <= Height) & (PieceId >= 0 & PieceId <= Pieces) & (Pieces > 0)
                            && fitsSurface(paintSurface, colorIndices, PieceId * (Width/Pieces), Y, RLESize)) {
                        //decompress Pack
                        byte[] ba = new byte[planesize*RLESize];
                        uncompressedInputStream.readFully(ba);

	                	// xofs on image
	                    int xofs = PieceId * (Width/Pieces);	                    
	                    int[] pix = new int[RLESize];
	                    // The row's current pixels are fetched first so XOR decoders can combine
	                    // with them; plain decoders overwrite them.
	                    paintSurface.getPixels(pix, 0, Width, xofs, Y, RLESize, 1);
	                    
	                    if(planesize == 3)
	                    	Paste24(pix, ba); // 24-bit pixel
	                    
	                    if(planesize == 2)
	                    	Paste16(pix, ba); // 16-bit pixel
	                    
	                    if(planesize == 1)
	                    	Paste8(pix, ba, xofs, Y, colorIndices); // 8-bit pixel
	       
	                    //paste to surface
	                    paintSurface.setPixels(pix, 0, Width, xofs, Y, RLESize, 1);
	                }
	                else {
	                    stop = true;
	                   
	                }
                }
            }
            catch(IOException ex) {
            	// ignore
            }
            
            uncompressedInputStream.close();
            zlibIs.close();
            bis.close();
    	}
    	catch(IOException ex) {
    		Logger.getLogger(TAppShareFrame.class.getName()).log(Level.SEVERE, null, ex);
    	}
    	
    }
    
    private void Paste8(int []pix, byte[] source, int xofs, int y, int[] colorIndices) {
        
        int index = 0;
        int p, lindex;
        int ofs = y*Width + xofs;     
        for(int x=0; x<pix.length; x++) {
            p = ImageOperations.cmap[ImageOperations.unsignedByteToInt(source[x])];
            lindex = Width*y;
            
            // For a plain frame the byte is a palette index looked up in ImageOperations.cmap and
            // stored in colorIndices. For an XOR frame the stored index is XORed with the byte,
            // and the result is both looked up and stored, so the next XOR frame builds on it.
            // lindex + xofs equals ofs.
            if(XorFrame){
               int xored=(colorIndices[lindex + xofs+index]^ImageOperations.unsignedByteToInt(source[x]));
               p = ImageOperations.cmap[xored];
               pix[x] = Color.rgb(Color.red(p), Color.green(p), Color.blue(p));
               colorIndices[ofs+index]=xored;
            }
            else {
            	pix[x] = Color.rgb(Color.red(p), Color.green(p), Color.blue(p));
            	colorIndices[ofs+index] = ImageOperations.unsignedByteToInt(source[x]);
            }
           
           index++;
        }
    }
    
    private void Paste16(int []pix, byte[] source) {
        int w,rr,gg,bb;
           
           int index = 0;
           for(int x=0; x<pix.length; x++) {
              // Two bytes per pixel, low byte first, holding 5 bits of blue, 6 of green and 5 of
              // red from the bottom.
              w = (source[index] & 0xFF) | ((source[index+1] & 0xFF) << 8);

              bb = (w & ((1 << 5)-1)); // blue
              gg = ((w >> 5) & ((1 << 6)-1)); // green;
              rr = ((w >> (5+6)) & ((1 << 5)-1)); // red

              //expand 5:6:5 into 8:8:8
              bb = (bb << 3) | (bb >> 2);
              // Each channel is widened to 8 bits by repeating its top bits in the low bits, so
              // blue 31 becomes 248|7=255 while 0 stays 0.
              gg = (gg << 2) | (gg >> 4);
              rr = (rr << 3) | (rr >> 2);
                      
              
              // The packed colour has a zero alpha byte, so in XOR mode the existing pixel's alpha
              // passes through unchanged.
              w = (rr << 16) | (gg << 8)| bb;              
              if(XorFrame)
            	  pix[x] = w ^ pix[x];
              else
            	  pix[x] = w;              
              index+=2;
           }
    }
    
    private void Paste24(int []pix, byte[] source) {
        int index = 0;
        for(int x=0; x<pix.length; x++) {
           // Three bytes per pixel in blue, green, red order. Alpha is forced to 0xFF in both
           // modes.
           if(XorFrame) {
                  int r = Color.red(pix[x]);
                  int g = Color.green(pix[x]);
                  int b = Color.blue(pix[x]);                

                  pix[x] = Color.argb(0xFF,
                          r ^ ImageOperations.unsignedByteToInt(source[index + 2]),
                          g ^ ImageOperations.unsignedByteToInt(source[index + 1]),
                          b ^ ImageOperations.unsignedByteToInt(source[index])
                          );

           }
           else {
               pix[x] = Color.argb(0xFF,
                          ImageOperations.unsignedByteToInt(source[index+2]),
                          ImageOperations.unsignedByteToInt(source[index+1]),
                          ImageOperations.unsignedByteToInt(source[index])
                       );
           }
           index+=3;
        }  
        
    }

    
    // close 
    public void clear() {        
        // Drops only the compressed data. The header fields and planesize stay, so the instance
        // can read the next header.
        compressedFrameBuffer = null;
    }

    public int getSize() {
        // 14 matches the header if each boolean takes one byte: three ints plus two booleans.
        return 14;
    }
}
