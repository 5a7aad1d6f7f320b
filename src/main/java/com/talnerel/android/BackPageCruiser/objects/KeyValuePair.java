/*
 * A string key and value, made from two strings, an array or one "key|value" string.
 */
package com.talnerel.android.BackPageCruiser.objects;

public class KeyValuePair
{
	public String Key;
	public String Value;
	
		
	public KeyValuePair()
	{
		Key = "";
		Value = "";
	}

	public KeyValuePair(String _key, String _value) {
		Key = _key;
		Value = _value;
	}
	public KeyValuePair(String[] entries)
	{
		Key = entries[0];
		Value = entries[1];
	}

	public KeyValuePair(String entry)
	{
		if (entry.contains("|"))
			FromString(entry.split("\\|", -1));
		else {
			Key = entry;
			Value = "";
		}
	}

	private void FromString(String[] split)
	{
		Key = split[0];
		Value = split[1];
	}

	public String toString()
	{
		// Only the value is returned, not the key.
		return Value;
	}
}
