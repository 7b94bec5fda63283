/*
 * User-operation response with a success flag; the static block aliases this class to userResponse
 * and User to User for XStream.
 */
package com.evrinex.framework.security.user;

import com.evrinex.framework.ajax.XmlResponse;
import com.evrinex.framework.security.User;
import com.evrinex.framework.xstream.XStream;

public class UserXmlResponse extends XmlResponse {

    public boolean isSuccessful = false;

    static {
        XStream.alias("userResponse", UserXmlResponse.class);
        XStream.alias("User", User.class);
    }

}
