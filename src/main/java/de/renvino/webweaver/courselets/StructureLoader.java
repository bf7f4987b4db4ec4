/*
 * Singleton that owns the parsed course structure and swaps it for a newer one from the server.
 * start() writes the download to structure.download in the files directory; requestFinished
 * renames it onto CourseletJsonReader's definition file and parses it again. loadDefinition fills
 * the courselets-by-id map, the sections with their units, the badges, help and info lists, the
 * language labels and Translator's tables; the getters hand out these collections themselves, not
 * copies. loadingUpdate is the state that start() and requestFinished share.
 */
package de.renvino.webweaver.courselets;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.renvino.webweaver.WebWeaverApplication;
import de.renvino.webweaver.api.RequestInterface;
import de.renvino.webweaver.api.requests.ApiRequest;
import de.renvino.webweaver.api.tasks.DownloadTask;
import de.renvino.webweaver.courselets.json.Badge;
import de.renvino.webweaver.courselets.json.CourseletJsonReader;
import de.renvino.webweaver.utility.Translator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The course structure: languages, translations, sections, help, info and badges. start() fetches
 * it from the server and stores it; loadDefinition() reads the stored one. When a new one is in,
 * "structure-loaded" and "language-changed" are broadcast.
 */
public class StructureLoader implements RequestInterface {

    private static StructureLoader instance;

    /**
     * Cleared first thing in requestFinished, so a failed or refused download does not block the
     * next start().
     */
    private boolean loadingUpdate = false;
    /**
     * LinkedHashMap keeps the labels in the order json.keys() yields them, which getVhsLanguages
     * passes on.
     */
    private Map<String, String> languages = new LinkedHashMap<>();
    /**
     * Filled only by readCourselets and cleared at each loadDefinition, so getCourselet knows just
     * the latest structure's ids; final, so the map object itself stays the same.
     */
    private final Map<String, Courselet> courselets = new HashMap<>();
    private List<CourseletSection> sections = new ArrayList<>();
    private List<Courselet> help = new ArrayList<>();
    private List<Courselet> info = new ArrayList<>();
    private List<Badge> badges = new ArrayList<>();

    /**
     * The first call reads the stored structure, if there is one.
     */
    public static StructureLoader getInstance() {
        if (instance == null) {
            instance = new StructureLoader();
            // loadDefinition returns at once when nothing is stored, so a fresh install starts
            // with empty lists and no languages.
            instance.loadDefinition();
        }
        return instance;
    }

    /**
     * Fetches the structure unless a fetch is running. "structure-loaded" follows in any case,
     * "language-changed" only when the new structure is in.
     */
    public void start() {
        if (loadingUpdate) {
            return;
        }
        loadingUpdate = true;
        Context context = WebWeaverApplication.getContext();
        // It lies in the same directory as structure.json, so the rename in requestFinished moves
        // it within one folder.
        File download = new File(context.getFilesDir(), "structure.download");
        // DownloadTask continues a file that exists, so each fetch starts from an empty one.
        download.delete();
        Intent intent = new Intent("structure");
        intent.putExtra("EXTRA_SERVER_URL", ApiRequest.getServerUrl(context) + "/structure.json");
        intent.putExtra("EXTRA_TARGET_PATH", download.getPath());
        new DownloadTask(this).execute(intent);
    }

    @Override
    public void requestFinished(Intent intent) {
        loadingUpdate = false;
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(WebWeaverApplication.getContext());
        File download = new File(intent.getStringExtra("EXTRA_TARGET_PATH"));
        // A failed download or rename leaves both the stored file and the loaded lists as they
        // were.
        if ("OK".equals(intent.getStringExtra("EXTRA_RESULT")) && download.renameTo(CourseletJsonReader.getDefinitionFile())) {
            loadDefinition();
            broadcastManager.sendBroadcast(new Intent("language-changed"));
        }
        broadcastManager.sendBroadcast(new Intent("structure-loaded"));
    }

    public boolean isLoadingUpdate() {
        return loadingUpdate;
    }

    /**
     * Takes the stored structure and hands its translations to Translator.
     */
    public void loadDefinition() {
        JSONObject definition = CourseletJsonReader.getInstance().loadDefinition();
        if (definition == null) {
            return;
        }
        try {
            // Translations are gathered in a local map and reach Translator only after every other
            // key has been read.
            Map<String, Map<String, String>> translations = new HashMap<>();
            JSONObject keys = definition.getJSONObject("translations");
            for (Iterator<String> it = keys.keys(); it.hasNext(); ) {
                String key = it.next();
                translations.put(key, toMap(keys.getJSONObject(key)));
            }
            // From here fields change in steps: languages now, the courselets map while
            // readCourselets runs, sections and badges together, then help, info and Translator; a
            // JSONException part-way leaves the earlier ones new and the later ones old.
            languages = toMap(definition.getJSONObject("languages"));

            courselets.clear();
            List<CourseletSection> sections = new ArrayList<>();
            JSONArray sectionArray = definition.getJSONArray("sections");
            for (int i = 0; i < sectionArray.length(); i++) {
                JSONArray unitArray = sectionArray.getJSONObject(i).getJSONArray("units");
                List<CourseletUnit> units = new ArrayList<>();
                for (int j = 0; j < unitArray.length(); j++) {
                    units.add(new CourseletUnit(readCourselets(unitArray.getJSONObject(j).getJSONArray("courselets"))));
                }
                sections.add(new CourseletSection(units));
            }
            List<Badge> badges = new ArrayList<>();
            JSONArray badgeArray = definition.getJSONArray("badges");
            for (int i = 0; i < badgeArray.length(); i++) {
                badges.add(new Badge(readCourselets(badgeArray.getJSONObject(i).getJSONArray("courselets"))));
            }
            this.sections = sections;
            this.badges = badges;
            help = readCourselets(definition.getJSONArray("help"));
            info = readCourselets(definition.getJSONArray("info"));
            Translator.setTranslations(translations);
        } catch (JSONException e) {
            // The error is only logged; loadDefinition returns normally either way.
            Log.e("StructureLoader", "broken structure", e);
        }
    }

    /**
     * Example: {"de":"Deutsch"} becomes a one-entry map from de to Deutsch.
     */
    private static Map<String, String> toMap(JSONObject json) throws JSONException {
        Map<String, String> map = new LinkedHashMap<>();
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            String key = it.next();
            map.put(key, json.getString(key));
        }
        return map;
    }

    private List<Courselet> readCourselets(JSONArray array) throws JSONException {
        List<Courselet> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            Courselet courselet = new Courselet(json.getString("id"), json.getString("title"));
            // Reading goes sections, badges, help, info, and a later id overwrites an earlier one:
            // an id in a section and in help maps to help's object, while each list keeps its own
            // instance.
            courselets.put(courselet.getId(), courselet);
            list.add(courselet);
        }
        return list;
    }

    public boolean hasLanguages() {
        return !languages.isEmpty();
    }

    /**
     * The offered languages, label by locale.
     */
    public Map<String, String> getVhsLanguages() {
        return languages;
    }

    public String getLanguageLabel(String locale) {
        return languages.get(locale);
    }

    public List<CourseletSection> getSections() {
        return sections;
    }

    /**
     * Returns the structure's own object, so setTitle or setAssigned on it is seen by every list
     * holding it.
     */
    public Courselet getCourselet(String id) {
        return courselets.get(id);
    }

    /**
     * A new courselet with the id and title of the structure's one, so marks set on it stay
     * local; null for an unknown id.
     */
    public Courselet getCourseletCopy(String id) {
        Courselet courselet = courselets.get(id);
        // The copy's assigned mark starts false, whatever the original's is.
        return courselet == null ? null : new Courselet(courselet.getId(), courselet.getTitle());
    }

    public List<Courselet> getHelp() {
        return help;
    }

    public List<Courselet> getInfo() {
        return info;
    }

    public List<Badge> getBadges() {
        return badges;
    }
}
