package headercheck;

/**
 * Comprueba si un paquete tiene una cabecera correcta.
 */
public abstract class HeaderChecker {
    /**
     * Comprueba que el paquete tenga al menos 8 bytes y los bytes 0x55 y 0x8F en las posiciones 3 y 4.
     */
    public static boolean isValidHeader(final byte[] packet) {
        // The length check runs first, so indices 3 and 4 are read only when they exist. A null
        // packet throws NullPointerException.
        return packet.length >= 8 && packet[3] == 0x55 && packet[4] == (byte) 0x8F;
    }
}
