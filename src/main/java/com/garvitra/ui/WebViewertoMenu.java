package com.garvitra.ui;

/**
 * 餐单详情网页：DailyMenuAdapter 打开的页面，与 WebViewer 同一页面
 * (extras id, title, url "notice.aspx").
 */
public class WebViewertoMenu extends WebViewer {
}
