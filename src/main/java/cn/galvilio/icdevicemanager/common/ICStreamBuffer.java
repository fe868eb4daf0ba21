/*
 * A byte buffer with one cursor used for both reading and writing, tracking capacity, logical size
 * (the highest position written) and an endianness flag. createWithSize gives an empty, growable
 * buffer for building output, and createWithData copies bytes into a fixed-size buffer for
 * reading. Multi-byte values are assembled most significant byte first, then passed through
 * ICCommon conversion unless little-endian is set. Reads with too few bytes left return 0 instead
 * of throwing, and writes that do not fit a fixed buffer return 0.
 */
package cn.galvilio.icdevicemanager.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ICStreamBuffer {

    private byte[] m_pCur;
    private Integer m_nPos;
    private Integer m_nCapacity;
    private Integer m_nSize;
    private boolean m_bLittle;
    private boolean m_bCanFree;// 缓冲区是否可扩容
    public enum ICStreamBufferSeek
    {
        IC_STREAM_BUFFER_SEEK_BEGIN,
        IC_STREAM_BUFFER_SEEK_CUR,
        IC_STREAM_BUFFER_SEEK_END
    };

    public static ICStreamBuffer createWithSize(Integer length) {
        ICStreamBuffer sb = new ICStreamBuffer();
        sb.initWithSize(length);
        return sb;
    }

    public static ICStreamBuffer createWithData(byte[] block) {
        ICStreamBuffer sb = new ICStreamBuffer();
        sb.initWithData(block);
        return sb;
    }
    private void innerInit() {
        m_nSize = m_nCapacity = m_nPos = 0;
        m_bCanFree = false;
        m_bLittle = false;
    }
    private void initWithSize(Integer length) {
        innerInit();
        m_bCanFree = true;
        m_nCapacity = length;
        m_pCur = new byte[length];
    }

    private void initWithData(byte[] buffer) {
        innerInit();
        m_bCanFree = false;
        m_nCapacity = buffer.length;
        m_nSize = m_nCapacity;
        // The input is copied, so the stream does not share the caller's array.
        ByteArrayOutputStream bs = new ByteArrayOutputStream(m_nSize);
        bs.write(buffer, 0, buffer.length);
        m_pCur = bs.toByteArray();
        try {
            bs.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public int ReadByte() {
        // At the end the method returns 0, which callers cannot tell apart from a real zero byte.
        if (isEOF())
            return 0;
        byte byte1 = m_pCur[m_nPos];
        m_nPos += 1;
        return byte1 & 0xff;
    }

    public int ReadShort() {
        // With fewer than two bytes left it returns 0 and leaves the cursor where it was.
        if (m_nPos + 2 > m_nSize)
            return 0;

        int value = ((m_pCur[m_nPos ] & 0xFF) << 8 |
                (m_pCur[m_nPos + 1] & 0xFF));

        if (!m_bLittle)
            value = ICCommon.ConvertShortEndian(value);
        m_nPos += 2;
        // The mask keeps the result within 0..65535.
        return value & 0xffff;
    }

    public int ReadInt() {
        if (m_nPos + 4 > m_nSize)
            return 0;
        int value = ((m_pCur[m_nPos ] & 0xFF) << 24 |
                (m_pCur[m_nPos + 1] & 0xFF ) << 16  |
                (m_pCur[m_nPos + 2] & 0xFF ) << 8   |
                (m_pCur[m_nPos + 3] & 0xFF));
        if (!m_bLittle)
            value = ICCommon.ConvertIntEndian(value);
        m_nPos += 4;
        return value;
    }

    public int Read(byte[] buffer, Integer length) {
        // Copies the smaller of length and the remaining bytes, advances by that many and returns
        // the count, or 0 when nothing remains.
        int i = m_nSize - m_nPos;

        if (i > length){
            i = length;
        }
        if (i <= 0) {
            return 0;
        }

        for(int j = m_nPos; j < m_nPos + i; j++)
            buffer[j - m_nPos] = m_pCur[j];

        m_nPos += i;
        return i;
    }

    public int WriteByte(byte b) {
        // Because of >=, the buffer grows even when the write would exactly fill its last slot.
        if (m_nPos + 1 >= m_nCapacity) {
            if (!m_bCanFree || !Resize(128))
                return 0;
        }
        m_pCur[m_nPos] =  b;
        m_nPos += 1;
        RecordSize();
        return 1;
    }
    public int WriteShort(short s) {
        if (m_nPos + 2 >= m_nCapacity) {
            if (!m_bCanFree || !Resize(128))
                return 0;
        }
        int value = s & 0xFFFF;

        if (!m_bLittle)
            value = ICCommon.ConvertShortEndian(s);

        m_pCur[m_nPos ] = (byte)((value & 0xFF00) >> 8);
        m_pCur[m_nPos + 1] = (byte)(value & 0x00FF);
        m_nPos += 2;
        RecordSize();
        return 2;
    }

    public int WriteInt(int i) {
        if (m_nPos + 4 >= m_nCapacity) {
            if (!m_bCanFree || !Resize(128))
                return 0;
        }

        int value = i;
        if (!m_bLittle)
            value = ICCommon.ConvertIntEndian(value);

        m_pCur[m_nPos  ] = (byte)((value & 0xFF000000) >> 24);
        m_pCur[m_nPos + 1] = (byte)((value & 0x00FF0000) >> 16);
        m_pCur[m_nPos + 2] = (byte)((value & 0x0000FF00) >> 8);
        m_pCur[m_nPos + 3] = (byte)(value & 0x000000FF);

        m_nPos += 4;
        RecordSize();
        return 4;
    }

    public int WriteData(byte[] buffer) {
        int i,j;
        j = buffer.length;
        // A fixed buffer refuses data that does not fit, while a growable one resizes once by the
        // data length.
        if (j <= 0 || m_nPos + j >= m_nCapacity) {
            if (!m_bCanFree)
                return 0;

            if (!Resize(j))
                return 0;
        }

        for(i = 0; i < j; i++)
            m_pCur[m_nPos + i] = buffer[i];

        m_nPos += j;
        RecordSize();
        return j;
    }

    public void Skip(int offset) {
        // The cursor is not bounded, so moving it past the size makes later reads return 0.
        m_nPos += offset;
    }

    public int GetPosition() {
        return m_nPos;
    }

    public int GetCapacity() {
        return m_nCapacity;
    }

    public int GetSize() {
        return m_nSize;
    }

    /**
     * The new position is not clamped to 0..size.
     */
    public int Seek(ICStreamBufferSeek skip, int offset) {

        switch (skip) {
            case IC_STREAM_BUFFER_SEEK_BEGIN:
                m_nPos = 0;
                m_nPos += offset;
                break;

            case IC_STREAM_BUFFER_SEEK_END:
                m_nPos = m_nSize;
                m_nPos += offset;
                break;
            case IC_STREAM_BUFFER_SEEK_CUR:
                m_nPos += offset;
                break;
            default:
                break;
        }
        return m_nPos;
    }

    public void Close() {
        Clear();
        if (m_bCanFree)
            m_pCur = null;
        m_nPos = 0;
        m_pCur = null;
        m_nSize = m_nCapacity = 0;
    }

    /**
     * Clear keeps the bytes and capacity and only resets size and cursor.
     */
    public void Clear() {
        m_nSize = m_nPos = 0;
    }

    public byte[] GetBuffer() {
        return GetBuffer(0, m_nSize);
    }

    public byte[] GetBuffer(int start, int length) {
        // Returns null for a range past the logical size, otherwise a new array holding those
        // bytes.
        if (start + length > m_nSize)
            return null;
        byte[] buffer = new byte[length];
        System.arraycopy(m_pCur,start,buffer,0,length);
        return buffer;
    }

    public void Rewind() {
        m_nPos = 0;
    }

    public void SetLittleEndian(boolean little) {
        m_bLittle =  little;
    }

    public boolean IsLittleEndian(){
        return m_bLittle;
    }

    public boolean Resize(int nLength) {
        int uResize, uMaxSize;
        uMaxSize = m_nCapacity + nLength;
        // The new capacity is (capacity + nLength) rounded down to a multiple of 4 and doubled, so
        // 1000 + 128 gives 2256.
        uResize = (uMaxSize / 4) * 8;
        byte[] pResize = new byte[uResize];
        System.arraycopy(m_pCur,0,pResize,0,m_nSize);
        m_nCapacity = uResize;
        m_pCur = pResize;
        return true;
    }

    public void RecordSize() {
        // Size is a high-water mark, so seeking back and overwriting does not shrink it.
        if (m_nPos > m_nSize)
            m_nSize = m_nPos;
    }

    public boolean isEOF()
    {
        if (m_nPos >= m_nSize)
            return true;
        return false;
    }
}
