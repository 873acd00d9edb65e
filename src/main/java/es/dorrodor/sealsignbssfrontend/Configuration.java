/*
 * Keeps the service URL and the Basic credentials in static fields that every service call reads
 * when it runs, so a change applies from the next request. A null argument leaves the stored value
 * unchanged, so setConfiguration(url) changes only the URL.
 */
package es.dorrodor.sealsignbssfrontend;

public final class Configuration
{
	private static String userName;
	private static String password;
	private static String wsUrl;

	private Configuration(){}

	public static String getPassword()
	{
		return password;
	}

	public static String getUserName()
	{
		return userName;
	}

	public static String getWsUrl()
	{
		return wsUrl;
	}

	public static void setConfiguration(String url)
	{
		if (url != null)
		{
			wsUrl = url;
		}
	}

	public static void setConfiguration(String url, String name, String pass)
	{
		if (url != null)
		{
			wsUrl = url;
		}
		if (name != null)
		{
			userName = name;
		}
		if (pass != null)
		{
			password = pass;
		}
	}
}
