package net.milenex;

import app.l2tp.L2tpClientSession;
import app.user.UserLookup;

/**
 * l2tp处理器, L2tpAdapter中的消息, 需要一个地方来处理.
 */
public interface PacketHandler extends UserLookup {
    /**
     * 判断指定的session是否接受本处理器.
     */
    boolean accepts(L2tpClientSession session);

    /**
     * 处理从vpn-x收到的包.
     */
    void handleIncoming(L2tpClientSession session);

    /**
     * 处理需要发送到vpn-x的包.
     */
    void handleOutgoing(L2tpClientSession session);
}
