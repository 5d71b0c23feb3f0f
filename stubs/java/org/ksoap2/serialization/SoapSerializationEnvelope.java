/* Stand-in for ksoap2's SoapSerializationEnvelope: writes the SOAP 1.1 request and reads the reply into SoapObject / SoapPrimitive trees. */
package org.ksoap2.serialization;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SoapSerializationEnvelope extends SoapEnvelope {
	public boolean dotNet;
	private Map<Class<?>, String[]> mappings = new HashMap<Class<?>, String[]>();

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void addMapping(String namespace, String name, Class<?> clazz) {
		mappings.put(clazz, new String[] { namespace, name });
	}

	public Object getResponse() {
		SoapObject o = (SoapObject) bodyIn;
		return o == null || o.getPropertyCount() == 0 ? null : o.getProperty(0);
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	public String write() {
		SoapObject o = (SoapObject) bodyOut;
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><v:Envelope xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:v=\"" + ENV + "\"><v:Body>");
		b.append("<n0:").append(o.name).append(" xmlns:n0=\"").append(esc(o.namespace)).append("\">");
		for (PropertyInfo p : o.props) {
			String tag = dotNet ? "n0:" + p.name : p.name;
			String[] m = p.value == null ? null : mappings.get(p.value.getClass());
			b.append("<").append(tag);
			if (m != null)
				b.append(" xmlns:n1=\"").append(esc(m[0])).append("\" i:type=\"n1:").append(m[1]).append("\"");
			b.append(">").append(esc(String.valueOf(p.value))).append("</").append(tag).append(">");
		}
		return b.append("</n0:").append(o.name).append("></v:Body></v:Envelope>").toString();
	}

	public void parse(InputStream in) throws IOException {
		Element body;
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			body = child(f.newDocumentBuilder().parse(in).getDocumentElement(), "Body");
		} catch (Exception e) {
			throw new IOException(e);
		}
		Element r = body == null ? null : child(body, null);
		if (r == null)
			throw new IOException("no SOAP body");
		if (r.getLocalName().equals("Fault")) {
			Element s = child(r, "faultstring");
			throw new IOException(s == null ? "SOAP fault" : s.getTextContent());
		}
		bodyIn = read(r);
	}

	private static Element child(Element e, String name) {
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && (name == null || name.equals(n.getLocalName())))
				return (Element) n;
		return null;
	}

	private static Object read(Element e) {
		if (child(e, null) == null && e.getTextContent().length() > 0)
			return new SoapPrimitive(e.getNamespaceURI(), e.getLocalName(), e.getTextContent());
		SoapObject o = new SoapObject(e.getNamespaceURI(), e.getLocalName());
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				o.addProperty(n.getLocalName(), read((Element) n));
		return o;
	}
}
