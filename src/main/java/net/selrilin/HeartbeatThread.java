/*
 * Sends the id as an 8-byte UDP datagram to host on the configured port every ten seconds until
 * cancel is called.
 */
package net.selrilin;

import com.elviro.common.Lifecycle;
import com.elviro.common.NetConfig;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class HeartbeatThread extends Thread implements Lifecycle {
	
	static DatagramSocket socket;	
	
	//数据发送IP地址	
	private String host;
	private long id;
	private final int port=NetConfig.getPort();//UDP端口
	
	private boolean stopped = false;//停止标记
	
	private final int intervalMillis = 10000;//10秒发送一次心跳数据
	
	public HeartbeatThread(String host, long id) {
		this.host=host;
		this.id=id;
		try {
			// Failing to open the socket ends the whole JVM with status 1.
			socket=new DatagramSocket();
		} catch (Exception e) {
			this.logger.error("UDPInitError" + e.getMessage());
			System.exit(1);
		}
	}

	public void run() {
		while(!stopped) {
			try {
				// Sleeping first delays the first heartbeat by ten seconds, and a cancel during
				// the sleep still lets one last send happen.
				Thread.sleep(intervalMillis);
				send(toBytes(id),8,port);
			} catch (Exception e) {}
		}
	}
	
	private void send(byte[] data, int length, int port) {
		try {
			DatagramPacket packet=new DatagramPacket(data, length,InetAddress.getByName(host),port);
			socket.send(packet);
		} catch (Exception e) {
		}
	}
	
	//64int型转byte数组
	private byte[] toBytes(long long_value) { 
		byte[] result = new byte[8]; 
		for (int i=0; i<8 ;i++) {
			// Big-endian order: id 258 (0x0102) yields result[6]=1 and result[7]=2, with every
			// other byte 0.
			result[7-i]=(byte)(long_value>>8*i & 0xFF); 
		}  
		return result; 
	}

	public void cancel() {
		stopped = true;			
	}

}
