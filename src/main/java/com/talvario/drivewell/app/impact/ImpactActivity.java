package com.talvario.drivewell.app.impact;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.talvario.drivewell.R;
import com.talvario.drivewell.api.impact.ImpactManager;

/**
 * "Impact detected" screen: the user confirms being fine or calls for help. Either answer settles
 * the impact and stops the retry notifications.
 */
public class ImpactActivity extends AppCompatActivity {
    public static final String TAG = "ImpactActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_impact);
        findViewById(R.id.impact_ok_button).setOnClickListener(v -> settle());
        findViewById(R.id.impact_call_button).setOnClickListener(v -> {
            settle();
            startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + getString(R.string.impact_emergency_number))));
        });
    }

    private void settle() {
        ImpactManager.getInstance(getApplicationContext()).clearImpact();
        ImpactReceiver.cancelRetryNotification(this);
        finish();
    }
}
