package com.solrelio.wrapped.mcs.http;

public class HttpUtils
{
	public static String extractPath(String strURL)
	{
		if(strURL == null)
		{
			return null;
		}
		int endNoPath = 0;
		int pos = strURL.indexOf("://", 0);
		if(pos > 0)
		{
			endNoPath = pos + 3;
		}
		pos = strURL.indexOf("/", endNoPath);
		if(pos > 0)
		{
			endNoPath = pos;
		}
		else if(endNoPath > 0)
		{
			return "/";
		}
		if(endNoPath > 0)
		{
			return strURL.substring(endNoPath);
		}
		return strURL;
	}
	
	public static byte[] toBytes(Response response)
	{
		// If it is raw data, do nothing
		if(response.raw)
		{
			return response.body;
		}
		
		// Otherwise get the headers
		StringBuilder builder = new StringBuilder();
		
		// Add status line
		builder.append("HTTP/1.0");
		builder.append(' ');
		builder.append(response.statusCode);
		builder.append(' ');
		builder.append(response.reason);
		builder.append("\r\n");

		// Add common headers
		if(response.contentType.length() > 0)
		{
			builder.append("Content-Type: ");
			builder.append(response.contentType);
			builder.append("\r\n");
		}

		// Add the content length if the complete data is presented
		if(response.complete)
		{
			builder.append("Content-Length: ");
			builder.append(response.body.length+"\r\n");
		}
		
		if(response.headers != null )
		{
			for(int i=0; i<response.headers.length; i++)
			{
				builder.append(response.headers[i]);
				builder.append("\r\n");
			}
		}
		
		// Now append empty line
		builder.append("\r\n");
		
		// Convert to bytes
		byte[] headers = builder.toString().getBytes();
		
		// Now check for the incoming body
		if(response.body.length < 1)
		{
			return headers;
		}
		
		// Fill in the full header and return it
		byte[] fullResponse = new byte[headers.length+response.body.length];
		System.arraycopy(headers, 0, fullResponse, 0, headers.length);
		System.arraycopy(response.body, 0, fullResponse, headers.length, response.body.length);
		return fullResponse;
	}
}
