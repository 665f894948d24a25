/*
 * Builds the product lists for the library by combining server records, locally stored products,
 * user files and DRM-licensed products fetched through ProductManager. Both merge methods fetch
 * Product objects, sort them with ProduktComparator, and collapse products that share a positive
 * group id into one representative that lists the others as children. They then set a file status:
 * groups get FILESTATUS_PRENUM, single local-side products get FILESTATUS_100, and single
 * server-side ones get FILESTATUS_000. LastOpenPublication and FindNewPress feed these merges with
 * data from LocalLIBManager, DRM and the server sync manager.
 */
package pl.lorriren.prod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import pl.lorriren.activities.adapters.ProduktComparator;
import pl.lorriren.drm.DRM;
import pl.lorriren.sapi.LocalLIBManager;
import pl.lorriren.sapi.ServerAPI;

public class ProductMerger {
	
	private ProductMerger() {

	}

	/**
	 * Keeps the first product of each positive group id, in input order, and adds the ids of later
	 * members as children of it. Nulls are dropped, and products with group id 0 or below are
	 * never merged. Example: ids 5 and 7 in group 3, then id 9 in group 0, give [5 with child 7,
	 * 9]. Because the first one wins, callers sort before grouping to choose the representative.
	 */
	private static Product[] Group(Product[] group) {
		List<Product> list = new ArrayList<Product>();

		for (int i = 0; i < group.length; i++) {
			if (group[i] != null) {

				Product gp = null;
				for (int j = 0; j < list.size(); j++) {
					if (list.get(j).getGroupId() == group[i].getGroupId()
							&& group[i].getGroupId() > 0) {
						gp = list.get(j);
						break;
					}
				}

				if (gp == null) {
					list.add(group[i]);
				} else {
					gp.addChild(group[i].getId());
				}
			}
		}

		Product merge_group[] = new Product[list.size()];
		list.toArray(merge_group);
		return merge_group;
	}

	/**
	 * Changes the products in place and returns the same array; a product with children gets
	 * FILESTATUS_PRENUM instead of status.
	 */
	private static Product[] SetFileStatus(Product[] files, int status) {

		for (int i = 0; i < files.length; i++) {
			if (files[i].hasChildrens())
				files[i].setFileStatus(Product.FILESTATUS_PRENUM);
			else
				files[i].setFileStatus(status);
		}
		return files;
	}
	
	/**
	 * Returns the local-side product that sorts first by ORDER_BY_LATEST_LOCAL, or null when there
	 * is none. MergeLocalSide also saves placeholder records for user files along the way.
	 */
	public static Product LastOpenPublication(){
		
		
		LocalProductInfo []local = LocalLIBManager.getInstance().getLocal();
		LocalProductInfo [] userLocal = LocalLIBManager.getInstance().getUserLocal();
		int[] drmIds = DRM.getInstance().getLocalDrmInts();

		Product []merge = MergeLocalSide(local, userLocal, drmIds);
		
		Arrays.sort(merge, new ProduktComparator(ProduktComparator.ORDER_BY_LATEST_LOCAL));
		
		return merge != null && merge.length > 0 ? merge[0] : null;
	}
	
	
	/**
	 * Returns server products the device lacks: a product is dropped when its id matches a local
	 * entry or its torlator id matches one of drmIds. The remaining ids are fetched again, sorted
	 * by order time, grouped and marked FILESTATUS_000. An empty array comes back when
	 * resolveSimple gives null.
	 */
	public static Product [] MergeSerwerSide(SimpleProduktInfo[] serwer,
			LocalProductInfo[] local,int [] drmIds ) {
		Product[] serwerSide = ProductManager.getInstance().resolveSimple(
				serwer);

		List<Integer> list = new ArrayList<Integer>();

		if (serwerSide != null) {
			for (int i = 0; i < serwerSide.length; i++) {
				if(serwerSide[i] == null)
					continue;
				boolean finded = false;

				for (int k = 0; k < local.length; k++) {
					if (local[k] != null
							&& serwerSide[i].getId() == local[k].getId()) {
						finded = true;
						break;
					}
				}
				
				for (int n = 0; n < drmIds.length; n++) {
					if (serwerSide[i].getTorlatorId() == drmIds[n]) {
						finded = true;
						break;
					}
				}

				if (!finded)
					list.add(serwerSide[i].getId());

			}
			int[] int_ids = new int[list.size()];
			for (int i = 0; i < int_ids.length; i++)
				int_ids[i] = list.get(i);

			Product []merge =  ProductManager.getInstance().getProducts(int_ids, null,
					true);
			
			
			Arrays.sort(merge, new ProduktComparator(ProduktComparator.ORDER_BY_ORDER_TIME));
			
			return SetFileStatus(Group(merge), Product.FILESTATUS_000);
		}
		return new Product[0];
	}

	/**
	 * Only while the sync manager reports synchronized, collects products for a new-issue notice;
	 * otherwise it returns an empty array. It adds two kinds: for each grouped server product, the
	 * child that sorts first by activation date if its info has not been displayed yet; and each
	 * server product whose positive group id also occurs on the local side.
	 */
	public static Product[] FindNewPress() {

		if (ServerAPI.getInstance().getSynchroManager().isSynchronized()) {

			LocalProductInfo[] local = LocalLIBManager.getInstance()
					.getLocal();

			SimpleProduktInfo[] serwer = ServerAPI.getInstance()
					.getSynchroManager().getSerwerProducts();

			int[] drmIds = DRM.getInstance()
					.getLocalDrmInts();
			
			Product []mergeS = MergeSerwerSide(serwer, local, drmIds);
			// User files are left out here; only group ids of local and DRM products are compared
			// below.
			Product []mergeL = MergeLocalSide(local, new LocalProductInfo[0], drmIds);		
			
			List<Product> finded = new LinkedList<Product>();			
			
			for(int i = 0 ; i < mergeS.length ; i++)
			{
				if(mergeS[i] == null)
					continue;
				
				if( mergeS[i].hasChildrens() )
				{
					Product childrens[] = mergeS[i].getChildrenProducts();
					Arrays.sort(childrens, new ProduktComparator(ProduktComparator.ORDER_BY_ACTIVATION_DATE));
					if(!childrens[0].isInfoDisplayed()){
						finded.add(childrens[0]);
					}					
				}				
			}		
			
			for(int i = 0 ; i < mergeS.length ; i++)
			{
				if(mergeS[i] == null)
					continue;
				
				for(int j = 0 ; j < mergeL.length ; j++)
				{
					if(mergeL[j] == null)
						continue;
					
					if(mergeS[i].getGroupId() == mergeL[j].getGroupId() && mergeS[i].getGroupId() > 0 )
					{
						// findInList compares with equals, so a server product is added once even
						// when several local entries share its group.
						if(!findInList(mergeS[i], finded))
							finded.add(mergeS[i]);
					}
				}
			}
		
			if(finded.size() > 0)
			{
				Product result [] = new Product[finded.size()];
				finded.toArray(result);
				return result;
			}
			
		}
		return new Product[0];
	}
	
	/**
	 * Linear scan that returns true on the first element equal to p.
	 */
	private static boolean findInList(Product p , List<Product> list)
	{	
		Iterator<Product> iterator = list.iterator();
		while(iterator.hasNext())
			if(iterator.next().equals(p))
				return true;
		
		return false;
	}
	
	// In merge update u can get null pointer exception
	// in local and local prd in MergeLocalSide
	public static Product[] MergeLocalSide(LocalProductInfo[] local, LocalProductInfo[] userLocal,
			int[] drmIds) {


		// Fill Local side
		int[] int_ids = new int[local.length];
		// int_ids follows the order of local, and the steps below treat localPrd[i] as the product
		// for local[i].
		for (int i = 0; i < int_ids.length; i++)
			int_ids[i] = local[i].getId();

		Product[] localPrd;
		if (local.length > 0){
			localPrd = ProductManager.getInstance().getProducts(int_ids,
					null, false);
		}
		else
			localPrd = new Product[0];
		boolean fix_need = false;
		// A null slot means no product was found for local[i]; that local entry is saved and the
		// whole list is fetched again.
		for (int i = 0; i < localPrd.length; i++) {
			if (localPrd[i] == null) {
				fix_need = true;
				local[i].Save();
			}
		}
		if (fix_need)
			localPrd = ProductManager.getInstance().getProducts(int_ids,
					null, false);
		
		
		if(localPrd != null && local != null){
			for(int i = 0 ; i < localPrd.length; i++){
				for(int j = 0; j< local.length ; j++){
					if(localPrd[i].getId() == local[j].getId()){
						// Each product takes the file type recorded in its matching local entry.
						localPrd[i].setFileType(local[j].getTyp());
					}
				}
			}
		}
		

		// Fill  Local User Files side
		int_ids = new int[userLocal.length];
		for (int i = 0; i < userLocal.length; i++){
			int_ids[i] = userLocal[i].getId();
			
			// A user file gets a placeholder Product with only its id, type and name set and -1, 0
			// or null elsewhere. It is saved so that the getProducts call below can return it.
			Product temp = new Product(userLocal[i].getId(), -1, null, -1, 0L, userLocal[i].getTyp(), -1.0F, -1, null, null, 
									   null, 0L, null, userLocal[i].getName() , null, null, null, null, -1L, -1L, -1L, -1L);
			temp.Save();
		}
			
		
		Product[] userPrd = ProductManager.getInstance().getProducts(int_ids ,	null, true);
		for(int i = 0 ; i < userPrd.length ; i ++){
			userPrd[i].setUserFile(true);
		}

		// Fill Torlator Side
		Product[] drmPrd;
		// DRM products are looked up by torlator id, passed as the second argument in place of
		// product ids.
		if (drmIds.length > 0)
			drmPrd = ProductManager.getInstance()
					.getProducts(null, drmIds, false);
		else
			drmPrd = new Product[0];
		Product[] merge = new Product[localPrd.length + userPrd.length + drmPrd.length];
		
		int i = 0;
		for (int j = 0; j < localPrd.length; j++, i++)
			merge[i] = localPrd[j];
		
		for (int j = 0; j < userPrd.length; j++, i++)
			merge[i] = userPrd[j];
		
		for (int j = 0; j < drmPrd.length; j++, i++)
			merge[i] = drmPrd[j];

		// Sorting before Group makes the latest local product the representative of each group.
		Arrays.sort(merge, new ProduktComparator(ProduktComparator.ORDER_BY_LATEST_LOCAL));

		merge = Group(merge);

		return SetFileStatus(merge, Product.FILESTATUS_100);

	}

}
