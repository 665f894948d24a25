/*
 * Checked exception that DownloadElement.setWorking throws when the element currently downloading
 * is changed.
 */
package pl.lorriren.downloadmgr;

public class StoptedCurentDownloadException extends Exception {
	private static final long serialVersionUID = -7751304032118027293L;
}
