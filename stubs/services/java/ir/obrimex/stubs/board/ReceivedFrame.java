/*
 * Stand-in for our hardware (not part of the app): one frame a simulated board received, kept in
 * Board.received so tests can check what arrived.
 */
package ir.obrimex.stubs.board;

import java.util.Arrays;

public class ReceivedFrame {
    /** "tcp" or "mqtt". */
    public final String via;
    /** Serial of the device the frame was for: the board, or the bus slave it was wrapped for. */
    public final String target;
    /** The frame as received (TCP: after decoding the cipher), token included. */
    public final byte[] frame;
    /** From the command byte on (after the bus header for a slave); "gscode" for onboarding. */
    public final byte[] body;
    /** The frame carried the board's token (local on TCP, internet on MQTT). */
    public final boolean tokenOk;
    public final long time = System.currentTimeMillis();

    public ReceivedFrame(String via, String target, byte[] frame, byte[] body, boolean tokenOk) {
        this.via = via;
        this.target = target;
        this.frame = frame;
        this.body = body;
        this.tokenOk = tokenOk;
    }

    /** The command byte (1 control, 2 program, 3 status request, ...), -1 if none. */
    public int command() {
        return body.length > 0 ? body[0] & 0xFF : -1;
    }

    public boolean isOnboarding() {
        return "gscode".equals(new String(frame));
    }

    @Override
    public String toString() {
        return via + "->" + target + (tokenOk ? "" : " (bad token)") + " " + Arrays.toString(body);
    }
}
