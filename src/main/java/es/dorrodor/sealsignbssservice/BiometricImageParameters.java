/*
 * Holds the placement settings for a biometric signature image, which ksoap2 exchanges as an
 * object in the SealSignBSSTypes data-contract namespace. The three index-based methods
 * (getProperty, getPropertyInfo and setProperty) share one numbering, 0 to 9, in alphabetical
 * order of the element names. ksoap2 walks that numbering from 0 up to getPropertyCount minus one
 * when it writes or reads the object. The typed setters and getters reach the same ten fields, so
 * a value set either way is the value serialization sends.
 */
package es.dorrodor.sealsignbssservice;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

/**
 *         <BiometricImageParameters>
 *         <AttachmentName type="string" />
 *         <AutoSize type="boolean" />
 *         <Height type="int" />
 *         <OffsetX type="int" />
 *         <OffsetY type="int" />
 *         <OnAllPages type="boolean" />
 *         <OnPage type="int" />
 *         <Rotate type="int" />
 *         <SignatureVisible type="boolean" />
 *         <Width type="int" />
 */
public final class BiometricImageParameters extends SoapObject 
{

    /**
     * Each field backs one of the ten indexed properties, so adding a field means adding a case to
     * all three switches and raising the count.
     */
    private int width;
    private boolean autoSize;
    private boolean onAllPages;
    private int rotate;
    private int onPage;
    private String attachmentName;
    private boolean signatureVisible;
    private int offsetX;
    private int offsetY;
    private int height;

   public BiometricImageParameters()
   {
      // The object name is left empty, so when this object is nested the element name comes from
      // the parent's property info, such as ImageParameters.
      super("http://schemas.datacontract.org/2004/07/SealSignBSSTypes", "");
   }

   public String getAttachmentName(String theDefault)
   {
      return attachmentName;
   }

   public boolean getAutoSize(boolean theDefault)
   {
      return autoSize;
   }

   public int getHeight(int theDefault)
   {
      return height;
   }

   public int getOffsetX(int theDefault)
   {
      return offsetX;
   }

   public int getOffsetY(int theDefault)
   {
      return offsetY;
   }

   public boolean getOnAllPages(boolean theDefault)
   {
      return onAllPages;
   }

   public int getOnPage(int theDefault)
   {
      return onPage;
   }

   /**
    * The primitive fields are boxed because the ksoap2 interface returns Object; index 9 (Width)
    * gives an Integer, and any index outside 0 to 9 falls through to null.
    */
   public Object getProperty(int index)
   {
     switch(index)
     {
       case 0:
          return attachmentName;
       case 1:
          return new Boolean(autoSize);
       case 2:
          return new Integer(height);
       case 3:
          return new Integer(offsetX);
       case 4:
          return new Integer(offsetY);
       case 5:
          return new Boolean(onAllPages);
       case 6:
          return new Integer(onPage);
       case 7:
          return new Integer(rotate);
       case 8:
          return new Boolean(signatureVisible);
       case 9:
          return new Integer(width);
     }
     return null;
   }

   public int getPropertyCount()
   {
      // This must equal the number of switch cases, since serialization asks for indexes 0 to this
      // value minus one.
      return 10;
   }

   public void getPropertyInfo(int index, Hashtable arg1, PropertyInfo info)
   {
      // The namespace is set before the switch, so it is filled even for an index with no case,
      // which leaves name and type untouched.
      info.namespace = this.namespace;
      switch(index)
      {
          case 0:
             info.name = "AttachmentName";
             info.namespace = this.namespace;
             info.type = String.class;
             return;
          case 1:
             info.name = "AutoSize";
             info.namespace = this.namespace;
             info.type = Boolean.class;
             return;
          case 2:
             info.name = "Height";
             info.namespace = this.namespace;
             info.type = Integer.class;
             return;
          case 3:
             info.name = "OffsetX";
             info.namespace = this.namespace;
             info.type = Integer.class;
             return;
          case 4:
             info.name = "OffsetY";
             info.namespace = this.namespace;
             info.type = Integer.class;
             return;
          case 5:
             info.name = "OnAllPages";
             info.namespace = this.namespace;
             info.type = Boolean.class;
             return;
          case 6:
             info.name = "OnPage";
             info.namespace = this.namespace;
             info.type = Integer.class;
             return;
          case 7:
             info.name = "Rotate";
             info.namespace = this.namespace;
             info.type = Integer.class;
             return;
          case 8:
             info.name = "SignatureVisible";
             info.namespace = this.namespace;
             info.type = Boolean.class;
             return;
          case 9:
             info.name = "Width";
             info.namespace = this.namespace;
             info.type = Integer.class;
             return;
      }
   }

   public int getRotate(int theDefault)
   {
      return rotate;
   }

   public boolean getSignatureVisible(boolean theDefault)
   {
      return signatureVisible;
   }

   public int getWidth(int theDefault)
   {
      return width;
   }

   public void setAttachmentName(String attachmentName)
   {
      this.attachmentName = attachmentName;
   }

   public void setAutoSize(boolean autoSize)
   {
      this.autoSize = autoSize;
   }

   public void setHeight(int height)
   {
      this.height = height;
   }

   public void setOffsetX(int offsetX)
   {
      this.offsetX = offsetX;
   }

   public void setOffsetY(int offsetY)
   {
      this.offsetY = offsetY;
   }

   public void setOnAllPages(boolean onAllPages)
   {
      this.onAllPages = onAllPages;
   }

   public void setOnPage(int onPage)
   {
      this.onPage = onPage;
   }

   /**
    * Every value except index 0 is read through toString, so both a parsed SoapPrimitive and a
    * boxed Boolean or Integer work. Index 0 needs a String or null, indexes 1 to 9 need a non-null
    * value, and unknown indexes are ignored.
    */
   public void setProperty(int index, Object value)
   {
      switch(index)
      {
         case 0:
            attachmentName = (String)value;
            return;
         case 1:
            // The check is case-sensitive: the text "true" gives true, while "True", "1" or any
            // other text gives false.
            autoSize = "true".equals(value.toString());
            return;
         case 2:
            // A text such as "120" gives 120, while "12.5" or an empty text makes parseInt throw
            // NumberFormatException; the other integer cases behave the same way.
            height = Integer.parseInt(value.toString());
            return;
         case 3:
            offsetX = Integer.parseInt(value.toString());
            return;
         case 4:
            offsetY = Integer.parseInt(value.toString());
            return;
         case 5:
            onAllPages = "true".equals(value.toString());
            return;
         case 6:
            onPage = Integer.parseInt(value.toString());
            return;
         case 7:
            rotate = Integer.parseInt(value.toString());
            return;
         case 8:
            signatureVisible = "true".equals(value.toString());
            return;
         case 9:
            width = Integer.parseInt(value.toString());
            return;
      }
   }

   public void setRotate(int rotate)
   {
      this.rotate = rotate;
   }

   public void setSignatureVisible(boolean signatureVisible)
   {
      this.signatureVisible = signatureVisible;
   }

   public void setWidth(int width)
   {
      this.width = width;
   }

}
