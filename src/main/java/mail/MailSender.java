package mail;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * mail sender, 
 * send mail to one or more recipients.
 * 
 * the mail sender has below properties:
 * 1. support mail server need authentication.
 *    you must enable pass username and password of mail server ,
 *    and set the use_auth to be true.
 * 2. support mail server use SSL protocol.
 *    you must set the use_ssl to be true.
 *    
 */
public class MailSender {
    
    /**
     * Built eagerly when the class loads; the constructor is private, so only this class can
     * create more instances.
     */
    private static MailSender INSTANCE = new MailSender();
    
    
    public static MailSender getInstance() {
        return INSTANCE;
    }
    
    private MailSender() {
    }
    
    public static void main(String [] args) throws Exception {
        
        String[] to = new String[] {"support@vendor.example"};
        // Test send with SSL off, authentication on and debug output on.
        new MailSender().sendMail(to, 
                "A test from smtp", 
                "Test Message Contents", 
                "sender@mailhost.example",
                "sender@mailhost.example",
                "PASSWORD",
                "smtp.mail.yahoo.com.cn",
                "25",
                false,
                true,
                true
        );
    
        System.out.println("Sucessfully Sent mail to All Users");
    }
    
    /**
     * Send an HTML mail through the given SMTP server.
     */
    public void sendMail(String[] recipientEmails, 
            String subject, 
            String messageBody, 
            String fromEmail, 
            final String username, 
            final String password, 
            String smtpHost, 
            String smtpPort,
            boolean use_ssl,
            boolean use_auth,
            boolean show_debugger) throws MessagingException {

        // Build the SMTP properties
        Properties properties = new Properties();

        properties.put("mail.smtp.host", smtpHost);
        properties.put("mail.smtp.auth", use_auth? "true":"false");
        properties.put("mail.debug", show_debugger);
        properties.put("mail.smtp.port", smtpPort);   
        // The socket factory is pointed at the same port as SMTP itself.
        properties.put("mail.smtp.socketFactory.port", smtpPort);
        
        // The SSL socket factory is installed only when use_ssl is true.
        if (use_ssl)
            properties.put("mail.smtp.socketFactory.class",  
                          "javax.net.ssl.SSLSocketFactory");
        // With fallback off, a socket factory failure is not retried over a plain socket.
        properties.put("mail.smtp.socketFactory.fallback", "false"); 
        
        Session session = null;
        // Credentials are supplied through the authenticator only when use_auth is true; otherwise
        // the session carries none.
        if (use_auth) {
            // Get session
            session =Session.getInstance(properties,
                    new Authenticator() {
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(username, password);
                }
            });
        } else {
            session =Session.getInstance(properties);
        }
        
        // Debug output is also switched on the session directly, using the same flag.
        session.setDebug(show_debugger);

        // Define message
        Message message = new MimeMessage(session);
        // An address that cannot be parsed throws AddressException, a MessagingException, before
        // anything is sent.
        message.setFrom(new InternetAddress(fromEmail));

        // A null recipient array fails here with NullPointerException; every entry becomes a TO
        // address.
        InternetAddress[] toAddress = new InternetAddress[recipientEmails.length];

        // To get the array of addresses
        for (int i = 0; i < recipientEmails.length; i++) {
            toAddress[i] = new InternetAddress(recipientEmails[i]);
        }

        message.setRecipients(Message.RecipientType.TO, toAddress);

        message.setSubject(subject);
        // The body is sent as HTML in UTF-8, so plain text must be escaped by the caller.
        message.setContent(messageBody, "text/html;charset=utf-8");

        // Connects, sends and closes in one call using the message's session.
        Transport.send(message);
    }
    
}
