/*
 * Shows library files as list rows, each with the file name, a type icon, the upload time and
 * uploader, and buttons to delete or run the file. Rows come only from the private files list,
 * which add, removeItem, clear, getCount and getItem read or change. Delete asks for confirmation,
 * tells the server through app.commandSender, drops the row and refreshes the list. Run hands the
 * file to the activity, shows a navigation hint and hides the library.
 */
package adapters;

import CommonTypes.CommonUtils;
import CommonTypes.SyviriaDialogs;
import CommonTypes.TDateTime;
import CommonTypes.TFileInfo1;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.syviria.app.SyviriaApplication;
import com.syviria.app.MainActivity;
import com.syviria.app.R;
import com.syviria.app.Tools;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * ArrayAdapter implementation for a list of library files.
 */
public class LibraryListAdapter extends ArrayAdapter<TFileInfo1> {

	/**
	 * The list the rows are built from; changes show on screen only after notifyDataSetChanged
	 * runs.
	 */
	private List<TFileInfo1> files = new ArrayList<TFileInfo1>();
	private MainActivity activity;
	private SyviriaApplication app;

	public LibraryListAdapter(Context context, int textViewResourceId, SyviriaApplication app, MainActivity activity) {
		super(context, textViewResourceId);
		this.activity = activity;
		this.app = app;

	}

	/*
	 * (non-Javadoc)
	 * @see ArrayAdapter#add(java.lang.Object)
	 */
	@Override
	public void add(TFileInfo1 object) {
		files.add(object);
	}

	/**
	 * Position must be within 0..size-1, or List.remove throws IndexOutOfBoundsException; later
	 * entries shift down by one.
	 */
	public void removeItem(int position) {
		files.remove(position);
	}

	/*
	 * (non-Javadoc)
	 * @see ArrayAdapter#clear()
	 */
	@Override
	public void clear() {
		files.clear();
	}

	/*
	 * (non-Javadoc)
	 * @see ArrayAdapter#getCount()
	 */
	@Override
	public int getCount() {
		return files.size();
	}

	@Override
	public TFileInfo1 getItem(int index) {
		return this.files.get(index);
	}

	@Override
	public View getView(final int position, View row, ViewGroup parent) {
		// A recycled row is reused and only refilled below; a new row is inflated only when the
		// list passes none.
		if (row == null) {
			final LayoutInflater layoutInflator = LayoutInflater.from(activity);
			row = layoutInflator.inflate(R.layout.library_item, parent, false);
		}

		final TFileInfo1 fi = getItem(position);
		final ImageView icon = (ImageView) row.findViewById(R.id.imgFileType);
		final TextView lblFileName = (TextView) row.findViewById(R.id.lblFileName);

		lblFileName.setText(fi.FileName);
		icon.setImageResource(Tools.getResourceIdByFileType(fi.FileType));

		final ImageButton btnDelete = (ImageButton) row.findViewById(R.id.btnDeleteFile);

		// Listeners are set again on every bind, so a recycled row acts on the file and position
		// captured for this call, not on an earlier one.
		btnDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SyviriaDialogs.ShowYesNoDialog("Confirm", String.format("Would you like to delete the file\n%s?", fi.FileName), activity,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Only the positive answer acts. The server is told first, then
								// the row at the position captured at bind time is removed, and
								// notifyDataSetChanged makes the list rebind so the rows after it
								// get their new positions.
								if (which == DialogInterface.BUTTON_POSITIVE) {
									app.commandSender.SendDeleteResource(1, fi); // notify the server
									removeItem(position); // remove the file from the library list UI
									notifyDataSetChanged(); // refresh the list UI
								}
							}
						});
			}
		});

		final ImageButton btnRun = (ImageButton) row.findViewById(R.id.btnRunFile);
		btnRun.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The activity opens the file, a long toast shows the navigation hint, then the
				// library panel is hidden.
				activity.launchSlide(fi, 1);
				Toast.makeText(activity, R.string.left_righ_navigation, Toast.LENGTH_LONG).show();
				activity.hidePresentationLibrary();
			}
		});

		// The whole days give the date, the fractional part of UploadDateTime the time of day.
		final Calendar cal = TDateTime.delphiDateTimeToCalendar((int) fi.UploadDateTime);
		// The cast keeps the whole days for the date; the fraction becomes milliseconds. Example:
		// 45000.75 gives day 45000, plus 0.75 × MSecsPerDay milliseconds, rounded.
		cal.add(Calendar.MILLISECOND, (int) Math.round((fi.UploadDateTime - (int) fi.UploadDateTime) * CommonUtils.MSecsPerDay));
		final TextView extraInfo = (TextView) row.findViewById(R.id.lblExtraInfo);

		// GroupName must be non-null here. The group is shown in brackets except when its name
		// contains "Show All Files".
		if (fi.GroupName.contains("Show All Files"))
			extraInfo.setText(cal.getTime().toString() + " " + fi.UploadUser);
		else extraInfo.setText(cal.getTime().toString() + " " + fi.UploadUser + " [" + fi.GroupName + "]");
		return row;
	}

}
