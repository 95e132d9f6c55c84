// Stand-in for the API gateway's type: a request or response message, its content and headers.
package com.quavifen.flow.message;

import java.util.Map;
import java.util.TreeMap;

public class Message {
	private String content;
	private final Map<String, String> headers = new TreeMap<String, String>();

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setHeader(String name, String value) {
		headers.put(name, value);
	}

	public Map<String, String> getHeaders() {
		return headers;
	}
}
