/*
 * Date helpers built around the Delphi day count, whose day zero is 30 December 1899.
 */
package CommonTypes;

import java.util.Calendar;
import java.util.Date;

/**
 * Emulates parts of the Delphi TDateTime type.
 */
public class TDateTime {

    public Date DateTime;
    //1 hour in milliseconds
    static final long ONE_HOUR = 60 * 60 * 1000L;

    public TDateTime() {
        DateTime = Now();
    }

    public Date Now() {
        return Calendar.getInstance().getTime();
    }

    public static long daysBetween(Date firstDDate, Date secondDDate) {
        // Adding an hour before the integer division lets a 23-hour span, as across a
        // daylight-saving change, count as one day: (23 + 1) / 24 = 1.
        return ((secondDDate.getTime() - firstDDate.getTime() + ONE_HOUR) / (ONE_HOUR * 24));
    }

    public double getDelphiDate() {
        Calendar dc = Calendar.getInstance();
        dc.set(1899, Calendar.DECEMBER, 30, 0, 0);
        daysBetween(dc.getTime(), DateTime);
        return 0.0;
    }

    public static Calendar delphiDateTimeToCalendar(int d) {
        Calendar dc = Calendar.getInstance();
        dc.set(1899, Calendar.DECEMBER, 30, 0, 0);
        // For example, d = 1 gives 31 December 1899.
        dc.add(Calendar.DATE, d);
        return dc;
    }
}
