package es.dorrodor.sealsignbssservice;

import java.util.Hashtable;

import org.kobjects.base64.Base64;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

/**
 * The Class OfflineBiometricSignature.
 */
public final class OfflineBiometricSignature extends SoapObject {

	/** The biometric signature type. */
	private String biometricSignatureType;
	
	/** The options. */
	private String options;
	
	/** The parameters. */
	private SignatureParameters parameters;
	
	/** The offline biometric state. */
	private String offlineBiometricState;
	
	/** The account. */
	private String account;
	
	/** The id. */
	private String id;
	
	/** The instance. */
	private String instance;
	
	/** The biometric parameters. */
	private BiometricSignatureParameters biometricParameters;
	
	/** The biometric options. */
	private String biometricOptions;

	/**
	 * Instantiates a new offline biometric signature.
	 */
	public OfflineBiometricSignature() {
		// The namespace given here is copied into every property's info by getPropertyInfo, so all
		// nine fields are written in it. The type name is left empty.
		super("http://schemas.datacontract.org/2004/07/SealSignBSSService", "");
	}

	/**
	 * Gets the account.
	 * 
	 * @param dummy the dummy
	 * @return the account
	 */
	public String getAccount(final String dummy) {
		// Like every getter in this class, the argument is ignored and only the stored field is
		// returned.
		return account;
	}

	/**
	 * Gets the biometric options.
	 * 
	 * @param dummy the dummy
	 * @return the biometric options
	 */
	public String getBiometricOptions(final String dummy) {
		return biometricOptions;
	}

	/**
	 * Gets the biometric parameters.
	 * 
	 * @param dummy the dummy
	 * @return the biometric parameters
	 */
	public BiometricSignatureParameters getBiometricParameters(final BiometricSignatureParameters dummy) {
		return biometricParameters;
	}

	/**
	 * Gets the biometric signature type.
	 * 
	 * @param dummy the dummy
	 * @return the biometric signature type
	 */
	public String getBiometricSignatureType(final String dummy) {
		return biometricSignatureType;
	}

	/**
	 * Gets the id.
	 * 
	 * @param dummy the dummy
	 * @return the id
	 */
	public String getId(final String dummy) {
		return id;
	}

	/**
	 * Gets the instance.
	 * 
	 * @param dummy the dummy
	 * @return the instance
	 */
	public String getInstance(final String dummy) {
		return instance;
	}

	/**
	 * Gets the offline biometric state.
	 * 
	 * @param dummy the dummy
	 * @return the offline biometric state
	 */
	public String getOfflineBiometricState(final String dummy) {
		return offlineBiometricState;
	}

	/**
	 * Gets the options.
	 * 
	 * @param dummy the dummy
	 * @return the options
	 */
	public String getOptions(final String[] dummy) {
		// This getter takes a string array instead of a string, but the argument is ignored all
		// the same.
		return options;
	}

	/**
	 * Gets the parameters.
	 * 
	 * @param dummy the dummy
	 * @return the parameters
	 */
	public SignatureParameters getParameters(final SignatureParameters dummy) {
		return parameters;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.ksoap2.serialization.SoapObject#getProperty(int)
	 */
	@Override
	public Object getProperty(final int index) {
		final Object result;

		// Indexes follow the alphabetical order of the field names, 0 to 8, not their declaration
		// order. getPropertyInfo and setProperty repeat the same mapping and getPropertyCount
		// gives its size, so all four must change together or values end up under the wrong
		// element names.
		switch (index) {
		case 0:
			result = account;
			break;
		case 1:
			result = biometricOptions;
			break;
		case 2:
			result = biometricParameters;
			break;
		case 3:
			result = biometricSignatureType;
			break;
		case 4:
			result = id;
			break;
		case 5:
			result = instance;
			break;
		case 6:
			result = offlineBiometricState;
			break;
		case 7:
			result = options;
			break;
		case 8:
			result = parameters;
			break;
		// Any index outside 0 to 8 yields null instead of throwing.
		default:
			result = null;
			break;
		}
		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.ksoap2.serialization.SoapObject#getPropertyCount()
	 */
	@Override
	public int getPropertyCount() {
		// Must equal the number of indexes handled in getProperty, getPropertyInfo and
		// setProperty.
		return 9;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.ksoap2.serialization.SoapObject#getPropertyInfo(int,
	 * java.util.Hashtable, org.ksoap2.serialization.PropertyInfo)
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public void getPropertyInfo(final int index, final Hashtable dummy1, final PropertyInfo info) {
		String name;
		Class type;

		// This is set before the switch, so even an out-of-range index updates the namespace while
		// name and type keep whatever the caller passed in.
		info.namespace = namespace;

		switch (index) {
		case 0:
			name = "account";
			type = String.class;
			break;
		case 1:
			name = "biometricOptions";
			type = String.class;
			break;
		case 2:
			name = "biometricParameters";
			type = BiometricSignatureParameters.class;
			break;
		case 3:
			name = "biometricSignatureType";
			type = String.class;
			break;
		case 4:
			name = "id";
			type = String.class;
			break;
		case 5:
			name = "instance";
			type = String.class;
			break;
		case 6:
			name = "offlineBiometricState";
			type = String.class;
			break;
		case 7:
			name = "options";
			type = String.class;
			break;
		case 8:
			name = "parameters";
			type = SignatureParameters.class;
			break;
		default:
			return;
		}
		info.name = name;
		info.type = type;
	}

	/**
	 * Sets the account.
	 * 
	 * @param account the new account
	 */
	public void setAccount(final String account) {
		this.account = account;
	}

	/**
	 * Sets the biometric options.
	 * 
	 * @param biometricOptions the new biometric options
	 */
	public void setBiometricOptions(final String biometricOptions) {
		this.biometricOptions = biometricOptions;
	}

	/**
	 * Sets the biometric parameters.
	 * 
	 * @param biometricParameters the new biometric parameters
	 */
	public void setBiometricParameters(final BiometricSignatureParameters biometricParameters) {
		this.biometricParameters = biometricParameters;
	}

	/**
	 * Sets the biometric signature type.
	 * 
	 * @param biometricSignatureType the new biometric signature type
	 */
	public void setBiometricSignatureType(final String biometricSignatureType) {
		this.biometricSignatureType = biometricSignatureType;
	}

	/**
	 * Sets the id.
	 * 
	 * @param id the new id
	 */
	public void setId(final String id) {
		this.id = id;
	}

	/**
	 * Sets the instance.
	 * 
	 * @param instance the new instance
	 */
	public void setInstance(final String instance) {
		this.instance = instance;
	}

	/**
	 * Sets the offline biometric state.
	 * 
	 * @param offlineBiometricState the new offline biometric state
	 */
	public void setOfflineBiometricState(final byte[] offlineBiometricState) {
		// The bytes are kept only as Base64 text, which is the form getProperty hands out.
		this.offlineBiometricState = Base64.encode(offlineBiometricState);
	}

	/**
	 * Sets the options.
	 * 
	 * @param options the new options
	 */
	public void setOptions(final String options) {
		this.options = options;
	}

	/**
	 * Sets the parameters.
	 * 
	 * @param parameters the new parameters
	 */
	public void setParameters(final SignatureParameters parameters) {
		this.parameters = parameters;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.ksoap2.serialization.SoapObject#setProperty(int,
	 * java.lang.Object)
	 */
	@Override
	public void setProperty(final int index, final Object value) {
		switch (index) {
		case 0:
			// Each value is cast to the field's type, so a value of another type throws
			// ClassCastException; null is stored as is.
			account = (String) value;
			break;
		case 1:
			biometricOptions = (String) value;
			break;
		case 2:
			biometricParameters = (BiometricSignatureParameters) value;
			break;
		case 3:
			biometricSignatureType = (String) value;
			break;
		case 4:
			id = (String) value;
			break;
		case 5:
			instance = (String) value;
			break;
		case 6:
			// This stores the text as given, with no Base64 step, unlike setOfflineBiometricState,
			// which encodes raw bytes.
			offlineBiometricState = (String) value;
			break;
		case 7:
			options = (String) value;
			break;
		case 8:
			parameters = (SignatureParameters) value;
			break;
		// Unknown indexes are ignored without error.
		default:
			break;
		}
	}
}
