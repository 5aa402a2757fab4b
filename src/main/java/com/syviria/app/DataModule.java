/*
 * Groups a session's connection, proxy, room, codec and permission settings with the user list and
 * session notes, all as public fields. It also gives a helper that returns the app's cache
 * directory as the temporary folder. Only ConnectionSpeed has locked accessors; other fields are
 * read and written directly.
 */
package com.syviria.app;

import CommonTypes.TAccountDataEx;
import CommonTypes.TSessionNotesList;
import CommonTypes.TUserItem;
import CommonTypes.TUserList;
import CommonTypes.constants;

import android.content.Context;

import appshare.TAppShareStruct;

/**
 * Holds the session settings and state shared across screens. SyviriaApplication creates one
 * instance.
 */
public class DataModule {

	public int MaxChatLogSize = 40960;
	public String Host;
	public int Port;
	public int ConnectionType;
	public String ProxyHost;
	public int ProxyPort;
	public boolean ProxyAuthenticate;
	public String ProxyUsername;
	public String ProxyPassword;
	public int RoomId;
	public int UID;
	public int NumberOfAudioBuffers=4;

	public boolean VoiceAllowed=false;
	public boolean BoardAllowed=false;
	public boolean VideoAllowed=false;
	public boolean AppShareAllowed=false;

	public int AudioCodecId;
	public int VideoCodecId;
	public int HostAccountInt;
	public int HostAccountType;
	public int CurrentAppShareStatus= constants.appsNone;
	public TAppShareStruct AppShareStruct;
	public int AppshareControllIn=0;
	public int ConnectionSpeed=0;
	public int CurrentBoardIndex;
	
	public TAccountDataEx AccountDataEx = new TAccountDataEx();

	public int MicBufferDivisor=2;
	// Common Vars
	public int BORoomID=0;
	public int MyBoardIndex;
	
	int NotesStatus=0;
	int ChatStatus=0;
	
	

	/**
	 * Uses the app-private cache directory, which the system may clear when storage runs low.
	 */
	public static String getAppTempFolder(Context context) {
		return context.getCacheDir().getAbsolutePath();
	}
	
	
	public TUserList userList=new TUserList();
	public TSessionNotesList sessionNotes= new TSessionNotesList();
	
	public TUserItem getMe(){
		// Looks up the current user in userList by the UID field, so UID must be set first.
		return userList.itemByUid(UID);
	}

	/**
	 * Returns the connection speed.
	 *
	 * @return Value of ConnectionSpeed
	 */
	synchronized public int getConnectionSpeed() {
		return ConnectionSpeed;
	}

	/**
	 * Sets the connection speed.
	 *
	 * @param speed New value of ConnectionSpeed
	 */
	synchronized public void setConnectionSpeed(int speed) {
		ConnectionSpeed = speed;
	}
}
