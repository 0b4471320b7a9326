package app.ike;


import app.clock.TimeTicker;

import app.logging.LogConfig;

import app.l2tp.L2tpClientSession;

import com.elviro.common.ByteUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class SecurityAssociation implements Cloneable {
    
    private static Logger    LOG = LogConfig.getLogger( SecurityAssociation.class);
    /**
     * 1000*40 = 40,000 ms since the last touch() before isExpired() reports true.
     */
    private static long LIFETIME_MS=1000*40;  //40 seconds

    private byte[] initiatorSpi;
    private byte[] responderSpi;

    private byte[] saInitBytes;
    private byte[] idInitiatorBytes;
    private byte[] idResponderBytes;

    private byte[] keyMaterial;
    private byte[] encKey;
    private byte[] authKey;
    private InetAddress clientAddress;
    private short clientPort;
    private InetAddress serverAddress;
    /**
     * Defaults to UDP 500, the standard IKE port.
     */
    private short udpPort=500;
    private int lastMessageId;

    private IkeKeys config;

    private SecurityAssociation next;
    
    
    
    private int sessionId;
    
    private L2tpClientSession handle=null;
    
    private long lastUsedMillis=0;

    /**
     * super.clone() copies this field before it is set, so a copy starts with the original's
     * earlier value.
     */
    private boolean cloned=false;  //set on the original once a copy has been cloned from it

    private static List<SecurityAssociation> sessions = new ArrayList<SecurityAssociation>();

    /**
     * Linear scan that returns the first entry matching both session id and initiator SPI, the
     * same pair equals() compares. A hit is touched, which restarts its expiry window. Returns
     * null when nothing matches.
     */
    public static synchronized SecurityAssociation findBySessionId( byte[] initiatorSpi, int sessionId)
    {
	for(Iterator it=sessions.iterator();it.hasNext();)
	{
	    SecurityAssociation session=(SecurityAssociation)it.next();
	    if ( session.getSessionId( )==sessionId && ByteUtils.arrayEquals( session.getInitiatorSpi( ), initiatorSpi))
	    {
		session.touch();
		return session;
	    }
	}
	return null;
    }
    
    /**
     * First entry whose initiator SPI matches wins. A hit is touched. Returns null when nothing
     * matches.
     */
    public static synchronized SecurityAssociation findByInitiatorSpi(byte[] spi)
    {
	for(Iterator it=sessions.iterator();it.hasNext();)
	{
	    SecurityAssociation session=(SecurityAssociation)it.next();
	    if (ByteUtils.arrayEquals( session.getInitiatorSpi( ), spi)){
		session.touch();
		return session;
	    }
	}
	return null;
    }

    /**
     * Matches on the 4-byte message IV. A hit is touched. Returns null when nothing matches.
     */
    public static synchronized SecurityAssociation findByIv(byte[] iv)
    {
	for(Iterator it=sessions.iterator();it.hasNext();)
	{
	    SecurityAssociation session=(SecurityAssociation)it.next();
	    if (ByteUtils.arrayEquals( session.getMessageIv( ), iv)){
		session.touch();
		return session;
	    }
	}

	return null;
    }

    
    /**
     * Matches on the 4-byte salt. A hit is touched. Returns null when nothing matches.
     */
    public static synchronized SecurityAssociation findBySalt(byte[] salt)
    {
	for(Iterator it=sessions.iterator();it.hasNext();)
	{
	    SecurityAssociation session=(SecurityAssociation)it.next();
	    if (ByteUtils.arrayEquals( session.getSalt( ), salt)){
		session.touch();
		return session;
	    }
	}

	return null;
    }

    @Override
    public Object clone() {

	SecurityAssociation copy=null;

	try {

	    // Object.clone is shallow, so the SPI, IV, salt and key arrays and the L2TP handle stay
	    // shared with the original.
	    copy=(SecurityAssociation) super.clone();
	    // The copy gets its own config, re-bound to the copy, so the two SAs' key state does not
	    // point at each other.
	    copy.setConfig((IkeKeys)this.config.clone());
	    copy.getConfig().setIkeSession(copy);
	    // Chains the copy to its original, so removeSession(copy) also removes the original.
	    copy.setNext(this);

	    this.cloned=true;   
	    
	}catch(CloneNotSupportedException e){

	    LOG.error(e,e);
	}

	// Null if cloning fails; the error is only logged.
	return copy;
    }

    public static synchronized void clearSessions(){
	sessions.clear();
    }

    public static synchronized void addSession(SecurityAssociation sa){
	((List) sessions).add(sa);
    }

    /**
     * Removes sa and every SA reachable through next, unlinking each as it goes. It then sweeps
     * out all expired entries. List.remove matches by equals(), so it removes the first entry with
     * the same session id and SPI, not necessarily the same instance.
     */
    public static synchronized void removeSession(SecurityAssociation sa){
	SecurityAssociation tmpSA=sa;
	//Remove chained SAs as well from sessions 
	for(SecurityAssociation tmpSA2=sa;tmpSA!=null;){
	    if (sessions.remove(tmpSA)) {

		LOG.info("Clear SA for client: 0x"+ByteUtils.toHex(sa.getInitiatorSpi(),"")+ " ip:"+sa.getClientAddress());
		if (LOG.isDebugEnabled())  LOG.debug("current session list size: "+sessions.size()) ;

		//Only an SA that has not been cloned disconnects its L2TP handle
	    	if (!tmpSA.isCloned() &&tmpSA.getHandle()!=null && !tmpSA.getHandle().isExpired()){
		    L2tpClientSession.disconnect(tmpSA.getHandle());
		}
	    }

	    tmpSA2=tmpSA;
	    tmpSA=tmpSA.getNext();
	    // Cutting the link stops a later removal from walking this chain again.
	    tmpSA2.setNext(null);
	}

	//Remove expired SAs
	List<SecurityAssociation> tmpList=new ArrayList<SecurityAssociation>();
	for(Iterator it=sessions.iterator();it.hasNext();)
	{
	    SecurityAssociation tmpSA2=(SecurityAssociation)it.next();
	    if (tmpSA2.isExpired()){
		tmpList.add(tmpSA2);
	    }
	}

	for(Iterator it=tmpList.iterator();it.hasNext();)
	{
	    SecurityAssociation tmpSA2=(SecurityAssociation)it.next();
	    sessions.remove(tmpSA2);
	    if (!tmpSA2.isCloned() && tmpSA2.getHandle()!=null && !tmpSA2.getHandle().isExpired()){
		L2tpClientSession.disconnect(tmpSA2.getHandle());
	    }
	}
    }

    public SecurityAssociation(){
	// SPIs are fixed at 8 bytes, and the IV and salt at 4 bytes.
	initiatorSpi = new byte[8];
	responderSpi = new byte[8];	
	messageIv = new byte[4];
	salt = new byte[4];
	sequence = 1;
	initiated = false;

	// Touch at creation so a new SA is not treated as already expired.
	touch();
    }

    public void touch(){
	lastUsedMillis=TimeTicker.getCachedTime();
    }

    public boolean isExpired(){
	// Strictly greater than: at exactly 40,000 ms elapsed the SA is still live.
	if ((TimeTicker.getCachedTime()-lastUsedMillis)>LIFETIME_MS){
	    return true;
	}

	return false;
    }

    @Override
    public boolean equals(Object sa){

	SecurityAssociation tmpSA = (SecurityAssociation) sa;

	if ((this.getSessionId()==tmpSA.getSessionId()) && ByteUtils.arrayEquals(this.getInitiatorSpi(),tmpSA.getInitiatorSpi()))
	{
	    return true;
	}

	return false;
    }

    /**
     * @return Returns the initiatorSpi.
     */
    public byte[] getInitiatorSpi() {
	return initiatorSpi;
    }
    /**
     * @param initiatorSpi The initiatorSpi to set.
     */
    public void setInitiatorSpi(byte[] initiatorSpi) {
	// Copies exactly 8 bytes into the existing array. A shorter source throws, and clones sharing
	// the array see the new value.
	System.arraycopy(initiatorSpi,0,this.initiatorSpi,0,8);
    }
    /**
     * @return Returns the responderSpi.
     */
    public byte[] getResponderSpi() {
	return responderSpi;
    }
    /**
     * @param responderSpi The responderSpi to set.
     */
    public void setResponderSpi(byte[] responderSpi) {
	// Same 8-byte in-place copy as the initiator SPI.
	System.arraycopy(responderSpi,0,this.responderSpi,0,8);
    }
    /**
     * @return Returns the keyMaterial.
     */
    public byte[] getKeyMaterial() {
	return keyMaterial;
    }
    /**
     * @param keyMaterial The keyMaterial to set.
     */
    public void setKeyMaterial(byte[] keyMaterial) {
	this.keyMaterial = keyMaterial;
    }
    /**
     * @return Returns the encKey.
     */
    public byte[] getEncKey() {
	return encKey;
    }
    /**
     * @param encKey The encKey to set.
     */
    public void setEncKey(byte[] encKey) {
	this.encKey = encKey;
    }
    /**
     * @return Returns the authKey.
     */
    public byte[] getAuthKey() {
	return authKey;
    }
    /**
     * @param authKey The authKey to set.
     */
    public void setAuthKey(byte[] authKey) {
	this.authKey = authKey;
    }
    /**
     * @return Returns the clientAddress.
     */
    public InetAddress getClientAddress() {
	return clientAddress;
    }
    /**
     * @param clientAddress The clientAddress to set.
     */
    public void setClientAddress(InetAddress clientAddress) {
	this.clientAddress = clientAddress;
    }
    /**
     * @return Returns the clientPort.
     */
    public short getClientPort() {
	return clientPort;
    }
    /**
     * @param clientPort The clientPort to set.
     */
    public void setClientPort(short clientPort) {
	this.clientPort = clientPort;
    }
    /**
     * @return Returns the serverAddress.
     */
    public InetAddress getServerAddress() {
	if (serverAddress==null){
	    try{
		// Falls back to the wildcard address. It stays null if the lookup fails.
		serverAddress=InetAddress.getByName("0.0.0.0");
	    }catch(UnknownHostException uhe){
		LOG.error(uhe,uhe);
	    }
	}
	return serverAddress;
    }
    /**
     * @param serverAddress The serverAddress to set.
     */
    public void setServerAddress(InetAddress serverAddress) {
	this.serverAddress = serverAddress;
    }
    /**
     * @return Returns the udpPort.
     */
    public short getUdpPort() {
	return udpPort;
    }
    /**
     * @param udpPort The udpPort to set.
     */
    public void setUdpPort(short udpPort) {
	this.udpPort = udpPort;
    }
    /**
     * @return Returns the config.
     */
    public IkeKeys getConfig() {
	return config;
    }
    /**
     * @param config The config to set.
     */
    public void setConfig(IkeKeys config) {
	this.config = config;
    }
    /**
     * @return Returns the saInitBytes.
     */
    public byte[] getSaInitBytes() {
	return saInitBytes;
    }
    /**
     * @param saInitBytes The saInitBytes to set.
     */
    public void setSaInitBytes(byte[] saInitBytes) {
	this.saInitBytes = saInitBytes;

	if (LOG.isDebugEnabled()) LOG.debug("SAi_b: " + ByteUtils.toHex( this.saInitBytes));
    }
    /**
     * @return Returns the idInitiatorBytes.
     */
    public byte[] getIdInitiatorBytes() {
	return idInitiatorBytes;
    }
    /**
     * @param idInitiatorBytes The idInitiatorBytes to set.
     */
    public void setIdInitiatorBytes(byte[] idInitiatorBytes) {
	this.idInitiatorBytes = idInitiatorBytes;

	if (LOG.isDebugEnabled()) LOG.debug("IDii_b: " + ByteUtils.toHex( this.idInitiatorBytes));
    }
    /**
     * @return Returns the idResponderBytes.
     */
    public byte[] getIdResponderBytes() {
	return idResponderBytes;
    }
    /**
     * @param idResponderBytes The idResponderBytes to set.
     */
    public void setIdResponderBytes(byte[] idResponderBytes) {
	this.idResponderBytes = idResponderBytes;

	if (LOG.isDebugEnabled()) LOG.debug("IDir_b: " + ByteUtils.toHex( this.idResponderBytes));
    }
    
    
    private byte[] messageIv;  //initialization vector
    
    private byte[] salt;
    
    private int sequence;
    
    private boolean initiated;
    /** @return Returns the messageIv */
    public byte[] getMessageIv() {
        return messageIv;
    }
    /** @param messageIv The messageIv to set.*/
    public void setMessageIv(byte[] messageIv) {
        // Stores the reference, unlike the SPI setters, which copy.
        this.messageIv = messageIv;
    }
    /**
     * @return Returns the salt.
     */
    public byte[] getSalt() {
        return salt;
    }
    /**
     * @param salt The salt to set.
     */
    public void setSalt(byte[] salt) {
        this.salt = salt;
    }
    /**
     * @return Returns the sequence.
     */
    public int getSequence() {
        return sequence;
    }
    
    /**
     * @return Returns the next sequence.
     * NOTE: sequence will be incremented by 1
     */
    public int nextSequence() {
	// Returns the current value, then increments it; the first call returns 1.
	return sequence++;
    }
    
    /**
     * @param sequence The sequence to set.
     */
    public void setSequence(int sequence) {
        this.sequence = sequence;
    }
    /**
     * @return Returns the initiated.
     */
    public boolean isInitiated() {
        return initiated;
    }

    /**
     * True on the responding side, which did not start the exchange.
     */
    public boolean isServerSession() {
        return !initiated;
    }
    /**
     * @param initiated The initiated to set.
     */
    public void setInitiated(boolean initiated) {
        this.initiated = initiated;
    }

    public int getLastMessageId() {
        return lastMessageId;
    }
    
    public void setLastMessageId(int nextId) {
        this.lastMessageId = nextId;
    }

    public SecurityAssociation getNext() {
        return next;
    }
    public void setNext(SecurityAssociation next) {
        this.next = next;
    }
    
    public int getSessionId() {
        return sessionId;
    }
    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }
    
    public L2tpClientSession getHandle() {
        return handle;
    }
    public void setHandle(L2tpClientSession handle) {
        this.handle = handle;
    }
    
    public boolean isCloned(){
	return this.cloned;
    }
    public void setCloned(boolean cloned){ 
	this.cloned=cloned;
    }

}
