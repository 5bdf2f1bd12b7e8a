/*
 * Shows a live camera feed from a networked device in a Monitor view and lets the user take
 * photos, record video, zoom, mirror the image, switch the background and rotate the picture.
 * onCreate binds the views through initPlayer, applies an optional crop from the launching intent,
 * and builds a main-looper Handler to which the battery and attribute callbacks and the photo
 * thread post by message code. MyEarVideoClient carries the stream and the recording: onResume
 * attaches the view and connects, onStop detaches and disconnects, and a failed or dropped
 * connection finishes the activity. Photos are taken from the last frame on a worker thread and
 * written as timestamped JPEGs under Configuration.PATH_IMAGE. Recordings go to a timestamped file
 * under Configuration.PATH_VIDEO, and PlayState tracks whether one is running.
 */
package com.syvolio.earwish;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syvolio.earwish.net.AVFrame;
import com.syvolio.earwish.net.EarNetMsgClient;
import com.syvolio.earwish.net.IOMsgListsener;
import com.syvolio.earwish.net.IPlayStateCallback;
import com.syvolio.earwish.net.L;
import com.syvolio.earwish.net.Monitor;
import com.syvolio.earwish.net.MyEarVideoClient;
import com.syvolio.earwish.net.PlayState;
import com.syvolio.earwish.tools.BrightnessUtil;
import com.syvolio.earwish.tools.Configuration;
import com.syvolio.earwish.tools.NetWorkReference;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registers itself with MyEarVideoClient, EarNetMsgClient, NetWorkReference and the Monitor view,
 * so the callbacks below come from those objects. The code treats them as possibly off the main
 * thread, which is why most of them post through runOnUiThread or mHandler.
 */
public class VideoActivity extends CheckPermission implements NetWorkReference.StatusInterface, IPlayStateCallback , View.OnClickListener, Monitor.IPlayListener, IOMsgListsener {
    private  static  final  String TAG="video";
    /**
     * Matched in onActivityResult; only a result carrying this code can run the pending recording
     * task.
     */
    private static  int REQUEST_CODE =256;
    private Monitor mVideoView;
    private ImageView returnBack;
    private ImageView viewMirror;
    /**
     * Row that holds tv_timer; shown while recording, hidden on stop or on a failed start.
     */
    LinearLayout ll_recodingtimer;
    private ImageView batImg;
    TextView batText;

    private ImageView daySightSetting;

    private View videoLayout;
    private View takePhoto;
    private View takeVideo;
    private ImageView rotate;
    /**
     * Last orientation seen by onConfigurationChanged, read by rotate and onBackPressed.
     */
    private int orientation;
    /**
     * Null until onCreate builds it; the network callbacks and the photo thread post to it with
     * codes 2 (battery), 4 (attribute value) and 5 (toast).
     */
    private Handler mHandler =null;
    /**
     * Starts true and is not reassigned in this class, so initPlayer turns camera focus on after
     * attaching the view.
     */
    private Boolean isWideScreen = true;
    private boolean isDaySight = false;
    private ImageView viewMore;
    private ImageView zoomImage;
    private ImageView camAdjustment;
    private Button camAdjustOk;
    private Button camAdjustCancel;
    private boolean bHide = false;
    boolean isMirror = false;
    /**
     * Pending action set by takeVideo and run by writeFile, either at once or after the
     * storage-permission result in onActivityResult; cleared in onDestroy.
     */
    private Runnable afterRequestPermissonTask = null;
    private Thread takePhotoTask = null;
    private Toast  toast = null;



    /**
     * True while a photo toast is pending, so a burst of snapshot results shows one toast. It is
     * cleared when that toast hides (Android R and later), right after it is queued (earlier
     * versions), or by the photo thread when no bitmap was taken.
     */
    private boolean  snappingToast = false;
    /**
     * Zoom level passed to the Monitor; the zoom button toggles between 0 and 15, and the stepping
     * overload keeps it within 0..50.
     */
    private int  zoomProgressVal = 0;
    TextView tv_timer;

    /**
     * Accumulated view rotation in degrees, kept in [0, 360), and the last swipe direction (0
     * none, 1 after normalising); both are sent to MyEarVideoClient on confirm or cancel.
     */
    private double mSwipeAngle = 0;
    private int mSwipeDirection = 0;

    /**
     * Wall-clock timing state: recordingStartTime is 0 when no segment is running, and
     * totalRecordingTime sums the closed segments in milliseconds.
     */
    private Timer recordingTimer;
    private long recordingStartTime = 0;
    private long totalRecordingTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState,false);
        setContentView(R.layout.activity_video);
        MyEarVideoClient.getInstance().registerPlayStateListener(this);
        initPlayer();
        BrightnessUtil.SetSystemLight(204, this);

        // Sets -1 for every crop edge first; the intent's DeviceImgInfo, when present, overwrites
        // it.
        mVideoView.setImgCrop(-1, -1, -1, -1);
        Intent intent = getIntent();
        if(intent != null) {
            DeviceImgInfo deviceImgInfo = (DeviceImgInfo)intent.getSerializableExtra("devImgInfo");
            if(null != deviceImgInfo) {
                Log.i(TAG, String.format("deviceImgInfo:%d,%d %d,%d", deviceImgInfo.getCropX(), deviceImgInfo.getCropY(), deviceImgInfo.getCropW(), deviceImgInfo.getCropH()));
                mVideoView.setImgCrop(deviceImgInfo.getCropX(), deviceImgInfo.getCropY(), deviceImgInfo.getCropW(), deviceImgInfo.getCropH());
            }
        }

        // Runs on the main looper, so UI changes requested from network or worker threads happen
        // here.
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 2:
                        // battery value
                        int bat = (int)(msg.obj);
                        showBatVal(bat);
                        findViewById(R.id.bat_layout).setVisibility(View.VISIBLE);
                        break;
                    case 5:
                        // toast with fade-in of the video view
                        ObjectAnimator animator = ObjectAnimator.ofFloat(mVideoView, "alpha", 0, 1);
                        animator.setDuration(200);
                        animator.setRepeatCount(0);
                        animator.start();
                        // A second photo toast that arrives while one is pending is dropped.
                        if(snappingToast){
                            Log.i(TAG, "has snappingToast" );
                            return;
                        }
                        snappingToast= true;
                        final ToastMessage toastMsg = (ToastMessage) msg.obj;
                        Toast toast = Toast.makeText(VideoActivity.this, toastMsg.msg, Toast.LENGTH_SHORT);

                        // Toast.Callback exists only from Android R, so older versions clear the
                        // flag immediately and do not suppress overlapping toasts.
                        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R) {
                            toast.addCallback(new Toast.Callback() {
                                @Override
                                public void onToastHidden() {
                                    if (toastMsg.type == ToastMessageType.TakePhoto) {
                                        snappingToast = false;
                                    }
                                }
                            });

                        }else {
                            if (toastMsg.type == ToastMessageType.TakePhoto) {
                                snappingToast = false;
                            }
                        }

                        toast.show();
                        break;
                    case 4:
                        // attribute value
                        AttrValue attrValue = (AttrValue) msg.obj;
                        // Attribute values are only logged.
                        Log.i(TAG, "Configuration.SET_ATTR_VALUE:" + attrValue.type + " " + attrValue.value);
                        break;
                }
            }
        };
        // Added after mHandler is built, so the battery and attribute callbacks that post to it
        // find it non-null.
        EarNetMsgClient.getInstance().addIoMsgListsener(this);


    }

    /**
     * Payload of message code 5: the toast text plus its kind, which decides whether hiding the
     * toast clears snappingToast.
     */
    private class  ToastMessage{
        public ToastMessageType type ;
        public String msg;
        ToastMessage(ToastMessageType t,String msg){
            type =t ;
            this.msg= msg;
        }
    }

    enum ToastMessageType{
        TakePhoto,
        TakeVideo,
    }

    /**
     * Binds the views, sizes the Monitor, attaches it and wires each clickable control to onClick;
     * called once from onCreate, before mHandler exists.
     */
    private void initPlayer(){

        ll_recodingtimer = findViewById(R.id.ll_recodingtimer);
        tv_timer = findViewById(R.id.tv_timer);
        batText = findViewById(R.id.bat_val);
        batImg = findViewById(R.id.bat_img);
        videoLayout = findViewById(R.id.video_layout);
        viewMirror = findViewById(R.id.video_mirror);
        returnBack = findViewById(R.id.return_back);
        daySightSetting = findViewById(R.id.day_night_sight);
        takePhoto = findViewById(R.id.takePhoto);
        takeVideo = findViewById(R.id.takeVideo);

        viewMore = findViewById(R.id.view_more);
        zoomImage = findViewById(R.id.zoom);
        camAdjustment = findViewById(R.id.cam_adjust);
        camAdjustOk = findViewById(R.id.cam_adjust_ok);
        camAdjustCancel = findViewById(R.id.cam_adjust_cancel);

        mVideoView = findViewById(R.id.video_view);
        mVideoView.playListener = this;
        // Applied once with the current configuration so the title and function bars start with
        // the right visibility; takePhoto and takeVideo must already be bound because it sets
        // their visibility.
        onConfigurationChanged(getResources().getConfiguration());
        NetWorkReference.getInstance(this).setOnStatusInterface(this);


        // Only element 3 of the returned sizes is used, as the Monitor width.
        int[] sizes = Configuration.getWides(this);
        RelativeLayout.LayoutParams llp = (RelativeLayout.LayoutParams)mVideoView.getLayoutParams();
        Log.i(TAG, String.format("get monitor layout params: h:%d w:%d", llp.width, llp.height));

        llp.width = sizes[3];
        // Square mode uses the width as the height; otherwise the height follows a 1280x720
        // aspect, e.g. width 1080 gives 1080*720/1280 = 607 after integer division.
        if(Configuration.SHOW_MONITOR_SQUARE) {
            llp.height = sizes[3];
        } else {
            llp.height = sizes[3] * 720 / 1280;
        }
        mVideoView.setLayoutParams(llp);

        // attach is called here and again in onResume; onStop detaches.
        mVideoView.attach();
        if(isWideScreen)
            mVideoView.setCameraFocus(true);

        takeVideo.setOnClickListener(this);
        takePhoto.setOnClickListener(this);
        returnBack.setOnClickListener(this);
        daySightSetting.setOnClickListener(this);
        viewMirror.setOnClickListener(this);
        viewMore.setOnClickListener(this);
        zoomImage.setOnClickListener(this);
        camAdjustment.setOnClickListener(this);
        camAdjustOk.setOnClickListener(this);
        camAdjustCancel.setOnClickListener(this);
        findViewById(R.id.album_icon).setOnClickListener(this);
        findViewById(R.id.zoom).setOnClickListener(this);

        setDayNightSight();
        showFunctionLayout();
    }

    @Override
    protected void onResume() {
        super.onResume();
        L.d("md","surfaceDestroyed  onResume::::");
        mVideoView.attach();
        MyEarVideoClient.getInstance().connect();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (PlayState.getInstance().isRecording()) {
            stopRecord();
            Toast.makeText(this,R.string.takev_s, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Synchronized with startRecord, so a start and a stop cannot interleave their client calls
     * and PlayState updates; hides the timer row, stops the client, then clears the flag.
     */
    public synchronized  void stopRecord(){
        ll_recodingtimer.setVisibility(View.INVISIBLE);

        MyEarVideoClient.getInstance().stopRecording();
        PlayState.getInstance().setRecording(false);
    }


    /**
     * Returns 0 both on success and when the directory cannot be created; failure is signalled
     * only by the toast and the hidden timer row.
     */
    public synchronized  int  startRecord(){

        tv_timer.setText("00:00");

        ll_recodingtimer.setVisibility(View.VISIBLE);

        // The mkdirs result is ignored; the second exists check decides whether recording can
        // start.
        File f = new File(Configuration.PATH_VIDEO);
        if (!f.exists()) {
            f.mkdirs();
        }
        if (!f.exists()) {
            Toast.makeText(this, "创建目录失败： " + Configuration.PATH_VIDEO, Toast.LENGTH_SHORT).show();
            ll_recodingtimer.setVisibility(View.INVISIBLE);
            return 0;
        }
        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        String date = sDateFormat.format(new java.util.Date());
        // Named yyyyMMddHHmmss plus .temp, so two starts within the same second produce the same
        // path.
        String path = Configuration.PATH_VIDEO + File.separator + date + ".temp";


        // PlayState is flagged only after the client has been asked to start.
        MyEarVideoClient.getInstance().startRecording(path);

        PlayState.getInstance().setRecording(true);


        return 0;
    }

    /**
     * Marks the start of a new segment and ticks updateRecordingTime every second from time zero
     * on a Timer thread; any earlier Timer is cancelled first so only one ticks.
     */
    private void startRecordingTimer() {

        recordingStartTime = System.currentTimeMillis();


        if (recordingTimer != null) {
            recordingTimer.cancel();
        }


        recordingTimer = new Timer();
        recordingTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                updateRecordingTime();
            }
        }, 0, 1000);
    }


    /**
     * Folds the running segment into totalRecordingTime before cancelling, so a later start
     * resumes the count; a second call adds nothing because recordingStartTime is reset to 0.
     */
    private void stopRecordingTimer() {

        if (recordingStartTime > 0) {
            totalRecordingTime += System.currentTimeMillis() - recordingStartTime;
            recordingStartTime = 0;
        }


        if (recordingTimer != null) {
            recordingTimer.cancel();
            recordingTimer = null;
        }
    }


    /**
     * Runs on the Timer thread, so the text is set through runOnUiThread. The total is the closed
     * segments plus the running one, e.g. 125000 ms gives 125 s, shown as 02:05; minutes are not
     * capped at 59, so 100 minutes shows 100:00.
     */
    private void updateRecordingTime() {
        long currentTime = System.currentTimeMillis();
        long timeSinceStart = 0;


        if (recordingStartTime > 0) {
            timeSinceStart = currentTime - recordingStartTime;
        }


        long totalTime = totalRecordingTime + timeSinceStart;
        int seconds = (int) (totalTime / 1000);
        int minutes = seconds / 60;
        seconds = seconds % 60;

        final int finalMinutes = minutes;
        final int finalSeconds = seconds;


        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String timeText = String.format("%02d:%02d", finalMinutes, finalSeconds);
                tv_timer.setText(timeText);
            }
        });
    }


    /**
     * Zeroes both counters and stops the Timer without closing the running segment, so its elapsed
     * time is discarded.
     */
    public void resetRecordingTime() {
        totalRecordingTime = 0;
        recordingStartTime = 0;
        if (recordingTimer != null) {
            recordingTimer.cancel();
            recordingTimer = null;
        }
    }

    /**
     * Same sum as updateRecordingTime without touching the UI; works whether or not a segment is
     * running.
     */
    public long getTotalRecordingTime() {
        long currentTime = System.currentTimeMillis();
        long timeSinceStart = 0;

        if (recordingStartTime > 0) {
            timeSinceStart = currentTime - recordingStartTime;
        }

        return totalRecordingTime + timeSinceStart;
    }

    /**
     * Formats getTotalRecordingTime as mm:ss with the same truncation to whole seconds.
     */
    public String getFormattedTotalTime() {
        long totalTime = getTotalRecordingTime();
        int seconds = (int) (totalTime / 1000);
        int minutes = seconds / 60;
        seconds = seconds % 60;
        return String.format("%02d:%02d", minutes, seconds);
    }

    @Override
    protected void onDestroy() {
        // Unregisters from both clients so neither keeps calling into a destroyed activity, and
        // drops the pending task.
        super.onDestroy();
        L.d("md","surfaceDestroyed  onDestroy::::");
        EarNetMsgClient.getInstance().removeIoMsgListsener(this);
        MyEarVideoClient.getInstance().unregisterPlayStateListener(VideoActivity.this);
        afterRequestPermissonTask = null;
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        orientation = newConfig.orientation;
        if(orientation ==android.content.res.Configuration.ORIENTATION_LANDSCAPE){
            findViewById(R.id.video_title_layout).setVisibility(View.GONE);
            findViewById(R.id.layout_function).setVisibility(View.GONE);
        }else{
            findViewById(R.id.video_title_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.layout_function).setVisibility(View.VISIBLE);
        }
        takePhoto.setVisibility(View.VISIBLE);
        takeVideo.setVisibility(View.VISIBLE);
    }

    /**
     * Wraps the start/stop toggle in afterRequestPermissonTask and hands it to requestPermission,
     * which runs it straight away through writeFile; onActivityResult can run the same task again.
     */
    public void takeVideo(View v){
        afterRequestPermissonTask=new Runnable() {
            @Override
            public void run() {
                if(PlayState.getInstance().isRecording()){
                    stopRecord();
                }else{
                    startRecord();
                }
            }
        };
        requestPermission();
    }

    /**
     * Decoding, scaling and writing the frame all run on a new thread; the outcome reaches the UI
     * only as a code-5 message.
     */
    public void takePhoto(View v){


        new Thread() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                // Prefers the last encoded frame; if there is none, it falls back to the Monitor's
                // last bitmap.
                AVFrame frame = mVideoView.getLastFrame();
                if (frame != null) {
                    bitmap = BitmapFactory.decodeByteArray(frame.getFrmData(), 0, frame.getFrmSize());
                    if (bitmap != null) {
                        Matrix matrix = new Matrix();
                        // Scales the decoded frame to 1800 px wide and keeps its aspect, e.g.
                        // 1280x720 becomes about 1800x1012.
                        float drawSizeWidth = 1800f/bitmap.getWidth();
                        matrix.postScale(drawSizeWidth, drawSizeWidth); // 长和宽放大缩小的比例
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    }
                } else {
                    bitmap = mVideoView.getLastFramBmp();
                }
                if (bitmap != null) {
                    // Then forced to 1800x1800, so a frame that is not square is stretched to a
                    // square.
                    Bitmap bmp = Bitmap.createScaledBitmap(bitmap, 1800, 1800, true);
                    if (saveSnapshot(bmp)) {
                        Message msg = mHandler.obtainMessage();
                        msg.what = 5;
                        msg.obj = new ToastMessage(ToastMessageType.TakePhoto, getString(R.string.takep));
                        mHandler.sendMessage(msg);
                    } else {
                        Message msg = mHandler.obtainMessage();
                        msg.what = 5;
                        msg.obj = new ToastMessage(ToastMessageType.TakePhoto, getString(R.string.takepfailed));
                        mHandler.sendMessage(msg);
                    }
                }else{
                    // Without a bitmap no toast follows, so the flag is cleared here.
                    snappingToast = false;
                }
            }
        }.start();
    }

    /**
     * Writes raw JPEG bytes to a timestamped file and returns a status: 0 written, 1 null input, 2
     * a file with this second's name exists, 3 an exception while writing, 4 the image directory
     * could not be created. saveSnap appends a nonzero status to its failure toast.
     */
    public int saveJpegData(byte[] bytes) {
        if (bytes == null) {
            return 1;
        }
        try {
            File f = new File(Configuration.PATH_IMAGE);
            if (!f.exists()) {
                f.mkdirs();
            }
            if (!f.exists()) {
                this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(VideoActivity.this, "创建目录失败：" + Configuration.PATH_IMAGE, Toast.LENGTH_SHORT).show();
                    }
                });
                return 4;
            }
            SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
            String date = sDateFormat.format(new java.util.Date());
            String path = Configuration.PATH_IMAGE + File.separator + date + ".jpg";

            File file = new File(path);
            if (!file.exists()) {
                // try-with-resources closes the stream even if write throws; the exception is then
                // caught below as status 3.
                try (FileOutputStream fos = new FileOutputStream(file)) {
                    fos.write(bytes);
                    fos.flush();
                }
            } else {
                return 2;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return 3;
        }
        return 0;
    }

    /**
     * Boolean counterpart of saveJpegData for decoded bitmaps, called by the photo thread, which
     * is why the directory toast is posted to the UI thread.
     */
    public boolean saveSnapshot(Bitmap bmp) {
        if (bmp == null) {
            return false;
        }
        File f = null;
        try {
            f = new File(Configuration.PATH_IMAGE);
            // Unlike saveJpegData, the second exists check runs only when the directory was
            // missing.
            if (!f.exists()) {
                f.mkdirs();
                if (!f.exists()) {
                    this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(VideoActivity.this, "创建目录失败：" + Configuration.PATH_IMAGE, Toast.LENGTH_SHORT).show();
                        }
                    });
                    return false;
                }
            }

            SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
            String date = sDateFormat.format(new java.util.Date());
            String path = Configuration.PATH_IMAGE + "/" + date + ".jpg";

            File file = new File(path);
            // If a file with this second's name already exists, nothing is written and the
            // result counts as a failure.
            if (!file.exists()) {
                return saveBitmap(bmp, path);
            }
            return false;


        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


    /**
     * Static, so it needs no activity. It returns false for a null or recycled bitmap, an empty
     * file name, an all-black frame, a failed compress or an I/O error, and returns true only
     * after the JPEG is flushed.
     */
    public static boolean saveBitmap(Bitmap bitmap, String strFileName) {


        if (null == bitmap || strFileName.isEmpty() || bitmap.isRecycled())
        {
            return false;
        }

        // an all-black frame (corners and centre) is not saved
        if (bitmap.getPixel(0, 0) == 0xFF000000 && bitmap.getPixel(0, 0) == bitmap.getPixel(
                bitmap.getWidth() / 2, bitmap.getHeight() / 2) && bitmap.getPixel(0, 0) == bitmap.getPixel(
                bitmap.getWidth() - 1, bitmap.getHeight() - 1))
        {
            return false;
        }

        File fileImage = new File(strFileName);

        // try-with-resources closes the file on every path, including the early false after a
        // failed compress.
        try (FileOutputStream out = new FileOutputStream(fileImage))
        {
            // JPEG quality 70. A compress that reports failure fails the save.
            if(bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out))
            {
                out.flush();
            }
            else
            {
                return false;
            }
        }
        catch(FileNotFoundException e)
        {
            e.printStackTrace();
            return false;
        }
        catch(IOException e)
        {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Maps the current Configuration orientation to a requested one by subtracting 1: landscape
     * (2) becomes SCREEN_ORIENTATION_PORTRAIT (1), and portrait (1) becomes
     * SCREEN_ORIENTATION_LANDSCAPE (0).
     */
    public void rotate(View view){
        setRequestedOrientation(orientation - 1);
    }

    /**
     * Sets the PlayState mirror flag directly, without updating isMirror or the mirror icon that
     * onClick keeps in step.
     */
    public void imageright(View view){
        PlayState.getInstance().setMirror(true);
    }
    public void imageleft(View view){
        PlayState.getInstance().setMirror(false);
    }

    @Override
    public void onBackPressed() {
        // In landscape, Back rotates to portrait instead of leaving the activity.
        if(orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE){
            rotate(mVideoView);
        }else{
            super.onBackPressed();
        }
    }

    @Override
    public void onStatus(boolean success) {
    }

    /**
     * Shows the toast again every cnt ms, starting at once, and a second Timer cancels both the
     * toast and the repeat after cnt ms, e.g. cnt 3000 keeps it up for about three seconds. cnt
     * must be positive, because Timer rejects a period that is not.
     */
    public void showMyToast(final Toast toast, final int cnt) {
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                toast.show();
            }
        }, 0, cnt);
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                toast.cancel();
                timer.cancel();
            }
        }, cnt);
    }

    @Override
    public void recvFrameLoss() {

    }

    @Override
    public void callbackState(int state, int width, int fps, long duration) {
        // Only the recording state is handled; duration is divided by 1000 and shown as mm:ss,
        // e.g. 65400 gives 65 s, shown as 01:05.
        switch (state){
            case PLAY_STATE_RECORD_ING:
                this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        int recordTime = (int)(duration/1000);
                        String recoding = String.format("%02d:%02d",recordTime/60,recordTime%60);
                        tv_timer.setText(recoding);
                    }
                });
                break;
            default:
                break;
        }
    }
    @Override
    public void callbackPlayUTC(long utcTime) {

    }


    /**
     * true steps the level down by 3 and false steps it up by 3, clamped to 0..50: 2 with true
     * gives 0, 48 with false gives 50, 46 with false gives 49.
     */
    void setImgZoom(boolean inc){
        if(inc){
            if(zoomProgressVal<3)
                zoomProgressVal = 0;
            else
                zoomProgressVal -=3;
        }else{
            if(zoomProgressVal>47)
                zoomProgressVal = 50;
            else
                zoomProgressVal +=3;
        }
        mVideoView.setZoomProgress(zoomProgressVal);
    }
    /**
     * Sets the level as given, with no clamping; onClick passes only 0 and 15.
     */
    void setImgZoom(int zoomProgress){
        zoomProgressVal = zoomProgress;
        mVideoView.setZoomProgress(zoomProgress);
    }
    /**
     * Day mode puts white at alpha 0xE0 behind the video and night mode puts black; the icon shows
     * the current mode.
     */
    void setDayNightSight(){
        if(isDaySight){
            daySightSetting.setImageResource(R.mipmap.background_white);

            videoLayout.setBackgroundColor(Color.parseColor("#E0FFFFFF"));
        }else{
            daySightSetting.setImageResource(R.mipmap.background_black);
            videoLayout.setBackgroundColor(Color.BLACK);
        }
    }
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // A touch-down outside the visible more-panel closes it and consumes the event, so the tap
        // does not also reach the view underneath. During camera adjustment the panel stays open
        // and touches pass on to the Monitor. getGlobalVisibleRect and getRawX/Y are both in
        // screen coordinates, so they can be compared directly.
        if(event.getAction() ==  MotionEvent.ACTION_DOWN && !mVideoView.getCamAdjustment()) {
            View myview = findViewById(R.id.layout_more);
            if (myview != null && myview.getVisibility() == View.VISIBLE) {
                Rect rect = new Rect();
                myview.getGlobalVisibleRect(rect);
                if (!rect.contains((int) event.getRawX(), (int) event.getRawY())) {
                    showFunctionLayout();
                    return true;
                }
            }
        }
        return super.dispatchTouchEvent(event);
    }


    /**
     * Three panel states: camera adjust shows the more panel with only the adjust buttons, more
     * functions shows it with its own buttons, and function shows the main bar and hides the more
     * panel.
     */
    private void showCamAdjustLayout(){
        findViewById(R.id.layout_function).setVisibility(View.INVISIBLE);
        findViewById(R.id.layout_more).setVisibility(View.VISIBLE);
        findViewById(R.id.layout_more_buttons).setVisibility(View.GONE);
        findViewById(R.id.cam_adjust_buttons).setVisibility(View.VISIBLE);
    }

    private void showMoreFunctionsLayout(){
        findViewById(R.id.layout_function).setVisibility(View.INVISIBLE);
        findViewById(R.id.layout_more).setVisibility(View.VISIBLE);
        findViewById(R.id.layout_more_buttons).setVisibility(View.VISIBLE);
        findViewById(R.id.cam_adjust_buttons).setVisibility(View.GONE);
    }
    private void showFunctionLayout(){
        findViewById(R.id.layout_function).setVisibility(View.VISIBLE);
        findViewById(R.id.layout_more).setVisibility(View.INVISIBLE);
    }

    @Override
    public void onClick(View v) {

        // Dispatches on view id for each control wired in initPlayer; the zoom id is wired twice
        // there but handled once here.
        if(v.getId() == R.id.takeVideo){
            takeVideo(v);
        }else if(v.getId() == R.id.takePhoto){
            takePhoto(v);
        } else if(v.getId() == R.id.return_back){
            close(v);
        }else if(v.getId() == R.id.day_night_sight){
            isDaySight = !isDaySight;
            setDayNightSight();
        }else  if(v.getId() == R.id.video_mirror){
            isMirror = !isMirror;
            viewMirror.setImageResource(isMirror? R.mipmap.left_and_right_left : R.mipmap.left_and_right_right);
            PlayState.getInstance().setMirror(isMirror);
        }else if(v.getId() == R.id.album_icon){
            photo(v);
        }else if(v.getId() == R.id.view_more){
            // Opens the more panel only while it is hidden; closing happens in dispatchTouchEvent.
            if(findViewById(R.id.layout_more).getVisibility() == View.INVISIBLE){
                showMoreFunctionsLayout();
            }
        }else if(v.getId() == R.id.zoom){
            // Two-step zoom toggle: 0 goes to 15 and any other level goes back to 0, with the icon
            // switched to match.
            if(zoomProgressVal == 0){
                zoomImage.setImageResource(R.mipmap.towx);
                setImgZoom(15);
            }else{
                zoomImage.setImageResource(R.mipmap.onex);
                setImgZoom(0);
            }
        }else if(v.getId() == R.id.cam_adjust){
            Log.i(TAG, "cam_adjust");
            mVideoView.setCamAdjustment(true);
            showCamAdjustLayout();
        }else if(v.getId() == R.id.cam_adjust_ok){
            mVideoView.setCamAdjustment(false);
            showMoreFunctionsLayout();

            // Reads the gesture the Monitor recorded during adjustment; direction 0 means no
            // swipe, and then nothing is sent.
            int swipeDirection = mVideoView.getSwipeDirection();
            double swipeAngle = mVideoView.getSwipeAngle();

            if(swipeDirection != 0) {
                // A direction of -1 is turned into the equivalent positive rotation, e.g. -1 at 30
                // degrees becomes 1 at 330.
                if (swipeDirection == -1) {
                    swipeDirection = 1;
                    swipeAngle = 360 - swipeAngle;
                }

                mSwipeDirection = swipeDirection;
                // Adds onto the stored angle modulo 360, e.g. 350 plus 330 gives 320.
                mSwipeAngle = (mSwipeAngle + swipeAngle) % 360;
                MyEarVideoClient.getInstance().setSwipeDirection(mSwipeDirection);
                MyEarVideoClient.getInstance().setSwipeAngle(mSwipeAngle);
            }
        }else if(v.getId() == R.id.cam_adjust_cancel){
            mVideoView.setCamAdjustment(false);
            showMoreFunctionsLayout();

            // Cancel discards all accumulated rotation, not just the last swipe, and sends the
            // zeros to the client.
            mSwipeDirection = 0;
            mSwipeAngle = 0.0;
            MyEarVideoClient.getInstance().setSwipeDirection(mSwipeDirection);
            MyEarVideoClient.getInstance().setSwipeAngle(mSwipeAngle);
        }
    }



    private void disconnect(){
        // Detach and disconnect pair with attach and connect in onResume.
        mVideoView.detach();
        MyEarVideoClient.getInstance().disconnect();
    }

    @Override
    public void onStop() {
        // Disconnects each time the activity stops being visible, so returning goes through a
        // fresh connect in onResume.
        super.onStop();
        disconnect();
        L.d(TAG, "onstop");
    }

    @Override
    public void onStart() {
        super.onStart();
        L.d(TAG, "onStart");
    }


    private void writeFile(){
        // Runs the pending task if one is set; the task is kept afterwards, so a later call runs
        // it again.
        if(afterRequestPermissonTask!=null){
            afterRequestPermissonTask.run();
        }
    }

    private void requestPermission(){
        // Delegates straight to writeFile, so the pending task runs synchronously on the caller's
        // thread.
        writeFile();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only on Android R and later: with all-files access granted the pending task runs,
        // otherwise a failure toast is shown; on older versions a result with this code does
        // nothing.
        if(requestCode == REQUEST_CODE){
            if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.R){
                if(Environment.isExternalStorageManager()){
                    writeFile();
                }else{
                    Toast.makeText(this, getString(R.string.str_get_permission_failed),Toast.LENGTH_SHORT).show();
                }
            }
        }
    }


    @Override
    public void onSnapshot(AVFrame frame) {
        // Device-side snapshot: the frame's bytes are saved as they are, with no decoding or
        // scaling, unlike takePhoto.
        saveSnap(frame);
    }
    private  void saveSnap(AVFrame frame){
        // Called from onSnapshot on the thread that delivers it, so both toasts go through
        // runOnUiThread; the failure toast appends saveJpegData's status code.
        int ret = saveJpegData(frame.getFrmData());
        if(ret == 0)
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(VideoActivity.this, R.string.takep, Toast.LENGTH_SHORT).show();
                }
            });
        else{
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(VideoActivity.this, getString(R.string.takepfailed)+ret, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    public void onConnected() {

    }

    @Override
    public void onConnectFailed() {
        // A failed or dropped connection closes the activity; onStop then runs disconnect.
        finish();
    }
    @Override
    public void onDisconected() {
        finish();
    }


    @Override
    public void onReceivedDevicedInfo(String devInfo) {

    }

    @Override
    public void onReceivedImgCrop(int nImgX, int nImgY, int nCropW, int nCropH) {

    }
    private void showBatVal(int bat){
        // Picks the icon by rounding to the nearest ten, with halves going up: below 5 gives
        // bat_5, 14 gives bat_10, 15 gives bat_20, and 95 or more gives bat_100.
        batText.setText(getString(R.string.bat_val)+bat+"%");
        if(bat<5){
            batImg.setImageResource(R.mipmap.bat_5);
        }else if(bat<15){
            batImg.setImageResource(R.mipmap.bat_10);
        }else if(bat<25){
            batImg.setImageResource(R.mipmap.bat_20);
        }else if(bat<35){
            batImg.setImageResource(R.mipmap.bat_30);
        }else if(bat<45){
            batImg.setImageResource(R.mipmap.bat_40);
        }else if(bat<55){
            batImg.setImageResource(R.mipmap.bat_50);
        }else if(bat<65){
            batImg.setImageResource(R.mipmap.bat_60);
        }else if(bat<75){
            batImg.setImageResource(R.mipmap.bat_70);
        }else if(bat<85){
            batImg.setImageResource(R.mipmap.bat_80);
        }else if(bat<95){
            batImg.setImageResource(R.mipmap.bat_90);
        }else{
            batImg.setImageResource(R.mipmap.bat_100);
        }
    }

    @Override
    public void onReceivedBatteryInfo(int bat) {
        Log.i(TAG, "onReceivedBatteryInfo bat:" + bat);
        // Posts code 2 so the text, icon and battery row change on the main thread.
        Message msg = mHandler.obtainMessage();
        msg.what = 2;
        msg.obj = bat;
        mHandler.sendMessage(msg);
    }

    /**
     * Payload of message code 4.
     */
    private class AttrValue
    {
        public int type;
        public int value;

        public AttrValue(int type, int value)
        {
            this.type = type;
            this.value = value;
        }
    }
    @Override
    public void onReceivedAttrValue(int type, int value) {
        // Posted as code 4; the handler only logs it.
        AttrValue attrValue = new AttrValue(type, value);
        Message msg = mHandler.obtainMessage();
        msg.what = 4;
        msg.obj = attrValue;
        Log.i(TAG, "onReceivedAttrValue sendMessage");
        mHandler.sendMessage(msg);
    }
}
