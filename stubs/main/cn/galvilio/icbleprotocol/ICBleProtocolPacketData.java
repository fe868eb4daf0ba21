// Stand-in for the scales' protocol library, which can't be had: see ICBleProtocol.
package cn.galvilio.icbleprotocol;

/**
 * What ICBleProtocol.addData made of the pieces so far: a whole frame (Perfect, with data), more
 * to come (Imperfect), a piece that starts no frame (Error) or a frame whose checksum is wrong
 * (VerifyError).
 */
public class ICBleProtocolPacketData {

    public enum ICBlePacketStatus {
        ICBlePacketStatusPerfect,
        ICBlePacketStatusImperfect,
        ICBlePacketStatusError,
        ICBlePacketStatusVerifyError
    }

    public ICBlePacketStatus status;
    public byte[] data;

    ICBleProtocolPacketData(ICBlePacketStatus status, byte[] data) {
        this.status = status;
        this.data = data;
    }
}
