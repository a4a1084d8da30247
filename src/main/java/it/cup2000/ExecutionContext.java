package it.cup2000;

import java.util.HashMap;
import java.util.Map;

/**
 * Execution context is a per-thread dedicated hashtable implementation.
 * Support the get of a key and multiple put of the same key.
 * It's possible to obtain a full list of keys and knows if
 * the hashtable context contains a particular key.
 * 
 */
public class ExecutionContext {
    
    public static final String SEPARATOR = "|#|";
    
    /**
     * One map per thread, created empty the first time each thread asks for it. All instances
     * built on the same thread share that map.
     */
    public static final ThreadLocal<Map<String, Object>> context = new ThreadLocal<Map<String, Object>>() {

        @Override
        protected Map<String, Object> initialValue() {
            return new HashMap<String, Object>();
        }
        
    };
    
    /**
     * Captured at construction, so an instance keeps the map of the thread that created it even if
     * later used from another thread.
     */
    private final Map<String, Object> contextLocal = context.get();
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, Object> e : contextLocal.entrySet()) {
            sb.append(e.getKey()).append("='").append(e.getValue()).append("'; ");
        }
        sb.append('}');
        return sb.toString();
    }
    
    public ExecutionContext() {
    	this(false);
    }
    
    public ExecutionContext(boolean cleanContext) {
        // Clearing empties the whole thread map, and every other instance on this thread sees the
        // change.
        if (cleanContext) {
            contextLocal.clear();
        }
    }
    
    /**
     * If the key is found the new value will be prepended to the current one
     * separated by a SEPARATOR, else it will be inserted:
     *    (new_value SEPARATOR curr_value)
     * 
     * @param key Key to add new value, it must be a not null value
     * @param value Value to insert or add, it must be a not null value
     * @return The previous value for the key, or null if not present
     */
    public String addValue(String key, String value) {
        Object currentValue = contextLocal.get(key);
        if (currentValue == null) {
            return (String)contextLocal.put(key, value);
        } else {
            // Newest value comes first. addValue("k","a") then addValue("k","b") stores "b|#|a"
            // and returns "a". A non-String stored through setObject fails the cast with
            // ClassCastException.
            return (String)contextLocal.put(key, value + SEPARATOR + currentValue);
        }
    }
    
    /**
     * Set new value for the key and return or an overridden value or null
     * is no previous value is present 
     * 
     * @param key Key to set new value, it must be a not null value
     * @param value Value to set, it must be a not null value
     * @return Previous value or null
     */
    public String setValue(String key, String value) {
        return (String)contextLocal.put(key, value);
    }
    
    /**
     * Return the element stored with the specified key.
     * 
     * @param key Key to search
     * @return Element to search
     */
    public String getValue(String key) {
        return (String)contextLocal.get(key);
    }
    
    public void setObject(String key, Object value) {
        contextLocal.put(key, value);
    }
    
    public <T> T getObject(String key) {
        // Unchecked cast. A type mismatch only surfaces as ClassCastException where the caller
        // assigns the result.
        return (T)contextLocal.get(key);
    }
    
    public boolean hasKey(String key) {
        return contextLocal.containsKey(key);
    }
    
    public String[] getKeys() {
        // Snapshot array; later changes to the map do not affect it.
        return contextLocal.keySet().toArray(new String[0]);
    }
    
    public void clear() {
    	contextLocal.clear();
    }
}
