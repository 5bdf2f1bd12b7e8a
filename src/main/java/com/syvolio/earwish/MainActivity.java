/*
 * Home screen that shows whether a device is connected and its battery level, and opens the video,
 * settings and album screens. EarNetMsgClient callbacks for device info, battery and disconnects
 * become messages on mHandler, which updates the icons and battery view on the main looper.
 * Configuration.status, refreshed from NetWorkReference in onStatus, decides whether the home icon
 * opens VideoActivity directly or goes through connect. A language change sets a static flag;
 * onResume then recreates the activity, and onCreate reapplies the language. Listeners registered
 * with LanguageUtil and EarNetMsgClient in onCreate are removed in onDestroy, which also
 * disconnects the client.
 */
package com.syvolio.earwish;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

import com.syvolio.earwish.net.EarNetMsgClient;
import com.syvolio.earwish.net.IOMsgListsener;
import com.syvolio.earwish.net.L;
import com.syvolio.earwish.net.MyEarVideoClient;
import com.syvolio.earwish.tools.Configuration;
import com.syvolio.earwish.tools.NetWorkReference;
import com.syvolio.earwish.view.ConnectDialog;
import com.example.multilanguagedemo.LanguageInterface;
import com.example.multilanguagedemo.LanguageUtil;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends CheckPermission implements NetWorkReference.StatusInterface,
        IOMsgListsener,View.OnClickListener, LanguageInterface {
    private static final String  TAG = "main";

    NetWorkReference reference;
    ConnectDialog dialog;
    /**
     * Device info text from message 0, cleared by message 3; connect uses it to decide whether the
     * connect dialog is needed.
     */
    String wifiName;

    Handler mHandler = null;
    /**
     * Crop area from onReceivedImgCrop, cleared on disconnect and passed to VideoActivity when
     * present.
     */
    DeviceImgInfo deviceImgInfo = null;

    private ImageView batImg;
    private TextView batTxt;
    private ImageView switchIcon;
    private ImageView wifiIcon;
    private Button connectBtn;
    private  View batLayout;

    /**
     * Static, so it survives recreate; set through the languageChanged callback and consumed in
     * onCreate.
     */
    private  static boolean languageChanged = false;
    @Override
    public void languageChanged()
    {
        Log.i(TAG,"languageChanged");
        languageChanged = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState,true);
        Log.i(TAG,"onCreate");
        // The flag is cleared before the language is applied, so the recreated activity's onResume
        // does not recreate it again.
        if(languageChanged)
        {
            languageChanged = false;
            Log.i(TAG,"setLanguage");
            LanguageUtil.setLanguage(MainActivity.this);
        }

        // Paired with removeLanguageInterfaceListen in onDestroy.
        LanguageUtil.addLanguageInterfaceListen(this);
        setContentView(R.layout.activity_main);
        reference = NetWorkReference.getInstance(this);
        // Paired with removeIoMsgListsener in onDestroy.
        EarNetMsgClient.getInstance().addIoMsgListsener(this);
        // Creates mHandler; until it exists, SendMsgToUi drops every message.
        CreateUpdateTread();
        switchIcon = findViewById(R.id.iv_home);
        switchIcon.setOnClickListener(this);

        wifiIcon = findViewById(R.id.iv_wifi);
        wifiIcon.setOnClickListener(this);

        connectBtn = findViewById(R.id.wifi_connect_btn);
        connectBtn.setOnClickListener(this);

        batTxt=findViewById(R.id.bat_val);
        batImg=findViewById(R.id.bat_img);
        batLayout=findViewById(R.id.bat_layout);

        findViewById(R.id.album_icon).setOnClickListener(this);

        findViewById(R.id.img_setting).setOnClickListener(this);

    }

    private void ShowTip(String tip){
        if(tip == null){
            return;
        }
        Toast.makeText(this, tip, Toast.LENGTH_LONG).show();
    }
    /**
     * Picks an icon in 10-point bands around each tens value: e.g. 4 gives bat_5, 23 gives bat_20,
     * 25 gives bat_30, and 95 or more gives bat_100. The text is the bat_val string followed by
     * the number and "%".
     */
    private void setBatInfo(int bat){

        batTxt.setText(getString(R.string.bat_val)+bat+"%");
        if(bat<5){
            batImg.setImageResource(R.mipmap.bat_5);
        }else if(bat < 15){
            batImg.setImageResource(R.mipmap.bat_10);
        }else if(bat < 25){
            batImg.setImageResource(R.mipmap.bat_20);
        }else if(bat < 35){
            batImg.setImageResource(R.mipmap.bat_30);
        }else if(bat < 45){
            batImg.setImageResource(R.mipmap.bat_40);
        }else if(bat < 55){
            batImg.setImageResource(R.mipmap.bat_50);
        }else if(bat < 65){
            batImg.setImageResource(R.mipmap.bat_60);
        }else if(bat < 75){
            batImg.setImageResource(R.mipmap.bat_70);
        }else if(bat < 85){
            batImg.setImageResource(R.mipmap.bat_80);
        }else if(bat < 95){
            batImg.setImageResource(R.mipmap.bat_90);
        }else {
            batImg.setImageResource(R.mipmap.bat_100);
        }
    }
    private void CreateUpdateTread(){
        mHandler = new Handler(Looper.getMainLooper()){
            @Override
            public void handleMessage(@NonNull Message msg) {
                super.handleMessage(msg);
                String tip;
                switch (msg.what){
                    case 0:      // device info received: connected
                         // obj carries the device info string, kept as wifiName for connect.
                         tip = (String)msg.obj;
                         wifiName=tip;
                         wifiIcon.setImageResource(R.mipmap.connected);
                         switchIcon.setImageResource(R.mipmap.logo);
                        break;
                    case 3:          // disconnected or connection failed
                        tip = (String)msg.obj;
                        // Forgetting crop and device info makes a later connect show the dialog
                        // again and starts the video screen without crop data.
                        deviceImgInfo = null;
                        wifiName=null;
                        wifiIcon.setImageResource(R.mipmap.not_connected);
                        switchIcon.setImageResource(R.mipmap.mobile_phone);
                        // The battery view stays hidden until the next battery message shows it.
                        batLayout.setVisibility(View.INVISIBLE);
                        break;
                    case 2:          // battery level
                        // obj is the Integer boxed by onReceivedBatteryInfo, unboxed here.
                        int bat = (int)msg.obj;
                        setBatInfo(bat);
                        batLayout.setVisibility(View.VISIBLE);
                        break;

                }
            }
        };
    }
    /**
     * Drops the message when tip is null or mHandler is not yet created, e.g. a callback arriving
     * before CreateUpdateTread.
     */
    private void SendMsgToUi(int what,String tip){
        if(tip == null || mHandler == null){
            return;
        }
        Message message = mHandler.obtainMessage();
        message.what = what;
        message.obj = tip;
        mHandler.sendMessage(message);
    }


    public void startVideoActivity() {
        // A running video task means a video screen already exists, so no second one is started.
        boolean taskExist = MyEarVideoClient.getInstance().getVideoTaskExist();
        Log.i(TAG,"MAIN_STATE_MSG_START_VIDEO video task exist:"+taskExist);
        if (taskExist) {
            return ;
        } else {
            if(deviceImgInfo != null)
            {
                Intent in = new Intent(this, VideoActivity.class);
                // Crop data goes along only once the device has reported it.
                in.putExtra("devImgInfo",deviceImgInfo);
                startActivity(in);
            }
            else
            {
                startActivity(VideoActivity.class);
            }
        }

    }
    /**
     * When the client is connected, or when wifiName contains "syvolio" and differs from
     * Configuration.wifi, it sets the status true and opens video. Otherwise, e.g. with wifiName
     * null, it shows the connect dialog, which is created once and reused.
     */
    public void connect(View view) {
        if (EarNetMsgClient.getInstance().isConnected()) {

        }else{
            // not connected and not on the device's wifi: ask the user to connect
            if(wifiName == null || !wifiName.contains("syvolio") || wifiName.equals(Configuration.wifi)){
                if (dialog == null) {
                    dialog = new ConnectDialog(this);
                }
                dialog.show();
                return;
            }
        }
        Configuration.status  =true;
        startVideoActivity();
    }
    public void start(View view){
        // A true status opens video at once; otherwise connect decides.
        if (Configuration.status ) {
            startVideoActivity();
        } else {
            connect(view);
        }
    }
    public void setting(View view) {
        startActivity(SettingActivity.class);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG,"onResume");
        // recreate rebuilds the activity, and the new onCreate applies the language and clears the
        // flag.
        if(languageChanged)
        {
            Log.i(TAG,"recreate");
            this.recreate();
        }
        else
        {
            // Each resume refreshes the status from NetWorkReference and asks the client to
            // connect.
            onStatus(reference.ifNeed());
            EarNetMsgClient.getInstance().connect();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        onBackPress();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG,"onDestroy");
        LanguageUtil.removeLanguageInterfaceListen(this);
        EarNetMsgClient.getInstance().removeIoMsgListsener(this);
        // Asks the client to disconnect once this activity is gone, after its listener is removed.
        EarNetMsgClient.getInstance().disconnect();
    }

    @Override
    public void onStatus(boolean status) {
        // Stored globally so start and connect read it; a connected client is also asked for wifi
        // info, and a true status closes the connect dialog.
        Configuration.status = status;
        if(EarNetMsgClient.getInstance().isConnected()){
            EarNetMsgClient.getInstance().getAccWifi();
        }
        L.d("md","onStatus wifi:::"+status);
        if (Configuration.status) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    @Override
    public void onReceivedDevicedInfo(String devInfo)
    {
        L.d("md","onReceivedDevicedInfo: onStatus get dev info wifi:::"+devInfo);
        // Goes through message 0 so views change on the main thread.
        SendMsgToUi(0,devInfo);
    }

    @Override
    public void onReceivedAttrValue(int attr, int value) {

    }


    @Override
    public void onReceivedBatteryInfo(int percent) {
        // Posts message 2 with the percent boxed as an Integer; unlike SendMsgToUi, this needs
        // mHandler to exist already.
        Message message = mHandler.obtainMessage();
        message.what = 2;
        message.obj = percent;
        mHandler.sendMessage(message);

    }

    @Override
    public void onReceivedImgCrop(int x, int y, int width, int height) {
        // Stored directly rather than through mHandler; startVideoActivity reads it later.
        deviceImgInfo = new DeviceImgInfo(x,y,width,height);
    }

    @Override
    public void onConnected() {

    }

    @Override
    public void onDisconected() {
        // Disconnect and failure both map to message 3; the text is there only so SendMsgToUi does
        // not drop the message.
        SendMsgToUi(3,"disconnect");
    }

    @Override
    public void onConnectFailed() {
        SendMsgToUi(3,"disconnect");
    }
    private static final int MY_PERMISSION_REQUEST_CODE = 0;
    /**
     * Requests the location permission if it is not granted.
     */
    public static void checkPermissionAll(Activity activity) {
        // Collects missing permissions, here only fine location, and requests them with code 0
        // only when the list is not empty.
        List<String> list = new ArrayList<>();
        if (!checkPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
            list.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        String[] permissionList = new String[list.size()];
        if (permissionList.length > 0) {
            for (int i = 0; i < list.size(); i++) {
                permissionList[i] = list.get(i);
            }
            ActivityCompat.requestPermissions(activity, permissionList, MY_PERMISSION_REQUEST_CODE);
        }
    }

    /**
     * Checks whether a permission is granted, depending on the app's target SDK.
     *
     * @param context
     * @param permission the permission to check
     * @return true if granted
     */
    public static boolean checkPermission(Context context, String permission) {
        boolean result = false;

        // Stays 0 if the package lookup fails, which leads to the PermissionChecker branch.
        int targetSdkVersion = 0;
        try {
            final PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            targetSdkVersion = info.applicationInfo.targetSdkVersion;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Build.VERSION_CODES.M is API level 23.
        if (targetSdkVersion >= Build.VERSION_CODES.M) {
            // Android 6.0 and above: runtime permission check
            result = context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        } else {
            // below Android 6.0
            result = PermissionChecker.checkSelfPermission(context, permission)
                    == PermissionChecker.PERMISSION_GRANTED;
        }

        return result;
    }

    @Override
    public void onClick(View v) {
        // Routes by view id; the wifi icon and the connect button both go to connect, and other
        // ids do nothing.
        if(v.getId() == R.id.img_setting){
            setting(v);
        }else if(v.getId() == R.id.iv_wifi || v.getId() == R.id.wifi_connect_btn){
            connect(v);
        }else if(v.getId() == R.id.iv_home){
            start(v);
        }else if(v.getId() == R.id.album_icon){
            photo(v);
        }
    }

}
