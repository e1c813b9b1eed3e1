package com.cyvodex.cloud.utils;

import com.amazonaws.DefaultRequest;
import com.amazonaws.auth.AWS4Signer;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.http.HttpMethodName;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpCoreContext;
import org.apache.http.util.EntityUtils;

/**
 * Apache HTTP client request interceptor that signs each request with AWS Signature Version 4,
 * using the SDK's AWS4Signer. The request (method, target host, path, query, body and the
 * headers set so far) is copied into an SDK request, signed there, and the headers the signer
 * adds (Host, X-Amz-Date, Authorization, X-Amz-Security-Token for session credentials) are set
 * back on the outgoing request.
 */
public class AWSSigningInterceptor implements HttpRequestInterceptor {

	private final String service;
	private final AWS4Signer signer;
	private final AWSCredentialsProvider awsCredentialsProvider;

	/**
	 * @param service The AWS service name the signed requests are made out to, e.g. "healthlake"
	 * @param signer The signer, with its service and region names set
	 * @param awsCredentialsProvider Provides the credentials for each request
	 */
	public AWSSigningInterceptor(String service, AWS4Signer signer, AWSCredentialsProvider awsCredentialsProvider) {
		this.service = service;
		this.signer = signer;
		this.awsCredentialsProvider = awsCredentialsProvider;
	}

	/**
	 * Sign the request. It runs before the client's standard interceptors, so the request URI is
	 * the path and query only and the target host comes from the context.
	 * @param request The request about to be sent
	 * @param context The execution context, holding the target host
	 * @throws HttpException If the request line does not hold a valid URI
	 * @throws IOException If the body cannot be read
	 */
	@Override
	public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
		URI uri;
		try {
			uri = new URI(request.getRequestLine().getUri());
		} catch (URISyntaxException e) {
			throw new HttpException("Invalid request URI: " + request.getRequestLine().getUri(), e);
		}

		DefaultRequest<?> signableRequest = new DefaultRequest<Object>(service);
		HttpHost host = HttpCoreContext.adapt(context).getTargetHost();
		signableRequest.setEndpoint(URI.create(host.toURI()));
		signableRequest.setHttpMethod(HttpMethodName.fromValue(request.getRequestLine().getMethod()));
		// The path as it goes on the wire (already encoded once); the signer encodes it again for
		// the canonical request, as the SDK does for its own non-S3 requests.
		signableRequest.setResourcePath(uri.getRawPath());

		// Query parameters are given decoded; the signer encodes and sorts them.
		Map<String, List<String>> parameters = new HashMap<String, List<String>>();
		for (NameValuePair pair : new URIBuilder(uri).getQueryParams()) {
			List<String> values = parameters.get(pair.getName());
			if (values == null) {
				values = new ArrayList<String>();
				parameters.put(pair.getName(), values);
			}
			values.add(pair.getValue());
		}
		signableRequest.setParameters(parameters);

		// The body is hashed into the signature. A streamed body can be read only once, so it is
		// buffered in memory and the request sends the buffered copy, with its length rather than
		// chunked. A request without a body signs an empty payload.
		byte[] body = new byte[0];
		if (request instanceof HttpEntityEnclosingRequest) {
			HttpEntityEnclosingRequest entityRequest = (HttpEntityEnclosingRequest) request;
			HttpEntity entity = entityRequest.getEntity();
			if (entity != null) {
				BufferedHttpEntity bufferedEntity = new BufferedHttpEntity(entity);
				entityRequest.setEntity(bufferedEntity);
				body = EntityUtils.toByteArray(bufferedEntity);
			}
		}
		signableRequest.setContent(new ByteArrayInputStream(body));

		// Content-Length is not signed: the client sets it itself, later, from the entity.
		for (Header header : request.getAllHeaders()) {
			if (!"Content-Length".equalsIgnoreCase(header.getName())) {
				signableRequest.addHeader(header.getName(), header.getValue());
			}
		}

		signer.sign(signableRequest, awsCredentialsProvider.getCredentials());

		for (Map.Entry<String, String> header : signableRequest.getHeaders().entrySet()) {
			request.setHeader(header.getKey(), header.getValue());
		}
	}
}
