/*
 * Command-line entry point: it parses options, loads the XML configuration into a SiteMgr, then
 * starts that manager's thread. The constructor must finish first, because parseConfigFile reads
 * the path chosen by -p and fills the manager with sites, the refresh delay and the last known IP
 * address before main calls start.
 */
package appl;

import gnu.getopt.Getopt;
import gnu.getopt.LongOpt;

import mdl.Site;
import mdl.SiteMgr;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class GUpdater {

    private SiteMgr sitemgr;
    private String configfile;

    public GUpdater(String args[]) {
        configfile = Constants.APP_NAME + ".xml";
        sitemgr = new SiteMgr();

        int c = 0;
        LongOpt[] longopts = new LongOpt[3];

        longopts[0] = new LongOpt("help", LongOpt.NO_ARGUMENT, null, 'h');
        longopts[1] = new LongOpt("param", LongOpt.REQUIRED_ARGUMENT, null, 'p');
        longopts[2] = new LongOpt("version", LongOpt.NO_ARGUMENT, null, 'v');

        // The leading '-' makes non-option arguments come back as code 1, which lands in the
        // default branch. The ':' makes a missing argument to -p return ':' instead of '?', and
        // setOpterr(false) leaves all messages to the switch below.
        Getopt g = new Getopt(Constants.APP_NAME, args, "-:hvp:", longopts);
        g.setOpterr(false);

        while ((c = g.getopt()) != -1) {
            switch (c) {
                case 'h':
                    System.out.println("Usage: GUpdater [-p param file]");
                    System.out.println(Constants.APP_COPYRIGHT + " " + Constants.APP_COMPANY);
                    System.out.println("\n\tSupported DNS: DtDNS - DynDNS - MyIP");
                    System.exit(0);
                break;

                case 'v':
                    System.out.println(Constants.APP_NAME + " v" + Constants.APP_MAJOR + "." + Constants.APP_MINOR + "." + Constants.APP_RELEASE);
                    System.exit(0);
                break;

                case 'p':
                    configfile = g.getOptarg();
                break;

                case '?':
                    System.out.println("The option '" + (char) g.getOptopt() + "' is not valid");
                break;

                case ':':
                    System.out.println("Argument '" + (char) g.getOptopt() + "' needs an option");
                break;

                default:
                    System.out.println("getopt() returned " + c);
            }
        }

        // The manager gets the same path so it later rewrites the file it was loaded from.
        sitemgr.setConfigFile(configfile);
        parseConfigFile();
    }

    /**
     * Expects a root with a sites child, where every child gives one Site from its name, type,
     * login and password attributes, plus a global child holding refresh@rate and ip@address. The
     * stored address becomes the manager's baseline, so the first check updates the services only
     * if the public address differs. A document that is not well-formed ends the program with
     * status 1.
     */
    public void parseConfigFile() {
        SAXBuilder builder = new SAXBuilder();

        try {
            Document doc = builder.build(configfile);
            Element root = doc.getRootElement();

            Element sites = root.getChild("sites");
            Object[] siteList = sites.getChildren().toArray();

            for (int i = 0; i < siteList.length; i++) {
                Element siteNode = (Element) siteList[i];

                String name = siteNode.getAttribute("name").getValue();
                String type = siteNode.getAttribute("type").getValue();
                String login = siteNode.getAttribute("login").getValue();
                String passwd = siteNode.getAttribute("password").getValue();

                sitemgr.add(new Site(name, type, login, passwd));
            }

            // Global information
            short delay = (short) root.getChild("global").getChild("refresh").getAttribute("rate").getIntValue();
            String ipaddress = root.getChild("global").getChild("ip").getAttribute("address").getValue();

            sitemgr.setDelay(delay);
            sitemgr.setIPAddress(ipaddress);
        } catch (JDOMException e) {
            System.out.println(configfile + " is not well-formed.");
            System.out.println(e.getMessage());
            System.exit(1);
        }
    }

    public static void main(String[] args) {
        GUpdater gu = new GUpdater(args);
        gu.sitemgr.start();
    }

}
