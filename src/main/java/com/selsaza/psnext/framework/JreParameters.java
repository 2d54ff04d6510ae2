package com.selsaza.psnext.framework;

import java.util.Date;

/** Storage place for JRE parameters used to extract the right JRE.
 */
public class JreParameters
{
  // Attributes set by constructor
  /** mime type for JPI */
  public String jpiMimeType;
  /** class id for JPI */
  public String jpiObjClassid;
  /** code base for JPI */
  public String jpiObjCodebase;
  /** version string for JWS */
  public String jwsVersion;
  /** URL for JWS */
  public String jwsHref;
  /** the timestamp associated to the current JRE version information */
  public long timestamp;
  
  // Default static parameters
  /** Default mime type value */
  public static final String JPI_MIME_TYPE     = "application/x-java-applet;version=1.7";
  /** Default class id value */
  public static final String JPI_OBJ_CLASSID   = "clsid:CAFEEFAC-0017-0000-FFFF-ABCDEFFEDCBA";
  /** Default code base value */
  public static final String JPI_OBJ_CODEBASE  = "http://java.sun.com/update/1.7.0/jinstall-7uXX-windows-i586.cab#Version=1,7,0,XX";
  /** Default JWS version */
  public static final String JWS_VERSION       = "1.7*";
  /** Default JWS URL */
  public static final String JWS_HREF          = "http://java.sun.com/products/autodl/j2se";

  /**
   * Second set of defaults for a 1.8 runtime, with the same fields as the 1.7 defaults above. The
   * JWS URL is identical in both sets.
   */
  public static final String JPI_MIME_TYPE2    = "application/x-java-applet;version=1.8";
  public static final String JPI_OBJ_CLASSID2  = "clsid:CAFEEFAC-0018-0000-FFFF-ABCDEFFEDCBA";
  public static final String JPI_OBJ_CODEBASE2 = "http://java.sun.com/update/1.8.0/jinstall-8uXX-windows-i586.cab#Version=1,8,0,XX";
  public static final String JWS_VERSION2      = "1.8*";
  public static final String JWS_HREF2         = "http://java.sun.com/products/autodl/j2se";
  
  /** Constructor.
   * @param jpiMimeType mime type
   * @param jpiObjClassid class id
   * @param jpiObjCodebase code base
   * @param jwsVersion version string
   * @param jwsHref URL
   */
  public JreParameters(String jpiMimeType, String jpiObjClassid, String jpiObjCodebase, String jwsVersion, String jwsHref)
  {
    this.jpiMimeType = jpiMimeType;
    this.jpiObjClassid = jpiObjClassid;
    this.jpiObjCodebase = jpiObjCodebase;
    this.jwsVersion = jwsVersion;
    this.jwsHref = jwsHref;
    // The timestamp is taken once, when the object is built. The setters below do not refresh it,
    // so it dates the construction and not the last change.
    timestamp = new Date().getTime();
  }
  
  /** Sets the JPI mime type.
   * @param mimeType mime type
   */
  public void setJpiMimeType(String mimeType)
  {
    this.jpiMimeType = mimeType;
  }
  
  /** Sets the JPI class id.
   * @param s class id  
   */
  public void setJpiObjClassid(String s)
  {
    this.jpiObjClassid = s;       
  }

  /** Sets the JPI code base.
   * @param s code base
   */
  public void setJpiObjCodebase(String s)
  {
    this.jpiObjCodebase = s;       
  }

  /** Sets the JWS version.
   * @param s version string
   */
  public void setJwsVersion(String s)
  {
    this.jwsVersion = s;       
  }

  /** Sets the JWS URL.
   * @param s URL
   */
  public void setJwsHref(String s)
  {
    this.jwsHref = s;      
  }

  /** Gets the JPI mime type.
   * @return mime type
   */
  public String getJpiMimeType()
  {
    // The getters never return null: an unset value comes back as an empty string, so callers can
    // use the result directly.
    return ((this.jpiMimeType != null) ? this.jpiMimeType : "");
  }
  
  /** Gets the JPI class id.
   * @return class id
   */
  public String getJpiObjClassid()
  {
    return ((this.jpiObjClassid != null) ? this.jpiObjClassid : "");
  }
  
  /** Gets the JPI code base.
   * @return code base
   */
  public String getJpiObjCodebase()
  {
    return ((this.jpiObjCodebase != null) ? this.jpiObjCodebase : "");
  }
  
  /** Gets the JWS version.
   * @return version string
   */
  public String getJwsVersion()
  {
    return ((this.jwsVersion != null) ? this.jwsVersion : "");
  }
  
  /** Gets the JWS URL.
   * @return URL
   */
  public String getJwsHref()
  {
    return ((this.jwsHref != null) ? this.jwsHref : "");
  }
  
  /** Gets the creation timestamp.
   * @return timestamp
   */
  public long getTimestamp()
  {
    return this.timestamp;
  }
}
