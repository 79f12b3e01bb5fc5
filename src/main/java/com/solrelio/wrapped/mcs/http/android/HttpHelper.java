/*
 * Turns buffered bytes into a Request. The Apache HttpCore parser reads the request line and
 * headers through a session input buffer over the same bytes. The body is cut out by finding the
 * blank line after the headers and applying Content-Length. Every header becomes a parameter
 * entry, and a null result means the body has not fully arrived.
 */
package com.solrelio.wrapped.mcs.http.android;

import com.solrelio.wrapped.mcs.http.Request;

import java.io.IOException;
import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.RequestLine;
import org.apache.http.impl.io.HttpRequestParser;
import org.apache.http.message.BasicLineParser;
import org.apache.http.params.BasicHttpParams;

public class HttpHelper
{
	protected static class ContentInfo
	{
		public ContentInfo(int offset, int length)
		{
			this.offset = offset;
			this.length = length;
		}
		public final int offset;
		public final int length;
	};

	/**
	 * The body starts after the first CRLFCRLF; the result is null if none is found or fewer than
	 * Content-Length bytes follow it. Example: headers ending at offset 60 in a 100-byte buffer
	 * give length 30 for Content-Length 30, and null for Content-Length 50.
	 */
	protected static ContentInfo findContentInfo(byte[] buffer, int bufferLen, Header clHeader)
	{
		int contentLength = 0;
		if(clHeader != null)
		{
			String strCL = clHeader.getValue();
			int pos = 0;
			for(pos = 0; pos < strCL.length(); pos++)
			{
				if(!Character.isSpace(strCL.charAt(pos)))
				{
					break;
				}
			}
			// Leading whitespace is skipped; a value parseInt rejects, such as one with trailing
			// spaces, throws to the caller.
			contentLength = Integer.parseInt(strCL.substring(pos));
		}

		// The bound keeps the four-byte look-ahead inside valid data.
		for(int pos=0; pos <= bufferLen-4; pos++)
		{
			if(buffer[pos] == '\r' && buffer[pos+1] == '\n' && buffer[pos+2] == '\r' && buffer[pos+3] == '\n')
			{
				pos += 4;
				int remainingLength = bufferLen - pos;
				if(contentLength > remainingLength)
				{
					return null;
				}
				else if(contentLength < remainingLength)
				{
					// Bytes past Content-Length are left out of the body.
					remainingLength = contentLength;
				}
				return new ContentInfo(pos, remainingLength);
			}
		}
		return null;
	}

	
    public static Request parseRequest(byte[] buffer, int bufferLen ) throws IOException, HttpException
    {
        BasicHttpParams httpParams = new BasicHttpParams();
        SessionInputBuffer_AT in = new SessionInputBuffer_AT(buffer, bufferLen);
        
        HttpRequestParser requestParser = new HttpRequestParser(in, BasicLineParser.DEFAULT, new ProxyHttpRequestFactory(), httpParams);
        HttpRequest request = (HttpRequest) requestParser.parse();
        
        byte[] body = null;
        if(request instanceof HttpEntityEnclosingRequest)
        {
            HttpEntityEnclosingRequest eRequest = (HttpEntityEnclosingRequest)request;
            ContentInfo ci = HttpHelper.findContentInfo(buffer, bufferLen, eRequest.getFirstHeader("Content-Length"));
            if(ci == null)
            {
            	return null;
            }

    		// A zero-length body leaves body null.
    		if(ci.length > 0)
    		{
    			body = new byte[ci.length];
    			System.arraycopy(buffer, ci.offset, body, 0, ci.length);
    		}
        }

		HashMap parameters = new HashMap();
		Header[] headers = request.getAllHeaders();
		for(Header header : headers)
		{
			// A repeated header name keeps only its last value.
			parameters.put(header.getName(), header.getValue());
		}
        
        RequestLine requestLine = request.getRequestLine();
        return new Request(requestLine.getUri(), requestLine.getMethod(), body, parameters);
    }
}
