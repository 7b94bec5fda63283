/*
 * Shared base for password-change controllers. It defines request attribute key names, a fixed
 * error message and a token parameter name. It also turns a PasswordChangeInfoHolder into a string
 * token and back through the SecureObjectTokenFactory singleton. Both helpers are final, so
 * subclasses use them as they are.
 */
package com.evrinex.site.controller;

import com.evrinex.framework.security.cryptography.CryptographyException;
import com.evrinex.framework.security.cryptography.SecureObjectTokenFactory;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.framework.web.BaseController;

public abstract class PasswordChangeBaseController extends BaseController {

    public static final String ERROR_STRING = "ERROR_STRING";

    public static final String SUCCESS_STRING = "SUCCESS_STRING";

    public static final String SECURITY_ANSWER_INCORRECT = "Your security answer is incorrect.";

    protected static final String TOKEN = "token";

    /**
     * @param page
     */
    public PasswordChangeBaseController(String page) {
        super(page);
    }

    protected final String encrypt(PasswordChangeInfoHolder infoHolder)
            throws CryptographyException {
        return SecureObjectTokenFactory.getInstance()
                .transformObject(infoHolder);
    }

    protected final PasswordChangeInfoHolder decrypt(String encodedInfoHolder)
            throws CryptographyException {
        PasswordChangeInfoHolder infoHolder = null;
        // A null or empty token gives null without calling the factory. A token that decodes to
        // another type fails the cast with ClassCastException.
        if (!StringUtil.isEmpty(encodedInfoHolder)) {
            infoHolder = (PasswordChangeInfoHolder) SecureObjectTokenFactory
                    .getInstance().transformToken(encodedInfoHolder);
        }
        return infoHolder;
    }

}
