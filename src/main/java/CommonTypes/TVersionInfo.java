/*
 * Holds version and date text; readFromStream reads nothing and leaves both fields unchanged.
 */
package CommonTypes;

public class TVersionInfo {

    public String Version;
    public String Date;

    public void readFromStream(DataInputStreamLE stream) throws Exception {
    }
}
