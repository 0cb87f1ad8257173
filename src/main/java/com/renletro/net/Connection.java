/*
 * Wraps one client link, either a socket or a pair of data streams, and moves Packet frames over
 * it. receive and send go through the static readPacket and writePacket, which frame the data,
 * apply the optional Codec to the body only, and log frames whose command needs a reply. dispatch
 * hands a JsonPacket to the optional RequestHandler, close releases the streams, and the attribute
 * map holds per-session values.
 */
package com.renletro.net;

import com.sun.istack.internal.NotNull;
import com.renletro.http.ByteConverter;
import com.renletro.http.IdGenerator;
import com.renletro.log.Log2;
import com.renletro.service.protocol.PacketFactory;
import com.renletro.message.JsonPacket;
import com.renletro.message.Packet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

/**
 * 从客户端发来的连接会话
 */
public class Connection {
    /**
     * Id from IdGenerator, assigned in the constructor for every session, wrapped streams
     * included.
     */
    protected String sessionId;
    protected Codec codec;
    protected RequestHandler handler;
    protected String clientAddress;
    protected int clientPort;
    /**
     * 底层的连接，可以是 socket 也可以是 inputstream/outputstream
     */
    private Socket socket;
    private DataInputStream input;
    private DataOutputStream output;
    // 用户属性对象
    private Map attributes = new HashMap();
    
    /**
     * @param socket
     * @param codec 通信加密方式
     * @param handler 请求处理器
     */
    protected Connection(Socket socket, Codec codec, RequestHandler handler) {
        this.sessionId = IdGenerator.nextId();
        this.socket = socket;
        if (this.socket != null) {
            // If opening a stream fails, the error is logged and the stream stays null, so a later
            // receive or send fails with an IOException.
            try {
                input = new DataInputStream(socket.getInputStream());
                output = new DataOutputStream(socket.getOutputStream());
            } catch (IOException e) {
                Log2.error("", e);
            }
            clientAddress = socket.getInetAddress().getHostAddress();
            clientPort = socket.getPort();
        }
        this.codec = codec;
        this.handler = handler;
        // Runs last so the codec sees a fully initialized session.
        if (codec!=null) codec.onConnect(this);
    }
    
    private Connection(){
        this(null, null, null);
    }
    
    /**
     * 对客户端 socket 连接的封装
     * @param socket 客户端连接
     * @param codec 对数据进行加密和解密（可选）
     * @param handler 对接收到的数据报文进行请求分发即业务处理（可选）
     * @return 连接会话对象
     */
    public static Connection create(@NotNull Socket socket, Codec codec, RequestHandler handler){
        return new Connection(socket, codec, handler);
    }
    
    /**
     * 包装输入输出流
     * 
     * @param input
     * @param output
     * @return 不带 socket 的连接会话对象
     */
    public static Connection wrap(DataInputStream input, DataOutputStream output){
        // A wrapped session has no socket, codec or handler, and its clientAddress is null.
        Connection session = new Connection();
        session.input = input;
        session.output = output;
        return session;
    }
    
    public static Packet readPacket(Packet packet, DataInputStream input,
            Connection session) throws IOException {
        
        if (input == null)
            throw new IOException("无法获取输入流");
        // 报文起始字（2） + 报文长度（2） + 命令编号（1） + 子命令编号（1） +
        // 报文实体（可变） + 校验和（1）
        // 获取起始字
        byte[] header = new byte[2];
        // readFully blocks until all bytes arrive and throws EOFException if the stream ends
        // first.
        input.readFully(header);
        // 获取报文整体长度（包括长度数本身所占用的2个字节）
        byte[] buffer = new byte[2];
        input.readFully(buffer);
        int length = ByteConverter.bytesToInt(false, 0, 2, buffer);
        byte command = input.readByte(), subCommand = input.readByte();
        // With no packet to reuse, PacketFactory picks the Packet type from the command byte.
        if (null == packet) {
            packet = PacketFactory.create(command).setSession(session);
        } else {
            packet.setSession(session);
        }
        // This check comes after the packet is chosen, so a bad length has already consumed six
        // bytes when it fails.
        if (length < 2)
            throw new IOException("报文长度不正确：" + length);
        length -= 2;// 长度包括了命令字的2个字节，而报文体的长度应当从实际长度里面去除命令字
        // 读取报文实体，必须全部读入
        byte[] bodyData = new byte[length];
        input.readFully(bodyData);
        // 解密数据
        if (session.codec != null)
            bodyData = session.codec.decrypt(bodyData);
        // 获取校验和
        byte checksum = input.readByte();
        // Decryption happens before setBody, so a JsonPacket parses the plaintext JSON.
        packet.setCommand(command).setSubCommand(subCommand)
                .setHeader(header).setTail(checksum)
                .setBody(bodyData);
        if (packet.requiresReply()) {
            // The logged bytes are rebuilt by toBytes from the decrypted body, not copied from the
            // wire.
            Log2.info(packet.toBytes()).setLabel(
                    "<<<============" + session.clientAddress);
        }
        return packet;
    }
    public static void writePacket(Connection session, Packet packet,
            DataOutputStream output) throws IOException {
        // 加密报文中的数据
        byte[] data = packet.getBody();
        // Encryption replaces the packet's own body through setBody, so after sending the packet
        // holds the encrypted bytes, and the length field is computed from them.
        if (session.codec != null)
            packet.setBody(session.codec.encrypt(data));
        // 发送数据
        data = packet.toBytes();
        output.write(data, 0, data.length);
        output.flush();
        if (packet.requiresReply())
            Log2.info(data).setLabel(
                    "============>>>" + session.clientAddress);
    }
    
    /**
     * 交由RequestHandler处理器处理
     * 
     * @param packet 数据
     * @return 无处理器时返回 0
     */
    public int dispatch(JsonPacket packet){
        // Returns 0 when no handler was given, as for wrapped sessions.
        return handler==null?0:handler.dispatch(this, packet);
    }
    
    /**
     * 释放占用资源
     * @param sendClose 是否先发送命令编号为 -1 的报文以通知客户端
     */
    public void close(boolean sendClose) {
        // The finally block runs even after the early return on a failed send. Closing a socket
        // also closes its streams, so the streams are closed directly only for wrapped sessions;
        // nulling the fields makes a later send or receive fail with IOException.
        try {
            if (sendClose) {
                send(new Packet().setCommand((byte) -1));
            }
        } catch (IOException e) {
            // 发送失败时忽略
            return;
        } finally {
            try {
                if (socket != null)
                    socket.close();
                else {
                    if (input != null)
                        input.close();
                    if (output != null) 
                        output.close();
                }
            } catch (IOException e) {
            }
            input = null;
            output = null;
            socket = null;
        }
    }

    /**
     * 从远程终端接收数据，并且解析成协议数据包
     * 
     * @return packet 数据包
     * @throws IOException
     */
    public Packet receive() throws IOException {
        // Null lets readPacket create the packet through PacketFactory.
        return receive(null);
    }

    /**
     * 从远程终端接收数据
     * 
     * @param packetToReuse 要重用的报文对象，为 null 时新建
     * @return
     * @throws IOException
     */
    public Packet receive(Packet packetToReuse) throws IOException {
        return readPacket(packetToReuse, input, this);
    }

    /**
     * 发送数据包给客户端
     * 
     * @param packet 输出数据包
     * @throws IOException
     */
    public void send(Packet packet) throws IOException {
        if (output == null)
            throw new IOException("无法获取输出流");
        if (packet == null) 
            throw new IOException("服务端获取输出异常");
        writePacket(this, packet, output);
    }
    
    public Object getAttribute(String key) {
        return attributes.get(key);
    }
    /**
     * Returns this for chaining; each session creates its own map.
     */
    public Connection setAttribute(String key, Object value) {
        attributes.put(key, value);
        return this;
    }
}
