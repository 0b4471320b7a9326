package com.elviro.common.net.http;

/**
 * One header record of an HTTP message (app.http.HttpHeader).
 */
public interface HttpHeaderInf {
}
