/*
 * Holds the data of one downloadable solution book together with the list checkbox that shows
 * whether it is installed. Installer reads the URL and checkbox, and InstalledFinder reads the
 * identifier and the tetr flag to pick the folder to delete. checkBox and isTetr are transient, so
 * serializers that honour the modifier leave out this runtime state.
 */
package com.dralenor.resebniki3.downloads;

import android.widget.CheckBox;

/**
 * Класс резебника для загрузки. Содержит идентификатор резебника, название, класс,
 * версию, ссылку для скачивания и соответствующий ему CheckBox в списке.
 */
public class ZipResebnik {
    private String indificator;
    private String title;
    private int klass;
    private int version;
    private String url;
    private transient CheckBox checkBox;
    private transient boolean isTetr;

    public boolean isTetr() {
        return isTetr;
    }

    public void setTetr(boolean tetr) {
        isTetr = tetr;
    }

    /**
     * Leaves every field at its default: null strings and checkbox, zero numbers, and isTetr
     * false.
     */
    public ZipResebnik() {}

    public ZipResebnik(String indificator, String title, int klass, int version, String url,
                       CheckBox checkBox, Boolean isTetr) {
        this.indificator = indificator;
        this.title = title;
        this.klass = klass;
        this.version = version;
        this.url = url;
        this.checkBox = checkBox;
        // Unboxing the Boolean parameter throws NullPointerException when it is null.
        this.isTetr = isTetr;
    }

    public CheckBox getCheckBox() {
        return checkBox;
    }

    public void setCheckBox(CheckBox checkBox) {
        this.checkBox = checkBox;
    }

    public String getIndificator() {
        return indificator;
    }

    public void setIndificator(String indificator) {
        this.indificator = indificator;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getKlass() {
        return klass;
    }

    public void setKlass(int klass) {
        this.klass = klass;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
