/*
 * Sends one GET or POST request through HttpURLConnection and returns the whole body, the response
 * headers and a chosen charset as an HttpResponse. execute reads the package fields of an
 * HttpRequest: for GET the parameters are appended to the URL, and for POST they are written as a
 * form body after the headers are set. The body is read fully into memory, and once a connection
 * is opened it is disconnected in the finally block, also when an exception is thrown.
 */
package com.renletro.http;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

public class HttpExecutor {
	
	/**
	 * Default charset copied into each new HttpRequest.
	 */
	static String charset = "UTF-8";// 默认字符集

	public static HttpRequest newRequest() {
		return new HttpRequest();
	}

	public static HttpResponse execute( HttpRequest request ) throws Exception {

		String requestUrl = request.url;
		HttpURLConnection connection = null;
		try {
			// Get请求
			if (HttpMethod.GET == request.method) {
				// Url中可能已带有查询参数
				int urlPos = requestUrl.indexOf("?");
				String urlParams = "";
				// Names go in as given, while each value is URL-encoded in the request charset: a
				// name with no values is sent as "name=", and one with values "a b" and "c" as
				// "name=a+b&name=c".
				if (request.params != null) {
					for (Entry<String, String[]> param : request.params.entrySet()) {
						if (urlParams.length() > 0) {
							urlParams += "&";
						}
						if (param.getValue() == null || param.getValue().length == 0) {
							urlParams += param.getKey() + "=";
						} else {
							// 由于Get的拼接特性则可以允许同一参数名称拼装多个不同数据
							boolean firstValue = true;
							for (String data : param.getValue()) {
								if (!firstValue) {
									urlParams += "&";
								}
								firstValue = false;
								urlParams += param.getKey() + "=" + URLEncoder.encode(data, request.charset);
							}
						}
					}
				}
				if (urlParams.length() > 0) {
					requestUrl += (urlPos > 0 ? "&" : "?") + urlParams;
				}
				connection = (HttpURLConnection) new URL(requestUrl).openConnection();
				connection.setRequestMethod("GET");
			}
			// Post请求
			else if (HttpMethod.POST == request.method) {

				connection = (HttpURLConnection) new URL(requestUrl).openConnection();
				connection.setRequestMethod("POST");
			}

			connection.setConnectTimeout(request.connectTimeout);
			connection.setReadTimeout(request.readTimeout);
			// doOutput is set for both methods, but only the POST branch opens the output stream.
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setUseCaches(false);

			// 请求头
			if (request.headers != null) {
				for (Entry<String, String[]> header : request.headers.entrySet()) {
					// Every value of a header is added on its own, so one name can be sent more
					// than once.
					for (String value : header.getValue()) {
						connection.addRequestProperty(header.getKey(), value);
					}
				}
			}
			// Post请求发送
			if (HttpMethod.POST == request.method) {

				// Each pair is prefixed with '&', so the body starts with one, as in "&a=1&b=2";
				// String.getBytes uses the platform default charset, which affects only the
				// unencoded names.
				StringBuffer params = new StringBuffer();
				if (request.params != null) {
					for (Entry<String, String[]> param : request.params.entrySet()) {
						if ((param.getValue() == null) || (param.getValue().length == 0)) {
							params.append("&").append(param.getKey()).append("=");
						} else {
							for (String value : param.getValue()) {
								params.append("&").append(param.getKey()).append("=").append(URLEncoder.encode(value, request.charset));
							}
						}
					}
				}
				connection.getOutputStream().write(params.toString().getBytes());
				connection.getOutputStream().flush();
				connection.getOutputStream().close();
			}

			Map<String, List<String>> responseHeaders = connection.getHeaderFields();
			List<Header> headerList = new ArrayList<Header>();
			if (responseHeaders != null) {
				for (Entry<String, List<String>> responseHeader : responseHeaders.entrySet()) {
					// HttpURLConnection reports the status line under a null key, which this
					// skips.
					if (responseHeader.getKey() == null || responseHeader.getKey().trim().length() <= 0)
						continue;
					if (responseHeader.getValue() == null)
						continue;
					for (String responseValue : responseHeader.getValue()) {
						headerList.add(new BasicHeader(responseHeader.getKey(), responseValue));
					}
				}
			}

			Header[] responseHeaderArray = headerList.toArray(new Header[headerList.size()]);
			// getInputStream throws IOException for error statuses such as 404, so those responses
			// never reach HttpResponse.
			InputStream inputStream = connection.getInputStream();
			ByteArrayOutputStream outs = new ByteArrayOutputStream();
			byte[] data = new byte[1024];
			int len = 0;
			while ((len = inputStream.read(data)) > 0) {
				outs.write(data, 0, len);
			}
			inputStream.close();

			String contentType = connection.getContentType();
			if (contentType == null || contentType.trim().length() == 0)
				contentType = "";
			// The charset is Content-Type's charset parameter; if it is absent, the request charset
			// is used.
			String contentCharset = null;
			int charsetAt = contentType.toLowerCase().indexOf("charset=");
			if (charsetAt >= 0)
				contentCharset = contentType.substring(charsetAt + 8).split(";")[0].replace("\"", "");
			if (contentCharset == null || contentCharset.trim().length() == 0)
				contentCharset = request.charset;

			return new HttpResponse(outs.toByteArray(), contentType, contentCharset, responseHeaderArray);
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

}
