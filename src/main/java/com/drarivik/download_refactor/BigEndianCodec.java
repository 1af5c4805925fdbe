package com.drarivik.download_refactor;

//按大端字节序读写整数
public class BigEndianCodec {
    /**
     * 
     * 从如下字节中读出一个整数
     * 
     * @param data 字节数组
     * @param arrayPos 数据的起始位置
     * @return 返回的整型数据
     * @throws ArrayPositionException 起始位置不对
     */
    static int readInt(byte data[], int arrayPos) throws ArrayPositionException {
        // Needs four bytes starting at arrayPos. For example, position 6 in an 8-byte array is
        // rejected.
        if (data == null || arrayPos < 0 || arrayPos + 4 > data.length) {
            throw new ArrayPositionException("arrayPos = " + arrayPos);
        }
        int result = 0;
        for (int i = 0; i < 4; i++) {
            int shift = i * 8;
            // The most significant byte comes first, so bytes 12 34 56 78 read as 0x12345678. The
            // 0xFF mask stops negative bytes from sign-extending into the higher bits.
            result |= (data[arrayPos + 3 - i] & 0x000000FF) << shift;
        }
        return result;
    }

    /**
     * 
     * 写一个Int型变量到字节数组中
     * 
     * @param data 要输入的字节数组
     * @param arrayPos 输入起始地址
     * @param initIndex 要放入的本机值
     * @throws ArrayPositionException 数组异常
     */
    static void writeInt(byte data[], int arrayPos, int initIndex) throws ArrayPositionException {
        if (data == null || arrayPos < 0 || arrayPos + 4 > data.length) {
            throw new ArrayPositionException("arrayPos = " + arrayPos);
        }
        for (int i = 0; i < 4; i++) {
            int offset = i * 8;
            // Inverse of readInt: 0x12345678 is written as 12 34 56 78 starting at arrayPos.
            data[arrayPos + 3 - i] = (byte) ((initIndex >> offset) & 0xFF);
        }
    }

    /**
     * 
     * 写一个long型数据到字节数据里面
     * 
     * @param data 字节数组
     * @param arrayPos 起始位置
     * @param initIndex 初始化数值
     * @throws ArrayPositionException 越界异常
     */
    static void writeLong(byte data[], int arrayPos, long initIndex) throws ArrayPositionException {
        if (data == null || arrayPos < 0 || arrayPos + 8 > data.length) {
            throw new ArrayPositionException("arrayPos = " + arrayPos);
        }
        for (int i = 0; i < 8; i++) {
            int offset = i * 8;
            // The arithmetic shift is harmless, since each byte is masked before it is stored.
            data[arrayPos + 7 - i] = (byte) ((initIndex >> offset) & 0xFF);
        }
    }

    /**
     * 
     * 从字节中读出一个long型数据
     * 
     * @param data 字节数组
     * @param arrayPos 起始位置
     * @return Long型数据
     * @throws ArrayPositionException 抛出一个数组越界
     */
    static long readLong(byte data[], int arrayPos) throws ArrayPositionException {
        if (data == null || arrayPos < 0 || arrayPos + 8 > data.length) {
            throw new ArrayPositionException("arrayPos = " + arrayPos);
        }
        long result = 0;
        for (int i = 0; i < 8; i++) {
            int shift = i * 8;
            // The cast to long must come before the shift. On an int, shifts of 32 or more are
            // taken mod 32 and the upper four bytes would be lost.
            result |= (long) (data[arrayPos + 7 - i] & 0x00FF) << shift;
        }
        return result;
    }
}
