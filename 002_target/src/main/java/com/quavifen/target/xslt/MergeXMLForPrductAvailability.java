/*
 * Builds one ProductAvailability XML document from three earlier responses held in flow variables:
 * store locations, store availability and departments. execute strips namespaces from the first
 * two with remove_namespaces.xsl, run on Saxon through a factory, stylesheet source and
 * transformer cached per thread. mergeXMLs then parses all three documents and walks each Product
 * in the locations document. It looks up that product's availability by ProductId and takes the
 * department name from the flow_classId variable. ConvertDocumentToString serializes the result,
 * and execute prepends an XML declaration and replaces the response body with it. Any exception
 * becomes ABORT with error variables set.
 */
package com.quavifen.target.xslt;

import com.quavifen.flow.execution.ExecutionContext;
import com.quavifen.flow.execution.ExecutionResult;
import com.quavifen.flow.execution.IOIntensive;
import com.quavifen.flow.message.Message;
import com.quavifen.flow.message.MessageContext;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

@IOIntensive
public class MergeXMLForPrductAvailability extends XsltChaining {

	
	/**
	 * Passed to TransformerFactory.newInstance so that the namespace stylesheet runs on Saxon
	 * rather than on the JDK's default processor.
	 */
	private static final String SAXON_TRANSFORMER_FACTORY_IMPL_CLASS = "net.sf.saxon.TransformerFactoryImpl";
	
	
	/**
	 * Per-thread caches used by removeNameSpace. A Transformer must not be used by two threads at
	 * once, so each thread builds its own and reuses it. These are instance fields that shadow the
	 * same-named fields of XsltChaining, and each new instance starts with empty caches.
	 */
	ThreadLocal<TransformerFactory> threadLocalFactory = new ThreadLocal<TransformerFactory>();

	ThreadLocal<Transformer> threadLocalTransformer = new ThreadLocal<Transformer>();

	ThreadLocal<StreamSource> threadLocalStreamSource = new ThreadLocal<StreamSource>();
	
	
	
	@Override
	public ExecutionResult execute(MessageContext messageContext,
			ExecutionContext executionContext) {
		try{
			//Extract response of call 1
			Message storesLocationsMessage =  (Message) messageContext.getVariable("storeLocationsResponse");
			String storesLocationsResponse = storesLocationsMessage.getContent();
			
			//Remove namespace related information 
			storesLocationsResponse = removeNameSpace(storesLocationsResponse,messageContext);
			
			
			//Extract response of call 2
			Message storesAvailabilityMessage =  (Message) messageContext.getVariable("storesAvailabilityResponse");
			String storesAvailabilityResponse = storesAvailabilityMessage.getContent();
			
			//Remove namespace related information 
			storesAvailabilityResponse = removeNameSpace(storesAvailabilityResponse,messageContext);
			
			//Extract response of call 3
			Message departmentMessage =  (Message) messageContext.getVariable("departmentResponse");
			String departmentResponse = departmentMessage.getContent();
			
			//Merge the three different xml's response into one 
			String mergedXML = mergeXMLs(storesLocationsResponse,storesAvailabilityResponse,departmentResponse,messageContext);
			
			//Prepend xml tag
			mergedXML = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>").append(mergedXML).toString();
			
			//Set the response content to the final merged XML
 			messageContext.getResponseMessage().setContent(mergedXML);
			// The body is XML from here on, so the content type is set to match the merged
			// document.
			messageContext.getResponseMessage().setHeader("Content-Type", "application/xml");
			
			
		}catch(Exception e)
		{
			messageContext.setVariable("error.message", "Internal Computational Error");
			// Errors from parsing, XPath, transformation or the flow_classId conversion all arrive
			// here as one ABORT.
			messageContext.setVariable("error.content", e.getMessage());
			return ExecutionResult.ABORT;
		}
		
		
		return ExecutionResult.SUCCESS;
	}
	
	
	//This method is used to remove namespace information from XML
	public String removeNameSpace(String xml, MessageContext messageContext) throws Exception
	{
		// A failed transform is rethrown below, so execute reports its cause.
		String newXml = "";		
		Transformer transformer = null;
		
		try {			
			
			// On a thread's second and later calls, the factory, source and compiled transformer
			// come from the caches, so the stylesheet is neither reread nor recompiled.
			TransformerFactory factory = getFactory();
			
			String xslFileName = "remove_namespaces.xsl";
			StreamSource styleSource = getStreamSource(xslFileName);
			transformer = getTransformer(factory, styleSource);

				ByteArrayOutputStream bios = new ByteArrayOutputStream();
				StreamResult result = new StreamResult(bios);
				// Read as characters and decoded in the stylesheet's output encoding, UTF-8, so
				// no platform default charset is involved.
				StreamSource xmlsource = new StreamSource(new StringReader(xml));
				// The cached transformer is used one call at a time per thread, and each call gets
				// a fresh source and output buffer.
				transformer.transform(xmlsource, result);

				newXml = new String(bios.toByteArray(), StandardCharsets.UTF_8);
			}catch(Exception e)
			{
				throw e;
			}
		return newXml;
	}
	
	//This method is used to merge xml's
	public static String mergeXMLs(String locationsAvailabilityResponse,String storesAvailabilityResponse, String departmentResponse, MessageContext messageContext)  throws Exception{
		
		//Create top node of xml
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
        // The output is a new document with a single ProductAvailability root; every copied node
        // below is imported into it.
        Document doc = docBuilder.newDocument();
        Element rootElement =
            doc.createElement("ProductAvailability");
		
        doc.appendChild(rootElement);
		
        //Store Response 1
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory
                .newInstance();
        // Keep external entities and DTDs from being resolved
        dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();

        // A parse error in any of the three inputs propagates out of mergeXMLs to execute's catch.
        Document doc_storelocation = dBuilder.parse(new InputSource(new StringReader(locationsAvailabilityResponse)));
        doc_storelocation.getDocumentElement().normalize();
        
       
        
        //Store Availability Response 2
        DocumentBuilderFactory dbFactory1 = DocumentBuilderFactory
                .newInstance();
        dbFactory1.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbFactory1.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbFactory1.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        DocumentBuilder dBuilder1 = dbFactory1.newDocumentBuilder();

        Document doc_storeAvailability = dBuilder1.parse(new InputSource(new StringReader(storesAvailabilityResponse)));
        doc_storeAvailability.getDocumentElement().normalize();
        
        // Output Document factory
        DocumentBuilderFactory dbOutputFac =
            DocumentBuilderFactory.newInstance();

        dbOutputFac.newDocumentBuilder();
        XPathFactory factory = XPathFactory.newInstance();
        XPath xpath = factory.newXPath();
        // Class Type Response 3
        DocumentBuilderFactory dbFactory2 = DocumentBuilderFactory
                .newInstance();
        dbFactory2.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbFactory2.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbFactory2.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        DocumentBuilder dBuilder2 = dbFactory2.newDocumentBuilder();

        Document doc_department = dBuilder2.parse(new InputSource(new StringReader(
                departmentResponse)));
        doc_department.getDocumentElement().normalize();
        
        // flow_classId must hold a decimal integer string. Integer.valueOf throws
        // NumberFormatException on anything else, including null, which ends in ABORT.
        String classId = (String) messageContext.getVariable("flow_classId");

        Integer classInt = Integer.valueOf(classId);
        // The id goes through int and back, so "007" becomes "7" and the predicate ID=7 compares
        // numerically. An ID element holding "07" therefore also matches.
        XPathExpression dept_expr = xpath
                .compile("/Reference/ClassType/RefType[ID="
                        + classInt.toString() + "]/Name/text()");

        // A STRING result is the text of the first matching Name, or "" when no RefType matches,
        // so dept_name is never null here.
        String dept_name = (String) dept_expr.evaluate(doc_department,
                XPathConstants.STRING);
        dept_name = dept_name.trim();

		//Get the Node of response 1 into NodeList
        XPathExpression expr = xpath.compile("ProductStoreLocation//Product");
        Object result = expr.evaluate(doc_storelocation, XPathConstants.NODESET);
        
        //Get the all the Nodes of response 1 into NodeList
        XPathExpression ProductIdExpr = xpath.compile("ProductId");
        XPathExpression StoreIdExpr = xpath.compile("StoreLocation//StoreId");
        XPathExpression AisleExpr = xpath.compile("StoreLocation//SalesFloorLocation//Aisle");
        XPathExpression BlockExpr = xpath.compile("StoreLocation//SalesFloorLocation//Block");
        XPathExpression FloorExpr = xpath.compile("StoreLocation//SalesFloorLocation//Floor");
        XPathExpression SectionExpr = xpath.compile("StoreLocation//SalesFloorLocation//Section");
        // These three are evaluated against each Schematic element rather than against the
        // product.
        XPathExpression sch_sectionExpr = xpath.compile("Section");
        XPathExpression fixtureTypeExpr = xpath.compile("FixtureType");
        XPathExpression fixtureNumberExpr = xpath.compile("FixtureNumber");
        XPathExpression SchematicExpr = xpath.compile("StoreLocation//Schematic");  
        

		//Create Node of output xml and NodeList for iteration
        NodeList products = (NodeList) result;
        
		for (int i = 0; i < products.getLength(); i++) {
			
			//Create ouput xml tag start
			Element Product =
	                doc.createElement("Product");
			Element store =
	                doc.createElement("Store");
			Element floorLocation =
	                doc.createElement("SalesFloorLocation");
			

			rootElement.appendChild(Product);
			
			
			Node n = products.item(i);
			if (n == null || n.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}

			Element product = (Element) n;
			
			
			//Extract the value of Node from xml according to the xpath 
	           
	        Node productIdNode = (Node) ProductIdExpr.evaluate(product, XPathConstants.NODE);
	        Node storeIdNode = (Node) StoreIdExpr.evaluate(product, XPathConstants.NODE);
	        Node aisleNode = (Node) AisleExpr.evaluate(product, XPathConstants.NODE);
	        Node blockNode = (Node) BlockExpr.evaluate(product, XPathConstants.NODE);
	        Node floorNode = (Node) FloorExpr.evaluate(product, XPathConstants.NODE);
	        Node sectionNode = (Node) SectionExpr.evaluate(product, XPathConstants.NODE);
	        NodeList schematicList = (NodeList) SchematicExpr.evaluate(product, XPathConstants.NODESET);
	        
			

	         //Adding the Product Node in output xml file and its corresponding store information
	        Node ProductId = doc.importNode(productIdNode, true);
	        Product.appendChild(ProductId);
	        Node StoreId = doc.importNode(storeIdNode, true);
	        // The resulting order under Product is ProductId, then Store holding StoreId,
	        // AvailabilityStatus, OnHandQuantity and SalesFloorLocation.
	        Product.appendChild(store);
	        store.appendChild(StoreId);
	        
	        
	        //Based on product id, we are finding the store avalability infromation in storeAvailability node
	      	        
	        String xpathString = new StringBuilder("ProductStoreAvailability//Product//ProductId[text()='")
	                .append(ProductId.getTextContent())
	                .append("']//..//Availability//AvailabilityStatus").toString();
	        // Compiled anew for each product, because the id is part of the expression text.
	        XPathExpression storeAvailabilityExpr = xpath.compile(xpathString);

	        Node storeAvailabilityExprNode = (Node) storeAvailabilityExpr.evaluate(
	                doc_storeAvailability, XPathConstants.NODE);
	        // When there is no availability data for the product, the element is left out and no
	        // error is raised.
	        if (storeAvailabilityExprNode != null)
	            store.appendChild(doc.importNode(storeAvailabilityExprNode,
	                    true));
	        
	        // Same lookup as above, but it selects OnHandQuantity under the matching product's
	        // Availability.
	        String xpathStringQuantity = new StringBuilder("ProductStoreAvailability//Product//ProductId[text()='")
            .append(ProductId.getTextContent())
            .append("']//..//Availability//OnHandQuantity").toString();
	        XPathExpression storeQuantityExpr = xpath.compile(xpathStringQuantity);

	        Node storeQuantityExprNode = (Node) storeQuantityExpr.evaluate(
	                doc_storeAvailability, XPathConstants.NODE);
	        if (storeQuantityExprNode != null)
	            store.appendChild(doc.importNode(storeQuantityExprNode,
	                    true));
	        
	        store.appendChild(floorLocation);
	        
	        Element departmentName =
	                doc.createElement("DepartmentName");
	        // Every product gets the same department name, because it is resolved once from
	        // flow_classId before the loop.
	        departmentName.setTextContent(dept_name);
	        floorLocation.appendChild(departmentName);
	        // Under SalesFloorLocation the order is DepartmentName, Aisle, Block, Floor, Section.
	        floorLocation.appendChild(doc.importNode(aisleNode, true));
	        floorLocation.appendChild(doc.importNode(blockNode, true));
	        floorLocation.appendChild(doc.importNode(floorNode, true));
	        floorLocation.appendChild(doc.importNode(sectionNode, true));
	        
	       
	     
	        //Create Node list to perser Schematic information
	        for(int j=0;j<schematicList.getLength();j++)
	        {
	        	// Each source Schematic becomes a new Schematic holding only the first Section,
	        	// FixtureType and FixtureNumber child of that source element.
	        	Element Schematic =
		                doc.createElement("Schematic");
	        	 Node s = schematicList.item(j);
	 			if (s == null || s.getNodeType() != Node.ELEMENT_NODE) {
	 				continue;
	 			}

	 			Element schem = (Element) s;
	 			// Appended only after the element check, so a skipped item leaves no empty
	 			// Schematic behind.
	 			floorLocation.appendChild(Schematic);
	 	        NodeList schematicSections = (NodeList) sch_sectionExpr.evaluate(schem, XPathConstants.NODESET);
		        NodeList fixtureTypes = (NodeList) fixtureTypeExpr.evaluate(schem, XPathConstants.NODESET);
		        NodeList fixtureNumbers = (NodeList) fixtureNumberExpr.evaluate(schem, XPathConstants.NODESET);
	 			Schematic.appendChild(doc.importNode(schematicSections.item(0), true));
	 			Schematic.appendChild(doc.importNode(fixtureTypes.item(0), true));
	 			Schematic.appendChild(doc.importNode(fixtureNumbers.item(0), true));
	        }
		}
		
		//Convert the ouput xml document to string
		return ConvertDocumentToString(doc);
}


	// Method used to convert xml document to string
	public static String ConvertDocumentToString(Document xml) throws Exception {
        // A transformer created without a stylesheet copies the DOM as is. The declaration is
        // omitted because execute adds its own, and INDENT inserts line breaks.
        TransformerFactory transfac = TransformerFactory.newInstance();
        Transformer trans = transfac.newTransformer();
        trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        trans.setOutputProperty(OutputKeys.INDENT, "yes");

        StringWriter sw = new StringWriter();
        StreamResult result = new StreamResult(sw);
        DOMSource source = new DOMSource(xml);
        trans.transform(source, result);
        return sw.toString();
   }

	
	/**
	 * Opens the stylesheet as a classpath resource relative to this class's package and keeps the
	 * StreamSource for the current thread. A missing resource gives a StreamSource with a null
	 * stream.
	 */
	private StreamSource getStreamSource(String fileName) {
		StreamSource styleSource = threadLocalStreamSource.get();
		if (styleSource == null) {
			styleSource = new StreamSource(
					MergeXMLForPrductAvailability.class
							.getResourceAsStream(fileName));
			threadLocalStreamSource.set(styleSource);
		}
		return styleSource;
	}

	/**
	 * Creates one Saxon factory per thread through this class's class loader, and returns the same
	 * factory on later calls from that thread.
	 */
	private TransformerFactory getFactory() {
		TransformerFactory factory = threadLocalFactory.get();
		if (factory == null) {
			factory = TransformerFactory
					.newInstance(
							SAXON_TRANSFORMER_FACTORY_IMPL_CLASS, getClass()
									.getClassLoader());
			threadLocalFactory.set(factory);
		}
		return factory;
	}

	/**
	 * Compiles the stylesheet only when the current thread has no transformer yet. Later calls
	 * return the cached one and do not read stylesource.
	 */
	private Transformer getTransformer(
			TransformerFactory factory, StreamSource stylesource)
			throws TransformerConfigurationException {
		Transformer transformer = threadLocalTransformer.get();
		if (transformer == null) {
			try {
				transformer = factory.newTransformer(stylesource);
			} finally {
				// The resource stream is closed whether or not compilation succeeded, and any
				// close error is dropped so it cannot hide the compile result.
				try { stylesource.getInputStream().close(); } catch (Exception ignore) {}
			}
			threadLocalTransformer.set(transformer);
		}
		return transformer;
	}

}
