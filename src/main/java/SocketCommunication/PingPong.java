/*
 * Sends a heartbeat through a SocketConnector on a java.util.Timer thread, first after one
 * interval and then every interval ms, until Stop cancels the timer.
 */
package SocketCommunication;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class PingPong {

    SocketConnector connector = null;
    Timer t = new Timer();

    public PingPong(SocketConnector c, int interval) {
        connector = c;
        TimerTask timerTask = new MyTimerTask();
        t.schedule(timerTask, interval, interval);
    }

    void Stop() {
        t.cancel();
    }

    class MyTimerTask extends TimerTask {

        @Override
        public void run() {
            // Ticks are skipped while disconnected; a write failure cancels the timer for good.
            if (connector != null & connector.Connected) {
                try {
                    connector.doPingPong();
                } catch (IOException e) {
                    e.printStackTrace();
                    Stop();
                }
            }
        }
        
    }
    
}
