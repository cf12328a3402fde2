package com.belviza.spider;

public class Plugin extends LibraryInfo {
    private String label;

    public String getLabel() {
        return label;
    }

    public void setLabel(String className) {
        this.label = className;
    }
}
