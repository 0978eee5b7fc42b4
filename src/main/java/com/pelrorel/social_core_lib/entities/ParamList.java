/*
 * Pairs a type name with an ordered list of string values, and converts maps of these to and from
 * a JSON array of objects holding "type" and "params". Ints are stored through String.valueOf, and
 * booleans as "1" or "0".
 */
package com.pelrorel.social_core_lib.entities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParamList {

	private String type;
	private ArrayList<String> values;
	
	public ParamList() {
		values = new ArrayList<String>();
	}
	
	public ParamList(String type) {
		values = new ArrayList<String>();
		this.type = type;
	}
	
	public String getType() {
		return type;
	}
	
	public ArrayList<String> getValues() {
		return values;
	}
	
	public void addValue(String value) {
		values.add(value);
	}
	
	public void addIntValue(int value) {
		values.add(String.valueOf(value));
	}
	
	public void addBooleanValue(boolean value) {
		if (value)
			values.add("1");
		else
			values.add("0");
	}
	
	/**
	 * Stops at the first element that getString rejects; the values added before it stay in the
	 * list.
	 */
	public void addValues(JSONArray somejson) throws JSONException {
		for (int j = 0; j < somejson.length(); j++) {
			addValue(somejson.getString(j));
		}	
	}
	
	/**
	 * Writes one object per map entry, using the map key rather than the ParamList's own type.
	 * Order follows HashMap iteration and is not fixed. A null map yields an empty array.
	 */
	public static JSONArray toJsonArray(HashMap<String, ParamList> paramMap, boolean self) {
		JSONArray json_paramlist = new JSONArray();
		
		if (paramMap != null) {
			try {		
				for (Map.Entry<String, ParamList> param : paramMap.entrySet()) {
					// hide some fields
					if ((param.getKey().equals("username") && self == false)
							|| (param.getKey().equals("city") && self)
							|| (param.getKey().equals("mapPoint") && self))
						continue;
					
					JSONObject jsonParam = new JSONObject();
					JSONArray jsonValues = new JSONArray();
					for (String value : param.getValue().getValues())
						jsonValues.put(value);
					
					jsonParam.put("type", param.getKey());
					jsonParam.put("params", jsonValues);
					
					json_paramlist.put(jsonParam);
				}			
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return json_paramlist;
	}
	
	/**
	 * Entries with a repeated type replace earlier ones in the map. A malformed entry stops
	 * parsing, and the entries read before it are returned; null input gives an empty map.
	 */
	public static HashMap<String, ParamList> fromJsonArray(JSONArray json_paramlist) {
		HashMap<String, ParamList> paramlist = new HashMap<String, ParamList>();
		
		if (json_paramlist != null) {
			try {
				for (int i = 0; i < json_paramlist.length(); i++) {
					JSONObject json_param = json_paramlist.getJSONObject(i);
		
					String type = json_param.getString("type");
					JSONArray jsonValues = json_param.getJSONArray("params");
							
					ParamList param = new ParamList(type);
					param.addValues(jsonValues);
					
					paramlist.put(type, param);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}			
		}
		
		return paramlist;
	}
}
