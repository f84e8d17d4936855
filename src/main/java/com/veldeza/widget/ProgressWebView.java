/*
 * A WebView that adds a thin horizontal ProgressBar as a child and drives it from its own
 * WebChromeClient. The bar is hidden until loading starts, then tracks load progress and hides
 * again at 100. onScrollChanged moves the bar to the scroll offset so it stays at the top of the
 * visible area. Replacing the WebChromeClient would stop the bar updating. Replacing the
 * WebViewClient does not affect it.
 */
package com.veldeza.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.ProgressBar;

/**
 * 顶部带细进度条的 WebView。进度由自己的 WebChromeClient 驱动，调用方可以换掉 WebViewClient。
 */
@SuppressWarnings("deprecation")
public class ProgressWebView extends WebView {

    private ProgressBar progressBar;

    public ProgressWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        // This is 3 dp rounded to the nearest pixel; at density 2.75 it gives (int)(8.25 + 0.5) =
        // 8 px.
        int height = (int) (3 * context.getResources().getDisplayMetrics().density + 0.5f);
        // WebView is an AbsoluteLayout, so its children are placed by x and y in these params,
        // both starting at 0.
        progressBar.setLayoutParams(new AbsoluteLayout.LayoutParams(
                AbsoluteLayout.LayoutParams.MATCH_PARENT, height, 0, 0));
        progressBar.setMax(100);
        progressBar.setVisibility(GONE);
        addView(progressBar);
        // 链接在本控件里打开，不跳到浏览器
        setWebViewClient(new WebViewClient());
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The bar is shown for any value below 100 and hidden again once the load
                // finishes.
                if (newProgress == 100) {
                    progressBar.setVisibility(GONE);
                } else {
                    progressBar.setVisibility(VISIBLE);
                    progressBar.setProgress(newProgress);
                }
                super.onProgressChanged(view, newProgress);
            }
        });
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // 进度条跟着滚动，始终贴在可见区域顶部
        AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) progressBar.getLayoutParams();
        // l and t are the new scroll offsets. Using them as the bar's position keeps it over the
        // top-left of what is on screen.
        lp.x = l;
        lp.y = t;
        progressBar.setLayoutParams(lp);
        super.onScrollChanged(l, t, oldl, oldt);
    }
}
