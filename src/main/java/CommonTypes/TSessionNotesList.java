/*
 * Raw ArrayList whose addNote wraps the text and sender into a new TSessionNote.
 */
package CommonTypes;

import java.util.ArrayList;

public class TSessionNotesList extends ArrayList{

    public void addNote(int FromUID, String FromName, String NoteText) {
        this.add(new TSessionNote(NoteText, FromUID, FromName));
    }
    
}
