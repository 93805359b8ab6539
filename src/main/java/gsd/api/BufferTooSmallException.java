/*
 * An IOException that carries how many bytes were required; only classes in gsd.api can create it.
 */
package gsd.api;

import java.io.IOException;

public
class BufferTooSmallException extends IOException
{
	private int required;
	
	private static final long serialVersionUID = 1L;	

	BufferTooSmallException(int required)
	{
		this.required = required;
	}
	
	public int getRequired()
	{
		return required;
	}
}
