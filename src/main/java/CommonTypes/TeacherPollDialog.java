/*
 * Shows a modal multi-choice list of every poll option in the app's resources. Each tick goes
 * straight to the caller's multi-choice listener as it happens. OK and Cancel both call the same
 * close listener.
 */
package CommonTypes;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.syviria.app.R;

public class TeacherPollDialog {

    private AlertDialog.Builder builder;
    private AlertDialog dialog;
    private TPingPacket pingPacket;
    public String[] optionsList;
    private DialogInterface.OnMultiChoiceClickListener optionItemListener;
    private DialogInterface.OnClickListener closeListener;
    Context context;

    public TeacherPollDialog(Context cc, DialogInterface.OnClickListener closeListener, DialogInterface.OnMultiChoiceClickListener optionItemListener) {
        this.optionItemListener = optionItemListener;
        this.closeListener = closeListener;
        this.context = cc;
    }

    public void show() {


        // Reloaded on every show; the indexes of this array match the which values the listeners
        // receive.
        optionsList = context.getResources().getStringArray(R.array.poll_options_array);

        builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.msg_select_poll_options));
        // Passing null leaves every option unticked at the start.
        builder.setMultiChoiceItems(optionsList, null, optionItemListener);
        builder.setPositiveButton(R.string.dialogOKButton, closeListener);
        builder.setNegativeButton(R.string.dialogCancelButton, closeListener);
        dialog = builder.create();
        // Touching outside the dialog does not dismiss it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();


    }
}
