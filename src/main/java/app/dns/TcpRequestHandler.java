package app.dns;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import dns.server.DnsMessage;
import dns.server.DnsResponder;
import dns.server.DnsTraceLogger;
import dns.server.DnsUtil;
import dns.server.ZoneManager;

/**
 * Serves one DNS-over-TCP connection: it reads one length-prefixed request, writes one
 * length-prefixed response, then closes.
 */
public class TcpRequestHandler extends Thread {

    private Socket socket;
    private static DnsTraceLogger tracer = new DnsTraceLogger();
    private final ZoneManager config;

    public TcpRequestHandler(Socket sock, ZoneManager config) {
        tracer.traceEntry(new Object[] { sock, config });
        this.socket = sock;
        this.config = config;
    }

    @Override
    public void run() {
        tracer.traceStart();

        InputStream in = null;
        OutputStream out = null;

        try {
            in = socket.getInputStream();
            out = socket.getOutputStream();

            // read the incoming packet
            byte[] requestData = null; // bytes to hold incoming packet

            // TCP requests are prefixed with a two-byte length
            byte[] lenIn = new byte[2];
            DataInputStream dataIn = new DataInputStream(in);
            dataIn.readFully(lenIn, 0, 2);
            // In DNS over TCP the prefix is big-endian, so bytes 0x01 0x02 announce a 258-byte
            // message.
            int len = DnsUtil.toUnsignedShort(lenIn[0], lenIn[1]);
            requestData = new byte[len];
            dataIn.readFully(requestData);

            // parse the DNS request message
            DnsMessage request = null; // message received from client
            request = new DnsMessage(requestData);

            // pass the DnsMessage to the DnsResponder so it can generate a response
            DnsResponder responder = new DnsResponder(request, false);

            // get the response
            byte[] responseData = responder.lookup(request, config, new StringBuffer());

            // send the response back to the client
            if (responseData != null) {
                int rlen = responseData.length;
                // Reuses the two-byte buffer for the response length, high byte first, so it
                // matches the request framing.
                lenIn[0] = DnsUtil.extractByte(rlen, 2);
                lenIn[1] = DnsUtil.extractByte(rlen, 1);
                out.write(DnsUtil.concat(lenIn, responseData));
            }

            //  close the request.  we are done.
            in.close();
            out.close();

            socket.close();

        } catch (Throwable e) {
            // Any failure, parse errors included, is only traced and ends the handling of this
            // connection.
            tracer.traceThrow(e);
        }
    }


}
