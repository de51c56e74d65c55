/*
 * Finds the machine's public IP address by fetching a page over HTTP from a fixed host and taking
 * the whole body as the address.
 */
package mdl;

import itf.IPManagerITF;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

public class IPManager implements IPManagerITF {

    private String publicurl; // The URL to query
    /**
     * Last address read successfully; it stays null until the first lookup succeeds.
     */
    private String ipaddress; // The public IP address

    public IPManager(String publicURL) {
        publicurl = publicURL;
    }

    /**
     * @see itf.IPManagerITF#getPublicIP()
     */
    public String getPublicIP() {
        String sQueryIP = "";
        String sLine = "";
        BufferedReader br = null;

        try {
            URL url = new URL("http://" + publicurl);
            InputStreamReader isr = new InputStreamReader(url.openStream());
            br = new BufferedReader(isr);

            while ((sLine = br.readLine()) != null)
                sQueryIP += sLine;
            br.close();

            if (!sQueryIP.equals(ipaddress)) {
                ipaddress = sQueryIP;
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (br != null)
                    br.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // If the request or the read fails, the previous address is returned, which is null before
        // any success; SiteMgr treats null as no change.
        return ipaddress;
    }

}
