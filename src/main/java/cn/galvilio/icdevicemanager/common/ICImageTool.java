/*
 * Turns a bitmap into a palette-indexed, block-compressed binary image. Pixels are first scaled to
 * the requested size and reduced to 16-bit 5-6-5 colors. They are then mapped to a palette of at
 * most 256 entries, giving one index byte per pixel. The index buffer is cut into row blocks
 * compressed with ICLZ4Alg. The output holds a fixed header, a size word, the palette chunk, a
 * block table and the padded block data, followed by an MD5 of all earlier bytes and 16 bytes of
 * 0xEE.
 */
package cn.galvilio.icdevicemanager.common;

import android.graphics.Bitmap;

import com.galvilio.others.ICLZ4Alg;

import java.util.ArrayList;
import java.util.List;

/**
 * image tools
 */
public class ICImageTool {

    static public byte[] convertToOMBin(Bitmap bitmap, int width, int height, boolean is_littleEndian) {
        // A null bitmap or a zero width or height yields null instead of an image.
        if (bitmap == null || width == 0 || height == 0) {
            return null;
        }

        Bitmap srcBm = bitmap;
        if (srcBm.getWidth() != width || srcBm.getHeight() != height) {
            srcBm = Bitmap.createScaledBitmap(srcBm, width, height, true);
        }

        // src_len counts bytes of 32-bit pixels, so uni_len (src_len/4) equals the pixel count and
        // gives one index byte per pixel.
        int size = width * height;
        int src_len = size * 4;
        int[] src = new int[size];
        srcBm.getPixels(src, 0, width, 0, 0, width, height);

        // This is only the starting capacity of 2 bytes per pixel plus 1024, because the stream
        // grows through Resize when a write would not fit.
        int desSize = size * 2;
        desSize += 1 * 1024;
        ICStreamBuffer stream = ICStreamBuffer.createWithSize(desSize);

        stream.SetLittleEndian(false);

        // The fixed header is 48 bytes long, written as three rows of 16.
        byte[] fileHeader = new byte[]{
                0x4F, 0x4D, 0x4F, 0x46, 0x01,0x00, (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00,(byte) 0x00, (byte) 0x00,(byte) 0x00, (byte) 0x00, (byte) 0x00,(byte) 0x00,//16
                0x30, (byte) 0x00, (byte) 0x00, (byte) 0x00,(byte) 0xFF,(byte) 0xFF,(byte) 0xFF,(byte) 0xFF, (byte) 0xFF,(byte) 0xFF,(byte) 0xFF,(byte) 0xFF, (byte) 0xFF,(byte) 0xFF,(byte) 0xFF,(byte) 0xFF, //16

                0x6f,0x6d, 0x5f, 0x72,
                0x65, 0x73, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, //16
        };

        stream.WriteData(fileHeader);

        int nPicSizeIndex = 0;
        int[] PaletteTable = new int[256];
        int uni_len = src_len/4;
        byte[] uni_buffer = new byte[uni_len];

        for(int i = 0; i < size; i ++) {
            int color = src[i];
            int r =  ((color >> 16) &  0xff);
            int g =  ((color >> 8) &  0xff);
            int b =  ((color >> 0) &  0xff);
            // Keeps the top 5 bits of red in bits 11-15, the top 6 bits of green in bits 5-10 and
            // the top 5 bits of blue in bits 0-4; pure red (255,0,0) gives 0xF800 and white gives
            // 0xFFFF.
            int uni_color = ((r & 0x00f8) << 8)|((g & 0x00fc) << 3)|(b >> 3);

            if (is_littleEndian) {
                // This swaps the two bytes, so 0xF800 becomes 0x00F8; the palette then stores and
                // compares colors in the swapped form.
                uni_color = ((uni_color >> 8) & 0x00ff) | ((uni_color  & 0x00ff) << 8);
            }

            int match_index = -1;
            // A linear search that costs up to 256 comparisons per pixel.
            for (int j = 0; j < nPicSizeIndex; j++)
            {
                if (PaletteTable[j] == uni_color)
                {
                    match_index = j;
                    break;
                }
            }

            if (match_index == -1)	// 没有一个匹配
            {
                // The first 256 distinct colors receive entries in the order they first appear,
                // and every later new color falls through to the nearest-match search.
                if (nPicSizeIndex < 256)
                {
                    PaletteTable[nPicSizeIndex] = uni_color;
                    match_index = nPicSizeIndex;
                    nPicSizeIndex++;
                } else {
                    // The palette is full: use its nearest color.
                    int best = Integer.MAX_VALUE;
                    for (int j = 0; j < nPicSizeIndex; j++) {
                        // Entries were stored byte-swapped when is_littleEndian is set, so they
                        // pass through ConvertShortEndian before their channels are unpacked.
                        int c = is_littleEndian ? ICCommon.ConvertShortEndian(PaletteTable[j]) : PaletteTable[j];
                        // Both sides are cut to 5-6-5 precision before the squared distance is
                        // taken, and the strict < on ties keeps the lower palette index.
                        int dr = ((c >> 8) & 0xf8) - (r & 0xf8);
                        int dg = ((c >> 3) & 0xfc) - (g & 0xfc);
                        int db = ((c << 3) & 0xf8) - (b & 0xf8);
                        int distance = dr * dr + dg * dg + db * db;
                        if (distance < best) {
                            best = distance;
                            match_index = j;
                        }
                    }
                }
            }

            // An index of 128-255 wraps to a negative byte, but it keeps the same bit pattern for
            // the compressor.
            uni_buffer[i] = (byte) match_index;

        }

        // Width starts at bit 10 and height at bit 21, with 4 in the low bits; 240x240 packs to
        // 0x1E03C004.
        stream.WriteInt((width << 10) |(height << 21)|(0x04 << 0));
        //icon palette chunk
        int paltte_lenth = nPicSizeIndex * 2;
        stream.WriteShort((short)0);
        stream.WriteShort((short) paltte_lenth);
        stream.WriteInt(0);
        stream.WriteByte((byte) 0x50);
        stream.WriteByte((byte) 0x41);
        stream.WriteByte((byte) 0x44);
        stream.WriteByte((byte) 0x01);

        for (int i = 0; i < nPicSizeIndex; i++) {
            // Each palette entry is written low byte first, then high byte.
            stream.WriteByte((byte)(PaletteTable[i] & 0x00ff));
            stream.WriteByte((byte)((PaletteTable[i] >> 8) & 0x00ff));
        }

        // The palette is zero-padded to a multiple of 16 bytes, so 3 entries (6 bytes) get 10
        // padding bytes.
        int padu_count = paltte_lenth % 16;
        if (padu_count != 0) {
            padu_count = 16 - padu_count;
        }
        for(int i = 0; i < padu_count; i++) {
            stream.WriteByte((byte)0);
        }

        //block lz4
        final int MIN_COMPRESS_COUNT = 128;
        final  int MAX_COMPRESS_COUNT = 1024;
        // Each block targets 10 bytes per image row, clamped to 128-1024; for width 240 the 2400
        // is capped at 1024, giving 4 lines per block, 960-byte blocks and 60 blocks for height
        // 240.
        int lz_lenth = width * 10 < MIN_COMPRESS_COUNT ? MIN_COMPRESS_COUNT: width * 10;
        lz_lenth = lz_lenth > MAX_COMPRESS_COUNT ? MAX_COMPRESS_COUNT: lz_lenth;

        int block_line = lz_lenth / width;
        int total_block_count = height / block_line;
        if (height % block_line != 0) {
            total_block_count += 1;
        }
        int origin_block_lenth = width * block_line;
        int compress_total_count = 0;

        byte[] reserved = new byte[8];

        // The block header holds raw block length, lines per block, block count and 8 reserved
        // zero bytes.
        stream.WriteShort((short) origin_block_lenth);
        stream.WriteShort((short) block_line);
        stream.WriteInt(total_block_count);
        stream.WriteData(reserved);

        List<byte[]> lz4_info_list = new ArrayList<byte[]>(total_block_count);

        for (int i = 0; i < total_block_count ; i++) {

            int offset = i * origin_block_lenth;
            // The null placeholder makes index i exist so that the later set(i) succeeds.
            lz4_info_list.add(i, null);

            byte[] lz4_block_org_data = new byte[origin_block_lenth];
            byte[] lz4_block_dst_data = null;

            // The last block may run past the image, so only the remaining bytes are copied and
            // the rest stays zero; height 10 with 4-line blocks gives 3 blocks, the last half
            // empty.
            int min_len = offset + origin_block_lenth > uni_len ? uni_len - offset: origin_block_lenth;

            System.arraycopy(uni_buffer, offset, lz4_block_org_data, 0, min_len);

            lz4_block_dst_data = ICLZ4Alg.compress(lz4_block_org_data, 12);

            if (lz4_block_dst_data == null) {
                return null;
            }

            boolean is_no_compress = false;
            int block_data_lenth = lz4_block_dst_data.length;

            // When compression does not shrink the block, the raw bytes are stored and bit 31 of
            // its table entry is set.
            if (block_data_lenth >= origin_block_lenth) {
                // compression does not help, store the raw block
                block_data_lenth = origin_block_lenth;
                is_no_compress = true;
                lz4_block_dst_data = lz4_block_org_data;
            }
            // Block data is zero-padded to a multiple of 16, but the table records the unpadded
            // length.
            int remain = block_data_lenth % 16;
            if (remain != 0) {
                byte[] un_block_data = new byte[block_data_lenth + (16 - remain)];
                System.arraycopy(lz4_block_dst_data, 0, un_block_data, 0, lz4_block_dst_data.length);
                lz4_block_dst_data = un_block_data;
            }
            lz4_info_list.set(i, lz4_block_dst_data);

            // Each table entry has bit 31 as the raw flag, the length from bit 19 and the block's
            // start in 16-byte units in the low bits; a first block of 300 bytes is stored at
            // offset 0 and advances the running offset by 19.
            stream.WriteInt((is_no_compress ?  0x80000000: 0) | (compress_total_count << 0)|(block_data_lenth << 19));
            int pad = block_data_lenth % 16;
            compress_total_count += pad == 0 ? (block_data_lenth / 16): block_data_lenth / 16 + 1;
        }

        // The table uses 4 bytes per block and is padded to 16, so 3 blocks (12 bytes) get 4 zero
        // bytes while 60 blocks need none.
        int remain_palette = (total_block_count *4);
        if (remain_palette %16 != 0) {
            remain_palette = 16 - (remain_palette % 16);
            for (int i = 0; i < remain_palette; i++) {
                stream.WriteByte((byte) 0);
            }
        }

        // Block data follows in the same order as the table entries, so the offsets recorded there
        // line up.
        for (int i =0; i < lz4_info_list.size(); i ++) {
            stream.WriteData(lz4_info_list.get(i));
        }

        // The MD5 covers every byte written so far, meaning the header, palette, table and blocks.
        byte[] md5 = ICCommon.md5(stream.GetBuffer());
        stream.WriteData(md5);
        for (int i = 0; i < 16; i++) {
            stream.WriteByte((byte) 0xEE);
        }
        return stream.GetBuffer();
    }

}
