// Stand-in for the classroom server (stubs/): an account of the accounts file.
package stubs;

public class Account {
    public int uid;
    public String user, password, fullName;
    /** 1000 teacher, 0 student */
    public int userType;
    /** The token a link may carry (command 164); another one is refused. */
    public String token;
}
