/*
 * Decides at start-up whether to show a consent screen or go straight to MainActivity. onCreate
 * reads a saved boolean from shared preferences: when it is true, MainActivity is started at once;
 * otherwise the whole screen is built in code inside the contentContainer view of the privacy
 * layout. The screen is a scrolling column of text and two links above a fixed bar with agree and
 * disagree buttons. Agreeing stores the flag and starts MainActivity, and disagreeing finishes the
 * activity. Each link opens a full-screen overlay holding a WebView, tracked in webOverlay so that
 * the next overlay or its own button removes and destroys it first. Most sizes come from screen
 * metrics read in onCreate, so those must be set before any builder runs.
 */
package com.taltavia.box;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;

import java.util.Objects;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public final class PrivacyActivity extends AppCompatActivity {
    private final String logTag = "【PrivacyActivity】";
    /**
     * Divisor in dpToPx, and also the starting value of xdpi, so dpToPx returns its argument
     * unchanged until onCreate replaces xdpi.
     */
    private final double designWidth = 375.0;
    private double xdpi = designWidth;
    /**
     * Set in onCreate to widthPixels divided by xdpi (for example 1080 / 400 = 2.7), and
     * multiplied into most scaled lengths below.
     */
    private double density = 1.0;
    /**
     * Raw pixel sizes of the display, zero until onCreate fills them.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * Key and preferences file name shared by the read in onCreate and the write in
     * recordAgreement.
     */
    private final String agreedKey = "agreed_privacy";
    private final String prefsName = "cook_app";
    private final int launchFlags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
    /**
     * The overlay currently attached to contentContainer, or null when none is showing.
     */
    private FrameLayout webOverlay;
    /**
     * Computed at construction, while density is still 1.0 and xdpi still equals designWidth, so
     * this is (int)(1.0 * 15.0) = 15 px on every screen.
     */
    private final int baseMargin = (int) (density * dpToPx(15.0));
    private final int smallMargin = (int) (density * dpToPx(10.0));

    /**
     * Zero-width view whose height is taken in raw pixels, unscaled.
     */
    private final View createSpacer(int height) {
        View view = new View(this);
        view.setLayoutParams(new ViewGroup.LayoutParams(0, height));
        return view;
    }

    private final View createChoiceButton(int style, double widthDp, String text) {
        // The backdrop is 4 units wider and 4 taller (40 against 36) than the accent, and the
        // accent is shifted 2 units right and down, so it sits inside the backdrop with about a
        // 2-unit rim on every side, apart from integer truncation.
        double backdropWidthDp = widthDp + 4.0;

        View accent = new View(this);
        String colorHex = style == 1 ? "#F71E42" : "#222222";
        String defaultText = style == 1 ? "同意" : "不同意";
        // An empty text falls back to a default chosen by style: style 1 gives a red "agree"
        // button, and any other style gives a dark "disagree" one.
        String label = text.length() > 0 ? text : defaultText;
        int w = (int)(density * dpToPx(widthDp));
        int h = (int)(density * dpToPx(36.0));
        accent.setLayoutParams(new ViewGroup.LayoutParams(w, h));
        accent.setBackgroundColor(Color.parseColor(colorHex));
        accent.setTranslationX((float)(density * dpToPx(2.0)));
        accent.setTranslationY((float)(density * dpToPx(2.0)));

        View backdrop = new View(this);
        int backW = (int)(density * dpToPx(backdropWidthDp));
        int backH = (int)(density * dpToPx(40.0));
        backdrop.setLayoutParams(new ViewGroup.LayoutParams(backW, backH));
        backdrop.setBackgroundColor(Color.parseColor("#EEEEEE"));

        AppCompatTextView labelView = new AppCompatTextView(this);
        labelView.setTextColor(Color.parseColor("#CCCCCC"));
        // setTextSize(float) treats the value as sp, so dpToPx(14) is used as a scaled-pixel size
        // and density is not applied here.
        labelView.setTextSize((float)dpToPx(14.0));
        labelView.setTypeface(null, Typeface.BOLD);
        labelView.setText(label);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        // Centres the label inside the backdrop-sized box.
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        labelView.setLayoutParams(params);

        RelativeLayout layout = new RelativeLayout(this);
        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        params1.width = backW;
        params1.height = backH;
        layout.setLayoutParams(params1);
        layout.addView(labelView);

        FrameLayout root = new FrameLayout(this);
        ViewGroup.MarginLayoutParams params2 = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        // Equal side margins of 5% of screen width (54 px on a 1080 px screen) separate buttons
        // placed side by side in a row.
        params2.setMargins((int)(screenWidth * 0.05), 0, (int)(screenWidth * 0.05), 0);
        root.setLayoutParams(params2);
        // Children are added in stacking order: backdrop at the bottom, then the accent, then the
        // label box on top.
        root.addView(backdrop);
        root.addView(accent);
        root.addView(layout);
        return root;
    }

    /**
     * Red link-style text with a generated id, indented by baseMargin (15 px).
     */
    private final AppCompatTextView createLinkText(String text) {
        AppCompatTextView view = new AppCompatTextView(this);
        view.setId(View.generateViewId());
        view.setTextColor(Color.parseColor("#F71E42"));
        view.setTextSize((float)dpToPx(13.0));
        view.setText(text);
        ViewGroup.MarginLayoutParams params = new RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        params.setMargins(baseMargin, 0, 0, 0);
        view.setLayoutParams(params);
        return view;
    }

    private final AppCompatTextView createBodyText(String text) {
        AppCompatTextView view = new AppCompatTextView(this);
        view.setTextColor(Color.parseColor("#CCCCCC"));
        view.setTextSize((float)dpToPx(13.0));
        view.setText(text);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        params.width = (int)(screenWidth * 0.92);
        // Width is 92% of the screen and the translation moves it 4% right, which leaves a 4% gap
        // on each side; translation does not change the measured layout.
        view.setTranslationX((float)(screenWidth * 0.04));
        view.setLayoutParams(params);
        return view;
    }

    /**
     * Builds the consent screen: a button bar pinned to the bottom, and a scroll view filling the
     * space above it with the title, text and links. The links open overlays, agree stores consent
     * and disagree finishes the activity.
     */
    private final RelativeLayout createPrivacyLayout() {
        RelativeLayout root = new RelativeLayout(this);
        root.setLayoutParams(new RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        AppCompatTextView titleView = new AppCompatTextView(this);
        titleView.setId(View.generateViewId());
        titleView.setTypeface(null, Typeface.BOLD);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize((float)dpToPx(19.0));
        titleView.setText("个人信息保护指引");
        titleView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.leftMargin = (int)(density * dpToPx(15.0));
        params.topMargin = (int)(density * dpToPx(25.0));
        titleView.setLayoutParams(params);

        AppCompatTextView introText = createBodyText(
                "感谢您信任并使用自选魔盒！\n我们十分重视您的个人信息和隐私保护。\n为了更好的保障您的个人权益，请您仔细阅读");
        AppCompatTextView userAgreementLink = createLinkText("《用户服务协议》");
        AppCompatTextView andText = createBodyText("以及");
        AppCompatTextView privacyLink = createLinkText("《隐私政策》");
        userAgreementLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
            PrivacyActivity.this.showUserAgreement();
            }
        });

        privacyLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
            PrivacyActivity.this.showPrivacyPolicy();
            }
        });

        AppCompatTextView detailText = createBodyText(
                "我们将在上述协议中向您重点说明下述内容：\n" +
                "1.本产品收集使用您个人信总的基本情况；\n" +
                "2.本产品调用您设备权限的情况；\n" +
                "3.您使用本产品时享有的权利及应当遵守的义务；\n" +
                "4.我们将采用哪些技术保护您的个人信息；\n" +
                "5.您如何行使您的合法权益等内容。\n在您同意App隐私政策后，我们将进行集成SDK的初始化工作，会收集您的android id Mac地址、 WiFi-SSID、Ip地址、运营商信息和进程列表，以保障App正常数据统计和安全风控。"
        );

        RelativeLayout bottomBar = new RelativeLayout(this);
        int bottomId = View.generateViewId();
        bottomBar.setId(bottomId);
        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        params1.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // Pins the button bar to the bottom of the screen.
        params1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bottomBar.setLayoutParams(params1);

        LinearLayout buttonRow = new LinearLayout(this);
        ViewGroup.MarginLayoutParams params2 = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        params2.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        // Lifts the buttons by 6% of screen height above the bottom edge, for example 140 px on a
        // 2340 px tall screen.
        params2.setMargins(0, 0, 0, (int)(screenHeight * 0.06));
        buttonRow.setLayoutParams(params2);
        // Both buttons are 88 units wide and pass empty text, so they take the style defaults.
        View agreeButton = createChoiceButton(1, 88.0, "");
        View disagreeButton = createChoiceButton(0, 88.0, "");
        buttonRow.addView(agreeButton);
        buttonRow.addView(disagreeButton);
        bottomBar.addView(buttonRow);

        agreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
            PrivacyActivity.this.recordAgreement();
            }
        });

        disagreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
            PrivacyActivity.this.closeActivity();
            }
        });

        root.addView(bottomBar);

        // 30 raw pixels between the title and the intro text, not scaled to the screen.
        View spacer = createSpacer(30);
        ScrollView scrollView = new ScrollView(this);
        RelativeLayout.LayoutParams scrollParams = new RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
        // The ABOVE rule relies on the id set on bottomBar, and it keeps the scroll view from
        // extending under the buttons.
        scrollParams.addRule(RelativeLayout.ABOVE, bottomId);
        scrollView.setLayoutParams(scrollParams);
        root.addView(scrollView);

        LinearLayout contentColumn = new LinearLayout(this);
        contentColumn.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(contentColumn);
        contentColumn.addView(titleView);
        contentColumn.addView(spacer);
        contentColumn.addView(introText);
        // The privacy link is placed before the user-agreement link in the column, whatever order
        // the listeners above were set in.
        contentColumn.addView(privacyLink);
        contentColumn.addView(andText);
        contentColumn.addView(userAgreementLink);
        contentColumn.addView(detailText);

        return root;
    }

    /**
     * Builds a full-screen overlay: a dimmed backdrop, a red-and-white framed panel, a dark
     * content area with a WebView loading url, and an OK button that removes the overlay. Views
     * are added bottom to top, so later ones draw over earlier ones.
     */
    private final FrameLayout createWebOverlay(String url) {
        FrameLayout overlay = new FrameLayout(this);
        overlay.setLayoutParams(new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        View dimBackground = new View(this);
        dimBackground.setLayoutParams(new ViewGroup.LayoutParams(screenWidth, screenHeight));
        dimBackground.setBackgroundColor(Color.parseColor("#CC000000"));
        overlay.addView(dimBackground);

        // The panel covers 86% by 80% of the screen, for example 928 by 1872 px on a 1080 by 2340
        // screen.
        int panelWidth = (int)(screenWidth * 0.86);
        int panelHeight = (int)(screenHeight * 0.8);

        View panel = new View(this);
        ViewGroup.LayoutParams panelParams = new ViewGroup.LayoutParams(panelWidth, panelHeight);
        panel.setBackgroundColor(Color.parseColor("#F71E42"));
        panel.setLayoutParams(panelParams);
        panel.setTranslationX((float)(screenWidth * 0.07));
        // The vertical offset is 10% of the screen width, not the height: 108 px on a 1080 px wide
        // screen.
        panel.setTranslationY((float)(screenWidth * 0.1));
        overlay.addView(panel);

        // Same size as the red panel but shifted 2 units up and left, so red shows only along the
        // right and bottom edges.
        View panelInner = new View(this);
        ViewGroup.LayoutParams panelInnerParams = new ViewGroup.LayoutParams(panelWidth, panelHeight);
        panelInner.setBackgroundColor(Color.parseColor("#FFFFFF"));
        panelInner.setLayoutParams(panelInnerParams);
        panelInner.setTranslationX((float)(screenWidth * 0.07 - (int)(density * dpToPx(2.0))));
        panelInner.setTranslationY((float)(screenWidth * 0.1 - (int)(density * dpToPx(2.0))));
        overlay.addView(panelInner);

        View closeButton = createChoiceButton(1, 160.0, "确定");
        int buttonHeight = (int)(density * dpToPx(40.0));
        int buttonMargin = (int)(density * dpToPx(10.0));
        int inset = (int)(density * dpToPx(5.0));

        WebView webView = new WebView(this);
        View webBackground = new View(this);
        // The content area is smaller than the panel by the inset, for example 928 - 14 = 914 px
        // wide when density is 2.7 and xdpi is 400.
        int contentWidth = panelWidth - inset;
        int contentHeight = panelHeight - inset;
        ViewGroup.LayoutParams contentParams = new ViewGroup.LayoutParams(contentWidth, contentHeight);
        webBackground.setBackgroundColor(Color.parseColor("#121617"));
        webBackground.setLayoutParams(contentParams);
        // dpToPx(0.0) is zero, so these offsets equal the panel's own (7% and 10% of screen
        // width).
        double leftOffset = screenWidth * 0.07 - (int)(density * dpToPx(0.0));
        double topOffset = screenWidth * 0.1 - (int)(density * dpToPx(0.0));
        webBackground.setTranslationX((float)leftOffset);
        webBackground.setTranslationY((float)topOffset);
        overlay.addView(webBackground);

        webView.loadUrl(url);
        webView.setBackgroundColor(Color.parseColor("#121617"));
        // With the numbers above (content height 1858, button 115, margin 28), the WebView gets
        // 1858 - 115 - 28 - 20 = 1695 px.
        int webHeight = contentHeight - buttonHeight - buttonMargin - 20;
        webView.setLayoutParams(new ViewGroup.LayoutParams(contentWidth, webHeight));
        webView.setTranslationX((float)(screenWidth * 0.07 - (int)(density * dpToPx(0.0))));
        webView.setTranslationY((float)(screenWidth * 0.1 - (int)(density * dpToPx(0.0))));

        // Horizontal position depends only on density: 2.7 * 107 - 20 = 268.9 px.
        double buttonX = density * 107.0 - 20.0;
        // Places the button near the panel's bottom edge: 1872 + 108 - 115 - 14 - 28 = 1823 px
        // with the sample numbers.
        double buttonY = (panelHeight + screenWidth * 0.1) - buttonHeight - inset - buttonMargin;
        closeButton.setTranslationX((float)buttonX);
        closeButton.setTranslationY((float)buttonY);

        overlay.addView(webView);
        overlay.addView(closeButton);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
            PrivacyActivity.this.removeWebOverlay();
            }
        });

        return overlay;
    }

    /**
     * A missing preferences object leaves editor null, so nothing is stored, but MainActivity is
     * still started.
     */
    private final void recordAgreement() {
        SharedPreferences preferences = getPreferences();
        SharedPreferences.Editor editor;
        if (preferences != null) {
            editor = preferences.edit();
        } else {
            editor = null;
        }
        // Calls getPreferences a second time only to log whether it returned null.
        Log.i(logTag, "handleClickAgree: sp是Null ? " + (getPreferences() == null));
        if (editor != null) {
            editor.putBoolean(agreedKey, true);
        }
        if (editor != null) {
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so a later read in this process sees true.
            editor.apply();
        }
        Intent intent = new Intent(this, MainActivity.class);
        // NEW_TASK with CLEAR_TASK starts MainActivity at the root of a cleared task instead of on
        // top of this screen.
        intent.setFlags(launchFlags);
        startActivity(intent);
    }

    /**
     * Removes the overlay that shows and destroys its WebView.
     */
    private final void removeWebOverlay() {
        // The null check makes repeated calls harmless once the overlay is gone.
        if (webOverlay != null) {
            ((FrameLayout)findViewById(R.id.contentContainer)).removeView(webOverlay);
            for (int i = 0; i < webOverlay.getChildCount(); i++) {
                if (webOverlay.getChildAt(i) instanceof WebView) {
                    ((WebView)webOverlay.getChildAt(i)).destroy();
                }
            }
            // Clearing the field stops a later call from removing or destroying the same views
            // again.
            webOverlay = null;
        }
    }

    /**
     * Finishes without storing anything, so the consent screen appears again on the next launch.
     */
    private final void closeActivity() {
        finish();
    }

    /**
     * Each tap replaces any overlay already showing with a new one.
     */
    private final void showUserAgreement() {
        removeWebOverlay();
        ViewGroup container = findViewById(R.id.contentContainer);
        webOverlay = createWebOverlay("https://legal.demo-vendor.example/user_protocol");
        container.addView(webOverlay);
    }

    /**
     * Same steps as showUserAgreement with the privacy-policy address. contentContainer exists
     * only after setContentView in onCreate's else branch, which is also where the links calling
     * these methods are built.
     */
    private final void showPrivacyPolicy() {
        removeWebOverlay();
        ViewGroup container = findViewById(R.id.contentContainer);
        webOverlay = createWebOverlay("https://legal.demo-vendor.example/privacy_protocol");
        container.addView(webOverlay);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Metrics are stored before the branch below, because every builder reached through
        // createPrivacyLayout reads them.
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        float dpi = displayMetrics.xdpi;
        xdpi = dpi;
        int widthPixels = displayMetrics.widthPixels;
        // int divided by float, for example 1080 / 400f = 2.7.
        density = widthPixels / dpi;
        screenHeight = displayMetrics.heightPixels;
        screenWidth = widthPixels;

        SharedPreferences preferences = getPreferences();
        // MainActivity is launched only when the saved flag is true, and the activity stays up
        // without a content view. Otherwise the layout is built.
        if (Objects.equals(preferences != null ? preferences.getBoolean(agreedKey, false) : null, Boolean.TRUE)) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(launchFlags);
            startActivity(intent);
        } else {
            setContentView(R.layout.privacy);
            ((FrameLayout)findViewById(R.id.contentContainer)).addView(createPrivacyLayout());
        }
    }

    /**
     * Both the read in onCreate and the write in recordAgreement use this same file and key.
     */
    public final SharedPreferences getPreferences() {
        return getSharedPreferences(prefsName, MODE_PRIVATE);
    }

    // Scales a length given for a 375-unit-wide design by the screen's horizontal dpi.
    public final double dpToPx(double dp) {
        // Before onCreate xdpi is 375 and this returns dp unchanged; with an xdpi of 400,
        // dpToPx(15) = 15 * 400 / 375 = 16.
        return dp * xdpi / designWidth;
    }
}
