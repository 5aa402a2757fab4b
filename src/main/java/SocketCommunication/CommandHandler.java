/*
 * Decodes one server command at a time and applies it to the running session through the main
 * activity and its shared data module. ProcessCommand first buffers the whole payload of the
 * command into the data field, then dispatches on the command id to one Do handler. Each handler
 * reads its fields from that buffer in fixed wire order and updates users, audio, whiteboards, app
 * sharing or chat. The current command and its payload are held in fields, so handlers only see
 * valid state while ProcessCommand is running. The buffer is closed and cleared after the handler
 * returns.
 */
package SocketCommunication;

import CommonTypes.ByteFx;
import CommonTypes.Commands;
import CommonTypes.ImageOperations;
import CommonTypes.LEDataInputStream;
import CommonTypes.TClientStatusPack;
import CommonTypes.TCommand;
import CommonTypes.TFileInfo;
import CommonTypes.TFileInfo1;
import CommonTypes.TPingPacket;
import CommonTypes.TRoomHeader;
import CommonTypes.TTextMessage;
import CommonTypes.TUserItem;
import CommonTypes.constants;

import android.graphics.Bitmap;
import android.graphics.Rect;

import appshare.TAppShareStruct;

import com.syviria.app.DataModule;
import com.syviria.app.MainActivity;
import com.syviria.app.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import whiteboard.TActivePaintBox;
import whiteboard.TPaintObjectHeader;

public class CommandHandler {

	/**
	 * Header of the command being processed; handlers read Result, UserID, CommandID and DataSize
	 * from it instead of taking parameters.
	 */
	TCommand cb;
	/**
	 * Payload of the current command as a little-endian stream, built fresh by ProcessCommand.
	 * Handlers that read from it expect the command to carry the matching payload, and each read
	 * advances the shared position for the next one.
	 */
	LEDataInputStream data;
	/**
	 * Target of every handler: session data is reached through its app.dm and app fields, and UI
	 * updates go through its methods.
	 */
	MainActivity mainActivity;

	public CommandHandler(MainActivity ma) {
		mainActivity = ma;
	}

	/**
	 * Reads exactly DataSize payload bytes from the socket stream before dispatching, so the
	 * socket stays aligned on the next command header even if a handler reads fewer bytes than
	 * were sent. Any IOException is logged and swallowed here, so one bad command does not end the
	 * read loop of the caller; a failed payload read is rethrown first so no handler runs on a
	 * partial buffer. soundReceived is not used; largeScreen is passed only to the app share frame
	 * handler.
	 */
	public void ProcessCommand(TCommand command, LEDataInputStream fromServer,
		boolean soundReceived, boolean largeScreen) {
		try {
			cb = command;

			// With DataSize 0 no buffer is built and the dispatch still runs, so handlers for
			// payload-free commands must not touch data.
			if (cb.DataSize > 0) {
				if (cb.DataSize > Integer.MAX_VALUE) {
					throw new IOException("Invalid data size: " + cb.DataSize);
				}
				try {
					// The chunk buffer is capped at 32767 bytes. For DataSize 70000 each read asks
					// for at most 32767, then 32767, then the remaining 4466, and shorter reads
					// simply loop again until read reaches DataSize.
					int requested = (int) Math.min(32767, cb.DataSize);
					ByteArrayOutputStream payload = new ByteArrayOutputStream(requested);
					byte chunk[] = new byte[requested];
					long read = 0;
					// Read the payload in chunks of at most 32767 bytes
					while (read < cb.DataSize) {
						int n = fromServer.read(chunk, 0,
							(int) Math.min(requested, cb.DataSize - read));
						// A negative count means the socket stream ended mid-payload; treating it
						// as EOF stops the loop from spinning forever on a closed connection.
						if (n < 0) {
							throw new EOFException();
						}
						payload.write(chunk, 0, n);
						read += n;
					}
					data = new LEDataInputStream(
						new ByteArrayInputStream(payload.toByteArray()));
				} catch (IOException ex) {
					Logger.getLogger(SocketReader.class.getName()).
						log(Level.SEVERE, null, ex);
					if (data != null) {
						data.close();
					}
					data = null;
					throw ex;
				}
			}

			// Ids with no case here are ignored; their payload has already been consumed, so the
			// stream stays in sync. The "All" variants of voice and board access reuse the
			// single-user handlers and so read one user id from the payload.
			switch (cb.CommandID) {
				case Commands.cmd_UsersList:
					DoGetClientIDs();
					break;
				case Commands.cmd_ObtainSpeakingChannel:
					DoObtainSpeakingChannel();
					break;
				case Commands.cmd_ReleaseSpeakingChannel:
					DoReleaseSpeakingChannel();
					break;
				case Commands.cmd_LoginNotify:
					DoLoginNotify();
					break;
				case Commands.cmd_PartNotify:
					DoPartNotify();
					break;
				case Commands.cmd_ForceInetLinkOpen:
					DoInetLinkOpen();
					break;
				case Commands.cmd_DualUserDisconnect:
					DoDualUserDisconnect();
					break;
				case Commands.cmd_ClearMotions:
					DoClearMotions();
					break;
				case Commands.cmd_GiveVoice: {
					DoSetVoice(constants.msGranted);
					break;
				}
				case Commands.cmd_GiveBoard: {
					DoSetBoard(true);
					break;
				}
				case Commands.cmd_BanVoice: {
					DoSetVoice(constants.msForbidden);
					break;
				}
				case Commands.cmd_BanBoard: {
					DoSetBoard(false);
					break;
				}
				case Commands.cmd_GiveVoiceAll: {
					DoSetVoice(constants.msGranted);
					break;
				}
				case Commands.cmd_GiveBoardAll: {
					DoSetBoard(true);
					break;
				}
				case Commands.cmd_BanVoiceAll: {
					DoSetVoice(constants.msForbidden);
					break;
				}
				case Commands.cmd_BanBoardAll: {
					DoSetBoard(false);
					break;
				}
				case Commands.cmd_LoadPresentations: {
					DoLoadPresentations();
					break;
				}
				case Commands.cmd_ContentsDone:
					DoContentDone();
					break;
				case Commands.cmd_SendPointer:
					DoPointer();
					break;
				case Commands.cmd_DeletePresentation:
					DoDeletePresentation();
					break;
				case Commands.cmd_Kick:
					DoKick();
					break;
				case Commands.cmd_Ping:
					DoPingPacket();
					break;
				case Commands.cmd_SetOnlineStatus:
					DoSetOnlineStatus();
					break;
				case Commands.cmd_SendPollResult:
					DoPollResult();
					break;
				case Commands.cmd_JoinRoom:
					DoJoinVirtualRoom();
					break;
				case Commands.cmd_LoadServerBoard: {
					DoLoadServerBoards();
					break;
				}
				case Commands.cmdx_ClearWhiteBoard:
					DoClearWhiteboard();
					break;
				case Commands.cmd_GetActiveBoard:
					DoGetActiveBoard();
					break;
				case Commands.cmd_SetActiveBoard:
					DoSetActiveBoard();
					break;
				case Commands.cmd_StartRecorder:
				case Commands.cmd_StopRecorder:
				case Commands.cmd_PauseRecorder:
					DoRecorderCommand();
					break;
				case Commands.cmd_SetModeratorStatus:
					DoToggleModeratorStatus();
					break;
				case Commands.cmd_SetVideoOn:
				case Commands.cmd_SetVideoOff:
					DoSetVideoOnOff();
					break;
				case Commands.cmd_GetRemotePorts:
					DoGetRemotePorts();
					break;
				case Commands.cmd_GetClientStatusPack:
					DoGetClientStatusPack();
					break;
				case Commands.cmd_UserMotion:
					DoUserMotion();
					break;
				case Commands.cmd_SetBoardView:
				case Commands.cmd_GetBoardView: {
					DoGetBoardView();
					break;
				}
				case Commands.cmd_GetURL:
					DoGetUrl();
					break;
				case Commands.cmd_UpdateAudioCodec:
					DoUpdateAudioCodec();
					break;
				case Commands.cmd_GetChatStatus:
				case Commands.cmd_SetChatStatus:
					DoGetChatStatus();
					break;
				case Commands.cmd_PublicMessageEx:
				case Commands.cmd_PrivateMessageEx:
					DoTextMessage();
					break;
				case Commands.cmd_PlaceUserInRoom:
					DoPlaceUserInRoom();
					break;
				case Commands.cmd_SetNotesStatus:
				case Commands.cmd_GetNotesStatus:
					DoGetNotesStatus();
					break;
				case Commands.cmd_AppShare_Start:
					DoAppShareStart();
					break;
				case Commands.cmd_AppShare_Stop:
					DoAppShareStop();
					break;
				case Commands.cmd_AppShare_Frame:
					DoAppShareFrame(largeScreen);
					break;
				case Commands.cmd_AppShare_Control:
					DoAppShareControl();
					break;
				case Commands.cmd_GetHostAccountType:
					DoGetHostAccountType();
					break;
				case Commands.cmd_TypeNotification:
					DoTypeNotification();
					break;
				case Commands.cmd_GetAccountAdditionalData:
					DoGetAccountAdditionalData();
					break;
				case Commands.cmd_LoginNotifyEx:
					DoLoginNotifyEx();
					break;
				case Commands.cmdx_CreateBoard:
					DoCreateXBoard();
					break;
				case Commands.cmdx_RemoveBoard:
					DoRemoveWhiteboard();
					break;
				case Commands.cmdx_PaintObject:
					DoPaintXObject();
					break;
				case Commands.cmdx_LoadSingleBoard:
					DoLoadSingleBoard();
					break;
				case Commands.cmdx_Slide:
					DoSlideX();
					break;
				case Commands.cmdx_ItemReorderd:
					DoItemReordered();
					break;
				case Commands.cmd_LoadTextChatLog:
					DoLoadTextChatLog();
					break;
				case Commands.cmd_ClearChatLog:
					DoClearChatLog();
					break;
				case Commands.cmd_Token:
					DoToken();
					break;
				case Commands.cmdx_SetBoardRotation:
					DoSetBoardRotation();
					break;
			}
			// Clearing data here keeps a later command with an empty payload from reading stale
			// bytes of this one.
			if (data != null) {
				data.close();
				data = null;
			}
		} catch (IOException ex) {
			Logger.getLogger(CommandHandler.class.getName()).
				log(Level.SEVERE, null, ex);
			LogMessage("Exception:" + ex.getMessage());
		}
	}

	private void DoGetAccountAdditionalData() throws IOException {
		// The whole payload is handed to AccountDataEx, which decides how much of it to read.
		mainActivity.app.dm.AccountDataEx.ReadFromStream(data);
	}

	private void DoUpdateAudioCodec() throws IOException {
		// The new codec id is stored both in the data module and in the room header so later reads
		// of either agree, and the audio link is then rebuilt to use it.
		mainActivity.app.dm.AudioCodecId = data.readInt();
		mainActivity.app.roomHeader.DefaultAudioCodecID
			= mainActivity.app.dm.AudioCodecId;
		mainActivity.ReconnectAudio();
	}

	public synchronized void DoGetRemotePorts() throws IOException {
		// The two port values are read and discarded.
		if (cb.Result == 0) {
			data.readInt();
			data.readInt();
		}
	}

	/**
	 * Payload layout on success: room id, a 20-char string, an int, another 20-char string, an
	 * int, then the room header and this client's record. Only the room id and the two records are
	 * kept; the other fields are read to advance the stream. A nonzero Result is passed to the
	 * activity as the denial reason.
	 */
	public synchronized void DoJoinVirtualRoom() throws IOException {
		if (cb.Result == 0) {
			mainActivity.app.dm.RoomId = data.readInt();
			data.readDelphiString(20);
			data.readInt();
			data.readDelphiString(20);
			data.readInt();
			mainActivity.app.roomHeader = new TRoomHeader();
			mainActivity.app.roomHeader.readFromStream(data);
			mainActivity.app.ClientRecord.readFromStream(data);
			mainActivity.app.dm.AudioCodecId = mainActivity.app.roomHeader.
				DefaultAudioCodecID;
			mainActivity.app.dm.VideoCodecId = mainActivity.app.roomHeader.
				DefaultVideoCodecID;
			// Reserved header fields override the audio buffering settings when set
			if (mainActivity.app.roomHeader.Reserved1 >= 1) {
				mainActivity.app.dm.NumberOfAudioBuffers = mainActivity.app.
					roomHeader.Reserved1;
			}
			if (mainActivity.app.roomHeader.Reserved2 >= 1) {
				mainActivity.app.dm.MicBufferDivisor = mainActivity.app.
					roomHeader.Reserved2;
			}
			// joinedVirtualRoom is only signalled in Mode 0.
			if (mainActivity.app.Mode == 0) {
				mainActivity.joinedVirtualRoom();
			}
		} else {
			mainActivity.joinVirtualRoomDenied(cb.Result);
		}
	}

	/**
	 * The first TUserItem is a count record whose UID holds the number of entries that follow; a
	 * UID of 3 means three full user items are read after the list is cleared. Nothing is added
	 * when Result is nonzero.
	 */
	public synchronized void DoGetClientIDs() throws IOException {
		if (cb.Result == 0) {
			TUserItem countItem = new TUserItem();
			countItem.readFromStream(data);
			int rows = countItem.UID;
			mainActivity.ClearUsers();
			for (int i = 0; i < rows; i++) {
				TUserItem item = new TUserItem(data);
				mainActivity.addUserToList(item, false);
			}
		}
	}

	public synchronized void DoLoginNotify() throws IOException {
		if (cb.Result == 0) {
			TUserItem item = new TUserItem(data);
			mainActivity.addUserToList(item, true);
		}
	}

	/**
	 * Same as a plain login notice, but the user item is followed by a status pack, which must be
	 * read before the user is added. When the item is this client, the mic status decides
	 * VoiceAllowed: only msForbidden turns it off.
	 */
	public synchronized void DoLoginNotifyEx() throws IOException {
		if (cb.Result == 0) {
			TUserItem item = new TUserItem(data);
			item.getStatusPack().readFromStream(data);
			mainActivity.addUserToList(item, true);
			if (item.UID == mainActivity.app.dm.UID) {
				mainActivity.app.dm.VoiceAllowed = !(item.getStatusPack().
					Mike_Status == constants.msForbidden);
			}
		}
	}

	private synchronized void DoTypeNotification() throws IOException {
		if (cb.Result == 0) {
			// Only the value 1 counts as typing; any other value clears the indicator for
			// cb.UserID.
			int isTyping = data.readInt();
			mainActivity.setTypingInfo(cb.UserID, isTyping == 1);
		}
	}

	/**
	 * After the user is removed, the raised-hand and motion counters are recomputed because the
	 * departed user may have counted in them.
	 */
	public synchronized void DoPartNotify() throws IOException {
		if (cb.Result == 0) {
			mainActivity.removeUserFromList(cb.UserID);

			mainActivity.Safe_UpdateHandNumbers();
			mainActivity.Safe_UpdateMotionCounters();
		}
	}

	/**
	 * The payload is a run of status packs with no count. The loop adds each pack's getSize to
	 * read until it reaches DataSize; the list and controls are refreshed once after all packs are
	 * applied instead of once per pack.
	 */
	public synchronized void DoGetClientStatusPack() throws IOException {
		if (cb.Result == 0) {
			int read = 0;
			while (read < cb.DataSize) {
				TClientStatusPack csp = new TClientStatusPack();
				csp.readFromStream(data);
				read += csp.getSize();
				mainActivity.updateUserStatus(csp);
			}

			mainActivity.Safe_UpdateHandNumbers();
			mainActivity.Safe_UpdateMotionCounters();
			mainActivity.Safe_RefreshListView();
			mainActivity.Safe_UpdateControls();
		}
	}

	public synchronized void DoTextMessage() throws IOException {
		if (cb.Result == 0) {
			TTextMessage message = new TTextMessage();
			message.readFromStream(data);
			// Notes are shown only when broadcast (ToUID 0) or sent to this client; all other
			// message types go to chat without an addressee check.
			if (message.MessageType == constants.msgTypeNote) {
				if (message.ToUID == 0
					|| message.ToUID == mainActivity.app.dm.UID) {
					mainActivity.addSessionNote(message);
				}
			} else {
				mainActivity.addChatMessage(message);
			}
		}
	}

	/**
	 * On failure the share status is reset and the error code logged. On success the share
	 * description is read first, then one unsigned status byte. The viewer is rebuilt only when
	 * someone else is sharing, since the sharer does not view its own screen, and any
	 * remote-control holder is reset to 0.
	 */
	private void DoAppShareStart() throws IOException {
		
		if (cb.Result != 0) {
			mainActivity.app.dm.CurrentAppShareStatus = constants.appsNone;
			mainActivity.addLogMessage("AS Error:" + cb.Result + "\n");
		} else {			
			mainActivity.app.dm.AppShareStruct = new TAppShareStruct();
			mainActivity.app.dm.AppShareStruct.readFromStream(data);
			mainActivity.app.dm.CurrentAppShareStatus = data.readUnsignedByte();
			if(mainActivity.app.dm.UID != mainActivity.app.dm.AppShareStruct.ShareUserId) {
				mainActivity.ClearAPSView();
				mainActivity.CreateAPSView(mainActivity.app.dm.AppShareStruct);	
			}
			mainActivity.SetAppshareStatus(mainActivity.app.dm.AppShareStruct.
				ShareUserId, constants.appsSharing);
			mainActivity.app.dm.AppshareControllIn = 0;
		}
	}

	/**
	 * The previous remote-control holder, if any, is marked idle before the holder id is zeroed,
	 * and the user who stopped sharing is marked idle as well.
	 */
	private void DoAppShareStop() throws IOException {		
		mainActivity.app.dm.CurrentAppShareStatus = constants.appsNone;
		mainActivity.ClearAPSView();
		mainActivity.app.dm.AppShareStruct = null;
		if(mainActivity.app.dm.AppshareControllIn > 0){
			mainActivity.SetAppshareStatus(mainActivity.app.dm.
				AppshareControllIn, constants.appsNone);
		}
		mainActivity.app.dm.AppshareControllIn = 0;
		mainActivity.SetAppshareStatus(cb.UserID, constants.appsNone);
		mainActivity.app.dm.AppShareStruct = null;
	}

	/**
	 * Frames are passed straight to the share view, which reads the frame from the payload; with
	 * no view open the frame is dropped.
	 */
	private void DoAppShareFrame(boolean large) throws IOException {
		if (cb.Result != 0) {
			return;
		}
		if(mainActivity.assView != null) {
			mainActivity.assView.processFrame(data, large);
		}
	}

	private void DoAppShareForce() throws IOException {
	}

	private void DoObtainSpeakingChannel() throws IOException {

		// Mic hardware is switched only when the command is about this client and Mode is 0:
		// Result 0 opens the mic and shows speaking, anything else shows default and closes it.
		// For any other user the status is set to speaking whatever the Result.
		int ownChannel = cb.UserID == mainActivity.app.dm.UID ? 1 : 0;
		if ((ownChannel & (mainActivity.app.Mode == 0 ? 1 : 0)) != 0) {
			if (cb.Result == 0) {
				mainActivity.app.audioConnector.setMicOpen(true);
				mainActivity.Safe_SetMikeStatus(cb.UserID, constants.msSpeaking);
			} else {
				mainActivity.Safe_SetMikeStatus(cb.UserID, constants.msDefault);
				mainActivity.app.audioConnector.setMicOpen(false);
			}
		} else {
			mainActivity.Safe_SetMikeStatus(cb.UserID, constants.msSpeaking);
		}
	}

	/**
	 * Closing the mic has the same Mode 0 and own-user condition as opening it; the status icon is
	 * reset for every user.
	 */
	private void DoReleaseSpeakingChannel() throws IOException {
		if (mainActivity.app.Mode == 0
			&& cb.UserID == mainActivity.app.dm.UID) {
			mainActivity.app.audioConnector.setMicOpen(false);
		}
		mainActivity.Safe_SetMikeStatus(cb.UserID, constants.msDefault);
	}

	private void DoUserMotion() throws IOException {
		// The motion id from the payload is recorded as active for cb.UserID, then the hand and
		// motion counters are recomputed.
		int motionId = data.readInt();
		mainActivity.Safe_UpdateMotionStatus(cb.UserID, motionId, true);
		mainActivity.Safe_UpdateHandNumbers();
		mainActivity.Safe_UpdateMotionCounters();
	}

	private void DoClearMotions() throws IOException {
		mainActivity.ClearMotions();
		mainActivity.Safe_UpdateHandNumbers();
		mainActivity.Safe_UpdateMotionCounters();
	}

	private void DoSetUpTempRoom() throws IOException {
		if (cb.Result != 0) {
			return;
		}
		mainActivity.app.commandSender.SendListTheBreakOutRooms();
	}

	private void DoListTempRooms() throws IOException {
	}

	private void DoListRoomUsers() throws IOException {
	}

	/**
	 * Get and Set share one payload layout, a single board index, so both go through the same
	 * handler.
	 */
	private void DoGetActiveBoard() throws IOException {
		DoSetActiveBoard();
	}

	/**
	 * Both the room's current board and this client's own board are set to the received index
	 * before switching, so later paint and clear commands aimed at that index reach the visible
	 * canvas.
	 */
	private void DoSetActiveBoard() throws IOException {
		mainActivity.app.dm.CurrentBoardIndex = data.readInt();
		mainActivity.app.dm.MyBoardIndex = mainActivity.app.dm.
			CurrentBoardIndex;
		mainActivity.switchToBoard(mainActivity.app.dm.CurrentBoardIndex);
		mainActivity.Safe_FlashButton(mainActivity.btnWB, false);
	}

	/**
	 * The payload is a run of boards with no count; the loop adds each board's header size until
	 * it reaches DataSize. All boards are stored to disk, not displayed.
	 */
	private void DoLoadServerBoards() throws IOException {
		if (cb.Result == 0) {
			int bRead = 0;			
			while (bRead < cb.DataSize) {
				bRead += processSingleBoard(data, true);
			}
		}
	}

	private void DoLoadSingleBoard() throws IOException {
		if (cb.Result == 0) {
			// In Mode 1 the board is stored to disk; otherwise it is displayed at once.
			processSingleBoard(data, mainActivity.app.Mode == 1);
		}
	}

	/**
	 * Builds a board from the stream sized to the current whiteboard rect and scale type, adds it
	 * to the board list, then stores it in the app temp folder or displays it. Returns the header
	 * size so that DoLoadServerBoards can count its progress through the payload.
	 */
	private int processSingleBoard(LEDataInputStream s, boolean store)
		throws IOException {
		Rect boardRect = mainActivity.getWBRect();
		String tempFolder = DataModule.getAppTempFolder(mainActivity.getApplicationContext());
		TActivePaintBox apb = new TActivePaintBox(mainActivity,
			s, true, mainActivity.StoredScaleType, boardRect);
		int r = apb.getHeaderSize();		
		mainActivity.addWBToList(apb.Title, apb.Index);
		if (store) {
			apb.storeToDisk(tempFolder);
		} else {
			mainActivity.Safe_DisplayWhiteBoard(apb);
			mainActivity.Safe_FlashButton(mainActivity.btnWB, false);
		}
		return r;
	}

	/**
	 * Payload order: board id, slide id, slide index, background type, SLI, background colour,
	 * markup flag, a UTF-16 title, inode, image flag, then an optional image block. The new board
	 * becomes both the current and own board, is displayed, and its inode is acknowledged to the
	 * server with SendContentDone.
	 */
	private void DoCreateXBoard() throws IOException {
		if (cb.Result == 0) {
			Rect boardRect = mainActivity.getWBRect();
			int boardId = data.readInt();
			int slideId = data.readInt();
			int slideIndex = data.readInt();
			int backType = data.readInt();
			int SLI = data.readInt();
			int backCol = data.readColor();
			boolean isMarkupVisible = data.readBoolean();
			String title = data.readUTF16IntString().trim();
			int inode = data.readInt();
			boolean hasImage = data.readBoolean();
			TActivePaintBox apb = new TActivePaintBox(mainActivity,
				boardId, "", mainActivity.app.dm.RoomId, inode, backType, SLI,
				title, hasImage, mainActivity.StoredScaleType, boardRect);
			if (hasImage) {
				int scaleRotate = data.readInt();
				int size = data.readInt();
				// The image length is checked against the whole payload size before allocating, so
				// a bad length cannot ask for more memory than the command carries.
				if (size < 0 || size > cb.DataSize) {
					throw new IOException("Invalid image size: " + size);
				}
				byte[] image = new byte[size];
				data.readFully(image);
				apb.setImageType(scaleRotate);
				Bitmap inputBitmap = ImageOperations.
					decodeSampledBitmapFromByteArray(image, boardRect.width(),
						boardRect.height());	
				// The rotation index is the high byte of the low word of scaleRotate. For
				// scaleRotate 0x00000200 the low word is 0x0200, its high byte is 2, and index 2
				// is turned into an angle by AngleFromIdx.
				apb.BackgroundImage = ImageOperations.RotateImage2(inputBitmap,
					(int) ImageOperations.AngleFromIdx(ByteFx.HIBYTE(ByteFx.LOWWORD(scaleRotate))));
			}
			apb.setBoardLoaded(true);
			apb.setPresentationId(slideId);
			apb.setSlideNo(slideIndex);
			apb.setBackgroundColor(backCol);
			apb.setMarkupVisible(isMarkupVisible, false);
			mainActivity.addWBToList(apb.Title, apb.Index);
			mainActivity.app.dm.CurrentBoardIndex = apb.Index;
			mainActivity.app.dm.MyBoardIndex = mainActivity.app.dm.
				CurrentBoardIndex;
			mainActivity.Safe_DisplayWhiteBoard(apb);
			mainActivity.app.commandSender.SendContentDone(inode);
			mainActivity.Safe_FlashButton(mainActivity.btnWB, false);
		}
	}

	private void DoClearWhiteboard() throws IOException {
		if (cb.Result != 0) {
			return;
		}
		int boardIndex = data.readInt();
		int clearType = data.readInt();

		TActivePaintBox targetCanvas = null;
		// Clears are applied only when the index matches this client's own board; for other boards
		// only the button flashes. Clear types with no case here leave the canvas as it is but
		// still repaint it.
		if (boardIndex == mainActivity.app.dm.MyBoardIndex) {
			targetCanvas = mainActivity.currentCanvas;
		}
		if (targetCanvas != null) {
			switch (clearType) {
				case constants.ClearType_HideMarkup: {
					targetCanvas.setMarkupVisible(false, true);
					break;
				}
				case constants.ClearType_ShowMarkup: {
					targetCanvas.setMarkupVisible(true, true);
					break;
				}
				case constants.ClearType_EarasMarkup: {
					targetCanvas.ClearMarkup(false);
				}
			}
			targetCanvas.postInvalidate();
		}
		mainActivity.Safe_FlashButton(mainActivity.btnWB, false);
	}

	private void DoRemoveWhiteboard() throws IOException {
		if (cb.Result != 0) {
			return;
		}
		// The payload gives the removed index, then the index to show next; the list entry is
		// removed before switching so the switch works on the updated list.
		int removedIndex = data.readInt();
		mainActivity.app.dm.CurrentBoardIndex = data.readInt();
		mainActivity.app.dm.MyBoardIndex = mainActivity.app.dm.
			CurrentBoardIndex;
		mainActivity.removeWBFromList(removedIndex);
		mainActivity.switchToBoard(mainActivity.app.dm.CurrentBoardIndex);
		mainActivity.Safe_FlashButton(mainActivity.btnWB, false);
	}

	/**
	 * The header names the board, the drawing user and that user's local object index. Update
	 * types 0 and 1 read the object body from the payload and add or update it, 2 deletes it,
	 * other types are ignored. Errors while drawing are logged and swallowed so the button still
	 * flashes.
	 */
	private void DoPaintXObject() throws IOException {
		if (cb.Result != 0) {
			return;
		}
		TPaintObjectHeader Header = new TPaintObjectHeader();
		Header.LoadFromStream(data);
		TActivePaintBox targetCanvas = null;
		if (Header.BoardIndex == mainActivity.app.dm.MyBoardIndex) {
			targetCanvas = mainActivity.currentCanvas;
		}
		if (targetCanvas != null) {
			try {
				switch (Header.UpdateType) {
					case 0:
					case 1: {
						targetCanvas.processObjectFromStream(Header.UserId,
							Header.LocalIndex, data, true);
						break;
					}
					case 2: {
						targetCanvas.deleteObjectByUserIdLocalIndex(
							Header.UserId,
							Header.LocalIndex, false);
					}
				}
			} catch (Exception e) {
				Logger.getLogger(CommandHandler.class.getName()).
					log(Level.SEVERE, null, e);
			}
		}
		mainActivity.Safe_FlashButton(mainActivity.btnWB, false);
	}

	private void DoPointer() throws IOException {
		if (cb.Result != 0) {
			return;
		}
		// The first int is read and discarded; x, y, the draw flag and offsets follow. With no
		// open canvas the pointer is dropped.
		data.readInt();
		int x = data.readInt();
		int y = data.readInt();
		boolean drawPointer = data.readBoolean();
		int offsets = data.readInt();
		if (mainActivity.currentCanvas != null)
			mainActivity.currentCanvas.showPointer(x, y, drawPointer, offsets);
	}

	/**
	 * The moderator change is applied to the user list for every user, and also to this client's
	 * own record when the id is its own.
	 */
	private void DoToggleModeratorStatus() throws IOException {
		int userId = data.readInt();
		int userType = data.readInt();
		if (userId == mainActivity.app.dm.UID) {
			mainActivity.app.ClientRecord.UserTypeID = userType;
		}
		mainActivity.setAccountType(userId, userType);
		mainActivity.ToggleModeratorStatus(userId, userType);
	}

	private void DoSetOnlineStatus() throws IOException {
		byte onlineStatus = data.readByte();
		mainActivity.setOnlineStatus(cb.UserID, onlineStatus);
	}
	private void DoKick() throws IOException {
		data.readInt();
		// A leading int is skipped, then a string of up to 49 chars is passed to Kick.
		String p = data.readDelphiString(49);
		mainActivity.Kick(p);		
	}
	/**
	 * Each record is a name string, a full command header and, when that header's DataSize is
	 * positive, a text message. The loop has no count and stops only when a read throws, normally
	 * at the end of the payload; that exception is swallowed, so records parsed before it stay in
	 * place.
	 */
	private void DoLoadTextChatLog() throws IOException {
		if (cb.Result == 0) {
			try {
				while (true) {
					String nameToUse = data.readStringIntSize();
					TCommand pack = new TCommand();
					pack.readFromStream(data);
					if (pack.DataSize > 0) {
						TTextMessage message = new TTextMessage();
						message.readFromStream(data);
						message.NameToUse = nameToUse;
						if (message.MessageType == constants.msgTypeNote) {
							mainActivity.addSessionNote(message);
						} else {
							mainActivity.addChatMessage(message);
						}
					}
				}
			} catch (IOException ex) {
			}
		}
	}

	private void DoDualUserDisconnect() {
		mainActivity.Safe_NotifyDualUser();
	}

	private void DoRecorderCommand() {
		// The activity receives the raw command id and result and decides which of the start, stop
		// or pause cases it is.
		mainActivity.Safe_NotifyRecorder(cb.CommandID, cb.Result);
	}

	/**
	 * voiceState is msGranted or msForbidden; any value other than msGranted counts as not
	 * allowed. The own VoiceAllowed flag changes only when the target is this client, while the
	 * list entry and controls update for any user.
	 */
	private void DoSetVoice(int voiceState) throws IOException {
		int userId = data.readInt();
		if (userId == mainActivity.app.dm.UID) {
			mainActivity.app.dm.VoiceAllowed = voiceState == constants.msGranted ? true
				: false;
		}
		mainActivity.SetVoiceAllowed(voiceState == constants.msGranted ? true : false,
			userId);
		mainActivity.Safe_UpdateControls();
		mainActivity.updateVoiceAccess(userId, voiceState);
	}

	private void DoSetBoard(boolean access) throws IOException {
		// The payload holds only the target user id; access comes from the command id through the
		// caller.
		int i = data.readInt();
		if (i == mainActivity.app.dm.UID) {
			mainActivity.app.dm.BoardAllowed = access;
		}
		mainActivity.Safe_SetBoardAllowed(access, i);
		mainActivity.Safe_UpdateControls();
	}

	private void DoPollResult() throws IOException {
		if (cb.Result != 0) {
			return;
		}
		// The first int is discarded; the answer id is shown against cb.UserID.
		data.readInt();
		int answerID = data.readInt();
		mainActivity.Safe_ShowPollResult(cb.UserID, answerID);
	}

	private void DoPingPacket() throws IOException {
		if (cb.Result == 0) {
			TPingPacket pingPacket = new TPingPacket();
			pingPacket.readFromStream(data);
			// Every ping is acknowledged to its sender before its type is checked; PingType 2 also
			// opens the poll.
			mainActivity.app.commandSender.SendContentDone(cb.UserID);
			if (pingPacket.PingType == 2) {
				mainActivity.Safe_ShowPoll(pingPacket);
			}
		}
	}

	private void DoLoadPresentations() throws IOException {
		if (cb.Result == 0) {

			// The first int is read and discarded, the second is the count of file records; the
			// old list is cleared before any are added.
			data.readInt();
			int max = data.readInt();
			mainActivity.clearPresentationFiles();
			for (int i = 0; i < max; i++) {
				TFileInfo1 fi = new TFileInfo1();
				fi.readFromStream(data);
				mainActivity.addPresentationFile(fi);
			}
		}
	}

	private void DoSlideX() throws IOException {
		// Success sends no payload and needs no action; only a failure is reported.
		if (cb.Result != 0) {
			mainActivity.Safe_Message(mainActivity.
				getString(R.string.msg_SlideNotFound));
		}
	}

	private void DoToken() throws IOException {
		if (cb.Result != 0) {
			mainActivity.ProcessTokenError(cb.Result);
		}
	}

	private void DoDocOpen() throws IOException {
		if (cb.Result != 0) {
			return;
		}
		TFileInfo fileInfo = new TFileInfo();
		fileInfo.readFromStream(data);
		TUserItem user = mainActivity.app.dm.userList.itemByUid(cb.UserID);
		if (user == null) {
			return;
		}
		mainActivity.RequestForceContent(fileInfo, user);
	}

	private void DoInetLinkOpen() throws IOException {
		// The URL is taken from the file name field of a TFileInfo, and the browser opens it with
		// cb.UserID as the sender.
		if (cb.Result == 0) {
			TFileInfo fileInfo = new TFileInfo();
			fileInfo.readFromStream(data);
			mainActivity.Safe_NavigateToURL(fileInfo.FileName, true, false,
				cb.UserID);
			mainActivity.Safe_FlashButton(mainActivity.btnBrowser, false);
		}
	}

	private void DoDeletePresentation() throws IOException {
		if (cb.Result != 0) {
			mainActivity.Safe_Message("Failed to delete the resource.");
		}
	}

	private void DoClearChatLog() throws IOException {
		if (cb.Result == 0) {
			mainActivity.ClearLocalChatLog();
		}
	}

	private void DoPlaceUserInRoom() throws IOException {
		if (cb.Result == 0) {
			int userId = data.readInt();
			int roomId = data.readInt();

			// The user joins the breakout room only when the command is about this client and the
			// room differs from the current RoomId.
			if (userId == mainActivity.app.dm.UID
				& (mainActivity.app.dm.RoomId != roomId ? 1 : 0) == 1) {
				mainActivity.joinBORoom(roomId);
			}
		}
	}

	synchronized private void DoContentDone() throws IOException {
		if (cb.Result == 0) {
			mainActivity.setGreenTick(cb.UserID, true);
		}
	}

	synchronized private void DoSetVideoOnOff() throws IOException {
		if (cb.Result != 0) {
			return;
		}
		// One handler serves both video commands; the command id says whether video is now on.
		mainActivity.Safe_SetVideoStatus(cb.UserID, cb.CommandID == Commands.cmd_SetVideoOn);
	}

	/**
	 * Payload: new controller user id, then an acknowledge flag. The previous controller is marked
	 * idle first, then the new one is marked controlling when the flag is 1, or idle otherwise.
	 * The remote-control state is set only when this client is the new controller.
	 */
	private void DoAppShareControl() throws IOException {
		if (cb.Result != 0) {
			return;
		}

		int CurrentControlIn = data.readInt();
		int RC_ACK = data.readInt();
		if (mainActivity.app.dm.AppshareControllIn > 0) {
			mainActivity.SetAppshareStatus(mainActivity.app.dm.
				AppshareControllIn, constants.appsNone);
		}
		mainActivity.app.dm.AppshareControllIn = CurrentControlIn;
		if (RC_ACK == 1) {
			mainActivity.SetAppshareStatus(mainActivity.app.dm.
				AppshareControllIn, constants.appsControlling);
		} else {
			mainActivity.SetAppshareStatus(mainActivity.app.dm.
				AppshareControllIn, constants.appsNone);
		}
		if (mainActivity.app.dm.UID == mainActivity.app.dm.AppshareControllIn) {
			mainActivity.SetRemoteControlStatus(RC_ACK);
		}
	}

	private void DoAppShareRemoteControlPack() throws IOException {
	}

	synchronized private void DoGetBoardView() throws IOException {
		if (cb.Result != 0) {
			return;
		}
		// Set and Get carry the same single int view value.
		int view = data.readInt();
		mainActivity.Safe_SetView(view);
	}

	private void DoGetChatStatus() throws IOException {
		if (cb.Result != 0) {
			return;
		}
		int i = data.readInt();
		mainActivity.setChatStatus(i);
	}

	private void DoGetNotesStatus() throws IOException {
		if (cb.Result != 0) {
			return;
		}
		int i = data.readInt();
		mainActivity.setNotesStatus(i);
	}

	private void DoBreakOutRoomStatus() throws IOException {
		if (cb.Result != 0) {
			return;
		}
		boolean enable = data.readBoolean();
		mainActivity.setBreakOutRoomStatus(enable);
	}

	private void DoGetUrl() throws IOException {
		if (cb.Result != 0) {
			return;
		}
		// The URL is a fixed-size string of up to 250 chars, shown with sender id 0.
		String url = data.readDelphiString(250);
		mainActivity.Safe_NavigateToURL(url, true, false, 0);
		mainActivity.Safe_FlashButton(mainActivity.btnBrowser, false);
	}

	private void DoGetHostAccountType() throws IOException {
		if (cb.Result != 0) {
			return;
		}
		// Two ints in order: the host account type, then HostAccountInt.
		mainActivity.app.dm.HostAccountType = data.readInt();
		mainActivity.app.dm.HostAccountInt = data.readInt();
	}

	private void DoSetBoardRotation() throws IOException {
		if (cb.Result != 0) {
			return;
		}
		// The rotation is applied by board index through the activity, with no check against the
		// own board.
		int boardIndex = data.readInt();
		int rotation = data.readInt();
		mainActivity.Safe_SetBoardRotation(boardIndex, rotation);
		mainActivity.Safe_FlashButton(mainActivity.btnWB, false);
	}

	private void DoItemReordered() throws IOException {
		if (cb.Result != 0) {
			return;
		}
		// Payload order: board index, object id, old order, new order. Reordering applies only
		// when the index is this client's own board; the button flashes either way.
		int boardIndex = data.readInt();
		int objID = data.readInt();
		int oldOrder = data.readInt();
		int newOrder = data.readInt();
		TActivePaintBox targetCanvas = null;
		if (boardIndex == mainActivity.app.dm.MyBoardIndex) {
			targetCanvas = mainActivity.currentCanvas;
		 }
		if (targetCanvas != null) {
			targetCanvas.ReorderItem(objID, oldOrder, newOrder, false);
			targetCanvas.postInvalidate();
		}
		mainActivity.Safe_FlashButton(mainActivity.btnWB, false);
	}

	private void LogMessage(String s) {
	}
}
