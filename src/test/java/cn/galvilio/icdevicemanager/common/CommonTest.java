/*
 * Tests three shared helpers on their own. ICScanRecord.parse is fed a hand-built advertisement.
 * ICImageTool.convertToOMBin's output is read back field by field, with its LZ4 block decompressed
 * by lz4-java. ICConfigManager's product-id lookup is checked last. Robolectric supplies a working
 * Bitmap for the image tests.
 */
package cn.galvilio.icdevicemanager.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import cn.galvilio.icdevicemanager.model.other.ICDeviceMangerMIDeviceMap;

import net.jpountz.lz4.LZ4Factory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CommonTest {

    /**
     * Writes one advertising structure: a length byte that counts the type byte plus the data,
     * then the type, then the data. write keeps only the low byte of the int, so 0xFF goes out as
     * a single byte.
     */
    private static void field(ByteArrayOutputStream out, int type, byte[] data) {
        out.write(data.length + 1);
        out.write(type);
        out.writeBytes(data);
    }

    @Test
    public void scanRecordParsesNameServicesServiceDataAndManufacturerData() {
        ByteArrayOutputStream adv = new ByteArrayOutputStream();
        field(adv, 0x01, new byte[]{0x06});
        field(adv, 0x09, "Scale".getBytes(StandardCharsets.UTF_8));
        // Two 16-bit UUIDs in little-endian order: B0 FF is 0xFFB0 and 7B FD is 0xFD7B, each
        // expanded into the Bluetooth base UUID below in the order given.
        field(adv, 0x03, new byte[]{(byte) 0xB0, (byte) 0xFF, 0x7B, (byte) 0xFD});
        // Service data starts with its 16-bit UUID, little-endian. The parser uses it as the key
        // "FF B0" and drops it from the stored bytes 1, 2, 3.
        field(adv, 0x16, new byte[]{(byte) 0xB0, (byte) 0xFF, 1, 2, 3});
        field(adv, 0xFF, new byte[]{(byte) 0xAC, 0x10, 0x20});
        // A zero length byte ends the structures, as in a zero-padded scan record.
        adv.write(0);

        ICScanRecord record = ICScanRecord.parse(adv.toByteArray());

        assertEquals("Scale", record.localName);
        assertEquals(List.of("0000FFB0-0000-1000-8000-00805F9B34FB", "0000FD7B-0000-1000-8000-00805F9B34FB"), record.services);
        assertArrayEquals(new byte[]{1, 2, 3}, record.serviceDatas.get("FF B0"));
        // Manufacturer data keeps all its bytes, including the two leading ones that Bluetooth
        // uses as the company id.
        assertArrayEquals(new byte[]{(byte) 0xAC, 0x10, 0x20}, record.manfactureData);
        assertEquals(1, record.manfactureDatas.size());

        // An empty record gives a null name and empty collections rather than an exception.
        ICScanRecord empty = ICScanRecord.parse(new byte[0]);
        assertNull(empty.localName);
        assertTrue(empty.services.isEmpty() && empty.serviceDatas.isEmpty() && empty.manfactureDatas.isEmpty());
    }

    @Test
    public void omBinHoldsHeaderPaletteLz4BlocksAndMd5() {
        // Each row of four cycles red, green, blue, red, so the palette gets three entries and the
        // repeated red reuses index 0.
        int[] colors = {0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFFF0000};
        int width = 4, height = 3;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        byte[] indices = new byte[width * height];
        for (int i = 0; i < width * height; i++) {
            bitmap.setPixel(i % width, i / width, colors[i % 4]);
            indices[i] = (byte) (i % 4 == 3 ? 0 : i % 4);
        }

        byte[] bin = ICImageTool.convertToOMBin(bitmap, width, height, false);

        ByteBuffer in = ByteBuffer.wrap(bin).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("OMOF", new String(bin, 0, 4, StandardCharsets.US_ASCII));
        in.position(48);
        // Width sits in bits 10 to 20 and height from bit 21: for 4 by 3 the word is 4096 |
        // 6291456 | 4.
        assertEquals((width << 10) | (height << 21) | 4, in.getInt());
        in.getShort();
        // The palette length in bytes: three entries of two bytes each make 6.
        assertEquals(6, in.getShort());
        in.getInt();
        assertEquals(0x01444150, in.getInt());
        // Palette entries are RGB565 in order of first use: red 0xF800, green 0x07E0, blue 0x001F.
        assertEquals(0xF800, in.getShort() & 0xffff);
        assertEquals(0x07E0, in.getShort() & 0xffff);
        assertEquals(0x001F, in.getShort() & 0xffff);
        in.position(in.position() + 10);
        int blockLength = in.getShort();
        assertEquals(128, blockLength);
        assertEquals(32, in.getShort());
        assertEquals(1, in.getInt());
        in.position(in.position() + 8);
        int info = in.getInt();
        // The compressed length is the 12 bits that start at bit 19 of the block info word.
        int compressedLength = (info >>> 19) & 0xfff;
        assertEquals(0, info & 0x80000000);
        int blocksStart = in.position() + 12;
        // The block decompresses to the full 128-byte block length, and only its first 12 bytes
        // must match the pixel indices.
        byte[] block = LZ4Factory.safeInstance().safeDecompressor()
                .decompress(Arrays.copyOfRange(bin, blocksStart, blocksStart + compressedLength), blockLength);
        assertArrayEquals(indices, Arrays.copyOf(block, indices.length));

        int md5At = bin.length - 32;
        // The MD5 covers every byte before it, and the last 16 bytes of the file are 0xEE filler.
        assertArrayEquals(ICCommon.md5(Arrays.copyOf(bin, md5At)), Arrays.copyOfRange(bin, md5At, md5At + 16));
        byte[] tail = new byte[16];
        Arrays.fill(tail, (byte) 0xEE);
        assertArrayEquals(tail, Arrays.copyOfRange(bin, bin.length - 16, bin.length));

        // A null bitmap or a zero width gives null instead of a file.
        assertNull(ICImageTool.convertToOMBin(null, 4, 3, false));
        assertNull(ICImageTool.convertToOMBin(bitmap, 0, 3, false));
    }

    @Test
    public void omBinGivesColorsBeyondAFullPaletteTheirNearestEntry() {
        Bitmap bitmap = Bitmap.createBitmap(32, 9, Bitmap.Config.ARGB_8888);
        // Each of the first 256 colors is exact in RGB565, so none merge: the low six bits of i go
        // to the top of green and its top two bits to blue. Red (248, 0, 0) is 248 from black, and
        // every other entry is farther, since all have red 0 and some green or blue.
        for (int i = 0; i < 288; i++) {
            // 256 colors fill the palette, black first; red comes after, nearest to black.
            bitmap.setPixel(i % 32, i / 32, i < 256 ? 0xFF000000 | (i & 0x3f) << 10 | (i >> 6) << 3 : 0xFFF80000);
        }
        byte[] bin = ICImageTool.convertToOMBin(bitmap, 32, 9, false);
        ByteBuffer in = ByteBuffer.wrap(bin).order(ByteOrder.LITTLE_ENDIAN);
        // A full palette: 256 entries of two bytes.
        assertEquals(512, in.getShort(54));
        // All 288 indices come from one block at 608, whose info word sits at 592.
        byte[] block = LZ4Factory.safeInstance().safeDecompressor()
                .decompress(Arrays.copyOfRange(bin, 608, 608 + ((in.getInt(592) >>> 19) & 0xfff)), 320);
        // Pixel 255 takes the last entry, 255 (-1 as a byte), while the red pixels, checked at
        // 287, take black's index 0.
        assertArrayEquals(new byte[]{-1, 0}, new byte[]{block[255], block[287]});
    }

    @Test
    public void configManagerFindsMIDeviceByProductId() {
        // deInit clears the shared instance first, so devices added by other tests can't answer
        // the lookup.
        ICConfigManager.deInit();
        ICDeviceMangerMIDeviceMap device = new ICDeviceMangerMIDeviceMap();
        device.productId = 7;
        ICConfigManager.shared().addMIDevice(device);

        assertSame(device, ICConfigManager.shared().getMIDeviceByProductId(7));
        // A product id no device was added under gives null.
        assertNull(ICConfigManager.shared().getMIDeviceByProductId(8));
    }
}
