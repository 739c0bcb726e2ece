/*
 * Holds one image class as a key-value property map plus a list of attribute maps, with lookups
 * that report a miss as an empty string or null instead of throwing.
 */
package cn.net.dorrifen.init;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ImgClsBean {

    private Map<String, String> property = new HashMap<String, String>();

    private List<Map<String, String>> attributeList = new ArrayList<Map<String, String>>();

    public Map<String, String> getProperty() {
        return property;
    }

    /**
     * An absent key gives an empty string, not null, while a key explicitly mapped to null still
     * gives null.
     */
    public String getPropertyByKey(String key) {
        if (this.property.containsKey(key)) {
            return this.property.get(key);
        }
        return "";
    }

    public void setProperty(Map<String, String> property) {
        this.property = property;
    }

    /**
     * Recreates the map if setProperty left it null, so adding always succeeds and replaces any
     * earlier value for the same key.
     */
    public void addProperty(String key, String value) {
        if (this.property == null) {
            this.property = new HashMap<String, String>();
        }
        this.property.put(key, value);
    }

    public List<Map<String, String>> getattributeList() {
        return attributeList;
    }

    /**
     * Linear scan in insertion order; the first attribute map whose entry for key equals value is
     * returned, and null means no map matched.
     */
    public Map<String, String> getAttrByKey(String key, String value) {
        Map<String, String> map;
        Iterator<Map<String, String>> it = this.attributeList.iterator();
        while (it.hasNext()) {
            map = it.next();
            if (map.containsKey(key)) {
                if (map.get(key).equals(value)) {
                    return map;
                }
            }
        }
        return null;
    }

    /**
     * Appends one map to the list rather than replacing the list, so repeated calls accumulate
     * entries and duplicates are kept.
     */
    public void setattributeList(Map<String, String> attributeMap) {
        this.attributeList.add(attributeMap);
    }

    /**
     * Reads ICLSID straight from the map, so an absent id gives null, unlike getPropertyByKey.
     */
    public String getIclsId() {
        return property.get("ICLSID");
    }
}
