package de.renvino.webweaver;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;

import de.renvino.webweaver.adapter.MenuButtonContent;
import de.renvino.webweaver.adapter.MenuImageAdapter;

import java.util.List;

/**
 * A screen of menu buttons in a grid: subclasses fill buttonList in setButtons and updateTranslations
 * and get each button's click in onClick, with the button's tag.
 */
public abstract class FunctionOverviewActivity extends CourseletMasterActivity implements View.OnClickListener {

    protected List<MenuButtonContent> buttonList;
    protected MenuImageAdapter menuImageAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setButtons();
        setContentView(R.layout.activity_function_overview);
        menuImageAdapter = new MenuImageAdapter(this, this);
        menuImageAdapter.setButtonList(buttonList);
        ((GridView) findViewById(R.id.gridMenu)).setAdapter(menuImageAdapter);
    }

    public abstract void setButtons();

    /**
     * The home screen's action bar: the app's name and no back arrow.
     */
    public void updateAppCompat() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setTitle(R.string.app_name);
        }
    }

    public boolean checkWifiOnAndConnected() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * The unread mails and the synced courselet results change the badges.
     */
    @Override
    protected IntentFilter getApiIntentFilter() {
        IntentFilter filter = super.getApiIntentFilter();
        filter.addAction("ACTION_GET_EMAIL_STATE");
        filter.addAction("ACTION_SYNC_COURSELETS");
        return filter;
    }

    @Override
    public void onApiSuccess(Intent result) {
        super.onApiSuccess(result);
        if ("ACTION_GET_EMAIL_STATE".equals(result.getAction()) || "ACTION_SYNC_COURSELETS".equals(result.getAction())) {
            updateTranslations();
        }
    }
}
