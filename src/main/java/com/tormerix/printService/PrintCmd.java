package com.tormerix.printService;

public class PrintCmd {

    /**
     * 需要打印灰度时用的命令
     * @param cmd 指令号
     * @param data 所有数据
     * @param gray 灰度
     * @return 处理好的数据
     */
    public static byte[] getCmdGray(byte cmd, byte[] data,byte gray) {
        // Length counts the gray and cmd bytes plus data; a 300-byte payload gives 302, sent as
        // 0x01 0x2E big-endian.
        int length = 1 + 1 + data.length;
        byte [] dprint = new byte[1 + 2 + 1 + 1 + data.length + 1 + 1];
        //STX
        dprint[0]=0x02;
        //Length
        dprint[1]=(byte)(length >> 8);
        dprint[2]=(byte)length;
        //灰度
        dprint[3]=gray;
        //CMD
        dprint[4]=cmd;
        System.arraycopy(data, 0, dprint, 5, data.length);
        dprint[5+data.length]=0x03;
        //LRC
        dprint[dprint.length-1]=getLRC(dprint, 1, dprint.length - 1);
        return dprint;
    }

    /**
     * 点阵数据打印命令，数据前加行数标志
     * @param cmd 指令号
     * @param data 所有数据
     * @param gray 灰度
     * @return 处理好的数据
     */
    public static byte[] getCmd(byte cmd, byte[] data,byte gray) {
        // Row count assumes 48 bytes per dot row, and 0x80 | line only encodes 0 to 127 rows
        // correctly; larger counts bleed into the flag bit.
        int line = data.length/48;
        // Length counts gray, cmd, the row flag byte and data, but not STX, the length bytes, ETX
        // or LRC.
        int length = 1 + 1 + data.length + 1;
        byte [] dprint = new byte[1 + 2 + 1 + 1 + 1 + data.length + 1 + 1];
        //STX
        dprint[0]=0x02;
        //Length
        dprint[1]=(byte)(length >> 8);
        dprint[2]=(byte)length;
        //灰度
        dprint[3]=gray;
        //CMD
        dprint[4]=cmd;
        //起始标志
        dprint[5]=(byte) (0x80 | line);
        System.arraycopy(data, 0, dprint, 6, data.length);
        dprint[6+data.length]=0x03;
        //LRC
        dprint[dprint.length-1]=getLRC(dprint, 1, dprint.length - 1);
        return dprint;
    }

    /**
     * <p>
     * 计算start到end（含）之间数据的异或校验值
     * </p>
     *
     * @param messagebuffer 数据
     * @param start 起始下标
     * @param end 结束下标
     * @return 校验值
     */
    public static byte getLRC(byte[] messagebuffer, int start, int end) {
        byte[] tempBuffer = new byte[end - start + 1];

        System.arraycopy(messagebuffer, start, tempBuffer, 0, tempBuffer.length);

        byte lrc = 0;
        for (int i = 0; i < tempBuffer.length; i++) {
            lrc ^= tempBuffer[i];
        }
        return lrc;
    }
}
