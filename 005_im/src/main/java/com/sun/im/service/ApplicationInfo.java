package com.sun.im.service;

import java.util.ArrayList;
import java.util.List;

/**
 * How a session presents itself in service discovery: a name, an identity (category and type)
 * and the features it supports.
 */
public class ApplicationInfo {

    private String _name;
    private String _category;
    private String _type;
    private final List _features = new ArrayList();

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    public String getCategory() {
        return _category;
    }

    public void setCategory(String category) {
        _category = category;
    }

    public String getType() {
        return _type;
    }

    public void setType(String type) {
        _type = type;
    }

    public void addFeature(String feature) {
        _features.add(feature);
    }

    public List getFeatures() {
        return _features;
    }
}
