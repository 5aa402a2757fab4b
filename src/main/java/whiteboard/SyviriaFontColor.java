/*
 * Plain holder for font name, size, color and bold and italic flags, which saveFont writes and
 * LELoadFontColor rebuilds.
 */
package whiteboard;

public class SyviriaFontColor {
    public String FontName;
    public int FontSize;
    public int FontColor;
   public boolean isBold;
    public boolean isItalic;

    SyviriaFontColor(String name, int size, int color, boolean bold, boolean italic)
    {
        FontName = name;
        FontColor = color;
        FontSize = size;
        isBold = bold;
        isItalic = italic;
    }
}
