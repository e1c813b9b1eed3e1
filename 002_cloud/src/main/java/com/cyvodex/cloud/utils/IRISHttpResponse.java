package com.cyvodex.cloud.utils;

/**
 * An HTTP response as handed to the host: HttpUtil.getIRISHttpResponse fills it from an Apache
 * response, and the HealthLake adapters return it (outbound) or pass it to CreateInboundInput
 * (inbound). The host reads it through its getters.
 */
public class IRISHttpResponse {

	private String httpVersion;
	private String statusLine;
	private int statusCode;
	private String reasonPhrase;
	private String contentType;
	private String contentLength;
	private byte[] data;

	/**
	 * Get the HTTP protocol version, e.g. "HTTP/1.1".
	 * @return The HTTP protocol version
	 */
	public String getHttpVersion() {
		return httpVersion;
	}

	public void setHttpVersion(String httpVersion) {
		this.httpVersion = httpVersion;
	}

	/**
	 * Get the whole status line, e.g. "HTTP/1.1 200 OK".
	 * @return The HTTP status line
	 */
	public String getStatusLine() {
		return statusLine;
	}

	public void setStatusLine(String statusLine) {
		this.statusLine = statusLine;
	}

	/**
	 * Get the HTTP status code, e.g. 200.
	 * @return The HTTP status code
	 */
	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	/**
	 * Get the reason phrase of the status line, e.g. "OK".
	 * @return The HTTP reason phrase
	 */
	public String getReasonPhrase() {
		return reasonPhrase;
	}

	public void setReasonPhrase(String reasonPhrase) {
		this.reasonPhrase = reasonPhrase;
	}

	/**
	 * Get the value of the Content-Type header.
	 * @return The content type, or null if the response had no such header
	 */
	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	/**
	 * Get the value of the Content-Length header, as text.
	 * @return The content length, or null if the response had no such header (e.g. chunked)
	 */
	public String getContentLength() {
		return contentLength;
	}

	public void setContentLength(String contentLength) {
		this.contentLength = contentLength;
	}

	/**
	 * Get the response body.
	 * @return The body bytes; empty when the response had no entity
	 */
	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
}
