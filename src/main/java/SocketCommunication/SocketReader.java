/*
 * Runs the main receive loop on its own thread. Each pass reads one TCommand header into the
 * shared cb and passes it, with the input stream, to the CommandHandler. The loop ends only when a
 * read throws an IOException, which reports a disrupted data connection to the activity.
 */
package SocketCommunication;

import CommonTypes.LEDataInputStream;
import CommonTypes.TCommand;

import com.syviria.app.DataModule;
import com.syviria.app.MainActivity;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import whiteboard.AptConst;

public class SocketReader extends Thread {

   public LEDataInputStream ms = null;
   public TCommand cb = new TCommand();
   private CommandHandler commandHandler = null;
   private DataModule dm;
   private MainActivity mainActivity;

   public SocketReader(CommandHandler commandHandler, LEDataInputStream inputStream, DataModule dm, MainActivity mainActivity) throws IOException {
       this.commandHandler = commandHandler;
       this.ms = inputStream;
       setName("MainSocketReader");
       System.out.println("Socket Readed Created");
       this.mainActivity = mainActivity;
       this.dm = dm;
   }

   public void HandleInput() {
       // The handler runs on this thread, so no new header is read until it returns; cb is reused
       // for every command.
       commandHandler.ProcessCommand(cb, ms, false, true);
   }

   @Override
   public void run() {
       boolean terminated = false;
       boolean connectionFailure = false;
       while (terminated == false) {
          try {
            
             cb.readFromStream(ms);
              try {
                  HandleInput();
              } catch (Exception ex) {
                 // A handler failure is logged and the loop moves on to the next command.
                 Logger.getLogger(SocketReader.class.getName()).log(Level.SEVERE, null, ex);
             }
          } catch (IOException ex1) {
             connectionFailure = true;
             terminated = true;   
          }
       }
       System.out.println("!!!!!!!!!!!! SocketReader - finished");
       if (connectionFailure)
           mainActivity.Safe_SetServerStatus(AptConst.ss_DataConnectionDisrupted);

   }

}
