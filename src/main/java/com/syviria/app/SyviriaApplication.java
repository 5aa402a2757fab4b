/*
 * Application subclass that holds, for the app's whole lifetime, the objects shared by all
 * activities: session data, login and room records, and the socket and audio helpers. onCreate
 * builds only the client record, the DataModule and the room header, so the other object fields
 * start out null.
 */
package com.syviria.app;

import CommonTypes.TClientRecord;
import CommonTypes.TLoginRecord;
import CommonTypes.TRoomHeader;

import SocketCommunication.CommandHandler;
import SocketCommunication.CommandSender;
import SocketCommunication.SocketConnector;

import android.app.Application;

import audio.AudioConnector;

public class SyviriaApplication extends Application {
	public TLoginRecord loginRecord;
	public TRoomHeader roomHeader;
	public CommandSender commandSender;
	public CommandHandler commandHandler;
	public SocketConnector socketConnector;
	public AudioConnector audioConnector;
	public int Mode=0;
	public TClientRecord ClientRecord;
	public DataModule dm;
	public String URLToPlay;
	
	String strHost,strUsername,strToken="",strPassword;
	int intPort,intRoomID;
	
	@Override
	public void onCreate(){
		super.onCreate();
		
		ClientRecord = new TClientRecord();
		
		dm = new DataModule();
		roomHeader = new TRoomHeader();
	}

}
