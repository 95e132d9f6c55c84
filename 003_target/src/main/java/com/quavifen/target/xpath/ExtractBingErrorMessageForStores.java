/*
 * Reads the XML response body, takes the text of the first element named message in any namespace
 * and stores it as custom.error.content, with errorInTarget set to false and the match count in
 * listsize. If the text fails the check, a fixed not-found text is stored instead. Any exception,
 * including one caused by a response with no such text, sets errorInTarget to true,
 * custom.error.message to Not Found and custom.error.content to the exception message or the same
 * fixed text. The step returns SUCCESS in every case.
 */
package com.quavifen.target.xpath;

import com.quavifen.flow.execution.ExecutionContext;
import com.quavifen.flow.execution.ExecutionResult;
import com.quavifen.flow.execution.IOIntensive;
import com.quavifen.flow.execution.spi.Execution;
import com.quavifen.flow.message.MessageContext;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

@IOIntensive
public class ExtractBingErrorMessageForStores implements Execution {

	@Override
	public ExecutionResult execute(MessageContext messageContext, ExecutionContext executionContext) {
		try{
			// Reset first, so errorInTarget stays false unless the catch block overwrites it.
			messageContext.setVariable("errorInTarget", "false");
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// the response comes from outside, so external entities and DTDs are not resolved
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document bingResponse = dBuilder.parse(new InputSource(new StringReader(messageContext.getResponseMessage().getContent())));
			// Merges adjacent text nodes so that item(0) below holds the whole message.
			bingResponse.getDocumentElement().normalize();
			XPathFactory factory = XPathFactory.newInstance();
			XPath xpath = factory.newXPath();
			XPathExpression expr = xpath.compile("//*[local-name()='message']/text()");
			NodeList nodes = (NodeList) expr.evaluate(bingResponse, XPathConstants.NODESET);
			// Set before item(0) is read, so a count of 0 stays in listsize even when the next
			// line throws and the catch block runs.
			messageContext.setVariable("listsize", nodes.getLength());
			// With zero matches, item(0) is null and this line throws into the catch block.
			if(nodes.item(0).getNodeValue()!=null & nodes.item(0).getNodeValue()!="")
			{
				messageContext.setVariable("custom.error.content", nodes.item(0).getNodeValue());					

			}	
			else 
			{
				// Same fallback text as the catch block, so callers see one not-found wording.
				messageContext.setVariable("custom.error.content", "The requested resource was not found.");					

			}	


		}catch(Exception e){
			messageContext.setVariable("errorInTarget", "true");
			messageContext.setVariable("custom.error.message", "Not Found");
			// A null or empty exception message falls back to the fixed text.
			if(e!=null & e.getMessage()!=null & e.getMessage()!="")
			{
				messageContext.setVariable("custom.error.content", e.getMessage());
			}
			else
			{
				messageContext.setVariable("custom.error.content", "The requested resource was not found.");
			}
			// Failure still returns SUCCESS, so the outcome travels only in errorInTarget.
			return ExecutionResult.SUCCESS;

		}
		return ExecutionResult.SUCCESS;

	}



}
