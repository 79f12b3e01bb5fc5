/*
 * Mutable HTTP response model read by HttpUtils.toBytes: status, reason, content type, body and
 * extra header lines. Two flags steer it: raw skips the generated headers and complete marks the
 * final part. Extra headers are stored as preformatted "Name: value" strings; setHeader replaces
 * by name while addHeader always appends.
 */
package com.solrelio.wrapped.mcs.http;

import com.solrelio.wrapped.mcs.common.IMCSDataLayer;

public class Response
{
	public Response(String reason, int statusCode, String contentType, byte[] body, boolean complete)
	{
		this.reason = (reason == null) ? "" : reason;
		this.statusCode = statusCode;
		this.contentType = (contentType == null) ? "" : contentType;
		// A null body becomes an empty array, so serializers can read its length.
		this.body = (body == null) ? new byte[0] : body;
		this.complete = complete;
	}
	
	/**
	 * Leaves the field defaults: status 0, empty reason and body, complete true, raw false.
	 */
	public Response()
	{
	}
	
	public void addHeader(String headerString)
	{
		if(headerString != null)
		{
			if(headers == null)
			{
				headers = new String[1];
				headers[0] = headerString;
			}
			else
			{
				// The array grows by one slot per call, copying all existing lines each time.
				String[] tmpHeaders = new String[headers.length + 1];
				System.arraycopy(headers, 0, tmpHeaders, 0, headers.length);
				tmpHeaders[tmpHeaders.length-1] = headerString;
				headers = tmpHeaders;
			}
		}
	}
	
	public void setHeader(String headerName, String headerValue)
	{
		if(headerName != null && headerValue != null)
		{
			String newHeader = String.format("%s: %s", headerName, headerValue);
			if(headers != null)
			{
				int foundIndex = -1;
				for(int i=0; i<headers.length; i++)
				{
					// Case-insensitive match of the name plus a colon at the start of the line, so
					// "content-type" replaces "Content-Type: text/html"; only the first matching
					// line is replaced.
					if(headers[i].regionMatches(true, 0, headerName + ":", 0, headerName.length() + 1))
					{
						foundIndex = i;
						break;
					}
				}

				if(foundIndex != -1)
				{
					headers[foundIndex] = newHeader;
				}
				else
				{
					addHeader(newHeader);
				}
			}
			else
			{
				addHeader(newHeader);
			}
		}
	}
	
	public byte[] 							getBody()           { return body;         }
	public boolean 							isComplete()        { return complete;     }
	public ResponseBodyHandler 				getBodyHandler()    { return bodyHandler;  }
	
	public void								setContentType(String mime) { contentType = mime; }
	public void 							setBody(byte[] body) { this.body = (body == null ? new byte[0] : body); }
	public void 							setComplete(boolean complete) { this.complete = complete; }
	public void 							setHttpVersion(String httpVersion){ this.httpVersion = httpVersion; }
	public void 							setRaw(boolean raw) {this.raw = raw;}
	
    public String 							reason = "";
    public int 								statusCode = 0;
    public String 							contentType = "";
    public byte[] 							body = new byte[0];
    
    // set to true if the data should be send "as is", without automatic headers
    public boolean 							raw = false;
    
    // set to true if the data contains the whole response, or false
    // if the data is only the first (or interim) part of the response
    public boolean 							complete = true;

	// optional custom headers
	public String[] 						headers = null;

    public String 							httpVersion     = "1.0";
    
    private ResponseBodyHandler 			bodyHandler;
    
    /**
     * Callback that writes a response body straight to the data layer for the given request id and
     * returns a success flag.
     */
    public abstract static class ResponseBodyHandler
	{
		public abstract boolean writeBody(Response response, int requestId, IMCSDataLayer dataLayer);
	}
	
	@Override
	public String toString()
	{
		// Lists only the status line and extra headers; content type, length and body are left
		// out.
		String res = "HTTP/" + httpVersion + " " + statusCode + " " + reason + "\r\n";
		if(headers != null) {
			for(String header : headers) {
				res += header + "\r\n";
			}
		}
		res += "\r\n";
		return res;
	}
}
