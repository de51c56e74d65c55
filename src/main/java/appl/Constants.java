/*
 * Shared constants: the program name, version numbers and contact text printed on the command
 * line, the hosts used for the public IP lookup and for each DNS update service, and the numeric
 * and string codes that identify a site's service type.
 */
package appl;

public class Constants {

    public static final String APP_NAME = "GUpdater";
    public static final short  APP_MAJOR = 1;
    public static final short  APP_MINOR = 0;
    public static final short  APP_RELEASE = 0;
    public static final String APP_COMPANY = "Example Corp";
    public static final String APP_AUTHOR = "Jane Example";
    public static final String APP_COPYRIGHT = "Copyright (c) 2000 - 2003";
    public static final String APP_COMPANY_URL = "http://www.example-corp.example";
    public static final String APP_EMAIL = "info@example-corp.example";

    public static final String PUBLICIP_URL = "myip.dtdns.com";
    public static final String DYNDNS_URL = "members.dyndns.org";
    public static final String DTDNS_URL = "www.dtdns.com";
    public static final String MYIP_URL = "myip.us";

    /**
     * Numeric type codes stored in Site. Each pairs with the TYPE_ string of the same service, and
     * -1 marks a type string that matched none of them.
     */
    public static final short SITE_UNKNOWN = -1;
    public static final short SITE_DTDNS = 0;
    public static final short SITE_DYNDNS = 1;
    public static final short SITE_MYIP = 2;

    public static final String TYPE_DTDNS = "dtdns";
    public static final String TYPE_DYNDNS = "dyndns";
    public static final String TYPE_MYIP = "myip";
    public static final String TYPE_UNKNOWN = "unknown";

}
