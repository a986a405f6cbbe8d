package com.mivelio.qianmi.view.base;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.mivelio.qianmi.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen template. onCreate runs setLayoutID, setViews, setListens, initData, then onIntentData
 * with the intent's JSON "data" extra (null when absent). Intent data travels as that extra. A new
 * intent to a running screen runs initData and onIntentData again.
 */
public abstract class BaseActivity extends FragmentActivity {

    public abstract void setLayoutID();

    public abstract void setViews();

    public abstract void setListens();

    public abstract void initData();

    public abstract void onIntentData(JSONObject data);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLayoutID();
        // The header's back button closes the screen unless setViews sets another listener.
        setBack(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setViews();
        setListens();
        initData();
        onIntentData(getIntentData());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        initData();
        onIntentData(getIntentData());
    }

    private JSONObject getIntentData() {
        String sData = getIntent().getStringExtra("data");
        if (sData == null) {
            return null;
        }
        try {
            return new JSONObject(sData);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Header text (text_title); null hides the header (header_title_layout).
     */
    public void setTitle(String sTitle) {
        View header = findViewById(R.id.header_title_layout);
        if (header != null) {
            header.setVisibility(sTitle == null ? View.GONE : View.VISIBLE);
        }
        TextView text_title = (TextView) findViewById(R.id.text_title);
        if (text_title != null && sTitle != null) {
            text_title.setText(sTitle);
        }
    }

    /**
     * Listener of the header's back button (but_back).
     */
    public void setBack(View.OnClickListener listener) {
        View but_back = findViewById(R.id.but_back);
        if (but_back != null) {
            but_back.setOnClickListener(listener);
        }
    }

    /**
     * Status bar colour (a colour resource).
     */
    public void setSystemBar(int colorRes) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, colorRes));
        }
    }

    public void setText(int id, String sText) {
        ((TextView) findViewById(id)).setText(sText);
    }

    public void setFocus(int id) {
        findViewById(id).requestFocus();
    }

    public void IntentActivity(Class<?> cls) {
        IntentActivity(cls, null);
    }

    /**
     * Opens cls with data as the "data" extra.
     */
    public void IntentActivity(Class<?> cls, JSONObject data) {
        Intent intent = new Intent(this, cls);
        if (data != null) {
            intent.putExtra("data", data.toString());
        }
        startActivity(intent);
    }

    /**
     * Opens cls with data {"item": item} (MainActivity's tab).
     */
    public void IntentActivity(Class<?> cls, int item) {
        JSONObject data = new JSONObject();
        try {
            data.put("item", item);
        } catch (JSONException e) {
        }
        IntentActivity(cls, data);
    }
}
