/*
 * A compound view with left and right arrow buttons and a row of dots that pages a ViewPager one
 * step at a time. init inflates the layout into this view, wires both arrows to onClick and
 * applies the current skin. setDotNumber rebuilds the dots and selects the first one, and
 * setSelectedDot marks a single dot as selected. The arrows do nothing until setSlider supplies a
 * pager, and ReloadSkin can be called again later to restyle the arrows and any existing dots.
 */
package pl.lorriren.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.geometerplus.zlibrary.ui.android.library.ZLAndroidApplication;

import pl.ralsalor.pdf.viewer.R;
import pl.lorriren.structs.Skin;

public class RecomendedSelector extends LinearLayout implements View.OnClickListener, SkinReloader {
	private ImageView ArrowLeft,ArrowRight;
	private LinearLayout DotHolder;
	private ViewPager slider;
	/**
	 * Index the arrows step from. It is changed by setSelectedDot and by arrow clicks.
	 */
	private int selectedDot=0; 
	
	public RecomendedSelector(Context context) {
		super(context);
		init();
	}
	
	public RecomendedSelector(Context context, AttributeSet attrs) {
		super(context,attrs);
		init();
	}
	
	private void init(){
		// Inflates with this view as the parent, so the arrows and the dot holder become its
		// children before the lookups below.
		LayoutInflater inflater = (LayoutInflater)ZLAndroidApplication.Instance().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.recomended_selector,this);
		
		ArrowLeft = (ImageView)findViewById(R.id.ArrowLeft);
		ArrowRight = (ImageView)findViewById(R.id.ArrowRight);
		DotHolder = (LinearLayout)findViewById(R.id.DotHolder);
		
		//give click listeners
		ArrowLeft.setOnClickListener(this);
		ArrowRight.setOnClickListener(this);
		
		//set skin
		ReloadSkin();
	}

	/**
	 * Picks the arrow drawables from Skin.getSkin(), using the play or wp variants and the
	 * defaults for any other skin. It then restyles the dots that already exist, so it must run
	 * after the views are looked up.
	 */
	public void ReloadSkin(){
		// style arrows
		int arrow_left_res=R.drawable.selector_arrow_left;
		int arrow_right_res=R.drawable.selector_arrow_right;
		
		switch (Skin.getSkin()) {
		case Skin.SKIN_PLAY:
			arrow_left_res=R.drawable.selector_arrow_left_play;
			arrow_right_res=R.drawable.selector_arrow_right_play;
			break;
		case Skin.SKIN_WP:
			arrow_left_res=R.drawable.selector_arrow_left_wp;
			arrow_right_res=R.drawable.selector_arrow_right_wp;
			break;
		}
		
		ArrowLeft.setBackgroundResource(arrow_left_res);
		ArrowRight.setBackgroundResource(arrow_right_res);
		
		//style each dot
		for (int elementNumber=0; elementNumber<DotHolder.getChildCount();elementNumber++){
			ApplyDotStyle(DotHolder.getChildAt(elementNumber));
		}
	}
	
	
	/**
	 * Null elements are skipped. The dot background follows the same skin choice as the arrows.
	 */
	private void ApplyDotStyle(View element){
		// set resource
		if (element != null ){
		int background_res=R.drawable.dot_selector_background;
		
		switch (Skin.getSkin()) {
		case Skin.SKIN_PLAY:
			background_res=R.drawable.dot_selector_background_play;
			break;
		case Skin.SKIN_WP:
			background_res=R.drawable.dot_selector_background_wp;
			break;
		}
		
		element.setBackgroundResource(background_res);
		}
	}
	
	public void setSlider(ViewPager slider){
		this.slider=slider;
	}
	
	public int countElements(){ return DotHolder.getChildCount() ;}
	
	/**
	 * Negative counts and an unchanged count are ignored, so setDotNumber(3) with 3 dots keeps the
	 * current selection. setDotNumber(5) removes all dots, adds 5 styled ones and selects dot 0.
	 * With 0 the row is just cleared.
	 */
	public void setDotNumber(int number){
		if (number < 0) return;
		if (number == countElements()) return;
		
		LayoutInflater inflater = (LayoutInflater)ZLAndroidApplication.Instance().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		DotHolder.removeAllViews();
		// Dimensions come back in pixels and the int cast truncates them.
		int dotSize=(int) ZLAndroidApplication.Instance().getResources().getDimension(R.dimen.recomended_selector_dot_size);
		int dotMargin=(int) ZLAndroidApplication.Instance().getResources().getDimension(R.dimen.recomended_selector_dot_margin);
		
		for (int i=0;i<number; i++){
			// Inflated without a parent, so its size comes from lp below: dotSize by dotSize with
			// dotMargin on the left and right.
			ImageView dot = (ImageView) inflater.inflate(R.layout.recomended_selector_dot, null);
			ApplyDotStyle(dot);
			
			LinearLayout.LayoutParams lp= new LinearLayout.LayoutParams(dotSize,dotSize);
			lp.setMargins(dotMargin, 0, dotMargin, 0);
			
			DotHolder.addView(dot, lp);
		}
		setSelectedDot(0);
		DotHolder.invalidate();
	}
	
	/**
	 * Out-of-range indexes are ignored. Clearing every dot first leaves exactly one selected.
	 */
	public void setSelectedDot(int dotNumber){
		if (dotNumber < 0) return;
		if (countElements() <= dotNumber) return;
		
		selectedDot=dotNumber;
		
		for (int i=0;i<countElements(); i++){
			DotHolder.getChildAt(i).setSelected(false);
		}
		
		DotHolder.getChildAt(dotNumber).setSelected(true);
	}

	@Override
	public void onClick(View v) {
		if (slider == null) return; 
		
		switch (v.getId()) {
		// At index 0 the left arrow leaves the pager where it is.
		case R.id.ArrowLeft:
			// go to prev
			if (selectedDot > 0 )
				slider.setCurrentItem(--selectedDot);
			break;
		// Advances only while a next dot exists. With 4 dots, a click at index 3 does nothing.
		case R.id.ArrowRight:
			if ((selectedDot+1 < countElements()))
			slider.setCurrentItem(++selectedDot);
			break;
		}
	}
}
