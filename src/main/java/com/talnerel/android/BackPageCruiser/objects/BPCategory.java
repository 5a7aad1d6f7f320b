/*
 * A BPSection that also records the number of the section the category sits under.
 */
package com.talnerel.android.BackPageCruiser.objects;

public class BPCategory extends BPSection
{
	public int section;
	
	public BPCategory() {
	super();
	}

	public BPCategory(int _section, int _id, String _name, int _isadult) {
		super(_id, _name, _isadult);
		section=_section;
	}
}
