/*
 * Bundles a server's URL, display name and region, plus a KeyValuePair made from its URL and name.
 */
package com.talnerel.android.BackPageCruiser.objects;

public class Server {

	public String url = "";
	public String name = "";
	public Integer region = 1;
	
	public KeyValuePair kvp;
	
	public Server(String _url, String _name, Integer _region){
		
		url = _url;
		name = _name;
		region = _region;
		
		kvp = new KeyValuePair(_url, _name);
		
	}
	
}
