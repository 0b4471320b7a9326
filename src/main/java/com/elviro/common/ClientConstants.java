package com.elviro.common;

/**
 * Fixed values of the administration client.
 */
public interface ClientConstants {
	/** The page the client's browser pane opens on. */
	String HOME_PAGE = "http://home.example";
}
