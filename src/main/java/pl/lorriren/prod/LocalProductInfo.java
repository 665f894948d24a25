/*
 * Immutable record of one locally stored item (id, typ, name and the user and xor flags); Product
 * matches these by id to set its file type, file status and xor protection.
 */
package pl.lorriren.prod;

import pl.lorriren.structs.TypeFile;

public class LocalProductInfo implements SaveToDB
{
	private int id,typ;
	private String name;
	private boolean user,xor;

	public LocalProductInfo(int id, String name, int typ,boolean user,boolean xor)
	{
		this.id=id;
		this.typ=typ;
		this.name=name;
		this.user=user;
		this.xor=xor;
	}

	@Override
	public boolean Save()
	{
		// Succeeds only when add_or_update reports a positive count.
		return ProductManager.getInstance().add_or_update(this)>0;
	}

	public int getId()
	{
		return id;
	}

	public int getTyp()
	{
		return typ;
	}

	public String getName()
	{
		return name;
	}
	
	public boolean isUserFile()
	{
		return user;
	}
	
	public boolean isXor()
	{
		return this.xor;
	}

	@Override
	public String toString()
	{
		return "ID: "+id +" TYP: "+TypeFile.resolveType(typ) + " USER: "+user+" NAME: "+name+" xor: "+xor;
	}

}
