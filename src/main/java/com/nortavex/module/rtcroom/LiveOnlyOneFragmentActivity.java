/*
 * Runs a one-to-one live classroom screen. It reads a server root, room id, title and JSON login
 * data from the launching Intent, then chains login, room lookup and room entry on an RTCRoom,
 * each step started from the previous step's success callback. MemberEventListener routes room
 * events: a pusher whose avatar starts with "teacher" plays in a fixed teacher view, and other
 * pushers take a slot from a small pool of RoomVideoView entries. Teacher commands sent as type-1
 * messages addressed to this user toggle mute and video push. closeRoom is guarded by isClose, so
 * the back dialog, the room-closed alert and onDestroy can all call it while its exit work runs
 * once.
 */
package com.nortavex.module.rtcroom;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nortavex.R;
import com.nortavex.module.roomutil.commondef.LoginInfo;
import com.nortavex.module.roomutil.commondef.PusherInfo;
import com.nortavex.module.roomutil.commondef.RoomInfo;
import com.nortavex.module.roomutil.commondef.TextChatMsg;
import com.nortavex.module.roomutil.widget.ChatMessageAdapter;
import com.nortavex.util.DensityUtil;
import com.google.gson.Gson;
import com.tencent.rtmp.ui.TXCloudVideoView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Activity hosting the room; it is also the click listener for the back, send, full-screen, camera
 * and hands-up buttons, dispatched by view id in onClick.
 */
public class LiveOnlyOneFragmentActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Prefix that isTeacher matches against a pusher's userAvatar; a remote member counts as the
     * teacher when its avatar begins with it.
     */
    private static final String TEACHER = "teacher";

    /**
     * Pool of video slots for non-teacher users; initView fills it with one entry for the second
     * video view, and applyVideoView hands entries out.
     */
    private List<RoomVideoView> mVideoViewsVector = new ArrayList<>();

    private static final String TAG = LiveOnlyOneFragmentActivity.class.getSimpleName();

    private RTCRoom gRTCRoom;
    /**
     * Set true only by handsOn; the hands-up button reads it to choose between a handsOFF request
     * and a handsUp request.
     */
    private boolean handsup = false;

    /**
     * Whether video is pushed; jionRoom reads it before entry, and only cameraOn and cameraOff
     * change it.
     */
    private boolean cameraOpen=false;

    /**
     * Progress dialog shared by entering and leaving; every path that ends the entry sequence
     * dismisses it, and closeRoom replaces it with an exit dialog.
     */
    private ProgressDialog pd3;


    private EditText chatEditText;
    private ListView chatListView;
    private ArrayList<TextChatMsg> textChatMsgList;
    private ChatMessageAdapter chatMessageAdapter;
    /**
     * Chat timestamps in 24-hour hour:minute form, e.g. 14:05.
     */
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm");
    private String title = "";

    private TextView handsupTextView;

    private ImageView handsupImageView;
    private ImageView cameraImageView;

    private View teacherLiveView;

    private RoomVideoView teacherRoom;

    /**
     * Parsed by Gson from the "imInfo" extra; supplies the login fields and the local userID that
     * command messages are matched against.
     */
    private LoginInfoResponse imInfoBean;

    private View expand;

    private ImageView defaultView;
    /**
     * Screen-bright wake lock set to not reference counted, so the acquires in onCreate and
     * onResume do not stack: one release in onPause or closeRoom undoes any number of acquires.
     */
    private PowerManager.WakeLock m_wklk;

    private String serverRoot;
    private String  roomId;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_only_one);
        serverRoot=getIntent().getStringExtra("serverRoot");
        roomId=getIntent().getStringExtra("room_id");
        title = getIntent().getStringExtra("title");
        String imInfo=getIntent().getStringExtra("imInfo");
        // Must be parsed before loginIm runs, because internalInitializeRTCRoom reads its fields.
        imInfoBean= new Gson().fromJson(imInfo,LoginInfoResponse.class);
        // initView runs before loginIm so the teacher view, video pool and chat list exist before
        // any room callback uses them.
        initView();
        loginIm();
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        m_wklk = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "cn");
        m_wklk.setReferenceCounted(false);
        m_wklk.acquire();
    }

    /**
     * Main-looper handler that closeRoom uses to delay finish().
     */
    private Handler mainHandler=new Handler(Looper.getMainLooper());
    /**
     * Shows a cancelable progress dialog, builds the RTCRoom against serverRoot plus a fixed path,
     * and registers the event listener before login starts, so events arriving during entry reach
     * it.
     */
    private void loginIm() {
        pd3 = ProgressDialog.show(this, "", "正在进入...", false, true);
        gRTCRoom = new RTCRoom(getApplicationContext(),serverRoot+"/weapp/multi_room");

        gRTCRoom.setRTCRoomListener(new MemberEventListener());
        internalInitializeRTCRoom();
    }


    /**
     * Copies the parsed login fields into a LoginInfo; the avatar is the fixed value "avatar",
     * which does not begin with the teacher prefix.
     */
    private void internalInitializeRTCRoom() {
        LoginInfo loginInfo = new LoginInfo();
        loginInfo.sdkAppID =  imInfoBean.sdkAppID;
        loginInfo.userID = imInfoBean.userID;
        loginInfo.userSig = imInfoBean.userSig;
        loginInfo.accType = imInfoBean.accType;
        loginInfo.userName = imInfoBean.userName;
        loginInfo.userAvatar = "avatar";
        // On success the chain continues with getRtcroomList; on error the dialog is dismissed and
        // the screen stays open without a room.
        gRTCRoom.login(gRTCRoom.getServerDomain(), loginInfo, new RTCRoom.LoginCallback() {
            @Override
            public void onError(int errCode, String errInfo) {
                pd3.dismiss();
                Log.e("",errInfo);
                Log.e("", "[Activity]RTCRoom初始化失败：{%s}" + errInfo);
                showToast("IM初始化失败！");
            }

            @Override
            public void onSuccess(String userId) {
                Log.i("", "[Activity]初始化成功,userID{%s}" + userId);
                getRtcroomList();
            }
        });
    }

    /**
     * Looks the room up by roomId and enters only the first result; an empty list is treated as a
     * class not yet started, with no retry.
     */
    private void getRtcroomList() {
        gRTCRoom.getRoomInfo(roomId, new RTCRoom.GetRoomListCallback() {
            @Override
            public void onSuccess(ArrayList<RoomInfo> data) {
                Log.i("",data.toString());
                if(data.size()>0){
                    jionRoom(data.get(0));
                }
                else{
                    pd3.dismiss();
                    showToast("直播尚未开始");
                }

            }

            @Override
            public void onError(int errCode, String e) {
                pd3.dismiss();
                Log.i("",e);
                showToast("进入直播失败");
            }
        });
    }
    private void showToast(String msg){
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Null-safe prefix test: "teacher_01" gives true, while "avatar" and null give false.
     */
    private static boolean isTeacher(String userAvatar) {
        return userAvatar != null && userAvatar.startsWith(TEACHER);
    }
    /**
     * Claims a pool slot for the local user, starts the camera preview in it, configures the
     * stream and then enters the room. The preview is running before entry starts.
     */
    private void jionRoom(RoomInfo roomInfo) {
        RoomVideoView localVideoView = applyVideoView(imInfoBean.userID, "我");
        gRTCRoom.startLocalPreview(localVideoView.videoView);
        gRTCRoom.setPauseImage(BitmapFactory.decodeResource(getResources(), R.drawable.live_child));
        gRTCRoom.setBitrateRange(200, 400);

        gRTCRoom.setHDAudio(true);

        // 默认静音
        gRTCRoom.setMute(true);

        // 按摄像头状态决定是否推视频
        gRTCRoom.setVideoPush(cameraOpen);

        // 进入直播间
        gRTCRoom.enterRoom(roomInfo.roomID, new RTCRoom.EnterRoomCallback() {
            // An entry failure exits the room and finishes the activity through errorGoBack.
            @Override
            public void onError(int errCode, String errInfo) {
                pd3.dismiss();
                errorGoBack("进入会话错误", errCode, errInfo);
                showToast("进入会话错误"+errInfo);

            }

            @Override
            public void onSuccess() {
                pd3.dismiss();
            }
        });
    }

    /**
     * Calls exitRoom with no callback and then closes the activity; the title, code and info are
     * used only by the caller's toast.
     */
    private void errorGoBack(String title, int errCode, String errInfo) {
        gRTCRoom.exitRoom(null);
        finish();
    }

    // 初始化控件
    private void initView() {

        teacherLiveView = findViewById(R.id.teacherLiveView);

        LinearLayout.LayoutParams teacherParams = (LinearLayout.LayoutParams) teacherLiveView.getLayoutParams();
        teacherParams.width = (int) DensityUtil.getWidthInPx(this);
        // Integer arithmetic, e.g. width 1080 gives 1080 * 9 / 16 = 607 (607.5 truncated).
        teacherParams.height = teacherParams.width * 9 / 16;

        teacherLiveView.setLayoutParams(teacherParams);

        TXCloudVideoView teacherVideoView = (TXCloudVideoView) findViewById(R.id.rtmproom_video_0);
        TXCloudVideoView meLiveView = (TXCloudVideoView) findViewById(R.id.rtmproom_video_1);

        // Only pool entry. jionRoom gives it to the local preview, so applyVideoView returns null
        // for any remote non-teacher pusher until that slot is recycled.
        mVideoViewsVector.add(new RoomVideoView(meLiveView, null));

        // The teacher view is kept outside the pool, so pool recycling never hides it.
        teacherRoom = new RoomVideoView(teacherVideoView, null);


        //上下连接区域
        expand = findViewById(R.id.expand);
        expand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fullView();
            }
        });

        //聊天区域
        chatListView = (ListView) findViewById(R.id.chat_list_view);

        textChatMsgList = new ArrayList<>();

        chatMessageAdapter = new ChatMessageAdapter(this, textChatMsgList);

        chatListView.setAdapter(chatMessageAdapter);

        chatEditText = (EditText) findViewById(R.id.double_room_chat_input_et);

        // The send action consumes the event only when a message was actually sent; for empty
        // input it returns false, so the IME default handling runs.
        chatEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND && onSendMsgAction()) {
                    return true;
                }
                return false;
            }
        });

        // Hides the soft keyboard when the input loses focus.
        chatEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    InputMethodManager inputMethodManager = (InputMethodManager) LiveOnlyOneFragmentActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        });

        //退出按钮
        findViewById(R.id.backBtn).setOnClickListener(this);

        handsupTextView = (TextView) findViewById(R.id.handsupTextView);

        handsupImageView = (ImageView) findViewById(R.id.handsupImageView);

        cameraImageView = (ImageView) findViewById(R.id.cameraImageView);

        defaultView=(ImageView)findViewById(R.id.defaultView);

        findViewById(R.id.handsupImageView).setOnClickListener(this);
        findViewById(R.id.cameraImageView).setOnClickListener(this);
        findViewById(R.id.sendBtn).setOnClickListener(this);

        //全屏按钮
        findViewById(R.id.fullImageView).setOnClickListener(this);


        TextView titleTV = (TextView) findViewById(R.id.titleTV);
        // Title is null when the launching Intent has no "title" extra.
        if (title != null) {
            titleTV.setText(title);
        }
    }

    /**
     * Toggles on the requested orientation rather than the current one; the view resizing happens
     * in onConfigurationChanged.
     */
    private void fullView() {
        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    /**
     * Returns false for empty input. The field is cleared before the send result is known, and on
     * failure sendMessage only shows a toast.
     */
    public boolean onSendMsgAction() {
        CharSequence text = chatEditText.getText();
        if (text == null || text.length() == 0) {
            return false;
        }
        chatEditText.setText("");
        sendMessage(text.toString());
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backBtn:
                onBackPressed();
                break;

            case R.id.sendBtn:
                onSendMsgAction();
                break;

            case R.id.fullImageView:
                fullView();
                break;

            case R.id.cameraImageView:
                switchCamera();
                break;

            case R.id.handsupImageView:
                // The local state changes only in the success callbacks; a failed request leaves
                // the button and the handsup flag as they were.
                if (handsup) {
                    gRTCRoom.handsOFF(new RTCRoom.SendTextMessageCallback() {
                        @Override
                        public void onError(int errCode, String errInfo) {

                        }

                        @Override
                        public void onSuccess() {
                            handsOff();
                        }
                    });
                } else {

                    gRTCRoom.handsUp(new RTCRoom.SendTextMessageCallback() {
                        @Override
                        public void onError(int errCode, String errInfo) {

                        }

                        @Override
                        public void onSuccess() {
                            handsUping();

                        }
                    });
                }
                break;
        }
    }

    /**
     * Pending state while the teacher decides: handsup stays false, so another press sends handsUp
     * again, and the microphone remains muted.
     */
    private void handsUping() {
        handsup = false;
        handsupTextView.setText("申请中");
        handsupImageView.setImageDrawable(getResources().getDrawable(R.drawable.handup));
    }

    /**
     * Reached only from a teacher hands_on command; unmutes the microphone and lets the button
     * send handsOFF.
     */
    private void handsOn() {
        handsup = true;
        gRTCRoom.setMute(false);
        handsupTextView.setText("停止发言");
        handsupImageView.setImageDrawable(getResources().getDrawable(R.drawable.talk));
    }

    /**
     * Reached from the user's own successful handsOFF or from a teacher hands_off command; mutes
     * the microphone again.
     */
    private void handsOff() {
        handsup = false;
        gRTCRoom.setMute(true);
        handsupTextView.setText("举手发言");
        handsupImageView.setImageDrawable(getResources().getDrawable(R.drawable.handup));
    }

    /**
     * Sends the camera request first; cameraOpen and the video push flip only when the request
     * succeeds.
     */
    private void switchCamera() {
        if (cameraOpen) {
            gRTCRoom.cameraOff(new RTCRoom.SendTextMessageCallback() {
                @Override
                public void onError(int errCode, String errInfo) {
                }

                @Override
                public void onSuccess() {
                    cameraOff();

                }
            });
        } else {
            gRTCRoom.cameraOn(new RTCRoom.SendTextMessageCallback() {
                @Override
                public void onError(int errCode, String errInfo) {
                }

                @Override
                public void onSuccess() {
                    cameraOn();

                }
            });


        }
    }

    /**
     * Enables video push and hides the placeholder image that covers the local view.
     */
    private void cameraOn() {
        cameraOpen = true;
        gRTCRoom.setVideoPush(cameraOpen);
        cameraImageView.setImageDrawable(getResources().getDrawable(R.drawable.camera_on));
        defaultView.setVisibility(View.GONE);
    }

    /**
     * Stops video push and shows the placeholder image again.
     */
    private void cameraOff() {
        cameraOpen = false;
        gRTCRoom.setVideoPush(cameraOpen);
        defaultView.setVisibility(View.VISIBLE);
        cameraImageView.setImageDrawable(getResources().getDrawable(R.drawable.camera_off));
    }

    /**
     * Appends to the list on the calling thread, then posts the adapter refresh to the UI thread.
     * setSelection is posted once more so it runs after the list lays out the new row; with 5
     * messages it selects index 4.
     */
    private void addMessageItem(String userName, String msg, TextChatMsg.Aligment aligment) {
        TextChatMsg item = new TextChatMsg(userName, TIME_FORMAT.format(new Date()), msg, aligment);
        textChatMsgList.add(item);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                chatMessageAdapter.setListData(textChatMsgList);
                chatListView.setAdapter(chatMessageAdapter);
                chatMessageAdapter.notifyDataSetChanged();
                chatListView.post(new Runnable() {
                    public void run() {
                        // Select the last row so it will scroll into view...
                        chatListView.setSelection(textChatMsgList.size() - 1);
                    }
                });
            }
        });
    }

    /**
     * The message is shown only after the send succeeds, right-aligned under the user's own name.
     */
    private void sendMessage(final String msg) {
        gRTCRoom.sendRoomTextMsg(msg, new RTCRoom.SendTextMessageCallback() {
            @Override
            public void onError(int errCode, String errInfo) {
                Log.i("a", errInfo);
                showToast("IM-"+errInfo);

            }

            @Override
            public void onSuccess() {
                addMessageItem(imInfoBean.userName, msg, TextChatMsg.Aligment.RIGHT);
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        //横屏
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            //取消状态栏
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().getDecorView().invalidate();

            float width = DensityUtil.getWidthInPx(this);
            float height = DensityUtil.getHeightInPx(this);

            teacherRoom.videoView.getLayoutParams().height = (int) height;
            teacherRoom.videoView.getLayoutParams().width = (int) width;

            findViewById(R.id.header).setVisibility(View.GONE);

            LinearLayout.LayoutParams teacherParams = (LinearLayout.LayoutParams) teacherLiveView.getLayoutParams();
            teacherParams.width = (int) width;
            teacherParams.height = (int) height;

            teacherLiveView.setLayoutParams(teacherParams);

        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            //显示状态栏
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setAttributes(attrs);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

            float width = DensityUtil.getWidthInPx(this);
            // Float math, e.g. 1080 gives 607.5, which the cast below truncates to 607, matching
            // the integer result in initView.
            float height = 9 * width / 16;

            teacherRoom.videoView.getLayoutParams().height = (int) height;
            teacherRoom.videoView.getLayoutParams().width = (int) width;

            findViewById(R.id.header).setVisibility(View.VISIBLE);

            LinearLayout.LayoutParams teacherParams = (LinearLayout.LayoutParams) teacherLiveView.getLayoutParams();
            teacherParams.width = (int) DensityUtil.getWidthInPx(this);
            teacherParams.height = teacherParams.width * 9 / 16;

            teacherLiveView.setLayoutParams(teacherParams);
        }
    }

    /**
     * Posted to the UI thread, because onRoomClosed calls it from the listener. Confirming closes
     * the room with the exit dialog.
     */
    private void showAlert() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog dialog = new AlertDialog.Builder(LiveOnlyOneFragmentActivity.this)
                        .setTitle("")
                        .setMessage("老师已经退出教室！教室将关闭")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                closeRoom(true);
                                dialog.dismiss();
                            }
                        })
                        .create();
                dialog.show();
            }
        });
    }

    @Override
    public void onBackPressed() {

        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle("")
                    .setMessage("确定退出教室？")
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            closeRoom(true);
                            dialog.dismiss();
                        }
                    })
                    .create();
            dialog.show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-acquires the lock that onPause released; because it is not reference counted, this
        // does not stack with the acquire in onCreate.
        m_wklk.acquire();
    }

    @Override
    protected void onPause() {
        super.onPause();
        m_wklk.release();
    }

    /**
     * Set at the end of closeRoom; later calls return at once.
     */
    private boolean isClose = false;

    /**
     * Releases the wake lock, starts an asynchronous exit whose result is only logged, empties the
     * pool and stops the preview. With needAlert it shows a dialog and finishes after 1000 ms.
     * Without it, as called from onDestroy, nothing is finished because the activity is already
     * being destroyed.
     */
    private void closeRoom(boolean needAlert) {
        if (isClose) {
            return;
        }
        if(needAlert) {
            pd3 = ProgressDialog.show(this, "", "正在退出...", false, true);
        }
        m_wklk.release();
        gRTCRoom.exitRoom(new RTCRoom.ExitRoomCallback() {
            @Override
            public void onSuccess() {
                Log.i(TAG, "exitRoom Success");
            }
            @Override
            public void onError(int errorCode, String errMessage) {
                Log.e(TAG, "exitRoom failed, errorCode = " + errorCode + " errMessage = " + errMessage);
            }
        });

        // Removes the pool entries themselves, so later pool lookups find nothing.
        mVideoViewsVector.clear();

        gRTCRoom.stopLocalPreview();

        isClose = true;
        if (needAlert) {
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    pd3.dismiss();
                    finish();
                }
            }, 1 * 1000);
        }
    }


    @Override
    protected void onDestroy() {
        closeRoom(false);
        recycleVideoView();

        Intent in = new Intent("onLiveDestroy");
        sendBroadcast(in);

        super.onDestroy();

        // 移除事件监听
        gRTCRoom.setRTCRoomListener(null);
        gRTCRoom.logout();
    }

    /**
     * Receives room events from RTCRoom and maps them onto views, chat rows and the hands-up and
     * camera state.
     */
    private final class MemberEventListener implements IRTCRoomListener {
        // 拿到所有成员之后的回调
        @Override
        public void onGetPusherList(List<PusherInfo> pusherInfoList) {
            // Replays each existing pusher through onPusherJoin, so members already in the room
            // get the same handling as newcomers.
            for (PusherInfo pusherInfo : pusherInfoList) {
                onPusherJoin(pusherInfo);
            }
        }


        // 有人进入直播间，会收到这个通知消息
        @Override
        public void onPusherJoin(final PusherInfo pusher) {
            // Pushers with no userID are skipped, since slots are matched by userID.
            if (null == pusher || null == pusher.userID) {
                Log.w(TAG, "onPusherJoin: member or memeber id is null");
                return;
            }

            // 老师固定view
            if (isTeacher(pusher.userAvatar)) {
                // The teacher always plays in the fixed view; a play error is handled as if the
                // teacher had left.
                gRTCRoom.addRemoteView(teacherRoom.videoView, pusher, new RTCRoom.RemoteViewPlayCallback() {
                    @Override
                    public void onPlayBegin() {
                    }

                    @Override
                    public void onPlayError() {
                        onPusherQuit(pusher);
                    }
                });
            } else { // 申请view
                // Falls back to the userID as the display name when the pusher has no name.
                RoomVideoView remoteVideoView = applyVideoView(pusher.userID, pusher.userName == null ? pusher.userID : pusher.userName);
                // A null result means no free slot, and the pusher is then not shown at all.
                if (null != remoteVideoView) {
                    // 对特定的对象pusher设置view
                    gRTCRoom.addRemoteView(remoteVideoView.videoView, pusher, new RTCRoom.RemoteViewPlayCallback() {
                        @Override
                        public void onPlayBegin() {

                        }

                        @Override
                        public void onPlayError() {
                            onPusherQuit(pusher);
                        }
                    });
                }
            }

        }

        // 有人离开直播间，会收到这个通知消息
        @Override
        public void onPusherQuit(PusherInfo pusher) {
            // Removes the remote view and frees any slot matching the userID; the teacher view has
            // no pool slot, so recycling leaves it alone.
            gRTCRoom.deleteRemoteView(pusher);
            recycleVideoView(pusher.userID);
        }


        // 这里是文字房间，收到的消息都放在这里面
        @Override
        public void onRecvRoomTextMsg(String roomid, String userid, String userName, String userAvatar, String msg) {
            Gson gson = new Gson();
            Log.e("msg", "roomid" + roomid + " - userid" + userid + " - userName" + userName + " - msg" + msg);
            try {
                RTCRoom.MsgObject sourceMsg = gson.fromJson(msg, RTCRoom.MsgObject.class);
                if (sourceMsg != null) {
                    if (sourceMsg.type == 1) {
                        if (isTeacher(userAvatar) && imInfoBean.userID.equals(sourceMsg.to)) {
                            if ("hands_on".equals(sourceMsg.text)) {
                                handsOn();
                            }else if ("hands_off".equals(sourceMsg.text)) {
                                handsOff();
                            }else if ("camera_on".equals(sourceMsg.text)) {
                                cameraOn();
                            }else if ("camera_off".equals(sourceMsg.text)) {
                                cameraOff();
                            }
                        }
                    } else {
                        addMessageItem(userName, sourceMsg.text, TextChatMsg.Aligment.LEFT);

                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onRecvRoomCustomMsg(String roomID, String userID, String userName, String userAvatar,String cmd, String message) {

            Gson gson = new Gson();
            Log.e("onRecvRoomCustomMsg", "roomid" + roomID + " - userid" + userID + " - userName" + userName + " - msg" + message);
            try {
                RTCRoom.MsgObject sourceMsg = gson.fromJson(message, RTCRoom.MsgObject.class);
                if (sourceMsg != null) {
                    if (sourceMsg.type == 1) {
                        if (isTeacher(userAvatar) && imInfoBean.userID.equals(sourceMsg.to)) {
                            if ("hands_on".equals(sourceMsg.text)) {
                                handsOn();
                            }else if ("hands_off".equals(sourceMsg.text)) {
                                handsOff();
                            }else if ("camera_on".equals(sourceMsg.text)) {
                                cameraOn();
                            }else if ("camera_off".equals(sourceMsg.text)) {
                                cameraOff();
                            }
                        }
                    } else {
                        addMessageItem(userName, sourceMsg.text, TextChatMsg.Aligment.LEFT);

                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onRoomClosed(String roomId) {
            showAlert();
        }

        @Override
        public void onDebugLog(String log) {
            Log.d("", log);
        }

        @Override
        public void onError(int errorCode, String errorMessage) {

        }

    }


    /**
     * Slot wrapper whose isUsed flag and view visibility always change together through setUsed.
     */
    private class RoomVideoView {
        TXCloudVideoView videoView;
        String userID = "";
        String userName = "";
        boolean isUsed = false;

        public RoomVideoView(TXCloudVideoView videoView, TextView name) {
            this.videoView = videoView;
            videoView.setVisibility(View.GONE);
            isUsed = false;
        }

        /**
         * Shows the view while it is in use and hides it when it is freed.
         */
        private void setUsed(boolean used) {
            videoView.setVisibility(used ? View.VISIBLE : View.GONE);
            isUsed = used;
        }
    }

    /**
     * Scans the pool in order and returns the first slot that is either free or already held by
     * userId, refreshing the name. A free slot earlier in the list wins over a later slot already
     * holding the same ID. A null userId, or a pool with no match, gives null: with the single
     * slot held by "u1", applying "u2" returns null and applying "u1" returns the same slot.
     */
    public synchronized RoomVideoView applyVideoView(String userId, String userName) {
        if (null != userId) {
            for (RoomVideoView videoView : mVideoViewsVector) {
                if (!videoView.isUsed) {
                    videoView.userName = userName;
                    videoView.userID = userId;
                    videoView.setUsed(true);
                    return videoView;
                }
                if (null != videoView.userID && videoView.userID.equals(userId)) {
                    videoView.userName = userName;
                    videoView.setUsed(true);
                    return videoView;
                }
            }
        }
        return null;
    }

    /**
     * Frees every slot holding userId; the userID becomes null, which the null check in both
     * lookups guards.
     */
    public synchronized void recycleVideoView(String userId) {
        for (RoomVideoView videoView : mVideoViewsVector) {
            if (null != videoView.userID && videoView.userID.equals(userId)) {
                videoView.userID = null;
                videoView.userName = "";
                videoView.setUsed(false);
            }
        }
    }

    /**
     * Frees every slot regardless of owner.
     */
    public synchronized void recycleVideoView() {
        for (RoomVideoView videoView : mVideoViewsVector)

        {
            videoView.userID = null;
            videoView.userName = "";
            videoView.setUsed(false);
        }
    }

    /**
     * Gson target for the "imInfo" extra; its field names must match the JSON keys, or those
     * fields stay at their defaults.
     */
    private class LoginInfoResponse {
        public String accType;
        public int sdkAppID;
        public String userID;
        public String userName;
        public String userSig;
    }


}
