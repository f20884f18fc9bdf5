package cz.selteza.sentryclient;

import com.getsentry.raven.event.EventBuilder;
import com.getsentry.raven.event.helper.EventBuilderHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * This class is used for modification of all output events.
 */
public class SentryHelper implements EventBuilderHelper {
    // Tags and extras will have value "NULL" if the value is null.
    private static final String NULL_VALUE = "NULL";

    // Key value set of tags modifier
    private HashMap<String, String> tags = new HashMap<String, String>();
    // Key value identifiers
    private HashMap<String, String> extras = new HashMap<String, String>();

    /**
     * Add tag to every out event.
     * 
     * @param key Tag identifier. If key is null, the tag will not be added.
     * @param value Value of tag or NULL if value is null.
     */
    public void addTag(String key, String value) {
        if (key != null) {
            // A null value is stored as "NULL", so a tag is always sent with a string. A null key
            // is dropped. Adding the same key again replaces the earlier value.
            tags.put(key, (value != null) ? value : NULL_VALUE);
        }
    }

    /**
     * Remove tag from out event modifier.
     * 
     * @param key Tag identifier. If key is null, nothing happen.
     */
    public void removeTag(String key) {
        // Removing a key that is absent, or null, does nothing.
        if (tags.containsKey(key)) {
            tags.remove(key);
        }
    }

    /**
     * Add extra values. Extra values are metadata to event.
     * 
     * @param key Extra identifier. If key is null, the tag will not be added.
     * @param value Value of tag or NULL if value is null.
     */
    public void addExtra(String key, String value) {
        if (key != null) {
            // Same rules as tags: a null value becomes "NULL", a null key is dropped, and a
            // repeated key replaces the earlier value.
            extras.put(key, (value != null) ? value : NULL_VALUE);
        }
    }

    /**
     * Romove extra value from out event modifier.
     * 
     * @param key Key identifier. If key is null, nothing happen.
     */
    public void removeExtra(String key) {
        if (extras.containsKey(key)) {
            extras.remove(key);
        }
    }

    @Override
    public void helpBuildingEvent(EventBuilder builder) {
        // Adds all tags to out event
        for (Map.Entry<String, String> tag : tags.entrySet()) {
            builder.withTag(tag.getKey(), tag.getValue());
        }

        // Adds all extras to out event
        for (Map.Entry<String, String> extra : extras.entrySet()) {
            builder.withExtra(extra.getKey(), extra.getValue());
        }
    }
}
