// Stand-in for the API gateway: does the gateway's part for one callout from the command line.
package com.quavifen.flow;

import com.quavifen.flow.execution.ExecutionContext;
import com.quavifen.flow.execution.spi.Execution;
import com.quavifen.flow.message.Message;
import com.quavifen.flow.message.MessageContext;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

/**
 * Usage: CalloutRunner CLASS [name=value | name:int=N | name:long=N | name:message=FILE | --content FILE]...
 * Creates CLASS by name, calls execute, then prints the result, the flow variables sorted by name,
 * and the message's headers and content.
 */
public class CalloutRunner {

	public static void main(String[] args) throws Exception {
		MessageContext messageContext = new MessageContext();
		for (int i = 1; i < args.length; i++) {
			if (args[i].equals("--content")) {
				messageContext.getMessage().setContent(read(args[++i]));
				continue;
			}
			int equals = args[i].indexOf('=');
			String name = args[i].substring(0, equals);
			String value = args[i].substring(equals + 1);
			if (name.endsWith(":int")) {
				messageContext.setVariable(name.substring(0, name.length() - 4), Integer.valueOf(value));
			} else if (name.endsWith(":long")) {
				messageContext.setVariable(name.substring(0, name.length() - 5), Long.valueOf(value));
			} else if (name.endsWith(":message")) {
				Message message = new Message();
				message.setContent(read(value));
				messageContext.setVariable(name.substring(0, name.length() - 8), message);
			} else {
				messageContext.setVariable(name, value);
			}
		}

		Execution callout = (Execution) Class.forName(args[0]).getDeclaredConstructor().newInstance();
		try {
			System.out.println("result: " + callout.execute(messageContext, new ExecutionContext()));
		} catch (Exception e) {
			System.out.println("exception: " + e);
		}
		for (Map.Entry<String, Object> variable : messageContext.getVariables().entrySet()) {
			Object value = variable.getValue();
			System.out.println(variable.getKey() + " = " + (value instanceof Message ? ((Message) value).getContent() : value));
		}
		for (Map.Entry<String, String> header : messageContext.getMessage().getHeaders().entrySet()) {
			System.out.println("header " + header.getKey() + ": " + header.getValue());
		}
		System.out.println("content: " + messageContext.getMessage().getContent());
	}

	private static String read(String file) throws Exception {
		return new String(Files.readAllBytes(Paths.get(file)), "UTF-8");
	}
}
