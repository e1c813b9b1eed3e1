package com.cyvodex.cloud.utils;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

/**
 *
 *  Utility methods for HTTP processing
 */
public class HttpUtil {
	
	/**
	 * Get HTTP protocol version in use.
	 * @param response The HTTP response object
	 * @return The HTTP protocol version in use
	 */
	public static String getProtocolVersion(HttpResponse response) {
		return response.getProtocolVersion().toString();
	}
	
	/**
	 * Get HTTP response status line.
	 * @param response The HTTP response object
	 * @return The HTTP response status line
	 */
	public static String getStatusLine(HttpResponse response) {
		return response.getStatusLine().toString();
	}
	
	/**
	 * Get HTTP response status code. 
	 * @param response The HTTP response object
	 * @return The HTTP response status code
	 */
	public static int getStatusCode(HttpResponse response) {
		return response.getStatusLine().getStatusCode();
	}

	/**
	 * Get HTTP response reason phrase.
	 * @param response The HTTP response object
	 * @return The HTTP response reason phrase
	 */
	public static String getReasonPhrase(HttpResponse response) {
		return response.getStatusLine().getReasonPhrase();
	}
	
	/**
	 * Get HTTP response content type header.
	 * @param response The HTTP response object
	 * @return The HTTP response content type header as a string
	 */
	public static String getContentType(HttpResponse response) {
		// The first Content-Type header's value is used; a response without the header gives null.
		Header typeHeader = response.getFirstHeader("Content-Type");
		return (typeHeader != null) ? typeHeader.getValue() : null;
	}
	
	/**
	 * Get HTTP response content length header.
	 * @param response The HTTP response object
	 * @return The HTTP response content length header as a string
	 */
	public static String getContentLength(HttpResponse response) {
		// As with the content type, this returns the header's value, and a missing
		// Content-Length header (as with chunked responses) gives null.
		Header lengthHeader = response.getFirstHeader("Content-Length");
		return (lengthHeader != null) ? lengthHeader.getValue() : null;
	}
	
	/**
	 * Get HTTP response entity content.
	 * @param response The HTTP response object
	 * @return The HTTP response entity content
	 * @throws IOException If an IO Exception occurred
	 */
	public static byte[] getContent(HttpResponse response) throws IOException {
		final ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		final HttpEntity entity = response.getEntity();
		if (entity != null) {
			// The entity is read whole into memory, so a large body costs its full size in heap.
			entity.writeTo(outStream);
		}
		// Closing a ByteArrayOutputStream has no effect, so toByteArray() still works after it;
		// with no entity the result is an empty array, never null.
		outStream.close();
		return outStream.toByteArray();
	}
		
	/**
	 * Get a JSON representation of the HTTP response.
	 * @param response The HTTP response object
	 * @return The JSON representation of the HTTP response
	 */
	public static String getResponseJson(HttpResponse response) {
		final HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("ProtocolVersion", response.getProtocolVersion().toString());
		map.put("StatusLine", response.getStatusLine().toString());
		map.put("StatusCode", response.getStatusLine().getStatusCode());
		map.put("ReasonPhrase", response.getStatusLine().getReasonPhrase());
		Header typeHeader = response.getFirstHeader("Content-Type");
		// A missing Content-Type gives an empty string here, whereas getIRISHttpResponse stores
		// null.
		map.put("ContentType", (typeHeader != null) ? typeHeader.getValue() : "");
		Header lengthHeader = response.getFirstHeader("Content-Length");
		// A missing header gives the number 0 while a present one gives its value as a string, so
		// the JSON ContentLength may be either type.
		map.put("ContentLength", (lengthHeader != null) ? lengthHeader.getValue() : 0);
		return new Gson().toJson(map);
	}

	/**
	 * Get the IRIS HTTP Response.
	 * @param response The HTTP response object
	 * @return The IRIS HTTP response
	 * @throws IOException If an IO Exception occurred
	 */
	public static IRISHttpResponse getIRISHttpResponse(HttpResponse response) throws IOException {
		IRISHttpResponse irisResponse = new IRISHttpResponse();
		irisResponse.setHttpVersion(response.getProtocolVersion().toString());
		irisResponse.setStatusLine(response.getStatusLine().toString());
		irisResponse.setStatusCode(response.getStatusLine().getStatusCode());
		irisResponse.setReasonPhrase(response.getStatusLine().getReasonPhrase());
		// Unlike getResponseJson, missing headers are stored as null rather than as an empty
		// string or 0.
		irisResponse.setContentType(getContentType(response));
		irisResponse.setContentLength(getContentLength(response));
		final ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		final HttpEntity entity = response.getEntity();
		if (entity != null) {
			// Same body read as getContent: the whole entity is copied to memory, and no entity
			// gives empty data.
			entity.writeTo(outStream);
		}
		outStream.close();
		irisResponse.setData(outStream.toByteArray());
		return irisResponse;
	}
}
