package com.talmetia.peacetv.model;

import com.talmetia.peacetv.utils.LocaleManager;

import org.skynetsoftware.jutils.StringUtils;

/**
 * A VOD genre from getGenre, titled in English and Arabic.
 */
public class Genre {

    private long id;
    private String titleEn, titleAr;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setTitleEn(String titleEn) {
        this.titleEn = titleEn;
    }

    public void setTitleAr(String titleAr) {
        this.titleAr = titleAr;
    }

    /**
     * As Item.getTitle: the current locale's title, else the other one.
     */
    public String getTitle() {
        // Language codes are compared. The fallback returns the other title even when it is empty
        // too, so the result can be empty or null.
        if (LocaleManager.getInstance().getCurrentLocale().getLanguage().equals(LocaleManager.getInstance().ARABIC.getLanguage())) {
            return StringUtils.isEmpty(titleAr) ? titleEn : titleAr;
        } else {
            return StringUtils.isEmpty(titleEn) ? titleAr : titleEn;
        }
    }
}
