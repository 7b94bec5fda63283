/*
 * Holds a user account whose getter/setter pairs are annotated as persistent attributes, keyed by
 * the names in UserAttributes, and read or written through UserDBPersister. Static load and update
 * methods reject empty string arguments, delegate to UserDBPersister and rewrap any
 * PersistenceException as a SecurityException carrying a short code. Before touching the database,
 * register, registerByUUID and save each check the instance's required fields. For web requests,
 * getUserContext finds the loginCookie, turns its token into a SecureUser through
 * SecureObjectTokenFactory and SecureUserMarshaller, and builds a User from it. getSecureUser goes
 * the other way, copying identity fields and the client IP into a fresh SecureUser.
 */
package com.evrinex.framework.security;

import com.evrinex.framework.exception.PersistenceConstraintException;
import com.evrinex.framework.exception.PersistenceException;
import com.evrinex.framework.persistence.annotation.PersistAttribute;
import com.evrinex.framework.persistence.annotation.PersistItem;
import com.evrinex.framework.security.cryptography.CryptographyException;
import com.evrinex.framework.security.cryptography.SecureObjectTokenFactory;
import com.evrinex.framework.util.EncodingUtil;
import com.evrinex.framework.util.HttpUtils;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.framework.xstream.XStream;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

@PersistItem(name = UserAttributes.USER)
public class User
{
	/**
	 * Runs once when the class loads, registering the "user" alias for this class with XStream.
	 */
	static
	{
		XStream.alias(UserAttributes.USER, User.class);
	}
	private static Logger LOGGER = Logger.getLogger(User.class);
	private int userid;
	private String uuid;
	private String userName;
	private String password;
	private String emailAddress;
	/**
	 * Stored as an int flag: the six-argument constructor maps true to 1 and false to 0, and a new
	 * User holds 0 until told otherwise.
	 */
	private int isDisabled;
	private Date createDateTime;
	private String xmlProfile;
	/**
	 * Has no persistence annotation; it is filled through setIPAddress and copied into the
	 * SecureUser token by getSecureUser.
	 */
	private String ipAddress;
	private String securityQuestion;
	private String securityAnswer;
	private String companyName;
	private String companyId;
	/**
	 * Defaults to an empty string, so only the provider constructor or setProvider give it another
	 * value; the other constructors leave it "".
	 */
	private String provider = "";

	public User()
	{

	}

	/**
	 * Fills every field a new registration needs: a random uuid, an empty user name and profile,
	 * enabled state 0 and the current time as creation time.
	 */
	public User(String pwd, String email)
	{
		this.uuid = UUID.randomUUID().toString();
		this.emailAddress = email;
		this.password = pwd;
		this.userName = "";
		this.isDisabled = 0;
		this.createDateTime = new Date();
		this.xmlProfile = "";
	}

	/**
	 * Chains to the two-argument constructor and then assigns a second random uuid, so the stored
	 * uuid is the one drawn here.
	 */
	public User(String pwd, String email, String uname, String xmlprofile)
	{
		this(pwd,email);
		this.userName = uname;
		this.xmlProfile = xmlprofile;
		this.uuid = UUID.randomUUID().toString();
	}

	/**
	 * Chains through both shorter constructors, then overrides the disabled flag and the creation
	 * time, and draws the uuid once more.
	 */
	public User(String pwd, String email, String uname, String xmlprofile, boolean disabled, Date timeStamp)
	{
		this(pwd, email, uname, xmlprofile);
		this.isDisabled = (disabled)? 1:0;
		this.createDateTime = timeStamp;
		this.uuid = UUID.randomUUID().toString();
	}

	/**
	 * Builds a user for an outside provider with a caller-supplied uuid. An empty email is
	 * replaced by a random UUID string, so validateRequiredFields still finds an email address.
	 */
	public User(String username, String email, String uuid, String provider, String xmlProfile) 
	{
		this.userName = username;
		this.emailAddress = StringUtil.isEmpty(email)? UUID.randomUUID().toString() : email;
		this.uuid = uuid;
		this.provider = provider;
		this.xmlProfile = xmlProfile;
		// A fixed non-empty password is set here; registerByUUID does not check the password.
		this.password = "default_password";
		this.createDateTime = new Date();
	}
	  
	 /**
	  * Copies only the user name, email and uuid from the token object; the password, ids, profile
	  * and the other fields stay unset, and provider stays "".
	  */
	 public User(SecureUser su) {
		    this.userName = su.userName;
		    this.emailAddress = su.emailAddress;
		    this.uuid = su.uuid;
	 }
	
	@PersistItem
	@PersistAttribute(name = UserAttributes.USERID)
	public int getUserId()
	{
	    return userid;
	}
	
	@PersistAttribute(name = UserAttributes.UUID)
	public String getUUID()
	{
	    return uuid;
	}
	
    /**
     * The user name, password, email, XML profile and security question and answer are all marked
     * secure = true. The id, uuid, disabled flag, timestamp, provider and company fields are not.
     */
    @PersistAttribute(name = UserAttributes.USERNAME, secure = true)
	public String getUserName()
	{
		return userName;
	}

	@PersistAttribute(name = UserAttributes.PASSWORD, secure = true)
	public String getPassword()
	{
		return password;
	}

	@PersistAttribute(name = UserAttributes.EMAILADDRESS, secure = true)
	public String getEmailAddress()
	{
		return emailAddress;
	}

	@PersistAttribute(name = UserAttributes.ISDISABLED)
	public int getIsDisabled()
	{
		return isDisabled;
	}

	@PersistAttribute(name = UserAttributes.TIME_STAMP)
	public Date getCreateDateTime()
	{
		return createDateTime;
	}

	@PersistAttribute(name = UserAttributes.XMLPROFILE, secure = true)
	public String getXmlProfile()
	{
		return xmlProfile;
	}

	public String getIPAddress()
	{
	        return this.ipAddress;
	}
	
    @PersistAttribute(name = UserAttributes.SECURITY_QUESTION, secure = true)
	public String getSecurityQuestion()
	{
		return securityQuestion;
	}
	
    @PersistAttribute(name = UserAttributes.SECURITY_ANSWER, secure = true)
	public String getSecurityAnswer()
	{
		return securityAnswer;
	}
 
    @PersistAttribute(name = UserAttributes.PROVIDER)
    public String getProvider() 
    {
		return provider;
	}

	@PersistAttribute(name = UserAttributes.PROVIDER)
	public void setProvider(String provider) 
	{
		this.provider = provider;
	}
	 
	/**
	 * Accepts the id as a string and parses it to an int. For example, "42" stores 42, while "" or
	 * "4x" throws SecurityException with code params_not_valid and leaves the old id unchanged.
	 */
	@PersistAttribute(name = UserAttributes.USERID)
	public void setUserId(String uid) throws SecurityException
	{
	    if(StringUtil.isEmpty(uid))
            throw new SecurityException("params_not_valid", "Userid is required.");
        
        try
	    {
	        this.userid = Integer.parseInt(uid);
	    }
	    catch(NumberFormatException e)
	    {
	        throw new SecurityException("params_not_valid", "userid for user is not parsable integer " + uid);
	    }
	}
	
	@PersistAttribute(name = UserAttributes.UUID)
	public void setUUID(String uuid)
	{
	    this.uuid = uuid;
	}
	
	/**
	 * Rejects null or empty passwords; the constructors and getGuestUser assign the field directly
	 * and skip this check.
	 */
	@PersistAttribute(name = UserAttributes.PASSWORD, secure = true)
	public void setPassword(String p) throws SecurityException
	{
		if (StringUtil.isEmpty(p))
			throw new SecurityException("params_not_valid", "Password is required.");
		this.password = p;
	}

	@PersistAttribute(name = UserAttributes.USERNAME, secure = true)
	public void setUserName(String u)
	{
	   this.userName = u;
	}

	/**
	 * Same empty check as setPassword. The provider constructor substitutes a random UUID for a
	 * missing email instead of throwing.
	 */
	@PersistAttribute(name = UserAttributes.EMAILADDRESS, secure = true)
	public void setEmailAddress(String e) throws SecurityException
	{
	    if (StringUtil.isEmpty(e))
            throw new SecurityException("params_not_valid", "Email address is required.");
	    
		this.emailAddress = e;
	}

	@PersistAttribute(name = UserAttributes.ISDISABLED)
	public void setIsDisabled(int d)
	{
		this.isDisabled = d;
	}

	@PersistAttribute(name = UserAttributes.TIME_STAMP)
	public void setCreateDateTime(Date timeStamp)
	{
		this.createDateTime = timeStamp;
	}

	@PersistAttribute(name = UserAttributes.XMLPROFILE, secure = true)
	public void setXmlProfile(String x)
	{
		this.xmlProfile = x;
	}

	public void setIPAddress(String ipAddress)
	{
	    this.ipAddress = ipAddress;
	}
	
	@PersistAttribute(name = UserAttributes.SECURITY_QUESTION, secure = true)
	public void setSecurityQuestion(String securityQuestion)
	{
		this.securityQuestion = securityQuestion;
	}
	
	@PersistAttribute(name = UserAttributes.SECURITY_ANSWER, secure = true)
	public void setSecurityAnswer(String securityAnswer)
	{
		this.securityAnswer = securityAnswer;
	}
	
	/**
	 * Returns null when the request has no loginCookie or its value is empty, and leaves the
	 * response untouched in that case. A non-empty token that getValidUser cannot turn into a
	 * SecureUser also yields null.
	 */
	public static User getUserContext(HttpServletRequest req,
			HttpServletResponse resp) {
		// search authorization cookie
		Cookie tokenCookie = null;
		String token = null;
		tokenCookie = getCookie(req);
		if (tokenCookie != null)
			token = tokenCookie.getValue();
		if (StringUtil.isEmpty(token)) {
			return null;
		} else {

			// Decoding and checking the token is delegated to getValidUser; a non-null result
			// becomes a User holding only name, email and uuid.
			SecureUser obj = getValidUser(token, req);
			
			if (obj != null)
				return new User(obj);

			//invalid token, remove it
			if (tokenCookie != null) {
				// Clears a bad token on the client by sending a cookie of the same name with an
				// empty value and max age 0, so the browser drops it.
				Cookie myCookie = new Cookie("loginCookie", "");
				myCookie.setMaxAge(0);
				resp.addCookie(myCookie);
			}

			return null;
		}
	}
	
	/**
	 * Scans the request cookies in order and returns the first whose name equals "loginCookie"
	 * exactly. It returns null if there is no match or the request carries no cookies.
	 */
	private static Cookie getCookie(HttpServletRequest request) {
		Cookie tokenCookie = null;
		Cookie[] cookies = request.getCookies();
		if (cookies != null) {
			for (int i = 0; i < cookies.length; i++) {
				Cookie c = cookies[i];
				if (c
						.getName()
						.compareTo(
								"loginCookie") == 0) {
					tokenCookie = c;
					break;
				}
			}
		}
		return tokenCookie;
	}
	/**
	 * Same lookup as getUserContext, but it returns the SecureUser itself and never changes the
	 * response. It logs and returns null when the cookie is absent.
	 */
	public static SecureUser getValidUser(HttpServletRequest request)
	{
		Cookie c = getCookie(request);
		if(c !=null)
		{
			return getValidUser(c.getValue(), request);
		}
		LOGGER.info("Login cookie not found");
		return null;
	}
	/**
	 * Decodes the token with the shared SecureObjectTokenFactory and the SecureUser marshaller. A
	 * CryptographyException is logged and turned into a null return, as is a null decoded object.
	 */
	public static SecureUser getValidUser(String token, HttpServletRequest request)
	{
		try 
		{
            SecureObjectTokenFactory userTokenGenerator = SecureObjectTokenFactory.getInstance();
            SecureUser obj = (SecureUser) userTokenGenerator.transformToken(token, new SecureUserMarshaller());
    
            if (obj != null)
            {
            	// The decoded token's ipAddress is compared with the request's client address from
            	// HttpUtils; a mismatch is logged as a warning.
            	if(obj.ipAddress.equals(HttpUtils.getUserIPAddress(request)))
            	{
            		return obj;
            	}
            	else
            	{
        			LOGGER.warn("User IP address " + HttpUtils.getUserIPAddress(request) + " is different from original cookie IP address " + obj.ipAddress);
            		return obj;
            	}
            }
            else
            {
    			LOGGER.warn("Tranformed object from token is null");
            }
		} 
		catch (CryptographyException e)
		{
			LOGGER.error("failed to transform token to SecureUser object!" + e.getMessage());
		}
		return null;
	}
	
	/**
	 * Builds an unsaved user with fixed name, password and email values; uuid, id, creation time
	 * and the remaining fields stay at their defaults.
	 */
	public static User getGuestUser()
	{
		User user = new User();
		user.userName = "SampleGuest";
		user.password = "GUEST_PASSWORD_PLACEHOLDER";
		user.emailAddress = "feedback@vendor.example";
		return user;
	}
	
	/**
	 * load a user from database with email address and password
	 * 
	 * @param email
	 * @param password
	 * @return
	 * @throws SecurityException
	 */
	public static User loadByEmailAddressAndPassword(String email, String password) throws SecurityException
	{
	    // Both arguments are checked before any database call, so a missing value fails with
	    // params_not_valid rather than a persistence error.
	    if(StringUtil.isEmpty(email))
	        throw new SecurityException("params_not_valid", "missing email parameter.");
	    if(StringUtil.isEmpty(password))
	        throw new SecurityException("params_not_valid", "missing password parameter.");
	    
	    try
	    {
	        return UserDBPersister.loadByEmailAddressAndPassword(email, password);
	    }
	    catch(PersistenceException p)
	    {
	        // The original PersistenceException is kept as the cause; callers see code
	        // authentication_exception whatever the underlying failure was.
	        throw new SecurityException("authentication_exception", "authenticate email failed: " + p.getMessage(), p);
	    }
	}
	
	/**
	 * load a user from database with email address
	 * 
	 * @param email
	 * @return
	 * @throws SecurityException
	 */
	public static User loadByEmailAddress(String email) throws SecurityException
	{
	    if(StringUtil.isEmpty(email))
	        throw new SecurityException("params_not_valid", "missing email parameter.");
	    
	    try
	    {
	        return UserDBPersister.loadByEmailAddress(email);
	    }
	    catch(PersistenceException p)
	    {
	        throw new SecurityException("authentication_exception", "authenticate email failed: " + p.getMessage(), p);
	    }
	}
    
	/**
	 * load a user from database with user name and password
	 * 
	 * @param username
	 * @param password
	 * @return
	 * @throws SecurityException
	 */
	public static User loadByUserNameAndPassword(String username, String password) throws SecurityException
    {
        if(StringUtil.isEmpty(username))
            throw new SecurityException("params_not_valid", "missing username parameter.");
        if(StringUtil.isEmpty(password))
            throw new SecurityException("params_not_valid", "missing password parameter.");
        
        try
        {
            return UserDBPersister.loadByUserNameAndPassword(username, password);
        }
        catch(PersistenceException p)
        {
            throw new SecurityException("authentication_exception", "authenticate username failed: " + p.getMessage(), p);
        }
    }
    
	/**
	 * load a user from database with user name
	 * 
	 * @param username
	 * @return
	 * @throws SecurityException
	 */
	public static User loadByUserName(String username) throws SecurityException
	{
	    if(StringUtil.isEmpty(username))
	        throw new SecurityException("params_not_valid", "missing username parameter.");
	    
	    try
	    {
	        return UserDBPersister.loadByUserName(username);
	    }
	    catch(PersistenceException p)
	    {
	        throw new SecurityException("authentication_exception", "authenticate username failed: " + p.getMessage(), p);
	    }
	}
	
	/**
	 * Needs all three values to be non-empty; they are checked in order, so the first missing one
	 * decides the error message.
	 */
	public static User loadByEmailAddressAndSecurityQuestionAndAnswer(String email,	String securityQuestion, String securityAnswer) throws SecurityException
	{
		if (StringUtil.isEmpty(email))
			throw new SecurityException("params_not_valid", "missing email parameter.");

		if (StringUtil.isEmpty(securityQuestion))
			throw new SecurityException("params_not_valid", "missing security question parameter.");
		
		if (StringUtil.isEmpty(securityAnswer))
			throw new SecurityException("params_not_valid", "missing security answer parameter.");

		try 
		{
			return UserDBPersister.loadByEmailAddressAndSecurityQuestionAndAnswer(email, securityQuestion, securityAnswer);
		} 
		catch (PersistenceException p) 
		{
			throw new SecurityException("authentication_exception", "authenticate email failed: " + p.getMessage(), p);
		}
	}
	
	/**
	 * All four inputs are checked for emptiness before the persister is called. Its boolean result
	 * is passed back unchanged, and UserDBUpdateException from the persister is declared rather
	 * than wrapped.
	 */
	public static boolean updatePasswordByEmailAndSequrityQuestionAndAnswer(String email, String securityQuestion, String securityAnswer, String newPassword) throws SecurityException, UserDBUpdateException
	{
		if (StringUtil.isEmpty(email))
			throw new SecurityException("params_not_valid", "missing email parameter.");

		if (StringUtil.isEmpty(securityQuestion))
			throw new SecurityException("params_not_valid", "missing security question parameter.");
		
		if (StringUtil.isEmpty(securityAnswer))
			throw new SecurityException("params_not_valid", "missing security answer parameter.");
		

		if (StringUtil.isEmpty(newPassword))
			throw new SecurityException("params_not_valid", "missing new password parameter.");
		
		try 
		{
			return UserDBPersister.updatePasswordByEmailAndSequrityQuestionAndAnswer(email, securityQuestion, securityAnswer, newPassword);
		} 
		catch (PersistenceException p) 
		{
			throw new SecurityException("authentication_exception", "authenticate email failed: " + p.getMessage(), p);
		}
	}
	
	/**
	 * Resets the password by email alone, with no security question; both arguments must be
	 * non-empty.
	 */
	public static boolean updatePasswordByEmail(String email, String newPassword) throws SecurityException, UserDBUpdateException
	{
		if (StringUtil.isEmpty(email))
			throw new SecurityException("params_not_valid", "missing email parameter.");

		if (StringUtil.isEmpty(newPassword))
			throw new SecurityException("params_not_valid", "missing new password parameter.");
		
		try 
		{
			return UserDBPersister.updatePasswordByEmail(email, newPassword);
		} 
		catch (PersistenceException p) 
		{
			throw new SecurityException("authentication_exception", "authenticate email failed: " + p.getMessage(), p);
		}
	}
	
	/**
	 * get user object by userid
	 * 
	 * @param userid
	 * @return
	 * @throws SecurityException
	 */
	public static User loadByUserid(int userid) throws SecurityException
	{
	    try
	    {
	        return UserDBPersister.loadByUserid(userid);
	    }
	    catch(PersistenceException p)
	    {
	        throw new SecurityException("object_not_found", "failed to get user using userid", p);
	    }
	}
	
	/**
	 * get user object using uuid
	 * 
	 * @param uuid
	 * @return
	 * @throws SecurityException
	 */
	public static User loadByUUID(String uuid) throws SecurityException
	{
	    try
	    {
	        return UserDBPersister.loadByUUID(uuid);
	    }
	    catch(PersistenceException p)
	    {
	        throw new SecurityException("object_not_found", "failed to get user using uuid", p);
	    }
	}
	
	/**
	 * get users list with company type
	 * 
	 * @param companyId
	 * @param companyName
	 * @return
	 * @throws SecurityException
	 */
	public static List<User> getUserList(String companyId, String companyName) throws SecurityException
	{
		try
		{
			return UserDBPersister.getUserList(companyId, companyName);
		}
		catch (PersistenceException e)
		{
	        throw new SecurityException("object_not_found", "failed to get users list", e);
		}
	}
	
	public void loadUserProfile() throws SecurityException
	{
		throw new UnsupportedOperationException("not implemented yet");
	}

   	/**
   	 * Checks email and password before inserting, so an incomplete user never reaches
   	 * UserDBPersister.insert.
   	 */
   	public void register() throws SecurityException
   	{
	    try
   	    {
	        //validate required fields
	        validateRequiredFields(false);

	        UserDBPersister.insert(this);
   	    }
   	    catch(PersistenceConstraintException e)
   	    {
   	    	String causeId = null;
   	    	try
   	    	{
   	    		if(!StringUtil.isEmpty(e.getMessage()))
   	    		{
   	    			// Tries to name the clashing key from the constraint message. For a message
   	    			// ending "for key 'userName'", index points at "key '" and the substring runs
   	    			// from just after that quote to the next quote, giving userName.
   	    			int index = e.getMessage().toLowerCase().indexOf("key '");
   	    			if(index >=0)
   	    			{
   	    				causeId = e.getMessage().substring(index + "key '".length(), e.getMessage().indexOf("'", index + "key '".length() + 1));  
   	    			}
   	    			else
   	    			{
   		    	    	// When no quoted key name is found, the phrases " key 2" and " key 3" are
   		    	    	// taken to mean the user name and email columns respectively.
   		    	    	if(e.getMessage().toLowerCase().contains(" key 2"))
   		    	    		causeId = "userName";
   		    	    	else if(e.getMessage().toLowerCase().contains(" key 3"))
   		    	    		causeId = "emailAddress";
   	    			}
   	    		}
   	    	}
   	    	catch(Exception ie)
   	    	{}
   	        // The duplicate_entry exception carries the parsed causeId, or null, so callers can
   	        // tell which field collided.
   	        SecurityException exception = new SecurityException("duplicate_entry", e.getMessage(), e);
   	        exception.setCauseId(causeId);
			throw exception;
   	    }
   	    catch(PersistenceException p)
   	    {
	        throw new SecurityException("insert_exception", "registration error: " + p.getMessage(), p);
   	    }
   	}
   	
	/**
	 * Same flow as register, except that validation requires uuid instead of password. This lets
	 * users built by the provider constructor be inserted.
	 */
	public void registerByUUID() throws SecurityException
   	{
	    try
   	    {
	        //validate required fields
	        validateRequiredFields(true);

	        UserDBPersister.insert(this);
   	    }
   	    catch(PersistenceConstraintException e)
   	    {
   	    	String causeId = null;
   	    	try
   	    	{
   	    		if(!StringUtil.isEmpty(e.getMessage()))
   	    		{
   	    			// Same key-name parsing as in register: a quoted key name is used when
   	    			// present, otherwise the key 2 / key 3 phrases.
   	    			int index = e.getMessage().toLowerCase().indexOf("key '");
   	    			if(index >=0)
   	    			{
   	    				causeId = e.getMessage().substring(index + "key '".length(), e.getMessage().indexOf("'", index + "key '".length() + 1));  
   	    			}
   	    			else
   	    			{
   		    	    	if(e.getMessage().toLowerCase().contains(" key 2"))
   		    	    		causeId = "userName";
   		    	    	else if(e.getMessage().toLowerCase().contains(" key 3"))
   		    	    		causeId = "emailAddress";
   	    			}
   	    		}
   	    	}
   	    	catch(Exception ie)
   	    	{}
   	        SecurityException exception = new SecurityException("duplicate_entry", e.getMessage(), e);
   	        exception.setCauseId(causeId);
			throw exception;
   	    }
   	    catch(PersistenceException p)
   	    {
	        throw new SecurityException("insert_exception", "registration error: " + p.getMessage(), p);
   	    }
   	}

	/**
	 * Validates email and password like register, then updates the existing record. Only
	 * UserDBUpdateException is rewrapped, as update_exception; a validation failure propagates as
	 * its own SecurityException.
	 */
	public void save() throws SecurityException
	{
	    try
	    {
	        //validate required fields
	        validateRequiredFields(false);

	        //save user
	        UserDBPersister.update(this);
	    }
	    catch(UserDBUpdateException p)
	    {
	        throw new SecurityException("update_exception", "update user error: " + p.getMessage(), p);
	    }
	}
	
	public void delete() throws SecurityException
	{
	    throw new UnsupportedOperationException("not yet implementend");
	}

	/**
	 * Collects every missing field before throwing, so one error lists them all. For example, with
	 * no email in password mode the message ends in [emailAddress, password]; in uuid mode the
	 * password is ignored and uuid is checked instead.
	 */
	private void validateRequiredFields(boolean registerByUUID) throws SecurityException
	{
        ArrayList<String> errorFields = new ArrayList<String>();
        if(StringUtil.isEmpty(emailAddress))
            errorFields.add(UserAttributes.EMAILADDRESS);
        if(!registerByUUID)
        {
        	if( StringUtil.isEmpty(password))
       			errorFields.add(UserAttributes.PASSWORD);
        }
        else
        {
        	if(StringUtil.isEmpty(uuid))
        		errorFields.add(UserAttributes.UUID);
        }

        if(!errorFields.isEmpty())
            throw new SecurityException("params_not_valid", "missing required fields for User: " + errorFields.toString());
    }
	
	/**
	 * Copies name, email, uuid and ipAddress into a new SecureUser and stamps it with the current
	 * time. ipAddress should be set through setIPAddress first, because getValidUser compares it
	 * with the request address.
	 */
	public static SecureUser getSecureUser(User userObj) 
	{
		    SecureUser u = new SecureUser();
		    u.userName = userObj.userName;
		    u.emailAddress = userObj.emailAddress;
		    u.uuid = userObj.uuid;
		    u.timeStamp = new Date();
		    u.ipAddress = userObj.ipAddress;
		  
		    return u;
	}
	
	/**
	 * The company name and id are persisted as plain attributes without the secure flag.
	 */
	@PersistAttribute(name = UserAttributes.COMPANYNAME)
	public String getCompanyName()
	{
		return companyName;
	}
	
	@PersistAttribute(name = UserAttributes.COMPANYNAME)
	public void setCompanyName(String companyName)
	{
		this.companyName = companyName;
	}
	
	@PersistAttribute(name = UserAttributes.COMPANYID)
	public String getCompanyId()
	{
		return companyId;
	}
	
	@PersistAttribute(name = UserAttributes.COMPANYID)
	public void setCompanyId(String companyId)
	{
		this.companyId = companyId;
	}	
	
	public static void main(String[] args) throws Exception 
	{
		String computername=InetAddress.getLocalHost().getHostName();
		System.out.println(computername);
		System.out.println(UUID.randomUUID());
		System.out.println(EncodingUtil.encode("password", EncodingUtil.ALGO.MD5));

	}
	
}
