package com.calravio.pickit.stickit;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;

/**
 * One template category, read from its index.json:
 * {"name": "pet", "templates": [{"id": "pet1"}, {"id": "pet2"}]}.
 * basePath is the folder that holds index.json; a template whose folder basePath/id exists is
 * available locally and shows its own thumb.png, any other one shows the host's thumbnail.
 */
public class Templates {
    public String name;
    public String basePath;
    public ArrayList<Template> templates = new ArrayList<Template>();

    /**
     * Re-reading replaces templates only once name and the templates array have both parsed. name
     * is set before that check.
     */
    public void readFromJSON(Context ctx, String path) throws Exception {
        File file = new File(path);
        basePath = file.getParent();

        // A category whose index is missing or malformed stays empty, so the others are still read.
        try {
            // The whole file is read into a string first, because JSONObject parses complete text
            // only.
            StringBuilder jsonString = new StringBuilder();
            char[] buffer = new char[1024];
            int charCount = 0;
            Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
            while ((charCount = reader.read(buffer)) != -1) {
                jsonString.append(buffer, 0, charCount);
            }
            reader.close();

            JSONObject json = new JSONObject(jsonString.toString());
            name = json.getString("name");
            JSONArray list = json.getJSONArray("templates");
            templates.clear();
            for (int i = 0; i < list.length(); i++) {
                Template template = new Template();
                template.id = list.getJSONObject(i).getString("id");
                File dir = new File(basePath + File.separator + template.id);
                // A folder named after the id counts as downloaded. Its contents are not checked
                // here.
                if (dir.isDirectory()) {
                    template.isAvailbleLocally = true;
                    template.status = 2;
                    template.thumb = dir + File.separator + "thumb.png";
                } else {
                    // For example, category pet and id pet1 give webUrl + "pet/pet1/thumb.png".
                    // The URL uses name, not the folder.
                    template.thumb = TemplateService.webUrl + name + "/" + template.id + "/thumb.png";
                }
                templates.add(template);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * status: 0 on the host only, 1 downloading, 2 downloaded into basePath/id.
     */
    public static class Template {
        public String id;
        public String thumb;
        public int status = 0;
        public boolean isAvailbleLocally = false;
    }
}
