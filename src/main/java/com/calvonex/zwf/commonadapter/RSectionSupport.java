package com.calvonex.zwf.commonadapter;

/** Tells RSectionAdapter the header layout, its title view and each item's section title. */
public interface RSectionSupport<T> {
    int sectionHeaderLayoutId();

    int sectionTitleTextViewId();

    String getTitle(T t);
}
