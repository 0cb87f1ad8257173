/*
 * The two request methods HttpExecutor can send.
 */
package com.renletro.http;

public enum HttpMethod {

	GET,
	
	POST,

}
