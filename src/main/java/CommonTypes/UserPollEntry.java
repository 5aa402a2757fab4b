/*
 * Plain holder of a UID, a name, an Answer string and intAnsID.
 */
package CommonTypes;

public class UserPollEntry {

  public int UID;
  public int intAnsID;
  public String name;
  public String Answer;
}
