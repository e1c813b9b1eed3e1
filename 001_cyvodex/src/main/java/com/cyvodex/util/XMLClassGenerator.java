package com.cyvodex.util;

import java.io.StringWriter;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Builds the XML export of one server class definition, as the proxy generator describes it:
 *
 * <pre>
 * &lt;Export&gt;
 *   &lt;Class name="a.b.C"&gt;
 *     &lt;Super&gt;%Net.Remote.Proxy&lt;/Super&gt;
 *     &lt;ProcedureBlock&gt;1&lt;/ProcedureBlock&gt;
 *     &lt;Parameter name="N"&gt;&lt;Type&gt;%Integer&lt;/Type&gt;&lt;Default&gt;5&lt;/Default&gt;&lt;/Parameter&gt;
 *     &lt;Method name="m"&gt;
 *       &lt;Description&gt;comment lines&lt;/Description&gt;
 *       &lt;ClassMethod&gt;1&lt;/ClassMethod&gt;
 *       &lt;FormalSpec&gt;&amp;p0:%ObjectHandle,p1:%ObjectHandle=default&lt;/FormalSpec&gt;
 *       &lt;ReturnType&gt;%ObjectHandle&lt;/ReturnType&gt;
 *       &lt;Implementation&gt;&lt;![CDATA[ code ]]&gt;&lt;/Implementation&gt;
 *     &lt;/Method&gt;
 *   &lt;/Class&gt;
 * &lt;/Export&gt;
 * </pre>
 *
 * Handles are DOM elements: a class handle is its Class element, a method handle its Method
 * element, and the handle createComment returns is a Description that the next createMethod on it
 * moves into the new method.
 */
public class XMLClassGenerator {

	/// A new class definition, in a document of its own.
	public Object createEmptyClass(String className) throws ParserConfigurationException {
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element export = document.createElement("Export");
		document.appendChild(export);
		Element classDef = document.createElement("Class");
		classDef.setAttribute("name", className);
		export.appendChild(classDef);
		return classDef;
	}

	public void useProcedureBlock(Object classDef, boolean procedureBlock) {
		addClassKeyword((Element) classDef, "ProcedureBlock", procedureBlock ? "1" : "0");
	}

	/// The super classes, comma separated.
	public void addSuper(Object classDef, String superClasses) {
		addClassKeyword((Element) classDef, "Super", superClasses);
	}

	/// A string parameter; a null value gives a parameter without a default.
	public void createParameter(Object classDef, String name, String value) {
		Element parameter = createParameter((Element) classDef, name);
		if (value != null) {
			addElement(parameter, "Default", value);
		}
	}

	public void createParameter(Object classDef, String name, int value) {
		Element parameter = createParameter((Element) classDef, name);
		// Integer and boolean parameters name their Type; the string overload leaves Type out.
		addElement(parameter, "Type", "%Integer");
		addElement(parameter, "Default", String.valueOf(value));
	}

	public void createParameter(Object classDef, String name, boolean value) {
		Element parameter = createParameter((Element) classDef, name);
		addElement(parameter, "Type", "%Boolean");
		addElement(parameter, "Default", value ? "1" : "0");
	}

	/// A description for the method that the next createMethod on the returned handle creates.
	public Object createComment(Object classDef, List<String> lines) {
		// The description is added to the class at once, so without a later createMethod on this
		// handle it stays there as a class member. An empty list gives an empty Description.
		return addElement((Element) classDef, "Description", String.join("\n", lines));
	}

	/// A new method of the class; given a comment handle, the method takes that description.
	public Object createMethod(Object classDef, String name) {
		Element owner = (Element) classDef;
		Element description = null;
		// A Description handle stands for its class: the method goes to the Description's parent,
		// which createComment made the class element.
		if (owner.getTagName().equals("Description")) {
			description = owner;
			owner = (Element) owner.getParentNode();
		}
		Element method = owner.getOwnerDocument().createElement("Method");
		method.setAttribute("name", name);
		owner.appendChild(method);
		if (description != null) {
			// Appending moves the description out of the class into the method. The method is
			// still empty here, so the description becomes its first child, ahead of ClassMethod,
			// FormalSpec and the rest.
			method.appendChild(description);
		}
		return method;
	}

	public void defineReturnType(Object method, String type) {
		addElement((Element) method, "ReturnType", type);
	}

	public void defineIsStatic(Object method, boolean isStatic) {
		addElement((Element) method, "ClassMethod", isStatic ? "1" : "0");
	}

	/// Arguments passed by value, as name:type pairs.
	public void defineArguments(Object method, String[] types, String[] names) {
		defineArguments(method, types, names, null, null);
	}

	/// Arguments with a by-reference flag ("&" before the name) and a default value ("=" after
	/// the type) each; byReference and defaults may be null.
	public void defineArguments(Object method, String[] types, String[] names, boolean[] byReference, String[] defaults) {
		// types, and byReference and defaults when given, need at least names.length entries.
		// Example: names {p0, p1}, types {%ObjectHandle, %ObjectHandle}, byReference {true, false}
		// and defaults {null, "5"} give "&p0:%ObjectHandle,p1:%ObjectHandle=5". No names give an
		// empty FormalSpec.
		StringBuilder spec = new StringBuilder();
		for (int i = 0; i < names.length; i++) {
			if (i > 0) {
				spec.append(',');
			}
			if (byReference != null && byReference[i]) {
				spec.append('&');
			}
			spec.append(names[i]).append(':').append(types[i]);
			if (defaults != null && defaults[i] != null) {
				spec.append('=').append(defaults[i]);
			}
		}
		addElement((Element) method, "FormalSpec", spec.toString());
	}

	public void defineBody(Object method, String body) {
		// The element is created empty and the body goes in as CDATA, so markup characters in the
		// code are not escaped.
		Element implementation = addElement((Element) method, "Implementation", null);
		implementation.appendChild(implementation.getOwnerDocument().createCDATASection(body));
	}

	/// The whole export holding the class, as XML text.
	public String saveAsString(Object classDef) throws TransformerException {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		// The transformer writes no declaration; this one is written first with its own newline,
		// so the text always starts with that exact line.
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		StringWriter xml = new StringWriter();
		xml.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		// The whole document is serialised, so the result is wrapped in Export rather than being
		// just the class element.
		transformer.transform(new DOMSource(((Element) classDef).getOwnerDocument()), new StreamResult(xml));
		return xml.toString();
	}

	private static Element createParameter(Element classDef, String name) {
		Element parameter = classDef.getOwnerDocument().createElement("Parameter");
		parameter.setAttribute("name", name);
		classDef.appendChild(parameter);
		return parameter;
	}

	/// Class keywords go before the members (parameters, methods, descriptions).
	private static void addClassKeyword(Element classDef, String tag, String value) {
		Element keyword = classDef.getOwnerDocument().createElement(tag);
		keyword.setTextContent(value);
		Node member = classDef.getFirstChild();
		// Text nodes and keyword elements are skipped. With no member yet, member is null and
		// insertBefore appends, so keywords stay ahead of members whatever order the calls come
		// in.
		while (member != null && !(member instanceof Element && isMember(((Element) member).getTagName()))) {
			member = member.getNextSibling();
		}
		classDef.insertBefore(keyword, member);
	}

	private static boolean isMember(String tag) {
		return tag.equals("Parameter") || tag.equals("Method") || tag.equals("Description");
	}

	private static Element addElement(Element parent, String tag, String value) {
		Element element = parent.getOwnerDocument().createElement(tag);
		if (value != null) {
			element.setTextContent(value);
		}
		parent.appendChild(element);
		return element;
	}
}
