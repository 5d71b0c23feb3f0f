/*
 * Calls a SOAP 1.1 web service through ksoap2 in .NET style. Each call builds a request in one
 * fixed namespace, adds parameters paired by index from the names and values lists, posts it over
 * HTTP and returns the response body. Both overloads return null instead of throwing on failure.
 */
package com.nortetia.busluchi.common;

import java.util.ArrayList;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class Ksoap {

	private static String WEB_SERVICE_NAMESPACE = "http://tempuri.org/";

	/**
	 * 调用webservice方法
	 * 
	 * @param WEB_SERVICE_URL
	 *            服务器地址
	 * @param WEB_SERVICE_METHOD_NAME
	 *            方法名
	 * @param names
	 *            key值
	 * @param values
	 *            参数值
	 * @return 返回SoapObject
	 */
	public static SoapObject executRemoteMethod(String WEB_SERVICE_URL,
			String WEB_SERVICE_METHOD_NAME, ArrayList<String> names,
			ArrayList<Object> values) {
		
		// SOAPAction is the namespace with the method name appended, so method GetLine gives the
		// namespace followed by GetLine.
		String WEB_SERVICE_SOAP_ACTION = WEB_SERVICE_NAMESPACE+ WEB_SERVICE_METHOD_NAME;

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		HttpTransportSE transport = new HttpTransportSE(WEB_SERVICE_URL);

		SoapObject request = new SoapObject(WEB_SERVICE_NAMESPACE,
				WEB_SERVICE_METHOD_NAME);

		try {
			if (names != null && values != null) {
				// Parameters pair by index and the loop runs over names, so a values list shorter
				// than names throws, and the catch turns that into null; extra values are ignored.
				if (names.size() > 0 && values.size() > 0) {
					for (int i = 0; i < names.size(); i++) {
						request.addProperty(names.get(i), values.get(i));
					}
				}
			}
			envelope.dotNet = true;
			envelope.bodyOut = request;
			transport.call(WEB_SERVICE_SOAP_ACTION, envelope);
			// A call that completes but has no response value returns null, the same as a failure;
			// otherwise the whole body object is returned.
			if (envelope.getResponse() != null) {
				return (SoapObject) envelope.bodyIn;
			} else {
				return null;
			}

		} catch (Exception e) {
			// Transport, parsing and cast errors are only printed, so callers must treat null as
			// failure.
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 调用webservice方法
	 * 
	 * @param WEB_SERVICE_URL
	 *            服务器地址
	 * @param WEB_SERVICE_METHOD_NAME
	 *            方法名
	 * @param names
	 *            key值
	 * @param values
	 *            参数值
	 * @param mappingClassName
	 *            各参数映射的类型名
	 * @return 返回SoapObject
	 */
	public SoapObject executRemoteMethod(String WEB_SERVICE_URL,
			String WEB_SERVICE_METHOD_NAME, ArrayList<String> names,
			ArrayList<Object> values, ArrayList<String> mappingClassName) {

		String WEB_SERVICE_SOAP_ACTION = WEB_SERVICE_NAMESPACE+ WEB_SERVICE_METHOD_NAME;

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		HttpTransportSE transport = new HttpTransportSE(WEB_SERVICE_URL);

		transport.debug = true;

		SoapObject request = new SoapObject(WEB_SERVICE_NAMESPACE,
				WEB_SERVICE_METHOD_NAME);

		try {
			if (names != null && values != null) {
				if (names.size() > 0 && values.size() > 0) {
					for (int i = 0; i < names.size(); i++) {
						PropertyInfo info = new PropertyInfo();
						info.setName(names.get(i));
						info.setValue(values.get(i));
						// The type comes from the value's runtime class, so a null value throws
						// here and the call returns null.
						info.setType(values.get(i).getClass());

						// Each value's class is mapped to the type name at the same index in
						// mappingClassName, which must be at least as long as names.
						request.addProperty(info);
						// 注册Map
						envelope.addMapping(WEB_SERVICE_NAMESPACE,
								mappingClassName.get(i),
								values.get(i).getClass());
					}
				}
			}
			envelope.dotNet = true;
			envelope.bodyOut = request;
			transport.call(WEB_SERVICE_SOAP_ACTION, envelope);
			if (envelope.getResponse() != null) {
				return (SoapObject) envelope.bodyIn;
			} else {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

	}
}
