package itf;

public interface SiteITF {

	/**
	 * @return The DNS host name
	 */
	public String getHost();

	/**
	 * @return The DNS type
	 */
	public short getType();

	/**
	 * @return The login associated to the DNS host
	 */
	public String getLogin();

	/**
	 * @return The password associated to the login
	 */
	public String getPassword();

	/**
	 * @return The IP address of this site
	 */
	public String getIPAddress();

	/**
	 * Update the DNS server with the given IP address
	 * @param ipAddress The new IP address
	 */
	public void updateIP(String ipAddress);

}
