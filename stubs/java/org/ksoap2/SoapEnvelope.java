/* Stand-in for ksoap2's SoapEnvelope: the version and the outgoing / incoming bodies. */
package org.ksoap2;

import java.io.IOException;
import java.io.InputStream;

public abstract class SoapEnvelope {
	public static final int VER11 = 110;
	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	public int version;
	public Object bodyOut;
	public Object bodyIn;

	public SoapEnvelope(int version) {
		this.version = version;
	}

	public abstract String write();

	public abstract void parse(InputStream in) throws IOException;
}
