/*
 * Byte-wise transforms for packets, each returning a new array of the same length and leaving the
 * input unchanged.
 */
package ir.obrimex.radkituniversal.security;

public class SecurityProtocol {
    //xor constant
    private final static byte XOR_CONSTANT = (byte) 0x9b;

    private final static byte ADD_CONSTANT = (byte) 0x64;


    /**
     * XOR with a fixed byte undoes itself, so decodeByConstant reuses this method.
     */
    public static byte[] codeByConstant(byte[] packet) {
        byte[] convertedPacket = new byte[packet.length];
        for (int i = 0; i < packet.length; i++) {
            convertedPacket[i] = (byte) (packet[i] ^ XOR_CONSTANT);
        }
        return convertedPacket;
    }

    public static byte[] decodeByConstant(byte[] packet) {
        return codeByConstant(packet);
    }

    /**
     * XORs with randomByte, then adds ADD_CONSTANT and wraps mod 256; for example, 0x10 with key
     * 0x01 gives 0x11, then 0x75.
     */
    public static byte[] codeByRandom(byte[] packet, byte randomByte) {
        byte[] convertedPacket = new byte[packet.length];
        for (int i = 0; i < packet.length; i++) {
            convertedPacket[i] = (byte) ((packet[i] ^ randomByte) + ADD_CONSTANT);
        }
        return convertedPacket;
    }

    /**
     * Reverses codeByRandom by running its steps in the opposite order; for example, 0x75 minus
     * 0x64 is 0x11, and 0x11 XOR 0x01 is 0x10.
     */
    public static byte[] decodeByRandom(byte[] packet, byte randomByte) {
        byte[] convertedPacket = new byte[packet.length];
        for (int i = 0; i < packet.length; i++) {
            convertedPacket[i] = (byte) ((packet[i] - ADD_CONSTANT) ^ randomByte);
        }
        return convertedPacket;
    }

}
