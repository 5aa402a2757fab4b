/*
 * Lists poll responses, one row per response showing the responder's full name and the reply they
 * chose. Responses live in the private responseList, which add, clear, getItem and getCount read
 * or change directly.
 */
package adapters;

import CommonTypes.PollResponse;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.syviria.app.SyviriaApplication;
import com.syviria.app.MainActivity;
import com.syviria.app.R;

import java.util.ArrayList;
import java.util.List;

public class PollResponseAdapter extends ArrayAdapter<PollResponse> {

	/**
	 * Sole source of rows; getItem throws IndexOutOfBoundsException for a position outside
	 * 0..size-1.
	 */
	private List<PollResponse> responseList = new ArrayList<PollResponse>();
	private MainActivity activity;
	private SyviriaApplication app;

	/**
	 * Initializes a new instance of {@link PollResponseAdapter} class.
	 * 
	 * @param context
	 *            the context
	 * @param textViewResourceId
	 *            the text view resource id
	 */
	public PollResponseAdapter(Context context, int textViewResourceId, SyviriaApplication app, MainActivity activity) {
		super(context, textViewResourceId);
		this.activity = activity;
		this.app = app;

	}

	/*
	 * (non-Javadoc)
	 * @see ArrayAdapter#add(java.lang.Object)
	 */
	@Override
	public void add(PollResponse object) {
		responseList.add(object);
	}

	/*
	 * (non-Javadoc)
	 * @see ArrayAdapter#clear()
	 */
	@Override
	public void clear() {
		responseList.clear();
	}

	/*
	 * (non-Javadoc)
	 * @see ArrayAdapter#getItem(int)
	 */
	@Override
	public PollResponse getItem(int index) {
		return this.responseList.get(index);
	}

	/*
	 * (non-Javadoc)
	 * @see ArrayAdapter#getCount()
	 */
	@Override
	public int getCount() {
		return this.responseList.size();
	}

	/*
	 * (non-Javadoc)
	 * @see ArrayAdapter#getView(int, android.view.View,
	 * android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View row, ViewGroup parent) {
		// Rows passed back for reuse are only refilled; inflation happens only when none is given.
		if (row == null) {
			final LayoutInflater layoutInflator = LayoutInflater.from(activity);
			row = layoutInflator.inflate(R.layout.poll_result_item, parent, false);
		}

		final PollResponse response = getItem(position);

		// A null entry leaves the row as it was, so a recycled row keeps the previous response's
		// texts.
		if (response != null) {
			final TextView lblUser = (TextView) row.findViewById(R.id.lblPollResponseUserName);
			final TextView lblOption = (TextView) row.findViewById(R.id.lblPollResponseOption);

			lblUser.setText(response.userFullName);
			lblOption.setText(response.userReply);
		}
		return row;
	}

}
