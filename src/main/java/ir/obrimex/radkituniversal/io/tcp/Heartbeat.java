/*
 * Watchdog thread for one TcpClient: it waits the start delay, then sends a pulse every interval,
 * and closes the client's socket if nothing arrived from the remote since the last pulse.
 * TcpClient's receive callback calls sayImAwake for each incoming chunk, and the loop clears that
 * flag before each pulse and checks it after the sleep. A new interval or pulse message set while
 * it runs takes effect on the next loop.
 */
package ir.obrimex.radkituniversal.io.tcp;

import android.util.Log;

class Heartbeat extends Thread {

    private volatile boolean isBeating;
    private volatile boolean isRemoteAwake;
    private volatile int interval;
    private int startDelay;
    private TcpClient tcpClient;
    private volatile byte[] pulseMessage;

    Heartbeat(TcpClient tcpClient, byte[] pulseMessage, int interval, int startDelay) {
        this.pulseMessage = pulseMessage;
        this.isBeating = false;
        this.isRemoteAwake = false;
        this.interval = interval;
        this.startDelay = startDelay;
        this.tcpClient = tcpClient;
        setName("Heartbeat");
    }

    @Override
    public void run() {
        if(tcpClient == null)
            return;

        try {
            Thread.sleep(startDelay);
        } catch (Exception e) {
            e.printStackTrace();
        }

        isBeating = true;
        while (isBeating) {
            // Cleared before sending, so only data that arrives during this interval counts: with
            // interval 25000, a reply at 3000 ms keeps the link, but silence until 25000 ms closes
            // it.
            isRemoteAwake = false;
            Log.i("Heartbeat", "Sending pulse message to " + tcpClient.getRemoteIp() + ":" + tcpClient.getPort() + "...");
            tcpClient.send(pulseMessage);

            try {
                Thread.sleep(interval);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Checking isBeating as well keeps a heartbeat that was stopped during the sleep from
            // closing the socket.
            if (!isRemoteAwake && isBeating) {
                Log.e("Heartbeat", "TIMEOUT. No response from " + tcpClient.getRemoteIp() + ":" + tcpClient.getPort() + ". Breaking the connection ...");
                isBeating = false;
                // Only closes the socket; the receive thread's read then fails, and that runs
                // TcpClient's disconnect and reconnect path.
                tcpClient.breakClient();
            }
        }
    }

    //set sayImAwake when got any message from remote host
    void sayImAwake() {
        isRemoteAwake = true;
    }

    void stopHeartbeat() {
        isBeating = false;
    }

    void setPulseInterval(int interval) {
        this.interval = interval;
    }

    void setPulseMessage(byte[] msg) {
        pulseMessage = msg;
    }
}
