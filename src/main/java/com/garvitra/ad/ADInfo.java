/*
 * Plain data holder for one carousel ad, pairing an image address with an id; CycleViewPager
 * passes it to its click listener.
 */
package com.garvitra.ad;

/**
 * 轮播广告的一项：图片地址和广告 id（0 表示没有详情页）。
 */
public class ADInfo {

    private int id;
    private String url;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
