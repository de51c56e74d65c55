package itf;

public interface SiteMgrITF {

	/**
	 * Add a new DNS server to the list
	 * @param site The DNS server to add
	 */
	public void add(SiteITF site);

	/**
	 * Delete a DNS server from the list
	 * @param site The DNS server to delete
	 */
	public void delete(SiteITF site);

	/**
	 * Update the IP address on all known DNS servers
	 * @param ipAddress The new IP address
	 */
	public void update(String ipAddress);

	/**
	 * Set the delay between two queries of the public IP address
	 * @param delay The delay (in seconds)
	 */
	public void setDelay(short delay);

	/**
	 * Set the IP address to use, if we don't want to use the public one.
	 * @param ipAddress The IP address
	 */
	public void setIPAddress(String ipAddress);

	/**
	 * Set the configuration file to read and update.
	 * @param configFile The configuration file
	 */
	public void setConfigFile(String configFile);

}
