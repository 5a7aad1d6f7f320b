/*
 * Plain holder for an id, a name and an isadult flag, kept in public fields.
 */
package com.talnerel.android.BackPageCruiser.objects;

public class BPSection
{
	public int id;
	public String name;
	public int isadult;
	
	public BPSection(int _id,String _name, int _isadult) {
		id=_id;
		name=_name;
		isadult=_isadult;
	}
	public BPSection() {}
}
