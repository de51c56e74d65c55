/*
 * Runs as a thread that polls the public IP address. When the address differs from the last known
 * one, it saves it into the config file and pushes it to every registered site. GUpdater fills the
 * manager through the setters and add before calling start. run then reads delay, ipaddress and
 * configfile on each pass, and update and toString walk the same host-keyed map.
 */
package mdl;

import appl.Constants;

import itf.SiteITF;
import itf.SiteMgrITF;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * Periodically checks the public IP address and updates all DNS sites when it changes.
 */
public class SiteMgr extends Thread implements SiteMgrITF {

    private String configfile;
    /**
     * Last address pushed. It starts from the config's stored ip, so an address unchanged across a
     * restart triggers no updates.
     */
    private String ipaddress;
    private IPManager ipmgr; // The public IP manager
    /**
     * Keyed by host name, so adding a second site with the same host replaces the first; iteration
     * order is not defined.
     */
    private HashMap sites; // A list of all the DNS sites
    private short delay; // The delay between two IP checking

    public SiteMgr() {
        configfile = Constants.APP_NAME + ".xml";
        ipaddress = "";

        sites = new HashMap();
        ipmgr = new IPManager(Constants.PUBLICIP_URL);
        // Default of 600 seconds, used when setDelay is never called.
        delay = 600;
    }

    /**
     * @see itf.SiteMgrITF#setDelay(short)
     */
    public void setDelay(short delay) {
        this.delay = delay;
    }

    /**
     * @see itf.SiteMgrITF#setIPAddress(String)
     */
    public void setIPAddress(String ipAddress) {
        this.ipaddress = ipAddress;
    }

    /**
     * @see itf.SiteMgrITF#setConfigFile(String)
     */
    public void setConfigFile(String configFile) {
        configfile = configFile;
    }

    /**
     * @see itf.SiteMgrITF#add(SiteITF)
     */
    public void add(SiteITF site) {
        sites.put(site.getHost(), site);
    }

    /**
     * @see itf.SiteMgrITF#delete(SiteITF)
     */
    public void delete(SiteITF site) {
        sites.remove(site.getHost());
    }

    /**
     * When delay is zero or negative, the check runs once and the thread ends. Otherwise it sleeps
     * delay seconds between checks; for example, 600 gives 600000 ms, and the short range keeps
     * delay * 1000 within int.
     */
    public void run() {
        String publicIP = "";

        do {
            publicIP = ipmgr.getPublicIP();
            // A null lookup result, which comes from a failed first query, takes the same-address
            // branch.
            if (publicIP != null && !ipaddress.equals(publicIP)) {
                SAXBuilder builder = new SAXBuilder();

                try {
                    Document doc = builder.build(configfile);
                    Element root = doc.getRootElement();

                    // Global information
                    root.getChild("global").getChild("ip").setAttribute("address", publicIP);

                    XMLOutputter outputter = new XMLOutputter();
                    FileOutputStream out = new FileOutputStream(configfile);
                    outputter.output(doc, out);
                    out.close();
                } catch (JDOMException e) {
                    System.out.println(configfile + " is not well-formed.");
                    System.out.println(e.getMessage());
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // The new address is adopted and pushed to the sites even if rewriting the file
                // failed.
                ipaddress = publicIP;

                update(publicIP);
                System.out.println(this);
            } else {
                Calendar cal = Calendar.getInstance(TimeZone.getDefault());
                SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
                String date = sdf.format(cal.getTime());

                System.out.println(date + " - Same IP address...");
            }

            if (delay > 0) {
                try {
                    Thread.sleep(delay * 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } while (delay > 0);
    }

    /**
     * @see itf.SiteMgrITF#update(String)
     */
    public void update(String ipAddress) {
        Iterator iter = sites.values().iterator();
        while (iter.hasNext()) {
            SiteITF site = (SiteITF) iter.next();
            site.updateIP(ipAddress);
        }
    }

    public String toString() {
        String output = "";

        Iterator iter = sites.values().iterator();
        while (iter.hasNext()) {
            SiteITF site = (SiteITF) iter.next();
            output += site.toString() + "\n";
        }

        return output;
    }

}
