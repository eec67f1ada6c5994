/*
 * Extends JSONObject so that reading a missing key gives an empty value instead of throwing: an
 * empty string, an empty object or an empty array.
 */
package cn.com.zalterio;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyJsonObject extends JSONObject {

	public MyJsonObject() {
		super();
	}

	public MyJsonObject(String json) throws JSONException {
		super(json);
	}

	@Override
	public String getString(String name) throws JSONException {
		if (this.has(name)) {
			return super.getString(name) == null ? "" : super.getString(name);
		} else {
			return "";
		}
	}

	@Override
	public MyJsonObject getJSONObject(String name) throws JSONException {
		if (this.has(name)) {
			// The nested object is parsed again from its text, so the result is a MyJsonObject and
			// keeps the same empty defaults.
			return new MyJsonObject(super.getJSONObject(name)
					.toString());
		} else {
			return new MyJsonObject();
		}
	}

	@Override
	public JSONArray getJSONArray(String name) throws JSONException {
		if (this.has(name)) {
			return super.getJSONArray(name);
		} else {
			return new JSONArray();
		}
	}
}
