/*
 * Registers every icon the VPN client GUI uses by string key, on top of the base set from
 * IconCache.loadDefaultIcons. Each entry loads an image from the classpath through
 * ButtonIcons.class.getResource and stores it with putIcon. Other GUI classes then fetch icons by
 * the same keys, as ConfigTabsPanel does with ButtonIcons.getIcon("configure"). The only branch is
 * the logo pair, which depends on ClientSettings being in client mode, so this method must run
 * after ClientSettings can answer isClientMode. It should also run before any panel asks for an
 * icon.
 */
package com.elviro.vpn.gui;

import com.elviro.common.ui.IconCache;
import com.elviro.vpn.common.ClientSettings;

import javax.swing.ImageIcon;

/**
 * Loads the application icons into the shared icon cache.
 */
public class ButtonIcons extends IconCache {

	/**
	 * load default icons.
	 */
	public static void loadDefaultIcons() {
		// The base icon set is loaded first, and the application's own entries are added after it
		// in the same cache.
		IconCache.loadDefaultIcons();

		//load vpn-x client application icons
		putIcon("welcome",	new ImageIcon(ButtonIcons.class.getResource("/images/button/kadu.png")));
		putIcon("about",	new ImageIcon(ButtonIcons.class.getResource("/images/button/about24.gif")));
		putIcon("disconnect",	new ImageIcon(ButtonIcons.class.getResource("/images/button/connect_no.png")));
		putIcon("connect",	new ImageIcon(ButtonIcons.class.getResource("/images/button/connect_established.png")));
		putIcon("iconfy",	new ImageIcon(ButtonIcons.class.getResource("/images/button/window_nofullscreen.png")));
		putIcon("locale",	new ImageIcon(ButtonIcons.class.getResource("/images/button/locale24.png")));
		// Both branches fill the same two keys, "logo" at 32 pixels and "logo_128" at 128 pixels,
		// so callers get the right client or server logo without checking the mode themselves.
		if (ClientSettings.getInstance().isClientMode()) {
			putIcon("logo", new ImageIcon(ButtonIcons.class.getResource("/images/common/logo_client_32.png")));
			putIcon("logo_128", new ImageIcon(ButtonIcons.class.getResource("/images/common/logo_client_128.png"))); 
		}
		else {
			putIcon("logo", new ImageIcon(ButtonIcons.class.getResource("/images/common/logo_server_32.png")));
			putIcon("logo_128", new ImageIcon(ButtonIcons.class.getResource("/images/common/logo_server_128.png"))); 
		}

		// From here on the keys do not depend on the mode; the key names are the ones callers pass
		// to getIcon, and some differ from their file names, for example "worldInfo32" loads
		// wordinfo-32.png.
		putIcon("worldInfo32",	new ImageIcon(ButtonIcons.class.getResource("/images/button/wordinfo-32.png")));	
		putIcon("config32",	new ImageIcon(ButtonIcons.class.getResource("/images/button/config-32.png")));	
		putIcon("showMainFrame",	new ImageIcon(ButtonIcons.class.getResource("/images/button/top.png")));	
		putIcon("exit",	new ImageIcon(ButtonIcons.class.getResource("/images/button/system-log-out.png")));	
		putIcon("userStatus",	new ImageIcon(ButtonIcons.class.getResource("/images/button/system-search.png")));	
		putIcon("diagnostication",	new ImageIcon(ButtonIcons.class.getResource("/images/button/messagebox_info.png")));	
		putIcon("proxy",	new ImageIcon(ButtonIcons.class.getResource("/images/button/proxy.png")));
		putIcon("accesscontrol",	new ImageIcon(ButtonIcons.class.getResource("/images/button/lock.png")));
		putIcon("chat",	new ImageIcon(ButtonIcons.class.getResource("/images/button/chat.png")));
		putIcon("folder",	new ImageIcon(ButtonIcons.class.getResource("/images/button/folder.png")));
		putIcon("appleFolder",	new ImageIcon(ButtonIcons.class.getResource("/images/button/apple-folder.png")));
		putIcon("userManagement",	new ImageIcon(ButtonIcons.class.getResource("/images/button/system-users.png")));
		putIcon("configure",	new ImageIcon(ButtonIcons.class.getResource("/images/button/configure.png")));
		putIcon("softwareupdate",	new ImageIcon(ButtonIcons.class.getResource("/images/button/software-update.png")));
		putIcon("video",	new ImageIcon(ButtonIcons.class.getResource("/images/button/camera-video.png")));
		putIcon("license",	new ImageIcon(ButtonIcons.class.getResource("/images/button/license.png")));
		putIcon("license",	new ImageIcon(ButtonIcons.class.getResource("/images/button/license.png")));
		// The status keys "ok", "prepare" and "block" load the green, yellow and red status
		// images.
		putIcon("ok",	new ImageIcon(ButtonIcons.class.getResource("/images/button/status/green.png")));
		putIcon("prepare",	new ImageIcon(ButtonIcons.class.getResource("/images/button/status/yellow.png")));
		putIcon("block",	new ImageIcon(ButtonIcons.class.getResource("/images/button/status/red.png")));
		
		// Licence badges come in pairs, with the key suffix 64 or 32 matching the file name
		// suffix; "refresh64" is the only one without a 32 counterpart.
		putIcon("basic64",	new ImageIcon(ButtonIcons.class.getResource("/images/button/lic/basic64.png")));
		putIcon("basic32",	new ImageIcon(ButtonIcons.class.getResource("/images/button/lic/basic32.png")));
		putIcon("prof64",	new ImageIcon(ButtonIcons.class.getResource("/images/button/lic/prof64.png")));
		putIcon("prof32",	new ImageIcon(ButtonIcons.class.getResource("/images/button/lic/prof32.png")));
		putIcon("business64",	new ImageIcon(ButtonIcons.class.getResource("/images/button/lic/business64.png")));
		putIcon("business32",	new ImageIcon(ButtonIcons.class.getResource("/images/button/lic/business32.png")));
		putIcon("gift64",	new ImageIcon(ButtonIcons.class.getResource("/images/button/lic/gift64.png")));
		putIcon("gift32",	new ImageIcon(ButtonIcons.class.getResource("/images/button/lic/gift32.png")));
		putIcon("test64",	new ImageIcon(ButtonIcons.class.getResource("/images/button/lic/test64.png")));
		putIcon("test32",	new ImageIcon(ButtonIcons.class.getResource("/images/button/lic/test32.png")));
		putIcon("free64",	new ImageIcon(ButtonIcons.class.getResource("/images/button/lic/free64.png")));
		putIcon("free32",	new ImageIcon(ButtonIcons.class.getResource("/images/button/lic/free32.png")));
		putIcon("refresh64",	new ImageIcon(ButtonIcons.class.getResource("/images/button/lic/refresh64.png")));
		// These four entries come from the monitor images folder rather than the button folder.
		putIcon("upload",	new ImageIcon(ButtonIcons.class.getResource("/images/monitor/up24.png")));
		putIcon("download",	new ImageIcon(ButtonIcons.class.getResource("/images/monitor/down24.png")));
		putIcon("compress",	new ImageIcon(ButtonIcons.class.getResource("/images/monitor/compress24.png")));
		putIcon("life",	new ImageIcon(ButtonIcons.class.getResource("/images/monitor/life24.png")));
		// Remote-access and USB images, each in a default size and a 32 suffixed size where one is
		// listed.
		putIcon("remote",	new ImageIcon(ButtonIcons.class.getResource("/images/remote/remote.png")));
		putIcon("remote32",	new ImageIcon(ButtonIcons.class.getResource("/images/remote/remote32.png")));
		putIcon("windowsRDP",	new ImageIcon(ButtonIcons.class.getResource("/images/remote/wrdp.png")));
		putIcon("vnc32",	new ImageIcon(ButtonIcons.class.getResource("/images/remote/vnc32.png")));
		putIcon("usb",	new ImageIcon(ButtonIcons.class.getResource("/images/usb/usb24.png")));
		putIcon("usb32",	new ImageIcon(ButtonIcons.class.getResource("/images/usb/usb32.png")));

		// Chat toolbar icons; "emoticon" uses the image 0.png from the emoticons folder as its
		// button face.
		putIcon("screenshot",	new ImageIcon(ButtonIcons.class.getResource("/images/button/chat/screenshot.png")));
		putIcon("sendFile",	new ImageIcon(ButtonIcons.class.getResource("/images/button/chat/sendfile.png")));
		putIcon("addUser",	new ImageIcon(ButtonIcons.class.getResource("/images/button/chat/adduser.png")));
		putIcon("emoticon",	new ImageIcon(ButtonIcons.class.getResource("/images/button/chat/emoticons/0.png")));

	}
}
