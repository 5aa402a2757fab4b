package whiteboard;

public interface PaintBoxEventListener {
    /**
     * Gets called when Paint-object is updated
     */
    public void apItemUpdated (PaintBoxEvent e);

    /**
     * Gets called when Paint-object is created
     */
    public void apItemCreated (PaintBoxEvent e);
/**
     * Gets called before a Paint-object is deleted
     */
    public void apBeforeDelete (PaintBoxEvent e);

    public void apItemSelected(PaintBoxEvent e);
    public void apOnPointer(PaintBoxEvent e);
    public void apItemReorderd(PaintBoxEvent e);
    public void apBoardCleared(PaintBoxEvent e);
    public void apModeChanged(PaintBoxEvent e);
    /**
     * Unlike the other callbacks, this one receives the new visibility directly instead of a
     * PaintBoxEvent.
     */
    public void apMarkupStatusChanged(boolean bVisible);

    void apSwipe(int dir);
}
