/*
 * Holds one user's reply to a poll, with the user's name and id, and turns an answer index into
 * its letter.
 */
package CommonTypes;

/**
 * One user's answer to a poll, as the teacher sees it. The answers are the letters A to Z, the 26
 * entries of R.array.poll_options_array (the 26 bits of a poll's AnswerMask).
 */
public class PollResponse {
	public String userFullName;
	public int userId;
	public String userReply;

	/** The text of answer id (0: A ... 25: Z). */
	public static String getResponseById(int id) {
		// For example, id 2 gives 'A' + 2, the letter C.
		return String.valueOf((char) ('A' + id));
	}
}
