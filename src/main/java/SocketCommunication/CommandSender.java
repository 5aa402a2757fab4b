/*
 * Turns client requests into framed commands on the socket writer that SocketConnector provides.
 * Each send method builds a TCommand header holding a command ID, the client record and a
 * DataSize. It writes that header to writer.DataOut, then writes a payload whose byte count has to
 * equal the DataSize. All writes for one command sit between writer._lock() and writer._unlock(),
 * with the unlock in a finally block, so another thread's send cannot cut into a command's bytes.
 * If the connector was null at construction, the send methods write nothing. Write or interruption
 * failures are logged and swallowed, so callers get no error back.
 */
package SocketCommunication;

import CommonTypes.Commands;
import CommonTypes.ImageOperations;
import CommonTypes.LEDataOutputStream;
import CommonTypes.TClientRecord;
import CommonTypes.TClientSystemRecord;
import CommonTypes.TCommand;
import CommonTypes.TFileInfo;
import CommonTypes.TFileInfo1;
import CommonTypes.TPingPacket;
import CommonTypes.TRecorderConfiguration;
import CommonTypes.TTextMessage;
import CommonTypes.constants;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.Logger;

import whiteboard.AptConst;
import whiteboard.TPaintObject;
import whiteboard.TPaintObjectHeader;

/**
 * Keeps no per-command state. Each method builds its header and payload in local variables, so the
 * only shared mutable resource is writer.DataOut, and writer's lock guards it.
 */
public class CommandSender {

    /**
     * Copied from connector.socketWriter once, in the constructor. If the connector later holds a
     * different writer, this field still points at the old one. It stays null when the connector
     * is null.
     */
    private SocketWriter writer = null;
    private SocketConnector connector = null;
    /**
     * Snapshot of the connector's client record, placed in every TCommand header except the token
     * command. SendNewTextChatMessage reads the live record from the connector for its message
     * body instead.
     */
    private TClientRecord clientRecord = null;

    /**
     * A null connector leaves all three fields null. The send methods detect this through their
     * connector == null guard and return before touching the writer.
     */
    public CommandSender(SocketConnector con) {
        connector = con;
        if (connector != null) {
            writer = connector.socketWriter;
            clientRecord = connector.getClientRecord();
        }
    }

    /**
     * Passes straight through to the writer with no connector guard, so unlike the send methods it
     * needs a non-null connector.
     */
    public int getDataQueueSize() {
        return writer.getDataQueueSize();
    }

    /**
     * Payload is two 4-byte ints in parameter order, which matches DataSize 8.
     */
    public void SendConnectionSpeedToServer(int AMbits10, int AUmbits10) {
        if (connector == null) return;
        try {
            try {
                // The lock is taken inside the inner try, so an InterruptedException while waiting
                // is logged like an IOException. The outer finally calls _unlock whether the inner
                // block completed, failed on I/O or was interrupted.
                writer._lock();
                TCommand cmd = new TCommand(Commands.cmd_SetConnectionSpeed, clientRecord, 8);
                cmd.writeToStream(writer.DataOut);
                writer.DataOut.writeInt(AMbits10);
                writer.DataOut.writeInt(AUmbits10);
            } catch (IOException ex) {
                // Logged at SEVERE with a null message and not rethrown. The caller cannot tell
                // that the command was not sent, or was sent only in part.
                Logger.getLogger(CommandSender.class.getName()).log(Level.SEVERE, null, ex);
            } catch (InterruptedException ex) {
                Logger.getLogger(CommandSender.class.getName()).log(Level.SEVERE, null, ex);
            }
        } finally {
            writer._unlock();
        }
    }

    /**
     * Sends a chat line as a TTextMessage. The sender UID and room index come from the connector's
     * current client record at call time, not from the clientRecord snapshot, while the header
     * still uses the snapshot.
     */
    public void SendNewTextChatMessage(String Message, int ToUID, int MessageType) {
        if (connector == null) return;
        TTextMessage tm = new TTextMessage();
        tm.FromUID = connector.getClientRecord().UID;
        tm.ToUID = ToUID;
        tm.Message = Message;
        tm.MessageType = MessageType;
        tm.RoomID = connector.getClientRecord().RoomIndex;
        // DataSize is the message's own size plus one byte. The public command is built first and
        // replaced only when MessageType equals constants.msgTypePrivate, so every other type
        // value goes out as a public message.
        TCommand cmd = new TCommand(Commands.cmd_PublicMessageEx, clientRecord, tm.getSize() + 1);
        if (MessageType == constants.msgTypePrivate) {
            cmd = new TCommand(Commands.cmd_PrivateMessageEx, clientRecord, tm.getSize() + 1);
        }
        try {
            try {
                writer._lock();
                // The header goes first, then the body as TTextMessage serializes it. Both writes
                // stay inside one lock bracket so nothing can land between them.
                cmd.writeToStream(writer.DataOut);
                tm.writeToStream(writer.DataOut);
            } catch (IOException ex) {
                Logger.getLogger(CommandSender.class.getName()).log(Level.SEVERE, null, ex);
            } catch (InterruptedException ex) {
                Logger.getLogger(CommandSender.class.getName()).log(Level.SEVERE, null, ex);
            }
        } finally {
            writer._unlock();
        }
    }

    /**
     * FormNumber is written before State, the reverse of the parameter order. Two 4-byte ints make
     * DataSize 8. Keep this wire order when editing.
     */
    public void SendAppShare_Control(int State, int FormNumber) {
        if (connector == null) return;
        TCommand cmd = new TCommand(Commands.cmd_AppShare_Control, clientRecord, 8);
        try {
            try {
                writer._lock();
                cmd.writeToStream(writer.DataOut);
                writer.DataOut.writeInt(FormNumber);
                writer.DataOut.writeInt(State);
            } catch (IOException ex) {
                Logger.getLogger(CommandSender.class.getName()).log(Level.SEVERE, null, ex);
            } catch (InterruptedException ex) {
                Logger.getLogger(CommandSender.class.getName()).log(Level.SEVERE, null, ex);
            }
        } finally {
            writer._unlock();
        }
    }

    /**
     * Sends the local time zone as one int: the UTC offset in minutes with its sign flipped.
     */
    public void SendTimezone() {
        if (connector == null) return;
        int var_tz;

        // offset in minutes, sign inverted
        long offSet = Calendar.getInstance().getTimeZone().getOffset(Calendar.getInstance().getTimeInMillis()) / 1000 / 60;

        // For example, at UTC+2 getOffset returns 7,200,000 ms, which becomes 120 minutes, so
        // var_tz is -120. At UTC-5 it becomes 300. getOffset gets the current instant, so any
        // daylight-saving shift in effect now is included.
        var_tz = (int) (offSet * -1);

        try {
            try {
                writer._lock();
                // DataSize 4 matches the single writeInt below.
                TCommand cmd = new TCommand(Commands.cmd_TimeZoneInformation, clientRecord, 4);
                cmd.writeToStream(writer.DataOut);
                writer.DataOut.writeInt(var_tz);
            } catch (IOException ex) {
                Logger.getLogger(CommandSender.class.getName()).log(Level.SEVERE, null, ex);
            } catch (InterruptedException ex) {
                Logger.getLogger(CommandSender.class.getName()).log(Level.SEVERE, null, ex);
            }
        } finally {
            writer._unlock();
        }
    }

    /**
     * Header-only request: the two-argument TCommand constructor is used and no payload bytes
     * follow the header.
     */
    public void SendNeedRemotePorts() {
        if (connector == null) return;
        try {
            try {
                writer._lock();
                TCommand cmd = new TCommand(Commands.cmd_GetRemotePorts, clientRecord);
                cmd.writeToStream(writer.DataOut);
            } catch (IOException ex) {
                Logger.getLogger(CommandSender.class.getName()).log(Level.SEVERE, null, ex);
            } catch (InterruptedException ex) {
                Logger.getLogger(CommandSender.class.getName()).log(Level.SEVERE, null, ex);
            }
        } finally {
            writer._unlock();
        }
    }

    /**
     * The room ID is the only payload, one 4-byte int.
     */
    public void SendJoinVirtualRoom(int RoomID) {
        if (connector == null) return;
        try {
            try {
                writer._lock();
                TCommand cmd = new TCommand(Commands.cmd_JoinRoom, clientRecord, 4);
                cmd.writeToStream(writer.DataOut);
                writer.DataOut.writeInt(RoomID);
            } catch (IOException ex) {
                Logger.getLogger(CommandSender.class.getName()).log(Level.SEVERE, null, ex);
            } catch (InterruptedException ex) {
                Logger.getLogger(CommandSender.class.getName()).log(Level.SEVERE, null, ex);
            }
        } finally {
            writer._unlock();
        }
    }

    /**
     * The payload is only the recipient UID. The sending client's details travel in the header's
     * client record.
     */
    public void SendTypingNotification(int ToUID) {
        if (connector == null) return;
        try {
            try {
                writer._lock();
                TCommand cmd = new TCommand(Commands.cmd_TypeNotification, clientRecord, 4);
                cmd.writeToStream(writer.DataOut);
                writer.DataOut.writeInt(ToUID);
            } catch (IOException ex) {
                Logger.getLogger(CommandSender.class.getName()).log(Level.SEVERE, null, ex);
            } catch (InterruptedException ex) {
                Logger.getLogger(CommandSender.class.getName()).log(Level.SEVERE, null, ex);
            }
        } finally {
            writer._unlock();
        }
    }

    /**
     * Header-only request with no payload.
     */
    public void SendGetClientIDs() {
        if (connector == null) return;
        try {
            try {
                writer._lock();
                TCommand cmd = new TCommand(Commands.cmd_UsersList, clientRecord);
                cmd.writeToStream(writer.DataOut);
            } catch (IOException ex) {
                Logger.getLogger(CommandSender.class.getName()).log(Level.SEVERE, null, ex);
            } catch (InterruptedException ex) {
                Logger.getLogger(CommandSender.class.getName()).log(Level.SEVERE, null, ex);
            }
        } finally {
            writer._unlock();
        }
    }

    /**
     * Header-only request, built the same way as SendGetClientIDs but with a different command ID.
     */
    public void SendGetClientStatusPack() {  //Get the userlist
        if (connector == null) return;
        try {
            try {
                writer._lock();
                TCommand cmd = new TCommand(Commands.cmd_GetClientStatusPack, clientRecord);
                cmd.writeToStream(writer.DataOut);
            } catch (IOException ex) {
                Logger.getLogger(CommandSender.class.getName()).log(Level.SEVERE, null, ex);
            } catch (InterruptedException ex) {
                Logger.getLogger(CommandSender.class.getName()).log(Level.SEVERE, null, ex);
            }
        } finally {
            writer._unlock();
        }
    }

    /**
     * Header-only request for the initial app-sharing state.
     */
    public void SendAppShareGetInitialStatus() {
        if (connector == null) return;
        try {
            try {
                writer._lock();
                TCommand cmd = new TCommand(Commands.cmd_AppShare_GetInitialStatus, clientRecord);
                cmd.writeToStream(writer.DataOut);
            } catch (IOException ex) {
                Logger.getLogger(CommandSender.class.getName()).log(Level.SEVERE, null, ex);
            } catch (InterruptedException ex) {
                Logger.getLogger(CommandSender.class.getName()).log(Level.SEVERE, null, ex);
            }
        } finally {
            writer._unlock();
        }
    }

    /**
     * This command and the one in SendReleaseVoice form a header-only pair. Neither carries data,
     * so the command ID alone tells them apart.
     */
    public void SendCaptureVoice() {
        if (connector == null) return;
        try {
            try {
                writer._lock();
                TCommand cmd = new TCommand(Commands.cmd_ObtainSpeakingChannel, clientRecord);
                cmd.writeToStream(writer.DataOut);
            } catch (IOException ex) {
                Logger.getLogger(CommandSender.class.getName()).log(Level.SEVERE, null, ex);
            } catch (InterruptedException ex) {
                Logger.getLogger(CommandSender.class.getName()).log(Level.SEVERE, null, ex);
            }
        } finally {
            writer._unlock();
        }
    }

    public void SendReleaseVoice() {
        if (connector == null) return;
        try {
            try {
                writer._lock();
                TCommand cmd = new TCommand(Commands.cmd_ReleaseSpeakingChannel, clientRecord);
                cmd.writeToStream(writer.DataOut);
            } catch (IOException ex) {
                Logger.getLogger(CommandSender.class.getName()).log(Level.SEVERE, null, ex);
            } catch (InterruptedException ex) {
                Logger.getLogger(CommandSender.class.getName()).log(Level.SEVERE, null, ex);
            }
        } finally {
            writer._unlock();
        }
    }

    /**
     * A single catch (Exception) replaces the IOException/InterruptedException pair used above.
     * Runtime exceptions raised while writing are therefore logged too, and I/O or interruption
     * failures are handled as before. The boolean payload takes one byte, matching DataSize 1.
     */
    public void SendLoadServerBoards(boolean User) {
        if (connector == null) return;
        try {
            writer._lock();
            TCommand cmd = new TCommand(Commands.cmd_LoadServerBoard, clientRecord, 1);
            cmd.writeToStream(writer.DataOut);
            writer.DataOut.writeBoolean(User);
        } catch (Exception e) {
            Logger.getLogger(CommandSender.class.getName()).log(Level.SEVERE, null, e);
        } finally {
            writer._unlock();
        }
    }

    /**
     * Header-only request.
     */
    public void SendGetActiveBoard() {
        if (connector == null) return;
        try {
            try {
                writer._lock();
                TCommand cmd = new TCommand(Commands.cmd_GetActiveBoard, clientRecord);
                cmd.writeToStream(writer.DataOut);
            } catch (IOException ex) {
                Logger.getLogger(CommandSender.class.getName()).log(Level.SEVERE, null, ex);
            } catch (InterruptedException ex) {
                Logger.getLogger(CommandSender.class.getName()).log(Level.SEVERE, null, ex);
            }
        } finally {
            writer._unlock();
        }
    }

    /**
     * The board index goes out as one 4-byte int, matching DataSize 4.
     */
    public void SendLoadSingleBoard(int boardindex) {
        if (connector == null) return;
        try {
            writer._lock();
            TCommand cmd = new TCommand(Commands.cmdx_LoadSingleBoard, clientRecord, 4);
            cmd.writeToStream(writer.DataOut);
            writer.DataOut.writeInt(boardindex);
        } catch (Exception e) {
            Logger.getLogger(CommandSender.class.getName()).log(Level.SEVERE, null, e);
        } finally {
            writer._unlock();
        }
    }

    /**
     * Same layout as SendLoadSingleBoard: one 4-byte board index under a different command ID.
     */
    public void SendSetActiveBoard(int boardindex) {
        if (connector == null) return;
        try {
            writer._lock();
            TCommand cmd = new TCommand(Commands.cmd_SetActiveBoard, clientRecord, 4);
            cmd.writeToStream(writer.DataOut);
            writer.DataOut.writeInt(boardindex);
        } catch (Exception e) {
            Logger.getLogger(CommandSender.class.getName()).log(Level.SEVERE, null, e);
        } finally {
            writer._unlock();
        }
    }

    /**
     * The motion code is the only payload, a 4-byte int.
     */
    public void SendUserMotion(int motion) {
        if (connector == null) return;
        try {
            writer._lock();
            TCommand cmd = new TCommand(Commands.cmd_UserMotion, clientRecord, 4);
            cmd.writeToStream(writer.DataOut);
            writer.DataOut.writeInt(motion);
        } catch (Exception e) {
            Logger.getLogger(CommandSender.class.getName()).log(Level.SEVERE, null, e);
        } finally {
            writer._unlock();
        }
    }

    public void SendSetOnlineStatus(int status) {
        if (connector == null) return;
        try {
            writer._lock();
            TCommand cmd = new TCommand(Commands.cmd_SetOnlineStatus, clientRecord, 1);
            cmd.writeToStream(writer.DataOut);
            // Status is written as a single byte to match DataSize 1. Callers should pass values
            // that fit in one byte.
            writer.DataOut.writeByte(status);
        } catch (Exception e) {
            Logger.getLogger(CommandSender.class.getName()).log(Level.SEVERE, null, e);
        } finally {
            writer._unlock();
        }
    }

    /**
     * The tag is sent as one 4-byte int.
     */
    public void SendLoadTextChatLog(int tag) {
        if (connector == null) return;
        try {
            writer._lock();
            TCommand cmd = new TCommand(Commands.cmd_LoadTextChatLog, clientRecord, 4);
            cmd.writeToStream(writer.DataOut);
            writer.DataOut.writeInt(tag);
        } catch (Exception e) {
            Logger.getLogger(CommandSender.class.getName()).log(Level.SEVERE, null, e);
        } finally {
            writer._unlock();
        }
    }

    /**
     * Header-only request.
     */
    public void SendClearMotions() {
        if (connector == null) return;
        try {
            try {
                writer._lock();
                TCommand cmd = new TCommand(Commands.cmd_ClearMotions, clientRecord);
                cmd.writeToStream(writer.DataOut);
            } catch (IOException ex) {
                Logger.getLogger(CommandSender.class.getName()).log(Level.SEVERE, null, ex);
            } catch (InterruptedException ex) {
                Logger.getLogger(CommandSender.class.getName()).log(Level.SEVERE, null, ex);
            }
        } finally {
            writer._unlock();
        }
    }

    public void SendStartRecording(String filename) {
        if (connector == null) return;
        try {
            try {
                writer._lock();
                TCommand cmd = new TCommand(Commands.cmd_StartRecorder, clientRecord);
                TRecorderConfiguration rconfig = new TRecorderConfiguration();
                rconfig.DisplayName = filename;
                // DataSize is read from the configuration after DisplayName is set, and it has to
                // be assigned before cmd.writeToStream because the header carries it. Only
                // DisplayName is filled in; every other field keeps TRecorderConfiguration's
                // defaults.
                cmd.DataSize = rconfig.getSize();
                cmd.writeToStream(writer.DataOut);
                rconfig.writeToStream(writer.DataOut);
            } catch (IOException ex) {
                Logger.getLogger(CommandSender.class.getName()).log(Level.SEVERE, null, ex);
            } catch (InterruptedException ex) {
                Logger.getLogger(CommandSender.class.getName()).log(Level.SEVERE, null, ex);
            }
        } finally {
            writer._unlock();
        }
    }

    /**
     * Header-only, like SendStopRecording below.
     */
    public void SendPauseRecording() {
        if (connector == null) return;
        try {
            try {
                writer._lock();
                TCommand cmd = new TCommand(Commands.cmd_PauseRecorder, clientRecord);
                cmd.writeToStream(writer.DataOut);
            } catch (IOException ex) {
                Logger.getLogger(CommandSender.class.getName()).log(Level.SEVERE, null, ex);
            } catch (InterruptedException ex) {
                Logger.getLogger(CommandSender.class.getName()).log(Level.SEVERE, null, ex);
            }
        } finally {
            writer._unlock();
        }
    }

    public void SendStopRecording() {
        if (connector == null) return;
        try {
            try {
                writer._lock();
                TCommand cmd = new TCommand(Commands.cmd_StopRecorder, clientRecord);
                cmd.writeToStream(writer.DataOut);
            } catch (IOException ex) {
                Logger.getLogger(CommandSender.class.getName()).log(Level.SEVERE, null, ex);
            } catch (InterruptedException ex) {
                Logger.getLogger(CommandSender.class.getName()).log(Level.SEVERE, null, ex);
            }
        } finally {
            writer._unlock();
        }
    }

    /**
     * Grants or withdraws whiteboard rights for one user with a single 4-byte UID payload.
     */
    public void SendToggleBoardPermissionsOfUser(int UID, boolean newvalue) {
        if (connector == null) return;
        TCommand cmd;
        // newvalue true keeps cmd_GiveBoard, and false replaces it with cmd_BanBoard. The payload
        // is the same either way.
        cmd = new TCommand(Commands.cmd_GiveBoard, clientRecord, 4);
        if (newvalue == false) {
            cmd = new TCommand(Commands.cmd_BanBoard, clientRecord, 4);
        }
        try {
            writer._lock();
            cmd.writeToStream(writer.DataOut);
            writer.DataOut.writeInt(UID);
        } catch (Exception e) {
            Logger.getLogger(CommandSender.class.getName()).log(Level.SEVERE, null, e);
        } finally {
            writer._unlock();
        }
    }

    /**
     * Same choice as the board toggle: true sends cmd_GiveVoice and false sends cmd_BanVoice, each
     * followed by the target UID.
     */
    public void SendToggleMicPermissionsOfUser(int UID, boolean newvalue) {
        if (connector == null) return;
        TCommand cmd;
        cmd = new TCommand(Commands.cmd_GiveVoice, clientRecord, 4);
        if (newvalue == false) {
            cmd = new TCommand(Commands.cmd_BanVoice, clientRecord, 4);
        }
        try {
            writer._lock();
            cmd.writeToStream(writer.DataOut);
            writer.DataOut.writeInt(UID);
        } catch (Exception e) {
            Logger.getLogger(CommandSender.class.getName()).log(Level.SEVERE, null, e);
        } finally {
            writer._unlock();
        }
    }

    /**
     * UID first, then the new status value. Two ints make DataSize 8.
     */
    public void SendToggleModeratorStatus(int UID, int newvalue) {
        if (connector == null) return;
        try {
            writer._lock();
            TCommand cmd = new TCommand(Commands.cmd_SetModeratorStatus, clientRecord, 8);
            cmd.writeToStream(writer.DataOut);
            writer.DataOut.writeInt(UID);
            writer.DataOut.writeInt(newvalue);
        } catch (Exception e) {
            Logger.getLogger(CommandSender.class.getName()).log(Level.SEVERE, null, e);
        } finally {
            writer._unlock();
        }
    }

    public void SendKickUser(int UID, String reason) {
        if (connector == null) return;
        // Fixed width of the reason field. DataSize 54 is the 4-byte UID plus this 50-byte field,
        // whatever the reason's real length.
        int MaxMessageLen = 50;
        try {
            // Reasons longer than 49 chars are cut to 49 chars; for example, a 60-char reason
            // becomes 49.
            if (reason.length() > MaxMessageLen - 1) {
                reason = reason.substring(0, MaxMessageLen - 1);
            }
            writer._lock();
            TCommand cmd = new TCommand(Commands.cmd_Kick, clientRecord, MaxMessageLen + 4);
            cmd.writeToStream(writer.DataOut);
            writer.DataOut.writeInt(UID);
            // The reason is written as a Delphi-style string capped at 49 characters, the same cap
            // the truncation above applies.
            writer.DataOut.writeDelphiString(reason, MaxMessageLen - 1);
        } catch (Exception e) {
            Logger.getLogger(CommandSender.class.getName()).log(Level.SEVERE, null, e);
        } finally {
            writer._unlock();
        }
    }

    /**
     * Header-only request.
     */
    public void SendGetAccountAdditionalData() {
        if (connector == null) return;
        try {
            try {
                writer._lock();
                TCommand cmd = new TCommand(Commands.cmd_GetAccountAdditionalData, clientRecord);
                cmd.writeToStream(writer.DataOut);
            } catch (IOException ex) {
                Logger.getLogger(CommandSender.class.getName()).log(Level.SEVERE, null, ex);
            } catch (InterruptedException ex) {
                Logger.getLogger(CommandSender.class.getName()).log(Level.SEVERE, null, ex);
            }
        } finally {
            writer._unlock();
        }
    }

    /**
     * Builds a whiteboard creation request. The payload holds fixed board fields, a
     * length-prefixed UTF-16LE name with a two-byte terminator, the creator's UID, a has-image
     * flag and an optional JPEG of bmp.
     */
    public void SendCreateXBoard(String boardname, int OfsX, int OfsY, int FillColor, Bitmap bmp, int ImageID, float ImageQuality, boolean Active) {
        if (connector == null) return;
        try {
            // Byte size of the name in UTF-16LE plus a two-byte terminator. For "Board1" (6 chars)
            // this is (6 + 1) * 2 = 14.
            int sizeofboardname = (boardname.length() + 1) * 2;

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

            int buffersize = 0;
            if (bmp != null) {
                // The bitmap is encoded before the lock is taken, so other threads can still send
                // while compression runs. buffersize adds 8 for the image ID and image-length ints
                // that precede the JPEG bytes.
                ImageOperations.BitmapToJpg(bmp, ImageQuality, byteArrayOutputStream);
                buffersize = 4 + 4 + byteArrayOutputStream.size();
            }

            // The 29 covers the five ints, the fill color, the Active flag and the name-length int
            // written below. The following 4 + 1 are the UID and the has-image flag. With "Board1"
            // and no bitmap, the total is 14 + 29 + 4 + 1 = 48.
            int datasize = sizeofboardname + 29 + 4 + 1 + buffersize;
            TCommand cmd = new TCommand(Commands.cmdx_CreateBoard, clientRecord, datasize);
            writer._lock();
            cmd.writeToStream(writer.DataOut);

            // Board ID, user ID and local index go out as zero. Only the offsets, the fill color
            // and the Active flag come from the caller.
            writer.DataOut.writeInt(0);            //BoardID
            writer.DataOut.writeInt(0);            //UserID
            writer.DataOut.writeInt(0);            //LocalIndex
            writer.DataOut.writeInt(OfsX);           //OfsX
            writer.DataOut.writeInt(OfsY);           //OfsY
            writer.DataOut.writeColor(FillColor);    //FillColor
            writer.DataOut.writeBoolean(Active);   //Active

            writer.DataOut.writeInt(sizeofboardname);
            // The name's bytes plus the two zero bytes below equal sizeofboardname.
            // String.length() counts UTF-16 code units, and UTF-16LE spends exactly two bytes on
            // each unit.
            byte[] boardnameasbytes = boardname.getBytes("UTF-16LE");
            writer.DataOut.write(boardnameasbytes);
            writer.DataOut.write((byte) 0);
            writer.DataOut.write((byte) 0);

            writer.DataOut.writeInt(clientRecord.UID);
            // The flag is true only when bmp is non-null and encoding produced bytes. The image
            // ID, byte count and JPEG bytes follow only in that case.
            writer.DataOut.writeBoolean((bmp != null) & (byteArrayOutputStream.size() > 0));
            if ((bmp != null) & (byteArrayOutputStream.size() > 0)) {
                writer.DataOut.writeInt(ImageID);
                writer.DataOut.writeInt(byteArrayOutputStream.size());
                writer.DataOut.write(byteArrayOutputStream.toByteArray());
            }
            // Closing a ByteArrayOutputStream has no effect on its contents, so this only marks
            // that the buffer is finished with.
            byteArrayOutputStream.close();
        } catch (IOException ex) {
            Logger.getLogger(CommandSender.class.getName()).log(Level.SEVERE, null, ex);
        } catch (InterruptedException ex) {
            Logger.getLogger(CommandSender.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            writer._unlock();
        }
    }

    /**
     * Board ID, then the UID the action applies to, as two 4-byte ints for DataSize 8.
     */
    public void SendRemoveBoard(int BoardID, int actiononuid) {
        if (connector == null) return;
        try {
            writer._lock();

            TCommand cmd = new TCommand(Commands.cmdx_RemoveBoard, clientRecord, 8);
            cmd.writeToStream(writer.DataOut);

            writer.DataOut.writeInt(BoardID);
            writer.DataOut.writeInt(actiononuid);
        } catch (Exception ex) {
            Logger.getLogger(CommandSender.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            writer._unlock();
        }
    }

    /**
     * Same two-int layout as SendRemoveBoard, under the clear-board command.
     */
    public void SendClearBoard(int BoardID, int actiononuid) {
        if (connector == null) return;
        try {
            writer._lock();

            TCommand cmd = new TCommand(Commands.cmdx_ClearWhiteBoard, clientRecord, 8);
            cmd.writeToStream(writer.DataOut);

            writer.DataOut.writeInt(BoardID);
            writer.DataOut.writeInt(actiononuid);
        } catch (Exception ex) {
            Logger.getLogger(CommandSender.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            writer._unlock();
        }
    }

    /**
     * Sends one paint object as a TPaintObjectHeader followed by the object's serialized bytes.
     * The object is first serialized into a separate buffer, so its size is known before the
     * command header is written.
     */
    public void SendUpdateObject(TPaintObject po, int UpdateType, int actiononuid) {
        if (connector == null) return;
        TCommand cmd = new TCommand(Commands.cmdx_PaintObject, clientRecord);
        TPaintObjectHeader poh = new TPaintObjectHeader();
        int objsize = 0;

        final ByteArrayOutputStream objectbuffer = new ByteArrayOutputStream();
        final LEDataOutputStream obj_dataout = new LEDataOutputStream(objectbuffer);
        // UpdateType 0 serializes with the flag true and 1 with false. Any other value writes
        // nothing, which leaves objsize at 0 so only the command and paint-object headers are
        // sent.
        switch (UpdateType) {
            case 0:
                try {
                    po.SaveToStream(obj_dataout, true, actiononuid);
                } catch (IOException ex) {
                    Logger.getLogger(CommandSender.class.getName()).log(Level.SEVERE, null, ex);
                }
                // If SaveToStream fails partway, the error is logged and objsize becomes whatever
                // was written before the failure. Those partial bytes are still sent below.
                objsize = obj_dataout.size();
                break;
            case 1:
                try {
                    po.SaveToStream(obj_dataout, false, actiononuid);
                } catch (IOException ex) {
                    Logger.getLogger(CommandSender.class.getName()).log(Level.SEVERE, null, ex);
                }
                objsize = obj_dataout.size();
                break;
        }

        // DataSize is the paint header's size plus the object bytes. For example, a 20-byte header
        // and a 100-byte object give 120. It must be set before cmd.writeToStream.
        cmd.DataSize = poh.getSize() + objsize;  //Headersize + Size of Object;
        poh.UpdateType = UpdateType;
        poh.UserId = po.FUserID;
        poh.BoardIndex = po.FBoardIndex;
        poh.LocalIndex = po.FObjectID;

        // ObjectSize repeats objsize inside the paint header, so both headers agree on the object
        // length.
        poh.ObjectSize = objsize;
        // Only objects whose FTyp is AptConst.ptImg are flagged as images.
        if (po.FTyp == AptConst.ptImg)
            poh.IsImage = true;
        else
            poh.IsImage = false;

        try {
            writer._lock();
            cmd.writeToStream(writer.DataOut);
            // Serialization happened outside the lock, so the locked section only copies finished
            // bytes onto the socket stream.
            poh.SaveToStream(writer.DataOut);

            // The object buffer is written only when it is non-empty, which keeps DataSize equal
            // to the header size when nothing was serialized.
            if (objsize > 0) {
                writer.DataOut.write(objectbuffer.toByteArray());
            }

            objectbuffer.close();
            obj_dataout.close();

        } catch (Exception ex) {
            Logger.getLogger(CommandSender.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            writer._unlock();
        }
    }

    public void SendPointer(int X, int Y, int BoardIndex, int Action, boolean down) {
        if (connector == null) return;
        try {
            writer._lock();

            // 17 is four 4-byte ints plus one boolean byte. The wire order is Action, X, Y, down,
            // BoardIndex, which differs from the parameter list; keep it as is when editing.
            TCommand cmd = new TCommand(Commands.cmd_SendPointer, clientRecord, 4 * 4 + 1);
            cmd.writeToStream(writer.DataOut);

            writer.DataOut.writeInt(Action);
            writer.DataOut.writeInt(X);
            writer.DataOut.writeInt(Y);
            writer.DataOut.writeBoolean(down);
            writer.DataOut.writeInt(BoardIndex);
        } catch (Exception ex) {
            Logger.getLogger(CommandSender.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            writer._unlock();
        }
    }

    /**
     * The content ID is the only payload, a 4-byte int.
     */
    public void SendContentDone(int ID) {
        if (connector == null) return;
        try {
            writer._lock();
            TCommand cmd = new TCommand(Commands.cmd_ContentsDone, clientRecord, 4);
            cmd.writeToStream(writer.DataOut);
            writer.DataOut.writeInt(ID);
        } catch (Exception ex) {
            Logger.getLogger(CommandSender.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            writer._unlock();
        }
    }

    /**
     * Header-only request.
     */
    public void SendGetCurrentURL() {
        if (connector == null) return;
        try {
            writer._lock();
            TCommand cmd = new TCommand(Commands.cmd_GetURL, clientRecord);
            cmd.writeToStream(writer.DataOut);
        } catch (Exception ex) {
            Logger.getLogger(CommandSender.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            writer._unlock();
        }
    }

    /**
     * DataSize 4 covers the fixed ViewMode int written below.
     */
    public void SendGetBoardView() {
        if (connector == null) return;
        try {
            writer._lock();
            TCommand cmd = new TCommand(Commands.cmd_GetBoardView, clientRecord, 4);
            cmd.writeToStream(writer.DataOut);
            writer.DataOut.writeInt(0);                //ViewMode
        } catch (Exception ex) {
            Logger.getLogger(CommandSender.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            writer._unlock();
        }
    }

    /**
     * Header-only request.
     */
    public void SendGetChatStatus() {
        if (connector == null) return;
        try {
            writer._lock();
            TCommand cmd = new TCommand(Commands.cmd_GetChatStatus, clientRecord);
            cmd.writeToStream(writer.DataOut);
        } catch (Exception ex) {
            Logger.getLogger(CommandSender.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            writer._unlock();
        }
    }

    public void SendSetChatPermissions(int newstatus) {
        if (connector == null) return;
        try {
            writer._lock();
            TCommand cmd = new TCommand(Commands.cmd_SetChatStatus, clientRecord);
            // DataSize is set on the field after construction rather than through the constructor.
            // It still has to equal the 4 bytes of newstatus written next.
            cmd.DataSize = 4;
            cmd.writeToStream(writer.DataOut);
            writer.DataOut.writeInt(newstatus);
        } catch (Exception ex) {
            Logger.getLogger(CommandSender.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            writer._unlock();
        }
    }

    /**
     * Header-only request.
     */
    public void SendGetNotesStatus() {
        if (connector == null) return;
        try {
            writer._lock();
            TCommand cmd = new TCommand(Commands.cmd_GetNotesStatus, clientRecord);
            cmd.writeToStream(writer.DataOut);
        } catch (Exception ex) {
            Logger.getLogger(CommandSender.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            writer._unlock();
        }
    }

    public void SendSetNotesPermissions(int newstatus) {
        if (connector == null) return;
        try {
            writer._lock();
            TCommand cmd = new TCommand(Commands.cmd_SetNotesStatus, clientRecord);
            // Same pattern as SendSetChatPermissions: DataSize 4 for the one status int.
            cmd.DataSize = 4;
            cmd.writeToStream(writer.DataOut);
            writer.DataOut.writeInt(newstatus);
        } catch (Exception ex) {
            Logger.getLogger(CommandSender.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            writer._unlock();
        }
    }

    /**
     * Header-only request.
     */
    public void SendGetBreakOutRoomStatus() {
        if (connector == null) return;
        try {
            writer._lock();
            TCommand cmd = new TCommand(Commands.cmd_GetBreakOutRoomsStatus, clientRecord);
            cmd.writeToStream(writer.DataOut);
        } catch (Exception ex) {
            Logger.getLogger(CommandSender.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            writer._unlock();
        }
    }

    /**
     * Generic header-only send for any command ID the caller supplies. Because it writes no
     * payload, it fits only commands that carry no data.
     */
    public void _SendSimpleCommand(int CommandID) {
        if (connector == null) return;
        try {
            writer._lock();
            TCommand cmd = new TCommand(CommandID, clientRecord);
            cmd.writeToStream(writer.DataOut);
        } catch (Exception ex) {
            Logger.getLogger(CommandSender.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            writer._unlock();
        }
    }

    public void SendLoadPresentations(int ID, String FileName) {
        if (connector == null) return;
        try {
            writer._lock();
            TCommand cmd = new TCommand(Commands.cmd_LoadPresentations, clientRecord);
            // DataSize is 4 for ID, plus 4 and the string's UTF-8 byte count for
            // writeUTF8IntString. It counts bytes, not chars, so "a.pdf" gives 4 + 4 + 5 = 13.
            cmd.DataSize = 4 + 4 + FileName.getBytes("UTF-8").length;
            cmd.writeToStream(writer.DataOut);
            writer.DataOut.writeInt(ID);
            writer.DataOut.writeUTF8IntString(FileName);

        } catch (Exception ex) {
            Logger.getLogger(CommandSender.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            writer._unlock();
        }
    }

    public void SendToken(String Token) {
        if (connector == null) return;
        try {
            writer._lock();
            // Built with two zeros in place of the client record, unlike every other command in
            // this class.
            TCommand cmd = new TCommand(Commands.cmd_Token, 0, 0);
            // DataSize is Token.length() plus 4 for writeUTF8IntString. For example, a
            // 10-character ASCII token gives 14.
            cmd.DataSize = 4 + Token.length();
            cmd.writeToStream(writer.DataOut);
            writer.DataOut.writeUTF8IntString(Token);
        } catch (Exception ex) {
            Logger.getLogger(CommandSender.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            writer._unlock();
        }
    }

    /**
     * Launches a slide. Ints first, then two strings, all serialized into a local buffer so
     * DataSize can be set to the exact byte count, both variable-length UTF-8 strings included,
     * before the header is written.
     */
    public void SendLaunchSlide(int PresentationID, String PresentationName, String Caption, int Slide, int NrFromServer) {
        if (connector == null) return;
        try {
            writer._lock();
            TCommand cmd = new TCommand(Commands.cmdx_Slide, clientRecord);

            final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            final LEDataOutputStream os = new LEDataOutputStream(buffer);

            // Wire order is PresentationID, Slide, NrFromServer, then PresentationName and
            // Caption. This differs from the parameter order.
            os.writeInt(PresentationID);
            os.writeInt(Slide);
            os.writeInt(NrFromServer);
            os.writeUTF8IntString(PresentationName);
            os.writeUTF8IntString(Caption);

            cmd.DataSize = buffer.size();
            cmd.writeToStream(writer.DataOut);
            // The whole buffer is copied after the header in one write. The header has to go out
            // first because it carries the buffer's size.
            writer.DataOut.write(buffer.toByteArray());

            os.close();
            buffer.close();

        } catch (Exception ex) {
            Logger.getLogger(CommandSender.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            writer._unlock();
        }
    }

    /**
     * Converts the alternate file-info type with TFileInfo's constructor and reuses the main
     * overload, so both share the connector guard and the command selection.
     */
    public void SendDeleteResource(int ResourceType, TFileInfo1 fi) {
        TFileInfo fi2 = new TFileInfo(fi);
        SendDeleteResource(ResourceType, fi2);
    }

    public void SendDeleteResource(int ResourceType, TFileInfo fi) {
        if (connector == null) return;
        try {
            writer._lock();
            TCommand cmd = new TCommand(Commands.cmd_DeletePresentation, clientRecord);

            // ResourceType 0 selects shared-document deletion and 2 selects internet-link
            // deletion. Any other value keeps the cmd_DeletePresentation set in the constructor.
            switch (ResourceType) {
                case 0: {
                    cmd.CommandID = Commands.cmd_DeleteSharedDoc;
                    break;
                }
                case 2: {
                    cmd.CommandID = Commands.cmd_DeleteInteLink;
                    break;
                }
            }
            // DataSize comes from fi.getSize(), so it must agree with what fi.writeToStream emits
            // next.
            cmd.DataSize = fi.getSize();
            cmd.writeToStream(writer.DataOut);
            fi.writeToStream(writer.DataOut);
        } catch (Exception ex) {
            Logger.getLogger(CommandSender.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            writer._unlock();
        }
    }

    /**
     * Header-only request.
     */
    public void SendClearChatLog() {
        if (connector == null) return;
        try {
            writer._lock();
            TCommand cmd = new TCommand(Commands.cmd_ClearChatLog, clientRecord);
            cmd.writeToStream(writer.DataOut);
        } catch (Exception ex) {
            Logger.getLogger(CommandSender.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            writer._unlock();
        }
    }

    /**
     * The single 4-byte ID goes after a DataSize of 4 set on the field.
     */
    public void SendListRoomUsers(int ID) {
        if (connector == null) return;
        try {
            writer._lock();

            TCommand cmd = new TCommand(Commands.cmd_ListRoomUsers, clientRecord);
            cmd.DataSize = 4;
            cmd.writeToStream(writer.DataOut);
            writer.DataOut.writeInt(ID);
        } catch (Exception ex) {
            Logger.getLogger(CommandSender.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            writer._unlock();
        }
    }

    public void SendCreateBORoom(String RoomExactName) {
        if (connector == null) return;
        try {
            writer._lock();

            TCommand cmd = new TCommand(Commands.cmd_SetUpTempRoom, clientRecord);
            // Fixed 200-byte field (50 * 4). The room name is written with a cap of 199, and
            // DataSize stays 200 however long the name is.
            cmd.DataSize = 50 * 4;
            cmd.writeToStream(writer.DataOut);
            writer.DataOut.writeDelphiString(RoomExactName, 50 * 4 - 1);
        } catch (Exception ex) {
            Logger.getLogger(CommandSender.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            writer._unlock();
        }
    }

    /**
     * RoomID is written before UID, the reverse of the parameter order. Two ints make DataSize 8.
     */
    public void SendPlaceUserInRoom(int UID, int RoomID) {
        if (connector == null) return;
        try {
            writer._lock();

            TCommand cmd = new TCommand(Commands.cmd_PlaceUserInRoom, clientRecord);
            cmd.DataSize = 8;
            cmd.writeToStream(writer.DataOut);
            writer.DataOut.writeInt(RoomID);
            writer.DataOut.writeInt(UID);
        } catch (Exception ex) {
            Logger.getLogger(CommandSender.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            writer._unlock();
        }
    }

    /**
     * Header-only request.
     */
    public void SendListTheBreakOutRooms() {
        if (connector == null) return;
        try {
            writer._lock();

            TCommand cmd = new TCommand(Commands.cmd_ListTempRooms, clientRecord);
            cmd.writeToStream(writer.DataOut);
        } catch (Exception ex) {
            Logger.getLogger(CommandSender.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            writer._unlock();
        }
    }

    public void SendRotateWhiteboard(int BW_Index, int RotationAngle) {
        if (connector == null) return;
        try {
            writer._lock();
            // Board index then rotation angle, two 4-byte ints for DataSize 8.
            TCommand cmd = new TCommand(Commands.cmdx_SetBoardRotation, clientRecord, 8);
            cmd.writeToStream(writer.DataOut);
            writer.DataOut.writeInt(BW_Index);      //BoardIndex
            writer.DataOut.writeInt(RotationAngle); //RotationAngle
        } catch (Exception ex) {
            Logger.getLogger(CommandSender.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            writer._unlock();
        }
    }

    /**
     * Header-only request, like SendListSharedDocs below.
     */
    public void SendLoadInternetLinks() {
        if (connector == null) return;
        try {
            writer._lock();

            TCommand cmd = new TCommand(Commands.cmd_LoadInternetLinks, clientRecord);
            cmd.writeToStream(writer.DataOut);
        } catch (Exception ex) {
            Logger.getLogger(CommandSender.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            writer._unlock();
        }
    }

    public void SendListSharedDocs() {
        if (connector == null) return;
        try {
            writer._lock();

            TCommand cmd = new TCommand(Commands.cmd_ListSharedDocuments, clientRecord);
            cmd.writeToStream(writer.DataOut);
        } catch (Exception ex) {
            Logger.getLogger(CommandSender.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            writer._unlock();
        }
    }

    /**
     * The view value is the one 4-byte payload, matching DataSize 4.
     */
    public void SendSetView(int View) {
        if (connector == null) return;
        try {
            writer._lock();

            TCommand cmd = new TCommand(Commands.cmd_SetBoardView, clientRecord);
            cmd.DataSize = 4;
            cmd.writeToStream(writer.DataOut);
            writer.DataOut.writeInt(View);
        } catch (Exception ex) {
            Logger.getLogger(CommandSender.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            writer._unlock();
        }
    }

    /**
     * Wraps a bare URL as a TFileInfo of type "WWW" with zero ID, size, time and custom data, and
     * empty comment and upload user. It sends this through SendForceContent with ContentType 2,
     * which selects cmd_ForceInetLinkOpen. That method performs the connector check.
     */
    public void SendURL(String Url) {
        TFileInfo fi = new TFileInfo();
        fi.ID = 0;
        fi.FileName = Url;
        fi.Comment = "";
        fi.OriginalName = Url;
        fi.FileSize = 0;
        fi.FileType = "WWW";
        fi.UploadUser = "";
        fi.UploadDateTime = 0;
        fi.CustomData = 0;
        SendForceContent(fi, 2);
    }

    public void SendForceContent(TFileInfo fi, int ContentType) {
        if (connector == null) return;
        try {
            writer._lock();
            // ContentType 2 replaces the document-download command with the link-open command.
            // Every other value sends a forced document download with the same TFileInfo payload.
            TCommand cmd = new TCommand(Commands.cmd_ForceDocDownload, clientRecord);
            if (ContentType == 2) {
                cmd = new TCommand(Commands.cmd_ForceInetLinkOpen, clientRecord);
            }
            cmd.DataSize = fi.getSize();
            cmd.writeToStream(writer.DataOut);
            fi.writeToStream(writer.DataOut);
        } catch (Exception ex) {
            Logger.getLogger(CommandSender.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            writer._unlock();
        }
    }

    /**
     * Uploads an internet link described as a TFileInfo. URL and Description are trimmed, the
     * trimmed URL fills both FileName and OriginalName, and OriginalFilename goes into UploadUser.
     */
    public void SendUploadInetLink(String URL, String Description, String OriginalFilename) {
        if (connector == null) return;
        try {
            writer._lock();

            TCommand cmd = new TCommand(Commands.cmd_UploadInternetLink, clientRecord);
            TFileInfo X = new TFileInfo();
            X.ID = 0;
            // A null URL or Description throws here, after the lock is taken but before the header
            // is written. The catch logs it, finally releases the lock, and nothing is sent.
            X.FileName = URL.trim();
            X.Comment = Description.trim();
            X.OriginalName = URL.trim();
            X.FileSize = 0;
            X.FileType = "WWW";
            X.UploadUser = OriginalFilename;
            X.UploadDateTime = 0;
            X.CustomData = 0;
            cmd.DataSize = X.getSize();
            cmd.writeToStream(writer.DataOut);
            X.writeToStream(writer.DataOut);
        } catch (Exception ex) {
            Logger.getLogger(CommandSender.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            writer._unlock();
        }
    }

    public void SendForceAppShare(int userid, boolean State) {
        if (connector == null) return;

        try {
            writer._lock();

            TCommand cmd = new TCommand(Commands.cmd_AppShare_Force, clientRecord);
            // 17 is four 4-byte ints (the user ID and three fixed 1 values) plus the one-byte
            // State flag.
            cmd.DataSize = 16 + 1;
            cmd.writeToStream(writer.DataOut);
            writer.DataOut.writeInt(userid);
            writer.DataOut.writeInt(1);
            writer.DataOut.writeInt(1);
            writer.DataOut.writeInt(1);
            writer.DataOut.writeBoolean(State);
        } catch (Exception ex) {
            Logger.getLogger(CommandSender.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            writer._unlock();
        }
    }

    public void SendPingPacket(TPingPacket PingPacket) {
        if (connector == null) return;

        try {
            writer._lock();

            // DataSize comes from the packet object. A null PingPacket throws at getSize before
            // the header is written, and the error is only logged.
            TCommand cmd = new TCommand(Commands.cmd_Ping, clientRecord);
            cmd.DataSize = PingPacket.getSize();
            cmd.writeToStream(writer.DataOut);
            PingPacket.writeToStream(writer.DataOut);
        } catch (Exception ex) {
            Logger.getLogger(CommandSender.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            writer._unlock();
        }
    }

    public void SendSendPollResult(int PollID, int PollAnswer) {
        if (connector == null) return;

        try {
            writer._lock();

            // Poll ID then the chosen answer, two 4-byte ints for DataSize 8.
            TCommand cmd = new TCommand(Commands.cmd_SendPollResult, clientRecord);
            cmd.DataSize = 8;
            cmd.writeToStream(writer.DataOut);
            writer.DataOut.writeInt(PollID);
            writer.DataOut.writeInt(PollAnswer);
        } catch (Exception ex) {
            Logger.getLogger(CommandSender.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            writer._unlock();
        }
    }

    public void SendForceUserMotion(int userid, int motion) {
        if (connector == null) return;

        try {
            writer._lock();

            // User ID then motion code, two 4-byte ints for DataSize 8.
            TCommand cmd = new TCommand(Commands.cmd_ForceUserMotion, clientRecord);
            cmd.DataSize = 8;
            cmd.writeToStream(writer.DataOut);
            writer.DataOut.writeInt(userid);
            writer.DataOut.writeInt(motion);
        } catch (Exception ex) {
            Logger.getLogger(CommandSender.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            writer._unlock();
        }
    }

    public void Send_ClientSystemRecord(int AScreenWidth, int AScreenHeight, int AScreenColorDepth) {
        if (connector == null) return;
        try {
            writer._lock();

            // Screen width, height and color depth are packed into a TClientSystemRecord, and its
            // own getSize sets DataSize, so the two stay in step as long as that record's size and
            // serialization agree.
            TClientSystemRecord ClientInfo = new TClientSystemRecord(AScreenWidth, AScreenHeight, AScreenColorDepth);
            TCommand cmd = new TCommand(Commands.cmd_SendClientStatistics, clientRecord);
            cmd.DataSize = ClientInfo.getSize();
            cmd.writeToStream(writer.DataOut);
            ClientInfo.writeToStream(writer.DataOut);
        } catch (Exception ex) {
            Logger.getLogger(CommandSender.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            writer._unlock();
        }
    }
}
