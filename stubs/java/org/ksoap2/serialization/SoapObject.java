/* Stand-in for ksoap2's SoapObject: an element with its child elements as ordered properties. */
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {
	String namespace, name;
	List<PropertyInfo> props = new ArrayList<PropertyInfo>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public SoapObject addProperty(String name, Object value) {
		PropertyInfo p = new PropertyInfo();
		p.name = name;
		p.value = value;
		return addProperty(p);
	}

	public SoapObject addProperty(PropertyInfo p) {
		props.add(p);
		return this;
	}

	public Object getProperty(int i) {
		return props.get(i).value;
	}

	public Object getProperty(String name) {
		for (PropertyInfo p : props)
			if (p.name.equals(name))
				return p.value;
		throw new RuntimeException("illegal property: " + name);
	}

	// an empty element reads as ""
	public String getPropertyAsString(String name) {
		Object v = getProperty(name);
		if (v instanceof SoapObject && ((SoapObject) v).getPropertyCount() == 0)
			return "";
		return v.toString();
	}

	public int getPropertyCount() {
		return props.size();
	}

	public String toString() {
		StringBuilder b = new StringBuilder(name + "{");
		for (PropertyInfo p : props)
			b.append(p.name).append("=").append(p.value).append("; ");
		return b.append("}").toString();
	}
}
