package com.renletro.http;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

public class HttpResponse {

	private byte[] body;

	private String contentType;

	private String contentEncoding;

	/**
	 * Response headers, kept in the order HttpExecutor collected them.
	 */
	private List headerList = new ArrayList();

	HttpResponse(byte[] body, String contentType, String contentEncoding, Header[] headers) {
		this.body = body;
		this.contentType = contentType;
		this.contentEncoding = contentEncoding;
		if (headers != null) {
			for (Header header : headers) {
				headerList.add(header);
			}
		}
	}

	public String getContentEncoding() {
		return contentEncoding;
	}

	public String getText() {
		try {
			// An unknown or null charset name falls back to the platform default charset.
			return new String(body, getContentEncoding());
		} catch (Exception e) {// ignore
			return new String(body);
		}
	}

}
