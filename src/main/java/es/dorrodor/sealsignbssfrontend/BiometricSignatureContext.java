/*
 * Holds the two values a begin-signature reply carries: a biometric state as bytes and an instance
 * string. It exposes them to ksoap2 as indexed properties 0 and 1. The service client fills it by
 * passing each reply property to setProperty by position, so the reply's element order decides
 * which field gets which value.
 */
package es.dorrodor.sealsignbssfrontend;

import java.util.Hashtable;

import org.kobjects.base64.Base64;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public final class BiometricSignatureContext extends SoapObject
{
	private String instance;

	private byte[] biometricState;

	public BiometricSignatureContext()
	{
		super("", "");
	}

	public byte[] getBiometricState(byte[] v)
	{
		return biometricState;
	}

	public String getInstance(String v)
	{
		return instance;
	}

	public Object getProperty(int i)
	{
		Object ret = null;
		switch(i)
		{
		case 0:
			ret = biometricState;
			break;
		case 1:
			ret = instance;
			break;
		}
		return ret;
	}

	public int getPropertyCount()
	{
		return 2;
	}

	public void getPropertyInfo(int i, Hashtable hashtable, PropertyInfo pi)
	{
		switch(i)
		{
		case 0:
			pi.type = byte[].class;
			pi.name = "biometricState";
			break;
		case 1:
			pi.type = String.class;
			pi.name = "instance";
			break;
		}
	}

	public void setBiometricState(byte[] value)
	{
		biometricState = value;
	}

	public void setInstance(String value)
	{
		instance = value;
	}

	public void setProperty(int i, Object obj)
	{
		switch(i)
		{
		case 0:
			// Index 0 expects a SoapPrimitive whose text is base64 and stores the decoded bytes,
			// so getProperty(0) hands back raw bytes, not text. Indices other than 0 and 1 are
			// ignored here and give null from getProperty.
			biometricState = Base64.decode(((SoapPrimitive)obj).toString());
			break;
		case 1:
			instance = ((SoapPrimitive)obj).toString();
			break;
		}
	}
}
