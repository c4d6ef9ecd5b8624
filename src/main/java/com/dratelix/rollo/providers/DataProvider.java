/*
 * Abstract base for a settings map persisted as JSON in the "DataProvider" SharedPreferences file,
 * under a key the subclass chooses. Subclasses supply the key, the defaults, and the autosave and
 * encryption choices. The constructor loads at once through reload, so RolloApi must already hold
 * a context. Reads and writes go to the in-memory map, and save rewrites the whole map.
 */
package com.dratelix.rollo.providers;

import android.content.SharedPreferences;

import com.dratelix.rollo.api.RolloApi;
import com.dratelix.rollo.utils.EncryptionManager;
import com.dratelix.serialization.json.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public abstract class DataProvider
{
    private HashMap<String, Object> data;

    protected abstract String configKey ();
    protected abstract HashMap<String, Object> defaultData();
    protected abstract boolean autoSave();
    protected abstract boolean isEncrypted();

    /**
     * Keys that survive a non-forced erase; null or empty means there are none.
     */
    protected ArrayList<String> permenantKeys(){
        return null;
    }

    private boolean _isFirstLaunch = false;
    public boolean isFirstLaunch() {
        return _isFirstLaunch;
    }

    public DataProvider() {
        reload();
    }

    /**
     * An absent or empty entry marks a first launch and installs the defaults, saving them at once
     * under autosave. Otherwise the text is decrypted if needed and parsed. A failing parse keeps
     * the previous map, or an empty one on first construction.
     */
    public void reload() {

        String jsonString = getSharedPreferences().getString(configKey(), "");
        if (jsonString == null || jsonString.equals("")) {
            _isFirstLaunch = true;
            data = defaultData();
            if (autoSave())
                save();
        } else {
            try {
                if (isEncrypted())
                    jsonString = EncryptionManager.decryptInfo(jsonString);
                data = (HashMap<String, Object>) JSON.parse(jsonString);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if(data == null)
            data = new HashMap<String, Object>();
    }

    public void save() {
        String jsonString = null;
        try {
            // On failure nothing is written, so the stored data stays as it was.
            jsonString = JSON.stringify(data);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        if (isEncrypted())
            getSharedPreferences().edit().putString(configKey(), EncryptionManager.encryptInfo(jsonString)).commit();
        else
            getSharedPreferences().edit().putString(configKey(), jsonString).commit();
    }

    public void erase() {
        erase(false);
    }

    /**
     * When forced or when there are no permanent keys, clears the map and deletes the stored
     * entry. Otherwise it removes every other key and saves, even without autosave.
     */
    public void erase(Boolean force) {
        if (force || permenantKeys() == null || permenantKeys().size() == 0) {
            data = new HashMap<String, Object>();
            getSharedPreferences().edit().remove(configKey()).commit();
        } else {
            // Keys are gathered first because removing them inside the keySet loop would throw
            // ConcurrentModificationException.
            ArrayList<String> toRemove = new ArrayList<>();
            for (String key : data.keySet()) {
                if (!permenantKeys().contains(key)) {
                    toRemove.add(key);
                }
            }
            for (String key : toRemove) {
                data.remove(key);
            }
            save();
        }

    }

    public void setValue(String key, Object value) {
        setValue(key, value, false);
    }

    /**
     * With checkIsNotNull true, a null value is ignored and nothing is saved. Otherwise the key is
     * stored and, under autosave, the whole map is persisted.
     */
    public void setValue(String key, Object value, Boolean checkIsNotNull) {
        if (!checkIsNotNull || value != null) {
            try {
                data.put(key, value);
            } catch (Exception e) {
                data.put(key, value.toString());
                e.printStackTrace();
            }
            if (autoSave())
                save();
        }
    }

    /**
     * Reads a value as an Integer through its text. 12 and "12" both give 12, a missing or null
     * value gives 0, and text like "1.5" makes parseInt throw.
     */
    public Integer tryGetValue(String key) {
        Integer typeValue = 0;
        Object value = data.get(key);
        if (value != null) {
            typeValue = Integer.parseInt(value.toString());
        }
        return typeValue;
    }

    public Object getValue(String key) {
        return data.get(key);
    }

    /**
     * A key mapped to null also yields the alternative.
     */
    public Object getValue(String key, Object alternative) {
        return (data.get(key) != null) ? data.get(key) : alternative;
    }

    /**
     * Returns a live view of the map's keys, not a copy.
     */
    public Set<String> allKeys() {
        return data.keySet();
    }

    private SharedPreferences getSharedPreferences() {
        return RolloApi.getInstance().getContext().getSharedPreferences("DataProvider", android.content.Context.MODE_PRIVATE);
    }

    /**
     * Shallow copy, so adding or removing keys on it leaves the provider's map unchanged.
     */
    public HashMap<String, Object> getJsonValues() {
        return new HashMap<String, Object>(data);
    }

}
