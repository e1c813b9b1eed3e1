/*
 * Builds a configured TLS client socket factory. The constructor fills the public settings from a
 * properties file, or failing that from javax.net.ssl system properties. It then loads the key and
 * trust stores, initialises an SSLContext and keeps only the requested cipher suites that the
 * provider supports. autoConfig copies properties onto the public fields by reflection: first the
 * unsuffixed generic values, then the ones suffixed with the index of the named configuration.
 * createSocket opens a socket with the filtered suites and, unless serverHostNameVerification is
 * false, checks the peer certificate names against the host through sslHostnameCertValidation and
 * matchesHostname.
 */
package com.cyvodex.jsse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

public class SSLSocketFactory {
  /**
   * When true, configuration values, supported and enabled suites, RNG timing and error messages
   * are printed to errout before any exception is thrown.
   */
  public boolean debug=false;
  public String logFile;
  public String protocol="TLS";
  /**
   * Comma- or space-separated list; entries the provider does not support are dropped silently,
   * and the constructor fails if none remain.
   */
  public String cipherSuites="TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384,TLS_AES_256_GCM_SHA384";
  public String keyStore;
  public String keyStoreType="JKS";
  public String keyStorePassword;
  /**
   * Password for the private keys; if unset it falls back to the constructor's password argument
   * and then to keyStorePassword.
   */
  public String keyRecoveryPassword;
  public String trustStore;
  public String trustStoreType="JKS";
  public String trustStorePassword;
  /**
   * Used as the algorithm name for both the KeyManagerFactory and the TrustManagerFactory.
   */
  public String algorithm="SunX509";
  /**
   * Not an int, boolean or String, so autoConfig's type dispatch never assigns it.
   */
  public java.io.PrintStream errout=System.err;
  public boolean serverHostNameVerification=true;
  SSLContext ctx;
  javax.net.ssl.SSLSocketFactory sf;
  /**
   * Suites from cipherSuites that the provider supports; stays null when cipherSuites is null with
   * debug on, and createSocket then keeps the provider defaults.
   */
  ArrayList<String> enabled;

  /**
   * Throws if the named configuration is absent, if the protocol, a needed store type or the key
   * password is missing, or if no requested suite is supported; password serves only as a fallback
   * key recovery password.
   */
  public SSLSocketFactory(String configName,String password) throws Exception {

    /* If no config file specified, look for SSLConfig.properties" file */

    String fileName=System.getProperty("com.cyvodex.SSLConfigFile","SSLConfig.properties");

    /* Use config file if found, else check system properties */

    Properties props=null;
    // The name comes from the com.cyvodex.SSLConfigFile system property, defaulting to
    // SSLConfig.properties in the working directory; a relative name not found there is retried
    // under java.home/lib/security.
    File file=new java.io.File(fileName);

    if (file.exists()) {
      props=new Properties();
      props.load(new FileInputStream(fileName));

    } else if (!file.isAbsolute()) {
      /* try, only if relative path */
      String sep=File.separator;
      fileName=System.getProperty("java.home")+sep+"lib"+sep+"security"+sep+fileName;

      file=new java.io.File(fileName);
      if (file.exists()) {
        props=new Properties();
        props.load(new FileInputStream(fileName));
      }
    }

    // Without a file, autoConfig never runs and the settings come only from system properties.
    if (props!=null) {
      /* Try generic configuration */
      autoConfig(props,0);

      if ((configName!=null)&&(configName.length()>0))  {
        /* Find configuration */
        boolean found=false;
        // Scans name.1, name.2 and so on in order. A non-matching entry moves on, the first match
        // applies the suffixed properties over the generic ones, and reaching an index with no
        // name property before a match throws. Example: with name.1=a and name.2=b, configName b
        // applies cipherSuites.2 and the like, while configName c fails at name.3.
        for (int i=1; ; i++) {
          String propName="name."+i;
          String propValue;
          if ((propValue=props.getProperty(propName))!=null) {
            if (!propValue.equals(configName)) continue;
            found=true;
            autoConfig(props,i);  /* Get values for config.i */
          }
          if (!found) {
            String msg="SSL/TLS: configuration "+configName+" not found in file "+fileName;
            if (debug) errout.println(msg);
            throw new Exception(msg);
          }
          break;
        }
      }
    } else {

      /* Get properties from system properties */
      keyStore=System.getProperty("javax.net.ssl.keyStore");
      trustStore=System.getProperty("javax.net.ssl.trustStore");
      keyStorePassword=System.getProperty("javax.net.ssl.keyStorePassword");
      trustStorePassword=System.getProperty("javax.net.ssl.trustStorePassword");
      // Without an explicit recovery password, the key store password is used.
      keyRecoveryPassword=System.getProperty("javax.net.ssl.keyRecoveryPassword",keyStorePassword);
      keyStoreType=System.getProperty("javax.net.ssl.keyStoreType",keyStoreType);
      cipherSuites=System.getProperty("javax.net.ssl.cipherSuites",cipherSuites);
      protocol=System.getProperty("javax.net.ssl.protocol",protocol);
      logFile=System.getProperty("javax.net.ssl.logFile");

      String temp=System.getProperty("javax.net.debug");
      if (temp!=null)
        debug=temp.equalsIgnoreCase("true");
    }

    if (protocol==null) {
      String msg="SSL/TLS:  protocol must be specified";
      if (debug) errout.println(msg);
      throw new Exception(msg);
    }

    KeyManagerFactory kmf=null;
    if (keyStore!=null) {
      if (keyStoreType==null) {
        String msg="SSL/TLS:  keyStoreType must be specified for keyStore "+keyStore;
        if (debug) errout.println(msg);
        throw new Exception(msg);
      }
      // Fallback order: the configured value, then the constructor argument, then
      // keyStorePassword; if all are null, the constructor throws.
      if (keyRecoveryPassword==null) {
        if (password!=null) keyRecoveryPassword=password;
        else if (keyStorePassword==null) {
          String msg="SSL/TLS:  keyRecoveryPassword must be specified for keyStore "+keyStore;
          if (debug) errout.println(msg);
          throw new Exception(msg);
        } else
          keyRecoveryPassword=keyStorePassword;
      }
      KeyStore ks=KeyStore.getInstance(keyStoreType);
      ks.load(new FileInputStream(keyStore),keyStorePassword==null ? null : keyStorePassword.toCharArray());

      kmf=KeyManagerFactory.getInstance(algorithm);
      kmf.init(ks,keyRecoveryPassword.toCharArray());
    }

    TrustManagerFactory tmf=null;
    if (trustStore!=null) {
      if (trustStoreType==null) {
        String msg="SSL/TLS:  trustStoreType must be specified for trustStore "+trustStore;
        if (debug) errout.println(msg);
        throw new Exception(msg);
      }
      KeyStore ts=KeyStore.getInstance(trustStoreType);
      ts.load(new FileInputStream(trustStore),trustStorePassword==null ? null : trustStorePassword.toCharArray());

      tmf=TrustManagerFactory.getInstance(algorithm);
      tmf.init(ts);
    }

    /* Create the sf */

    SecureRandom sr=new SecureRandom();
    long t1=System.currentTimeMillis();
    // Drawing one byte forces seeding here, so the delay is measured and printed in debug mode
    // instead of falling on the first handshake.
    sr.nextBytes(new byte[1]);  // Force RNG to seed
    long t2=System.currentTimeMillis();
    if (debug) errout.println("RNG seeding time "+(t2-t1)+" msec");

    ctx=SSLContext.getInstance(protocol);
    // A null key or trust manager array makes SSLContext use the installed providers' default
    // managers.
    ctx.init(kmf==null ? null: kmf.getKeyManagers(),
      tmf==null ? null: tmf.getTrustManagers(),
      sr);
    this.sf=ctx.getSocketFactory();

    List supported=Arrays.asList(sf.getSupportedCipherSuites());
    if (debug) {
      errout.println("Supported CipherSuites:");
      errout.println(supported);
    }

    if ((cipherSuites==null)&&debug) {
      // Leave as is; just print the CipherSuites
      errout.println("Default CipherSuites:");
      errout.println(Arrays.asList(sf.getSupportedCipherSuites()));

    } else {
      // Add enabled CipherSuites
      enabled=new ArrayList<String>();
      // Both comma and space are delimiters, so "A, B,C" yields the tokens A, B and C.
      StringTokenizer st=new StringTokenizer(cipherSuites,", ");
      while (st.hasMoreTokens()) {
        String tok=st.nextToken();
        if (supported.contains(tok))
          enabled.add(tok);
      }
      if (enabled.isEmpty()) {
        // No enabled CipherSuites
        String msg="SSL/TLS:  No CipherSuites are enabled";
        if (debug) errout.println(msg);
        throw new Exception(msg);
      }

      if (debug) {
        errout.println("Enabled CipherSuites:");
        errout.println(enabled);
      }
    }
  }

  /**
   * getSession completes the handshake if needed, so the peer certificates are available for the
   * hostname check; a failed check throws SSLPeerUnverifiedException.
   */
  public SSLSocket createSocket(String host,int port) throws IOException {
    SSLSocket socket=(SSLSocket)sf.createSocket(host,port);
    if (enabled!=null)
      socket.setEnabledCipherSuites(enabled.toArray(new String[0]));
    if (!sslHostnameCertValidation(host, socket.getSession())) {
      throw new SSLPeerUnverifiedException("SSL Failed to validate server hostname: " + host);
    }
    return socket;
  }

  /**
   * For each X.509 certificate in the peer chain, tries its DNS and IP subject alternative names
   * and then the CN attributes of its subject, returning true at the first match. Any exception
   * during the lookup, including an unverified peer, is rethrown as SSLPeerUnverifiedException.
   */
  private boolean sslHostnameCertValidation(String hostname, SSLSession session) throws SSLPeerUnverifiedException {

    if (!this.serverHostNameVerification) {//We're disabled.
      return true;
    } else {

      try {
        // Allow alphabetical case-INsensitivity
        String lchn =  hostname.toLowerCase();
        Certificate[] certificateList = session.getPeerCertificates();    // Lookup for a Peer Certificate
        for (Certificate certificate : certificateList) {
          if (certificate instanceof X509Certificate) {
            X509Certificate x509 = (X509Certificate) certificate;
            Collection<List<?>> sanList = x509.getSubjectAlternativeNames();   // Lookup for SAN entry
            if (sanList != null) {
              for (List<?> san : sanList) {
                // Each entry is a (type, value) list; in X.509 GeneralName numbering, 2 is a
                // dNSName and 7 an iPAddress.
                int type = (Integer) san.get(0);
                if (type == 2)    //FQDN SAN
                {
                  String saName = (String) san.get(1);
                  // Match the whole hostname, allowing a wildcard only as the leftmost label
                  if (matchesHostname(lchn, saName))
                    return true; // wanted SAN found
                  continue;  // try different SAN
                }
                if (type == 7)    //IP SAN
                {
                  String saName = (String) san.get(1);
                  // IP addresses are compared as text, with no wildcard handling.
                  if (lchn.equalsIgnoreCase(saName))
                    return true; // wanted SAN found
                  continue;  // try different SAN
                }
              }
            }
            //  here if hostname not found into peer SAN contents
            // so validating on CN, getting hostName
            LdapName subject = new LdapName(x509.getSubjectX500Principal().getName());
            for (Rdn rdn : subject.getRdns()) {
              if ("CN".equalsIgnoreCase(rdn.getType())
                  && matchesHostname(lchn, rdn.getValue().toString()))
                return true;
            }
          }
        }
        return false;  // Peer certificate containing wanted hostName NOT found
      } catch (Exception e) {
        throw new SSLPeerUnverifiedException("SSL Failed to validate server hostname!");
      }
    }
  }

  private static boolean matchesHostname(String host, String pattern) {
    String p = pattern.toLowerCase(Locale.ROOT);
    if (p.startsWith("*.")) {
      String suffix = p.substring(1);
      int dot = host.indexOf('.');
      return dot > 0 && suffix.indexOf('.', 1) > 0 && host.substring(dot).equals(suffix);
    }
    return host.equals(p);
  }
  /**
   * Walks the public non-final fields of the runtime class and looks up each field name, or name.n
   * when n is positive (for example cipherSuites.2). int, boolean and String fields are parsed and
   * set, other types are ignored, and a missing property leaves the field unchanged.
   */
  void autoConfig(Properties props,int n)
    throws Exception
  {
    Field[] field=this.getClass().getFields();

    for (int i=0; i<field.length; i++) {
      if ( !Modifier.isFinal(field[i].getModifiers()) ) {
        String name=field[i].getName();
        if (n>0) name+="."+n;  // property is eg. cipherSuites.2

        Class t = field[i].getType();
        String value = props.getProperty(name);
        if (value!=null) {
          if (name=="logFile")
            errout=new PrintStream(value);
          if (debug)
            errout.println(name+" ("+t+") = "+value);
          try {
            if (t == int.class) {
              field[i].setInt(this,Integer.parseInt(value));
            } else if (t == boolean.class) {
              // Boolean.valueOf yields true only for "true" in any case; any other text sets
              // false.
              field[i].setBoolean(this,Boolean.valueOf(value));
            } else if (t == String.class) {
              field[i].set(this,value);
            }
          } catch (IllegalAccessException e) {
            // An access failure prints the property name and ends the JVM instead of throwing.
            errout.println(e);
            errout.println("Setting value for property "+name);
            System.exit(1);
          }
        }
      }
    }
  }
}
