/*
 * Keeps a local SQLite cache of product records and merges server product data into it. The three
 * add_or_update paths write rows keyed by id and/or torlatorId, and each first reads the stored
 * lastmod and fullInfo flag through getLastMod to choose between insert, full update, small patch
 * or no write. Read methods turn rows back into Product objects by fixed cursor indexes, so the
 * order of DB_COLUMNS is shared by every query. The search, recommendation and listing methods
 * fetch summaries from ServerAPI and pass them to resolveSimple, which asks ServerAPI for details
 * on ids missing or stale locally and then reads the table again. One shared instance comes from
 * getInstance until ReleaseResources drops it.
 */
package pl.lorriren.prod;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.geometerplus.zlibrary.ui.android.library.ZLAndroidApplication;

import pl.ralsalor.pdf.viewer.activities.LuncherActivity;
import pl.lorriren.StaticResourceReleaser;
import pl.lorriren.sapi.ServerAPI;
import pl.lorriren.structs.TypeProduct;

public class ProductManager extends SQLiteOpenHelper implements StaticResourceReleaser {
	
	
	//static singleton
	private static ProductManager instance;
	/**
	 * Lazily builds the shared instance from the application context, so callers need no Context
	 * of their own; after ReleaseResources the next call builds a fresh one.
	 */
	public static ProductManager getInstance(){
		if(instance == null){
			instance = new ProductManager(ZLAndroidApplication.Instance().getApplicationContext());
		}
		
		return instance;
	}
	
	@Override
	public void ReleaseResources() {
		instance = null; 
	}

    /**
     * Database file name passed to SQLiteOpenHelper; changing it starts an empty database instead
     * of opening the existing one.
     */
    private static final String DATABASE_NAME = "products";
    private static final String DATABASE_TABLE = "product";
    /**
     * Raised together with a new step in onUpgrade; the current value 3 matches the two ALTER
     * steps there.
     */
    private static final int DATABASE_VERSION = 3;

    /**
     * Position matters: queries select all these columns and read results by index (4 lastmod, 20
     * nowy, 21 fullInfo, 22 orderDate, 23 activationDate, 24 infoDisplayed), so inserting or
     * reordering entries shifts every getX call below.
     */
    private static final String[] DB_COLUMNS = {"id","torlatorId", "groupName",      "groupId",    "lastmod",  "typPliku", "cena"  , "ocenaKlientow", "issn"   ,"wydawca","jezykPublikacji", "dataWydania","autor", "nazwa","url", "opis","fragment","lektor",    "lastOpen" ,"lastOpenPrenum", "nowy", "fullInfo", "orderDate","activationDate", "infoDisplayed" };
    
    /**
     * The key is the pair (id, torlatorId), so a row stored with only one of them and a later row
     * with only the other are separate rows.
     */
    private static final String TABLE_CREATE =
                "CREATE TABLE " + DATABASE_TABLE + " (" +
                    DB_COLUMNS[0] + " INT, " +
                    DB_COLUMNS[1] + " INT, " +
                    DB_COLUMNS[2] + " VARCHAR(30), " +
                    DB_COLUMNS[3] + " INT, " +
                    DB_COLUMNS[4] + " BIGINT, " +
                    DB_COLUMNS[5] + " INT, " +
                    DB_COLUMNS[6] + " FLOAT, " +
                    DB_COLUMNS[7] + " INT, " +
                    DB_COLUMNS[8] + " VARCHAR(30), " +
                    DB_COLUMNS[9] + " VARCHAR(30), " +
                    DB_COLUMNS[10] + " VARCHAR(20), " +
                    DB_COLUMNS[11] + " BIGINT, " +
                    DB_COLUMNS[12] + " VARCHAR(30), " +
                    DB_COLUMNS[13] + " VARCHAR(30), " +
                    DB_COLUMNS[14] + " VARCHAR(50), " +
                    DB_COLUMNS[15] + " TEXT, " +
                    DB_COLUMNS[16] + " VARCHAR(50), " +
                    DB_COLUMNS[17] + " VARCHAR(20), " +
                    DB_COLUMNS[18] + " BIGINT, " +
                    DB_COLUMNS[19] + " BIGINT, " +
                    DB_COLUMNS[20] + " INT, " +
                    DB_COLUMNS[21] + " INT, " +
                    DB_COLUMNS[22] + " BIGINT, " +
                    DB_COLUMNS[23] + " BIGINT, " +
                    DB_COLUMNS[24] + " INT, " +
                    "PRIMARY KEY ("+DB_COLUMNS[0]+","+DB_COLUMNS[1]+")"+
                ");";

    public ProductManager(Context ctx) {
        super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(TABLE_CREATE);
    }
    
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	// The checks are cumulative rather than exclusive: a version 1 database runs both ALTERs,
    	// gaining activationDate and then infoDisplayed, while a version 2 database runs only the
    	// second.
    	if(oldVersion < 2){
    		db.execSQL("ALTER TABLE "+DATABASE_TABLE+" ADD "+DB_COLUMNS[23]+" BIGINT;");
    	}
    	
    	if(oldVersion < 3){
    		db.execSQL("ALTER TABLE "+DATABASE_TABLE+" ADD "+DB_COLUMNS[24]+" INT;");
    	}
    }
    /**
     * Snapshot of the four stored values the add_or_update methods need to decide whether to
     * write: lastmod, the fullInfo flag, orderDate and groupId.
     */
    public class LastModFullInfoPair{
    	private long lastMod;
    	private boolean fullInfo;
    	private long orderDate;
    	private int groupID;
    	
    	public LastModFullInfoPair(long lastMod, boolean fullInfo, long orderDate, int groupID){
    		this.fullInfo = fullInfo;
    		this.lastMod = lastMod;
    		this.orderDate = orderDate;
    		this.groupID = groupID;
    	}
    	public long getOrderDate() {
    		return orderDate;
    	}
    	public long getLastMod() {
    		return lastMod;
    	}
    	public boolean getFullInfo() {
    		return fullInfo;
    	}
    	public int getGroupID() {
    		return groupID;
    	}
    }
    
    /**
     * Any nonzero value counts as true, so a stored 2 reads as true just like 1.
     */
    public boolean fromIntToBool(int bool){
    	return bool == 0 ? false : true;  		
    }
    
    public int fromBoolToInt(boolean bool){
    	return bool ? 1 : 0;
    }
    
    /**
     * Unpacks a Product into the field-by-field overload; the two flag columns nowy and
     * infoDisplayed are not passed and are left to that overload and the other setters.
     */
    public long add_or_update( Product p ){
    	return add_or_update(p.getId(), p.getTorlatorId(), p.getGroupName(), p.getGroupId(), p.getLastMod(), p.getFileType(), p.getPrice(),
    			p.getOcenaKlientow(), p.getIssn(), p.getPubhlisher(), p.getPublicationLanguage(), p.getPublicationDate(),p.getAuthor(),
    			p.getName(), p.getUrl(), p.getDescription(),p.getFragmentURL(), p.getLektor(), p.getLastOpen(), p.getLastOpenPrenum(),p.getOrderDate(), p.getActivationDate() );
    }
    
    /**
     * Returns the number of rows updated, the new row id from insert, or -1 when nothing was
     * written, including the case where stored data is already current.
     */
    public long add_or_update(	int id, int torlatorId, String groupName, int groupId, long lastmod, int typPliku, float cena,
			int ocenaKlientow, String issn, String wydawca, String jezykPublikacji, long dataWydania,
			String autor, String nazwa, String url, String opis, String fragment, String lektor,  long lastOpen, long lastOpenPrenum, long orderDate, long activationDate
			){
    	
    	long re = -1;
    	
    	// Returns early only when both keys are negative; one usable key is enough to go on.
    	if( id < 0 && torlatorId < 0 ) return re;
    	
    	LastModFullInfoPair lastModDb;
    	
    	SQLiteDatabase sq = getWritableDatabase();
    	
    	ContentValues values = new ContentValues();
    	// Only positive numbers and non-empty strings go into values, so an update never
    	// overwrites a stored column with zero or an empty string. An id of 0 is likewise left
    	// out.
    	if( id > 0 )
    		values.put(DB_COLUMNS[0], id);
    	if( torlatorId > 0)
    		values.put(DB_COLUMNS[1], torlatorId);
    	
    	if( groupName != null && groupName.length() > 0 ) values.put(DB_COLUMNS[2], groupName);
    	if( groupId > 0 ) values.put(DB_COLUMNS[3], groupId);
    	if( lastmod > 0 ) values.put(DB_COLUMNS[4], lastmod);
    	if( typPliku > 0 ) values.put(DB_COLUMNS[5], typPliku);
    	if( cena > 0 ) values.put(DB_COLUMNS[6], cena);
    	if( ocenaKlientow > 0 ) values.put(DB_COLUMNS[7], ocenaKlientow);
    	if( issn != null && issn.length() > 0 ) values.put(DB_COLUMNS[8], issn);
    	if( wydawca != null && wydawca.length() > 0 ) values.put(DB_COLUMNS[9], wydawca);
    	if( jezykPublikacji != null && jezykPublikacji.length() > 0 ) values.put(DB_COLUMNS[10], jezykPublikacji);
    	if( dataWydania > 0 ) values.put(DB_COLUMNS[11], dataWydania);
    	if( autor != null && autor.length() > 0 ) values.put(DB_COLUMNS[12], autor);
    	if( nazwa != null && nazwa.length() > 0 ) values.put(DB_COLUMNS[13], nazwa);
    	if( url != null && url.length() > 0 ) values.put(DB_COLUMNS[14], url);
    	if( opis != null && opis.length() > 0 ) values.put(DB_COLUMNS[15], opis);
    	if( fragment != null && fragment.length() > 0 ) values.put(DB_COLUMNS[16], fragment);
    	if( lektor != null && lektor.length() > 0 ) values.put(DB_COLUMNS[17], lektor);
    	if( lastOpen > 0 ) values.put(DB_COLUMNS[18], lastOpen);
    	if( lastOpenPrenum > 0 ) values.put(DB_COLUMNS[19], lastOpenPrenum);
    	
    	if( orderDate > 0 ) values.put(DB_COLUMNS[22], orderDate);
    	if( activationDate > 0 ) values.put(DB_COLUMNS[23], activationDate);
    	
    	// Only a record that carries an id counts as full info. A row created from torlatorId alone
    	// stays a partial entry.
    	if( id > 0) values.put(DB_COLUMNS[21], 1);
    	
    	// Decides by the stored row: a partial row is always overwritten, a full row only when the
    	// incoming lastmod is newer, and no row means insert.
    	lastModDb = getLastMod(id, torlatorId);
    	if( lastModDb != null ){
    		if( lastModDb.getFullInfo() == false) {
    			if (torlatorId > 0) {
					// Match on torlatorId first. Fall back to id only when no row had that torlatorId.
					re = sq.update(DATABASE_TABLE, values, DB_COLUMNS[1] + " = "
							+ torlatorId, null);
					if (re == 0 && id > 0)
						re = sq.update(DATABASE_TABLE, values, DB_COLUMNS[0]
								+ " = " + id, null);
    			}
    			else
    				re = sq.update(DATABASE_TABLE, values, DB_COLUMNS[0]+" = "+id, null);
    		}
    		else{
    			// The comparison is strict: stored lastmod 1000 and incoming 1000 skip the update
    			// and the method returns -1.
    			if( lastModDb.getLastMod() < lastmod ){
    				if (torlatorId > 0) {
    					re = sq.update(DATABASE_TABLE, values, DB_COLUMNS[1] + " = "
    							+ torlatorId, null);
    					// Fallback by id for a full row that has no matching torlatorId, mirroring
    					// the partial-row branch.
    					if (re == 0 && id > 0)
    						re = sq.update(DATABASE_TABLE, values, DB_COLUMNS[0]
    								+ " = " + id, null);
        			}
    				else
    					re = sq.update(DATABASE_TABLE, values, DB_COLUMNS[0]+" = "+id, null);
    			}
    		}
    	}
    	else{
    		// Any lastOpen and lastOpenPrenum passed in are replaced here for new rows, and nowy
    		// is set to 1 so the row is flagged until an open clears it.
    		values.put(DB_COLUMNS[18], new Date().getTime()); //jesli nowy to wsadzamy na pozycje z datą = now 
			values.put(DB_COLUMNS[19], new Date().getTime()); //to samo dla prenumeraty
    		values.put(DB_COLUMNS[20], 1);
    		re = sq.insert(DATABASE_TABLE, null, values);
    	}
  	
    	return re;
    }
    
    /**
     * Registers a locally known file by id, name and type.
     */
    public long add_or_update(LocalProductInfo local){
    	return add_or_update(local.getId(), local.getName(), local.getTyp());
    }
    
    /**
     * Insert-only: when a row for id already exists nothing is written and -1 is returned, so
     * local info never overwrites server data.
     */
    public long add_or_update(int id, String nazwa, int typPliku){
    	
    	long re = -1;
    	
    	if( id < 0 ) return re;
    	
    	LastModFullInfoPair lastModDb;
    	
    	SQLiteDatabase sq = getWritableDatabase();
    	
    	ContentValues values = new ContentValues();
    	if( id > 0 )
    		values.put(DB_COLUMNS[0], id);
    	
    	if( typPliku > 0 ) values.put(DB_COLUMNS[5], typPliku);
    	if( nazwa != null && nazwa.length() > 0 ) values.put(DB_COLUMNS[13], nazwa);
    	
    	lastModDb = getLastMod(id, -1);
    	if( lastModDb == null ){
    		values.put(DB_COLUMNS[20], 1);
    		// Marks the row partial, so the field-by-field add_or_update overwrites it later
    		// whatever its lastmod.
    		values.put(DB_COLUMNS[21], 0);
    		re = sq.insert(DATABASE_TABLE, null, values);
    	}
    	
    	return re;
    }
    
    /**
     * Stores the summary fields of a server list entry.
     */
    public long add_or_update(SimpleProduktInfo simpl){
    	return add_or_update(simpl.getId(), simpl.getGroupTitle(), simpl.getIdGroup(), simpl.getLastMod(), simpl.getOrderDate());
    }
    
    /**
     * Returns the update count or insert row id; the small patch of orderDate/groupId in the else
     * branch is not reflected and yields -1.
     */
    public long add_or_update(int id, String groupName, int groupId, long lastmod, long orderDate){

    	long re = -1;   	
    	if( id < 0 ) return re;
    	
    	LastModFullInfoPair lastModDb;
    	
    	SQLiteDatabase sq = getWritableDatabase();
    	
    	ContentValues values = new ContentValues();
    	if( id > 0 )
    		values.put(DB_COLUMNS[0], id);
    	
    	if( groupName != null && groupName.length() > 0 ) values.put(DB_COLUMNS[2], groupName);
    	if( groupId > 0 ) values.put(DB_COLUMNS[3], groupId);
    	if( lastmod > 0 ) values.put(DB_COLUMNS[4], lastmod);
    	if( orderDate > 0 ) values.put(DB_COLUMNS[22], orderDate);
    	
    	lastModDb = getLastMod(id, -1);
    	if( lastModDb != null ){
    		// A partial row takes the whole summary when either its lastmod or its orderDate is
    		// older than the incoming one. For example stored lastmod 10 and incoming 12 update
    		// all four summary columns.
    		if((lastModDb.getLastMod() < lastmod || lastModDb.getOrderDate() < orderDate) && lastModDb.getFullInfo() == false)
    			re = sq.update(DATABASE_TABLE, values, DB_COLUMNS[0]+" = "+id, null);    	
    		else{
    			// Flags whether values2 got any column; without it an update with empty
    			// ContentValues would be issued.
    			boolean exeHack = false; 
    	     	ContentValues values2 = new ContentValues();
    	    	
    			// For full rows only a newer orderDate and a changed positive groupId are copied,
    			// leaving the detailed fields untouched. Example: stored orderDate 5, incoming 7,
    			// so only orderDate becomes 7.
    			if(lastModDb.getOrderDate() < orderDate && id > 0){
    	    		values2.put(DB_COLUMNS[22], orderDate);
    	    		exeHack = true;
    	    	}
    			
    	    	if( lastModDb.getGroupID() != groupId  && groupId > 0 ){
    	    		values2.put(DB_COLUMNS[3], groupId);
    	    		exeHack = true;
    	    	}
    	    	
    	    	if( exeHack )
    	    		sq.update(DATABASE_TABLE, values2, DB_COLUMNS[0]+" = "+id, null);    	
    		}
    	}
    	else{
    		values.put(DB_COLUMNS[20], 1);
    		values.put(DB_COLUMNS[21], 0);
    		re = sq.insert(DATABASE_TABLE, null, values);
    	}
  	
    	return re;
    }
    
    /**
     * Sets infoDisplayed on every row matching either key and returns true if at least one row
     * changed.
     */
    public boolean UpdateDisplayInfo( int id, int torlatorId ){
    	boolean result = false;
    	if( id < 0 && torlatorId < 0 ) return result;
    	
    	SQLiteDatabase sq = getWritableDatabase();
    	
    	ContentValues values = new ContentValues();
    	values.put(DB_COLUMNS[24], 1);

    	// The OR with a negative key still runs; for id -1 it matches only rows whose id equals
    	// -1.
    	result = ( sq.update(DATABASE_TABLE, values, "("+DB_COLUMNS[0]+" = "+id+" OR "+DB_COLUMNS[1]+" = "+torlatorId+")", null) > 0 );
    	
    	return result;
    }
    
    /**
     * Sets infoDisplayed on every row; false only when the table is empty.
     */
    public boolean UpdateAllDisplayInfo( ){
    	boolean result = false;
    	
    	SQLiteDatabase sq = getWritableDatabase();
    	
    	ContentValues values = new ContentValues();
    	values.put(DB_COLUMNS[24], 1);

    	result = ( sq.update(DATABASE_TABLE, values, null, null) > 0 );
    	
    	return result;
    }
    
    /**
     * Stamps both open times with the current time without clearing nowy, unlike UpDateOpenTime.
     */
    public boolean MoveToOrderTop(int id, int torlatorId){
    	boolean result = false;
    	if( id < 0 && torlatorId < 0 ) return result;
    	
    	SQLiteDatabase sq = getWritableDatabase();
    	
    	ContentValues values = new ContentValues();
    	values.put(DB_COLUMNS[18], new Date().getTime());
		values.put(DB_COLUMNS[19], new Date().getTime());
    	result = ( sq.update(DATABASE_TABLE, values, "("+DB_COLUMNS[0]+" = "+id+" OR "+DB_COLUMNS[1]+" = "+torlatorId+")", null) > 0 );
    	
    	return result;
    }
    
    /**
     * The table parameter is the column to stamp, either lastOpen or lastOpenPrenum; opening also
     * sets nowy to 0 so the product is no longer flagged.
     */
    private boolean UpDateOpenTime( int id, int torlatorId, String table ){
    	boolean result = false;
    	if( id < 0 && torlatorId < 0 ) return result;
    	
    	SQLiteDatabase sq = getWritableDatabase();
    	
    	ContentValues values = new ContentValues();
    	values.put(table, new Date().getTime());
    	values.put(DB_COLUMNS[20], 0);
    	result = ( sq.update(DATABASE_TABLE, values, "("+DB_COLUMNS[0]+" = "+id+" OR "+DB_COLUMNS[1]+" = "+torlatorId+")", null) > 0 );
    	
    	return result;
    }
    
    public boolean UpDateOpen( int id, int torlatorId ){
    	return UpDateOpenTime(id, torlatorId, DB_COLUMNS[18]);
    }
    
    public boolean UpDateOpenPrenum( int id, int torlatorId ){
    	return UpDateOpenTime(id, torlatorId, DB_COLUMNS[19]);
    }
    
    /**
     * Returns null when no row matches or when reading the row throws; indexes 4, 21, 22 and 3 are
     * lastmod, fullInfo, orderDate and groupId.
     */
    public LastModFullInfoPair getLastMod( int id, int torlatorId ){
    	LastModFullInfoPair re = null;
    	
    	SQLiteDatabase sq = getReadableDatabase();
    	
    	// The OR can match two rows, one by id and one by torlatorId. Only the first returned row is
    	// used.
    	Cursor curs = sq.query(DATABASE_TABLE, DB_COLUMNS, DB_COLUMNS[0]+" = "+id+" OR "+ DB_COLUMNS[1]+" = "+torlatorId, null, null, null, null); 
    	
    	if( curs.getCount() <= 0 ) {
    		curs.close();
    		return re;
    	}    	
    	
    	if (curs.moveToNext()){    		
    		try{
    			// Any exception here is swallowed and re stays null, which callers treat like a
    			// missing row and answer with an insert.
    			re = new LastModFullInfoPair( curs.getLong(4), fromIntToBool(curs.getInt(21)), curs.getLong(22), curs.getInt(3) ); 
    		}
    		catch(Exception ex){
    			if( LuncherActivity.DEBUG_MODE )ex.printStackTrace();
    		}
    	}
    	
    	curs.close();
    	
    	return re;
    }
    
	/**
	 * Counts rows matching either key.
	 */
	public boolean exist(int id, int torlatorId) {
		SQLiteDatabase sq = getReadableDatabase();

		Cursor curs = sq.query(DATABASE_TABLE, DB_COLUMNS, DB_COLUMNS[0]
				+ " = " + id + " OR " + DB_COLUMNS[1] + " = " + torlatorId, null,
				null, null, null);

		int count = curs.getCount();

		curs.close();

		// This is true only for exactly one match. When id and torlatorId each hit a different row,
		// the answer is false.
		return count == 1;
	}
    
    /**
     * With fullInfo true only rows flagged full by the detailed add_or_update qualify, so a
     * partial row makes this return null.
     */
    public Product getProduct(int id, int torlatorId, boolean fullInfo){
    	Product re = null;
    	
    	SQLiteDatabase sq = getReadableDatabase();
    	
    	
    	Cursor curs = fullInfo ? 
    			sq.query(DATABASE_TABLE, DB_COLUMNS, "("+DB_COLUMNS[0]+" = "+id+" OR "+ DB_COLUMNS[1]+" = "+torlatorId+") AND "+DB_COLUMNS[21]+" = 1", null, null, null, null)
    		   : sq.query(DATABASE_TABLE, DB_COLUMNS, DB_COLUMNS[0]+" = "+id+" OR "+ DB_COLUMNS[1]+" = "+torlatorId, null, null, null, null); 
    	if( curs.getCount() <= 0 ) {
    		curs.close();
    		return re;
    	}  
    	
    	if (curs.moveToNext()){
    		try{
    			// The constructor takes columns 0 to 19 and then 22 and 23; nowy (20) and
    			// infoDisplayed (24) are set through setters and fullInfo (21) is not carried
    			// over.
    			re = new Product( curs.getInt(0), curs.getInt(1), curs.getString(2), curs.getInt(3), curs.getLong(4), curs.getInt(5), curs.getFloat(6), curs.getInt(7),
				curs.getString(8), curs.getString(9), curs.getString(10), curs.getLong(11), curs.getString(12), curs.getString(13), curs.getString(14), curs.getString(15), 
				curs.getString(16), curs.getString(17), curs.getLong(18), curs.getLong(19), curs.getLong(22), curs.getLong(23) );
    		
    			re.setNowy(fromIntToBool(curs.getInt(20)));
    			re.setInfoDisplayed(fromIntToBool(curs.getInt(24)));
    		}
    		catch(Exception ex){
    			if( LuncherActivity.DEBUG_MODE )ex.printStackTrace();
    		}
    	}    	
    	
    	curs.close();
    	
    	return re;
    }
    
    /**
     * Exactly one of the two arrays must be non-null and non-empty; otherwise an empty array is
     * returned.
     */
    public Product[] getProducts( int[] ids, int[] torlatorIds, boolean fullInfo ){
    	Product[] re;
    	
    	if( ids == null && torlatorIds == null ){
    		re = new Product[0];
    		return re;
    	}
    	
    	if( ids != null && torlatorIds != null ){
    		re = new Product[0];
    		return re;
    	}
    	
    	if( ids != null && torlatorIds == null && ids.length == 0 ){
    		re = new Product[0];
    		return re;
    	}
    	
    	if( ids == null && torlatorIds != null && torlatorIds.length == 0 ){
    		re = new Product[0];
    		return re;
    	}
    	
    	SQLiteDatabase sq = getReadableDatabase();
    	Cursor curs = null;
    	
    	if( torlatorIds == null )
    		curs = fullInfo ? sq.query(DATABASE_TABLE, DB_COLUMNS, 
    				BuildDbString(ids, DB_COLUMNS[0])+" AND "+DB_COLUMNS[21]+" = 1", null, null, null, null)
    			   : sq.query(DATABASE_TABLE, DB_COLUMNS, BuildDbString(ids, DB_COLUMNS[0]), null, null, null, null);
    	else
    		curs = fullInfo ? sq.query(DATABASE_TABLE, DB_COLUMNS, 
    				BuildDbString(torlatorIds, DB_COLUMNS[1])+" AND "+DB_COLUMNS[21]+" = 1", null, null, null, null)
    			   : sq.query(DATABASE_TABLE, DB_COLUMNS, BuildDbString(torlatorIds, DB_COLUMNS[1]), null, null, null, null);
    	
    	if( curs.getCount() <= 0 ) {
    		curs.close();
    		// When nothing matches the result is an array of nulls of the input length, not an
    		// empty array.
    		re = new Product[torlatorIds == null ? ids.length : torlatorIds.length];
    		return re;
    	}  
    	
    	// The result is aligned with the input array: ids {7, 3, 9} with stored rows for 3 and 9
    	// give [null, p3, p9].
    	re = new Product[torlatorIds == null ? ids.length : torlatorIds.length];
    	
    	while (curs.moveToNext()){
    		try{
    			Product product = new Product( curs.getInt(0), curs.getInt(1), curs.getString(2), curs.getInt(3), curs.getLong(4), curs.getInt(5), curs.getFloat(6), curs.getInt(7),
        				curs.getString(8), curs.getString(9), curs.getString(10), curs.getLong(11), curs.getString(12), curs.getString(13), curs.getString(14), curs.getString(15),
        				curs.getString(16), curs.getString(17), curs.getLong(18), curs.getLong(19), curs.getLong(22), curs.getLong(23));
        		
    			product.setNowy(fromIntToBool(curs.getInt(20)));
    			product.setInfoDisplayed(fromIntToBool(curs.getInt(24)));
        		
        		if( ids != null ){
            		// The break stops at the first equal entry, so a duplicated input id fills
            		// only its first position and later copies stay null.
            		for( int i = 0; i < ids.length; i++ )
            			if( ids[i] == product.getId() ){
            				re[i] = product;
            				break;
            			}
        		}
        		
        		if( torlatorIds != null ){
            		for( int i = 0; i < torlatorIds.length; i++ )
            			if( torlatorIds[i] == product.getTorlatorId() ){
            				re[i] = product;
            				break;
            			}
        		}
    		}
    		catch( Exception ex ){
    			if( LuncherActivity.DEBUG_MODE )ex.printStackTrace();
    		}
    	}    	
    	
    	curs.close();
    	
    	return re;
    }
    
    /**
     * Empties the table but keeps the schema and version.
     */
    public void DeleteProductsRecords(){
    	SQLiteDatabase sq = getWritableDatabase();
    	sq.delete(DATABASE_TABLE, null, null);
    }
    
    /**
     * Joins the values into a bracketed OR chain, e.g. {4, 8} on id gives "( id = 4 OR id = 8 )";
     * the brackets keep a following AND fullInfo = 1 applied to the whole chain. An empty array
     * would give "()", which getProducts rules out before calling.
     */
    private String BuildDbString(int[] ints, String table){
    	String re = "(";
    	
    	for( int i = 0; i < ints.length; i++ ){
    		if( i == (ints.length - 1))
    			re += table+" = "+ints[i]+" ";
    		else
    			re += " "+table+" = "+ints[i]+" OR ";
    	}
    	
    	re += ")";
    	
    	return re;
    }
    
    public Product[] getPolecane( int limit, int typProduktu ){
    	int katId;
		// Any type other than EBOOK or AUDIOBOOK falls back to the press category.
		switch(typProduktu){
		case TypeProduct.EBOOK:
			katId = ServerAPI.EBOOK_MAIN_KAT_ID;
			break;
		case TypeProduct.AUDIOBOOK:
			katId = ServerAPI.AUDIOBOOK_MAIN_KAT_ID;
			break;
		default:
			katId = ServerAPI.PRESS_MAIN_KAT_ID;
			break;
		}
    	
    	
		SimpleProduktInfo[] simpl = ServerAPI.getInstance().getRecommended(limit, katId);
		
		return resolveSimple(simpl);
    }
    
    public Product[] getPolecane( int limit ){
    	
		// Passes -1 as the category, unlike the typed overload which always sends a category
		// constant.
		SimpleProduktInfo[] simpl = ServerAPI.getInstance().getRecommended(limit, -1);
    	
		return resolveSimple(simpl);
    }
    
    public Product[] getSearch( String word ){
    	SimpleProduktInfo[] simpl = ServerAPI.getInstance().getSearch( word );
    	
    	return resolveSimple(simpl);
    }
    
    public Product[] getSearch( String word, int limit ){
    	SimpleProduktInfo[] simpl = ServerAPI.getInstance().getSearch( word, limit );
    	
    	return resolveSimple(simpl);
    }
    
    public Product[] getListProducts( int katId, int od, int limit, int kolumn, int dir ){
    	SimpleProduktInfo[] simpl = ServerAPI.getInstance().getProdukty(katId, od, limit, kolumn, dir);
    	
    	return resolveSimple(simpl);
    }
    
    /**
     * Linear scan comparing each boxed Integer with find after unboxing.
     */
    private boolean Contains( List<Integer> list, int find ){
    	int size = list.size();
    	for( int i =0; i <size; i++ ){
    		if( list.get(i) == find )
    			return true;
    	}
    	return false;
    }
    
    /**
     * Returns null for null input; otherwise the array follows the order of the deduplicated ids,
     * not the order of simpl, and old products get their own slots.
     */
    public Product[] resolveSimple(SimpleProduktInfo[] simpl){
    	
    	if(simpl == null ) return null;
    	//zbirany jest array ID ktore trzeba pobrac informacje
    	List<Integer> need = new ArrayList<Integer>();
    	
    	// Collects each summary id and its old product ids once each; e.g. A(5, old 2) and B(2)
    	// give need [5, 2].
    	for( int i =0; i < simpl.length; i++ ){
    		if( simpl[i] == null ) continue;
    		
    		if( !Contains(need, simpl[i].getId()) )
    			need.add(simpl[i].getId());
    		
    		if( simpl[i].hasOldProducts() ){
    			for( int j = 0; j < simpl[i].getConutOldProducts(); j++ )
    				if( !Contains(need, simpl[i].getOldProduct(j).getId()) )
    					need.add(simpl[i].getOldProduct(j).getId());
    		}
    	}
    	
    	int[] int_need = new int[need.size()];
    	for( int i =0; i <int_need.length; i++ )
    		int_need[i] = need.get(i);
    	
    	// Only rows with full info count as present, so partial rows are queued for download like
    	// missing ones.
    	Product[] dbPrd = getProducts(int_need, null, true);
    	
    	need.clear();
    	
    	// Reuses need for the ids to fetch: missing rows and rows whose stored lastmod is before
    	// the server's.
    	for( int i =0; i < dbPrd.length; i++ ){
    		if( dbPrd[i] == null )
    			need.add(int_need[i]);
    		else{
    			outer:
    			for( int j =0; j < simpl.length; j++ ){
    				if( simpl[j] == null ) continue;
    				
    				if( dbPrd[i].getId() == simpl[j].getId() ){
    					if( dbPrd[i].getLastModAsDate().before(simpl[j].getLastModAsDate()) )
    						need.add(simpl[j].getId());
    					
    					// A match on the main id ends the search for this row, stale or not.
    					break;
    				}
    				
    				if( simpl[j].hasOldProducts() ){
    					for( int k = 0; k < simpl[j].getConutOldProducts(); k++ ){
    						
    						if( dbPrd[i].getId() == simpl[j].getOldProduct(k).getId()
    								&& dbPrd[i].getLastModAsDate().before(simpl[j].getOldProduct(k).getLastModAsDate()) ){
    							need.add(simpl[j].getOldProduct(k).getId());
    							
    							// A stale old-product match ends the whole scan; a match that is
    							// not stale lets the search continue to later entries.
    							break outer;
    						}
    					}
    				}
    			}
    		}
    	}
    	
    	if( need.size() > 0 ){
        	int[] ints = new int[need.size()];
        	for( int i =0; i < need.size(); i++)
        		ints[i] = need.get(i);
        	
        	// The return value is unused; the table is read again afterwards, so the result
        	// reflects whatever rows are stored once this call returns, and ids still absent
        	// remain null.
        	ServerAPI.getInstance().getProduktyExt(ints, false);
        	
        	dbPrd = getProducts(int_need, null, true);

    	}
    	
    	return dbPrd;
    }
}
