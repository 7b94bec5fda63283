package com.evrinex.internalservices.contactme;

import java.util.HashSet;
import java.util.Set;

/**
 * Constants related to the Contact Me Interface
 */
public final class ContactMeConstants {
    // Contact Me Automatic Params from the HTML POST
    public static final String CONTACT_TIME = "c_time";
    public static final String CONTACT_IP_ADDRESS = "c_ip";
    public static final String MANUFACTURER_NAME = "mfg_name";
    public static final String MANUFACTURER_EMAIL = "mfg_email";

    public static final Set<String> CONTACT_ME_AUTO_PARAMS = new HashSet<String>();

    // Contact Me Manual Params from the HTML POST
    public static final String FIRST_NAME = "first_name";
    public static final String LAST_NAME = "last_name";
    public static final String TABLE = "table";

    /*
     * Populate the columns which are known to be filled in automatically by contact me servlet
     */
    static {
        CONTACT_ME_AUTO_PARAMS.add(CONTACT_TIME);
        CONTACT_ME_AUTO_PARAMS.add(CONTACT_IP_ADDRESS);
        CONTACT_ME_AUTO_PARAMS.add(MANUFACTURER_NAME);
        CONTACT_ME_AUTO_PARAMS.add(MANUFACTURER_EMAIL);
    }
}
