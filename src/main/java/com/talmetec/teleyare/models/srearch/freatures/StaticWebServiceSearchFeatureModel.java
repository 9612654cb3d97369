package com.talmetec.teleyare.models.srearch.freatures;

import java.io.Serializable;

/**
 * The "static" part of the expert-list request: the fixed filters every category has. Gson writes
 * the fields under these names, which the server reads.
 */
public class StaticWebServiceSearchFeatureModel implements Serializable {
    private String categoryIDs;
    private String name;
    /**
     * "min,max", e.g. "0,5000".
     */
    private String price;
    private String languages;
    private boolean inWork;

    public void setCategoryIDs(String categoryIDs) {
        this.categoryIDs = categoryIDs;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setLanguages(String languages) {
        this.languages = languages;
    }

    public void setInWork(boolean inWork) {
        this.inWork = inWork;
    }
}
