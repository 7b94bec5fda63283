package com.evrinex.framework.security.cryptography;

import com.evrinex.framework.security.User;
import com.evrinex.framework.util.Base64;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.xstream.IXmlMarshaller;
import com.evrinex.framework.xstream.XStream;

import org.apache.log4j.Logger;

/**
 * This factory is responsible for encrypting/decrypting objects into secure
 * string tokens.
 * 
 */
public class SecureObjectTokenFactory
{
	private final static Logger LOGGER = Logger.getLogger(SecureObjectTokenFactory.class);

	/** Property of the main property file holding the Base64 encoded AES key of the tokens. */
	public static final String KEY_PROPERTY = "com.evrinex.framework.security.token.key";

	private static SecureObjectTokenFactory objectEncrypter	 = null;
	private ICryptographyProvider cryptoProvider = null;

	private SecureObjectTokenFactory(ICryptographyProvider cp) {
		this.cryptoProvider = cp; 
	}

	public static synchronized SecureObjectTokenFactory getInstance()
	{
		if(objectEncrypter == null)
		{
			// Instantiate ObjectEncrypter with an AES cryptoProvider and
			// Base64 encoded secret key (AESCryptographyProvider.main prints a fresh one)
			String secretKey = PropertiesManager.getProperties().getProperty(KEY_PROPERTY, "BASE64_AES_KEY_PLACEHOLDER");
			ICryptographyProvider cryptoProvider = new AESCryptographyProvider(secretKey);
			objectEncrypter = new SecureObjectTokenFactory(cryptoProvider);
			LOGGER.info("SecureObjectTokenFactory Initialized");
		}
		return objectEncrypter;
	}

	/**
	 * Decrypts the given string and returns the object unmarshalled
	 * from its XML form.
	 * 
	 * @param secureToken
	 * @return object transformed from the secure token
	 * @throws CryptographyException
	 */
	public Object transformToken(String secureToken) throws CryptographyException
	{
		String xmlObject = new String(cryptoProvider.decrypt(Base64.decode(secureToken,
						24)));
		return(XStream.fromXML(xmlObject));
	}

	/**
	 * Transforms an object into a secure string token
	 * 
	 * @param resource
	 * @return encrypted, Base64 encoded token
	 * @throws CryptographyException
	 */
	public String transformObject(Object resource) throws CryptographyException
	{
		String xmlObject = XStream.toXML(resource);
		return(Base64.encodeBytes(cryptoProvider.encrypt(xmlObject.getBytes()), 24));
	}

	/**
	 * Decrypting the secure string and retrieving the string representation of
	 * the token, then unmarshalling it with the given marshaller.
	 * 
	 * @param secureToken
	 * @throws CryptographyException
	 * @return Object containing objects transformed from secure token
	 */
	public Object transformToken(String secureToken, IXmlMarshaller xmlMarshaller)
					throws CryptographyException
	{
		if(xmlMarshaller == null)
		{
			return transformToken(secureToken);
		}
		
		String xmlObject = new String(cryptoProvider.decrypt(Base64.decode(secureToken,
						24)));
		return(xmlMarshaller.fromXML(xmlObject));
	}

	/**
	 * Transforms an object's graph into a string token
	 * 
	 * @param resource
	 * @throws CryptographyException
	 * @return String - encoded object
	 */
	public String transformObject(Object resource, IXmlMarshaller xmlMarshaller) throws CryptographyException
	{
		if(xmlMarshaller == null)
		{
			return transformObject(resource);
		}
		
		String xmlObject = xmlMarshaller.toXML(resource);
		return(Base64.encodeBytes(cryptoProvider.encrypt(xmlObject.getBytes()), 24));
	}

	/**
	 * to Test the code
	 * 
	 * @param unused
	 * @throws Exception
	 */
	public static void main(String[] unused) throws Exception
	{
		SecureObjectTokenFactory userTokenGenerator = SecureObjectTokenFactory.getInstance();
		User user = com.evrinex.framework.security.User.getGuestUser();
		String token = userTokenGenerator.transformObject(com.evrinex.framework.security.User.getSecureUser(user));
		Object obj = userTokenGenerator.transformToken(token);
		System.out.println(token);
		System.out.println(XStream.toXML(obj));
	}
}
