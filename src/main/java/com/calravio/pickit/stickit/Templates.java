package com.calravio.pickit.stickit;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The templates of one stickit category, read from its index.json.
 */
public class Templates {
	public String name;
	public String basePath;
	public List<Template> templates = new ArrayList<Template>();

	public void readFromJSON(Context context, String path) throws Exception {
	}

	public static class Template {
		public String id;
		public String thumb;
		/** 0 - not downloaded, 1 - downloading */
		public int status = 0;
		public boolean isAvailbleLocally = false;
	}
}
