/*
 * Holds a request's URI, method, body and a name-to-value map. The map is filled first from the
 * URI query string, then overlaid by caller-supplied entries such as header values. toString
 * rebuilds request text with each map entry as a header line.
 */
package com.solrelio.wrapped.mcs.http;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Request
{
	private String 							uri;
	private String 							method;
	private String 							version;
	private byte[] body;
	
	private HashMap							parameters = new HashMap();
	
	public Request(String uri, String method, byte[] body, HashMap parameters)
	{
		// Query values are parsed first, so a supplied entry with the same name replaces them.
		this(uri, method, body);
	    this.parameters.putAll(parameters);
	}
	
	public Request(String uri, String method, byte[] body)
	{
		this.uri 		= (uri == null) ? "" : uri;
		this.method 	= (method == null) ? "" : method;
		this.body 		= body;
		this.version 	= "1.0";
		parseQuery();
	}
	
	protected void parseQuery()
	{
		int pos = uri.indexOf('?');
		if(pos >= 0)
		{
			String query = uri.substring(pos + 1);
			String[] parts = query.split("&");
			for(String part : parts)
			{
				String[] nameValue = part.split("=");
				// Pieces without exactly one '=' are dropped: for "a=1&b&c=2=3" only a maps to 1.
				// Values are not URL-decoded.
				if(nameValue.length == 2)
				{
					parameters.put(nameValue[0], nameValue[1]);
				}
			}
		}
	}    
	
	public byte[] getBody()   { return body;   	}
	public String getMethod() { return method;  }
	public String getParameter(String key)
	{
		if(parameters != null && parameters.containsKey(key))
		{
			return (String)parameters.get(key);
		}
		return null;
	}
	
	public HashMap getParameters()
	{
		return parameters;
	}

	public String getUri()
	{
		return uri;
	}
	
	@Override
	public String toString()
	{
		String res = method + " " + uri + " " + "HTTP/" + version + "\r\n";
		for(Iterator it = parameters.entrySet().iterator(); it.hasNext(); )
		{
			Map.Entry setValue = (Map.Entry) it.next();
			res += (String) setValue.getKey() + ": " + (String) setValue.getValue() + "\r\n";
		}
		
		res += "\r\n";
		if(body != null && body.length > 0)
		{
			// Body bytes are decoded with the platform default charset.
			res += new String(body);
		}
		return res;
	}
}
