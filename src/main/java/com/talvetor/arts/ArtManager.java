package com.talvetor.arts;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Reads the arts that ship in assets/arts, one folder each.
 */
public class ArtManager {
    private final Context context;
    private final Gson gson = new Gson();

    private ArtManager(Context context) {
        this.context = context;
    }

    public static ArtManager getInstance(Context context) {
        return new ArtManager(context);
    }

    /**
     * A new list of every shipped art, so callers may reorder it.
     */
    public List<Art> listArts() {
        List<Art> arts = new ArrayList<>();
        try {
            // Some asset managers list the files under each folder: only the folder counts.
            Set<String> paths = new LinkedHashSet<>();
            for (String entry : context.getAssets().list("arts")) {
                paths.add(entry.split("/")[0]);
            }
            for (String path : paths) {
                Art art = loadArt(path);
                if (art != null) {
                    arts.add(art);
                }
            }
        } catch (IOException e) {
            Log.e("ArtManager", "listArts", e);
        }
        return arts;
    }

    /**
     * The art in assets/arts/&lt;path&gt;, or null when there is none. Its value is decoded into the
     * class of the same name as its type.
     */
    @SuppressWarnings("unchecked")
    public Art loadArt(String path) {
        try (Reader reader = new InputStreamReader(
                context.getAssets().open("arts/" + path + "/art.json"), StandardCharsets.UTF_8)) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            String type = json.get("type").getAsString();
            Class<? extends Art.Value> valueClass =
                    (Class<? extends Art.Value>) Class.forName(Art.class.getPackage().getName() + "." + type);
            Art.Value value = gson.fromJson(json.get("value"), valueClass);
            value.init();
            return new Art(path, type, json.get("icon").getAsString(), value);
        } catch (IOException | ClassNotFoundException e) {
            Log.w("ArtManager", "no art at " + path, e);
            return null;
        }
    }
}
