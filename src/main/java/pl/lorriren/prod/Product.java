/*
 * Holds one catalog or library item's metadata, a list of child ids forming a series, and
 * transient local state (the user-file flag and fileStatus) that Java serialization skips. The
 * timestamp and flag updaters change the in-memory field first, then ask the ProductManager
 * singleton to persist the same change by id and torlatorId. Child and cover lookups join this
 * data with LocalLIBManager's local records and ImageDownloader's cache, falling back to cover
 * files under CompilationOwner's folders. Update copies almost every field of another instance
 * over this one and clears the loading flag.
 */
package pl.lorriren.prod;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.Serializable;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import pl.ralsalor.pdf.viewer.activities.LuncherActivity;
import pl.lorriren.covers.ImageDownloader;
import pl.lorriren.downloadmgr.DownloadManager;
import pl.lorriren.sapi.LocalLIBManager;
import pl.lorriren.structs.CompilationOwner;
import pl.lorriren.structs.TypeFile;

public class Product implements Serializable,SaveToDB
{

	/**
	 * FILESTATUS_CATALOG (-1) is the initial value, and isLibFile reads it as not in the library;
	 * getChildrenProducts assigns 000 or 100 depending on whether a local record matches.
	 */
	public static final int FILESTATUS_000=0,
			FILESTATUS_050=1,
			FILESTATUS_100=2,
			FILESTATUS_CATALOG=-1,
			FILESTATUS_PRENUM=5;
	
	private static final long serialVersionUID = -2880789271929792760L;
	/**
	 * torlatorId starts at -1, so isDRM and equals treat an unset value as absent.
	 */
	private int id,typPliku,torlatorId=-1;
	private long lastmod,lastOpen,lastOpenPrenum,orderDate,activationDate;
	private String groupName = "", url,fragment,lektor;
	private int groupId=-1,ocenaKlientow;
	private float cena;
	private String issn,wydawca,jezykPublikacji,autor,nazwa,opis;
	private long dataWydania;
	/**
	 * coverTryFileSync lets getSmallBitmap start at most one cover generation for a user file
	 * until ReaderImageReady clears it; dummy makes getSmallBitmap return null at once.
	 */
	private boolean loading=false,	coverTryFileSync=false, nowy,dummy,infoDisplayed;
	/**
	 * childrens is null when there are no children: RemoveChildren resets it to null rather than
	 * keeping an empty array, and hasChildrens tests only for null.
	 */
	private int [] childrens;
	/**
	 * Deserialization does not run these initializers, so a deserialized product has isUserFile
	 * false and fileStatus 0, which is FILESTATUS_000 and not FILESTATUS_CATALOG.
	 */
	private transient boolean isUserFile=false;
	private transient int fileStatus=FILESTATUS_CATALOG;

	public Product(int id)
	{
		this.id=id;
		nazwa="Pobieranie informacji...";
	} 

	public Product(int id,int torlatorId,String groupName,int groupId,long lastmod,int typPliku,float cena,int ocenaKlientow,String issn,String wydawca,String jezykPublikacji,long dataWydania,String autor,String nazwa,String url,String opis,String fragment,String lektor,long lastOpen,long lastOpenPrenum,long orderDate,long activationDate)
	{
		this.id=id;
		this.torlatorId=torlatorId;
		this.groupName=groupName;
		this.groupId=groupId;
		this.lastmod=lastmod;
		this.typPliku=typPliku;
		this.cena=cena;
		this.ocenaKlientow=ocenaKlientow;
		this.issn=issn;
		this.wydawca=wydawca;
		this.jezykPublikacji=jezykPublikacji;
		this.dataWydania=dataWydania;
		this.autor=autor;
		this.nazwa=nazwa;
		this.url=url;
		this.opis=opis;
		this.fragment=fragment;
		this.lektor=lektor;
		this.lastOpen=lastOpen;
		this.lastOpenPrenum=lastOpenPrenum;
		this.orderDate=orderDate;
		this.activationDate=activationDate;
	}

	/**
	 * With id -1 and torlatorId left at -1, equals returns false against any product, this one
	 * included.
	 */
	public Product(int type,boolean dummy)
	{
		this.typPliku=type;
		this.nazwa="";
		this.id=-1;
		this.nowy=false;
		this.dummy=dummy;
	}

	/**
	 * The argument is not read; only loading is set, and Update clears it later.
	 */
	public Product(boolean loading_produkt)
	{
		loading=true;
	}

	/**
	 * A null argument leaves this object unchanged. childrens is assigned by reference, so both
	 * objects share one array until either adds or removes a child, which builds a new array;
	 * coverTryFileSync is not copied.
	 */
	public void Update(Product p)
	{
		if(p!=null)
		{
			this.id=p.id;
			this.torlatorId=p.torlatorId;
			this.groupName=p.groupName;
			this.groupId=p.groupId;
			this.lastmod=p.lastmod;
			this.typPliku=p.typPliku;
			this.cena=p.cena;
			this.ocenaKlientow=p.ocenaKlientow;
			this.issn=p.issn;
			this.wydawca=p.wydawca;
			this.jezykPublikacji=p.jezykPublikacji;
			this.dataWydania=p.dataWydania;
			this.autor=p.autor;
			this.nazwa=p.nazwa;
			this.url=p.url;
			this.opis=p.opis;
			this.fragment=p.fragment;
			this.lektor=p.lektor;
			this.lastOpen=p.lastOpen;
			this.lastOpenPrenum=p.lastOpenPrenum;
			this.nowy=p.nowy;
			this.childrens=p.childrens;
			this.isUserFile = p.isUserFile;
			this.fileStatus=p.fileStatus;
			this.orderDate=p.orderDate;
			this.activationDate=p.activationDate;
			this.infoDisplayed=p.infoDisplayed;
			this.dummy=p.dummy;
			this.loading=false;
		}
	}

	@Override
	public boolean Save()
	{
		return ProductManager.getInstance().add_or_update(this)>0;
	}

	public boolean isInfoDisplayed()
	{
		return infoDisplayed;
	}

	public void setInfoDisplayed(boolean infoDisplayed)
	{
		this.infoDisplayed = infoDisplayed;
	}

	/**
	 * Sets the flag locally, then asks ProductManager to record it by id and torlatorId.
	 */
	public void UpDateInfoDisplayed()
	{
		this.infoDisplayed=true;
		ProductManager.getInstance().UpdateDisplayInfo(id, torlatorId);
	}

	public SimpleProduktInfo getSimplInfo()
	{
		return new SimpleProduktInfo(id,groupId,groupName,lastmod,orderDate);
	}

	/**
	 * Stamps both open times with the current time before ProductManager reorders the item.
	 */
	public void MoveToOrderTop()
	{
		lastOpen=new Date().getTime();
		lastOpenPrenum=new Date().getTime();
		ProductManager.getInstance().MoveToOrderTop(id,torlatorId);
	}

	/**
	 * Also clears nowy, so the item stops counting as new in memory.
	 */
	public void UpDateOpenTime()
	{
		lastOpen=new Date().getTime();
		this.nowy=false;
		ProductManager.getInstance().UpDateOpen(id,torlatorId);
	}

	public void UpDateOpenPrenumTime()
	{
		lastOpenPrenum=new Date().getTime();
		this.nowy=false;
		ProductManager.getInstance().UpDateOpenPrenum(id,torlatorId);
	}

	/**
	 * Linear scan; when childrens is null the answer is false.
	 */
	public boolean containsChild(int id)
	{
		if(hasChildrens())
		{
			for(int i=0;i<childrens.length;i++)
			{
				if(childrens[i]==id)
				{
					return true;
				}
			}
			return false;
		}
		else
		{
			return false;
		}
	}

	public boolean hasChildrens()
	{
		return childrens!=null;
	}

	public void setChildrens(int[] childrens)
	{
		this.childrens = childrens;
	}

	/**
	 * Copies into an array one longer on each add; duplicates are not checked, so the same id can
	 * appear twice.
	 */
	public void addChild(int childId)
	{
		if(hasChildrens())
		{
			int [] temp=new int[childrens.length+1];
			System.arraycopy(childrens, 0, temp, 0, childrens.length);
			temp[temp.length-1]=childId;
			childrens=temp;
		}
		else
		{
			childrens=new int [1];
			childrens[0]=childId;
		}
	}

	public int countChildrens()
	{
		if(hasChildrens())
		{
			return childrens.length;
		}
		return 0;
	}

	/**
	 * Removes every occurrence, e.g. children {3,5,3} with id 3 become {5}; stat records whether
	 * anything matched, and the array is rebuilt only then.
	 */
	public boolean RemoveChildren(int id)
	{
		if(hasChildrens())
		{
			boolean stat=false;
			List<Integer> list= new ArrayList<Integer>();
			for(int i=0;i<childrens.length;i++)
			{
				if(childrens[i]!=id)
				{
					list.add(childrens[i]);	
				}
				else
				{
					stat=true;
				}
			}
			if(stat)
			{
				int ch_new [] = new int [list.size()];
				for(int i=0;i<list.size();i++)
				{
					ch_new[i]=list.get(i);
				}
				// An emptied list turns childrens back to null so hasChildrens reports false.
				if(ch_new.length>0)
				{
					childrens=ch_new;
				}
				else
				{
					childrens=null;
				}
			}
			return stat;
		}
		return false;
	}

	/**
	 * Puts this id first, then the children, e.g. id 7 with children {3,5} gives {7,3,5}; with no
	 * children the result is {7}.
	 */
	public int [] getContainsIds()
	{
		int[] containsIds;
		if(hasChildrens())
		{
			containsIds = new int [childrens.length+1];
			containsIds[0]=this.id;
			int j=1;
			for(int i=0;i<childrens.length;i++)
			{
				containsIds[j]=childrens[i];
				j++;
			}
		}
		else
		{
			containsIds = new int [1];
			containsIds[0]=this.id;
		}
		return containsIds;
	}

	/**
	 * Rebuilds the series from ProductManager on each call; returns null when there are no
	 * children.
	 */
	public Product[] getChildrenProducts()
	{
		if(hasChildrens())
		{
			LocalProductInfo [] local = LocalLIBManager.getInstance().getLocal();

			// Slot 0 holds this product as fetched again from ProductManager, then come the
			// children; a product ProductManager does not return is left out.
			Product[] products = new Product [childrens.length+1];
			products[0]=ProductManager.getInstance().getProduct(id,-1,true);
			// i is the next free slot and advances only on a non-null lookup, so unfound products
			// leave no gaps; with the parent and one of two children found, i ends at 2 and copyOf
			// trims the array to length 2.
			int i=products[0]!=null ? 1 : 0, j;

			for(j=0; j<childrens.length; j++)
			{
				products[i]=ProductManager.getInstance().getProduct(childrens[j],-1,true);
				if(products[i]!=null)
					i++;
			}
			products=Arrays.copyOf(products, i);

			// Replaces each product's file type with typ from the local record of the same id.
			if(products!=null && local!=null)
			{

				for (i =0; i < products.length; i++)
				{
					for ( j = 0; j < local.length; j++)
					{
						if(products[i]!=null)
							if(local[j]!=null)
								if( products[i].getId() ==local[j].getId())
								{
									products[i].setFileType(local[j].getTyp());
								}
					}
				}
			}

			// ZAPISUJE FILESTATUS DO PRODUKTÓW SERII
			for (i =0; i < products.length; i++)
			{
				// Each product starts at 000 and becomes 100 when a local record has its id.
				products[i].setFileStatus(FILESTATUS_000);

				for ( j = 0; local!=null && j < local.length; j++)
				{
					if( products[i].getId() ==local[j].getId())
					{
						products[i].setFileStatus(FILESTATUS_100);
						break;
					}
				}
			}
			return products;
		}
		return null;
	}

	public boolean isUserFile()
	{
		return isUserFile;
	}

	public void setUserFile(boolean bool)
	{
		this.isUserFile=bool;
	}

	/**
	 * True for any status but FILESTATUS_CATALOG, including 000 as set by getChildrenProducts.
	 */
	public boolean isLibFile()
	{
		return fileStatus!=FILESTATUS_CATALOG;
	}	

	public int getFileStatus()
	{
		return this.fileStatus;
	}

	public void setFileStatus(int status)
	{
		this.fileStatus=status;
	}

	public void setNowy(boolean nowy)
	{
		this.nowy = nowy;
	}

	public boolean isNowy()
	{
		return nowy;
	}

	public long getActivationDate()
	{
		return this.activationDate;
	}
	/**
	 * This and the other AsDate getters map a zero or negative timestamp to Date(0), the epoch,
	 * instead of null.
	 */
	public Date getActivationDateAsDate()
	{
		return activationDate>0 ? new Date(activationDate) : new Date(0);
	}
	
	public long getOrderDate()
	{
		return this.orderDate;
	}

	public Date getOrderDateAsDate()
	{
		return orderDate>0 ? new Date(orderDate) : new Date(0);
	}
	
	public Date getLastOpenAsDate()
	{
		return lastOpen>0 ? new Date(lastOpen) : new Date(0);
	}

	public long getLastOpen()
	{
		return lastOpen;
	}

	public Date getLastOpenPrenumAsDate()
	{
		return lastOpenPrenum>0 ? new Date(lastOpenPrenum) : new Date(0);
	}

	public long getLastOpenPrenum()
	{
		return lastOpenPrenum;
	}

	public String getGroupName()
	{
		return groupName;
	}

	public int getGroupId()
	{
		return groupId;
	}

	public int getTorlatorId()
	{
		return torlatorId;
	}

	/**
	 * True only for a non-null, non-empty fragment.
	 */
	public boolean isFragentURL()
	{
		if(fragment==null)
		{
			return false;
		}
		else
		{
			if(fragment.length()>0)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * The one-argument URLDecoder.decode uses the platform default charset and turns '+' into a
	 * space; spaces are then re-escaped, e.g. "a%20b+c" becomes "a b c" and then "a%20b%20c".
	 */
	public String getFragmentURL()
	{
		if(fragment==null)
		{
			return null;
		}
		else
		{
			return URLDecoder.decode(fragment).replace(" ", "%20");
		}
	}

	public boolean isDRM()
	{
		// torlatorId defaults to -1, so only a positive id marks a product as DRM.
		return torlatorId>0;
	}

	public String getLektor()
	{
		return lektor;
	}

	public boolean isLoading()
	{
		return loading;
	}

	/**
	 * Lets the next getSmallBitmap on a user file try generating a cover again.
	 */
	public void ReaderImageReady()
	{
		coverTryFileSync = false;
	}

	/**
	 * Checks the same sources as getSmallBitmap, in the same order, without decoding anything;
	 * errors from the cache lookup are swallowed and printed only in DEBUG_MODE.
	 */
	public boolean isCoverExist()
	{
		boolean re=false;
		try
		{

			if(this.hasUrl())
			{
				re = ImageDownloader.getInstance().isCoverExist(DownloadManager.MD5(getId()));

			}
			else if(isDRM())
			{
				// Cover keys without a URL are the MD5 of torlatorId with a "d" prefix, so they stay
				// apart from keys hashed from the plain id.
				re =ImageDownloader.getInstance().isCoverExist("d"+DownloadManager.MD5(this.getTorlatorId()));
			}
		}
		catch(Exception e)
		{
			if(LuncherActivity.DEBUG_MODE)
			{
				e.printStackTrace();
			}
		}

		if(!re)
		{

			// User-file thumbnails are named by the MD5 of the name, under .thumb/list in the user
			// folder.
			if(this.isUserFile())
			{
				File f = new File(CompilationOwner.getUserFolder()+"/.thumb/list/"+DownloadManager.MD5(getName()));

				if(f.exists())
				{					
					re=true;
				}
			}
			else
			{
				File f;
				// MP3 covers sit under the audiobook folder and every other type under the ebook
				// folder, in a directory named by the MD5 of id.
				if(typPliku==TypeFile.MP3)
				{
					f = new File(CompilationOwner.getAudioBookFolder()+"/"+DownloadManager.MD5(id)+"/cover");
				}
				else
				{
					f = new File(CompilationOwner.getEBookFolder()+"/"+DownloadManager.MD5(id)+"/cover");					
				}

				if(f.exists())
				{
					re =true;
				}
			}
		}
		return re;
	}


	/**
	 * Tries the ImageDownloader cache first, then a local file: a thumbnail for user files, or a
	 * decoded and rescaled cover for library items.
	 */
	public Bitmap getSmallBitmap() 
	{

		if(this.dummy)
		{
			return null;
		}

		Bitmap re=null;
		try
		{
			if(this.hasUrl())
			{
				re = ImageDownloader.getInstance().getImage(DownloadManager.MD5(getId()));

			}
			else if(isDRM())
			{
				re =ImageDownloader.getInstance().getImage("d"+DownloadManager.MD5(this.getTorlatorId()));
			}
		}
		catch(Exception e)
		{
			if(LuncherActivity.DEBUG_MODE)
			{
				e.printStackTrace();
			}
		}

		if(re==null)
		{
			if(this.isUserFile())
			{

				File f = new File(CompilationOwner.getUserFolder()+"/.thumb/list/"+DownloadManager.MD5(getName()));

				if(f.exists())
				{
					try
					{
						re=BitmapFactory.decodeFile(f.getAbsolutePath());
					}
					catch(Exception e)
					{
						if(LuncherActivity.DEBUG_MODE)
						{
							e.printStackTrace();
						}
					}
				}
				else
				{
					// A user EPUB or PDF without a thumbnail gets its cover generated from the
					// file in the user folder.
					if(getFileType()==TypeFile.EPUB)
					{
						// The first call starts GenerateCover and returns its result; later calls
						// return null until ReaderImageReady resets the flag. These branches
						// return directly and never reach addImage below.
						if(!coverTryFileSync)
						{
							coverTryFileSync = true;
							return ImageDownloader.getInstance().GenerateCover(new File(CompilationOwner.getUserFolder()+"/"+getName()), TypeFile.EPUB);
						}
						return null;
					}
					else if(getFileType()==TypeFile.PDF)
					{
						if(!coverTryFileSync)
						{
							coverTryFileSync = true;
							// Unlike the EPUB branch, the PDF call also passes this product to
							// GenerateCover.
							return ImageDownloader.getInstance().GenerateCover(new File(CompilationOwner.getUserFolder()+"/"+getName()), TypeFile.PDF,this);
						}
						return null;
					}

				}
			}
			else
			{
				File f;
				if(typPliku==TypeFile.MP3)
				{
					f = new File(CompilationOwner.getAudioBookFolder()+"/"+DownloadManager.MD5(id)+"/cover");
				}
				else
				{
					f = new File(CompilationOwner.getEBookFolder()+"/"+DownloadManager.MD5(id)+"/cover");					
				}

				if(f.exists())
				{
					try
					{
						re=BitmapFactory.decodeFile(f.getAbsolutePath());
						// Library covers are scaled to ImageDownloader.MAX_WIDTH by MAX_HEIGHT
						// without filtering, while user thumbnails keep their stored size.
						re=Bitmap.createScaledBitmap(re, ImageDownloader.MAX_WIDTH, ImageDownloader.MAX_HEIGHT, false);
					}
					catch(Exception e)
					{
						if(LuncherActivity.DEBUG_MODE)
						{
							e.printStackTrace();
						}
					}
				}
			}
		}
		// Any lookup that ends without a bitmap queues this product with ImageDownloader.
		if(re==null)
		{
			ImageDownloader.getInstance().addImage(this);			
		}
		return re;
	}

	public int getId()
	{
		return id;
	}

	public float getPrice()
	{
		return cena;
	}

	public long getLastMod()
	{
		return lastmod;
	}

	public Date getLastModAsDate()
	{
		return lastmod>0 ? new Date(lastmod) : new Date(0);
	}

	public void setFileType(int typPliku)
	{
		this.typPliku=typPliku;
	}

	public int getFileType()
	{
		return typPliku;
	}

	public int getOcenaKlientow()
	{
		return ocenaKlientow;
	}

	public String getIssn()
	{
		return issn;
	}

	public String getPubhlisher()
	{
		return wydawca;
	}

	public String getPublicationLanguage()
	{
		return jezykPublikacji;
	}

	public long getPublicationDate()
	{
		return dataWydania;
	}

	public String getAuthor()
	{
		return autor;
	}

	/**
	 * Keeps the text before the first comma, e.g. "A, B" gives "A, ..."; a string without a comma,
	 * or one whose trimmed form starts with a comma, is returned unchanged.
	 */
	public String getOneAuthor()
	{
		if(autor==null)
		{
			return null;
		}
		else
		{
			int more = autor.trim().indexOf(',');
			if(more>0)
			{
				return autor.substring(0, more) + ", ...";
			}
		}
		return autor;
	}

	public String getName()
	{
		return nazwa;
	}

	/**
	 * Maps null to the empty string; hasUrl treats both null and empty as no URL.
	 */
	public String getUrl()
	{
		if(url==null)
		{
			return "";
		}
		return url;
	}
	
	public boolean hasUrl()
	{
		return url!=null && !url.equals("");
	}

	public String getDescription()
	{
		return opis;
	}

	/**
	 * Scans LocalLIBManager's records on every call; a product without a local record counts as
	 * not protected.
	 */
	public boolean isXorProtected()
	{
		LocalProductInfo [] local = LocalLIBManager.getInstance().getLocal();
		if(local!=null)
		{
			for(int i=0;i<local.length;i++)
			{
				if(local[i].getId()==id)
				{
					return local[i].isXor();
				}
			}
		}

		return false;
	}
	
	public String getXorKey()
	{
		return getXorKey(id);
	}
	
	/**
	 * The key is the MD5 of the decimal id followed by the pseudo-IMEI string, e.g. id 12 hashes
	 * "12" plus that string; an id of 0 or below gives null.
	 */
	public static String getXorKey(int id)
	{
		return id>0 ?  DownloadManager.MD5(id+DownloadManager.getPseudoIMEI()) : null;
	}

	@Override
	public boolean equals(Object o)
	{
		if(o==null)
		{
			return false;
		}
		else
		{
			Product p = (Product)o;
			// Equal when both share a positive id or a positive torlatorId. A product with id and
			// torlatorId both non-positive is not equal even to itself.
			if((this.id==p.id && this.id>0) || (this.torlatorId==p.torlatorId && this.torlatorId>0) )
			{
				return true;
			}
			else
			{
				return false;
			}
		}
	}

	@Override
	public String toString()
	{
		return id + " " +nazwa + " " + TypeFile.resolveType(typPliku);
	}

}
