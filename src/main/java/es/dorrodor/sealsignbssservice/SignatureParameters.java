package es.dorrodor.sealsignbssservice;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

/**
 * The Class SignatureParameters.
 */
public final class SignatureParameters extends SoapObject {
	
	/** The postal code. */
	private String postalCode;
	
	/** The city. */
	private String city;
	
	/** The signer role. */
	private String signerRole;
	
	/** The state. */
	private String state;
	
	/** The reason. */
	private String reason;
	
	/** The country. */
	private String country;
	
	/** The policy digest. */
	private String policyDigest;
	
	/** The policy cms qualifier uri. */
	private String policyCMSQualifierURI;
	
	/** The policy identifier. */
	private String policyIdentifier;
	
	/** The reference. */
	private String reference;
	
	/** The pdf parameters. */
	private PDFSignatureParameters pdfParameters;

	/**
	 * Instantiates a new signature parameters.
	 */
	public SignatureParameters() {
		// Both namespace and type name are empty. Unlike the other two types, getPropertyInfo
		// never reads this namespace and instead picks one per index.
		super("", "");
	}

	/**
	 * Gets the city.
	 * 
	 * @param dummy the dummy
	 * @return the city
	 */
	public String getCity(final String dummy) {
		// Like every getter in this class, the argument is ignored and only the stored field is
		// returned.
		return city;
	}

	/**
	 * Gets the country.
	 * 
	 * @param dummy the dummy
	 * @return the country
	 */
	public String getCountry(final String dummy) {
		return country;
	}

	/**
	 * Gets the pdf parameters.
	 * 
	 * @param dummy the dummy
	 * @return the pdf parameters
	 */
	public PDFSignatureParameters getPdfParameters(final PDFSignatureParameters dummy) {
		return pdfParameters;
	}

	/**
	 * Gets the policy cms qualifier uri.
	 * 
	 * @param dummy the dummy
	 * @return the policy cms qualifier uri
	 */
	public String getPolicyCMSQualifierURI(final String dummy) {
		return policyCMSQualifierURI;
	}

	/**
	 * Gets the policy digest.
	 * 
	 * @param dummy the dummy
	 * @return the policy digest
	 */
	public String getPolicyDigest(final String dummy) {
		return policyDigest;
	}

	/**
	 * Gets the policy identifier.
	 * 
	 * @param dummy the dummy
	 * @return the policy identifier
	 */
	public String getPolicyIdentifier(final String dummy) {
		return policyIdentifier;
	}

	/**
	 * Gets the postal code.
	 * 
	 * @param dummy the dummy
	 * @return the postal code
	 */
	public String getPostalCode(final String dummy) {
		return postalCode;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.ksoap2.serialization.SoapObject#getProperty(int)
	 */
	@Override
	public Object getProperty(final int index) {
		final Object result;

		// Indexes follow the alphabetical order of the field names, 0 to 10, not their declaration
		// order. getPropertyInfo and setProperty repeat the same mapping and getPropertyCount
		// gives its size, so all four must change together.
		switch (index) {
		case 0:
			result = city;
			break;
		case 1:
			result = country;
			break;
		case 2:
			result = pdfParameters;
			break;
		case 3:
			result = policyCMSQualifierURI;
			break;
		case 4:
			result = policyDigest;
			break;
		case 5:
			result = policyIdentifier;
			break;
		case 6:
			result = postalCode;
			break;
		case 7:
			result = reason;
			break;
		case 8:
			result = reference;
			break;
		case 9:
			result = signerRole;
			break;
		case 10:
			result = state;
			break;
		// Any index outside 0 to 10 yields null instead of throwing.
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
		return 11;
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

		// No namespace is set before the switch, so an out-of-range index returns with the
		// PropertyInfo left exactly as the caller passed it.
		switch (index) {
		case 0:
			name = "city";
			// Every string field is placed in this namespace, the same one PDFSignatureParameters
			// passes to its own constructor.
			info.namespace = "http://schemas.datacontract.org/2004/07/SealSignDSSTypes";
			type = String.class;
			break;
		case 1:
			name = "country";
			info.namespace = "http://schemas.datacontract.org/2004/07/SealSignDSSTypes";
			type = String.class;
			break;
		case 2:
			// This is the only case that sets no namespace, so the PropertyInfo keeps whatever
			// namespace the caller left in it.
			name = "pdfParameters";
			type = PDFSignatureParameters.class;
			break;
		case 3:
			name = "policyCMSQualifierURI";
			info.namespace = "http://schemas.datacontract.org/2004/07/SealSignDSSTypes";
			type = String.class;
			break;
		case 4:
			name = "policyDigest";
			info.namespace = "http://schemas.datacontract.org/2004/07/SealSignDSSTypes";
			type = String.class;
			break;
		case 5:
			name = "policyIdentifier";
			info.namespace = "http://schemas.datacontract.org/2004/07/SealSignDSSTypes";
			type = String.class;
			break;
		case 6:
			name = "postalCode";
			info.namespace = "http://schemas.datacontract.org/2004/07/SealSignDSSTypes";
			type = String.class;
			break;
		case 7:
			name = "reason";
			info.namespace = "http://schemas.datacontract.org/2004/07/SealSignDSSTypes";
			type = String.class;
			break;
		case 8:
			name = "reference";
			info.namespace = "http://schemas.datacontract.org/2004/07/SealSignDSSTypes";
			type = String.class;
			break;
		case 9:
			name = "signerRole";
			info.namespace = "http://schemas.datacontract.org/2004/07/SealSignDSSTypes";
			type = String.class;
			break;
		case 10:
			name = "state";
			info.namespace = "http://schemas.datacontract.org/2004/07/SealSignDSSTypes";
			type = String.class;
			break;
		default:
			return;
		}
		info.name = name;
		info.type = type;
	}

	/**
	 * Gets the reason.
	 * 
	 * @param dummy the dummy
	 * @return the reason
	 */
	public String getReason(final String dummy) {
		return reason;
	}

	/**
	 * Gets the reference.
	 * 
	 * @param dummy the dummy
	 * @return the reference
	 */
	public String getReference(final String dummy) {
		return reference;
	}

	/**
	 * Gets the signer role.
	 * 
	 * @param dummy the dummy
	 * @return the signer role
	 */
	public String getSignerRole(final String dummy) {
		return signerRole;
	}

	/**
	 * Gets the state.
	 * 
	 * @param dummy the dummy
	 * @return the state
	 */
	public String getState(final String dummy) {
		return state;
	}

	/**
	 * Sets the city.
	 * 
	 * @param city the new city
	 */
	public void setCity(final String city) {
		this.city = city;
	}

	/**
	 * Sets the country.
	 * 
	 * @param country the new country
	 */
	public void setCountry(final String country) {
		this.country = country;
	}

	/**
	 * Sets the pdf parameters.
	 * 
	 * @param pdfParameters the new pdf parameters
	 */
	public void setPdfParameters(final PDFSignatureParameters pdfParameters) {
		this.pdfParameters = pdfParameters;
	}

	/**
	 * Sets the policy cms qualifier uri.
	 * 
	 * @param policyCMSQualifierURI the new policy cms qualifier uri
	 */
	public void setPolicyCMSQualifierURI(final String policyCMSQualifierURI) {
		this.policyCMSQualifierURI = policyCMSQualifierURI;
	}

	/**
	 * Sets the policy digest.
	 * 
	 * @param policyDigest the new policy digest
	 */
	public void setPolicyDigest(final String policyDigest) {
		this.policyDigest = policyDigest;
	}

	/**
	 * Sets the policy identifier.
	 * 
	 * @param policyIdentifier the new policy identifier
	 */
	public void setPolicyIdentifier(final String policyIdentifier) {
		this.policyIdentifier = policyIdentifier;
	}

	/**
	 * Sets the postal code.
	 * 
	 * @param postalCode the new postal code
	 */
	public void setPostalCode(final String postalCode) {
		this.postalCode = postalCode;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.ksoap2.serialization.SoapObject#setProperty(int,
	 * java.lang.Object)
	 */
	@Override
	public void setProperty(final int index, final Object value) {
		// Each value is cast to the field's type. Index 2 must hold a PDFSignatureParameters and
		// the rest strings, otherwise ClassCastException is thrown; null is stored as is.
		switch (index) {
		case 0:
			city = (String) value;
			break;
		case 1:
			country = (String) value;
			break;
		case 2:
			pdfParameters = (PDFSignatureParameters) value;
			break;
		case 3:
			policyCMSQualifierURI = (String) value;
			break;
		case 4:
			policyDigest = (String) value;
			break;
		case 5:
			policyIdentifier = (String) value;
			break;
		case 6:
			postalCode = (String) value;
			break;
		case 7:
			reason = (String) value;
			break;
		case 8:
			reference = (String) value;
			break;
		case 9:
			signerRole = (String) value;
			break;
		case 10:
			state = (String) value;
			break;
		// Unknown indexes are ignored without error.
		default:
			break;
		}
	}

	/**
	 * Sets the reason.
	 * 
	 * @param reason the new reason
	 */
	public void setReason(final String reason) {
		this.reason = reason;
	}

	/**
	 * Sets the reference.
	 * 
	 * @param reference the new reference
	 */
	public void setReference(final String reference) {
		this.reference = reference;
	}

	/**
	 * Sets the signer role.
	 * 
	 * @param signerRole the new signer role
	 */
	public void setSignerRole(final String signerRole) {
		this.signerRole = signerRole;
	}

	/**
	 * Sets the state.
	 * 
	 * @param state the new state
	 */
	public void setState(final String state) {
		this.state = state;
	}
}
