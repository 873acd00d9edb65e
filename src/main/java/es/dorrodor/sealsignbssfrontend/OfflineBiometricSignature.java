/*
 * Describes one signature captured offline as six string properties, which ksoap2 writes as an
 * item of the offlineSignatures array in the batch sync requests. Indices 0 to 5 map to account,
 * id, instance, offlineBiometricState, providerParameter and uri in getProperty, getPropertyInfo
 * and setProperty alike, so the three switches must change together.
 */
package es.dorrodor.sealsignbssfrontend;

import java.util.Hashtable;

import org.kobjects.base64.Base64;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public final class OfflineBiometricSignature extends SoapObject
{
	private String account;

	private String id;

	private String instance;

	/**
	 * Kept as base64 text rather than bytes, so it serializes as a plain string like the other
	 * five fields.
	 */
	private String offlineBiometricState;

	private String providerParameter;

	private String uri;

	public OfflineBiometricSignature()
	{
		// This namespace must equal the one passed to addMapping in the sync calls, and
		// getPropertyInfo copies it onto each field element.
		super("http://schemas.datacontract.org/2004/07/SealSignBSSFrontend", "");
	}

	public String getAccount(String value)
	{
		return account;
	}

	public String getId(String value)
	{
		return id;
	}

	public String getInstance(String value)
	{
		return instance;
	}

	public String getOfflineBiometricState(String value)
	{
		return offlineBiometricState;
	}

	public Object getProperty(int i)
	{
		Object ret = null;
		switch(i)
		{
		case 0:
			ret = account;
			break;
		case 1:
			ret = id;
			break;
		case 2:
			ret = instance;
			break;
		case 3:
			ret = offlineBiometricState;
			break;
		case 4:
			ret = providerParameter;
			break;
		case 5:
			ret = uri;
			break;
		}
		return ret;
	}

	public int getPropertyCount()
	{
		return 6;
	}

	public void getPropertyInfo(int i, Hashtable hashtable, PropertyInfo pi)
	{
		pi.namespace = namespace;
		switch(i)
		{
		case 0:
			pi.type = String.class;
			pi.name = "account";
			break;
		case 1:
			pi.type = String.class;
			pi.name = "id";
			break;
		case 2:
			pi.type = String.class;
			pi.name = "instance";
			break;
		case 3:
			pi.type = String.class;
			pi.name = "offlineBiometricState";
			break;
		case 4:
			pi.type = String.class;
			pi.name = "providerParameter";
			break;
		case 5:
			pi.type = String.class;
			pi.name = "uri";
			break;
		}
	}

	public String getProviderParameter(String value)
	{
		return providerParameter;
	}

	public String getUri(String value)
	{
		return uri;
	}

	public void setAccount(String value)
	{
		account = value;
	}

	public void setId(String value)
	{
		id = value;
	}

	public void setInstance(String value)
	{
		instance = value;
	}

	/**
	 * Encodes the bytes here; for example, the three bytes of "u:p" become "dTpw". setProperty(3)
	 * instead stores a string as given, without encoding.
	 */
	public void setOfflineBiometricState(byte[] param)
	{
		offlineBiometricState = Base64.encode(param);
	}

	/**
	 * Casts straight to String, so a value of another type throws ClassCastException. Indices
	 * outside 0 to 5 are ignored.
	 */
	public void setProperty(int i, Object obj)
	{
		switch(i)
		{
		case 0:
			account = (String)obj;
			break;
		case 1:
			id = (String)obj;
			break;
		case 2:
			instance = (String)obj;
			break;
		case 3:
			offlineBiometricState = (String)obj;
			break;
		case 4:
			providerParameter = (String)obj;
			break;
		case 5:
			uri = (String)obj;
			break;
		}
	}

	public void setProviderParameter(String value)
	{
		providerParameter = value;
	}

	public void setUri(String value)
	{
		uri = value;
	}
}
