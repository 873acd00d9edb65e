package es.dorrodor.sealsignbssservice;

/**
 * The Configuration class is responsible for sets the basic configuration
 * settings for WebService access.
 */
public final class Configuration 
{

    /**
     * Store the WebService URL.
     */
    private static String wsUrl = null;

    /**
     * Store the WebService User.
     */
    private static String userName = null;

    /**
     * Store the WebService Password.
     */
    private static String password = null;

    /**
     * Blocking the class creation.
     */
    private Configuration() {}

    /**
     * All three settings are static and shared by every service call made in this process.
     */
    public static String getPassword() {
		return password;
	}

	public static String getUserName() {
		return userName;
	}

    /**
     * Get the WebService URL.
     * <p>
     * @return	Configuration wsUrl
     */
    public static String getWsUrl() {
		return wsUrl;
	}

    /**
     * Set de WebService URL.
     * <p>
     * @param   wsUrl   Configuration wsUrl
     * @see     #setConfiguration(String, String, String)
     */
    public static void setConfiguration(String wsUrl) 
    {
    	// A null argument leaves the stored URL unchanged, so a value once set cannot be cleared
    	// through this method.
    	if(wsUrl!=null)
    	{Configuration.wsUrl = wsUrl;}
    }
    
    /**
     * Set de Configuration settings. Set de WebService URL, WebService User and
     * WebService Password.
     * <p>
     * @param   wsUrl   Configuration wsUrl
     * @param   userName    Configuration WebService User
     * @param   password    Configuration WebService Password
     * @see #setConfiguration(String)
     */
    public static void setConfiguration(String wsUrl, String userName, String password){
    	// Each setting is updated on its own. A null keeps the earlier value, so credentials stay
    	// until they are replaced with non-null ones.
    	if(wsUrl!=null)
    	{Configuration.wsUrl = wsUrl;}
    	if(userName!=null)
    	{Configuration.userName = userName;}
    	if(password!=null)
    	{Configuration.password = password;}
	}
}
