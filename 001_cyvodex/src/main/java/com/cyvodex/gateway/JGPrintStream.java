/*
 * Wraps a PrintStream so that output can be redirected per thread. A thread counts as redirected
 * while threadBuffers holds an entry for its id; register adds that entry and unregister removes
 * it. Each print, println, format, write and most append calls on a redirected thread funnel into
 * _print. _print sends the text to the server through %Net.Remote.Gateway %WriteOutput, using the
 * IRIS object from GatewayContext, and keeps the text in the thread's buffer only if that call
 * throws; getBufferContents later drains that buffer. Threads without an entry pass straight
 * through to the wrapped stream.
 */
package com.cyvodex.gateway;

import com.cyvodex.jdbc.IRIS;

import java.io.PrintStream;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Output is sent to the server for threads registered in threadBuffers; unregistered threads
 * write straight to the wrapped stream.
 */
class JGPrintStream extends PrintStream {
	/**
	 * Keyed by Thread.getId; the presence of an entry, even an empty buffer, is what switches a
	 * thread to redirected output.
	 */
	public static ConcurrentHashMap<Long, StringBuffer> threadBuffers = new ConcurrentHashMap<Long, StringBuffer>();
	public void register()
	{
		Long threadNo = Thread.currentThread().getId();
		StringBuffer out = new StringBuffer();
		threadBuffers.put(threadNo, out);
	}
	public StringBuffer getOutBuffer()
	{
		Long threadNo = Thread.currentThread().getId();               
		return threadBuffers.get(threadNo);
	}

	JGPrintStream(PrintStream p) {
		super(p);
	}
	/**
	 * Is false for unregistered threads, and true only when text has been buffered after a failed
	 * send to the server.
	 */
	protected boolean wasWrittenTo()
	{
		StringBuffer outputBuffer = getOutBuffer();
		if (outputBuffer != null)
			return !(outputBuffer.length() == 0);
		else
			return false;
	}
	/**
	 * Requires the calling thread to be registered, since the buffer is read without a null check.
	 */
	protected String getBufferContents()
	{
		StringBuffer outputBuffer = getOutBuffer();
		String str = outputBuffer.toString();
		// Clears the buffer by swapping in a fresh one, so the thread stays registered after the
		// read.
		emptyBuffer();
		return str;
	}
	protected void emptyBuffer()
	{
		Long threadNo = Thread.currentThread().getId();       
		threadBuffers.remove(threadNo);
		register();
	}
	@Override
	public void print(String s) {
		_print(String.valueOf(s),false);
	}
	@Override
	public void println(String s) {
		_print(String.valueOf(s),true);
	}
	@Override
	public void print(boolean b) {
		_print(String.valueOf(b),false);
	}
	@Override
	public void println(boolean b) {
		_print(String.valueOf(b),true);
	}
	@Override
	public void print(char c) {
		_print(String.valueOf(c),false);
	}
	@Override
	public void println(char c) {
		_print(String.valueOf(c),true);
	}    
	@Override
	public void print(char[] s) {
		_print(String.valueOf(s),false);
	}
	@Override
	public void println(char[] s) {
		_print(String.valueOf(s),true);
	}
	@Override
	public void print(double d) {
		_print(String.valueOf(d),false);
	}
	@Override
	public void println(double d) {
		_print(String.valueOf(d),true);
	}
	@Override
	public void print(float f) {
		_print(String.valueOf(f),false);
	}
	@Override
	public void println(float f) {
		_print(String.valueOf(f),true);
	}
	@Override
	public void print(int i) {
		_print(String.valueOf(i),false);
	}
	@Override
	public void println(int i) {
		_print(String.valueOf(i),true);
	}
	@Override
	public void print(long l) {
		_print(String.valueOf(l),false);
	}
	@Override
	public void println(long l) {
		_print(String.valueOf(l),true);
	}
	@Override
	public void print(Object obj) {
		_print(String.valueOf(obj),false);
	}
	@Override
	public void println(Object obj) {
		_print(String.valueOf(obj),true);
	}
	@Override
	public void println() {
		_print("",true);
	}
	public void _print(String str, boolean addCRLF) {
		StringBuffer buffer = new StringBuffer();
		buffer.append(str);

		StringBuffer outputBuffer = getOutBuffer();

		// A null buffer means the current thread is unregistered, so the text bypasses the server
		// entirely.
		if(outputBuffer == null)
		{
			PrintStream originalOutputStream = (PrintStream)out;
			if(addCRLF)
				originalOutputStream.println(str);
			else
				originalOutputStream.print(str);

			return;
		}


		try
		{
			IRIS iris = GatewayContext.getIRIS();                   
			// For line output, "\r\n" is passed as a separate extra argument rather than being
			// appended to the text.
			if(addCRLF)
				iris.classMethodVoid("%Net.Remote.Gateway", "%WriteOutput", buffer.toString(),"\r\n");
			else
				iris.classMethodVoid("%Net.Remote.Gateway", "%WriteOutput", buffer.toString());
		}
		catch (Exception e)
		{
			// Reached when the server call throws, including when getIRIS returned null. For
			// example, a failing println("ok") stores "ok\r\n".
			outputBuffer.append(str);
			if (addCRLF) {
				outputBuffer.append('\r'); // equivalent to print(str) + newLine()
				outputBuffer.append('\n');
			}
		}
	}
	public void unregister()
	{
		Long threadNo = Thread.currentThread().getId();
		threadBuffers.remove(threadNo);
	}
	@Override
	public void write(byte[] buf, int off, int len) {
		// Copies only the requested slice before decoding it with the default charset; for
		// example, off=2 and len=3 over "abcdef" prints "cde".
		byte[] b = new byte[len];
		System.arraycopy( buf, off, b, 0, len);
		print(new String(b));
	}
	@Override
	public void write(int b) {
		byte[] ba = new byte[1];
		// Only the low 8 bits of the int are kept, as the PrintStream contract specifies.
		ba[0] = (byte) b;
		print(new String(ba));
	}
	
	/**
	 * For registered threads the character is printed like other output and this stream is returned.
	 */
	@Override public PrintStream append(char c) {
		StringBuffer outputBuffer = getOutBuffer();

		if(outputBuffer == null)
		{
			PrintStream originalOutputStream = (PrintStream)out;
			return originalOutputStream.append(c);
		}
		else
		{
			_print(String.valueOf(c), false);
			return this;
		}
	}
	@Override public PrintStream append(CharSequence csq) {
		StringBuffer outputBuffer = getOutBuffer();

		if(outputBuffer == null)
		{
			PrintStream originalOutputStream = (PrintStream)out;
			return originalOutputStream.append(csq);
		}
		else
		{
			_print(String.valueOf(csq), false);
			return this;
		}
	}
	@Override public PrintStream append(CharSequence csq, int start, int end) {
		StringBuffer outputBuffer = getOutBuffer();

		if(outputBuffer == null)
		{
			PrintStream originalOutputStream = (PrintStream)out;
			return originalOutputStream.append(csq, start, end);
		}
		else
		{
			// The slice is taken after String.valueOf, so a null csq is treated as the text
			// "null".
			_print(String.valueOf(csq).substring(start, end), false);
			return this;
		}
	}
	/**
	 * Registered threads always report no error, because their failed sends fall back to the
	 * buffer.
	 */
	@Override public boolean checkError() {
		StringBuffer outputBuffer = getOutBuffer();

		if(outputBuffer == null)
		{
			PrintStream originalOutputStream = (PrintStream)out;
			return originalOutputStream.checkError();
		}
		else
			return false;
	}
	@Override public PrintStream format(Locale locale, String format, Object... args) {
		_print(String.format(locale, format, args), false);
		return this;
	}
	@Override public PrintStream format(String format, Object... args) {
		_print(String.format(format, args), false);
		return this;
	}
	/**
	 * Only unregistered threads close the wrapped stream; for registered threads close does
	 * nothing, and flush below behaves the same way.
	 */
	@Override public void close() {
		StringBuffer outputBuffer = getOutBuffer();

		if(outputBuffer == null)
		{
			PrintStream originalOutputStream = (PrintStream)out;
			originalOutputStream.close();
		}

	}
	@Override public void flush() {

		StringBuffer outputBuffer = getOutBuffer();

		if(outputBuffer == null)
		{
			PrintStream originalOutputStream = (PrintStream)out;
			originalOutputStream.flush();
		}		
	}
}
