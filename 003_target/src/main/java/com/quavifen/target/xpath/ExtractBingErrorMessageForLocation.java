/*
 * Reads the XML response body, takes the text of the first element named message in any namespace
 * and stores it as custom.error.content, with errorInTarget set to false. Any exception, including
 * one caused by a response with no such text, instead sets errorInTarget to true,
 * custom.error.message to Not Found and custom.error.content to the exception message or a fixed
 * text. The step returns SUCCESS either way.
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
public class ExtractBingErrorMessageForLocation implements Execution {

	@Override
	public ExecutionResult execute(MessageContext messageContext, ExecutionContext executionContext) {
		try{

			// Set first, so errorInTarget reads false unless the catch block below overwrites it.
			messageContext.setVariable("errorInTarget", "false");
			
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// the response comes from outside, so external entities and DTDs are not resolved
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document bingResponse = dBuilder.parse(new InputSource(new StringReader(messageContext.getResponseMessage().getContent())));
			
			// Merges adjacent text nodes, so a message split across several of them reaches
			// item(0) below as one node.
			bingResponse.getDocumentElement().normalize();
			XPathFactory factory = XPathFactory.newInstance();
			XPath xpath = factory.newXPath();
			// local-name() matches message with or without a namespace prefix, and text() selects
			// its text children.
			XPathExpression expr = xpath.compile("//*[local-name()='message']/text()");
			NodeList nodes = (NodeList) expr.evaluate(bingResponse, XPathConstants.NODESET);

		

			// When nothing matched, item(0) is null and this line throws, so that case is handled
			// by the catch block.
			if(nodes.item(0).getNodeValue()!=null & nodes.item(0).getNodeValue()!="")
			{
				messageContext.setVariable("custom.error.content", nodes.item(0).getNodeValue());					

			}
			else{
				

				messageContext.setVariable("custom.error.content", nodes.item(0).getNodeValue());					
			}
		}catch(Exception e){

			messageContext.setVariable("errorInTarget", "true");
			messageContext.setVariable("custom.error.message", "Not Found");
			// An exception without a message falls back to a fixed not-found text.
			if(e!=null & e.getMessage()!=null)
			{
				messageContext.setVariable("custom.error.content", e.getMessage());
			}
			else
			{
				messageContext.setVariable("custom.error.content", "The requested resource was not found.");
			}
			// Failure still returns SUCCESS, so later steps learn the outcome only from
			// errorInTarget.
			return ExecutionResult.SUCCESS;


		}
		return ExecutionResult.SUCCESS;

	}


}
