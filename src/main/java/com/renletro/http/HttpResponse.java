/*
 * Holds a fully read response body with its content type, charset and headers, and decodes the
 * body to text.
 */
package com.renletro.http;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

public class HttpResponse {

	private byte[] body;

	private String contentType;

	private String charset;

	private List headerList = new ArrayList();

	HttpResponse(byte[] body, String contentType, String charset, Header[] headers) {
		this.body = body;
		this.contentType = contentType;
		this.charset = charset;
		if (headers != null) {
			for (Header header : headers) {
				headerList.add(header);
			}
		}
	}

	public String getContentEncoding() {
		return charset;
	}

	public String getText() {
		try {
			// A charset name Java does not support throws here, and the body then falls back to
			// the platform default charset.
			return new String(body, getContentEncoding());
		} catch (Exception e) {// ignore
			return new String(body);
		}
	}

}
