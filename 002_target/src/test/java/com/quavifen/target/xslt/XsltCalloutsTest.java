/*
 * Tests for the XSLT callouts. XsltChaining transforms the message content with the stylesheet
 * named by xslfile, passing localeValue as a parameter, then removes namespace prefixes and empty
 * elements and sets xsltResultAvailable. MergeXMLForPrductAvailability combines three stored
 * response messages, selected by flow_classId, into one ProductAvailability document in the
 * response. Fixtures build the inputs, and the tests compare exact serialized output.
 */
package com.quavifen.target.xslt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.quavifen.flow.execution.ExecutionContext;
import com.quavifen.flow.execution.ExecutionResult;
import com.quavifen.flow.message.Message;
import com.quavifen.flow.message.MessageContext;

import org.junit.Test;

public class XsltCalloutsTest {

	/**
	 * The store name is escaped twice. After parsing, its text still holds &amp; and &lt;b&gt;,
	 * and the expected output shows that inner layer turned into & and a real b element. Phone is
	 * empty and Fax holds only spaces, and both are expected to be dropped.
	 */
	private static final String STORES = "<s:Stores xmlns:s=\"urn:stores\"><s:Store id=\"7\">"
			+ "<s:Name>Café &amp;amp; Chips &amp;lt;b&amp;gt;Uptown&amp;lt;/b&amp;gt;</s:Name>"
			+ "<s:Phone/><s:Fax>   </s:Fax></s:Store></s:Stores>";

	private static MessageContext chainingContext(String xslfile) {
		MessageContext context = new MessageContext();
		context.getMessage().setContent(STORES);
		context.setVariable("xslfile", xslfile);
		context.setVariable("localeValue", "fr-CA");
		return context;
	}

	@Test
	public void chainingRunsStylesheetThenDropsNamespacesAndEmptyNodes() {
		MessageContext context = chainingContext("locale_test.xsl");
		assertEquals(ExecutionResult.SUCCESS, new XsltChaining().execute(context, new ExecutionContext()));
		// The expected output has the s: prefix removed, Phone and Fax gone, and a Locale element
		// carrying the fr-CA parameter.
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Stores><Store id=\"7\">"
				+ "<Name>Café &amp; Chips <b>Uptown</b></Name></Store><Locale>fr-CA</Locale></Stores>",
				context.getMessage().getContent());
		assertEquals("true", context.getVariable("xsltResultAvailable"));
	}

	@Test
	public void chainingWithoutLocaleRunsWithTheParameterUnset() {
		MessageContext context = chainingContext("locale_test.xsl");
		// A null locale still succeeds; the Locale element is simply absent from the output.
		context.setVariable("localeValue", null);
		assertEquals(ExecutionResult.SUCCESS, new XsltChaining().execute(context, new ExecutionContext()));
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Stores><Store id=\"7\">"
				+ "<Name>Café &amp; Chips <b>Uptown</b></Name></Store></Stores>", context.getMessage().getContent());
	}

	@Test
	public void chainingWithUnknownStylesheetAborts() {
		MessageContext context = chainingContext("no_such.xsl");
		// An unknown stylesheet aborts and sets both error.message and error.content. The message
		// content is left exactly as the input.
		assertEquals(ExecutionResult.ABORT, new XsltChaining().execute(context, new ExecutionContext()));
		assertEquals("Internal Computational Error", context.getVariable("error.message"));
		assertNotNull(context.getVariable("error.content"));
		assertEquals(STORES, context.getMessage().getContent());
	}

	/**
	 * The merge callout reads its three inputs as Message variables, so each string is wrapped in
	 * a Message.
	 */
	private static Message message(String content) {
		Message message = new Message();
		message.setContent(content);
		return message;
	}

	private static MessageContext mergeContext(String classId) {
		MessageContext context = new MessageContext();
		// The location data uses prefix ns, the availability data a default namespace, and the
		// department reference none. The merge therefore has to read all three forms.
		context.setVariable("storeLocationsResponse", message("<ns:ProductStoreLocation xmlns:ns=\"urn:loc\"><ns:Product>"
				+ "<ns:ProductId>123</ns:ProductId><ns:StoreLocation><ns:StoreId>1375</ns:StoreId><ns:SalesFloorLocation>"
				+ "<ns:Aisle>A1</ns:Aisle><ns:Block>B</ns:Block><ns:Floor>1</ns:Floor><ns:Section>S4</ns:Section>"
				+ "</ns:SalesFloorLocation><ns:Schematic><ns:Section>7</ns:Section><ns:FixtureType>Shelf</ns:FixtureType>"
				+ "<ns:FixtureNumber>12</ns:FixtureNumber></ns:Schematic></ns:StoreLocation></ns:Product></ns:ProductStoreLocation>"));
		context.setVariable("storesAvailabilityResponse", message("<ProductStoreAvailability xmlns=\"urn:avail\"><Product>"
				+ "<ProductId>123</ProductId><Availability><AvailabilityStatus>IN_STOCK</AvailabilityStatus>"
				+ "<OnHandQuantity>8</OnHandQuantity></Availability></Product></ProductStoreAvailability>"));
		// A class id of 7 selects the RefType whose ID is 7. Its Name " Toys " is expected to
		// appear trimmed as DepartmentName.
		context.setVariable("departmentResponse", message("<Reference><ClassType>"
				+ "<RefType><ID>7</ID><Name> Toys </Name></RefType><RefType><ID>8</ID><Name>Books</Name></RefType>"
				+ "</ClassType></Reference>"));
		context.setVariable("flow_classId", classId);
		return context;
	}

	@Test
	public void mergeBuildsProductAvailabilityFromTheThreeResponses() {
		MessageContext context = mergeContext("7");
		assertEquals(ExecutionResult.SUCCESS, new MergeXMLForPrductAvailability().execute(context, new ExecutionContext()));
		assertEquals("<?xml version=\"1.0\" encoding=\"utf-8\"?><ProductAvailability><Product><ProductId>123</ProductId>"
				+ "<Store><StoreId>1375</StoreId><AvailabilityStatus>IN_STOCK</AvailabilityStatus><OnHandQuantity>8</OnHandQuantity>"
				+ "<SalesFloorLocation><DepartmentName>Toys</DepartmentName><Aisle>A1</Aisle><Block>B</Block><Floor>1</Floor>"
				+ "<Section>S4</Section><Schematic><Section>7</Section><FixtureType>Shelf</FixtureType>"
				+ "<FixtureNumber>12</FixtureNumber></Schematic></SalesFloorLocation></Store></Product></ProductAvailability>",
				context.getResponseMessage().getContent().replaceAll(">\\s+<", "><").trim());
		assertEquals("application/xml", context.getResponseMessage().getHeaders().get("Content-Type"));
	}

	@Test
	public void mergeWithClassIdThatIsNotANumberAborts() {
		MessageContext context = mergeContext("seven");
		// A class id that is not a number aborts, and no response content is written.
		assertEquals(ExecutionResult.ABORT, new MergeXMLForPrductAvailability().execute(context, new ExecutionContext()));
		assertEquals("Internal Computational Error", context.getVariable("error.message"));
		assertNull(context.getResponseMessage().getContent());
	}
}
