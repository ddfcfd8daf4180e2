/*
 * Caches amount-to-text thresholds parsed from a JSON config, which FunFacts.getFact consults
 * through findAmount before using its built-in facts. load must run first. For each config it
 * tries the file cache, then falls back to the bundled asset when the cached copy is ten bytes or
 * shorter or fails to parse.
 */
package com.dalmetia.ricedonate.config;

import android.content.Context;

import com.dalmetia.ricedonate.framework.storage.file.FileCache;
import com.dalmetia.ricedonate.util.AppUtils;
import com.dalmetia.ricedonate.util.DebugLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MoveConfigCache {

    /**
     * Holder idiom: the JVM creates INSTANCE once, on the first getInstance call, even with
     * concurrent callers.
     */
    static class Holder {
        static final MoveConfigCache INSTANCE = new MoveConfigCache();
    }
    public static MoveConfigCache getInstance() {
        return Holder.INSTANCE;
    }
    private List<ConfigEntry> amountEntries;
    private Map<Integer, List<Integer>> stageGroups;

    private MoveConfigCache() {
    }

    private final class ConfigEntry {
        public int threshold;
        public String text;
    }

    /**
     * Returns null when nothing is loaded or fewer than two entries exist. Otherwise the scan from
     * the top stops at the largest threshold not above amount. Example: with thresholds 0 and 100,
     * amount 150 gives the 100 entry and amount -5 gives null.
     */
    public String findAmount(int amount) {
        if (amountEntries == null || amountEntries.size() <= 1) {
            return null;
        }
        ConfigEntry entry = null;
        for (int i = amountEntries.size() - 1; i >= 0; --i) {
            entry = amountEntries.get(i);
            if (amount >= entry.threshold) {
                return entry.text;
            }
        }
        return null;
    }

    /**
     * Text of ten characters or fewer returns false and leaves stageGroups untouched; longer text
     * replaces it with an empty map.
     */
    private boolean parseStages(String txt) {
        if (txt.length() > 10) {
            try {
                stageGroups = new HashMap<>();
                return true;
            } catch (Exception e) {
                DebugLog.logDebug(e.getMessage());
            }
        }
        return false;
    }

    private boolean parseAmounts(String txt) {
        if (txt.length() > 10) {
            try {
                List<ConfigEntry> entries = new ArrayList<>();
                // A non-integer key throws and is logged. amountEntries then stays unchanged,
                // because the new list is only assigned after sorting.
                JSONObject jsonObj = new JSONObject(txt);
                Iterator<String> it = jsonObj.keys();
                while (it.hasNext()) {
                    ConfigEntry entry = new ConfigEntry();
                    String key = it.next();
                    entry.threshold = Integer.valueOf(key);
                    entry.text = jsonObj.getString(key);
                    entries.add(entry);
                }
                // JSON key order need not be numeric, so findAmount's top-down scan relies on this
                // sort. Example: keys 500 and 100 end up as [100, 500].
                Collections.sort(entries, new Comparator<ConfigEntry>() {
                    @Override
                    public int compare(ConfigEntry left, ConfigEntry right) {
                        return (left.threshold - right.threshold);
                    }
                });
                amountEntries = entries;
                return true;
            } catch (Exception e) {
                DebugLog.logError(e.getMessage());
            }
        }
        return false;
    }

    // prefer the cached file; fall back to the bundled asset when it is missing or invalid
    public void load(Context ctx) {
        boolean done = false;
        byte[] data = null;

        {
            data = FileCache.read(ctx, "move", "mapstage_rices.cfg");
            if (data == null || data.length <= 10) {
                done = false;
            } else {
                done = parseStages(new String(data));
            }
            if (!done) {
                // The asset result is not checked; if it also fails, the field keeps its previous
                // value.
                parseStages(AppUtils.readAssetText(ctx, "mapstage_rices.cfg"));
            }
        }

        {
            data = FileCache.read(ctx, "move", "move_amount.cfg");
            if (data == null || data.length <= 10) {
                done = false;
            } else {
                done = parseAmounts(new String(data));
            }
            if (!done) {
                parseAmounts(AppUtils.readAssetText(ctx, "move_amount.cfg"));
            }
        }
    }
}
