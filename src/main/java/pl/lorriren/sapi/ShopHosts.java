package pl.lorriren.sapi;

/**
 * The hosts setting: the system property "shop.server" (an origin such as http://127.0.0.1:8080)
 * takes the place of the scheme, host and port of a URL the code names; the path and query stay.
 * Unset, the URL is returned as it is. Read at each use, so it may be set at any time.
 */
public class ShopHosts
{
	public static String url(String dflt)
	{
		String origin = System.getProperty("shop.server");
		if (origin == null || origin.length() == 0)
			return dflt;
		int path = dflt.indexOf('/', dflt.indexOf("://") + 3);
		return origin.replaceAll("/+$", "") + (path < 0 ? "" : dflt.substring(path));
	}
}
