/*
 * Shows the activity_finish layout with one OK button; pressing it closes this screen.
 */
package com.quatatec.pcontrollerClient;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * 完成界面
 *
 */
public class FinishActivity extends Activity {
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_finish);
        Button button_ok = (Button)findViewById(R.id.button_ok);
        button_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish() removes this activity, so the user returns to the screen below it on
                // the back stack.
                finish();
            }
        });
    }
}
