/*
 * Sends one-word commands to the vm command service as a hand-written HTTP/1.1 GET over TLS, using
 * the host, key, hash and port fixed at construction. reboot and status each open a fresh
 * connection through sendCommand, which writes the request and prints the response headers and
 * body to standard output. Every exception is caught and printed to standard error, so callers get
 * neither a result nor an exception.
 */
package tordato;

import app.logging.LogConfig;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.log4j.Logger;

public class VmCommandClient{    
    private static Logger LOG = LogConfig.getLogger(VmCommandClient.class);

    private int port = 5656;
    private String host = "";
    private String key = "";
    private String hash = "";
    public VmCommandClient(String host, String key, String hash, int port){
        this.host = host;
        this.key = key;
        this.hash = hash;
        this.port = port;
    }

    public void reboot(){
        sendCommand("reboot");
    }
    
    public void status(){
        sendCommand("status");
    }
    
    private void sendCommand(String action) {
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            // Null key and trust managers select the JVM defaults, so the server certificate must
            // chain to the default trust store.
            sc.init(null, null, new SecureRandom());

            SSLSocketFactory factory = sc.getSocketFactory();
            SSLSocket socket = (SSLSocket) factory.createSocket(host, port);
            SSLParameters params = socket.getSSLParameters();
            // With HTTPS endpoint identification set, the handshake also checks that the
            // certificate matches host.
            params.setEndpointIdentificationAlgorithm("HTTPS");
            socket.setSSLParameters(params);

            Writer out = new OutputStreamWriter(socket.getOutputStream());
            // 当前是GET请求
            out.write("GET http://"+host+"/api/client/command.php?key="+key+"&hash="+hash+"&action="+action+" HTTP/1.1\r\n");
            out.write("Host: "+host+"\r\n");
            out.write("Connection: close\r\n");
            out.write("\r\n");
            out.flush();
            LOG.info("Send command to vm, the action is " +action +".");

            // LineReader accepts CR, LF or CRLF line endings, so the blank line ending the headers
            // reads as an empty string. If the stream ends first, readLine returns null, and the
            // resulting exception is caught and printed below.
            BufferedReader response = new LineReader(new InputStreamReader(socket.getInputStream()));

            String line;

            // Read and print the HTTP header.

            while (!(line = response.readLine()).equals("")) {
                System.out.println(line);
            }
            System.out.println();


            // The first body line is parsed as a hexadecimal size, as in chunked encoding; for
            // example "1a" gives 26. A line that is not hex sets the limit to Integer.MAX_VALUE,
            // so the loop below reads to the end of the stream.
            String contentLengthHex = response.readLine();
            int contentLength;
            try {
                contentLength = Integer.parseInt(contentLengthHex.trim(), 16);
            }
            catch (NumberFormatException nfe) {
                // Not a number.
                contentLength = Integer.MAX_VALUE;
            }

            // Read and print up to contentLength characters.

            int ch;
            int bytesRead = 0;
            while ((ch = response.read()) != -1 && bytesRead++ < contentLength) {
                System.out.write(ch);
            }
            System.out.println();

            out.close();
            response.close();
            socket.close();
        }
        catch (Exception e) {
            System.err.println(e);
        }
    }
}
