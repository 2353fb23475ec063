/*
 * Lists personal data kinds, each paired with a short request parameter name.
 */
package com.valvonex.sdk;

public enum PiiDataType
{
	EMAIL ("e"),
	PHONE_NUMBER ("p");

	private String paramName;

	PiiDataType(String paramName)
	{
		this.paramName = paramName;
	}

	public String getParamName()
	{
		return paramName;
	}
}
