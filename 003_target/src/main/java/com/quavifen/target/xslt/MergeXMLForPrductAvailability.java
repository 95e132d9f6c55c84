/*
 * Builds a ProductAvailability XML response from three Message objects held in flow variables:
 * store locations, store availability and a department reference. The first two pass through
 * removeNameSpace, which applies remove_namespaces.xsl with a Saxon transformer; the factory,
 * transformer and stylesheet source are cached per thread. mergeXMLs then parses all three and
 * looks up the department name for flow_classId. For each Product node in the locations document
 * it writes one Product element, adding availability status and on-hand quantity matched by
 * product id, plus floor-location fields and schematics. The result, prefixed with an XML
 * declaration, replaces the response body; any exception aborts the flow with error variables set.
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

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;
import javax.xml.xpath.XPathVariableResolver;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

@IOIntensive
public class MergeXMLForPrductAvailability extends XsltChaining {

	private static final String SAXON_TRANSFORMER_FACTORY_IMPL_CLASS = "net.sf.saxon.TransformerFactoryImpl";
	/**
	 * These are per-instance, per-thread caches filled lazily on first use by getFactory,
	 * getTransformer and getStreamSource. A Transformer must not be shared between threads, so
	 * each thread builds its own.
	 */
	ThreadLocal<TransformerFactory> threadLocalFactory = new ThreadLocal<TransformerFactory>();
	ThreadLocal<Transformer> threadLocalTransformer = new ThreadLocal<Transformer>();
	ThreadLocal<StreamSource> threadLocalStreamSource = new ThreadLocal<StreamSource>();

	
	public ExecutionResult execute(MessageContext messageContext, ExecutionContext executionContext) {
		try{


			// The variable must hold a Message. A missing variable leads to a NullPointerException
			// here, which the catch block turns into ABORT.
			Message storeLocationsMessage = (Message)messageContext.getVariable("storeLocationsResponse");

			String storeLocationsResponse = storeLocationsMessage.getContent();
			storeLocationsResponse = removeNameSpace(storeLocationsResponse,messageContext);
			Message storesAvailabilityMessage = (Message)messageContext.getVariable("storesAvailabilityResponse");
			String storesAvailabilityResponse = storesAvailabilityMessage.getContent();
			storesAvailabilityResponse = removeNameSpace(storesAvailabilityResponse,messageContext);		
			
			// The department response is parsed as it is, without removeNameSpace.
			Message departmentMessage = (Message)messageContext.getVariable("departmentResponse");
			String departmentResponse = departmentMessage.getContent();
			

			String mergedXml = mergeXMLs(storeLocationsResponse,storesAvailabilityResponse,departmentResponse,messageContext);
			// ConvertDocumentToString omits the declaration, so this is the only one in the body.
			mergedXml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"+mergedXml;
			messageContext.getResponseMessage().setContent(mergedXml);
			messageContext.getResponseMessage().setHeader("Content-Type", "application/xml");
		}catch(Exception e){
			messageContext.setVariable("error.message", "Internal Computational Error");
			// The exception message may be null.
			messageContext.setVariable("error.content", e.getMessage());
			return ExecutionResult.ABORT;
		}
		return ExecutionResult.SUCCESS;

	}

	/**
	 * Runs remove_namespaces.xsl over the given XML. Any failure is rethrown, so execute reports
	 * its cause.
	 */
	public String removeNameSpace(String xml, MessageContext messageContext) throws Exception{
		String newXml = "";
		Transformer transformer = null;
		try{
		TransformerFactory factory = getFactory();

		
		String xslFileName = "remove_namespaces.xsl";
		
		// On later calls the cached source is ignored, because getTransformer returns the
		// transformer compiled on the thread's first call.
		StreamSource styleSource = getStreamSource(xslFileName);
		
		transformer = getTransformer(factory, styleSource);

		
		ByteArrayOutputStream bios = new ByteArrayOutputStream();
		StreamResult result = new StreamResult(bios);
		// Parsed through a namespace-aware reader with external entities turned off, rather than
		// being handed to the stylesheet as a raw stream. Read as characters and decoded in the
		// stylesheet's output encoding, UTF-8, so no platform default charset is involved.
		SAXSource xmlsource = new SAXSource(createXmlReader(), new InputSource(new StringReader(xml)));
		// The same cached Transformer is reused for each call on this thread.
		transformer.transform(xmlsource, result);
		newXml = new String(bios.toByteArray(), StandardCharsets.UTF_8);
		}catch (Exception e) {
			throw e;
		}
		return newXml;
	
		
		
	}

	/**
	 * Parses the three responses and assembles the output document. Throws if flow_classId is not
	 * an integer or if any parse or XPath step fails.
	 */
	public static String mergeXMLs(String locationsAvailabilityResponse,String storesAvailabilityResponse, String departmentResponse, MessageContext messageContext) throws Exception{

		
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
		Document doc = docBuilder.newDocument();
		
		// Root of the output document. Every Product element is appended to it.
		Element rootElement = 
				doc.createElement("ProductAvailability");
		doc.appendChild(rootElement);

		//responce from Locations Availability
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
		Document doc_storelocation = dBuilder.parse(new InputSource(new StringReader(locationsAvailabilityResponse)));
		doc_storelocation.getDocumentElement().normalize();

		//responce from Store Availability
		DocumentBuilderFactory dbFactory1 = DocumentBuilderFactory.newInstance();
		dbFactory1.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbFactory1.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbFactory1.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder dBuilder1 = dbFactory1.newDocumentBuilder();
		Document doc_storeAvailability = dBuilder1.parse(new InputSource(new StringReader(storesAvailabilityResponse)));
		doc_storeAvailability.getDocumentElement().normalize();
		
		DocumentBuilderFactory dbOutputFac = DocumentBuilderFactory.newInstance();	
		dbOutputFac.newDocumentBuilder();

		//Construct X-path engine
		XPathFactory factory = XPathFactory.newInstance();
		XPath xpath = factory.newXPath();

		//responce from department
		DocumentBuilderFactory dbFactory2 = DocumentBuilderFactory.newInstance();
		dbFactory2.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbFactory2.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbFactory2.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder dBuilder2 = dbFactory2.newDocumentBuilder();
		Document doc_department = dBuilder2.parse(new InputSource(new StringReader(departmentResponse)));
		doc_department.getDocumentElement().normalize();

		// The class id comes from a flow variable, not from the responses.
		String classId = (String) messageContext.getVariable("flow_classId");

		// Parsing to Integer limits the text pasted into the XPath to a number. For example, "007"
		// becomes 7, and the predicate ID=7 also matches an ID of 007 because XPath compares the
		// ID text as a number. Null or non-numeric input throws NumberFormatException.
		Integer classInt = Integer.valueOf(classId);

		XPathExpression dept_expr = xpath.compile("/Reference/ClassType/RefType[ID="+classInt.toString()+"]/Name/text()");
		// STRING yields an empty string when no RefType matches, so DepartmentName is then empty
		// rather than missing.
		String dept_name = (String) dept_expr.evaluate(doc_department, XPathConstants.STRING);
		dept_name = dept_name.trim();
		
		// A relative path evaluated from the document node, so ProductStoreLocation must be the
		// root element once namespaces are removed.
		XPathExpression expr = xpath.compile("ProductStoreLocation//Product");
		Object result = expr.evaluate(doc_storelocation, XPathConstants.NODESET);

		// These are compiled once and evaluated relative to each product or schematic element in
		// the loop.
		XPathExpression productIdExpr = xpath.compile("ProductId");
		XPathExpression storeIdExpr = xpath.compile("StoreLocation//StoreId");
		XPathExpression aisleExpr = xpath.compile("StoreLocation//SalesFloorLocation//Aisle");
		XPathExpression blockExpr = xpath.compile("StoreLocation//SalesFloorLocation//Block");
		XPathExpression floorExpr = xpath.compile("StoreLocation//SalesFloorLocation//Floor");
		XPathExpression sectionExpr = xpath.compile("StoreLocation//SalesFloorLocation//Section");
		XPathExpression sch_sectionExpr = xpath.compile("Section");
		XPathExpression fixtureTypeExpr = xpath.compile("FixtureType");
		XPathExpression fixtureNumberExpr = xpath.compile("FixtureNumber");
		XPathExpression SchematicExpr = xpath.compile("StoreLocation//Schematic");
		
		
			NodeList products = (NodeList) result;
			for (int i = 0; i < products.getLength(); i++) {
				Element Product = 
		                 doc.createElement("Product");
		        Element Store = 
		                 doc.createElement("Store");
		        Element SalesFloorLocation = 
                  doc.createElement("SalesFloorLocation");
				rootElement.appendChild(Product);
				Node n = products.item(i);
				if (n != null && n.getNodeType() == Node.ELEMENT_NODE){
					Element product = (Element) n;	

					// NODE returns the first match in document order. With several StoreLocation
					// entries, only the first StoreId, Aisle, Block, Floor and Section are used.
					Node productIdNode = (Node) productIdExpr.evaluate(product, XPathConstants.NODE);
					Node storeIdNode = (Node) storeIdExpr.evaluate(product, XPathConstants.NODE);
					Node aisleNode = (Node) aisleExpr.evaluate(product, XPathConstants.NODE);
					Node blockNode = (Node) blockExpr.evaluate(product, XPathConstants.NODE);
					Node floorNode = (Node) floorExpr.evaluate(product, XPathConstants.NODE);
					Node sectionNode = (Node) sectionExpr.evaluate(product, XPathConstants.NODE);
					NodeList schematicList = (NodeList) SchematicExpr.evaluate(product, XPathConstants.NODESET);

		 
					
					
				     // Nodes from another Document must be imported before they can be appended;
				     // true copies their whole subtree.
				     Node ProductId = doc.importNode(productIdNode, true);		        
					Product.appendChild(ProductId);


					Node StoreId = doc.importNode(storeIdNode, true);
					// Appended after ProductId, so Product's children are ProductId, then Store.
					Product.appendChild(Store);
					Store.appendChild(StoreId);

					// the product id is passed as an XPath variable instead of being pasted into the expression
					final String productIdText = ProductId.getTextContent();
					// Returns the current product id for any variable name. JAXP expressions use
					// the resolver in effect when compiled, which is why both availability
					// expressions are compiled inside this loop, after the resolver is set.
					xpath.setXPathVariableResolver(new XPathVariableResolver() {
						public Object resolveVariable(QName variableName) {
							return productIdText;
						}
					});

					// Finds a ProductId whose text exactly equals the current id, steps up to its
					// parent and takes the first AvailabilityStatus beneath it. For id 123, this
					// gives the first status under a Product whose ProductId text is 123.
					String xpathString = "ProductStoreAvailability//Product//ProductId[text()=$productId]//..//Availability//AvailabilityStatus";


					XPathExpression storeAvailabilityExpr = xpath.compile(xpathString);
					Node storeAvailabilityExprNode = (Node) storeAvailabilityExpr.evaluate(doc_storeAvailability, XPathConstants.NODE);

					// A product without availability data just lacks this element.
					if(storeAvailabilityExprNode!=null){
						
					Store.appendChild(doc.importNode(storeAvailabilityExprNode, true));
					}

					//OnHandQuantity
					String xpathStringQuantity = "ProductStoreAvailability//Product//ProductId[text()=$productId]//..//Availability//OnHandQuantity";
					XPathExpression storeQuantityExpr = xpath.compile(xpathStringQuantity);
					Node storeQuantityExprNode = (Node) storeQuantityExpr.evaluate(doc_storeAvailability, XPathConstants.NODE);
					if(storeQuantityExprNode!=null){
					Store.appendChild(doc.importNode(storeQuantityExprNode, true));
					}
					// Appended after status and quantity, so Store's children run StoreId,
					// AvailabilityStatus, OnHandQuantity, SalesFloorLocation.
					Store.appendChild(SalesFloorLocation);
					Element departmentName = 
							doc.createElement("DepartmentName");
					// One department name, from flow_classId, is written into every product.
					departmentName.setTextContent(dept_name);
					SalesFloorLocation.appendChild(departmentName);
					SalesFloorLocation.appendChild(doc.importNode(aisleNode, true));
					SalesFloorLocation.appendChild(doc.importNode(blockNode, true));
					SalesFloorLocation.appendChild(doc.importNode(floorNode, true));
					SalesFloorLocation.appendChild(doc.importNode(sectionNode, true));

					// Each Schematic under the first StoreLocation gives one output Schematic
					// holding the first Section, FixtureType and FixtureNumber child.
					for (int j = 0; j < schematicList.getLength(); j++) {
						Element Schematic = 
				                doc.createElement("Schematic");
								Node s = schematicList.item(j);
								if (s != null && s.getNodeType() == Node.ELEMENT_NODE){
									Element schem = (Element) s;	
									// Appended only for element nodes, so nothing else yields an
									// empty Schematic.
									SalesFloorLocation.appendChild(Schematic);
									NodeList schematicSections = (NodeList) sch_sectionExpr.evaluate(schem, XPathConstants.NODESET);
									NodeList fixtureTypes = (NodeList) fixtureTypeExpr.evaluate(schem, XPathConstants.NODESET);
									NodeList fixtureNumbers = (NodeList) fixtureNumberExpr.evaluate(schem, XPathConstants.NODESET);
									Schematic.appendChild(doc.importNode(schematicSections.item(0), true));
									Schematic.appendChild(doc.importNode(fixtureTypes.item(0), true));
									Schematic.appendChild(doc.importNode(fixtureNumbers.item(0), true));
								}
								
					}
					
					
				}
			}
		
		
		
		return ConvertDocumentToString(doc);

	}

	/**
	 * Serializes the document with the default identity transformer, indented and without an XML
	 * declaration.
	 */
	public static String ConvertDocumentToString(Document xml) throws Exception
	 {
		 TransformerFactory transfac = TransformerFactory.newInstance();
		 Transformer trans = transfac.newTransformer();
		 trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		 trans.setOutputProperty(OutputKeys.INDENT, "yes");
		 StringWriter sw =new StringWriter();
		 StreamResult result = new StreamResult(sw);
		 DOMSource source = new DOMSource(xml );
		 trans.transform(source, result );
		 return sw.toString();
	 }

	/**
	 * Namespace-aware, so the stylesheet receives namespace information for the elements it
	 * rewrites. A new reader is built on each call.
	 */
	private static XMLReader createXmlReader() throws Exception {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setNamespaceAware(true);
		spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return spf.newSAXParser().getXMLReader();
	}

	/**
	 * Caches the stylesheet source per thread. After the first call on a thread, the fileName
	 * argument has no effect.
	 */
	private StreamSource getStreamSource(String fileName) {
		StreamSource styleSource = threadLocalStreamSource.get();

		if (styleSource == null) {
			styleSource = new StreamSource(
					MergeXMLForPrductAvailability.class.getResourceAsStream(fileName));
			threadLocalStreamSource.set(styleSource);
		}

		return styleSource;

	}
	
/**
 * Requires a Saxon TransformerFactoryImpl reachable from this class's loader; otherwise
 * newInstance throws and so does removeNameSpace.
 */
private TransformerFactory getFactory() {
		
		TransformerFactory factory = threadLocalFactory.get();

		// Looked up by class name through this class's loader, once per thread.
		if (factory == null) {
			factory =  TransformerFactory
					.newInstance(
							SAXON_TRANSFORMER_FACTORY_IMPL_CLASS,
							this.getClass().getClassLoader());
			threadLocalFactory.set(factory);
		}

		return factory;

	}

/**
 * Compiles the stylesheet on a thread's first call and returns the cached Transformer afterwards,
 * so the factory and source arguments matter only on that first call.
 */
private Transformer getTransformer(TransformerFactory factory,
		StreamSource stylesource) throws TransformerConfigurationException {

	Transformer transformer = threadLocalTransformer.get();
	if (transformer == null) {

		try {
			transformer = factory.newTransformer(stylesource);
		} finally {
			// The resource stream is closed once compiling ends, whether or not it succeeded;
			// errors from closing are ignored.
			try { stylesource.getInputStream().close(); } catch (Exception ignore) {}
		}

		threadLocalTransformer.set(transformer);

	}
	return transformer;
}




}
