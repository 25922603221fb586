package com.altero.pugpig.net;

/**
 * A response the server gave; its status and data are handed on beside it.
 */
public class URLResponse {
}
