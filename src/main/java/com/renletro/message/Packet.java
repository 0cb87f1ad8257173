/*
 * Binary frame of a 2-byte header, 2-byte length, command byte, subcommand byte, body and trailing
 * byte. parseAt reads a frame from an array, toBytes writes one back, and requiresReply picks the
 * commands whose frames Connection logs on read and write. The length field counts the body plus
 * the two command bytes, but not the header or trailing byte.
 */
package com.renletro.message;

import com.renletro.http.ByteConverter;
import com.renletro.net.Connection;

import java.io.IOException;

/**
 * 用于通讯的报文格式
 */
public class Packet {
    /**
     * Default header; setHeader replaces it with the caller's array itself.
     */
    private byte[]     header = {0x55, (byte) 0xAA};
    private byte[]     body    = new byte[0];
    private byte       command;
    private byte       subCommand;
    /**
     * Written and read as-is; nothing here computes it from the other fields.
     */
    private byte       tail    = 0;
    private Connection session;

    /**
     * 是否需要回复报文
     * 
     * @return 需要回复返回true
     */
    public boolean requiresReply() {
        return command == (byte) 0x90
                || command == (byte) 0xA5
                || command == (byte) 0xA4
                || command == (byte) 0xF2
                || command == (byte) 0xA6
                || command == (byte) 0xA7;
    }

    public Packet setCommand(byte command) {
        this.command = command;
        return this;
    }

    public Packet setHeader(byte... header) {
        this.header = header;
        return this;
    }

    public Packet setTail(byte b){
        this.tail = b;
        return this;
    }
    
    public Packet setSession(Connection session){
        this.session = session;
        return this;
    }
    
    public Packet setBodyRange(int offset, int length, byte... data) {
        // Clips length to the end of data and ignores a negative result, so offset 4 and length 10
        // on 8 bytes copies 4 bytes, while an offset past the end leaves the old body in place.
        if (offset + length > data.length) {
            length = data.length - offset;// 调整读取长度
        }
        if (length < 0)
            return this;// 忽略错误
        body = new byte[length];
        System.arraycopy(data, offset, body, 0, length);
        return this;
    }
    
    public Packet setBody(byte... data) {
        return setBodyRange(0, data.length, data);
    }

    public byte getCommand() {
        return this.command;
    }

    public byte[] getBody() {
        return body;
    }

    public Packet setSubCommand(byte subCommand) {
        this.subCommand = subCommand;
        return this;
    }
    
    public byte getSubCommand() {
        return subCommand;
    }
    
    
    /**
     * 从数据中解析出各个字段
     * 
     * @param data
     * @param offset 要移除的字节数
     * @throws IOException
     */
    public void parseAt(byte[] data, int offset) throws IOException {
        if (offset <= 0)
            offset = 0;
        // Seven bytes is the smallest frame: header, length, two command bytes and the trailing
        // byte, with an empty body.
        if (null == data || data.length - offset < 7) {
            throw new IOException("数据格式不正确，长度应当大于7");
        }
        setHeader(new byte[] { data[offset], data[offset + 1] });
        int length = ByteConverter.bytesToInt(false, offset + 2, 2, data);
        command = data[offset + 4];
        subCommand = data[offset + 5];
        // The trailing byte follows header (2), length (2), command bytes (2) and body (length -
        // 2); e.g. offset 0 and length 7 give a 5-byte body at 6 to 10 and the trailing byte at
        // 11.
        int tailIndex = offset + 6 + length - 2;
        if (tailIndex >= data.length) {
            throw new IOException("数据格式不正确，报文长度超出数据范围");
        }
        setBodyRange(offset + 6, length - 2, data);
        tail = data[tailIndex];
    }
    /**
     * 从数据中解析出各个字段，等效于 {@link #parseAt(byte[], int)}
     * 
     * @param data
     * @throws IOException
     */
    public void parse(byte[] data) throws IOException {
        parseAt(data, 0);
    }
    
    /**
     * 转换为报文完整数据用于网络传输
     * 
     * @return
     */
    public byte[] toBytes() {
        // 报文起始字（2） + 报文长度（2） + 命令编号（1） + 子命令编号（1） + 报文实体（可变） + 校验和（1）
        byte[] body = getBody(), data = new byte[header.length + 2 + 2
                + body.length + 1];
        // 第1步、 初始化起始字
        int length = 0;
        System.arraycopy(header, 0, data, length, header.length);
        length += header.length;
        // 第2步、计算报文整体长度
        byte[] buffer = ByteConverter.intToBytes(body.length + 2, false);
        System.arraycopy(buffer, 0, data, length, 2);
        length += 2;
        // 第3步、写入命令
        data[length] = command;
        length++;
        // 第4步、写入子命令
        data[length] = subCommand;
        length++;
        // 第5步、写入报文体
        System.arraycopy(body, 0, data, length, body.length);
        // 第6步、写入校验和
        data[data.length - 1] = tail;
        return data;
    }
}
