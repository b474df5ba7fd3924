/*
 * Shows an on/off switch for the boolean "voice" in the private "tpsetting" preferences, which
 * defaults to false. Each tap flips the stored value, then setSwitchState redraws the switch image
 * and passes the value to ScreenRecorderCtrl's SocketService through audio_boxchecked_set; this
 * also runs once in onCreate so the service matches the saved setting.
 */
package com.evdatec.screenrecoderlib.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.evdatec.screenrecoderlib.R;
import com.evdatec.screenrecoderlib.ScreenRecorderCtrl;

public class TPSettingActivity extends AppCompatActivity {

    private ImageView img_switch;
    private TextView tv_exit;
    SharedPreferences sp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tpsetting);
        img_switch = (ImageView) this.findViewById(R.id.img_switch);
        tv_exit = (TextView) this.findViewById(R.id.tv_exit);
        sp = getSharedPreferences("tpsetting", MODE_PRIVATE);

        tv_exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        img_switch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                boolean checked = sp.getBoolean("voice", false);
                // commit writes to disk before returning, and the in-memory value read by
                // setSwitchState on the next line is already flipped.
                sp.edit().putBoolean("voice", !checked).commit();
                setSwitchState();
            }
        });
        setSwitchState();
    }
    private void setSwitchState()
    {
        boolean checked = sp.getBoolean("voice", false);
        if (checked) {
            img_switch.setBackgroundDrawable(getResources().getDrawable(R.mipmap.switchon));
        } else {
            img_switch.setBackgroundDrawable(getResources().getDrawable(R.mipmap.switchoff));
        }
        // Needs ScreenRecorderCtrl to already hold a SocketService; runs on every redraw,
        // including the first one in onCreate.
        ScreenRecorderCtrl.getInstance().getSocketService().audio_boxchecked_set(checked);

    }

}
