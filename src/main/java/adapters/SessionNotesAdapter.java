/*
 * Shows chat messages as rows with the sender's name, the message text and an icon for messages
 * with a recipient. The private textChat list is capped by add and read by getCount and getItem.
 * The name comes from NameToUse, else from the user list in app.dm by FromUID, else "Unknown".
 * When the local client in app.ClientRecord is the sender, the recipient's name is appended after
 * " >> ".
 */
package adapters;

import CommonTypes.TTextMessage;
import CommonTypes.TUserItem;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syviria.app.SyviriaApplication;
import com.syviria.app.R;

import java.util.ArrayList;
import java.util.List;

/**
 * ArrayAdapter implementation for a list of text chat items.
 */
public class SessionNotesAdapter extends ArrayAdapter<TTextMessage> {

	private List<TTextMessage> textChat = new ArrayList<TTextMessage>();
	private TextView textMessage;
	private LinearLayout wrapper;
	private SyviriaApplication app;
	private Activity activity;

	/**
	 * Initializes a new instance of {@link SessionNotesAdapter} class.
	 * 
	 * @param context
	 *            the context
	 * @param textViewResourceId
	 *            the text view resource id
	 */
	public SessionNotesAdapter(Context context, int textViewResourceId, SyviriaApplication app, Activity activity) {
		super(context, textViewResourceId);
		this.app = app;
		this.activity = activity;

	}

	/*
	 * (non-Javadoc)
	 * @see ArrayAdapter#add(java.lang.Object)
	 */
	@Override
	public void add(TTextMessage object) {
		// Keeps the list at most 41 entries: at 41 the oldest is dropped before the new one goes
		// in, so it stays 41; at 40 nothing is dropped and it grows to 41.
		if (textChat.size() > 40)
			textChat.remove(0);
		textChat.add(object);
	}

	/*
	 * (non-Javadoc)
	 * @see ArrayAdapter#clear()
	 */
	@Override
	public void clear() {
		textChat.clear();
	}

	/*
	 * (non-Javadoc)
	 * @see ArrayAdapter#getCount()
	 */
	@Override
	public int getCount() {
		return this.textChat.size();
	}

	/*
	 * (non-Javadoc)
	 * @see ArrayAdapter#getItem(int)
	 */
	@Override
	public TTextMessage getItem(int index) {
		// Position must be within 0..size-1, or List.get throws IndexOutOfBoundsException.
		return this.textChat.get(index);
	}

	/*
	 * (non-Javadoc)
	 * @see ArrayAdapter#getView(int, android.view.View,
	 * android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View row, ViewGroup parent) {
		if (row == null) {
			final LayoutInflater layoutInflator = LayoutInflater.from(activity);
			row = layoutInflator.inflate(R.layout.text_chat_item, parent, false);
		}

		wrapper = (LinearLayout) row.findViewById(R.id.wrapper);
		final TTextMessage message = getItem(position);

		if (message != null) {
			final ImageView msgIcon = (ImageView) row.findViewById(R.id.imgPrivateMessage);
			final TextView userName = (TextView) row.findViewById(R.id.textChatUserName);
			final TextView msg = (TextView) row.findViewById(R.id.textChatTextView);
			// Every line feed is removed, so "a\nb" shows as "ab"; carriage returns are kept.
			msg.setText(message.Message.replace("\n", ""));
			String name;
			// A set NameToUse wins; otherwise the sender is looked up by FromUID, falling back to
			// "Unknown" if not found.
			if (message.NameToUse != null)
				name = message.NameToUse;
			else {
				final TUserItem item = app.dm.userList.itemByUid(message.FromUID);
				if (item != null)
					name = item.FullName;
				else name = "Unknown";
			}
			// A ToUID of 0 hides the icon; any other value shows it.
			if (message.ToUID == 0) {
				msgIcon.setVisibility(View.INVISIBLE);
			}
			else {
				msgIcon.setVisibility(View.VISIBLE);
				// The recipient's name is appended only when the local client sent the message and
				// the recipient is in the user list.
				if (app.ClientRecord.UID == message.FromUID) {
					final TUserItem item = app.dm.userList.itemByUid(message.ToUID);
					if (item != null)
						name += " >> " + item.FullName;

				}
			}
			userName.setText(name);
		}
		return row;
	}

	/**
	 * Decodes a bitmap from byte array.
	 * 
	 * @param data
	 *            the data
	 * @return bitmap
	 */
	public Bitmap decodeToBitmap(byte[] data) {
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}

}
