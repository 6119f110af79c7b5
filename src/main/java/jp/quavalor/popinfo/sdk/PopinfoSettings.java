/*
 * Settings screen built on PopinfoBaseSettings. It inflates the settings layout in onCreate and
 * wires its back button to return to the main activity. Preference changes are ignored, and the
 * remaining overrides only delegate to the base class.
 */
package jp.quavalor.popinfo.sdk;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import jp.quavalor.popinfo.sdk.baseui.PopinfoBaseSettings;

/**
 * PopinfoBaseSettingsの実装クラスです。
 */
public class PopinfoSettings extends PopinfoBaseSettings {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layoutの設定
        setContentView(R.layout.popinfo_settings);
        // デフォルトのウィジェットのセットアップ
        setupDefaultWidgets();
    }

    @Override
    protected void onInputErrorMethod() {
        super.onInputErrorMethod();
    }

    /**
     * The body is empty, so changed preferences cause no visible update on this screen.
     */
    @Override
    protected void onPreferenceChanged(String key, boolean value) {
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * デフォルトのウィジェットのセットアップ
     */
    private void setupDefaultWidgets() {
        // 戻るボタン
        Button imgBtnBack = (Button) findViewById(R.id.popinfo_imgbtn_back);
        // goToMainActivity also finishes this screen, in auto mode or when the configured class
        // resolves; otherwise the screen stays open.
        imgBtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // メイン画面に戻る
                PopinfoUiUtils.goToMainActivity(PopinfoSettings.this);
            }
        });
    }
}
