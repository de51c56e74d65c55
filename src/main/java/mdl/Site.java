/*
 * Represents one dynamic DNS entry and pushes a new IP address to its service by writing a raw
 * HTTP request over a socket. The constructor picks the service from the type string and prebuilds
 * the request with a %IPADDRESS% placeholder. updateIP fills in the placeholder, sends the
 * request, and reads the reply by fixed line positions to set the recorded address, reply message
 * and date that toString shows.
 */
package mdl;

import appl.Constants;

import itf.SiteITF;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.xerces.utils.Base64;

public class Site implements SiteITF {

    private String host;
    private short type;
    private String login;
    private String password;
    private String request;
    private String url;
    /**
     * Every service is contacted on plain HTTP port 80.
     */
    private short port = 80;
    private String ipaddress;
    private String lastmessage;
    private String date;

    public Site(String siteHost, String siteType, String siteLogin, String sitePassword) {
        host = siteHost;
        login = siteLogin;
        password = sitePassword;
        ipaddress = "0.0.0.0";
        date = "";
        lastmessage = "";

        // Type strings are compared exactly, so any other spelling or case falls to the unknown
        // branch.
        if (siteType.equals(Constants.TYPE_DTDNS)) { // DtDNS
            type = Constants.SITE_DTDNS;
            url = Constants.DTDNS_URL;
            // The host doubles as the account id and the login is not sent. Connection: close
            // makes the server end the reply, so the read loop in updateIP stops.
            request = "GET /api/autodns.cfm?id=" + host + "&pw=" + URLEncoder.encode(password, StandardCharsets.UTF_8) + "&ip=%IPADDRESS%" + "&client=" + Constants.APP_NAME + " HTTP/1.1\r\n"
             + "Host: " + Constants.DTDNS_URL + "\r\n"
             + "User-Agent: " + Constants.APP_NAME + "\r\n"
             + "Accept: */*\r\n"
             + "Connection: close\r\n"
             + "Content-type: text/html\r\n\r\n";
        } else if (siteType.equals(Constants.TYPE_DYNDNS)) { // DynDNS
            type = Constants.SITE_DYNDNS;
            url = Constants.DYNDNS_URL;

            // Basic authentication sends login:password in Base64; for example, "a:b" becomes
            // "YTpi".
            String loginpassword = login + ":" + password;
            String encodedLP = new String(Base64.encode(loginpassword.getBytes()));

            request = "GET /nic/update?system=dyndns&hostname=" 
            + host + "&myip=%IPADDRESS% HTTP/1.0\r\n"
             + "Host: " + Constants.DYNDNS_URL + "\r\n"
             + "Authorization: Basic " + encodedLP + "\r\n"
             + "User-Agent: " + Constants.APP_NAME + "/" + Constants.APP_MAJOR + "." + Constants.APP_MINOR + " " + Constants.APP_EMAIL + "\r\n"
             + "Content-type: text/html\r\n\r\n";
        } else if (siteType.equals(Constants.TYPE_MYIP)) {
            type = Constants.SITE_MYIP;
            url = Constants.MYIP_URL;

            // The suffix is stripped so the service gets the bare host label. This happens before
            // SiteMgr.add reads getHost, so the site is also keyed without it.
            if (host.endsWith(".myip.us"))
                host = host.replaceFirst(".myip.us", "");

            request = "GET /cgi-bin/cgi_updateip?accountname=" + URLEncoder.encode(login, StandardCharsets.UTF_8) + ".myip.us" + "&password=" + URLEncoder.encode(password, StandardCharsets.UTF_8) + "&hostname=" + host + "&domainname="
                    + Constants.MYIP_URL + "&ipaddress=%IPADDRESS% HTTP/1.0\r\n" + "Host: " + Constants.MYIP_URL + "\r\n" 
                            + "User-Agent: "
                    + Constants.APP_NAME + "/" + Constants.APP_MAJOR
                    + "." + Constants.APP_MINOR + " " + Constants.APP_EMAIL + "\r\n" + "Content-type: text/html\r\n\r\n";
        } else {
            type = Constants.SITE_UNKNOWN;
            url = "";
            request = "";
        }
    }

    /**
     * Maps the numeric type back to its config string for toString; any code other than the three
     * known ones reads as unknown.
     */
    private String getTypeString() {
        String output = "";
        switch (type) {
            case Constants.SITE_DTDNS:
                output = Constants.TYPE_DTDNS;
            break;

            case Constants.SITE_DYNDNS:
                output = Constants.TYPE_DYNDNS;
            break;

            case Constants.SITE_MYIP:
                output = Constants.TYPE_MYIP;
            break;

            default:
                output = Constants.TYPE_UNKNOWN;
        }

        return output;
    }

    /**
     * @see itf.SiteITF#getHost()
     */
    public String getHost() {
        return host;
    }

    /**
     * @see itf.SiteITF#getType()
     */
    public short getType() {
        return type;
    }

    /**
     * @see itf.SiteITF#getLogin()
     */
    public String getLogin() {
        return login;
    }

    /**
     * @see itf.SiteITF#getPassword()
     */
    public String getPassword() {
        return password;
    }

    /**
     * @see itf.SiteITF#updateIP(String)
     */
    public void updateIP(String ipAddress) {
        Socket socket = null;
        OutputStream outStream = null;
        InputStream inStream = null;
        InputStreamReader isr = null;
        BufferedReader br = null;

        try {
            String sLine = "";
            String sBuffer = "";

            // A fresh connection is opened for each update, and the reply is read until the server
            // closes it.
            socket = new Socket(url, port);
            outStream = socket.getOutputStream();
            inStream = socket.getInputStream();
            isr = new InputStreamReader(inStream);
            br = new BufferedReader(isr);

            // The template keeps its placeholder so later updates send the new address
            String query = request.replaceFirst("%IPADDRESS%", URLEncoder.encode(ipAddress, "UTF-8"));

            // The address was URL-encoded above, so no '$' or '\' reaches replaceFirst as
            // replacement syntax.
            outStream.write(query.getBytes());
            outStream.flush();

            // Each line gets its "\n" back so the reply can be split into indexed lines below.
            while ((sLine = br.readLine()) != null)
                sBuffer += sLine + "\n";

            inStream.close();
            outStream.close();
            br.close();
            socket.close();

            // An empty reply leaves the address, message and date unchanged.
            if (sBuffer.length() > 0) {
                String[] sMessage = sBuffer.split("\n");
                if ((!sBuffer.startsWith("HTTP/1.0 200 Ok")) && (!sBuffer.startsWith("HTTP/1.1 200 OK"))) {
                    ipaddress = "0.0.0.0";
                    lastmessage = "";
                    return;
                }

                switch (type) {
                    case Constants.SITE_DTDNS:
                        // The DtDNS reply is read by position: index 8 holds the result message
                        // and index 2 the Date header, whose first six characters "Date: " are cut
                        // off. The address is recorded whatever the message says.
                        lastmessage = sMessage[8];
                        date = sMessage[2].substring(6);
                        ipaddress = ipAddress;
                    break;

                    case Constants.SITE_DYNDNS:
                        // DynDNS puts its result code on the last line; only replies starting with
                        // "good" or "nochg" record the address.
                        lastmessage = sMessage[sMessage.length - 1];
                        date = sMessage[1].substring(6);
                        if ((lastmessage.startsWith("nochg")) || (lastmessage.startsWith("good")))
                            ipaddress = ipAddress;
                    break;

                    case Constants.SITE_MYIP:
                        // Index 7 is compared to a title carrying a result code, and only that
                        // match records the address and replaces the message. The date comes from
                        // the local clock, not from the reply.
                        lastmessage = sMessage[7];
                        if (lastmessage.equals("<TITLE>1015</TITLE>")) {
                            ipaddress = ipAddress;
                            lastmessage = "The IP address has been updated successfully.";
                        }

                        // Retrieve date
                        Calendar cal = Calendar.getInstance(TimeZone.getDefault());
                        SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);

                        date = sdf.format(cal.getTime());
                    break;
                }
            }
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // Closing the socket here also covers the paths where an exception skipped the
                // closes above.
                if (socket != null)
                    socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public String toString() {
        // The password is always masked with asterisks.
        return "------------ DNS ENTRY ------------" + "\n" 
            + "     HOST : " + host + "\n" 
            + "     Type : " + getTypeString() + "\n" 
            + "    Login : " + login + "\n" 
            + " Password : " + "********" + "\n" 
            + "IPAddress : " + ipaddress + "\n" 
            + "     Date : " + date + "\n" 
            + "  Message : " + lastmessage;
    }

    public String getIPAddress() {
        return ipaddress;
    }

}
