/*
 * Binds each entry of a TUserList to a recycled user_list_item row: the display name with markers,
 * an icon and background chosen by user type and motion status, and small icons for microphone,
 * screen sharing, typing, tick and webcam. The adapter and its ArrayAdapter base share one backing
 * list. setMyId must be called before rows are drawn, or the caller's own row gets no "(me)"
 * suffix.
 */
package adapters;

import CommonTypes.TUserItem;
import CommonTypes.TUserList;
import CommonTypes.constants;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syviria.app.MainActivity;
import com.syviria.app.R;

import java.util.ArrayList;

public class UserListAdapter extends ArrayAdapter<TUserItem> {
	
    private Context context;
    /**
     * This is the same list object handed to the ArrayAdapter base, so getView and getItem index
     * exactly the entries the base counts through getCount.
     */
    private ArrayList<TUserItem> items;
    /**
     * Compared with each item's UID. Until setMyId runs it stays 0, so a user whose UID is 0 would
     * get the "(me)" suffix.
     */
    private int MyID = 0;
    private MainActivity activity;
	
	public UserListAdapter(Context context, int textViewResourceId, TUserList objects, MainActivity act) {
            super(context, textViewResourceId, objects.list);
		
            this.context = context;
            this.items = objects.list;
            this.activity = act;
	}
	
	public void setMyId(int id){
		MyID = id;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final View v;
		
		// A recycled row keeps whatever the previous user left in it, so any widget not set below
		// on this pass shows stale content.
		if(convertView == null) {
			LayoutInflater vi = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.user_list_item, null);
		}
		else
			v = convertView;
		
		// A null entry returns the row unchanged, which for a recycled view means the previous
		// user's content.
		final TUserItem item = items.get(position);		
		if(item != null) {
			
			final TextView lblFullName = (TextView) v.findViewById(R.id.lblFullName);
			final ImageView imgUserImage = (ImageView) v.findViewById(R.id.imgUsr);			
			final TextView lblUserHandNo = (TextView) v.findViewById(R.id.lblUserHandNo);
			
			// set the textview according to the user information given
			lblFullName.setText(item.FullName);
			
			// by the moment only mark myself as user on the user list
			if(MyID == item.UID)
				lblFullName.setText(item.FullName+" (me)");
			
			// Hidden on every row first. Only the hand branches of the motion switch show it
			// again, so a recycled row never keeps an old hand number.
			lblUserHandNo.setVisibility(View.INVISIBLE);
			
			// User types of 1000 and above get the moderator background and a bold name. Both
			// branches set the same gray icon, which the motion switch may then replace.
			if(item.UserTypeId >= 1000) {
				// set icon
				imgUserImage.setImageResource(R.drawable.a_user_gray_64);
				
				// set background
				imgUserImage.setBackgroundResource(R.drawable.user_image_background_moderator);
				
				// set bold typeface
				lblFullName.setTypeface(null,Typeface.BOLD);
			}
			else {
				// set icon
				imgUserImage.setImageResource(R.drawable.a_user_gray_64);
				
				// set background
				imgUserImage.setBackgroundResource(R.drawable.user_image_background);
				
				// set typeface
				lblFullName.setTypeface(null,Typeface.NORMAL);
			}
			
			// mark away status by making font italic
			if(item.OnlineStatus == constants.osAway) {
				// This overwrites earlier choices: italic replaces bold, and the new text drops
				// any "(me)" suffix.
				lblFullName.setTypeface(null,Typeface.ITALIC);
				lblFullName.setText(item.FullName+" - Away");
			}
			
			// mark audio test status
			if(item.OnlineStatus == constants.osBusy) {
				lblFullName.setTypeface(null,Typeface.ITALIC);
				lblFullName.setText(item.FullName+" - Audio Test");
			}
			
			
			// Picks the icon from the motion status; motionNone keeps the icon set above.
			switch (item.getStatusPack().MotionStatus) {
                case constants.motionNone:
                    break;
                case constants.motionHand:
                    imgUserImage.setImageResource(R.drawable.a_handup_empty_64);
                    // For a raised hand, getMotionIndex() is shown only while Hand() is true.
                    if (item.getStatusPack().Hand()) {
                        lblUserHandNo.setVisibility(View.VISIBLE);
                        lblUserHandNo.setText(Integer.toString(item.getStatusPack().getMotionIndex()));
                    }
                    else
                        lblUserHandNo.setVisibility(View.INVISIBLE);
                    break;
                case constants.motionClap:
                    imgUserImage.setImageResource(R.drawable.a_clapping_64);
                    break;
                case constants.motionSmile:
                    imgUserImage.setImageResource(R.drawable.a_smile_empty_64);
                    break;
                case constants.motionYes:
                    imgUserImage.setImageResource(R.drawable.a_thumbup_empty_64);
                    break;
                case constants.motionNo:
                    imgUserImage.setImageResource(R.drawable.a_thumbdown_empty_64);
                    break;
                default:
                    // Values above 1000 that match no constant are drawn as a raised hand with
                    // their index, without checking Hand(). Other unknown values leave the icon
                    // unchanged.
                    if (item.getStatusPack().MotionStatus > 1000) {
                        imgUserImage.setImageResource(R.drawable.a_handup_empty_64);
                        lblUserHandNo.setVisibility(View.VISIBLE);
                        lblUserHandNo.setText(Integer.toString(item.getStatusPack().getMotionIndex()));
                        
                    }	                    
                    break;
            }
			
            
            // microphone status
            if(item.getStatusPack().Mike_Status == constants.msSpeaking)
                ((ImageView)v.findViewById(R.id.imgMic)).setImageResource(R.drawable.a_micon_64);
            
            // The mic checks are independent. A Mike_Status matching none of them leaves imgMic
            // with the recycled row's image, and the same holds for imgAss below.
            if(item.getStatusPack().Mike_Status == constants.msGranted || item.getStatusPack().Mike_Status == constants.msNone)
                ((ImageView)v.findViewById(R.id.imgMic)).setImageResource(R.drawable.a_mic_64);
            
            if(item.getStatusPack().Mike_Status == constants.msForbidden)
                ((ImageView)v.findViewById(R.id.imgMic)).setImageResource(R.drawable.a_micoff_64);
            
            // application sharing
            if(item.getStatusPack().AppShareStatus == constants.appsNone)
                ((ImageView)v.findViewById(R.id.imgAss)).setImageResource(R.drawable.empty16);
            
            if(item.getStatusPack().AppShareStatus == constants.appsSharing)
                ((ImageView)v.findViewById(R.id.imgAss)).setImageResource(R.drawable.a_screen_64);
            	
            // typing status
            if(item.TypingStatus)
            	((ImageView)v.findViewById(R.id.imgType)).setImageResource(R.drawable.a_note_64);
            else
            	((ImageView)v.findViewById(R.id.imgType)).setImageResource(R.drawable.empty16);
            
            // tick
            if(item.TickVisible)
            	((ImageView)v.findViewById(R.id.imgTick)).setImageResource(R.drawable.a_tick_64);
            else
            	((ImageView)v.findViewById(R.id.imgTick)).setImageResource(R.drawable.empty16);
            
            // webcam
            final ImageView imgCam = (ImageView)v.findViewById(R.id.imgCam);
            if(item.getStatusPack().Video_Status == constants.camBroadcasting)
            	imgCam.setImageResource(R.drawable.a_videoon_64);
            else
                imgCam.setImageResource(R.drawable.empty16);
			
    	}
        return v;
	}
    
    /**
     * Reads the shared list directly, so it returns the same entry getView draws for this
     * position.
     */
    @Override
    public TUserItem getItem(int position) {
        return items.get(position);
    }	

}
