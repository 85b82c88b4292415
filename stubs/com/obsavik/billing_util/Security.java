/* Stand-in for the billing client's signature check; it does the real work: X.509 RSA keys, SHA1withRSA signatures. */
package com.obsavik.billing_util;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

public class Security
{
	/** Returns null for a key that can't be decoded; verify then answers false. */
	public static PublicKey generatePublicKey(String szKey)
	{
		try
		{
			return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(szKey)));
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public static boolean verify(PublicKey cKey, String szData, String szSignature)
	{
		try
		{
			Signature cSig = Signature.getInstance("SHA1withRSA");
			cSig.initVerify(cKey);
			cSig.update(szData.getBytes("UTF-8"));
			return cSig.verify(Base64.getDecoder().decode(szSignature));
		}
		catch (Exception e)
		{
			return false;
		}
	}
}
