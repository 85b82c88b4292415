/* Stand-in for the billing client's call result: response 0 is success. */
package com.obsavik.billing_util;

public class IabResult
{
	final int m_nResponse;
	final String m_szMessage;

	public IabResult(int nResponse, String szMessage)
	{
		m_nResponse = nResponse;
		m_szMessage = szMessage;
	}

	public boolean isSuccess()
	{
		return 0 == m_nResponse;
	}

	public boolean isFailure()
	{
		return !isSuccess();
	}

	public String getMessage()
	{
		return m_szMessage;
	}

	public String toString()
	{
		return "IabResult: " + m_szMessage + " (response " + m_nResponse + ")";
	}
}
