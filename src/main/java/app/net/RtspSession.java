/*
 * Keeps the per-session state an RTSP proxy needs to relay UDP media. It collects the client's
 * Transport options, binds two local UDP port pairs, and rewrites client_port and server_port
 * values. It then builds MediaRelay senders that join a client-facing socket to a server-facing
 * one. The expected order is handleRequest on the client's request, which records the remote host
 * and CSeq, binds sockets and points client_port at the local server-facing ports. Next comes
 * parseTransport on the server's reply, which picks the transport type and builds the relays. Then
 * writeTransportHeader or buildTransportHeader produce the client's reply, and startSenders starts
 * the relays. release closes everything.
 */
package app.net;

import app.util.IntParser;
import net.HostEntry;
import app.http.HttpRequest;
import app.http.HttpResponse;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public class RtspSession {

    public static final int TRANSPORT_NONE = -1;
    public static final int TRANSPORT_RTP_UDP = 0;
    public static final int TRANSPORT_RTP_TCP = 1;
    public static final int TRANSPORT_RDT_UDP = 2;
    public static final int TRANSPORT_RDT_TCP = 3;
    /**
     * Shares the value 3 with TRANSPORT_RDT_TCP, so every comparison treats the two as the same
     * type.
     */
    public static final int TRANSPORT_RDT_TCP_ALT = 3;

    /**
     * Filled by parseTransport from the interleaved= value and used only by buildTransportHeader
     * for RTP over TCP.
     */
    public String interleavedChannels = "";

    /**
     * Case-insensitive lookup that returns the lowercased value after "name=". The value ends at
     * the first ';' after it; only if there is none, at the first ','; then at the first ' '. It
     * returns "" when the name is absent. Example: "RTP/AVP;client_port=5000-5001;mode=play" with
     * "client_port" gives "5000-5001".
     */
    public static String findParam(String findIn, String paramName) {

        String paramName1 = paramName.toLowerCase();
        findIn = findIn.toLowerCase();

        int delimPos = findIn.indexOf(paramName1 + "=");

        if (delimPos != -1) {
            // Searching from the match start finds the '=' that directly follows the name.
            delimPos = findIn.indexOf('=', delimPos);
            findIn = findIn.substring(delimPos + 1);

            int end = findIn.indexOf(';');

            // A comma ends the value only when no semicolon follows anywhere later in the string.
            if (end == -1) {
                end = findIn.indexOf(',');
            }

            if (end == -1) {
                end = findIn.indexOf(' ');
            }

            if (end != -1) {
                findIn = findIn.substring(0, end);
            }
        } else {
            findIn = "";
        }
        return findIn;
    }

    /**
     * Port pair object
     */

    public class PortPair {

        // Default ports are 0
        public int rtpPort = 0;
        public int rtcpPort = 0;

        /**
         * Zero ports mean "not given". isValid and the has methods treat only positive values as
         * present.
         */
        public PortPair() {
            this.rtpPort = 0;
            this.rtcpPort = 0;
        }

        public PortPair(int rtp, int rtcp) {
            this.rtpPort = rtp;
            this.rtcpPort = rtcp;
        }

        /**
         * Returns the RTP port
         */
        public int getRtpPort() {
            return rtpPort;
        }

        /**
         * Returns the RTCP port
         */
        public int getRtcpPort() {
            return rtcpPort;
        }

        /**
         * Is this a valid object?
         */
        public boolean isValid() {
            // Needs both ports positive. A single-port value such as "5000" parses to (5000, 0)
            // and is not valid.
            return hasRtpPort() && hasRtcpPort();
        }

        public boolean hasRtpPort() {
            return rtpPort > 0;
        }

        public boolean hasRtcpPort() {
            return rtcpPort > 0;
        }

        /**
         * Set the RTP port
         */
        public void setRtpPort(int port) {
            this.rtpPort = port;
        }

        /**
         * Set the RTCP port
         */
        public void setRtcpPort(int port) {
            this.rtcpPort = port;
        }
    }

    // Sockets used for sending UDP packets from the server
    protected DatagramSocket rtpSocketAudio = null, rtcpSocketAudio = null;
    /**
     * The Audio pair, bound from 6970 upward, becomes the relays' client side. The Video pair,
     * bound from 6980 upward, becomes the server side. The names do not describe the media.
     */
    protected DatagramSocket rtcpSocketVideo = null, rtpSocketVideo = null;

    // Client port numbers for UDP sessions
    public PortPair clientPorts = null;

    // Server port numbers for UDP sessions
    public PortPair serverPorts = null;

    // RTP/RTCP senders used for sending UDP packets
    protected MediaRelay udpSenderRtcp = null;
    /**
     * udpSender carries RTP or RDT packets. udpSenderRtcp exists only for RTP over UDP.
     */
    protected MediaRelay udpSender = null;

    // Connection to the client
    protected ProxyConnection connection = null;

    // Session details
    protected String sessionId = "";

    // Request sequence number
    protected String sequenceNo = "";

    // Remote client details
    protected HostEntry remoteAddress = null;

    // Transport
    public String transportHeader = "";
    /**
     * Stays TRANSPORT_NONE until parseTransport recognises a transport string.
     */
    public int transportType = TRANSPORT_NONE;

    /**
     * Lowercased, non-multicast transport options from client requests. Entries are appended on
     * every handleRequest and never removed, and they keep the client's original client_port
     * values.
     */
    public Vector transportParams = null;
    public String rawTransport = "";

    /**
     * Create a RTSP session
     *
     * @param connection the client connection.
     */
    public RtspSession(ProxyConnection connection) {
        // Reset the sequence number
        this.sequenceNo = "";

        // Save the connection
        this.setConnection(connection);

        // Create the transport parameter list
        transportParams = new Vector(2, 1);
        // Both pairs start at (0, 0), which isValid reports as invalid until parsed values replace
        // them.
        clientPorts = new PortPair(0, 0);
        serverPorts = new PortPair(0, 0);
    }

    /**
     * Rewrite the client ports of the request's transport header to the local ports.
     *
     * @param request the request.
     */
    public void handleRequest(HttpRequest request) {
        // Got a request?
        if (request == null) {
            return;
        }

        // Save the remote host
        this.remoteAddress = new HostEntry(request.getHost(), request.getPort());

        String sequenceNo = request.getHeader("CSeq");
        String streaming = request.getHeader("Transport").toLowerCase();
        // Save the sequence number
        this.setCseq(sequenceNo);

        if (transportParams == null) {
            transportParams = new Vector(3, 1);
        }

        // Create a tokenizer object
        StringTokenizer tokenizer = new StringTokenizer(streaming.toLowerCase(), ",");
        String transport = "";

        // Got a transport string
        while (tokenizer.hasMoreTokens()) {
            transport = tokenizer.nextToken().toLowerCase();

            // Multicast options are dropped, so they are neither rewritten nor sent on to the
            // server.
            if (transport.indexOf("multicast") == -1) {
                // Add the transport string
                transportParams.addElement(transport);
            }
        }

        // Allocate the sockets for sending the UDP streams and packets
        allocateSockets();

        // Port numbers to use
        int rtpPort = rtpSocketVideo.getLocalPort();
        // The server-facing pair's ports replace client_port in the request, so the server sends
        // media to the proxy rather than straight to the client.
        int rtcpPort = rtcpSocketVideo.getLocalPort();

        // Check the client port parameters
        String header = "";
        String params = "";
        Enumeration e = transportParams.elements();

        while (e.hasMoreElements()) {
            // Get the current transport parameters
            params = (String) e.nextElement();

            // Update the client ports, if the parameters carry any
            if (params.indexOf("client_port") != -1) {
                // With local ports 6980 and 6981, "rtp/avp;unicast;client_port=5000-5001" becomes
                // "rtp/avp;unicast;client_port=6980-6981". Only this copy is rewritten; the stored
                // option keeps 5000-5001.
                params = rewriteClientPort(params, rtpPort, rtcpPort);
            }

            // Add the parameter to the overall string
            header = header.concat(params);

            // Add seperator if there are more parameters
            if (e.hasMoreElements()) {
                // The options are rejoined with commas, and the result fully replaces the
                // request's original Transport header.
                header = header.concat(String.valueOf(','));
            }
        }

        // Update the transport header
        request.setHeader("Transport", header);
    }

    /**
     * Close senders
     */
    public void closeSenders() {
        // The fields are nulled so repeated calls and startSenders skip relays that are already
        // closed.
        if (udpSender != null) {
            udpSender.close();
            udpSender = null;
        }
        if (udpSenderRtcp != null) {
            udpSenderRtcp.close();
            udpSenderRtcp = null;
        }
    }

    /**
     * Client ports come from the stored request option whose transport spec matches this header,
     * so they are the client's real ports. Server ports come from this header itself.
     * remoteAddress and connection must already be set, as the constructor and handleRequest do.
     */
    public void applyTransport(String transHeader) {
        // Port numbers
        String transport = findTransportParam(transHeader);
        String portString = findParam(transport, "client_port");
        clientPorts = parsePortRange(portString);
        // parsePortRange returns null only for an empty value. A zero pair is used instead, so
        // later getters never see null.
        if (clientPorts == null) {
            clientPorts = new PortPair();
        }
        portString = findParam(transHeader, "server_port");
        serverPorts = parsePortRange(portString);
        if (serverPorts == null) {
            serverPorts = new PortPair();
        }

        // Get client and remote host addresses
        String clientHost = connection.getAddress().getHostAddress();
        String remoteHost = remoteAddress.getInetAddress().getHostAddress();

        // Setup the RTP connection
        if (transportType == TRANSPORT_RTP_UDP) {
            // Create the RTP/RTCP senders
            udpSender = new MediaRelay();
            udpSender.setClientSocket(rtpSocketAudio);
            udpSender.setServerSocket(rtpSocketVideo);
            udpSenderRtcp = new MediaRelay();
            udpSenderRtcp.setClientSocket(rtcpSocketAudio);
            udpSenderRtcp.setServerSocket(rtcpSocketVideo);

            udpSender.setEndpoints(clientHost, clientPorts.getRtpPort(), remoteHost, serverPorts.getRtpPort());
            udpSenderRtcp.setEndpoints(clientHost, clientPorts.getRtcpPort(), remoteHost, serverPorts.getRtcpPort());
        } else {
            // Close the RTCP sockets

            if (rtcpSocketAudio != null) {
                rtcpSocketAudio.close();
            }

            if (rtcpSocketVideo != null) {
                rtcpSocketVideo.close();
            }

            this.rtcpSocketAudio = null;
            this.rtcpSocketVideo = null;
        }


        // Setup a RDT UDP packet sender
        if (transportType == RtspSession.TRANSPORT_RDT_UDP) {
            // Create the RDT sender
            udpSender = new MediaRelay();
            udpSender.setClientSocket(rtpSocketAudio);
            udpSender.setServerSocket(rtpSocketVideo);
            udpSender.setEndpoints(clientHost, clientPorts.getRtpPort(), remoteHost, serverPorts.getRtpPort());
        } else if (transportType != TRANSPORT_RTP_UDP) {
            // Close the RTCP sockets, unless the RTCP sender uses them

            if (rtcpSocketAudio != null) {
                rtcpSocketAudio.close();
            }
            if (rtcpSocketVideo != null) {
                rtcpSocketVideo.close();
            }

            this.rtcpSocketAudio = null;
            this.rtcpSocketVideo = null;
        }
    }

    /**
     * Allocate sockets
     */
    public void allocateSockets() {
        // Searches upward from 6970 for two consecutive free UDP ports, then separately from 6980
        // for a second pair.
        int currentPort = 6970;
        DatagramSocket audioVideoSocket1 = null;
        DatagramSocket rtcpSocketAudio = null;
        DatagramSocket audioVideoSocket2 = null;
        DatagramSocket rtcpSocketVideo = null;
        int nextPort = 0;   // Next port

        // Check for a valid socket pair
        while (nextPort != (currentPort + 1)) {
            try {
                // Create the sockets
                nextPort = currentPort + 1;
                audioVideoSocket1 = new DatagramSocket(currentPort);
                rtcpSocketAudio = new DatagramSocket(nextPort);
            } catch (IOException ex) {
                // Port already in use
                nextPort = ++currentPort;
            }
        }

        currentPort = 6980;
        nextPort = 0;   // Next port

        // Check for a valid socket pair
        while (nextPort != (currentPort + 1)) {
            try {
                // Create the sockets
                nextPort = currentPort + 1;
                audioVideoSocket2 = new DatagramSocket(currentPort);
                rtcpSocketVideo = new DatagramSocket(nextPort);
            } catch (IOException ex) {
                // Port already in use
                nextPort = ++currentPort;
            }
        }

        try {
            // A 10 ms receive timeout makes blocking receives on these sockets return with
            // SocketTimeoutException instead of waiting indefinitely. Failures to set it are
            // ignored.
            audioVideoSocket1.setSoTimeout(10);
        } catch (SocketException ex) {
        }

        try {
            rtcpSocketAudio.setSoTimeout(10);
        } catch (SocketException ex1) {
        }

        try {
            audioVideoSocket2.setSoTimeout(10);
        } catch (SocketException ex2) {
        }
        try {
            rtcpSocketVideo.setSoTimeout(10);
        } catch (SocketException ex3) {
        }

        // Save the UDP sockets
        rtpSocketAudio = audioVideoSocket1;
        rtpSocketVideo = audioVideoSocket2;
        this.rtcpSocketAudio = rtcpSocketAudio;
        this.rtcpSocketVideo = rtcpSocketVideo;
    }

    /**
     * Parse a pair of port numbers.
     *
     * @param ports the port range string (xxx-xxx).
     * @return the parsed ports.
     */
    public PortPair parsePortRange(String ports) {
        // Check there is a string to parse
        if (ports == null || ports.length() == 0) {
            return null;
        }

        // Split the port range
        int offset = ports.indexOf('-');
        int port1 = 0;
        int port2 = 0;

        // "5000-5001" gives (5000, 5001). "5000" with no dash gives (5000, 0). A leading or
        // trailing dash leaves one half empty for IntParser to handle.
        if (offset != -1) {
            port1 = IntParser.parseInt(ports.substring(0, offset), 0);
            port2 = IntParser.parseInt(ports.substring(offset + 1), 0);
        } else {
            port1 = IntParser.parseInt(ports, 0);
        }

        // Return the allocated port pair
        return new PortPair(port1, port2);
    }

    /**
     * Find the transport string parameter.
     *
     * @param transport the transport header text.
     * @return the transport parameter string.
     */
    public String findTransportParam(String transport) {
        // Check if there is any text
        if (transport == null) {
            return "";
        }

        // Build a string to search for
        int pos = transport.indexOf(';');

        if (pos == -1) {
            return "";
        }

        String findStr = transport.substring(0, pos).toLowerCase();

        // Find the matching string from the vector
        for (Enumeration e = transportParams.elements(); e.hasMoreElements(); ) {
            String param = (String) e.nextElement();

            if (param.toLowerCase().startsWith(findStr)) {
                // Return the transport parameters that match the transport type string
                return param;
            }
        }

        // Parameter not found
        return "";
    }

    /**
     * Get the client connection
     */
    public ProxyConnection getConnection() {
        return this.connection;
    }

    /**
     * Return the remote host address
     *
     * @return the remote host address.
     */
    public HostEntry getRemoteAddress() {
        return this.remoteAddress;
    }

    /**
     * Return the session id.
     *
     * @return the session id.
     */
    public String getSessionId() {
        return sessionId;
    }

    /**
     * Return the request sequence number.
     *
     * @return the sequence number.
     */
    public String getCseq() {
        return sequenceNo;
    }

    /**
     * Get the transport header
     */
    public String buildTransportHeader() {
        // Builds the lowercased Transport value for the client from the session state. For RTP
        // over UDP it needs both relays, so applyTransport must have run with that type first.
        // server_port comes from the relays' local ports. For RDT over TCP or an unknown type it
        // returns "".
        String transData = "";   // Transport data

        // Append the transport data
        if (transportType == TRANSPORT_RTP_TCP) {
            transData = "rtp/avp/tcp;interleaved=".concat(interleavedChannels);
        } else if (transportType == RtspSession.TRANSPORT_RTP_UDP) {
            transData = "rtp/avp/udp;client_port=";
            transData = transData.concat(String.valueOf(clientPorts.getRtpPort()));
            transData = transData.concat("-").concat(String.valueOf(clientPorts.getRtcpPort()));
            transData = transData.concat(";");
            transData = transData.concat("server_port=");
            transData = transData.concat(String.valueOf(udpSender.getLocalPort()));
            transData = transData.concat("-").concat(String.valueOf(udpSenderRtcp.getLocalPort()));
        } else if (transportType == RtspSession.TRANSPORT_RDT_UDP) {
            transData = "x-real-rdt/udp;client_port=";
            transData = transData.concat(String.valueOf(clientPorts.getRtpPort()));
            transData = transData.concat(";");
            transData = transData.concat("server_port=");
            transData = transData.concat(String.valueOf(udpSender.getLocalPort()));
        }
        // Return the transport data
        return transData;
    }

    /**
     * Check if the session id matches
     *
     * @param sess the session id to check
     * @return TRUE if the session id matches
     */
    public boolean matchesSessionId(String sess) {
        // sessionId starts as "", so an empty id matches until setSessionId stores one. null never
        // matches.
        return sessionId.equals(sess);
    }

    /**
     * Copy the rewritten transport header into the response object.
     *
     * @param response the response object.
     */
    public void writeTransportHeader(HttpResponse response) {
        // Get the transport  data string
        String transport = response.getHeader("Transport");

        // 0 is used when no relay exists, such as after a TCP transport or closeSenders.
        int rtpPort = udpSender != null ? udpSender.getLocalPort() : 0;
        int rtcpPort = udpSenderRtcp != null ? udpSenderRtcp.getLocalPort() : 0;

        // Puts the client's own ports back into client_port, undoing the request rewrite so the
        // client sees the ports it asked for.
        if (clientPorts != null && transport.toLowerCase().indexOf("client_port") != -1) {
            transport = rewriteClientPort(transport, clientPorts.getRtpPort(),
                    clientPorts.getRtcpPort());
        }
        if (transport.toLowerCase().indexOf("server_port") != -1) {
            // The server's ports are replaced with the relays' local ports, so the client sends to
            // the proxy.
            transport = rewriteServerPort(transport, rtpPort, rtcpPort);
        }

        // Update the header string
        response.setHeader("Transport", transport);
    }

    /**
     * Rewrite the client port numbers using the assigned ports
     *
     * @param str the string to rewrite.
     * @param rtpPort the rewritten RTP port.
     * @param rtcpPort the rewritten RTCP port.
     * @return the rewritten client_port string.
     */
    public String rewriteClientPort(String str, int rtpPort, int rtcpPort) {
        return rewritePort(str, "client_port", rtpPort, rtcpPort);
    }

    /**
     * Rewrite the port numbers to the specified port values.
     *
     * @param str the string to rewrite.
     * @param portName the port name string to search for.
     * @param rtpPort the rewritten RTP port.
     * @param rtcpPort the rewritten RTCP port.
     * @return the rewritten port string, or an empty string if the port name is not found.
     */
    public String rewritePort(String str, String portName, int rtpPort, int rtcpPort) {
        // Nothing to rewrite without a port name
        if (portName == null) {
            return str;
        }

        String port = "";
        String rewrite = "";
        // The whole string is lowercased, so the returned header is lowercase throughout, not just
        // the port part.
        str = str.toLowerCase();

        int portPos = str.indexOf(portName);

        // When the name is absent the result is "", not the input, which is why callers check for
        // the name first. The value ends at the first ';' after the name, else ',', else ' ', else
        // the end of the string.
        if (portPos != -1) {
            // Get the port string
            int endPos = str.indexOf(';', portPos);

            if (endPos == -1) {
                endPos = str.indexOf(',', portPos);
            }

            if (endPos == -1) {
                endPos = str.indexOf(' ', portPos);
            }

            if (endPos == -1) {
                endPos = str.length();
            }

            // Check the port string for a port range
            int i = str.substring(portPos, endPos).indexOf('-');
            // The segment includes the name, which has no '-', so only a range in the value
            // counts. Example: "client_port=5000-5001" with 6980 and 6981 becomes
            // "client_port=6980-6981", while "client_port=5000" becomes "client_port=6980".
            boolean hasRtcpPort = i != -1;

            // Build the port value
            port = port.concat(String.valueOf('='));
            port = port.concat(String.valueOf(rtpPort));

            // Add the RTCP port, if available
            if (hasRtcpPort) {
                port = port.concat("-".concat(String.valueOf(rtcpPort)));
            }

            // Build the rewritten string
            rewrite = str.substring(0, portPos).concat(portName).concat(port);

            // Whatever followed the value, such as ";mode=play", is appended unchanged.
            if (endPos < str.length()) {
                // Add the remainder of the parameter string
                rewrite = rewrite.concat(str.substring(endPos));
            }
        }
        return rewrite;
    }

    /**
     * Rewrite the server port numbers using the assigned ports
     *
     * @param str the string to rewrite.
     * @param rtpPort the rewritten RTP port.
     * @param rtcpPort the rewritten RTCP port.
     * @return the rewritten server_port string.
     */

    public String rewriteServerPort(String str, int rtpPort, int rtcpPort) {
        return rewritePort(str, "server_port", rtpPort, rtcpPort);
    }

    /**
     * Set the client connection
     */
    public synchronized void setConnection(ProxyConnection connection) {
        this.connection = connection;
    }

    /**
     * Set the remote client details.
     *
     * @param add the remote address.
     */
    public void setRemoteAddress(HostEntry add) {
        // A null entry is ignored and the current address is kept.
        if (add != null) {
            this.setRemoteHost(add.getHost(), add.getPort());
        }
    }

    /**
     * Update the remote client details
     *
     * @param hostName the host to send media packets to.
     * @param port the port to send media packets to.
     */
    public synchronized void setRemoteHost(String hostName, int port) {
        // Save the remote details
        if (hostName != null && hostName.length() != 0) {
            // A null or empty host leaves the previous address in place. The port is only stored
            // together with a host.
            this.remoteAddress = new HostEntry(hostName, port);
        }
    }

    /**
     * Set the session id
     */
    public void setSessionId(String sess) {
        // null is ignored, so the previous id is kept.
        if (sess != null) {
            this.sessionId = sess;
        }
    }

    /**
     * Set the sequence number.
     *
     * @param seqNo the sequence number.
     */
    public void setCseq(String seqNo) {
        // Empty or missing CSeq values are ignored, so the last non-empty number is kept.
        if (seqNo != null && seqNo.length() > 0) {
            this.sequenceNo = seqNo;
        }
    }

    /**
     * Set the session transport protocol
     *
     * @param transport the transport header.
     */
    public void parseTransport(String transport) {
        // Check for a transport string
        if (transport == null || transport.equals("")) {
            return;
        }

        // Check the transport type
        transport = transport.toLowerCase();
        // The type is reset on each call. An unrecognised prefix leaves TRANSPORT_NONE, and
        // applyTransport still runs and closes the RTCP sockets.
        this.transportType = TRANSPORT_NONE;

        if (transport.startsWith("rtp/avp")) {
            // Check the underlying transport protocol
            if (transport.indexOf("tcp") != -1) {
                transportType = RtspSession.TRANSPORT_RTP_TCP;
            } else {
                transportType = RtspSession.TRANSPORT_RTP_UDP;
            }

            // Parse the interleaved channels

            String params = findParam(transport, "Interleaved");
            this.interleavedChannels = params;
        } else if (transport.startsWith("x-real-rdt")) {
            // Check the underlying transport protocol
            if (transport.indexOf("tcp") != -1) {
                transportType = RtspSession.TRANSPORT_RDT_TCP;
            } else {
                transportType = RtspSession.TRANSPORT_RDT_UDP;
            }
        }

        // Builds the relays and port pairs for the type chosen above. It needs handleRequest to
        // have run, since that sets remoteAddress and the stored options.
        applyTransport(transport);
    }

    /**
     * Start the RTP/RTCP/RDT senders.
     */
    public void startSenders() {
        // Start the senders
        if (udpSender != null) {
            // Starts only the relays applyTransport created; with none this does nothing.
            udpSender.start();
        }
        if (udpSenderRtcp != null) {
            udpSenderRtcp.start();
        }
    }

    /**
     * Release resources used by the session
     */
    public void release() {
        // Relays are closed before the sockets they use.
        closeSenders();
        closeSockets();
    }

    /**
     * Close the UDP sockets
     */
    private void closeSockets() {
        if (rtpSocketAudio != null) {
            rtpSocketAudio.close();
        }
        if (rtpSocketVideo != null) {
            rtpSocketVideo.close();
        }
        if (rtcpSocketAudio != null) {
            rtcpSocketAudio.close();
        }
        if (rtcpSocketVideo != null) {
            rtcpSocketVideo.close();
        }
        // The fields are nulled so later calls to release or applyTransport skip them.
        rtpSocketAudio = null;
        rtpSocketVideo = null;
        rtcpSocketAudio = null;
        rtcpSocketVideo = null;
    }
}
