/*
 * Holds static, process-wide settings that decide the base server address for requests.
 */
package io.seltavex.android.sdk.content;

public class PCOSdkConfig
{
    public static final int SERVER_REQUEST_DOMAINTYPE_PRODUCTION = 0;
    public static final int SERVER_REQUEST_DOMAINTYPE_STAGING = 1;
    public static final int SERVER_REQUEST_DOMAINTYPE_DEVELOPING = 2;
    private static int serverRequestCurrentDomainType_ = PCOSdkConfig.SERVER_REQUEST_DOMAINTYPE_PRODUCTION;
    private static final String SERVER_REQUEST_DOMAIN_PRODUCTION = "prod-api.vendor.example";
    private static final String SERVER_REQUEST_DOMAIN_STAGING = "stage-api.vendor.example";
    private static final String SERVER_REQUEST_DOMAIN_DEVELOPING = "dev-api.vendor.example";
    private static final String SERVER_REQUEST_PROTOCOL_HTTPS = "https";
    private static final String SERVER_REQUEST_PROTOCOL_HTTP = "http";
    /**
     * Scheme, host and port from the app's settings; when set, it replaces the domain of every
     * domain type.
     */
    private static String serverRequestDomain_;


    public static String getServerRequestCurrentDomain()
    {
        if (serverRequestDomain_ != null)
            return serverRequestDomain_;

        String s = null;
        final String protocol = getServerRequestDefaultProtocol();

        switch (serverRequestCurrentDomainType_) {
            case SERVER_REQUEST_DOMAINTYPE_DEVELOPING:
                s = SERVER_REQUEST_DOMAIN_DEVELOPING;
                break;
            case SERVER_REQUEST_DOMAINTYPE_STAGING:
                s = SERVER_REQUEST_DOMAIN_STAGING;
                break;
            // Any domain type number other than staging or developing, including unknown ones,
            // falls back to production.
            default:
                s = SERVER_REQUEST_DOMAIN_PRODUCTION;
                break;
        }

        s = protocol + "://" + s;

        return s;
    }

    /**
     * Passing null removes the override and restores the type-based address.
     */
    public static void setServerRequestDomain(String domain)
    {
        serverRequestDomain_ = domain;
    }

    public static void setServerRequestCurrentDomainType(int domainType)
    {
        serverRequestCurrentDomainType_ = domainType;
    }

    public static int getServerRequestCurrentDomainType()
    {
        return serverRequestCurrentDomainType_;
    }
    /**
     * Returns the https scheme for every domain type.
     */
    public static String getServerRequestDefaultProtocol()
    {
        return SERVER_REQUEST_PROTOCOL_HTTPS;
    }
}
