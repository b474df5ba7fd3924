/*
 * Provides a floating menu that the user drags around the screen and that expands from a plus
 * button into exit, keyboard and right buttons. dispatchTouchEvent moves the whole view and stores
 * the last raw touch position in cur_X and cur_Y. The plus click handler then reads cur_X to
 * decide whether the three buttons spread out toward their layout positions or to the mirrored
 * side. A posted runnable captures each button's layout X and stacks the three buttons on the plus
 * button; it must run before the first plus click, or the offsets are still zero. The other
 * buttons stop the session, toggle the soft keyboard, or send a long-press command.
 */
package com.evdatec.screenrecoderlib.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.evdatec.screenrecoderlib.R;
import com.evdatec.screenrecoderlib.ScreenRecorderCtrl;
import com.evdatec.screenrecoderlib.util.Client;
import com.evdatec.screenrecoderlib.util.LibConstant;

public class LiveBottomMenu extends RelativeLayout {

    private View mView;
    private ImageView mIv_exit,mIv_plus,mIv_right,mIv_keyboard;
    /**
     * Raw screen coordinates of the last DOWN or MOVE event. The plus click handler also reads
     * cur_X to choose the expand direction.
     */
    private int cur_X,cur_Y;
    /**
     * Display size in pixels, read once in init and used to clamp dragging and to split the screen
     * into halves.
     */
    private int ScreenWidth,ScreenHeight;
    /**
     * True while the side buttons are expanded; every plus click flips it.
     */
    boolean isOpen = false;
    /**
     * Distance from the exit button's layout X to the plus button's X, truncated to int; it is the
     * base step for expanding to the left-half layout.
     */
    private int tranX;
    /**
     * Layout X positions captured in the posted runnable; collapsing animates each button back by
     * plusX minus its own value.
     */
    private float plusX,exitX,rightX,keyboardX;

    public LiveBottomMenu(Context context) {
        this(context,null);
    }

    public LiveBottomMenu(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public LiveBottomMenu(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * The event is still passed to super, so child buttons keep getting clicks while the whole
     * menu follows the finger.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch(ev.getAction()){
            case MotionEvent.ACTION_DOWN:
                cur_X = (int)ev.getRawX();
                cur_Y =(int)ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Offsets are taken from the previous event, not from DOWN, because cur_X and
                // cur_Y are updated on every move.
                int offsetX = (int)ev.getRawX() - cur_X;
                int offsetY = (int)ev.getRawY() - cur_Y;
                int left = getLeft()+offsetX;
                int right = getRight()+offsetX;
                int top = getTop()+offsetY;
                int bottom = getBottom()+offsetY;
                // Only the vertical position is clamped. For example, with a height of 150 and
                // ScreenHeight 1920, a bottom of 1950 becomes bottom 1920 and top 1770. Left and
                // right follow the finger without limit.
                if(top < 0 ){
                    top = 0;
                    bottom = getHeight();
                }
                if(bottom > ScreenHeight){
                    bottom = ScreenHeight;
                    top = ScreenHeight -getHeight();
                }
                layout(left,top,right,bottom);
                cur_X =(int)ev.getRawX();
                cur_Y = (int)ev.getRawY();
                break;
            case MotionEvent.ACTION_UP:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    /**
     * Inflates the menu layout with this view as root, so the buttons become its children.
     */
    private void init() {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        ScreenWidth = displayMetrics.widthPixels;
        ScreenHeight = displayMetrics.heightPixels;
        mView = LayoutInflater.from(getContext()).inflate(R.layout.live_play_bottom_menu,this);
        mIv_exit = (ImageView) mView.findViewById(R.id.iv_exit);
        mIv_plus = (ImageView) mView.findViewById(R.id.iv_plus);
        mIv_right = (ImageView)mView.findViewById(R.id.iv_right);
        mIv_keyboard = (ImageView)mView.findViewById(R.id.iv_keyboard);

//延时加载，防止拿不到组件离原始位置的偏移量
        // Posted, so it runs on the UI thread once the menu is attached and laid out.
        post(new Runnable(){
            @Override
            public void run() {
                plusX = mIv_plus.getX();
                exitX = mIv_exit.getX();
                rightX = mIv_right.getX();
                keyboardX = mIv_keyboard.getX();
                // setX shifts each button by translation only, so all three sit on the plus button
                // until the first expand; their layout positions stay unchanged.
                mIv_exit.setX(plusX);
                mIv_keyboard.setX(plusX);
                mIv_right.setX(plusX);

                // For example, plusX 300 and exitX 0 give tranX 300.
                tranX = (int)(plusX - exitX);
            }
        });

        mIv_plus.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!isOpen){
                    // Right half: animating translationX to 0 returns each button to its position
                    // in the XML layout.
                    if(cur_X>=ScreenWidth/2 && cur_X<ScreenWidth) {
                        mIv_exit.setVisibility(VISIBLE);
                        mIv_keyboard.setVisibility(VISIBLE);
                        mIv_right.setVisibility(VISIBLE);
                        mIv_plus.animate().rotation(45).setDuration(200).start();
                        ObjectAnimator animator_exit = ObjectAnimator.ofFloat(mIv_exit,"translationX",0);
                        ObjectAnimator animator_keyboard = ObjectAnimator.ofFloat(mIv_keyboard,"translationX",0);
                        ObjectAnimator animator_right = ObjectAnimator.ofFloat(mIv_right,"translationX",0);
                        AnimatorSet animatorSet =new AnimatorSet();
                        animatorSet.setDuration(200);
                        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
                        animatorSet.playTogether(animator_exit,animator_keyboard,animator_right);
                        animatorSet.start();
                    }else if(cur_X>0 && cur_X<ScreenWidth/2){
                        mIv_exit.setVisibility(VISIBLE);
                        mIv_keyboard.setVisibility(VISIBLE);
                        mIv_right.setVisibility(VISIBLE);
                        mIv_plus.animate().rotation(45).setDuration(200).start();
                        ObjectAnimator animator_exit = ObjectAnimator.ofFloat(mIv_exit,"translationX",tranX+(tranX/3)*3);
                        ObjectAnimator animator_keyboard = ObjectAnimator.ofFloat(mIv_keyboard,"translationX",tranX+tranX/3);
                        ObjectAnimator animator_right = ObjectAnimator.ofFloat(mIv_right,"translationX",(tranX/3)*2);
                        AnimatorSet animatorSet =new AnimatorSet();
                        animatorSet.setDuration(200);
                        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
                        animatorSet.playTogether(animator_exit,animator_keyboard,animator_right);
                        animatorSet.start();
                    }
                    // isOpen flips even when cur_X is 0 or outside both ranges and no branch
                    // animated.
                    isOpen = true;
                }else{
                    if(cur_X>=ScreenWidth/2 && cur_X<ScreenWidth) {
                        mIv_plus.animate().rotation(0).setDuration(100).start();
                        // Both halves collapse the same way: each button's translationX goes back
                        // to plusX minus its layout X, stacking it on the plus button again.
                        ObjectAnimator animator_exit = ObjectAnimator.ofFloat(mIv_exit, "translationX", plusX - exitX);
                        ObjectAnimator animator_keyboard = ObjectAnimator.ofFloat(mIv_keyboard, "translationX", plusX - keyboardX);
                        ObjectAnimator animator_right = ObjectAnimator.ofFloat(mIv_right, "translationX", plusX - rightX);
                        AnimatorSet animatorSet = new AnimatorSet();
                        animatorSet.setDuration(200);
                        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
                        animatorSet.playTogether(animator_exit, animator_keyboard, animator_right);
                        animatorSet.start();
                        // The buttons are hidden only after the slide-back ends, so they stay
                        // visible while moving.
                        animatorSet.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                mIv_exit.setVisibility(INVISIBLE);
                                mIv_keyboard.setVisibility(INVISIBLE);
                                mIv_right.setVisibility(INVISIBLE);
                            }
                        });

                    }else if(cur_X>0 && cur_X<ScreenWidth/2){
                        mIv_plus.animate().rotation(0).setDuration(100).start();
                        ObjectAnimator animator_exit = ObjectAnimator.ofFloat(mIv_exit, "translationX", plusX - exitX);
                        ObjectAnimator animator_keyboard = ObjectAnimator.ofFloat(mIv_keyboard, "translationX", plusX - keyboardX);
                        ObjectAnimator animator_right = ObjectAnimator.ofFloat(mIv_right, "translationX", plusX - rightX);
                        AnimatorSet animatorSet = new AnimatorSet();
                        animatorSet.setDuration(200);
                        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
                        animatorSet.playTogether(animator_exit, animator_keyboard, animator_right);
                        animatorSet.start();
                        animatorSet.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                mIv_exit.setVisibility(INVISIBLE);
                                mIv_keyboard.setVisibility(INVISIBLE);
                                mIv_right.setVisibility(INVISIBLE);
                            }
                        });

                    }
                    isOpen = false;
                }
            }
        });

        mIv_exit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Stopping the session runs on a new thread, and the exception listener below is
                // called right away without waiting for it to finish.
                new Thread(){
                    @Override
                    public void run() {
                        ScreenRecorderCtrl.getInstance().stopTongPingMission();
                    }
                }.start();

                if(ScreenRecorderCtrl.getInstance().getExceptionDetailsListener()!=null)
                    ScreenRecorderCtrl.getInstance().getExceptionDetailsListener().detailsException();
            }
        });
        mIv_keyboard.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                // toggleSoftInput shows the keyboard if it is hidden and hides it if it is shown;
                // HIDE_NOT_ALWAYS leaves a forced keyboard showing.
                imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });

        mIv_right.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends a long-press command with both coordinates at 0f, each converted to bytes
                // by Client.float2byte; the call is made directly on the UI thread.
                ScreenRecorderCtrl.getInstance().getSocketService().sendMouseCmd(Client.float2byte(0f),
                        Client.float2byte(0f), LibConstant.CMD_PC_LONG_PRESS);

            }
        });
    }
}
