/*
 * Receives a single UDP datagram on local port 5000, writes its bytes to a.txt in the working
 * directory and prints the byte count. The args parameter is not used, and any exception ends the
 * method without output.
 */
package app.net3;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class PacketDumper {
    public static void dumpPacket(String[] args) {
        try {
            //Get the address that the server is running on
            InetAddress host = InetAddress.getLocalHost();

            //create the required datagram sockets & packets
            byte[] receiveData = new byte[1000];
            DatagramSocket ds = new DatagramSocket(5000);    //service
            // The address and port here do not restrict what is received; receive overwrites them
            // with the sender's and sets the length to the datagram size, truncated at 1000 bytes.
            DatagramPacket dp_receive = new DatagramPacket(receiveData, receiveData.length, host, 5000);

            //receive one datagram
            ds.receive(dp_receive);
            int data = dp_receive.getLength();

            //write the buffer to a file and print the received length
            File f= new File("a.txt");

            BufferedOutputStream os= new BufferedOutputStream(new FileOutputStream(f));
            os.write(receiveData, 0, data);
            System.out.println(data);

            os.close();
        } catch(Exception e) {
            /* do nothing */
        }
    }
}
