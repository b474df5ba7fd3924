/*
 * Shows a full-screen guide dialog whose four images and confirm button are sized from the
 * display's pixel metrics when the dialog is created. onCreate inflates the guide layout and
 * stretches the window to the screen size. It then replaces the layout params of each image and of
 * the button, so their sizes scale with the screen rather than following the XML. Tapping the
 * confirm button dismisses the dialog.
 */
package com.evdatec.screenrecoderlib.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.StyleRes;

import com.evdatec.screenrecoderlib.R;

public class GuidenceDialog extends Dialog {

    private Context context;
    private Button mbtn_confirm;
    private ImageView mIv_One,mIv_Two,mIv_Three,mIv_Four;

    /**
     * The context is kept because the layout is inflated later, in onCreate, not here.
     */
    public GuidenceDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
        this.context = context;

    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = View.inflate(context, R.layout.guidence,null);
        setContentView(view);

        // Window attributes are set after setContentView so that the dialog spans the full display
        // width and height in pixels, for example 1080 x 1920.
        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        layoutParams.width = metrics.widthPixels; // 设置对话框宽度为屏幕宽度
        layoutParams.height = metrics.heightPixels; // 设置对话框高度为屏幕高度
        window.setAttributes(layoutParams);

        mbtn_confirm = (Button)view.findViewById(R.id.btn_guidence_confirm);
        mIv_One = (ImageView)view.findViewById(R.id.iv_guidence_one);
        mIv_Two = (ImageView)view.findViewById(R.id.iv_guidence_two);
        mIv_Three = (ImageView)view.findViewById(R.id.iv_guidence_three);
        mIv_Four = (ImageView)view.findViewById(R.id.iv_guidence_four);

        // Each image gets 20% of the screen width by 20% of the screen height, for example 216 x
        // 384 px on a 1080 x 1920 display; the int casts drop any fraction.
        RelativeLayout.LayoutParams one_params = new RelativeLayout.LayoutParams((int)(metrics.widthPixels * 0.2),(int)(metrics.heightPixels * 0.2));
        // RelativeLayout.TRUE switches the verb rule on.
        one_params.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);
        // These params only take effect if the image's parent is a RelativeLayout that also holds
        // the caption view with this id, which serves as the anchor for ABOVE.
        one_params.addRule(RelativeLayout.ABOVE, R.id.txt_guidence_one);
        // Margins are raw pixels, so the 10 px gap under each image does not scale with screen
        // density.
        one_params.setMargins(0,0,0,10);
        RelativeLayout.LayoutParams two_params = new RelativeLayout.LayoutParams((int)(metrics.widthPixels * 0.2),(int)(metrics.heightPixels * 0.2));
        two_params.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);
        two_params.addRule(RelativeLayout.ABOVE, R.id.txt_guidence_two);
        two_params.setMargins(0,0,0,10);
        RelativeLayout.LayoutParams three_params = new RelativeLayout.LayoutParams((int)(metrics.widthPixels * 0.2),(int)(metrics.heightPixels * 0.2));
        three_params.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);
        three_params.addRule(RelativeLayout.ABOVE, R.id.txt_guidence_three);
        three_params.setMargins(0,0,0,10);
        RelativeLayout.LayoutParams four_params = new RelativeLayout.LayoutParams((int)(metrics.widthPixels * 0.2),(int)(metrics.heightPixels * 0.2));
        four_params.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);
        four_params.addRule(RelativeLayout.ABOVE, R.id.txt_guidence_four);
        four_params.setMargins(0,0,0,10);

        mIv_One.setLayoutParams(one_params);
        mIv_Two.setLayoutParams(two_params);
        mIv_Three.setLayoutParams(three_params);
        mIv_Four.setLayoutParams(four_params);

        // The button is 20% of the screen width and wraps its height, centred with a 30 px bottom
        // margin; these LinearLayout params assume its parent is a LinearLayout.
        LinearLayout.LayoutParams btn_params = new LinearLayout.LayoutParams((int)(metrics.widthPixels * 0.2), ViewGroup.LayoutParams.WRAP_CONTENT);
        btn_params.gravity = Gravity.CENTER;
        btn_params.setMargins(0,0,0,30);
        mbtn_confirm.setLayoutParams(btn_params);

        mbtn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing the dialog is the only thing the confirm button does; no choice or state
                // is recorded.
                GuidenceDialog.this.dismiss();
            }
        });
    }
}
