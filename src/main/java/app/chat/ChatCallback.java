/*
 * Callback that receives each chat line for display, plus its target-peer string.
 */
package app.chat;

public interface ChatCallback {
	/**
	 * 显示聊天信息
	 * 
	 * @param message
	 *            消息内容
	 */
	void onChatMessage(String message, String targetPeers);
}
