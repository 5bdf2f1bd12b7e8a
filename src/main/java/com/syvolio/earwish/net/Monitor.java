/*
 * Draws decoded video frames onto a SurfaceView and, in a camera-adjustment mode, lets the user
 * rotate the picture by swiping around its center. Frames arrive through the IYUVCallback methods
 * once attach registers this view with the shared MyEarVideoClient. receiveFrameDataObj routes
 * each frame to show, or to showAdjustment when adjustment is on. Touches feed
 * calculateSwipeAngleAndDirection, whose angle and direction fields both drawing paths read, so a
 * rotation set during adjustment still applies afterwards. surfaceChanged sizes mRectCanvas, the
 * destination every frame is stretched into, and surfaceDestroyed unregisters the view and
 * disconnects the client.
 */
package com.syvolio.earwish.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Outline;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.RelativeLayout;

import com.syvolio.earwish.tools.Configuration;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class Monitor extends SurfaceView implements SurfaceHolder.Callback,  IYUVCallback, View.OnTouchListener,  GestureDetector.OnGestureListener {

	private final String TAG = "monitor";
	private int debugLog = 0;
	// 需要绘制到的画布
	private SurfaceHolder mSurHolder = null;
	private Rect mRectCanvas = new Rect();
	private Bitmap lastFramBmp = null;

	/**
	 * Clips the view to a rounded rectangle the size of its visible area; a radius of half the
	 * side turns a square view into a circle, and 0 restores plain corners.
	 */
	private void setSurfaceViewCorner(final float radius) {
		setOutlineProvider(new ViewOutlineProvider() {
			@Override
			public void getOutline(View view, Outline outline) {
				Rect rect = new Rect();
	            view.getGlobalVisibleRect(rect);
	            outline.setRoundRect(new Rect(0, 0, rect.right - rect.left, rect.bottom - rect.top), radius);
			}
		});
		setClipToOutline(true);
	}

	public Monitor(Context context, AttributeSet attrs) {
		super(context, attrs);
		Log.i(TAG, "Monitor init............");
		mSurHolder = this.getHolder();
		mSurHolder.addCallback(this);

		// The view listens to its own touches and passes them to this detector from onTouch.
		mGestureDetector = new GestureDetector(this);
		this.setOnTouchListener(this);

		this.setLongClickable(true);
		if (cameraFocus) {
			int[] wh = Configuration.getWides(getContext());
			int w = wh[3];
			this.setSurfaceViewCorner(w / 2);
		}
	}

	private View.OnTouchListener getOnTouchListener() {
		return onTouchListener;
	}

	public void setTouchListener(View.OnTouchListener onTouchListener) {
		this.onTouchListener = onTouchListener;
	}

	private View.OnTouchListener onTouchListener;

	private Lock mLastFrameLock = new ReentrantLock();
	
	private Bitmap cropBmpBackend;
	private int mCropX = -1;
	private int mCropY = -1;
	private int mCropWidth = -1;
	private int mCropHeight = -1;
	private int zoomProgress = 0;
	private Boolean cameraFocus = false;
	
	public IPlayListener playListener;

	public interface IPlayListener {
		public void onSnapshot(AVFrame avFrame);
		public void recvFrameLoss(); // 数据接收失败或丢帧
	}
	
	@Override
	public void receiveFrameData(Bitmap bitmap, double angle, long timestamp) {
		
	}

	public AVFrame getLastFrame() {
		return null;
	}
	@Override
	public void receiveFrameDataObj(AVFrame avFrame) {

		if (avFrame != null) {
			// The snapshot callback fires before drawing, with the same frame object that is then
			// rendered.
			if (avFrame.snap == 1 && playListener != null) {
				playListener.onSnapshot(avFrame);
			}
			if (camAdjustment) {
				showAdjustment(avFrame);				
			}else {
				// Clearing the cached frame means that the next time adjustment is switched on,
				// showAdjustment freezes on a fresh frame rather than a stale one.
				cropBmpBackend = null;
				show(avFrame);
			}
			if (debugLog == 0) {
				Log.i(TAG, "show(avFrame)");
				debugLog++;
			}
		}
	}

	@Override
	public void receiveFrameLoss() {
		if (playListener != null) {
			playListener.recvFrameLoss();
		}
	}

	@Override
	public void callbackYUVData(byte[] yuvData, int width, int height, int shotID) {
	}

	private void parseMidPoint(PointF point, float x0, float y0, float x1, float y1) {
		float xm = (x0 + x1) / 2;
		float ym = (y0 + y1) / 2;
		point.set(xm, ym);
	}

	/**
	 * Distance between the first two pointers; the event must carry at least two pointers,
	 * otherwise getX(1) throws.
	 */
	private float spacing(MotionEvent event) {
		return (float) Math.sqrt((event.getX(0) - event.getX(1))
				* (event.getX(0) - event.getX(1))
				+ (event.getY(0) - event.getY(1))
				* (event.getY(0) - event.getY(1)));
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
							   int height) {
		// mRectCanvas is the destination rectangle for every draw, so its height sets the
		// picture's aspect: square when SHOW_MONITOR_SQUARE is set, otherwise 16:9. For example,
		// width 1080 gives 1080*720/1280 = 607 after integer division.
		synchronized (this) {
			Log.i(TAG, String.format("sufaceChanged: width:%d height:%d", width, height));
			if (Configuration.SHOW_MONITOR_SQUARE) {
				mRectCanvas.set(0, 0, width, width);
			} else {
				mRectCanvas.set(0, 0, width, width * 720 / 1280);
			}
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		L.d("surfaceCreated", "surfaceCreated");
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		L.d("surfaceCreated", "surfaceDestroyed");
		// The listener is removed before the disconnect so no frame is drawn onto the surface
		// being torn down; the disconnect stops the stream in the shared client, not only for this
		// view.
		detach();
		L.d(TAG, "goto disconnect");
		MyEarVideoClient.getInstance().disconnect();
		L.d(TAG, "disconnect end");
	}

	/**
	 * Must be called for frames to arrive; the constructor registers only the surface callback,
	 * not the data listener.
	 */
	public void attach() {
		mSurHolder.addCallback(this);
		Log.i(TAG, "start attach");
		MyEarVideoClient.getInstance().registerYUVDataListener(this);
		Log.i(TAG, "end attach");
	}

	public void detach() {
		Log.i(TAG, "start detach");
		MyEarVideoClient.getInstance().unregisterYUVDataListener(this);
		Log.i(TAG, "end detach");
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
						   float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
							float distanceY) {
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	
	/**
	 * Requires the parent to be a RelativeLayout, since the layout params are cast to that type;
	 * using half the layout height as the radius gives a circle for a square view.
	 */
	public void setCameraFocus(Boolean isCameraFocus) {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
		cameraFocus = isCameraFocus;
		if (isCameraFocus) {
			setSurfaceViewCorner(params.height / 2);
		}else {
			setSurfaceViewCorner(0);
		}
	}
	
	/**
	 * Hands over the last bitmap drawn by the bitmap path of show and clears the field, so a
	 * second call returns null until another such frame is drawn.
	 */
	public Bitmap getLastFramBmp(){
		Bitmap frameBmp = lastFramBmp;
		lastFramBmp = null;
		return frameBmp;
	}
	
	/**
	 * Forwards a MotionEvent carried in msg.obj to the listener set through setTouchListener, on
	 * the thread that owns this handler.
	 */
	Handler handler = new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			if (Monitor.this.getOnTouchListener() != null) {
				Monitor.this.getOnTouchListener().onTouch(Monitor.this, (MotionEvent) msg.obj);
			}
			return false;
		}
	});
	
	
	//===============================camera adjustment
	private GestureDetector mGestureDetector;
	
	Runnable dispatchTouchRunnable;

	// 添加成员变量记录滑动角度和方向
	private double mSwipeAngle = 0.0;
	private int mSwipeDirection = 0; // 0: 无方向, 1: 顺时针, -1: 逆时针

	// 记录滑动轨迹的起点坐标
	private float mStartX;
	private float mStartY;

	// 记录当前滑动点的坐标
	private float mCurrentX;
	private float mCurrentY;

	// 标记是否正在滑动
	private boolean mIsTracking = false;

	// 计算滑动角度和方向
	private void calculateSwipeAngleAndDirection(MotionEvent event) {
		// The action is not masked, so secondary-pointer down and up events match no case and
		// leave the tracking state unchanged.
		int action = event.getAction();

		switch (action) {
			case MotionEvent.ACTION_DOWN:
				// 手指按下时记录起点
				mStartX = event.getX();
				mStartY = event.getY();
				mCurrentX = mStartX;
				mCurrentY = mStartY;
				mIsTracking = true;

				Log.d(TAG, "滑动开始: (" + mStartX + ", " + mStartY + ")");
				break;

			case MotionEvent.ACTION_MOVE:
				// 手指移动时更新当前点并计算角度和方向
				if (mIsTracking) {
					mCurrentX = event.getX();
					mCurrentY = event.getY();

					// 计算滑动角度和方向
					calculateSwipeAngleAndDirection();

					Log.d(TAG, String.format("滑动角度: %.2f°, 方向: %s",
							mSwipeAngle, getSwipeDirectionString()));
				}
				break;

			// UP and CANCEL both end tracking, but the last angle and direction stay in the fields
			// for the drawing code to use.
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// 手指抬起或取消滑动时，保存最终角度和方向后重置状态
				if (mIsTracking) {
					mCurrentX = event.getX();
					mCurrentY = event.getY();

					// 最终计算一次角度和方向
					calculateSwipeAngleAndDirection();
					mIsTracking = false;

					Log.i(TAG, String.format("滑动结束: 起始(%.2f, %.2f) 结束(%.2f, %.2f) 角度: %.2f° 方向: %s",
							mStartX, mStartY, mCurrentX, mCurrentY,
							mSwipeAngle, getSwipeDirectionString()));
				}
				break;
		}
	}

	// 计算滑动角度和方向的工具方法
	private void calculateSwipeAngleAndDirection() {
		// 计算起始点到中心点的向量
		float centerX = getWidth() / 2f;
		// The angle is measured between the vectors from the view center to the start point and to
		// the current point, so it always lies between 0 and 180 degrees. For example, center
		// (100,100), start (200,100) and current (100,200) give vectors (100,0) and (0,100), a dot
		// product of 0 and an angle of 90.
		float centerY = getHeight() / 2f;

		// 起始点向量
		double v1x = mStartX - centerX;
		double v1y = mStartY - centerY;

		// 当前点向量
		double v2x = mCurrentX - centerX;
		double v2y = mCurrentY - centerY;

		// 计算点积
		double dotProduct = v1x * v2x + v1y * v2y;

		// 计算向量长度
		double len1 = Math.sqrt(v1x * v1x + v1y * v1y);
		double len2 = Math.sqrt(v2x * v2x + v2y * v2y);

		// A touch exactly on the center has no direction to measure from, so the angle and
		// direction fall back to zero.
		if (len1 == 0 || len2 == 0) {
			// 避免除以零
			mSwipeAngle = 0;
			mSwipeDirection = 0;
			return;
		}

		// 计算夹角(弧度)
		double cosAngle = dotProduct / (len1 * len2);
		// 确保cosAngle在有效范围内(防止浮点误差导致>1或<-1)
		cosAngle = Math.max(-1, Math.min(1, cosAngle));
		double angle = Math.acos(cosAngle);

		// 转换为角度
		mSwipeAngle = Math.toDegrees(angle);

		// 计算叉积以确定方向(顺时针/逆时针)
		double crossProduct = v1x * v2y - v1y * v2x;

		// Because screen y grows downward, a positive cross product means a clockwise turn on
		// screen. In the example above, 100*100 - 0*0 = 10000 > 0, which gives direction 1.
		if (crossProduct > 0) {
			// 顺时针
			mSwipeDirection = 1;
		} else if (crossProduct < 0) {
			// 逆时针
			mSwipeDirection = -1;
		} else {
			// 无方向
			mSwipeDirection = 0;
		}
	}

	// 获取角度的工具方法
	private double calculateSwipeAngle() {
		calculateSwipeAngleAndDirection(); // 重用计算逻辑
		return mSwipeAngle;
	}

	// 添加getter方法，方便外部获取滑动数据
	public double getSwipeAngle() {
		return mSwipeAngle;
	}

	public void setSwipeAngle(double angle) {this.mSwipeAngle = angle;}
	public int getSwipeDirection() {
		return mSwipeDirection;
	}
	public void setSwipeDirection(int direction) {this.mSwipeDirection = direction;}
	public String getSwipeDirectionString() {
		switch (mSwipeDirection) {
			case 1:  return "顺时针";
			case -1: return "逆时针";
			default: return "无方向";
		}
	}
	public boolean isTrackingSwipe() {
		return mIsTracking;
	}

	/**
	 * Enabling adjustment zeroes the rotation so it starts from the current picture; disabling
	 * keeps the angle, which show goes on applying.
	 */
	public void setCamAdjustment(boolean adjustment) {
		camAdjustment = adjustment;
		if (camAdjustment) {
		    mSwipeAngle = 0;
		    mSwipeDirection = 0;
		}
	}

	public boolean getCamAdjustment() {
		return camAdjustment;
	}
	private boolean camAdjustment = false;

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The gesture detector still receives every event; a drag reaches onScroll, whose true
		// makes this method report the move as consumed.
		if (camAdjustment) {
			calculateSwipeAngleAndDirection(event);
		}
		return mGestureDetector.onTouchEvent(event);
	}

	private static final float DEFAULT_MAX_ZOOM_SCALE = 2.0f;

	public void setZoomProgress(int progress) {
		Log.i(TAG, "setZoomProgress progress:"+progress);
		// Accepts 0 to 90 (2.0 * 45) and ignores values outside that range, keeping the previous
		// zoom. The value is the percentage of the square's side that show trims away.
		if (progress < 0 || progress > DEFAULT_MAX_ZOOM_SCALE*45) {
			return;
		}
		zoomProgress = progress;
	}
	
	public void setImgCrop(int cropX, int cropY, int cropWidth, int cropHeight) {
		mCropX = cropX;
		mCropY = cropY;
		mCropWidth = cropWidth;
		mCropHeight = cropHeight;
	}
	
	//showFrame for camera adjustment
	public void showAdjustment(AVFrame avFrame) {
		// Keeps rotating one cached frame rather than each new frame, so the user turns a still
		// picture while swiping; a frame is taken only when the cache is empty.
		if (avFrame == null) {
			Log.e(TAG, "showAdjustment avFrame is null");
			return;
		}
		
		if (mSurHolder == null) {
			mSurHolder = this.getHolder();
		}
		Canvas canvas = mSurHolder.lockCanvas();
		if (canvas == null) {
			Log.e(TAG, "lockCanvas fail!!!");
			return;
		}

		canvas.drawColor(Color.BLACK);
		Matrix matrix = new Matrix();
		boolean mirror = PlayState.getInstance().isMirror();
		if (mirror) {
			matrix.postScale(-1, 1); // 操作图像的类，处理图片
		}
		
        if (cropBmpBackend == null){
        	cropBmpBackend = avFrame.getBitmap();
		}
		if (cropBmpBackend == null) {
			mSurHolder.unlockCanvasAndPost(canvas);
			return;
		}
        
        // Swipe angle signed by direction: 30 degrees anticlockwise becomes -30.
        float rotateAngel = (float)mSwipeAngle * mSwipeDirection;
        
        matrix.postRotate(rotateAngel, cropBmpBackend.getWidth()/2f, cropBmpBackend.getHeight()/2f);
        Bitmap shotRotateBackend = Bitmap.createBitmap(cropBmpBackend, 0, 0, cropBmpBackend.getWidth(), cropBmpBackend.getHeight(), matrix, true);
        Rect rectSizeOrg = new Rect();
        // Rotating through the matrix enlarges the bitmap to the rotated bounds, so this picks the
        // original-size rectangle at its center and cuts off the added border.
        int offX = shotRotateBackend.getWidth()/2 - cropBmpBackend.getWidth()/2;
        int offY = shotRotateBackend.getHeight()/2 - cropBmpBackend.getHeight()/2;
        rectSizeOrg.set(offX, offY, offX + cropBmpBackend.getWidth(), offY + cropBmpBackend.getHeight());
        canvas.drawBitmap(shotRotateBackend, rectSizeOrg, mRectCanvas,null);
        mSurHolder.unlockCanvasAndPost(canvas);
	}

	// 让预览画面填充布局
	public void show(AVFrame avFrame) {
		if (avFrame == null) {
			Log.e(TAG, "show avFrame is null");
			return;
		}
		
		if (mSurHolder == null) {
			mSurHolder = this.getHolder();
		}
		Canvas canvas = mSurHolder.lockCanvas();
		if (canvas == null) {
			Log.e(TAG, "lockCanvas fail!!!");
			return;
		}

		canvas.drawColor(Color.BLACK);
		boolean mirror = PlayState.getInstance().isMirror();

		Bitmap bitmap = avFrame.getBitmap();
		if (bitmap != null) {
			// Only this path updates lastFramBmp, and it stores the bitmap before mirroring.
			lastFramBmp = bitmap;
			
			if (mirror) {
				Matrix matrix = new Matrix();
				matrix.postScale(-1, 1);
				// 创建新的图片
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
						bitmap.getHeight(), matrix, true);
			}
			
			// Takes the square at the bitmap's top-left corner whose side is the smaller
			// dimension, then trims zoomProgress percent of it evenly from all sides. For example,
			// side 720 at progress 50 gives srcWH 360 and the source rect (180,180,540,540).
			int wSize = Math.min(bitmap.getWidth(), bitmap.getHeight());
			int srcWH = wSize*zoomProgress/100;
			int ww = srcWH/2;
			int next = wSize - ww;
			Rect rectSize = new Rect();
	        rectSize.set(ww, ww, next, next);
	        canvas.drawBitmap(bitmap, rectSize, mRectCanvas, null); // draw
			
			mSurHolder.unlockCanvasAndPost(canvas);
			return;
		}

		byte[] avData = avFrame.getFrmData();
		int size = avFrame.getFrmSize();

		bitmap = BitmapFactory.decodeByteArray(avData, 0, size);
		if (bitmap == null) {
			mSurHolder.unlockCanvasAndPost(canvas);
			return;
		}

		int bw = bitmap.getWidth();
		int bh = bitmap.getHeight();

		if (debugLog == 0) {
			Log.i(TAG, String.format("bitmap (%d,%d)", bw, bh));
		}

		// The decode path centers the square instead: a 1280x720 bitmap gives wSize 720, ww 280
		// and wh 0.
		int wSize = bw > bh? bh:bw;

		int ww = bw/2-wSize/2;
		int wh = bh/2-wSize/2;
		
		// A crop set by setImgCrop (mCropX >= 0) replaces the centered square with its own origin
		// and its smaller side.
		if (mCropX >= 0) {
			ww = mCropX;
			wh = mCropY;
			if (mCropWidth > mCropHeight) {
				wSize = mCropHeight;
			}else {
				wSize = mCropWidth;
			}
		}
		
		// Continuing the 1280x720 example at progress 50: srcWH is 360, so the source square
		// starts at (460,180) with side 360.
		int srcWH = wSize*zoomProgress/100;
		int srcX = ww + srcWH/2;
		int srcY = wh + srcWH/2;
		int srcWidthBmp = wSize - srcWH;
		
		Matrix matrix = new Matrix();
		if (mirror) {
			matrix.postScale(-1, 1); // 操作图像的类，处理图片
		}
		// createBitmap throws when the rectangle leaves the bitmap, for example a setImgCrop
		// region near the edge; the finally block still posts the canvas so the surface is not
		// left locked.
		try {
			Bitmap zoomBmp = Bitmap.createBitmap(bitmap, srcX,
					srcY, srcWidthBmp, srcWidthBmp);
			
			// The frame's own rotation is negated when mirrored, because the flip reverses the
			// sense of rotation; the swipe rotation is added on top, and both turn about the
			// square's center.
			matrix.postRotate((float)(mirror?-1:1)*(float)avFrame.getRotateAngle()+(float)mSwipeAngle * mSwipeDirection, srcWidthBmp/2, srcWidthBmp/2);
			Bitmap shotRotate = Bitmap.createBitmap(zoomBmp, 0, 0, srcWidthBmp, srcWidthBmp, matrix, true);
			
	        Rect rectSizeOrg = new Rect();
	        // As in showAdjustment, this keeps the central srcWidthBmp square of the enlarged
	        // rotated bitmap; a 360 square turned 45 degrees grows to about 509, so offX is about
	        // 74.
	        int offX = (shotRotate.getWidth() - srcWidthBmp)/2;
	        int offY = (shotRotate.getHeight() - srcWidthBmp)/2;
	        rectSizeOrg.set(offX, offY, offX + srcWidthBmp, offY + srcWidthBmp);
	        canvas.drawBitmap(shotRotate, rectSizeOrg, mRectCanvas,null);
	        
		} catch (Exception e) {
            e.printStackTrace();
        } finally {
        	if (canvas != null) {
        		mSurHolder.unlockCanvasAndPost(canvas);
        	}
        }
	}
}
