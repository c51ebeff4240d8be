/*
 * Login screen with a single WeChat button. A click starts WeChatOperation's login, and the
 * outcome comes back on the main thread as a WechatAuthEvent over EventBus. ACTION_LOGIN_SUCCESS
 * opens HomeActivity and finishes this screen; any other event with tip text shows that text as a
 * toast.
 */
package com.priralio.code.ui.start;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.priralio.code.third.WeChatOperation;
import com.priralio.code.third.WechatAuthEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.linphone.R;
import org.linphone.innotrik.ToastUtils;
import org.linphone.mediastream.Log;

public class LoginActivity extends Activity implements View.OnClickListener {

    private ImageView imgWechatLogin;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered in onCreate and unregistered in onDestroy, so a result that arrives while the
        // screen is stopped but not destroyed is still handled.
        EventBus.getDefault().register(this);
        setContentView(R.layout.activity_login);

        imgWechatLogin = findViewById(R.id.img_wechat_login);
        imgWechatLogin.setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {
        Log.i("get token", "and go to wexin to get permission");
        WeChatOperation.getInstance().loginByWechat(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(WechatAuthEvent event) {
        if (event == null) return;
        if (event.action == WechatAuthEvent.ACTION_LOGIN_SUCCESS) {
            startActivity(new Intent(this, HomeActivity.class));
            // finish keeps the login screen from staying beneath HomeActivity.
            finish();
        } else if (!TextUtils.isEmpty(event.tipsMsg)) {
            ToastUtils.INSTANCE.showToast(this, event.tipsMsg);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

}
