/*
 * Pairs a whiteboard title string with its integer index.
 */
package whiteboard;

public class WhiteboardTitle {
    public int index;
    public String title;
    public WhiteboardTitle(int _index,String _title)
    {
        index=_index;
        title=_title;
    }

}
