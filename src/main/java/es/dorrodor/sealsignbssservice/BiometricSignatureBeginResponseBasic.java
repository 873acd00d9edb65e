/*
 * Holds the two values the BeginSignature operation returns, the biometric state bytes and the
 * instance text. beginSignature fills it by copying each response property by position into
 * setProperty, and endSignature later takes both values back.
 */
package es.dorrodor.sealsignbssservice;

import java.util.Hashtable;

import org.kobjects.base64.Base64;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public final class BiometricSignatureBeginResponseBasic extends SoapObject 
{

   private String instance;
   private byte[] biometricState;
   
   public BiometricSignatureBeginResponseBasic()
   {
      super("", "");
   }

   public byte[] getBiometricState(byte[] theDefault)
   {
      return biometricState;
   }

   public String getInstance(String theDefault)
   {
      return instance;
   }

   /**
    * Index 0 is biometricState and index 1 is instance, which are the positions the response
    * properties must arrive in for the copy loop in beginSignature.
    */
   public Object getProperty(int index)
   {
      switch(index)
      {
         case 0:
            return biometricState;
         case 1:
            return instance;
      }
      return null;
   }

   public int getPropertyCount()
   {
      return 2;
   }

   public void getPropertyInfo(int index, Hashtable arg1, PropertyInfo info)
   {
      switch(index)
      {
         case 0:
            info.name = "biometricState";
            info.type = byte[].class;
            return;
         case 1:
            info.name = "instance";
            info.type = String.class;
            return;
      }
   }

   public void setBiometricState(byte[] biometricState)
   {
      this.biometricState = biometricState;
   }

   public void setInstance(String instance)
   {
      this.instance = instance;
   }

   public void setProperty(int index, Object value)
   {
      switch(index)
      {
         case 0:
            // The value must be a SoapPrimitive; its base64 text is decoded here, so the getter
            // returns raw bytes rather than text.
            biometricState = Base64.decode(((SoapPrimitive)value).toString());
            return;
         case 1:
        	 instance = ((SoapPrimitive)value).toString();
            return;
      }
   }
}
