/*
 * Finds the first eight consecutive digits in the url query parameter and stores them as ItemId,
 * or leaves ItemId as NA when there are none. A failure, such as a missing url, stores the
 * exception message in errorMessage and returns ABORT.
 */
package com.quavifen.target.items;

import com.quavifen.flow.execution.ExecutionContext;
import com.quavifen.flow.execution.ExecutionResult;
import com.quavifen.flow.execution.spi.Execution;
import com.quavifen.flow.message.MessageContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExtractItemIdFromURL implements Execution {

	private static final String URL = "request.queryparam.url";
	private static final String REGEX_VALUE = "regExp";

	@Override
	public ExecutionResult execute(MessageContext msgCtxt,
			ExecutionContext exeCtxt) {
		try {
			String url = (String) msgCtxt.getVariable(URL);
			// item id is the first run of eight digits in the URL
			String pattern = "(\\D?)(\\d{8})(\\D?)";
			Pattern r = Pattern.compile(pattern);
			// This is set before matching so that a miss still leaves ItemId defined.
			msgCtxt.setVariable("ItemId", "NA");
			Matcher m = r.matcher(url);
			if (m.find()) {
				if (m.groupCount() >= 2) {
					msgCtxt.setVariable("ItemId", m.group(2));
				} else {
					msgCtxt.setVariable("groupcount", m.group(2));
				}

			} else {
				msgCtxt.setVariable("not found", "true");
			}
			return ExecutionResult.SUCCESS;
		} catch (Exception e) {
			msgCtxt.setVariable("errorMessage", e.getMessage());
			return ExecutionResult.ABORT;
		}

	}

	private String getTCIN(String url, String pattern) {
		String tcin = "nf";
		return tcin;
	}

	public static void main(String[] args) {
		// With this URL, find matches "-13546455": group 1 is "-", group 2 is "13546455", group 3
		// is empty, and groupCount prints 3.
		String url = "http://www.shop.example/p/Crane-Brown-Crane-Ultrasonic-Owl-Humidifier-1-Gal/-/A-13546455";
		String pattern = "(\\D?)(\\d{8})(\\D?)";
		Pattern r = Pattern.compile(pattern);
		Matcher m = r.matcher(url);
		if (m.find()) {
			System.out.println(m.groupCount());
			System.out.println("Found value: " + m.group(0));
			System.out.println("Found value: " + m.group(1));
			System.out.println("Found value: " + m.group(2));
			System.out.println("Found value: " + m.group(3));
		} else {
			System.out.println("NO MATCH");
		}
	}

}
