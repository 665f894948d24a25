/*
 * Highlights a tab and switches the shop activity to a layout, but only while this action's hash
 * is still the activity's last action hash; otherwise run does nothing.
 */
package pl.lorriren.actions.shop;

import android.app.Activity;

import pl.lorriren.actions.Action;
import pl.lorriren.activities.ShopActivity;

public class ShowLayoutViewAction implements Action{

	private int layout;
	private int tab;
	private int hash;
	
	public ShowLayoutViewAction(int tab,int layoyt, int hash) {
		this.layout = layoyt;
		this.tab = tab;
		this.hash = hash;
	}
	
	@Override
	public void run(Activity provider) {
		ShopActivity activity = (ShopActivity) provider;
		
		if(this.hash == activity.getLastActionHash()){
			activity.HightLightTab(this.tab);
			activity.setLayoutView(this.layout, this.hash);
		}
	}

}
