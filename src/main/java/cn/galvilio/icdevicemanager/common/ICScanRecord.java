/*
 * Parses a BLE advertisement payload, a run of length-type-value structures, into local name,
 * 16-bit service UUID strings, service data keyed by UUID hex and manufacturer data entries.
 * parse() allocates the empty collections and then walks a copy of the bytes, and parsing ends at
 * a zero length byte or at the end of the data.
 */
package cn.galvilio.icdevicemanager.common;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * scan result record.
 */
public class ICScanRecord {

    /**
     * service uuid list.
     */
    public List<String> services;
    public String localName;
    public byte[] manfactureData;
    public List<byte[]> manfactureDatas;
    public Map<String, byte[]> serviceDatas;
    private byte[] scanRecord;

    /**
     * @param record 广播包信息
     * @return 返回解析后的信息
     */
    public static ICScanRecord parse(byte[] record) {
        ICScanRecord sr = new ICScanRecord();
        sr.services = new ArrayList<String>();
        sr.manfactureDatas = new ArrayList<byte[]>();
        sr.serviceDatas = new HashMap<String, byte[]>();
        // A null or empty record still returns an object with empty collections and a null name.
        if (record == null || record.length <= 0) return sr;
        // The bytes are copied, so later changes to the caller's array do not affect the stored
        // record.
        sr.scanRecord = Arrays.copyOf(record, record.length);

        sr.onParse();
        return sr;
    }

    private void onParse() {
        ICStreamBuffer stream = ICStreamBuffer.createWithData(this.scanRecord);
        int i = 0;
        for (; ; ) {
            int field_len = stream.ReadByte();
            // ReadByte also returns 0 past the end, which ends the loop once every byte has been
            // consumed.
            if (field_len == 0) break;

            int field_type = stream.ReadByte();
            switch (field_type) {
                case 0x09: {
                    // The length byte counts the type byte too, so one is subtracted to get the
                    // payload size.
                    field_len--;
                    if (field_len > 0) {
                        byte[] data = new byte[field_len];
                        stream.Read(data, data.length);
                        try {
                            this.localName = new String(data, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                }
                case 0x02:
                case 0x03: {
                    field_len--;
                    // Each 16-bit UUID takes 2 bytes and is placed in the standard base UUID, so
                    // 0x180D becomes "0000180D-0000-1000-8000-00805F9B34FB".
                    int nUUID = field_len / 2;
                    for (i = 0; i < nUUID; i++) {
                        int uuid = stream.ReadShort();
                        String str = String.format("%08X-0000-1000-8000-00805F9B34FB", uuid);
                        this.services.add(str);
                    }
                    break;
                }
                case 0x16: {
                    if ((field_len - 1) > 0) {
                        byte[] suuid = new byte[2];
                        stream.Read(suuid, 2);
                        // The service UUID arrives least significant byte first, and swapping it
                        // makes the hex key read most significant byte first.
                        byte t = suuid[1];
                        suuid[1] = suuid[0];
                        suuid[0] = t;
                        // The type byte and the two UUID bytes are removed, leaving only the data
                        // length.
                        field_len -= 3;
                        if (field_len > 0) {
                            byte[] data = new byte[field_len];
                            stream.Read(data, data.length);
                            this.serviceDatas.put(ICCommon.byte2hex(suuid), data);
                        }
                    }
                    break;
                }
                case 0xFE: {
                    field_len--;
                    stream.Skip(field_len);
                    break;
                }
                case 0xFF: {
                    field_len--;
                    if (field_len > 0) {
                        // manfactureData holds only the latest entry, while manfactureDatas
                        // collects every entry in the order it appears.
                        this.manfactureData = new byte[field_len];
                        stream.Read(this.manfactureData, this.manfactureData.length);
                        this.manfactureDatas.add(this.manfactureData);
                    }
                    break;
                }
                case 0x01: {
                    // The flags type consumes exactly one payload byte, whatever the length byte
                    // says.
                    stream.ReadByte();
                    break;
                }
                default: {
                    // Types that are not handled are skipped by their payload length so the next
                    // structure lines up.
                    field_len--;
                    stream.Skip(field_len);
                    break;
                }
            }
        }
    }
}
