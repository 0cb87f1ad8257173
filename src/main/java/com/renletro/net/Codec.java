package com.renletro.net;

/**
 * 客户端上传的数据可能是经过加密的，需要解密才能使用
 */
public interface Codec {
    /**
     * 当有客户端连接上线时，该方法会被调用
     * @param session 连接会话
     */
    void onConnect(Connection session);
    
    /**
     * 加密数据
     */
    byte[] encrypt(byte... data);

    /**
     * 解密数据
     */
    byte[] decrypt(byte... data);
}
