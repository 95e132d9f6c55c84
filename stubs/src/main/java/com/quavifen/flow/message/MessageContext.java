// Stand-in for the API gateway's type: the flow variables and the one message a callout runs on.
package com.quavifen.flow.message;

import java.util.Map;
import java.util.TreeMap;

public class MessageContext {
	private final Map<String, Object> variables = new TreeMap<String, Object>();
	private final Message message = new Message();

	public Object getVariable(String name) {
		return variables.get(name);
	}

	public void setVariable(String name, Object value) {
		variables.put(name, value);
	}

	public Map<String, Object> getVariables() {
		return variables;
	}

	public Message getMessage() {
		return message;
	}

	public Message getResponseMessage() {
		return message;
	}
}
