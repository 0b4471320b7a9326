package dns.server;

import app.logging.LogConfig;

import dns.Zone;

import records.Record;
import records.SoaRecord;

import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Builds DNS response messages: looks up the queried name in its zone and
 * appends the matching answer resource records to the message header.
 */
public class DnsResponder extends DnsMessage {

    /**
     * When true, an answer record that would push the message past MAX_MESSAGE_LENGTH is dropped
     * together with all records after it, and the truncated flag is set.
     */
    private boolean splitOnOverflow;

    /**
     * Maximum length of a UDP DNS message.
     */
    private static final int MAX_MESSAGE_LENGTH = 512;

    /**
     * Minimum TTL of the zone, taken from its SOA record.
     */
    private int soaMinimum;

    /**
     * Construct a DnsResponder from the specified message.
     *
     * @param message message to initialize this DnsResponder with.
     */
    public DnsResponder(DnsMessage message) {
        super(message);

        // Marks the copied message as an authoritative response that offers no recursion. The
        // two-argument constructor runs this first and then changes only the split flag.
        this.setResponse(true);
        this.setAuthoritative(true);
        this.setRecursionAvailable(false);

        // Split flag
        this.splitOnOverflow = true;
    }

    /**
     * Construct a DnsResponder from the specified message.
     *
     * @param message message to initialize this DnsResponder from.
     * @param doSplit If true, response messages cannot be longer than 512
     * bytes.
     */
    public DnsResponder(DnsMessage message, boolean doSplit) {
        this(message);

        this.splitOnOverflow = doSplit;
    }

    public byte[] lookup(DnsMessage message, ZoneManager zoneManger, StringBuffer domain) {
        String names[] = message.getNames();
        int types[] = message.getTypes();

        // Only the first question is answered.
        int i = 0;
        // An empty question list yields null.
        if (i < names.length) {
            return lookupZone(names[i], types[i], zoneManger, domain);
        }

        return null;
    }

    /**
     * Look up a domain in a zone.
     *
     * @param domain Domain name to look up.
     * @param type Record type requested.
     * @param found Flag indicating whether requested record was found.
     * @return Array containing the requested record(s).
     */
    private byte[] lookupZone(String domain, int type, ZoneManager zoneManger, StringBuffer found) {
        Zone notify = zoneManger.findZone(domain);
        // The name lies in no known zone.
        if (notify == null) {
            found.append(false);
            return failedResponse("Zone", domain);
        } else if (logger.isDebugEnabled()) {
            logger.debug(notify.toString());
        }

        // The zone's SOA minimum is the lower bound for answer TTLs.
        SoaRecord soaRecord = (SoaRecord) notify.getRecords(6, notify.getOrigin()).elementAt(0);
        // Type 6 is SOA. The first record of that type at the zone origin supplies the minimum TTL
        // used by computeTtl.
        soaMinimum = soaRecord.getMinimum();

        // Attempt to look up the record.
        Vector v = notify.getRecords(type, domain);
        // A null vector means the zone has no record of this type for the name. In both failure
        // paths, "false" is appended to found.
        if (v == null) {
            found.append(false);
            return failedResponse("Host", domain);
        } else if (logger.isDebugEnabled()) {
            logger.debug("v = " + v);
        }
        found.append(true);

        return concatRecords(v, domain, type);
    }

    // Common response generation for no match.
    private byte[] failedResponse(String msg, String domain) {
        if (logger.isDebugEnabled()) {
            logger.debug(msg + " lookup of " + domain + " failed");
        }
        // In mode 2 no reply is built. Otherwise rcode 3 (name error in DNS) is set and the bare
        // header is returned.
        if (NetUtil.getMode() == 2) {
            return null;
        }
        this.setRcode(3);
        return response;
    }

    /**
     * SOA answers get TTL 0. Other answers never go below the zone minimum, so soaMinimum 3600 and
     * record TTL 300 give 3600.
     */
    private int computeTtl(Record record) {
        if (record.getType() == 6) {
            return 0;
        } else {
            // maximum(SOA.MIN, RR.MIN)
            int ttl = Math.max(soaMinimum, record.getTtl());
            return ttl;
        }
    }

    private byte[] concatRecords(Vector v, String domain, int type) {
        // Set to the full count before the header is copied, so the copy carries it.
        // truncateResponse lowers it if records are dropped.
        this.setAnswerCount(v.size());

        // Answers are appended to a copy, so this.response keeps only the header.
        byte[] response = new byte[this.response.length];
        System.arraycopy(this.response, 0, response, 0, this.response.length);

        for (int i = 0; i < v.size(); i++) {
            byte data[] = buildResponse(domain, type, (Record) v.elementAt(i));
            // Checked before appending. At 500 bytes so far, a 20-byte record makes 520 > 512, so
            // records i and later are left out.
            if (splitOnOverflow && (response.length + data.length > MAX_MESSAGE_LENGTH)) {
                return truncateResponse(i, response);
            }
            response = DnsUtil.concat(response, data);
        }

        return response;
    }

    private byte[] buildResponse(String domain, int type, Record record) {
        DnsResourceRecord answer = new DnsResourceRecord(domain, type, this.computeTtl(record), record.toBytes());

        if (logger.isDebugEnabled()) {
            logger.debug(answer.toString());
        }

        return answer.toWire();
    }

    /**
     * Sets TC and the count of records kept, then copies the header again over the start of the
     * message, so the flags set here replace the ones copied earlier.
     */
    private byte[] truncateResponse(int i, byte[] response) {
        this.setTruncated(true);
        this.setAnswerCount(i);
        System.arraycopy(this.response, 0, response, 0, this.response.length);
        return response;
    }

    private static Logger logger = LogConfig.getLogger(DnsResponder.class);
}
