/*
 * Computes a CRC-16/MODBUS checksum over a byte array bit by bit, with no lookup table.
 */
package cn.galvilio.icdevicemanager.common;

public class ICCrc {

    /**
     * CRC-16/MODBUS: start 0xFFFF, reflected polynomial 0xA001.
     */
    public static int crc_modbus(byte[] data) {
        int crc = 0xffff;
        for (byte b : data) {
            // The 0xff mask stops a negative byte from sign-extending into the upper bits of crc.
            crc ^= b & 0xff;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xa001 : crc >>> 1;
            }
        }
        return crc;
    }
}
