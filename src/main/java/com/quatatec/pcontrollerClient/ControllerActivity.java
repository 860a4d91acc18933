/*
 * Turns the phone into a remote pointer and key pad: finger movement, button presses and a
 * vertical drag strip become text commands, built by CommandFactory, that a background SendThread
 * sends by UDP to port 2500 of a server. Each command goes into commandQueue under the sendThread
 * monitor, and the thread takes commands out in order, so the UI thread never waits on the
 * network. When no "IP" extra arrives, a ReceiveThread listens for broadcasts on port 3200 and
 * hands each new sender to uiHandler, which sets serverIp. onDestroy stops both threads by
 * clearing their flags, interrupting and closing sockets.
 */
package com.quatatec.pcontrollerClient;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

public class ControllerActivity extends Activity {

    /**
     * Display size in pixels, read in onCreate and used as the divisor when mouse deltas are
     * scaled.
     */
    private int screenWidth;
    private int screenHeight;


    private Button menuButton;
    private Button scrollButton;
    private Button leftButton;
    private Button backButton;
    private Button homeButton;
    private Button keyboardButton;
    private ImageView imageView;



    /**
     * Message.what code that uiHandler acts on; any other code is ignored.
     */
    private static final int MSG_SERVER_FOUND = 100;

    /**
     * Destination host for every packet, set from the "IP" extra or by uiHandler. SendThread reads
     * it again for each packet, so a later discovery redirects the traffic.
     */
    private String serverIp = null;

    /**
     * Loop flags for the two threads; only onDestroy clears them.
     */
    private boolean receiving = true;
    private boolean sending = true;
    private ReceiveThread receiveThread = null;
    private SendThread sendThread = null;
    /**
     * Each socket is closed in its thread's finally block; onDestroy also closes them so a blocked
     * thread wakes up.
     */
    private DatagramSocket receiveSocket = null;
    private DatagramSocket sendSocket = null;
    /**
     * Discovered "payload:ip" strings, guarded by their own monitor because ReceiveThread reads
     * the list while uiHandler appends on the UI thread.
     */
    private ArrayList<String> foundServers = new ArrayList<String>();
    /**
     * Pending commands in FIFO order, guarded by the sendThread monitor on both the producing and
     * the consuming side.
     */
    private Queue<String> commandQueue = new LinkedList<String>();


    /**
     * Last raw screen position of a one-finger move. -1 means no previous point, so the next move
     * sends a zero delta.
     */
    private float lastRawY = -1;
    private float lastRawX = -1;
    /**
     * Last positions of the first two pointers, also -1 until set, used by sendMultiTouch.
     */
    private float[] lastPointerY = {-1, -1};
    private float[] lastPointerX = {-1, -1};

    /**
     * Double-tap state for handleTap: tapCount goes from 0 to 1 to 2 and is reset to 0 after the
     * second tap.
     */
    private long firstTapTime;
    private long secondTapTime;
    private int tapCount;
    private boolean unusedFlag = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_controller);

        scrollButton = (Button) findViewById(R.id.scroll_button);
        leftButton = (Button) findViewById(R.id.left_button);
        keyboardButton = (Button) findViewById(R.id.keyboard_button);
        homeButton = (Button) findViewById(R.id.home_button);
        menuButton = (Button) findViewById(R.id.menu_button);
        backButton = (Button) findViewById(R.id.back_button);

        // All buttons except the scroll strip share buttonTouchListener, which dispatches on the
        // view id; the strip uses dragTouchListener.
        leftButton.setOnTouchListener(buttonTouchListener);
        backButton.setOnTouchListener(buttonTouchListener);
        keyboardButton.setOnTouchListener(buttonTouchListener);
        homeButton.setOnTouchListener(buttonTouchListener);
        menuButton.setOnTouchListener(buttonTouchListener);
        scrollButton.setOnTouchListener(dragTouchListener);


        // Started before serverIp is known; until it is set, sendSocket drops commands and the
        // thread waits on an empty queue.
        startSendThread();

        serverIp = this.getIntent().getStringExtra("IP");
        // Discovery runs only without an "IP" extra; with one, port 3200 is never opened.
        if (serverIp == null) {
            startReceiveThread();
        }

        //获取手机的分辨率
        Display display = this.getWindowManager().getDefaultDisplay();
        // Set after the threads start, but before any touch event can arrive, since those are
        // delivered after onCreate returns.
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the flags alone does not wake a thread blocked in wait() or receive(). Closing
        // the sockets makes a pending receive or send throw, which ends those threads.
        // Interrupting the send thread ends its wait().
        receiving = false;
        sending = false;
        if (sendThread != null) {
            sendThread.interrupt();
        }
        if (receiveSocket != null) {
            receiveSocket.close();
        }
        if (sendSocket != null) {
            sendSocket.close();
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        Log.e("action =", action + "");
        switch (action) {

            // Each move on the activity's own touch handling becomes a relative pointer move.
            case MotionEvent.ACTION_MOVE:
                handleMouseMove(event);
                break;
            case MotionEvent.ACTION_CANCEL:
            // Ending or cancelling the gesture resets every stored position to -1, so the next
            // gesture's first move starts at zero instead of jumping by the distance between
            // gestures.
            case MotionEvent.ACTION_UP:
                lastRawX = -1;
                lastRawY = -1;
                for (int i = 0; i < 2; i++) {
                    lastPointerX[i] = -1;
                    lastPointerY[i] = -1;
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    //用于检测鼠标的双击
    public void handleTap(MotionEvent event) {
        // Taps at 0 ms and 600 ms send a left down and up; taps 1500 ms apart send nothing. Both
        // cases reset the state, so a third tap starts a new pair.
        tapCount++;
        if (tapCount == 1) { //  如果是第一击

            firstTapTime = System.currentTimeMillis();//获取系统当前时间
        } else if (tapCount == 2) { //如果第二击

            secondTapTime = System.currentTimeMillis();
            if (secondTapTime - firstTapTime < 1000) { //  判断第二击发生的时间, 如果小于1秒中发生认为是双击

                sendLeftDown(event);
                sendLeftUp(event);
            }
            //恢复初始状态
            tapCount = 0;
            firstTapTime = 0;
            secondTapTime = 0;

        }
    }

    /**
     * Passes the event's own action with the given x and y to the flash-event builder; every call
     * in dragTouchListener passes 0 for x.
     */
    public void sendMouseEvent(MotionEvent event, float x, float y) {
        sendSocket(CommandFactory.buildMouseFlashEvent(
                event.getDownTime(),
                event.getEventTime(),
                event.getAction(),
                x,
                y));

    }

    //是否有别的点按下
    public void sendMultiTouch(MotionEvent event, int action) {


        //判断两个触点中那个点的移动量大就用那个点

        float tempx[] = new float[2];
        float tempy[] = new float[2];

        float lastx = 0;
        float lasty = 0;

        // With two or more pointers, each axis takes the delta of whichever of the first two
        // pointers moved further, and pointer 1 wins a tie. For example, x deltas of 5 and -12
        // give -12.
        if (event.getPointerCount() >= 2) {
            for (int i = 0; i < 2; i++) {
                // While a slot still holds -1, its delta is the coordinate plus 1.
                tempx[i] = event.getX(i) - lastPointerX[i];
                tempy[i] = event.getY(i) - lastPointerY[i];

                lastPointerX[i] = event.getX(i);
                lastPointerY[i] = event.getY(i);
            }
            if (Math.abs(tempx[0]) > Math.abs(tempx[1])) {
                lastx = tempx[0];
            } else {
                lastx = tempx[1];
            }

            if (Math.abs(tempy[0]) > Math.abs(tempy[1])) {
                lasty = tempy[0];
            } else {
                lasty = tempy[1];
            }
        } else {
            // With one pointer only slot 0 is updated; slot 1 keeps its old value.
            lastx = event.getX(0) - lastPointerX[0];
            lasty = event.getY(0) - lastPointerY[0];
            lastPointerX[0] = event.getX(0);
            lastPointerY[0] = event.getY(0);
        }

        // Dividing and then multiplying by the same size gives back the chosen delta, up to float
        // rounding.
        lastx = lastx / screenWidth;
        lasty = lasty / screenHeight;

        Log.e("lastx, lasty", lastx + " , " + lasty);

        sendSocket(CommandFactory.buildMouseEvent(
                event.getDownTime(),
                event.getEventTime(),
                action,
                lastx * screenWidth,
                lasty * screenHeight));

    }

    /**
     * A click is sent as an ACTION_DOWN mouse event at 0,0 with the triggering event's times;
     * sendLeftUp pairs it with ACTION_UP.
     */
    public void sendLeftDown(MotionEvent event) {
        sendSocket(CommandFactory.buildMouseEvent(
                event.getDownTime(),
                event.getEventTime(),
                MotionEvent.ACTION_DOWN,
                0,
                0));
    }

    public void sendLeftUp(MotionEvent event) {
        sendSocket(CommandFactory.buildMouseEvent(
                event.getDownTime(),
                event.getEventTime(),
                MotionEvent.ACTION_UP,
                0,
                0));


    }

    public void handleMouseMove(MotionEvent event) {

        float x = 0;
        float y = 0;

        // Both values must be set. On the first move after a reset, x and y stay 0, but the
        // position is still stored and a zero move is sent.
        if (lastRawX != -1 && lastRawY != -1) {
            // The delta is scaled to a width of 500 units and truncated: 100 px on a 1000 px wide
            // screen gives 50, and 3 px on 1080 px gives 1.38, which becomes 1.
            x = (int) ((event.getRawX() - lastRawX) * 500 / screenWidth);
            y = (int) ((event.getRawY() - lastRawY) * 500 / screenHeight);
        }

        lastRawX = event.getRawX();
        lastRawY = event.getRawY();

        // The raw MotionEvent action is sent, which is ACTION_MOVE when the call comes from
        // onTouchEvent.
        sendSocket(CommandFactory.buildMouseEvent(
                event.getDownTime(),
                event.getEventTime(),
                event.getAction(),
                x,
                y));
    }

    public String extractIp(String data) {
        int i;

        for (i = data.length() - 1; i >= 0; i--) {
            if (data.charAt(i) == ':') break;
        }

        String ip = data.substring(i + 1, data.length());

        return ip;
    }

    public void startReceiveThread() {
        try {
            // If binding fails, the error is only printed and no discovery runs, so without an
            // "IP" extra serverIp stays null and every command is dropped.
            DatagramSocket ds = new DatagramSocket(3200);
            ds.setBroadcast(true);
            receiveThread = new ReceiveThread(ds);
            receiveThread.start();

        } catch (SocketException e1) {
            System.out.println("接收IP的Socket错了");
            e1.printStackTrace();
        } catch (Exception e) {

            System.out.println("接收IP的Socket错了");
            e.printStackTrace();
        }

    }

    public void startSendThread() {
        try {
            // If the constructor cannot bind port 2500, the exception is swallowed and sendThread
            // stays null, so sendSocket returns at once for every command.
            sendThread = new SendThread();
            sendThread.start();
        } catch (Exception e) {

        }
    }

    /**
     * Commands are dropped silently until serverIp is set, either from the "IP" extra or from a
     * discovered server. It synchronizes on sendThread, so it needs startSendThread to have run
     * first, or the monitor is null.
     * Commands are dropped too while sendThread is null.
     */
    public void sendSocket(String data) {
        if (sendThread == null) {
            return;
        }
        if (serverIp != null) {
            synchronized (sendThread) {
                commandQueue.offer(data);
                sendThread.notify(); //发送command 到队列，唤醒sendThread 发送命令
            }
        }
    }

    public View.OnTouchListener buttonTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Only press and release are acted on, so moves within a button are ignored. Returning
            // false leaves the event unconsumed.
            if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP) {
                switch (v.getId()) {
                    case R.id.left_button:
                        // Press maps to mouse down and release to mouse up, so holding the button
                        // holds the click.
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            sendLeftDown(event);
                        } else if ((event.getAction() == MotionEvent.ACTION_UP)) {
                            sendLeftUp(event);
                        }
                        break;

                    case R.id.back_button:
                        // Sent on both DOWN and UP with the raw action, so the receiver gets a
                        // press and a release.
                        sendSocket(CommandFactory.buildKeyEvent(
                                event.getDownTime(),
                                event.getEventTime(),
                                event.getAction(),
                                KeyEvent.KEYCODE_BACK));
                        break;
                    case R.id.keyboard_button:
                        // Acts on release only and passes serverIp on through the "IP" extra, the
                        // same key that onCreate reads.
                        if (event.getAction()==MotionEvent.ACTION_UP) {
                            Log.e("onTouchlistener", "mouse_keyboard");

                            // The socket is closed before finish(). The SendThread then fails on
                            // its next send and ends, which frees local port 2500 for the next
                            // activity.
                            // onDestroy also ends it while it waits, by interrupting it.
                            sendSocket.close();

                            Intent in = new Intent(ControllerActivity.this, RemoteKeyboardActivity.class);
                            in.putExtra("IP", serverIp);
                            startActivity(in);
                            ControllerActivity.this.finish();
                        }
                        break;

                    case R.id.home_button:
                        // Home and menu follow the back button's pattern with their own key codes.
                        sendSocket(CommandFactory.buildKeyEvent(
                                event.getDownTime(),
                                event.getEventTime(),
                                event.getAction(),
                                KeyEvent.KEYCODE_HOME));
                        break;

                    case R.id.menu_button:
                        sendSocket(CommandFactory.buildKeyEvent(
                                event.getDownTime(),
                                event.getEventTime(),
                                event.getAction(),
                                KeyEvent.KEYCODE_MENU));
                        break;
                }

            }
            return false;
        }
    };

    /**
     * Moves the scroll button vertically and reports its offset as a fraction of screen height; on
     * release the button snaps back.
     */
    public View.OnTouchListener dragTouchListener = new View.OnTouchListener() {
        // Per-listener state: the press position and the view's original left and top.
        int lastX, lastY;
        int left,top;
        public boolean onTouch(View v, MotionEvent event) {

            int action = event.getAction();
            switch (action) {
                // Records where the view sat so UP can restore it, and sends a zero offset.
                case MotionEvent.ACTION_DOWN:
                    lastX = (int) event.getRawX();
                    lastY = (int) event.getRawY();

                    left =v.getLeft();
                    top =v.getTop();

                    sendMouseEvent(event,0,0);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Horizontal movement is held at 0, so the view moves only up and down, by the
                    // finger's vertical change since the last event.
                    int dx = 0;
                    int dy = (int) event.getRawY() - lastY;

                    int l = v.getLeft() + dx;
                    int b = v.getBottom() + dy;
                    int r = v.getRight() + dx;
                    int t = v.getTop() + dy;

                    v.layout(l, t, r, b);
                    lastX = (int) event.getRawX();
                    lastY = (int) event.getRawY();
                    v.postInvalidate();
                    // The offset since the press is doubled and divided by the screen height: 100
                    // px down on a 2000 px screen sends 0.1.
                    sendMouseEvent(event,0, (float) (v.getTop()-top)*2/screenHeight);

                    break;
                case MotionEvent.ACTION_UP:

                    // Puts the view back at its pressed position; layout has just reset top, so
                    // the offset sent below is 0.
                    int bottom =top + v.getHeight();
                    int right =left + v.getWidth();
                    v.layout(left,top,right,bottom);
                    v.postInvalidate();
                    sendMouseEvent(event,0, (float) (v.getTop()-top)/screenHeight);
                    break;
                default:
                    break;
            }

            return false;
        }

    };




    /**
     * Consumer of commandQueue; its own instance is the monitor that sendSocket notifies.
     */
    class SendThread extends Thread {
        /**
         * Binds local port 2500 and stores the socket in the outer sendSocket field; a bind
         * failure propagates to startSendThread.
         */
        public SendThread() throws Exception {


            //创建一个DatagramSocket对象
            sendSocket = new DatagramSocket(2500);
        }

        public void run() {

            try {
                while (sending) {
                    //一直等待队列有数据
                    String dataSource;
                    // The queue is checked in a while loop under the same monitor as offer, so
                    // neither a spurious wakeup nor a notify that came before wait can lose a
                    // command.
                    synchronized (this) {
                        while (commandQueue.isEmpty()) {
                            this.wait();
                        }

                        //从队列中获取数据
                        dataSource = commandQueue.poll();
                    }
                    Log.e("sendDataThread2", "dataSOurce  " + dataSource);

                    try {
                        //创建一个DatagramPacket对象作为待发送的数据包
                        byte[] data = dataSource.getBytes();
                        // The host is resolved from serverIp for each packet, and the packet goes
                        // to remote port 2500; the bytes use the platform's default charset.
                        DatagramPacket outgoing = new DatagramPacket(
                                data,
                                data.length,
                                InetAddress.getByName(serverIp),
                                2500);

                        sendSocket.send(outgoing);
                        System.out.println("发送数据到服务器");
                    } catch (IOException e) {
                        // A failed send loses only this command; the loop goes on with the next.
                        System.out.println("发送数据到服务器的socket出错");
                    }
                }

            } catch (Exception e) {
                // Reached when wait is interrupted or anything outside the inner try throws, which
                // ends the thread.
                System.out.println("发送数据到服务器的socket出错");
            } finally {
                // Closing here frees port 2500 however the loop ends.
                if (sendSocket != null) {
                    sendSocket.close();
                }
            }


        }

    }

    /**
     * Created on the UI thread with the activity, so setTitle and the write to serverIp run there.
     */
    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {

                case MSG_SERVER_FOUND:
                    System.out.println("执行Handler");
                    String serverInfo = (String) msg.obj;
                    synchronized (foundServers) {
                        foundServers.add(serverInfo);
                    }
                    ControllerActivity.this.setTitle(serverInfo);
                    // Each new server replaces serverIp, so the most recently discovered one
                    // becomes the target.
                    serverIp = extractIp(serverInfo);

                    Log.e("服务器的IP地址", serverIp);

                    break;
            }
        }
    };


    class ReceiveThread extends Thread {

        /**
         * Only records the socket in the outer field; startReceiveThread has already bound and
         * configured it.
         */
        public ReceiveThread(DatagramSocket dsocket) throws Exception {
            receiveSocket = dsocket;
        }


        public void run() {

            // One buffer is reused for every packet; getLength below limits the string to the
            // bytes of the current datagram, at most 8192.
            byte[] buffer = new byte[8192];
            try {
                while (receiving) {

                    // Waits 2 seconds before each receive, then blocks until a datagram arrives or
                    // the socket is closed.
                    Thread.sleep(2000);

                    DatagramPacket incoming = new DatagramPacket(buffer, buffer.length);

                    receiveSocket.receive(incoming);


                    //获取地址
                    String address = incoming.getAddress().toString();
                    // Drops the leading '/' that InetAddress.toString puts before the literal
                    // address.
                    String senderIp = address.substring(1);

                    //获取收到的数据
                    String data = new String(incoming.getData(), 0, incoming.getLength());

                    // The entry becomes "payload:ip". extractIp splits it at its last colon, and
                    // it counts as a new server when either part differs.
                    data += (":" + senderIp);

                    //检验是否已经搜索到

                    int flag = 0;
                    // Checks against the servers the handler has already recorded; new ones are
                    // posted to the UI thread instead of being added here.
                    synchronized (foundServers) {
                        for (int i = 0; i < foundServers.size(); i++) {
                            if (foundServers.get(i).equals(data)) {
                                flag = 1;
                                break;
                            }
                        }
                    }

                    //把数据显示到前台
                    if (flag == 0) {
                        System.out.println("搜索到的用户：" + data);

                        Message msg = new Message();
                        msg.obj = data;
                        msg.what = MSG_SERVER_FOUND;
                        uiHandler.sendMessage(msg);
                    }

                }


            } catch (Exception e) {
                // A closed socket or an interrupted sleep ends up here and ends the loop.
                System.out.println("接收IP地址的socket出错");

            } finally {
                System.out.println("关闭接收IP地址的socket");
                if (receiveSocket != null) {
                    receiveSocket.close();
                }
                // Set to null so that onDestroy's null check skips the socket that is already
                // closed.
                receiveSocket = null;
            }
        }
    }

}
