package es.dorrodor.sealsignbssservice;

import java.util.Hashtable;

import org.kobjects.base64.Base64;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

/**
 * The Class PDFSignatureParameters.
 */
public final class PDFSignatureParameters extends SoapObject {
	
	/** The PDF signature visible. */
	private boolean PDFSignatureVisible;
	
	/** The PDF signature background. */
	private String PDFSignatureBackground;
	
	/** The PDF signature background stretch. */
	private boolean PDFSignatureBackgroundStretch;
	
	/** The PDF signature background width. */
	private int PDFSignatureBackgroundWidth;
	
	/** The PDF signature background height. */
	private int PDFSignatureBackgroundHeight;
	
	/** The PDF signature widget hide text. */
	private boolean PDFSignatureWidgetHideText;
	
	/** The PDF signature widget auto size. */
	private boolean PDFSignatureWidgetAutoSize;
	
	/** The PDF signature widget auto pos. */
	private boolean PDFSignatureWidgetAutoPos;
	
	/** The PDF signature widget on all pages. */
	private boolean PDFSignatureWidgetOnAllPages;
	
	/** The PDF signature widget offset x. */
	private int PDFSignatureWidgetOffsetX;
	
	/** The PDF signature widget offset y. */
	private int PDFSignatureWidgetOffsetY;
	
	/** The PDF signature widget rotate. */
	private int PDFSignatureWidgetRotate;
	
	/** The PDF signature widget width. */
	private int PDFSignatureWidgetWidth;
	
	/** The PDF signature widget height. */
	private int PDFSignatureWidgetHeight;
	
	/** The PDF signature widget on page. */
	private int PDFSignatureWidgetOnPage;
	
	/** The PDF password. */
	private String PDFPassword;
	
	/** The PDF signature field name. */
	private String PDFSignatureFieldName;
	
	/** The PDF signature filter only doc signatures. */
	private boolean PDFSignatureFilterOnlyDocSignatures;

	/**
	 * Instantiates a new PDF signature parameters.
	 */
	public PDFSignatureParameters() {
		// This namespace differs from the one OfflineBiometricSignature uses. getPropertyInfo
		// copies it into the info of all eighteen fields.
		super("http://schemas.datacontract.org/2004/07/SealSignDSSTypes", "");
	}

	/**
	 * Gets the PDF password.
	 * 
	 * @param dummy the dummy
	 * @return the PDF password
	 */
	public String getPDFPassword(final String dummy) {
		// Like every getter in this class, the argument is ignored and only the stored field is
		// returned.
		return PDFPassword;
	}

	/**
	 * Gets the PDF signature background.
	 * 
	 * @param dummy the dummy
	 * @return the PDF signature background
	 */
	public String getPDFSignatureBackground(final byte[] dummy) {
		// This returns the Base64 text produced by setPDFSignatureBackground, not the original
		// bytes.
		return PDFSignatureBackground;
	}

	/**
	 * Gets the PDF signature background height.
	 * 
	 * @param dummy the dummy
	 * @return the PDF signature background height
	 */
	public int getPDFSignatureBackgroundHeight(final int dummy) {
		return PDFSignatureBackgroundHeight;
	}

	/**
	 * Gets the PDF signature background stretch.
	 * 
	 * @param dummy the dummy
	 * @return the PDF signature background stretch
	 */
	public boolean getPDFSignatureBackgroundStretch(final boolean dummy) {
		return PDFSignatureBackgroundStretch;
	}

	/**
	 * Gets the PDF signature background width.
	 * 
	 * @param dummy the dummy
	 * @return the PDF signature background width
	 */
	public int getPDFSignatureBackgroundWidth(final int dummy) {
		return PDFSignatureBackgroundWidth;
	}

	/**
	 * Gets the PDF signature field name.
	 * 
	 * @param dummy the dummy
	 * @return the PDF signature field name
	 */
	public String getPDFSignatureFieldName(final String dummy) {
		return PDFSignatureFieldName;
	}

	/**
	 * Gets the PDF signature filter only doc signatures.
	 * 
	 * @param dummy the dummy
	 * @return the PDF signature filter only doc signatures
	 */
	public boolean getPDFSignatureFilterOnlyDocSignatures(final boolean dummy) {
		return PDFSignatureFilterOnlyDocSignatures;
	}

	/**
	 * Gets the PDF signature visible.
	 * 
	 * @param dummy the dummy
	 * @return the PDF signature visible
	 */
	public boolean getPDFSignatureVisible(final boolean dummy) {
		return PDFSignatureVisible;
	}

	/**
	 * Gets the PDF signature widget auto pos.
	 * 
	 * @param dummy the dummy
	 * @return the PDF signature widget auto pos
	 */
	public boolean getPDFSignatureWidgetAutoPos(final boolean dummy) {
		return PDFSignatureWidgetAutoPos;
	}

	/**
	 * Gets the PDF signature widget auto size.
	 * 
	 * @param dummy the dummy
	 * @return the PDF signature widget auto size
	 */
	public boolean getPDFSignatureWidgetAutoSize(final boolean dummy) {
		return PDFSignatureWidgetAutoSize;
	}

	/**
	 * Gets the PDF signature widget height.
	 * 
	 * @param dummy the dummy
	 * @return the PDF signature widget height
	 */
	public int getPDFSignatureWidgetHeight(final int dummy) {
		return PDFSignatureWidgetHeight;
	}

	/**
	 * Gets the PDF signature widget hide text.
	 * 
	 * @param dummy the dummy
	 * @return the PDF signature widget hide text
	 */
	public boolean getPDFSignatureWidgetHideText(final boolean dummy) {
		return PDFSignatureWidgetHideText;
	}

	/**
	 * Gets the PDF signature widget offset x.
	 * 
	 * @param dummy the dummy
	 * @return the PDF signature widget offset x
	 */
	public int getPDFSignatureWidgetOffsetX(final int dummy) {
		return PDFSignatureWidgetOffsetX;
	}

	/**
	 * Gets the PDF signature widget offset y.
	 * 
	 * @param dummy the dummy
	 * @return the PDF signature widget offset y
	 */
	public int getPDFSignatureWidgetOffsetY(final int dummy) {
		return PDFSignatureWidgetOffsetY;
	}

	/**
	 * Gets the PDF signature widget on all pages.
	 * 
	 * @param dummy the dummy
	 * @return the PDF signature widget on all pages
	 */
	public boolean getPDFSignatureWidgetOnAllPages(final boolean dummy) {
		return PDFSignatureWidgetOnAllPages;
	}

	/**
	 * Gets the PDF signature widget on page.
	 * 
	 * @param dummy the dummy
	 * @return the PDF signature widget on page
	 */
	public int getPDFSignatureWidgetOnPage(final int dummy) {
		return PDFSignatureWidgetOnPage;
	}

	/**
	 * Gets the PDF signature widget rotate.
	 * 
	 * @param dummy the dummy
	 * @return the PDF signature widget rotate
	 */
	public int getPDFSignatureWidgetRotate(final int dummy) {
		return PDFSignatureWidgetRotate;
	}

	/**
	 * Gets the PDF signature widget width.
	 * 
	 * @param dummy the dummy
	 * @return the PDF signature widget width
	 */
	public int getPDFSignatureWidgetWidth(final int dummy) {
		return PDFSignatureWidgetWidth;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.ksoap2.serialization.SoapObject#getProperty(int)
	 */
	@Override
	public Object getProperty(final int index) {
		final Object result;

		// Indexes follow the alphabetical order of the field names, which differs from the
		// declaration order. getPropertyInfo and setProperty repeat this mapping and
		// getPropertyCount gives its size, so all four must change together.
		switch (index) {
		case 0:
			result = PDFPassword;
			break;
		case 1:
			result = PDFSignatureBackground;
			break;
		case 2:
			// Primitive fields are boxed because properties are handed out as objects.
			// getPropertyInfo reports the matching wrapper class for the same index, for example
			// Integer for 2 and Boolean for 3.
			result = new Integer(PDFSignatureBackgroundHeight);
			break;
		case 3:
			result = new Boolean(PDFSignatureBackgroundStretch);
			break;
		case 4:
			result = new Integer(PDFSignatureBackgroundWidth);
			break;
		case 5:
			result = PDFSignatureFieldName;
			break;
		case 6:
			result = new Boolean(PDFSignatureFilterOnlyDocSignatures);
			break;
		case 7:
			result = new Boolean(PDFSignatureVisible);
			break;
		case 8:
			result = new Boolean(PDFSignatureWidgetAutoPos);
			break;
		case 9:
			result = new Boolean(PDFSignatureWidgetAutoSize);
			break;
		case 10:
			result = new Integer(PDFSignatureWidgetHeight);
			break;
		case 11:
			result = new Boolean(PDFSignatureWidgetHideText);
			break;
		case 12:
			result = new Integer(PDFSignatureWidgetOffsetX);
			break;
		case 13:
			result = new Integer(PDFSignatureWidgetOffsetY);
			break;
		case 14:
			result = new Boolean(PDFSignatureWidgetOnAllPages);
			break;
		case 15:
			result = new Integer(PDFSignatureWidgetOnPage);
			break;
		case 16:
			result = new Integer(PDFSignatureWidgetRotate);
			break;
		case 17:
			result = new Integer(PDFSignatureWidgetWidth);
			break;
		// Any index outside 0 to 17 yields null instead of throwing.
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
		return 18;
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

		// This is set before the switch, so an out-of-range index still updates the namespace but
		// leaves name and type as the caller passed them.
		info.namespace = namespace;

		switch (index) {
		case 0:
			name = "PDFPassword";
			type = String.class;
			break;
		case 1:
			name = "PDFSignatureBackground";
			type = String.class;
			break;
		case 2:
			name = "PDFSignatureBackgroundHeight";
			type = Integer.class;
			break;
		case 3:
			name = "PDFSignatureBackgroundStretch";
			type = Boolean.class;
			break;
		case 4:
			name = "PDFSignatureBackgroundWidth";
			type = Integer.class;
			break;
		case 5:
			name = "PDFSignatureFieldName";
			type = String.class;
			break;
		case 6:
			name = "PDFSignatureFilterOnlyDocSignatures";
			type = Boolean.class;
			break;
		case 7:
			name = "PDFSignatureVisible";
			type = Boolean.class;
			break;
		case 8:
			name = "PDFSignatureWidgetAutoPos";
			type = Boolean.class;
			break;
		case 9:
			name = "PDFSignatureWidgetAutoSize";
			type = Boolean.class;
			break;
		case 10:
			name = "PDFSignatureWidgetHeight";
			type = Integer.class;
			break;
		case 11:
			name = "PDFSignatureWidgetHideText";
			type = Boolean.class;
			break;
		case 12:
			name = "PDFSignatureWidgetOffsetX";
			type = Integer.class;
			break;
		case 13:
			name = "PDFSignatureWidgetOffsetY";
			type = Integer.class;
			break;
		case 14:
			name = "PDFSignatureWidgetOnAllPages";
			type = Boolean.class;
			break;
		case 15:
			name = "PDFSignatureWidgetOnPage";
			type = Integer.class;
			break;
		case 16:
			name = "PDFSignatureWidgetRotate";
			type = Integer.class;
			break;
		case 17:
			name = "PDFSignatureWidgetWidth";
			type = Integer.class;
			break;
		default:
			return;
		}
		info.name = name;
		info.type = type;
	}

	/**
	 * Sets the PDF password.
	 * 
	 * @param pdfpassword the new PDF password
	 */
	public void setPDFPassword(final String pdfpassword) {
		PDFPassword = pdfpassword;
	}

	/**
	 * Sets the PDF signature background.
	 * 
	 * @param signatureBackground the new PDF signature background
	 */
	public void setPDFSignatureBackground(final byte[] signatureBackground) {
		// The image bytes are kept only as Base64 text, which is the form getProperty hands out.
		PDFSignatureBackground = Base64.encode(signatureBackground);
	}

	/**
	 * Sets the PDF signature background height.
	 * 
	 * @param backgroundHeight the new PDF signature background height
	 */
	public void setPDFSignatureBackgroundHeight(final int backgroundHeight) {
		this.PDFSignatureBackgroundHeight = backgroundHeight;
	}

	/**
	 * Sets the PDF signature background stretch.
	 * 
	 * @param backgroundStretch the new PDF signature background stretch
	 */
	public void setPDFSignatureBackgroundStretch(final boolean backgroundStretch) {
		this.PDFSignatureBackgroundStretch = backgroundStretch;
	}

	/**
	 * Sets the PDF signature background width.
	 * 
	 * @param backgroundWidth the new PDF signature background width
	 */
	public void setPDFSignatureBackgroundWidth(final int backgroundWidth) {
		this.PDFSignatureBackgroundWidth = backgroundWidth;
	}

	/**
	 * Sets the PDF signature field name.
	 * 
	 * @param signatureFieldName the new PDF signature field name
	 */
	public void setPDFSignatureFieldName(final String signatureFieldName) {
		PDFSignatureFieldName = signatureFieldName;
	}

	/**
	 * Sets the PDF signature filter only doc signatures.
	 * 
	 * @param filterOnlyDocSignatures the new PDF signature filter only doc
	 *            signatures
	 */
	public void setPDFSignatureFilterOnlyDocSignatures(final boolean filterOnlyDocSignatures) {
		this.PDFSignatureFilterOnlyDocSignatures = filterOnlyDocSignatures;
	}

	/**
	 * Sets the PDF signature visible.
	 * 
	 * @param signatureVisible the new PDF signature visible
	 */
	public void setPDFSignatureVisible(final boolean signatureVisible) {
		this.PDFSignatureVisible = signatureVisible;
	}

	/**
	 * Sets the PDF signature widget auto pos.
	 * 
	 * @param signatureWidgetAutoPos the new PDF signature widget auto pos
	 */
	public void setPDFSignatureWidgetAutoPos(final boolean signatureWidgetAutoPos) {
		this.PDFSignatureWidgetAutoPos = signatureWidgetAutoPos;
	}

	/**
	 * Sets the PDF signature widget auto size.
	 * 
	 * @param signatureWidgetAutoSize the new PDF signature widget auto size
	 */
	public void setPDFSignatureWidgetAutoSize(final boolean signatureWidgetAutoSize) {
		this.PDFSignatureWidgetAutoSize = signatureWidgetAutoSize;
	}

	/**
	 * Sets the PDF signature widget height.
	 * 
	 * @param signatureWidgetHeight the new PDF signature widget height
	 */
	public void setPDFSignatureWidgetHeight(final int signatureWidgetHeight) {
		this.PDFSignatureWidgetHeight = signatureWidgetHeight;
	}

	/**
	 * Sets the PDF signature widget hide text.
	 * 
	 * @param signatureWidgetHideText the new PDF signature widget hide text
	 */
	public void setPDFSignatureWidgetHideText(final boolean signatureWidgetHideText) {
		this.PDFSignatureWidgetHideText = signatureWidgetHideText;
	}

	/**
	 * Sets the PDF signature widget offset x.
	 * 
	 * @param signatureWidgetOffsetX the new PDF signature widget offset x
	 */
	public void setPDFSignatureWidgetOffsetX(final int signatureWidgetOffsetX) {
		this.PDFSignatureWidgetOffsetX = signatureWidgetOffsetX;
	}

	/**
	 * Sets the PDF signature widget offset y.
	 * 
	 * @param signatureWidgetOffsetY the new PDF signature widget offset y
	 */
	public void setPDFSignatureWidgetOffsetY(final int signatureWidgetOffsetY) {
		this.PDFSignatureWidgetOffsetY = signatureWidgetOffsetY;
	}

	/**
	 * Sets the PDF signature widget on all pages.
	 * 
	 * @param signatureWidgetOnAllPages the new PDF signature widget on all pages
	 */
	public void setPDFSignatureWidgetOnAllPages(final boolean signatureWidgetOnAllPages) {
		this.PDFSignatureWidgetOnAllPages = signatureWidgetOnAllPages;
	}

	/**
	 * Sets the PDF signature widget on page.
	 * 
	 * @param signatureWidgetOnPage the new PDF signature widget on page
	 */
	public void setPDFSignatureWidgetOnPage(final int signatureWidgetOnPage) {
		this.PDFSignatureWidgetOnPage = signatureWidgetOnPage;
	}

	/**
	 * Sets the PDF signature widget rotate.
	 * 
	 * @param signatureWidgetRotate the new PDF signature widget rotate
	 */
	public void setPDFSignatureWidgetRotate(final int signatureWidgetRotate) {
		this.PDFSignatureWidgetRotate = signatureWidgetRotate;
	}

	/**
	 * Sets the PDF signature widget width.
	 * 
	 * @param signatureWidgetWidth the new PDF signature widget width
	 */
	public void setPDFSignatureWidgetWidth(final int signatureWidgetWidth) {
		this.PDFSignatureWidgetWidth = signatureWidgetWidth;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.ksoap2.serialization.SoapObject#setProperty(int,
	 * java.lang.Object)
	 */
	@Override
	public void setProperty(final int index, final Object value) {
		// This holds the text of the incoming value for the boolean cases only; the integer cases
		// parse the text directly.
		final String val;

		switch (index) {
		case 0:
			PDFPassword = (String) value;
			break;
		case 1:
			// This stores the text as given, with no Base64 step, unlike
			// setPDFSignatureBackground, which encodes raw bytes.
			PDFSignatureBackground = (String) value;
			break;
		case 2:
			// Integer fields accept any object whose text is a decimal int: "120" or Integer 120
			// both give 120. Text such as "12.5", an empty string or a number beyond the int range
			// throws NumberFormatException. A null value throws NullPointerException.
			PDFSignatureBackgroundHeight = Integer.parseInt(value.toString());
			break;
		case 3:
			val = value.toString();
			// Only the exact lowercase text "true" gives true, so "True", "1" or any other text
			// gives false. A Boolean value works because its text is "true" or "false". A null
			// value throws NullPointerException at toString.
			PDFSignatureBackgroundStretch = "true".equals(val);
			break;
		case 4:
			PDFSignatureBackgroundWidth = Integer.parseInt(value.toString());
			break;
		case 5:
			PDFSignatureFieldName = (String) value;
			break;
		case 6:
			val = value.toString();
			PDFSignatureFilterOnlyDocSignatures = "true".equals(val);
			break;
		case 7:
			val = value.toString();
			PDFSignatureVisible = "true".equals(val);
			break;
		case 8:
			val = value.toString();
			PDFSignatureWidgetAutoPos = "true".equals(val);
			break;
		case 9:
			val = value.toString();
			PDFSignatureWidgetAutoSize = "true".equals(val);
			break;
		case 10:
			PDFSignatureWidgetHeight = Integer.parseInt(value.toString());
			break;
		case 11:
			val = value.toString();
			PDFSignatureWidgetHideText = "true".equals(val);
			break;
		case 12:
			PDFSignatureWidgetOffsetX = Integer.parseInt(value.toString());
			break;
		case 13:
			PDFSignatureWidgetOffsetY = Integer.parseInt(value.toString());
			break;
		case 14:
			val = value.toString();
			PDFSignatureWidgetOnAllPages = "true".equals(val);
			break;
		case 15:
			PDFSignatureWidgetOnPage = Integer.parseInt(value.toString());
			break;
		case 16:
			PDFSignatureWidgetRotate = Integer.parseInt(value.toString());
			break;
		case 17:
			PDFSignatureWidgetWidth = Integer.parseInt(value.toString());
			break;
		// Unknown indexes are ignored without error and no field changes.
		default:
			break;
		}
	}
}
