package com.renletro.net;

import com.renletro.message.JsonPacket;

/**
 * 客户端请求处理器
 */
public interface RequestHandler {
    /**
     * 处理来自客户端的请求
     * 
     * @param session 客户端连接会话
     * @param packet 报文数据包
     */
    int dispatch(Connection session, JsonPacket packet);
}
