/*
 * Builder-style holder of request settings that HttpExecutor reads directly through package
 * access; instances come from HttpExecutor.newRequest.
 */
package com.renletro.http;

import java.util.HashMap;
import java.util.Map;

public class HttpRequest {
	// * HTTP Url
	String url;
	// * 超时控制
	int connectTimeout = 60000;
	int readTimeout = 60000;
	// * 请求方法
	HttpMethod method = HttpMethod.POST;
	// * 字符集
	String charset = HttpExecutor.charset;
	// * 头
	Map<String, String[]> headers = new HashMap<String, String[]>();
	// * 参数
	Map<String, String[]> params = new HashMap<String, String[]>();

	HttpRequest() {

	}

	/**
	 * 设置访问的目标Url，并将请求方法设为Get<br/>
	 */
	public HttpRequest url(String url) {
		this.url = url;
		return setMethod(HttpMethod.GET);
	}

	private HttpRequest setMethod(HttpMethod method) {
		this.method = method;
		return this;
	}

	/**
	 * 添加请求参数，同名参数的值会追加到已有值之后
	 */
	public HttpRequest addParam(String name, String... values) {
		addValues(params, name, values);
		return this;
	}

	private void addValues(Map<String, String[]> h, String key, String[] values) {
		// addParam("a","1") followed by addParam("a","2","3") leaves a = {1,2,3}; a call with no
		// values stores an empty array, which is later sent as "a=".
		String[] ov = h.get(key);
		if (ov == null)
			h.put(key, values);
		else {
			// 合并已有值与新值
			String[] combines = new String[ov.length + values.length];
			System.arraycopy(ov, 0, combines, 0, ov.length);
			System.arraycopy(values, 0, combines, ov.length, values.length);
			h.put(key, combines);
		}
	}

}
