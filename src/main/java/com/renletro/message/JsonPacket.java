package com.renletro.message;

import com.a.a.a_2;
import com.a.a.e_2;
import com.renletro.log.Log2;

import java.io.UnsupportedEncodingException;

/**
 * @see Packet
 */
public class JsonPacket extends Packet {
	private String charset = "UTF-8";
	// 可以转换为 JSON 字符串的数据
	private e_2 json = new e_2();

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
		// Always false, so Connection never logs JsonPacket traffic.
		return false;
	}

	private e_2 getHead() {
		// HEAD is added on first access, so even a read through getStatusCode puts a HEAD entry
		// into the data.
		e_2 head = json.d("HEAD");
		if (head == null) {
			head = new e_2();
			json.a("HEAD", head);
		}
		return head;
	}

	/**
	 * 获取状态码
	 */
	public Integer getStatusCode() {
		return getHead().e("CODE");
	}

	public JsonPacket setBodyJson(e_2 jsonObject) {
		json.a("BODY", jsonObject);
		return this;
	}

	public a_2 getBodyJson() {
		return (a_2) json.get("BODY");
	}

	public JsonPacket putValue(String key, Object value) {
		a_2 body = getBodyJson();
		if (null == body) {
			body = new e_2();
			setBodyJson((e_2) body);
		}
		// Only an e_2 body accepts keys; any other BODY value throws.
		if (body instanceof e_2) {
			((e_2) body).a(key, value);
		} else {
			throw new RuntimeException("不能将值设置到 JSONArray 对象");
		}
		return this;
	}

	public Object getValue(String key) {
		a_2 body = getBodyJson();
		if (null == body)
			return null;
		if (body instanceof e_2) {
			return ((e_2) body).get(key);
		} else {
			throw new RuntimeException("不能从 JSONArray 对象获取值");
		}
	}

	@Override
	public Packet setBody(byte... data) {
		try {
			// Replaces the whole held data, HEAD included; with an unsupported charset the old
			// data stays and the error is logged.
			json = a_2.b(new String(data, charset));
		} catch (UnsupportedEncodingException e) {
			Log2.error("", e);
		}
		return this;
	}

	@Override
	public byte[] getBody() {
		try {
			return json.a().getBytes(charset);
		} catch (UnsupportedEncodingException e) {
			Log2.error("", e);
		}
		// An unsupported charset yields an empty body.
		return new byte[0];
	}
}
