/*
 * Reads all of b.txt from the working directory into one array and sends it as a single UDP
 * datagram to port 5000 on the local host, printing the stack trace of any failure. sendDatagram
 * opens a fresh socket for each call and closes it after the one send.
 */
package app.net3;

import java.io.File;
import java.io.FileInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class UdpFileSender {

    public static void sendFileOverUdp(String[] args) {
        try {
            File file = new File("b.txt");
            // The array is sized from the file length at this moment, so the whole file must fit
            // in one UDP datagram.
            byte[] buff = new byte[(int) file.length()];
            FileInputStream fis = new FileInputStream(file);
            int index = 0;
            int port = 5000;
            InetAddress host = InetAddress.getLocalHost();

            int k=0;
            while(k<buff.length) {
                fis.read(buff);
                k ++;
            }

            sendDatagram(host, 5000, buff, buff.length);
            fis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void sendDatagram(InetAddress host, int port, byte[] buffer, int size) {
        try {
            DatagramPacket cp_send = new DatagramPacket(buffer, size, host, port);
            // try-with-resources closes the socket even if send throws, and the exception then
            // reaches the outer catch.
            try (DatagramSocket s = new DatagramSocket()) {
                s.send(cp_send);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
