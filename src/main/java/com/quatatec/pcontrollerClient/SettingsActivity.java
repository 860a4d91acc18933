/*
 * Lists three mouse settings and turns each dialog choice into a command string from
 * CommandFactory, sent by UDP to the server address passed in the "IP" extra. A tap on the list
 * opens a dialog, and the dialog's listener maps the chosen index to a fixed value and calls
 * sendCommand, which queues the string and wakes a background SenderThread. That thread creates
 * the shared socket bound to local port 2500. It takes commands one at a time under its own
 * monitor and sends each to port 2500 on the server. onDestroy stops the loop and closes the
 * socket.
 */
package com.quatatec.pcontrollerClient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class SettingsActivity extends Activity {
    
    private ListView listView = null;
    /**
     * Host name or address from the "IP" extra; null when the extra is absent, and then
     * sendCommand queues nothing.
     */
    private String serverIp = null;
    /**
     * Set only by startSenderThread and stays null if the socket could not be bound; its monitor
     * also guards commandQueue.
     */
    private SenderThread senderThread = null;
    /**
     * Read by the sender loop before each wait; cleared once in onDestroy.
     */
    private boolean running = true;
    /**
     * Created in the SenderThread constructor and shared with onDestroy, which may close it from
     * the UI thread while the sender is using it.
     */
    private DatagramSocket socket = null;
    /**
     * LinkedList has no locking of its own; every access goes through the senderThread monitor, in
     * sendCommand on the UI thread and in run on the sender.
     */
    private Queue<String> commandQueue = new LinkedList<String>();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        this.serverIp = intent.getStringExtra("IP");
        
        listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_expandable_list_item_1, getData()));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions follow the order in which getData adds its labels: 0 size, 1 speed, 2
                // type.
                switch (position) {
                case 0:
                    showMouseSizeDialog();
                    break;
                case 1:
                    showMouseSpeedDialog();
                    break;
                case 2:
                    showMouseTypeDialog();
                    break;
                }
            }
        });
        setContentView(listView);
        startSenderThread();
    }
    
    private List<String> getData() {
        List<String> data = new ArrayList<String>();
        data.add(this.getResources().getString(R.string.mouse_setting_mouse_size));
        data.add(this.getResources().getString(R.string.mouse_setting_mouse_speed));
        data.add(this.getResources().getString(R.string.mouse_setting_mouse_type));
        return data;
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Lets the sender loop end at its next check and frees local port 2500 for a later
        // instance.
        // The interrupt wakes the sender from its wait.
        this.running = false;
        if (this.senderThread != null)
            this.senderThread.interrupt();
        if (this.socket != null)
            this.socket.close();
    }
    
    DialogInterface.OnClickListener onMouseSize = new DialogInterface.OnClickListener() {
        
        // which is the index of the picked row in showMouseSizeDialog, so these cases must keep
        // the order of its choices array; e.g. row 1 (small) sends zoom 20, and any other index
        // sends nothing.
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
            case 0:
                sendCommand(CommandFactory.buildMouseSettingEvent("zoom", 10));
                break;
            case 1:
                sendCommand(CommandFactory.buildMouseSettingEvent("zoom", 20));
                break;
            case 2:
                sendCommand(CommandFactory.buildMouseSettingEvent("zoom", 30));
                break;
            case 3:
                sendCommand(CommandFactory.buildMouseSettingEvent("zoom", 40));
                break;
            case 4:
                sendCommand(CommandFactory.buildMouseSettingEvent("zoom", 60));
                break;
            }
        }
    };
    
    DialogInterface.OnClickListener onMouseSpeed = new DialogInterface.OnClickListener() {
        
        // Same index mapping as onMouseSize but against the speed choices, from 20 for the slowest
        // to 120 for the fastest; e.g. row 2 (normal) sends speed 60.
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
            case 0:
                sendCommand(CommandFactory.buildMouseSettingEvent("speed", 20));
                break;
            case 1:
                sendCommand(CommandFactory.buildMouseSettingEvent("speed", 40));
                break;
            case 2:
                sendCommand(CommandFactory.buildMouseSettingEvent("speed", 60));
                break;
            case 3:
                sendCommand(CommandFactory.buildMouseSettingEvent("speed", 90));
                break;
            case 4:
                sendCommand(CommandFactory.buildMouseSettingEvent("speed", 120));
                break;
            }
        }
    };
    
    DialogInterface.OnClickListener onMouseType = new DialogInterface.OnClickListener() {
        
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            switch (i) {
            case 0:
                sendCommand(CommandFactory.buildMouseSettingEvent("stype", 0));
                break;
            case 1:
                sendCommand(CommandFactory.buildMouseSettingEvent("stype", 1));
                break;
            case 2:
                sendCommand(CommandFactory.buildMouseSettingEvent("stype", 2));
                break;
            }
        }
    };
    
    private void showMouseSizeDialog() {
        Resources res = this.getResources();
        String[] choices = new String[] { res.getString(R.string.mouse_size_very_small), res.getString(R.string.mouse_size_small),
                res.getString(R.string.mouse_size_normal), res.getString(R.string.mouse_size_big), res.getString(R.string.mouse_size_very_big) };
        AlertDialog dialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.btn_star)
                .setTitle(R.string.mouse_size_setting_dialog_title).setItems(choices, onMouseSize).create();
        dialog.show();
    }
    
    private void showMouseSpeedDialog() {
        Resources res = this.getResources();
        String[] choices = new String[] { res.getString(R.string.mouse_speed_very_slow), res.getString(R.string.mouse_speed_slow),
                res.getString(R.string.mouse_speed_normal), res.getString(R.string.mouse_speed_fast), res.getString(R.string.mouse_speed_very_fast) };
        AlertDialog dialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.btn_star)
                .setTitle(R.string.mouse_speed_setting_dialog_title).setItems(choices, onMouseSpeed).create();
        dialog.show();
    }
    
    private void showMouseTypeDialog() {
        // An adapter is used instead of setItems so each row can show an icon beside its text.
        BaseAdapter adapter = new MouseTypeAdapter();
        AlertDialog dialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.btn_star)
                .setTitle(R.string.mouse_type_setting_dialog_title).setAdapter(adapter, onMouseType).create();
        dialog.show();
    }
    
    /**
     * Rows come from the parallel arrays images and itemTexts; one index means the same pointer
     * type in both arrays and in onMouseType.
     */
    class MouseTypeAdapter extends BaseAdapter {
        
        private int[] images = { R.drawable.mouse_arrow_blue, R.drawable.mouse_arrow_white, R.drawable.mouse_hand_white };
        private int itemTexts[] = { R.string.mouse_type_blue_arrow, R.string.mouse_type_white_arrow, R.string.mouse_type_white_hand };
        
        @Override
        public int getCount() {
            // The count comes from images alone, so itemTexts must be at least as long or getView
            // would index past its end.
            return this.images.length;
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, boxed as an Integer; no item object is kept.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is built on every call; convertView is never reused.
            TextView textView = new TextView(SettingsActivity.this);
            String text = getResources().getString(itemTexts[position]);
            textView.setText(text);
            // Text size is in scaled pixels, while the minimum height and paddings below are in
            // raw pixels.
            textView.setTextSize(24);
            AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
            textView.setLayoutParams(layoutParams);
            textView.setGravity(Gravity.CENTER_VERTICAL);
            textView.setMinHeight(65);
            textView.setTextColor(Color.BLACK);
            // The pointer image is drawn left of the text at its own size, 15 pixels from it.
            textView.setCompoundDrawablesWithIntrinsicBounds(images[position], 0, 0, 0);
            textView.setPadding(15, 0, 15, 0);
            textView.setCompoundDrawablePadding(15);
            return textView;
        }
    } 
    
    public void startSenderThread() {
        // The SenderThread constructor binds port 2500 and can throw, e.g. when the port is still
        // held; the exception is dropped and senderThread stays null, so later commands are
        // ignored.
        try {
            senderThread = new SenderThread();
            senderThread.start();
        } catch (Exception e) {
        }
    }
    
    public void sendCommand(String data) {
        // With no sender, the command is dropped.
        if (this.senderThread == null)
            return;
        if (serverIp != null ) {
            // This locks the same monitor run takes with synchronized(this), so the offer cannot
            // interleave with the consumer's empty check; notify must be called while holding it
            // or it throws IllegalMonitorStateException.
            synchronized (this.senderThread) {
                commandQueue.offer(data);
                this.senderThread.notify();
            }
        }
    }
    
    /**
     * 线程 命令发送器
     *
     */
    class SenderThread extends Thread {
        
        public SenderThread() throws Exception {
            // Bound to local port 2500; a second bind on that port fails while this socket is
            // open, which is why onDestroy closes it.
            socket = new DatagramSocket(2500);
        }
        
        @Override
        public void run() {
            try {
                while (running) {
                    String dataSource;
                    synchronized (this) {
                        // Looping on the check, not waiting once, guards against waking with the
                        // queue still empty.
                        while (commandQueue.isEmpty()) {
                            // An interrupt from onDestroy throws InterruptedException here; the
                            // outer catch takes it and the loop ends.
                            this.wait();
                        }
                        dataSource = commandQueue.poll();
                    }
                    // Sending outside the lock lets sendCommand queue new commands while a name
                    // lookup or send is in progress.
                    try {
                        // Uses the platform default charset.
                        byte[] data = dataSource.getBytes();
                        // The server name is resolved again for every packet, and the destination
                        // port equals the local one, 2500.
                        DatagramPacket outgoing = new DatagramPacket(data, data.length, InetAddress.getByName(serverIp), 2500);
                        socket.send(outgoing);
                    } catch (IOException e) {
                        // A failed send loses only this command; the loop goes on with the next.
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
            } finally {
                // This runs on every exit from the loop; closing a socket that onDestroy already
                // closed has no effect.
                if (socket != null)
                    socket.close();
            }
        }
    }
}
