/*
 * Wraps a stream or a byte array slice as an Apache HttpCore session input buffer, so its line and
 * byte reading can parse data already held in memory.
 */
package com.solrelio.wrapped.mcs.http.android;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.apache.http.impl.io.AbstractSessionInputBuffer;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

public class SessionInputBuffer_AT extends AbstractSessionInputBuffer
{
	public SessionInputBuffer_AT(final InputStream inputStream, final int buffersize, final HttpParams params) 
    {
		super();
		super.init(inputStream, buffersize, params);
    }
    
	public SessionInputBuffer_AT(final InputStream inputStream, final int buffersize)
    {
    		this(
    				inputStream, 
    				buffersize,
    				new BasicHttpParams()
    				);
    
    }
    
    
    public SessionInputBuffer_AT(final InputStream is)
    {
    		// The shorter constructors default to a 16-byte buffer and new BasicHttpParams.
    		this(
    			is, 
    			16
    		);

    }

    public SessionInputBuffer_AT(byte[] buffer, int count) {
    	this(
    			new ByteArrayInputStream(buffer, 0, count)
    	);

	}

    /**
     * Always reports data as available, whatever the timeout.
     */
    @Override
    public boolean isDataAvailable(final int timeout) {
    	return true;
    }
}
