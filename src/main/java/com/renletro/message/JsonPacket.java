/*
 * Packet whose body is a JSON object with HEAD and BODY members instead of raw bytes. setBody
 * parses incoming bytes in the chosen charset and getBody serializes them back, so Packet.toBytes
 * and Connection's codec path carry JSON text. putValue and getValue work on keys inside BODY,
 * creating it on first write.
 */
package com.renletro.message;

import com.renletro.log.Log2;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;

/**
 * @see Packet
 */
public class JsonPacket extends Packet {
	private String charset = "UTF-8";
	// 可以转换为 JSON 字符串的数据
	private JSONObject json = new JSONObject();

	public JsonPacket() {
		this("UTF-8");
	}

	public JsonPacket(String charset) {
		this.charset = charset;
	}

	/**
	 * 是否需要回复报文
	 * 
	 * @return 始终返回false
	 */
	@Override
	public boolean requiresReply() {
		// Because this is false, Connection logs no JSON packet on read or write.
		return false;
	}

	private JSONObject getHead() {
		// Stores an empty HEAD on first access, so even a read adds HEAD to the output.
		JSONObject head = json.optJSONObject("HEAD");
		if (head == null) {
			head = new JSONObject();
			put(json, "HEAD", head);
		}
		return head;
	}

	/**
	 * 获取状态码
	 */
	public Integer getStatusCode() {
		Object code = getHead().opt("CODE");
		// Null when CODE is missing or not numeric; a numeric string does not count.
		return code instanceof Number ? ((Number) code).intValue() : null;
	}

	public JsonPacket setBodyJson(JSONObject jsonObject) {
		put(json, "BODY", jsonObject);
		return this;
	}

	public Object getBodyJson() {
		return json.opt("BODY");
	}

	public JsonPacket putValue(String key, Object value) {
		Object body = getBodyJson();
		if (null == body) {
			body = new JSONObject();
			setBodyJson((JSONObject) body);
		}
		// Only a JSON object body accepts keys; any other BODY value throws.
		if (body instanceof JSONObject) {
			put((JSONObject) body, key, value);
		} else {
			throw new RuntimeException("不能将值设置到 JSONArray 对象");
		}
		return this;
	}

	public Object getValue(String key) {
		Object body = getBodyJson();
		if (null == body)
			return null;
		if (body instanceof JSONObject) {
			return ((JSONObject) body).opt(key);
		} else {
			throw new RuntimeException("不能从 JSONArray 对象获取值");
		}
	}

	@Override
	public Packet setBody(byte... data) {
		try {
			// Replaces the whole JSON tree; malformed text throws IllegalArgumentException, while
			// an unknown charset is logged and leaves the previous tree in place.
			json = new JSONObject(new String(data, charset));
		} catch (UnsupportedEncodingException e) {
			Log2.error("", e);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return this;
	}

	@Override
	public byte[] getBody() {
		try {
			return json.toString().getBytes(charset);
		} catch (UnsupportedEncodingException e) {
			Log2.error("", e);
		}
		// Reached only when the charset is unsupported.
		return new byte[0];
	}

	/**
	 * Lists and maps are put as JSON arrays and objects; org.json would keep them as plain values.
	 */
	private static void put(JSONObject object, String key, Object value) {
		try {
			object.put(key, JSONObject.wrap(value));
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
