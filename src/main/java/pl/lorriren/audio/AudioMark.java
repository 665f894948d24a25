/*
 * Holds a named mark in an audio product: a product id, a fragment index and a position, with id
 * -1 until one is given. It acts as a CharSequence over its name, so it can be used wherever text
 * is expected. Equality and hash code use only the id, so any two marks with id -1 are equal.
 */
package pl.lorriren.audio;

import pl.lorriren.prod.Product;
import pl.lorriren.prod.ProductManager;

public class AudioMark implements CharSequence 
{
	private int id;
	private int prodId;
	private int fragment;
	private int poz;
	private String name;
	
	
	public AudioMark(int id, int prodId, int fragment, int poz, String name)
	{
		super();
		this.id = id;
		this.prodId = prodId;
		this.fragment = fragment;
		this.poz = poz;
		this.name = name;
	}
	
	public AudioMark(int prodId, int fragment, int poz, String name)
	{
		super();
		this.id = -1;
		this.prodId = prodId;
		this.fragment = fragment;
		this.poz = poz;
		this.name = name;
	}
	public AudioMark(Product p, int fragment, int poz, String name)
	{
		super();
		this.id = -1;
		this.prodId = p.getId();
		this.fragment = fragment;
		this.poz = poz;
		this.name = name;
	}
	public int getId()
	{
		return id;
	}
	public int getProdId()
	{
		return prodId;
	}
	public int getFragment()
	{
		return fragment;
	}
	public int getPoz()
	{
		return poz;
	}
	public String getName()
	{
		return name;
	}
	/**
	 * Returns null when prodId is not positive; otherwise it looks the product up through
	 * ProductManager.
	 */
	public Product getOwner()
	{
		return (prodId > 0) ? ProductManager.getInstance().getProduct(prodId,-1,true) :null;
	}
	
	

	public char charAt(int index) 
	{
		return name.charAt(index);
	}

	public int length() 
	{
		return name.length();
	}

	public CharSequence subSequence(int start, int end)
	{
		return name.subSequence(start, end);
	}
	@Override
	public String toString() 
	{
		return name;
	}
	/**
	 * A null or non-AudioMark argument fails in the cast or call and yields false.
	 */
	@Override
	public boolean equals(Object o)
	{
		boolean result = false;
		try
		{
			AudioMark am = (AudioMark) o;
			if(am.getId() == this.getId())
			{
				result = true;
			}
			
		} catch (Exception e) {
		}
		return result;
	}

	@Override
	public int hashCode()
	{
		return getId();
	}
	
	
	
	
	
	
	
	
	
	
}
