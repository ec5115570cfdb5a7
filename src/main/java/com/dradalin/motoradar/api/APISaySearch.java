/*
 * Parses a spoken search reply. The root's attributes become data, with search_id as the id, and
 * its artists and tracks_grouped children become APIArtist and APITrack arrays. This load replaces
 * the reflection-based one, so sub_object_names only reports the two kinds. With no API method
 * set, fetch returns false until setMethod is called.
 */
package com.dradalin.motoradar.api;

import java.util.ArrayList;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/****************************************************************
 * APISaySearch
 * 
 * Retrieves spoken based search results.
 *****************************************************************/

public class APISaySearch extends APIObject {
	/**
	 * Class Member Variables
	 */
	
	public int artistPos = 999;
	/**
	 * Both positions start at 999 and stay there when their section is missing. Otherwise each
	 * holds its section's child index, counting text nodes, so comparing them shows which section
	 * came first.
	 */
	public int trackPos = 999;
	
	@Override
	protected void init() {
		this.id_name = "search_id";
		this.element_name = "dradalin";
		this.sub_object_names = new String[] { "APITrack","APIArtist" };
	}

	/**
	 * Class Member Functions
	 */
	
	public int getArtistPos(){
		return this.artistPos;
	}
	
	public int getTrackPos(){
		return this.trackPos;
	}
	
	// load from container element
	@Override
	public boolean load(Element el) {
		// get the attributes
		NamedNodeMap attributes = el.getAttributes();

		for (int i = 0; i < attributes.getLength(); i++) {
			Attr attribute = (Attr) attributes.item(i);
			if (attribute.getName() != null && attribute.getValue() != null) {
				this.setString(attribute.getName(), attribute.getValue());
				if (attribute.getName().equals(this.id_name)) {
					this.id = attribute.getValue();
				}
			}
		}

		// get the artists & tracks
		NodeList nl = el.getChildNodes();
		// Only direct children are matched by name; getElementsByTagName below then searches all
		// descendants of the matched section.
		for(int i = 0, len = nl.getLength(); i < len; i++){
			Node n = nl.item(i);
			if(n.getNodeName().equals("artists")){
				// For example, with the children whitespace, artists, whitespace and
				// tracks_grouped, artistPos becomes 1 and trackPos becomes 3.
				this.artistPos = i;
				Element artistsEl = (Element)n;
				NodeList artistsNl = artistsEl.getElementsByTagName("artist");
				APIArtist[] apiArtists = new APIArtist[artistsNl.getLength()];
				for(int j = 0, len2 = artistsNl.getLength(); j < len2; j++){
					APIArtist apiArtist = new APIArtist();
					apiArtist.load((Element)artistsNl.item(j));
					apiArtists[j] = apiArtist;
				}
				this.sub_objects.put("APIArtist", apiArtists);
			} else if(n.getNodeName().equals("tracks_grouped")){
				this.trackPos = i;
				Element tracksGroupedEl = (Element)n;
				NodeList trackNameGroupNl = tracksGroupedEl.getElementsByTagName("track_name_group");
				
				ArrayList<APITrack> apiTracksList = new ArrayList<APITrack>();
				
				// Each artist_name_group adds one track, in document order, so two name groups
				// holding 3 and 1 artist groups give 4 tracks.
				for(int j = 0, len2 = trackNameGroupNl.getLength(); j < len2; j++){
					Element trackNameGroupEl = (Element)trackNameGroupNl.item(j);
					NodeList artistNameGroupNl = trackNameGroupEl.getElementsByTagName("artist_name_group");
					for(int k = 0, len3 = artistNameGroupNl.getLength(); k < len3; k++){
						Element artistNameGroupEl = (Element)artistNameGroupNl.item(k);
						NodeList trackNl = artistNameGroupEl.getElementsByTagName("track");
						// Only the first track in each artist group is read.
						Element trackEl = (Element)trackNl.item(0);
						APITrack obj = new APITrack();
						obj.load(trackEl);
						apiTracksList.add(obj);
					}
				}
				
				APITrack[] apiTracks = new APITrack[apiTracksList.size()];
				for(int j = 0, len4 = apiTracksList.size(); j < len4; j++){
					apiTracks[j] = apiTracksList.get(j);
				}
				
				this.sub_objects.put("APITrack", apiTracks);
			} 
		}
		
		// Always true here; a failing cast or load throws instead, and load(String) turns that
		// into false.
		return true;
	}
}
