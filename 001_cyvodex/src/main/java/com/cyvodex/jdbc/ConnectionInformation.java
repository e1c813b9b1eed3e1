package com.cyvodex.jdbc;

import java.sql.SQLException;

/**
 ConnectionInformation contains data derived from the connection handshake 
 which is needed by other parts of the driver.
 
 <p>Invariant: Must be valid for the life of a connection.
*/
final public class ConnectionInformation implements Cloneable
{

  public boolean isUnicodeServer = true;
  public int protocolVersion = IRISConnection.PROTOCOL_VERSION;
  
  /** Java charset name for the server's locale, as mapped by getServerLocale(). */
  public String serverLocale = "ISO8859_1";
  
  /** The server's job number. It is used in the log file. */
  public String srvJobNumber = "-1";

  /** Whether the server stores doubles in compact form. */
  public boolean compactDoubleEnabled = false;
  int delimitedIds = 0; // 'delimited IDs' flag for the server
  
  /** Server version string and its parsed major and minor numbers */
  String serverVersion = null;
  int serverMajorVersion = 0;
  int serverMinorVersion = 0;
  public String irisInstallDir     = null; // The CyvoDex IRIS install directory for JNI

  int sqlEmptyString = 0;

  int supportedIsolationLevels = 0;

  // Parse the major and minor numbers that follow "Version " in the server version string.
  // Parsing failures are ignored.
  void parseServerVersion(String svrVersion)
    throws SQLException
  {
    serverVersion = svrVersion;
    String tmp = svrVersion;
    try {
      // indexOf returns -1 when "Version" is absent, so the substring then starts at offset 7
      // rather than failing.
      tmp = tmp.substring(tmp.indexOf("Version") + 8);
      // Splits on literal dots, e.g. "Version 2023.1.0" gives major 2023 and minor 1.
      String [] versions = tmp.split("\\x2E");
      // A missing or non-numeric part leaves the earlier values in place, because the catch
      // swallows it.
      serverMajorVersion = Integer.parseInt(versions[0]);
      serverMinorVersion = Integer.parseInt(versions[1]);
    } catch (Exception e) {}
  }
  
  public void setServerLocale(String locale)
  {

    // Throws NullPointerException on a null locale, since getServerLocale calls equalsIgnoreCase
    // on it.
    serverLocale = getServerLocale(locale);
  }

  public static String getServerLocale(String locale)
  {
    String serverLocale;

    // Matching ignores case; UNICODE and LATIN1 both map to ISO8859_1.
    if (locale.equalsIgnoreCase("UNICODE") ||
        locale.equalsIgnoreCase("LATIN1"))
      serverLocale = "ISO8859_1";
    else if (locale.equalsIgnoreCase("LATIN7"))
      serverLocale = "ISO8859_13";
    else if (locale.equalsIgnoreCase("LATIN9"))
      serverLocale = "Latin9";
    else if (locale.equalsIgnoreCase("LATINA"))
      serverLocale = "ISO8859_6";
    else if (locale.equalsIgnoreCase("LATINT"))
      serverLocale = "ISO8859_11";
    else if (locale.equalsIgnoreCase("LATIN2"))
      serverLocale = "ISO8859_2";
    else if (locale.equalsIgnoreCase("LATIN3"))
      serverLocale = "ISO8859_3";
    else if (locale.equalsIgnoreCase("LATINC"))
      serverLocale = "ISO8859_5";
    else if (locale.equalsIgnoreCase("LATING"))
      serverLocale = "ISO8859_7";
    else if (locale.equalsIgnoreCase("LATINH"))
      serverLocale = "ISO8859_8";
    else if (locale.equalsIgnoreCase("CP866"))
      serverLocale = "Cp866";
    else if (locale.equalsIgnoreCase("CP874"))
      serverLocale = "Cp874";
    else if (locale.equalsIgnoreCase("CP1250"))
      serverLocale = "Cp1250";
    else if (locale.equalsIgnoreCase("CP1251"))
      serverLocale = "Cp1251";
    else if (locale.equalsIgnoreCase("CP1252"))
      serverLocale = "Cp1252";
    else if (locale.equalsIgnoreCase("CP1253"))
      serverLocale = "Cp1253";
    else if (locale.equalsIgnoreCase("CP1255"))
      serverLocale = "Cp1255";
    else if (locale.equalsIgnoreCase("CP1256"))
      serverLocale = "Cp1256";
    else if (locale.equalsIgnoreCase("CP1257"))
      serverLocale = "Cp1257";
    // locales not mapped above are passed through unchanged
    else
      serverLocale = locale;
    return serverLocale;
  }

  /** Make a copy of ourself. */
  public Object clone
    ()
  {
    try
    {
      // A shallow copy: the String fields are shared and the primitives are copied.
      return super.clone();
    } catch (CloneNotSupportedException e) { throw new RuntimeException (e); }
  }
}
