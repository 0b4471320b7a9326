/*
 * Cluster message tagged "chat" carrying sender, receiver and topic strings plus an opaque byte
 * payload. writeTo and readFrom handle the same fields in the same order after the superclass
 * fields, since readFrom restores them by position only.
 */
package app.cluster;

import java.io.DataInput;
import java.io.DataOutput;

import app.message.ClusterInfoMessage;

public class ChatMessage extends ClusterInfoMessage
{
	/**
	 * The string fields default to "" so writeUTF always gets a string; callers should not set
	 * them to null.
	 */
	String sender="";
	String receiver="";
	
	String topic="";
	byte[] payload=null;
	
	public ChatMessage()
	{
		this.messageType="chat";
	}
	
	public ChatMessage(String sender,String receiver,String topic,byte[] payload)
	{
		this();
		this.sender=sender;
		this.receiver=receiver;
		this.topic=topic;
		this.payload=payload;
	}
	
	public byte[] getPayload()
	{
		return payload;
	}

	public void setPayload(byte[] payload)
	{
		this.payload = payload;
	}

	public String getSender()
	{
		return sender;
	}

	public void setSender(String sender)
	{
		this.sender = sender;
	}

	public String getReceiver()
	{
		return receiver;
	}

	public void setReceiver(String receiver)
	{
		this.receiver = receiver;
	}

	public String getTopic()
	{
		return topic;
	}

	public void setTopic(String topic)
	{
		this.topic = topic;
	}

	@Override
	public void writeTo(DataOutput arg0) throws Exception
	{
		super.writeTo(arg0);
		arg0.writeUTF(sender);
		arg0.writeUTF(receiver);
		arg0.writeUTF(topic);
		// The payload goes last, after the three strings, and readFrom reads it back in that
		// position.
		org.jgroups.util.Util.writeByteBuffer(payload, arg0);
	}
	
	@Override
	public void readFrom(DataInput arg0) throws Exception
	{
		super.readFrom(arg0);
		sender=arg0.readUTF();
		receiver=arg0.readUTF();
		topic=arg0.readUTF();
		payload=org.jgroups.util.Util.readByteBuffer(arg0);
	}
}
