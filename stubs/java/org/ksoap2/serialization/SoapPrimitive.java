/* Stand-in for ksoap2's SoapPrimitive: an element holding only text. */
package org.ksoap2.serialization;

public class SoapPrimitive {
	String namespace, name, value;

	public SoapPrimitive(String namespace, String name, String value) {
		this.namespace = namespace;
		this.name = name;
		this.value = value;
	}

	public String toString() {
		return value;
	}
}
