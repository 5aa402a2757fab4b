/*
 * Shared helpers: a color table with matching names, day-based time constants, lenient integer
 * parsing, file-extension extraction, elapsed time between day-fraction doubles, and copying a
 * stream to a file.
 */
package CommonTypes;

import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CommonUtils
{
	// Common colors
	public static String[] colorNames = { "Black", "Blue", "Cyan", "Dark Gray", "Dark Green", "Gray", "Green", "Light Gray", "Magenta", "Orange", "Pink", "Red", "White", "Yellow" };

	/**
	 * Index-aligned with colorNames, with 14 entries each; index 9, "Orange", is rgb(255, 200, 0).
	 */
	public static int[] colors = { Color.BLACK, Color.BLUE, Color.CYAN, Color.DKGRAY, Color.rgb(0, 51, 0), Color.GRAY, Color.GREEN,
			Color.LTGRAY, Color.MAGENTA, Color.rgb(255, 200, 0), Color.rgb(255, 175, 175), Color.RED, Color.WHITE, Color.YELLOW };

	public static int HoursPerDay = 24;
	public static int MinutesPerHour = 60;
	public static int SecsPerMin = 60;
	public static int MSecsPerSec = 1000;
	public static int MinsPerDay = HoursPerDay * MinutesPerHour;
	public static int SecsPerDay = MinsPerDay * SecsPerMin;
	/**
	 * Computed once at class load, in declaration order: 24*60*60*1000 = 86,400,000. These fields
	 * are not final, so later changes to HoursPerDay do not reach them.
	 */
	public static int MSecsPerDay = SecsPerDay * MSecsPerSec;
	
	public static final int StrToIntDef(String str, int def)
	{
		try
		{
			// A null or malformed string, such as " 5" with a space, throws NumberFormatException
			// and yields def.
			return Integer.parseInt(str);
		}
		catch(NumberFormatException ex) {}
		return def;
	}

	public static String getFileExt(final String fullFilePath)
	{
		String ext = "";

		// With no dot, lastIndexOf gives -1, so the whole string is kept: "README" returns
		// "readme", and "Photo.JPG " returns "jpg".
		ext = fullFilePath.substring(fullFilePath.lastIndexOf(".") + 1);
		ext = ext.toLowerCase();
		ext = ext.trim();

		return ext;
	}

	public static long MSecsBetween(double mainDateTime, double otherDateTime)
	{
		double diff = 0;

		// return the _absolute_ milliseconds elapsed between the two events
		if (mainDateTime < otherDateTime)
		{
			diff = otherDateTime - mainDateTime;
		}
		else
		{
			diff = mainDateTime - otherDateTime;
		}

		// The inputs count days, so a gap of 0.5 gives 43,200,000 ms.
		return (long) (MSecsPerDay * diff);
	}

	public static void copyInputStreamToFile(InputStream in, File file)
	{
		OutputStream out = null;

		try
		{
			out = new FileOutputStream(file);
			byte[] buf = new byte[1024];
			int len = 0;
			
			while((len=in.read(buf))>0)
			{
				out.write(buf,0,len);
			}
		}
		catch (Exception e)
		{
			// Errors are only printed, so the caller cannot tell a failed or partial copy from a
			// complete one.
			e.printStackTrace();
		}
		finally
		{
			try
			{
				// The nested try closes in even when out.close throws.
				try { if (out != null) out.close(); } finally { in.close(); }
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	} 
	
	// Not implemented: always returns null
	public static final Color StrToColor(String color, Color def)
	{
		return null;
	}
}
