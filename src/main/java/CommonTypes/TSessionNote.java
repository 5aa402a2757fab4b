/*
 * One note entry, stamped with its creation time and given a status that starts at 0.
 */
package CommonTypes;

import java.util.Calendar;
import java.util.Date;

public class TSessionNote {

    public Date TimeStamp;
    public String Note = "";
    public String FromName = "";
    public int FromUID = 0;
    public int Status = 0;

    /**
     * Arguments come as text, sender ID, sender name; TSessionNotesList.addNote passes them in
     * that order.
     */
    public TSessionNote(String NoteText, int UID, String UserName) {
        Status = 0;
        FromName = UserName;
        FromUID = UID;
        Note = NoteText;
        TimeStamp = Calendar.getInstance().getTime();
    }

    public void setStatus(int NewStatus) {
        Status = NewStatus;
    }
}
