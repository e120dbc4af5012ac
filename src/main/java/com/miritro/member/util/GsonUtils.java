/*
 * Converts objects to and from JSON with a new Gson for each call; getObjectFromJson takes a
 * reflect Type, so generic targets need a TypeToken, as main shows.
 */
package com.miritro.member.util;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.miritro.member.model.ApiResponse;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Objects;

public class GsonUtils {

	String name;

	public static String getJsonFromObject(Object object) {
		Gson gson = new Gson();
		return gson.toJson(object);
	}

	public static <T> T  getObjectFromJson(String json, Type type) {
		Gson gson = new Gson();
		return gson.fromJson(json, type);
	}

	public static void main(String[] args) {
		String json="";
		getObjectFromJson(json, new TypeToken<ApiResponse<List<Objects>>>(){}.getType());
	}
}
