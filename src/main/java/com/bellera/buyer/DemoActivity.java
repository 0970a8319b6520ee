package com.bellera.buyer;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bellera.client.Client;

/**
 * The intro pages shown on the first start, from Login's demo button and from the main menu's
 * FAQ. Leaves for Login without a stored uid, else for Main; the socket service keeps running.
 */
public class DemoActivity extends BaseActivity implements View.OnClickListener {

    private Client mClient;
    private String[] mPages;
    private int mPage;
    private TextView mPageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_demo);

        mClient = MyApp.getInstance().getClient();
        // The demo has been seen: later starts without a uid go to Login.
        mClient.setFirstEnter(false);

        mPages = getResources().getStringArray(R.array.demo_pages);
        mPageView = (TextView) findViewById(R.id.tvDemoPage);
        applyTypeface(getParentView(mPageView), getTypeface(this));
        mPageView.setText(mPages[mPage]);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnDemoNext:
                if (mPage < mPages.length - 1) {
                    mPageView.setText(mPages[++mPage]);
                } else {
                    goOn();
                }
                break;
            case R.id.btnDemoSkip:
                goOn();
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        goOn();
    }

    private void goOn() {
        startActivity(new Intent(this, mClient.isExistClientUid() ? MainActivity.class : LoginActivity.class));
        finish();
    }
}
