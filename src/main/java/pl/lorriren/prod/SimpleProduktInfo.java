/*
 * Holds the minimal server record of a product: its id, group id and title, last modification and
 * order timestamps, and an optional array of older products. Save passes the object to
 * ProductManager.add_or_update and reports success when the returned value is positive. The JSON
 * form of setOldProducts builds each older entry, saves it at once, and keeps the built array.
 */
package pl.lorriren.prod;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONArray;

import pl.ralsalor.pdf.viewer.activities.LuncherActivity;

public class SimpleProduktInfo implements SaveToDB, Serializable{
	/**
	 *  Product minimal details class
	 */
	private static final long serialVersionUID = -9105351412072821871L;
	private int id;
	private int idGroup;
	private long lastMod;
	private long orderDate;
	private String idGroupTitle;
	private SimpleProduktInfo[] oldProducts;
	public SimpleProduktInfo(int id, int idGroup, String idGroupTitle, long lastMod, long orderDate) {
		this.id = id;
		this.idGroup = idGroup;
		this.lastMod = lastMod;
		this.idGroupTitle = idGroupTitle;
		this.orderDate = orderDate;
	}
	@Override
	public boolean Save() {
		return ProductManager.getInstance().add_or_update(this) > 0L;
	}
	public long getOrderDate() {
		return orderDate;
	}
	public int getId() {
		return id;
	}
	
	public String getGroupTitle(){
		return idGroupTitle;
	}
	
	public int getIdGroup() {
		return idGroup;
	}	
	
	/**
	 * Returns null when no array is set or when index is outside 0 to length-1.
	 */
	public SimpleProduktInfo getOldProduct(int index){
		if(!hasOldProducts())
			return null;
		if(index < 0 || index >= oldProducts.length)
			return null;
		return oldProducts[index];
	}
	
	public boolean hasOldProducts(){
		if(oldProducts == null)
			return false;
		return true;
	}
	
	/**
	 * Call only after hasOldProducts returns true, because oldProducts is null until it is set.
	 */
	public int getConutOldProducts(){
		return oldProducts.length;
	}
	
	public Date getLastModAsDate(){
		return new Date(lastMod);
	}
	public long getLastMod() {
		return lastMod;
	}
	public void setOldProducts(SimpleProduktInfo[] oldPorducts){
		this.oldProducts = oldPorducts;
	}
	public SimpleProduktInfo[] getOldProducta(){
		return this.oldProducts;
	}
	
	/**
	 * A null JSON array clears the list. If an entry has a missing or mistyped id, idGroup,
	 * idGroupTitle or lastModyficationDate, its slot stays null, so the array still matches the
	 * JSON length. A missing orderDate only leaves the value at -1.
	 */
	public void setOldProducts(int parentID, JSONArray products){
		if(products != null){
			SimpleProduktInfo[] simpl = new SimpleProduktInfo[products.length()];
			for(int i = 0 ; i < products.length() ; i ++){
				int id = -1;
				int idGroup = -1;
				String groupName = null;
				long lastmod = -1;
				long orderDate = -1;

				try {

					id = products.getJSONObject(i).getInt("id");
					idGroup = products.getJSONObject(i).getInt("idGroup");
					groupName = products.getJSONObject(i).getString("idGroupTitle");
					lastmod = products.getJSONObject(i).getLong("lastModyficationDate");
					try {
						orderDate = products.getJSONObject(i).getLong("orderDate");
					} catch (Exception e1) {
						if (LuncherActivity.DEBUG_MODE) {
							e1.printStackTrace();
						}
					}
					
					simpl[i] = new SimpleProduktInfo(id, idGroup, groupName, lastmod, orderDate); 
					simpl[i].Save();
				} catch (Exception e) {
					if (LuncherActivity.DEBUG_MODE) {
						e.printStackTrace();
					}
				}
			}
			this.oldProducts = simpl;
		}else
			this.oldProducts = null;
	}
	
	@Override
	public String toString() {
		return "ID - " + this.id + " mod - " + lastMod;
	}


}
