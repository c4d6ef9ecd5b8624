package com.pelteno.insider;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Shows the text of a test in-app (the "inapp_test" extra set by StaticUtils.startInappActivity)
 * with a close button that finishes the screen.
 */
public class InsiderInappActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.ins_lay_inapp_test);
            ((TextView) findViewById(R.id.inappTestTv)).setText(getIntent().getStringExtra("inapp_test"));
            findViewById(R.id.inappCloseBt).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        } catch (Exception e) {
            Insider.Instance.putErrorLog(e);
        }
    }
}
