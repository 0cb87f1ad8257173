/*
 * Chooses the packet type by command number: command 0 gives a JsonPacket, and any other number,
 * for example 5, gives a plain Packet.
 */
package com.renletro.service.protocol;

import com.renletro.message.JsonPacket;
import com.renletro.message.Packet;

/**
 * 根据命令编号创建报文对象
 */
public class PacketFactory {
    /**
     * Command 0 (the authorise request and its reply) carries JSON; every other command is a
     * plain packet.
     */
    public static Packet create(byte command) {
        return command == 0 ? new JsonPacket() : new Packet();
    }
}
