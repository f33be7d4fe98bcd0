/*
 * Holds properties in a plain or encryption-aware Properties store and resolves each lookup from
 * system properties first, then from stored values, whose ${...} variables are resolved back
 * through the same lookup.
 */
package com.dalvilio.feeds.test.framework.properties

import org.apache.commons.lang3.text.StrLookup
import org.apache.commons.lang3.text.StrSubstitutor
import org.jasypt.encryption.pbe.StandardPBEStringEncryptor
import org.jasypt.properties.EncryptableProperties

class XEncryptableProperties {
	
	private Properties baseProps
	StrSubstitutor subst
	
	public XEncryptableProperties(def encryptor = null,
								String passwordForEncryptor = null,
								boolean substituteVariables = true) {
		// A password alone builds a PBE encryptor, while a given encryptor wins and the password
		// is ignored.
		if(encryptor==null && passwordForEncryptor) {
			encryptor = new StandardPBEStringEncryptor()
			encryptor.setPassword(passwordForEncryptor)
		}
		if(encryptor) {
			baseProps = new EncryptableProperties(encryptor)
		} else {
			baseProps = new Properties()
		}
		if(substituteVariables) {
			// Variables in values are resolved through this object's own lookup
			subst = new StrSubstitutor({ key ->  this.getProperty(key) } as StrLookup)
		}
	}
	
	public XEncryptableProperties(Map params) {
		this(params?.encryptor,
			 params?.passwordForEncryptor as String,
			 params?.substituteVariables!=false)
	}
	
	// 1. Get property from System
	// 2. If not there, get property from Properties file (and then substitute)
	public String getProperty(String key) {
		String value = System.getProperty(key)
		// An empty system property counts as unset and falls through to the stored value.
		if(value != null && value!="")
			return value
		else {
			value = baseProps.getProperty(key)
			if(subst) {
				value = subst.replace(value)
			}
		}
		return value
	}
	
	public void setProperty(String key, def value) {
		baseProps.setProperty(key, value.toString())
	}
	
	// @TODO Assumes Strings right now.
	public def getList(String key) {
		def propValue = getProperty(key)
		// Commas and their surrounding whitespace split the value, so "a , b,c" gives [a, b, c].
		propValue == null ? null : Arrays.asList(propValue.split("\\s*,\\s*"))
	}
	
	public String get(String key) {
		return getProperty(key)
	}
	
	public Set<String> stringPropertyNames() {
		// Only stored names are listed, never system property names.
		return baseProps.stringPropertyNames()
	}
	
	public void load(InputStream stream) {
		baseProps.load(stream)
	}
}
