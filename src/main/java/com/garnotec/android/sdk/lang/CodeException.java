package com.garnotec.android.sdk.lang;

import java.io.IOException;

/**
 * Base class for framework exceptions.
 * Extends {@link java.io.IOException} class to unify exception types
 * and adds more informative error code.
 * 
 */
public class CodeException extends IOException {

	/** No error code specified. */
	public static final int UNDEFINED_ERROR_CODE = Integer.MIN_VALUE;
	
	/** No Error message specified */
	public static final String UNDEFINED_MESSAGE = "";

	/** Error code. */
	protected final int code;

	/**
	 * Creates new instance of CodeException
	 *   
	 * @param code Exception code.
	 * @param message Exception message.
	 * @param cause Initial exception object.
	 *   
	 */
	public CodeException(int code, String message, Throwable cause)
	{
		super(message, cause);
		this.code = code;
	}

	/**
	 * Creates new instance of CodeException
	 *   
	 * @param code Exception code.
	 * @param message Exception message.
	 *   
	 */
	public CodeException(int code, String message)
	{
		this(code, message, null);
	}

	/**
	 * Creates new instance of CodeException
	 *   
	 * @param code Exception code.
	 *   
	 */
	public CodeException(int code)
	{
		this(code, CodeException.UNDEFINED_MESSAGE, null);
	}
	
	/**
	 * Creates new instance of CodeException
	 * 
	 */
	public CodeException() {
		// Integer.MIN_VALUE marks that no code was given.
		this(UNDEFINED_ERROR_CODE, UNDEFINED_MESSAGE, null);
	}
	
	/**
	 * Creates new instance of CodeException
	 *   
	 * @param message Exception message.
	 * @param cause Initial exception object.
	 *   
	 */
	public CodeException(String message, Throwable cause) 
	{
		this(UNDEFINED_ERROR_CODE, message, cause);
	}
	
	/**
	 * Creates new instance of CodeException
	 *
	 * @param cause Initial exception object.
	 */
	public CodeException(Throwable cause) 
	{
		this(UNDEFINED_ERROR_CODE, UNDEFINED_MESSAGE, cause);
	}	
	
	/**
	 * Creates new instance of CodeException
	 *   
	 * @param message Exception message.
	 *   
	 */	
	public CodeException(String message) 
	{
		this(UNDEFINED_ERROR_CODE, message, null);
	}	

  /** {@inheritDoc} */
  @Override
  public String toString() {
    // The text starts with the numeric code and the name from getCodeName, then the standard
    // Throwable text on a new line. For example, code 4 with no name gives "Exception Code: 4()".
    return "Exception Code: " + Integer.toString(code) + "(" + getCodeName(this.code) + ")\n" + super.toString();
  }

  /**
   * Subclasses override this to turn a code into a readable name. The base class knows no names
   * and returns an empty string for every code.
   */
  protected String getCodeName(int code) {
    return "";
  }
	
}
