/*
 * Groups the biometric signature settings sent inside a request: a list of image placements, one
 * main image placement and a token text. ksoap2 serializes it through the index methods, and
 * indexes 0 to 2 are shared by getProperty, getPropertyInfo and setProperty. Each nested
 * BiometricImageParameters is then serialized the same way in turn.
 */
package es.dorrodor.sealsignbssservice;

import java.util.Hashtable;
import java.util.Vector;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

/**
 * <BiometricSignatureParameters>
 * <AdvancedImageParameters type="MV.IList/void" />
 * <ImageParameters type="BiometricImageParameters" />
 * <ImageTokenText type="string" />
 */
public final class BiometricSignatureParameters extends SoapObject 
{

    /**
     * Each entry is written as its own BiometricImageParameters element inside
     * AdvancedImageParameters.
     */
    private Vector<BiometricImageParameters> advancedImageParameters;
    private BiometricImageParameters imageParameters;
    private String imageTokenText;

    public BiometricSignatureParameters()
    {
        super("", "");
    }

    public Vector<BiometricImageParameters> getAdvancedImageParameters(Vector<BiometricImageParameters> theDefault)
    {
        return advancedImageParameters;
    }

    public BiometricImageParameters getImageParameters(BiometricImageParameters theDefault)
    {
        return imageParameters;
    }

    public String getImageTokenText(String theDefault)
    {
        return imageTokenText;
    }

    /**
     * The positions match getPropertyInfo, and a null field is returned as null.
     */
    public Object getProperty(int index)
    {
        switch(index)
        {
            case 0:
                return advancedImageParameters;
            case 1:
                return imageParameters;
            case 2:
                return imageTokenText;
        }
        return null;
    }

    public int getPropertyCount()
    {
        return 3;
    }

    public void getPropertyInfo(int index, Hashtable arg1, PropertyInfo info)
    {
        // Every case below replaces this default with the SealSignBSSTypes namespace, so it only
        // remains for an index without a case.
        info.namespace = namespace;
        switch (index) {
            case 0:
                // This describes one list entry: with elementType set, ksoap2 writes each Vector
                // item as a BiometricImageParameters element inside the AdvancedImageParameters
                // element.
                PropertyInfo pInfo = new PropertyInfo();
                pInfo.name = "BiometricImageParameters";
                pInfo.type = BiometricImageParameters.class;

                info.name = "AdvancedImageParameters";
                info.elementType = pInfo;
                info.namespace = "http://schemas.datacontract.org/2004/07/SealSignBSSTypes";
                info.type = Vector.class;
                return;
            case 1:
                info.name = "ImageParameters";
                info.namespace = "http://schemas.datacontract.org/2004/07/SealSignBSSTypes";
                info.type = BiometricImageParameters.class;
                return;
            case 2:
                info.name = "ImageTokenText";
                info.namespace = "http://schemas.datacontract.org/2004/07/SealSignBSSTypes";
                info.type = String.class;
                return;
        }
    }

    public void setAdvancedImageParameters(Vector<BiometricImageParameters> advancedImageParameters)
    {
        this.advancedImageParameters = advancedImageParameters;
    }

    public void setImageParameters(BiometricImageParameters imageParameters)
    {
        this.imageParameters = imageParameters;
    }

    public void setImageTokenText(String imageTokenText)
    {
        this.imageTokenText = imageTokenText;
    }

    /**
     * Values are assigned by cast without parsing, so each must already be a Vector, a
     * BiometricImageParameters or a String (or null); anything else, such as a SoapPrimitive,
     * throws ClassCastException.
     */
    public void setProperty(int index, Object value)
    {
        switch(index)
        {
            case 0:
                advancedImageParameters = (Vector)value;
                return;
            case 1:
                imageParameters = (BiometricImageParameters)value;
                return;
            case 2:
                imageTokenText = (String)value;
                return;
        }
    }
}
