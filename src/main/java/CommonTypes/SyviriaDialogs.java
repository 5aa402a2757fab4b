/*
 * Builds and shows alert dialogs that cannot be cancelled: a yes/no confirmation, and an OK/Cancel
 * prompt with an optional text field.
 */
package CommonTypes;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.syviria.app.R;

public class SyviriaDialogs
{
	public static void ShowYesNoDialog(String title, String text, Context ctx, DialogInterface.OnClickListener handler)
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(ctx);

		alert.setTitle(title);
		alert.setMessage(text);
		// Back presses and taps outside do not dismiss the dialog, so one of the two buttons
		// always ends it.
		alert.setCancelable(false);
		// A single handler serves both buttons; its which argument,
		// DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE, tells them apart.
		alert.setPositiveButton(R.string.dialogYesButton, handler);
		alert.setNegativeButton(R.string.dialogNoButton, handler);

		alert.create().show();
	}

	public static void ShowInputTextDialog(String title, Context ctx, EditText inputTextView, DialogInterface.OnClickListener handler)
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(ctx);

		alert.setTitle(title);
		alert.setCancelable(false);
		// With a null view, the prompt shows only its title and buttons.
		if(inputTextView != null)
		{
			alert.setView(inputTextView);
		}

		alert.setPositiveButton(R.string.dialogOKButton, handler);
		alert.setNegativeButton(R.string.dialogCancelButton, handler);

		alert.create().show();
	}
}
