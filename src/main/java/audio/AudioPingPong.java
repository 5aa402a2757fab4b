/*
 * Sends a heartbeat through AudioConnector.doPingPong on a java.util.Timer thread, first after
 * Time ms and then every Time ms, until Stop cancels the timer or a send fails.
 */
package audio;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The AudioPingPong class periodically pings the server to keep the audio connection alive.
 */
public class AudioPingPong {
        Timer t = new Timer();
        AudioConnector connector = null;
        public AudioPingPong(AudioConnector connector, int Time) {
            this.connector = connector;
            TimerTask tt = new MyTimerTask();
            t.schedule(tt, Time, Time);            
        }

        void Stop() {
            t.cancel();
        }

        class MyTimerTask extends TimerTask {
            @Override
            public void run() {
                if (connector != null & connector.getConnected()) {
                    try {
                        connector.doPingPong();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        // Cancelling from inside the task ends all later runs, so one failed
                        // heartbeat stops pinging for good.
                        AudioPingPong.this.Stop();
                    }
                }
            }

        }
}
