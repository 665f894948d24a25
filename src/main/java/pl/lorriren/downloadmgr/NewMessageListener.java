/*
 * Callback for download events: the constants name the event type, covering queue, fragment and
 * publication start, end, stop or deletion, and blocked, space, connection, login and subscription
 * failures. NewMessage delivers one such type together with a file name, product id and two
 * progress values.
 */
package pl.lorriren.downloadmgr;

public interface NewMessageListener {
	public static final int DOWNLOAD_QUEUE_START = 1;
	public static final int DOWNLOAD_QUEUE_END = 2;
	public static final int DOWNLOAD_FRAGMENT_START = 3;
	public static final int DOWNLOAD_FRAGMENT_END = 4;
	public static final int DOWNLOAD_FRAGMENT_STOPED = 5;
	/**
	 * Codes jump from 5 to 7; no constant here uses 6.
	 */
	public static final int DOWNLOAD_PUBLICATION_START = 7;
	public static final int DOWNLOAD_PUBLICATION_END = 8;
	public static final int DOWNLOAD_PUBLICATION_STOPED = 9;
	public static final int DOWNLOAD_PUBLICATION_DELETED = 10;
	public static final int DOWNLOAD_BLOCKED = 11; //Download jest zablokowany, mo¿na o nim zapomnieæ
	public static final int DOWNLOAD_OUT_OFF_SPACE = 12; //Jeden z najbardziej cwa³owatch b³êdów.
	public static final int DOWNLOAD_OUT_OFF_ONLINE = 13;
	public static final int DOWNLOAD_OUT_OFF_WIFI = 14;
	public static final int DOWNLOAD_OUT_OFF_ANY = 15; //Internet permament
	public static final int DOWNLOAD_OUT_OFF_LOGIN = 16; //brak logowania torlator...
	public static final int DOWNLOAD_OUT_OFF_TORLATOR_SUBSCRIPTION = 17; //konto torlator nie zawiera produktu...	
	public void NewMessage (int typ, String filename, int prod, int percent, int procent);
	
}
