/*
 * Receives a camera's JPEG stream over UDP and turns each frame into a round, rotated bitmap.
 * connect starts a decode thread and a receive thread. The receive thread rebuilds each frame from
 * its datagrams and checks its JPEG trailer. It then decodes the frame, crops a centred square,
 * rotates it by the sensor angle plus the swipe offset and masks it to a circle. Frames are queued
 * in avFrameQueue, which the decode thread drains into the YUV and play-state callbacks. While
 * recording is on, the frames are also copied to avRecordingFrameQueue, which the recording thread
 * encodes to a file.
 */
package com.syvolio.earwish.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.Log;

import com.syvolio.earwish.tools.AxisRotate;
import com.syvolio.earwish.tools.Configuration;
import com.syvolio.earwish.tools.ConvertUtil;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.concurrent.locks.ReentrantLock;

public class NetVideoClient {
    private String hostIP;
    private int port;
    /**
     * Set by connect and cleared by disconnect only after both worker threads have reached
     * TERMINATED.
     */
    private boolean connect=false;
    private boolean isRecording=false;
    private boolean isPlaying=false;
    /**
     * While true, the decode and recording threads stop taking frames and sleep 33 ms per pass,
     * but the receive thread keeps adding to both queues.
     */
    private boolean isPausePlay;
    public boolean isPausePlay() {
        return isPausePlay;
    }

    public void setPausePlay(boolean pausePlay) {
        isPausePlay = pausePlay;
    }
    private float ajustDegree=0;
    /**
     * Multiplies swipeAngle in the receive loop, so 0 turns the swipe offset off and -1 reverses
     * it; for example, angle 30 and direction -1 subtract 30 degrees.
     */
    int swipDirection=0;
    double swipeAngle=0;
    private static String TAG = "NetVideoClient";
    ThreadDecodeVideo threadDecodeVideo;
    ThreadReceiveVideo threadReceiveVideo;
    ThreadRecordingVideo threadRecordingVideo;
    /**
     * Filled only by the receive thread and drained only by the decode thread; the receive thread
     * clears it when it starts.
     */
    AVFrameQueue avFrameQueue = new AVFrameQueue();
    /**
     * Fed only while isRecording is true and cleared on every decoded frame while it is false, so
     * a new recording never starts with old frames.
     */
    AVFrameQueue avRecordingFrameQueue = new AVFrameQueue();
    /**
     * Serialises startRecording and stopRecording so two callers cannot create or tear down
     * threadRecordingVideo at the same time.
     */
    ReentrantLock recordingLocker = new ReentrantLock();

    /**
     * Volatile because the worker threads read it without holding the monitor; each reader copies
     * it to a local once, so a concurrent unregister cannot null it between the check and the
     * call.
     */
    protected volatile IYUVCallback mYUVCallback = null;
    protected IPlayStateCallback mPlayStateCallback = null;
    public void setSwipDirection(int swipDirection) {
        Log.i(TAG, "swipDirection:" + swipDirection);
        this.swipDirection = swipDirection;
    }
    public int getSwipDirection() {
        return swipDirection;
    }
    public void setSwipeAngle(double swipeAngle) {
        Log.i(TAG, "swipAngle:" + swipeAngle);
        this.swipeAngle = swipeAngle;
    }
    public double getSwipeAngle() {
        return swipeAngle;
    }

    public NetVideoClient() {
    }

    /**
     * Returns a new diameter-by-diameter ARGB bitmap with black corners and the source painted
     * inside a circle touching all four edges.
     */
    public Bitmap getCircularBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int diameter = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        canvas.drawColor(Color.BLACK);
        // The shader maps source pixels from the top-left corner, so a non-square source shows
        // only its top-left diameter-square area; the receive loop always passes a square.
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        float radius = diameter / 2.0f;
        canvas.drawCircle(radius, radius, radius, paint);
        return output;
    }
    /**
     * Clamps the requested rectangle to the bitmap bounds before cropping; for example, x=-10 and
     * width 100 on a 50-wide bitmap gives posX 0 and width 50. It returns null when nothing is
     * left.
     */
    public Bitmap cropBitmap(Bitmap originalBitmap, float x, float y, float width, float height) {
        if (originalBitmap == null || width <= 0 || height <= 0) {
            return null;
        }
        int originalWidth = originalBitmap.getWidth();
        int originalHeight = originalBitmap.getHeight();
        float posX = Math.max(0, x);
        float posY = Math.max(0, y);
        float endX = Math.min(posX + width, originalWidth);
        float endY = Math.min(posY + height, originalHeight);
        width = endX - posX;
        height = endY - posY;
        // Reached when the start lies past the right or bottom edge, which makes the clamped width
        // or height zero or negative.
        if (width <= 0 || height <= 0) {
            return null;
        }
        return Bitmap.createBitmap(originalBitmap, (int)posX, (int)posY, (int)width, (int)height);
    }
    /**
     * Returns the same instance for 0 degrees; otherwise it returns a new bitmap whose size is the
     * bounding box of the rotated image, with filtering on.
     */
    public Bitmap rotateBitmap(Bitmap bitmapOrg,float degrees){
        if (bitmapOrg == null || degrees == 0) {
            return bitmapOrg;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees, bitmapOrg.getWidth() / 2f, bitmapOrg.getHeight() / 2f);
        // Rotating 45 degrees turns a 480x480 input into about 679x679 pixels, which is why the
        // receive loop crops the centre back out afterwards.
        return Bitmap.createBitmap(bitmapOrg, 0, 0, bitmapOrg.getWidth(), bitmapOrg.getHeight(), matrix, true);
    }

    /**
     * Stores the target before starting the threads, because the receive thread reads hostIP and
     * port when it sends its start request. Calling it again while connected only updates the
     * target.
     */
    public synchronized void connect(String ip, int port) {
        Log.i(TAG, "connect");
        hostIP = ip;
        this.port = port;
        connect = true;

        // A null check rather than a state check, so repeated connects never start a second decode
        // or receive thread.
        if (threadDecodeVideo == null) {
            threadDecodeVideo = new ThreadDecodeVideo();
            threadDecodeVideo.startThread();
        }

        if (threadReceiveVideo == null) {
            Log.i(TAG, "start threadReceiveVideo");
            threadReceiveVideo = new ThreadReceiveVideo();
            threadReceiveVideo.startThread();
        }
        Log.i(TAG, "connect end");
    }

    /**
     * Repeats stopThread every 30 ms until each thread reports TERMINATED. The receive thread only
     * re-checks isRunning after a packet arrives or its 500 ms socket timeout, so this call can
     * block for at least that long.
     */
    public synchronized void disconnect() {
        Log.i(TAG, "disconnect");
        while (threadDecodeVideo != null && threadDecodeVideo.getState() != Thread.State.TERMINATED) {
            threadDecodeVideo.stopThread();
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        while (threadReceiveVideo != null && threadReceiveVideo.getState() != Thread.State.TERMINATED) {
            threadReceiveVideo.stopThread();
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // The references are nulled only after both threads have ended, so a later connect always
        // creates fresh threads.
        threadDecodeVideo = null;
        threadReceiveVideo = null;
        connect = false;
        Log.i(TAG, "disconnect end");
    }
    /**
     * Does nothing if a recording thread already exists, so a second path passed during a
     * recording is ignored.
     */
    public void startRecording( String recording_path) {
        recordingLocker.lock();
        try {
            if (threadRecordingVideo == null) {
                this.threadRecordingVideo = new ThreadRecordingVideo(recording_path);
                threadRecordingVideo.startThread();
                isRecording = true;
            }
        } finally {
            recordingLocker.unlock();
        }
    }
    /**
     * Waits for the recording thread to end before clearing the queue, so the encoder is released
     * and the file renamed before the next recording can start.
     */
    public void stopRecording() {
        recordingLocker.lock();
        try {
            if (threadRecordingVideo != null) {
                threadRecordingVideo.stopThread();
            }

            while (threadRecordingVideo != null && threadRecordingVideo.getState() != Thread.State.TERMINATED) {
                threadRecordingVideo.stopThread();
                try {
                    Thread.sleep(30);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            avRecordingFrameQueue.removeAll();
            threadRecordingVideo = null;
            isRecording = false;
        } finally {
            recordingLocker.unlock();
        }
    }

    /**
     * Only one YUV listener is held; registering replaces any previous one.
     */
    public void registerYUVDataListener(IYUVCallback objCallback) {
        synchronized (this) {
            mYUVCallback = objCallback;
        }
    }

    public void unregisterYUVDataListener(IYUVCallback objCallback) {
        synchronized (this) {
            if (mYUVCallback == objCallback) {
                mYUVCallback = null;
            }
        }
    }

    /**
     * True from connect until disconnect has finished, whether or not frames are arriving.
     */
    public boolean getVideoTaskExist() {
        return threadDecodeVideo != null;
    }

    public void registerPlayStateListener(IPlayStateCallback objCallback) {
        mPlayStateCallback = objCallback;
    }

    public void unregisterPlayStateListener(IPlayStateCallback objCallback) {
        if (mPlayStateCallback == objCallback) {
            mPlayStateCallback = null;
        }
    }

    public boolean isConnected() {
        return this.connect;
    }

    /**
     * Returns the JPEG length when the buffer starts with the JPEG start marker and ends with a
     * 5-byte trailer; otherwise it returns 0. The trailer is one byte followed by an int that must
     * equal that length.
     */
    public int checkJpegEnding(byte[] packet_buf, int pkt_len) {
        if (pkt_len < 7) {
            return 0;
        }

        if (packet_buf[0] != (byte) 0xff || packet_buf[1] != (byte) 0xd8) {
            return 0;
        }

        // With pkt_len 1005, the end marker must sit at 998 and 999, and the int read at 1001 must
        // equal 1000; the result is 1000 bytes, indices 0 through 999. The byte at 1000 is not
        // checked.
        if (packet_buf[pkt_len - 7] == (byte) 0xff && packet_buf[pkt_len - 6] == (byte) 0xd9
                && ConvertUtil.byteArrayToInt(packet_buf, pkt_len - 4) == pkt_len - 5) {
            return pkt_len - 5;
        }

        return 0;
    }
    /**
     * Hands queued frames one by one to the YUV callback and reports each frame's timestamp,
     * bracketed by start and end play states.
     */
    private class ThreadDecodeVideo extends BaseThread {
        private byte[] yuvBuffer = null;
        private boolean isDecodeBuffer = false;

        public byte[] getYuvBuffer() {
            L.i(TAG,"yuv buffer: "+ isDecodeBuffer);
            if (!isDecodeBuffer) {
                return null;
            } else {
                return yuvBuffer;
            }
        }

        @Override
        public void run() {
            System.gc();
            L.i(TAG, "===ThreadDecodeVideo start===");

            long utc_time = 0;

            if (mPlayStateCallback != null) {
                mPlayStateCallback.callbackState(IPlayStateCallback.PLAY_STATE_START, 0, 0, 0);
            }

            // Polls instead of blocking: it sleeps 33 ms when the queue is empty or play is
            // paused, and 10 ms after an empty frame.
            while (isRunning) {
                if (avFrameQueue.getCount() > 0) {
                    if (!isPausePlay()) {
                        AVFrame frame_item = avFrameQueue.removeHead();
                        if (frame_item == null) {
                            continue;
                        }
                        if (frame_item.getFrmSize() > 0) {
                            IYUVCallback callback = mYUVCallback;
                            if (callback != null) {
                                callback.receiveFrameDataObj(frame_item);
                            }

                            if (mPlayStateCallback != null) {
                                utc_time = frame_item.getTimestamp();
                                mPlayStateCallback.callbackPlayUTC(utc_time);
                            }
                        } else {
                            sleep(10);
                        }
                    } else {
                        sleep(33);
                    }
                } else {
                    sleep(33);
                }
            }

            isDecodeBuffer = false;
            if (mPlayStateCallback != null) {
                mPlayStateCallback.callbackState(IPlayStateCallback.PLAY_STATE_END, 0, 0, 0);
            }

            L.i(TAG, "===ThreadDecodeVideo exit===");
            System.gc();
        }
    }

    /**
     * Owns the UDP socket. Each outer pass opens a socket, sends the start request and runs the
     * receive loop. After a failure it closes everything, waits 3 s and starts again.
     */
    private class ThreadReceiveVideo extends BaseThread {
        private DatagramSocket datagramSocket = null;

        @Override
        public void stopThread() {
            super.stopThread();
        }

        /**
         * Sends the request both to the broadcast address and to hostIP on the same port, so the
         * device is reached even when hostIP is not its current address.
         */
        private synchronized void startVideo() {
            startVideo(Configuration.BROADCAST_IP);
            startVideo(hostIP);
        }

        private synchronized void stopVideo() {
            stopVideo(Configuration.BROADCAST_IP);
            stopVideo(hostIP);
        }

        /**
         * Does nothing before the socket exists or after close; send failures are only printed, so
         * the caller continues either way.
         */
        private synchronized void startVideo(String ip) {
            if (datagramSocket == null) {
                return;
            }
            try {
                byte[] msg = {' ', 'F'};
                InetSocketAddress address = new InetSocketAddress(ip, port);
                DatagramPacket packet = new DatagramPacket(msg, 0, msg.length, address);
                datagramSocket.send(packet);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Mirrors startVideo with the other two-byte message; it is also skipped when the socket
         * is already closed.
         */
        private synchronized void stopVideo(String ip) {
            if (datagramSocket == null) {
                return;
            }
            try {
                byte[] msg = {' ', '7'};
                InetSocketAddress address = new InetSocketAddress(ip, port);
                DatagramPacket packet = new DatagramPacket(msg, 0, msg.length, address);
                datagramSocket.send(packet);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Nulls the field so that later startVideo or stopVideo calls become no-ops instead of
         * using a closed socket.
         */
        private synchronized void close() {
            if (datagramSocket != null) {
                datagramSocket.close();
            }
            datagramSocket = null;
        }

        /**
         * True when every byte of a1 matches a2 starting at startPosition and a2 is long enough;
         * an empty a1 always gives true.
         */
        public boolean isEqual(byte[] a1, byte[] a2, int startPosition) {
            int i = 0;
            while (i < a1.length) {
                if (startPosition + i >= a2.length || a1[i] != a2[startPosition + i]) {
                    return false;
                }
                i++;
            }
            return true;
        }

        @Override
        public void run() {
            System.gc();
            L.i(TAG, "===ThreadReceiveVideo start===" + "isRunning:" + isRunning);

            // Limits the stall counter in the receive loop: it counts 0 to 9 and wraps, so
            // receiveFrameLoss fires once for every ten passes made while frames are stalled.
            final int LOSE_FRAME_THRESHOLD = 8;

            // 1 MiB is the largest frame that can be assembled; larger frames are dropped by the
            // overflow check below.
            final int JPEG_MAX_LEN = 1048576;
            final int VIDEO_REC_BUF_LEN = 4096;
            // Drops frames left over from an earlier connection before new ones arrive.
            avFrameQueue.removeAll();
            byte[] jpeg_buf = null;
            byte[] recv_buf = null;
            long lastTs = 0;
            while (isRunning) {
                try {
                    // New buffers on every reconnect attempt, because the previous ones are nulled
                    // after each failure.
                    jpeg_buf = new byte[JPEG_MAX_LEN];
                    recv_buf = new byte[VIDEO_REC_BUF_LEN];
                    lastTs = System.currentTimeMillis();
                    DatagramPacket packet = new DatagramPacket(recv_buf, recv_buf.length);
                    datagramSocket = new DatagramSocket();
                    // The 500 ms timeout lets the loop re-check isRunning and resend the start
                    // request when the stream goes quiet.
                    datagramSocket.setSoTimeout(500);
                    startVideo();
                    int lastFrameId = -1;
                    int lastOffset = 0;
                    int pkt_count = 0;
                    long loseFrameCnt = 0;
                    while (isRunning) {
                        try {
                            datagramSocket.receive(packet);

                            int headOffset = packet.getOffset();
                            // Datagrams without the two marker bytes are skipped; the assembly
                            // state is left untouched.
                            if (packet.getData()[0] != (byte) 0x55 || packet.getData()[1] != (byte) 0xaa) {
                                Log.i(TAG, "recv prefix error");
                                continue;
                            }
                            // Header layout read below: frame id at +2, flags at +3, packet count
                            // at +4, pktID at +5, total length at +8, three sensor ints at +12,
                            // +16 and +20, and 28 header bytes in all.
                            int frameId = packet.getData()[headOffset + 2] & 0xFF;
                            int flags = packet.getData()[headOffset + 3] & 0xFF;
                            int recvLen = ConvertUtil.byteArrayToInt(packet.getData(), headOffset + 8);

                            if (lastFrameId == -1) {
                                lastFrameId = frameId;
                                lastOffset = 0;
                                pkt_count = 0;
                            }

                            // A new frame id restarts assembly, so leftover chunks of an
                            // incomplete frame are discarded instead of being joined to the next
                            // one.
                            if (lastFrameId != frameId) {
                                lastFrameId = frameId;
                                lastOffset = 0;
                                pkt_count = 0;
                            }

                            // The declared length must match the bytes actually received, which
                            // rejects truncated or merged datagrams.
                            if (recvLen != packet.getLength()) {
                                continue;
                            }
                            int bIsJpegPacket = flags;
                            int frameMaxPkts = 0;
                            int pktID = 0;
                            double Mx = 0;
                            double My = 0;
                            double Mz = 0;
                            double axisAngle = 0;
                            // Only flag value 1 carries the packet count, pktID and orientation;
                            // for other packets these stay 0, and their payload is only appended.
                            if (1 == bIsJpegPacket) {
                                frameMaxPkts = packet.getData()[headOffset + 4] & 0xFF;
                                pktID = packet.getData()[headOffset + 5] & 0xFF;
                                Mz = ConvertUtil.byteArrayToInt(packet.getData(), headOffset + 12);
                                Mx = ConvertUtil.byteArrayToInt(packet.getData(), headOffset + 16);
                                My = ConvertUtil.byteArrayToInt(packet.getData(), headOffset + 20);
                                AxisRotate axisRotate = AxisRotate.getInstance();
                                // Note that the ints are passed in the order Mx, Mz, My.
                                axisAngle = axisRotate.getAngle((int)Mx, (int)Mz, (int)My);
                            }

                            int offset = packet.getLength();
                            // Payload starts after the 28-byte header; headOffset and getOffset
                            // are both 0 here, because the packet wraps recv_buf from index 0.
                            int offsetJpegData = headOffset + packet.getOffset() + 28; // 28 - sizeof(UDP_JPG_HEADER)
                            int dataJpegLength = offset - 28;
                            if (dataJpegLength > 0) {
                                // A chunk that begins with the JPEG start marker restarts assembly
                                // at offset 0, even if the frame id did not change.
                                if (packet.getData()[offsetJpegData] == (byte) 0xff && packet.getData()[offsetJpegData + 1] == (byte) 0xd8) {
                                    lastOffset = 0;
                                    pkt_count = 0;
                                }

                                // Discards the whole partial frame rather than writing past the 1
                                // MiB buffer.
                                if (lastOffset + dataJpegLength > jpeg_buf.length) {
                                    Log.i(TAG, "jpeg frame too large, dropped");
                                    lastOffset = 0;
                                    pkt_count = 0;
                                    continue;
                                }
                                System.arraycopy(packet.getData(), offsetJpegData, jpeg_buf, lastOffset, dataJpegLength);
                                lastOffset += dataJpegLength;
                            }
                            pkt_count++;

                            // Every flag-1 packet ends an assembly attempt: lastOffset is reset
                            // below whether or not a frame was decoded. pkt_count is reset only by
                            // a new frame id or a start marker.
                            if (1 == bIsJpegPacket) {
                                int jpegLen = checkJpegEnding(jpeg_buf, lastOffset);
                                // Both checks are required: a valid trailer, and exactly
                                // frameMaxPkts packets counted. For example, a frame split into 3
                                // datagrams is rejected if one of them was lost.
                                if (jpegLen != 0 && frameMaxPkts == pkt_count) {
                                    Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg_buf, 0, jpegLen);
                                    if (bitmap == null) {
                                        lastOffset = 0;
                                        continue;
                                    }
                                    // Takes the centred square whose side is the height; for a
                                    // 640x480 frame this is x=80, 480x480. This assumes the frame
                                    // is wider than it is tall.
                                    Bitmap squareBitmap = cropBitmap(bitmap, bitmap.getWidth() / 2.0F - bitmap.getHeight() / 2.0F, 0, bitmap.getHeight(), bitmap.getHeight());
                                    // The final angle is the sensor angle plus swipeAngle times
                                    // swipDirection; for example, 10 + 30 * -1 gives -20 degrees.
                                    double tmp_deg = axisAngle + (float) getSwipeAngle() * getSwipDirection();
                                    Bitmap rotatedBitmap = rotateBitmap(squareBitmap, (float) tmp_deg);
                                    // Cut the original square back out of the center of the rotated image
                                    Bitmap centerBitmap = cropBitmap(rotatedBitmap, rotatedBitmap.getWidth() / 2.0F - squareBitmap.getHeight() / 2.0F, rotatedBitmap.getHeight() / 2.0F - squareBitmap.getHeight() / 2.0F, squareBitmap.getHeight(), squareBitmap.getHeight());
                                    bitmap = getCircularBitmap(centerBitmap);

                                    // A snap frame keeps its JPEG bytes, which onSnapshot saves.
                                    avFrameQueue.addLast(pktID == 1 ? new AVFrame(System.currentTimeMillis(), tmp_deg, jpeg_buf, 0, jpegLen, pktID)
                                            : new AVFrame(System.currentTimeMillis(),tmp_deg,bitmap,pktID));

                                    // Each recording frame gets the circular bitmap, never the
                                    // snapshot JPEG bytes.
                                    if (isRecording) {
                                        avRecordingFrameQueue.addLast(new AVFrame(System.currentTimeMillis(),tmp_deg,bitmap,pktID));
                                    } else {
                                        avRecordingFrameQueue.removeAll();
                                    }
                                    // Only a successfully decoded frame advances lastTs, which
                                    // drives the stall check below.
                                    lastTs = System.currentTimeMillis();
                                } else {
                                    Log.i(TAG, String.format("pkt count error: %d -> %d", frameMaxPkts, pkt_count));
                                }
                                lastOffset = 0;
                            }
                        } catch (SocketTimeoutException e) {
                            // A timeout means no datagram arrived for 500 ms; the start request is
                            // sent again and the same socket is kept.
                            L.i(TAG, "SocketTimeoutException and send startVideo");
                            startVideo();
                        } catch (IOException e) {
                            // Any other failure leaves the inner loop so the outer loop can close
                            // the socket and rebuild it.
                            Thread.sleep(100);
                            break;
                        } catch (Exception e) {
                            Thread.sleep(100);
                            break;
                        }
                        //時間檢查
                        if (System.currentTimeMillis() - lastTs > 1000) {
                            IYUVCallback callback = mYUVCallback;
                            // Fires after more than 1 s without a decoded frame. The callback is
                            // called only when the counter is 0, and the counter is never reset by
                            // a good frame.
                            if (loseFrameCnt == 0 && callback != null) {
                                callback.receiveFrameLoss();
                            }
                            if (loseFrameCnt > LOSE_FRAME_THRESHOLD) {
                                loseFrameCnt = 0;
                            } else {
                                loseFrameCnt++;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Runs after each inner-loop exit. The 3 s wait is skipped when stopping, so
                // shutdown does not pay that delay.
                stopVideo();
                close();
                jpeg_buf = null;
                recv_buf = null;
                if (isRunning) {
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Sent again on final exit, because the outer loop may end without another pass.
            stopVideo();
            L.i(TAG, "===ThreadReceiveVideo exit===");
            close();
        }
    }

    /**
     * Encodes queued bitmaps into recordingPath. It decodes JPEG bytes when a frame has no bitmap,
     * and renames the file when it stops.
     */
    private class ThreadRecordingVideo extends BaseThread {
        public String recordingPath;

        private ThreadRecordingVideo(String recordingPath) {
            this.recordingPath = recordingPath;
        }

        @Override
        public void run() {
            System.gc();
            L.i(TAG, "===ThreadRecordingVideo start===");

            if (mPlayStateCallback != null) {
                mPlayStateCallback.callbackState(IPlayStateCallback.PLAY_STATE_RECORDING_START, 0, 0, 0);
            }

            AvcEncoder avcEnc = null;
            long utc_time = 0;
            while (isRunning) {
                if (avRecordingFrameQueue.getCount() > 0) {
                    if (!isPausePlay()) {
                        AVFrame frame_item = avRecordingFrameQueue.removeHead();
                        if (frame_item == null) {
                            continue;
                        }

                        if (frame_item.getFrmSize() > 0) {
                            if (frame_item != null) {
                                Bitmap bitmap = frame_item.getBitmap();
                                if (bitmap == null) {
                                    bitmap = BitmapFactory.decodeByteArray(frame_item.getFrmData(), 0, frame_item.getFrmSize());
                                }
                                if (bitmap != null) {
                                    // The encoder is created from the first usable frame, so every
                                    // later frame is assumed to have the same size.
                                    if (avcEnc == null) {
                                        avcEnc = new AvcEncoder(bitmap.getWidth(), bitmap.getHeight(), recordingPath);
                                    }

                                    // writeBmp returns a time value that is sent to the play-state
                                    // listener with each recorded frame.
                                    utc_time = avcEnc.writeBmp(bitmap, frame_item.getTimestamp());
                                    if (mPlayStateCallback != null) {
                                        mPlayStateCallback.callbackState(IPlayStateCallback.PLAY_STATE_RECORD_ING, 0, 0, utc_time);
                                    }
                                }
                            }
                        } else {
                            sleep(33);
                        }
                    } else {
                        sleep(33);
                    }
                } else {
                    sleep(33);
                }
            }

            // Stays null if no frame was recorded; then nothing is released and the file rename
            // below depends only on whether the file exists.
            if (avcEnc != null) {
                avcEnc.realese();
            }
            if (mPlayStateCallback != null) {
                mPlayStateCallback.callbackState(IPlayStateCallback.PLAY_STATE_RECORDING_END, 0, 0, 0);
            }

            L.i(TAG, "===ThreadRecordingVideo exit===");
            System.gc();

            // Replaces every ".temp" in the path with ".mp4"; a path without ".temp" is renamed to
            // itself.
            File file = new File(recordingPath);
            if (file.exists()) {
                file.renameTo(new File(recordingPath.replace(".temp", ".mp4")));
            }
        }
    }
}
