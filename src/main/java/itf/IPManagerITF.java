package itf;

public interface IPManagerITF {

	/**
	 * @return The public IP address
	 */
	public String getPublicIP();

}
