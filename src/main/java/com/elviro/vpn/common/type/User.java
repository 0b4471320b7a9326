/*
 * Holds one VPN account's profile as a serializable bean that is read and written through plain
 * getters and setters. Declared defaults give group id 0, IP type 4 and empty contact strings,
 * while uid stays null until a constructor or setter assigns it.
 */
package com.elviro.vpn.common.type;

import java.io.Serializable;

/**
 * VPN user profile
 */

public class User implements Serializable {
	private String username;
	private Integer groupid = new Integer(0);
	private String password;
	private String ip;
	private Integer iptype = new Integer(4);
	private String email = "";
	private String fullname = "";
	private String address = "";
	private String detail = "";
	
	/**
	 * Has no default, so a User built by the no-argument or four-argument constructor reports uid
	 * null, and toString then prints "id=null".
	 */
	private Integer uid;

	@Override
	public String toString() {
		// Prints only uid and username, leaving password, IP and contact fields out of the text.
		return "id=" + uid + ",username=" + username;
	}

	public User() {
		super();
	}

	/**
	 * Leaves uid null and keeps the declared defaults for the other fields, but the passed iptype
	 * replaces 4, so a null argument stores null.
	 */
	public User(String username, String password, String ip, Integer iptype) {
		this.username = username;
		this.password = password;
		this.ip = ip;
		this.iptype = iptype;
	}

	/**
	 * Assigns every field from its arguments, so a null argument replaces the declared default
	 * instead of keeping it.
	 */
	public User(String username, Integer uid, Integer groupid, String password,
			String ip, Integer iptype, String email, String fullname,
			String address, String detail) {
		super();
		this.username = username;
		this.uid = uid;
		this.groupid = groupid;
		this.password = password;
		this.ip = ip;
		this.iptype = iptype;
		this.email = email;
		this.fullname = fullname;
		this.address = address;
		this.detail = detail;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public Integer getUid() {
		return uid;
	}
	public void setUid(Integer uid) {
		this.uid = uid;
	}
	public Integer getGroupid() {
		return groupid;
	}
	public void setGroupid(Integer groupid) {
		this.groupid = groupid;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public Integer getIptype() {
		return iptype;
	}

	public void setIptype(Integer iptype) {
		this.iptype = iptype;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getFullname() {
		return fullname;
	}

	public void setFullname(String fullname) {
		this.fullname = fullname;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}
	
}
