/*
 * Builds a single-choice poll from a ping packet. The packet's AnswerMask picks which resource
 * poll options are offered, and its Text becomes the title. The constructor makes the selection.
 * show copies the selection into an array and opens a modal dialog whose item clicks go to the
 * poll listener and whose OK and Cancel both go to the close listener.
 */
package CommonTypes;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.syviria.app.R;

import java.util.Vector;

public class UserPollDialog {

    private AlertDialog.Builder builder;
    private AlertDialog dialog;
    private TPingPacket pingPacket;
    public Vector<String> optionsVector;
    public String[] optionsList;
    private DialogInterface.OnClickListener pollItemListener;
    private DialogInterface.OnClickListener closeListener;
    Context context;

    public UserPollDialog(Context cc, TPingPacket ping, DialogInterface.OnClickListener closeListener, DialogInterface.OnClickListener pollItemListener) {
        this.pollItemListener = pollItemListener;
        this.closeListener = closeListener;
        this.pingPacket = ping;
        this.context = cc;
        // Convert value to binary
        String binary = Integer.toBinaryString(pingPacket.AnswerMask);
        // Left-pads to 26 digits so that string positions line up with option indexes.
        if (binary.length() < 26) {
            int lng = binary.length();
            for (int i = 0; i < 26 - lng; i++) {
                binary = "0" + binary;
            }
        }

        optionsVector = new Vector<String>();
        String[] allOptions = context.getResources().getStringArray(R.array.poll_options_array);
        // Walks from the last digit back, so mask bit k selects allOptions[25 - k], added from the
        // lowest set bit upward: a mask of 5 (...0101) adds allOptions[25], then allOptions[23].
        // Each position holding a 1 must exist in the resource array.
        for (int i = binary.length()-1; i >= 0; i--) {

            if (binary.charAt(i) == '1') {
                optionsVector.add(allOptions[i]);
            }
        }
    }

    public void show() {

        // The array keeps the order built above, so the which index a poll click reports points
        // into optionsList.
        optionsList = optionsVector.toArray(new String[optionsVector.size()]);

        builder = new AlertDialog.Builder(context);
        builder.setTitle(pingPacket.Text);
        // -1 starts with no option selected.
        builder.setSingleChoiceItems(optionsList, -1, pollItemListener);
        builder.setPositiveButton(R.string.dialogOKButton, closeListener);
        builder.setNegativeButton(R.string.dialogCancelButton, closeListener);
        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

    }
}
