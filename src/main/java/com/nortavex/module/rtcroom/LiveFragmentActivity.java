/*
 * Runs a student's view of a live video classroom: it reads launch extras, logs into an RTCRoom,
 * looks up the room by id, enters the first match, and shows this user's camera preview. Calls are
 * chained through callbacks in a fixed order: login succeeds, then the room lookup succeeds, then
 * the room is entered. Remote publishers are placed on screen by MemberEventListener. One whose
 * avatar starts with the teacher prefix gets the large teacher view, and everyone else takes a
 * slot from the mVideoViewsVector pool through applyVideoView and recycleVideoView. Room messages
 * of type 1 from the teacher, addressed to this user, switch the microphone and camera. Messages
 * of any other type go to the chat list. Leaving goes through closeRoom, which the isClose flag
 * limits to a single run even though both the exit dialogs and onDestroy call it.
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

public class LiveFragmentActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = LiveFragmentActivity.class.getSimpleName();
    /**
     * Gives each chat item a 24-hour hours:minutes stamp, for example 14:05. It is used from
     * addMessageItem, which can be reached from network callbacks.
     */
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm");
    private TextView handsupTextView;
    private ImageView handsupImageView, cameraImageView, defaultView;
    /**
     * Pool of video slots, scanned in insertion order. Index 0 is the local view rtmproom_video_1,
     * which has no frame. Indexes 1 to 7 are rtmproom_video_2 to rtmproom_video_8, each with its
     * frame. closeRoom empties the pool.
     */
    private List<RoomVideoView> mVideoViewsVector = new ArrayList<>();
    private ListView chatListView;
    private EditText chatEditText;
    private ChatMessageAdapter chatMessageAdapter;
    private ArrayList<TextChatMsg> textChatMsgList;
    /**
     * Kept outside the pool, so the teacher never uses up a student slot and recycleVideoView
     * never touches it.
     */
    private RoomVideoView teacherRoom;
    private View expand;
    private RTCRoom gRTCRoom;
    private LoginInfoResponse imInfoBean;
    private String roomId;
    /**
     * True only after the teacher's hands_on command. The hand button reads it to choose between
     * handsOFF and handsUp.
     */
    private boolean handsup = false;
    /**
     * Starts false, so jionRoom enters the room with video push turned off.
     */
    private boolean cameraOpen = false;
    private String title = "";
    /**
     * Set by closeRoom so that exiting, releasing and clearing run only once, even though
     * onDestroy calls closeRoom again.
     */
    private boolean isClose = false;
    /**
     * Bound to the main looper so the delayed dismiss and finish in closeRoom run on the UI
     * thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Keeps the screen bright during class. It is acquired in onCreate and onResume and released
     * in onPause and closeRoom.
     */
    private PowerManager.WakeLock m_wklk;

    private ProgressDialog pd3;
    private View teacherLiveView;
    private static final String TEACHER = "teacher";
    private String serverRoot;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live);
        serverRoot = getIntent().getStringExtra("serverRoot");
        roomId = getIntent().getStringExtra("room_id");
        title = getIntent().getStringExtra("title");

        String imInfo = getIntent().getStringExtra("imInfo");
        // The imInfo extra must hold JSON whose keys match the LoginInfoResponse fields. Login,
        // joining and message filtering all read imInfoBean.
        imInfoBean = new Gson().fromJson(imInfo, LoginInfoResponse.class);
        // initView runs before loginIm because the join and listener callbacks depend on the views
        // it finds and the slot pool it fills.
        initView();
        loginIm();

        PowerManager pManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        m_wklk = pManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "cn");
        // With reference counting off, one release undoes any number of acquires. That is why the
        // repeated acquire in onResume and the double release from closeRoom and onPause do not
        // pile up.
        m_wklk.setReferenceCounted(false);
        m_wklk.acquire();
    }

    private void loginIm() {
        // The last argument makes the dialog cancelable. Otherwise it stays up until a failure
        // path or the enterRoom success callback dismisses it.
        pd3 = ProgressDialog.show(this, "", "正在进入...", false, true);
        // The endpoint is the serverRoot extra with a fixed path appended; for a root of "root"
        // this gives "root/weapp/multi_room".
        gRTCRoom = new RTCRoom(getApplicationContext(), serverRoot + "/weapp/multi_room");
        // The listener is attached before login and enterRoom, so MemberEventListener is already
        // in place for any events they produce.
        gRTCRoom.setRTCRoomListener(new MemberEventListener());
        internalInitializeRTCRoom();
    }

    private void internalInitializeRTCRoom() {
        LoginInfo loginInfo = new LoginInfo();
        loginInfo.sdkAppID = imInfoBean.sdkAppID;
        loginInfo.userID = imInfoBean.userID;
        loginInfo.userSig = imInfoBean.userSig;
        loginInfo.accType = imInfoBean.accType;
        loginInfo.userName = imInfoBean.userName;
        // The fixed avatar never starts with the prefix that isTeacher checks.
        loginInfo.userAvatar = "avatar";
        // A failed login only dismisses the dialog and logs, and the activity stays open. A
        // successful login moves on to the room lookup.
        gRTCRoom.login(loginInfo, new RTCRoom.LoginCallback() {
            @Override
            public void onError(int errCode, String errInfo) {
                pd3.dismiss();
                Log.e("", errInfo);
                Log.e("", "[Activity]RTCRoom初始化失败：{%s}" + errInfo);
            }

            @Override
            public void onSuccess(String userId) {
                Log.i("", "[Activity]初始化成功,userID{%s}" + userId);
                getRtcroomList();
            }
        });
    }

    /**
     * Looks the room up by the room_id extra. Only the first result is joined. An empty result
     * means the class has not started, so the user gets a toast and nothing is entered.
     */
    private void getRtcroomList() {
        gRTCRoom.getRoomInfo(roomId, new RTCRoom.GetRoomListCallback() {
            @Override
            public void onSuccess(ArrayList<RoomInfo> data) {
                Log.i("", data.toString());
                if (data.size() > 0)
                    jionRoom(data.get(0));
                else {
                    pd3.dismiss();
                    showToast("直播尚未开始");
                }
            }

            @Override
            public void onError(int errCode, String e) {
                pd3.dismiss();
                Log.i("", e);
                showToast("进入直播失败");
            }
        });
    }

    private void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }


    /**
     * A null avatar counts as not a teacher. For example, "teacher01" returns true and "student"
     * returns false.
     */
    private static boolean isTeacher(String userAvatar) {
        return userAvatar != null && userAvatar.startsWith(TEACHER);
    }

    /**
     * Sets up local capture before entering. The bitrate is limited to the range 200 to 400, and
     * audio starts muted so the microphone stays off until the teacher sends hands_on. Video push
     * follows cameraOpen, which is false at this point. If entering fails, errorGoBack exits the
     * room and closes the activity.
     */
    private void jionRoom(RoomInfo roomInfo) {
        // applyVideoView gives out the first free slot in pool order. When nothing has been
        // claimed yet, that is the local view at index 0.
        RoomVideoView videoView = applyVideoView(imInfoBean.userID, "我");
        gRTCRoom.startLocalPreview(videoView.videoView);
        gRTCRoom.setPauseImage(BitmapFactory.decodeResource(getResources(), R.drawable.live_child));
        gRTCRoom.setBitrateRange(200, 400);
        gRTCRoom.setHDAudio(true);
        gRTCRoom.setMute(true);
        gRTCRoom.setVideoPush(cameraOpen);
        gRTCRoom.enterRoom(roomInfo.roomID, new RTCRoom.EnterRoomCallback() {
            @Override
            public void onError(int errCode, String errInfo) {
                pd3.dismiss();
                errorGoBack("进入会话错误", errCode, errInfo);
                showToast("进入会话错误");
            }

            @Override
            public void onSuccess() {
                pd3.dismiss();
            }
        });
    }

    private void errorGoBack(String title, int errCode, String errInfo) {
        // The null callback means the outcome of this exit is not reported. finish follows
        // immediately.
        gRTCRoom.exitRoom(null);
        finish();
    }

    /**
     * Collects the seven student slots. Index 0 of each array, rtmproom_video_1 and frame1, is
     * skipped because initView has already added that view as the local slot.
     */
    private void initStudents() {
        final TXCloudVideoView[] views = {
                (TXCloudVideoView) findViewById(R.id.rtmproom_video_1),
                (TXCloudVideoView) findViewById(R.id.rtmproom_video_2),
                (TXCloudVideoView) findViewById(R.id.rtmproom_video_3),
                (TXCloudVideoView) findViewById(R.id.rtmproom_video_4),
                (TXCloudVideoView) findViewById(R.id.rtmproom_video_5),
                (TXCloudVideoView) findViewById(R.id.rtmproom_video_6),
                (TXCloudVideoView) findViewById(R.id.rtmproom_video_7),
                (TXCloudVideoView) findViewById(R.id.rtmproom_video_8)
        };
        final View[] layoutView = {
                findViewById(R.id.frame1),
                findViewById(R.id.frame2),
                findViewById(R.id.frame3),
                findViewById(R.id.frame4),
                findViewById(R.id.frame5),
                findViewById(R.id.frame6),
                findViewById(R.id.frame7),
                findViewById(R.id.frame8)
        };
        TextView name0 = (TextView) findViewById(R.id.rtmproom_video_name_0);
        final TextView[] nameViews = {
                (TextView) findViewById(R.id.rtmproom_video_name_1),
                (TextView) findViewById(R.id.rtmproom_video_name_2),
                (TextView) findViewById(R.id.rtmproom_video_name_3),
                (TextView) findViewById(R.id.rtmproom_video_name_4),
                (TextView) findViewById(R.id.rtmproom_video_name_5),
                (TextView) findViewById(R.id.rtmproom_video_name_6),
                (TextView) findViewById(R.id.rtmproom_video_name_7),
                (TextView) findViewById(R.id.rtmproom_video_name_8)
        };
        for (int i = 1; i < 8; ++i) {
            View layout = layoutView[i];
            // Each frame stays hidden until setUsed(true) is called when a publisher claims its
            // slot.
            layout.setVisibility(View.GONE);
            mVideoViewsVector.add(new RoomVideoView(views[i], null, layout));
        }
    }

    /**
     * Sizes the teacher area to the full screen width at 16:9. For example, a width of 1080 px
     * gives 1080 * 9 / 16 = 607 px in integer arithmetic.
     */
    private void initView() {
        teacherLiveView = findViewById(R.id.teacherLiveView);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) teacherLiveView.getLayoutParams();
        params.width = (int) DensityUtil.getWidthInPx(this);
        params.height = params.width * 9 / 16;
        teacherLiveView.setLayoutParams(params);
        TXCloudVideoView teacherVideoView = (TXCloudVideoView) findViewById(R.id.rtmproom_video_0);
        TXCloudVideoView meView = (TXCloudVideoView) findViewById(R.id.rtmproom_video_1);
        // The local slot is added first so that it sits at index 0, ahead of the student slots
        // that initStudents appends.
        mVideoViewsVector.add(new RoomVideoView(meView, null, null));
        initStudents();
        teacherRoom = new RoomVideoView(teacherVideoView, null, null);
        expand = findViewById(R.id.expand);
        expand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fullView();
            }
        });
        chatListView = (ListView) findViewById(R.id.chat_list_view);
        textChatMsgList = new ArrayList<>();
        chatMessageAdapter = new ChatMessageAdapter(this, textChatMsgList);
        chatListView.setAdapter(chatMessageAdapter);
        chatEditText = (EditText) findViewById(R.id.double_room_chat_input_et);
        chatEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Send action is handled. For any other action, or when the box is empty,
                // it returns false, which leaves the event to the default editor handling.
                return actionId == EditorInfo.IME_ACTION_SEND && onSendMsgAction();

            }
        });
        chatEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Hides the soft keyboard once the input box loses focus.
                if (!hasFocus) {
                    InputMethodManager inputMethodManager = (InputMethodManager)
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        });
        findViewById(R.id.backBtn).setOnClickListener(this);
        handsupTextView = (TextView) findViewById(R.id.handsupTextView);
        handsupImageView = (ImageView) findViewById(R.id.handsupImageView);
        cameraImageView = (ImageView) findViewById(R.id.cameraImageView);
        defaultView = (ImageView) findViewById(R.id.defaultView);
        findViewById(R.id.handsupImageView).setOnClickListener(this);
        findViewById(R.id.cameraImageView).setOnClickListener(this);
        findViewById(R.id.sendBtn).setOnClickListener(this);
        findViewById(R.id.fullImageView).setOnClickListener(this);

        TextView titleTV = (TextView) findViewById(R.id.titleTV);
        // title is null when the launch intent has no title extra. In that case the layout's own
        // text stays.
        if (title != null) {
            titleTV.setText(title);
        }
    }


    /**
     * Any requested orientation other than landscape, including unspecified, switches to
     * landscape. The resizing for each orientation is done in onConfigurationChanged.
     */
    private void fullView() {
        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    /**
     * Clears the box before sending. The message shows up in the chat list only from sendMessage's
     * success callback. Returns true only when there was text to send.
     */
    public boolean onSendMsgAction() {
        CharSequence sendText = chatEditText.getText();
        boolean sendSuccess;
        if (sendText == null || sendText.length() == 0) {
            sendSuccess = false;
        } else {
            chatEditText.setText("");
            sendMessage(sendText.toString());
            sendSuccess = true;
        }
        return sendSuccess;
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
                // If handsup is true, the user is currently speaking, so the tap sends a stop
                // request; otherwise it sends a request to speak. Both error callbacks are empty,
                // so a failed request leaves the button unchanged.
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
     * Only marks the request as pending. The flag stays false and the audio stays muted, so the
     * microphone opens only when the teacher's hands_on command calls handsOn, and another tap
     * sends handsUp again.
     */
    private void handsUping() {
        handsup = false;
        handsupTextView.setText("申请中");
        handsupImageView.setImageDrawable(getResources().getDrawable(R.drawable.handup));
    }

    /**
     * Reached only from a teacher command handled in MemberEventListener. It unmutes the stream
     * and changes the button to stop speaking.
     */
    private void handsOn() {
        handsup = true;
        gRTCRoom.setMute(false);
        handsupTextView.setText("停止发言");
        handsupImageView.setImageDrawable(getResources().getDrawable(R.drawable.talk));
    }

    /**
     * Called both after this user's own handsOFF request succeeds and when the teacher sends
     * hands_off. It mutes the stream again.
     */
    private void handsOff() {
        handsup = false;
        gRTCRoom.setMute(true);
        handsupTextView.setText("举手发言");
        handsupImageView.setImageDrawable(getResources().getDrawable(R.drawable.handup));
    }

    /**
     * Sends a request based on the current cameraOpen value. The local state changes only in the
     * success callback, so a failed request leaves the camera as it was.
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
        } else gRTCRoom.cameraOn(new RTCRoom.SendTextMessageCallback() {
            @Override
            public void onError(int errCode, String errInfo) {
            }

            @Override
            public void onSuccess() {
                cameraOn();
            }
        });
    }

    /**
     * Turns on video push and hides the placeholder image defaultView. The teacher's camera_on
     * command calls it as well.
     */
    private void cameraOn() {
        cameraOpen = true;
        gRTCRoom.setVideoPush(cameraOpen);
        cameraImageView.setImageDrawable(getResources()
                .getDrawable(R.drawable.camera_on));
        defaultView.setVisibility(View.GONE);
    }

    private void cameraOff() {
        cameraOpen = false;
        gRTCRoom.setVideoPush(cameraOpen);
        defaultView.setVisibility(View.VISIBLE);
        cameraImageView.setImageDrawable(getResources()
                .getDrawable(R.drawable.camera_off));
    }

    /**
     * The list is appended on the calling thread, while the adapter refresh runs on the UI thread.
     * The scroll is posted to run after the list lays out, so the newest row is shown; for
     * example, with 5 items it selects index 4.
     */
    private void addMessageItem(String userName, String message, TextChatMsg.Aligment aliment) {
        TextChatMsg textChatItem = new TextChatMsg(userName, TIME_FORMAT.format(new Date()),
                message,
                aliment);
        textChatMsgList.add(textChatItem);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                chatMessageAdapter.setListData(textChatMsgList);
                chatListView.setAdapter(chatMessageAdapter);
                chatMessageAdapter.notifyDataSetChanged();
                chatListView.post(new Runnable() {
                    @Override
                    public void run() {
                        chatListView.setSelection(textChatMsgList.size() - 1);
                    }
                });
            }
        });
    }

    private void sendMessage(final String message) {
        gRTCRoom.sendRoomTextMsg(message, new RTCRoom.SendTextMessageCallback() {
            @Override
            public void onError(int errCode, String errInfo) {
                Log.i("a", errInfo);
            }

            @Override
            public void onSuccess() {
                // Your own messages are added right-aligned under your own userName. Incoming chat
                // from others is added left-aligned.
                addMessageItem(imInfoBean.userName, message, TextChatMsg.Aligment.RIGHT);
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Reads the orientation from the current resources rather than newConfig.
        if (this.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE) {
            //横屏时全屏显示
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // Landscape makes the teacher video and its container fill the whole screen and hides
            // the header.
            getWindow().getDecorView().invalidate();
            float width = DensityUtil.getWidthInPx(this);
            float height = DensityUtil.getHeightInPx(this);

            teacherRoom.videoView.getLayoutParams().height = (int) height;
            teacherRoom.videoView.getLayoutParams().width = (int) width;
            findViewById(R.id.header).setVisibility(View.GONE);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) teacherLiveView.getLayoutParams();
            params.width = (int) width;
            params.height = (int) height;
            teacherLiveView.setLayoutParams(params);
        } else if (this.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT) {
            WindowManager.LayoutParams attr = getWindow().getAttributes();
            // Clears the fullscreen flag directly on the window attributes before restoring the
            // header and the 16:9 size.
            attr.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setAttributes(attr);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

            float width = DensityUtil.getWidthInPx(this);
            // Same 16:9 rule as initView; for example, a width of 1080 gives 607.5, which is
            // truncated to 607.
            float height = (width * 9) / 16;
            teacherRoom.videoView.getLayoutParams().height = (int) height;
            teacherRoom.videoView.getLayoutParams().width = (int) width;
            findViewById(R.id.header).setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) teacherLiveView.getLayoutParams();
            params.width = (int) DensityUtil.getWidthInPx(this);
            params.height = params.width * 9 / 16;
            teacherLiveView.setLayoutParams(params);

        }
    }

    /**
     * Triggered when the room is closed. It is posted to the UI thread so it can be started from a
     * listener callback. Confirming runs the same closeRoom(true) as leaving from the back button.
     */
    private void showAlert() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog dialog = new AlertDialog.Builder(LiveFragmentActivity.this)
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
        // In landscape, back first returns to portrait. Only in portrait does it ask the user to
        // confirm leaving the class.
        if (this.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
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
        m_wklk.acquire();
    }

    @Override
    protected void onPause() {
        super.onPause();
        m_wklk.release();
    }

    /**
     * Exits the room without waiting for the result, which is only logged. It then empties the
     * slot pool, so later applyVideoView calls return null, and stops the preview. With the
     * progress dialog shown, the activity finishes after a fixed 3000 ms no matter when the exit
     * callback arrives. Without it, as called from onDestroy, nothing finishes the activity here.
     */
    private void closeRoom(boolean withProgress) {
        if (!isClose) {
            if (withProgress) {
                pd3 = ProgressDialog.show(this, "", "正在退出...", false, true);
            }
            m_wklk.release();
            gRTCRoom.exitRoom(new RTCRoom.ExitRoomCallback() {
                @Override
                public void onSuccess() {
                    Log.i(TAG, "exitRoom Success");
                }

                @Override
                public void onError(int errCode, String e) {
                    Log.e(TAG, "exitRoom failed, errorCode = " + errCode
                            + " errMessage = " + e);
                }
            });
            mVideoViewsVector.clear();
            gRTCRoom.stopLocalPreview();
            isClose = true;
            if (withProgress) {
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pd3.dismiss();
                        finish();
                    }
                }, 3000);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Does nothing if a dialog has already closed the room. By the time recycleVideoView runs,
        // closeRoom has already emptied the pool.
        closeRoom(false);
        recycleVideoView();
        // Broadcasts the action string onLiveDestroy so receivers elsewhere in the app learn that
        // this screen has closed.
        Intent intent = new Intent("onLiveDestroy");
        sendBroadcast(intent);
        super.onDestroy();
        // The listener is removed before logout, so no further room events reach this destroyed
        // activity.
        gRTCRoom.setRTCRoomListener(null);
        gRTCRoom.logout();
    }

    /**
     * One on-screen video slot. layout is null for the local and teacher slots, so only the view
     * itself is shown or hidden. A new slot starts hidden and unused.
     */
    private class RoomVideoView {
        String userID = "";
        String userName = "";
        TXCloudVideoView videoView;
        boolean isUsed = false;
        View layout;

        public RoomVideoView(TXCloudVideoView videoView, TextView titleTV, View layout) {
            this.videoView = videoView;
            this.videoView.setVisibility(View.GONE);
            this.isUsed = false;
            this.layout = layout;
        }

        /**
         * Shows or hides the video view together with its surrounding frame, when one exists, and
         * records the used state.
         */
        private void setUsed(boolean used) {
            videoView.setVisibility(used ? View.VISIBLE : View.GONE);
            isUsed = used;
            if (layout != null)
                layout.setVisibility(used ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns null when userID is null or when every slot is held by another user. Otherwise it
     * returns whichever comes first in pool order: a free slot, or the slot already held by this
     * userID. For example, with slot 0 held by "me" and slot 1 by "u2", asking for "u2" returns
     * slot 1 and asking for "u3" returns slot 2. It is synchronized because listener callbacks
     * also call it.
     */
    public synchronized RoomVideoView applyVideoView(String userID, String userName) {
        if (userID != null) {
            for (RoomVideoView view : mVideoViewsVector) {
                if (!view.isUsed) {
                    view.userName = userName;
                    view.userID = userID;
                    view.setUsed(true);
                    return view;
                } else if (view.userID != null && view.userID.equals(userID)) {
                    view.userName = userName;
                    view.setUsed(true);
                    return view;
                }
            }
        }
        return null;
    }

    /**
     * Frees every slot held by userID. Setting userID to null keeps the freed slot from matching
     * later lookups. A null argument matches nothing.
     */
    public synchronized void recycleVideoView(String userID) {
        for (RoomVideoView view : mVideoViewsVector) {
            if (view.userID != null && view.userID.equals(userID)) {
                view.userID = null;
                view.userName = "";
                view.setUsed(false);
            }
        }
    }

    /**
     * Frees every slot in the pool without removing any of them.
     */
    public synchronized void recycleVideoView() {
        for (RoomVideoView view : mVideoViewsVector) {
            view.userID = null;
            view.userName = "";
            view.setUsed(false);
        }
    }

    /**
     * room 事件回调
     */
    private final class MemberEventListener implements IRTCRoomListener {

        @Override
        public void onError(int errorCode, String errorMessage) {
        }

        /**
         * A publisher without an id is ignored. The teacher goes to the large view, and a student
         * takes a pool slot labeled with userName, or with userID when the name is null. If no
         * slot is free, the student is not played. A playback error is handled the same way as the
         * publisher leaving.
         */
        @Override
        public void onPusherJoin(final PusherInfo pusher) {
            if (pusher == null || pusher.userID == null) {
                Log.w(TAG, "onPusherJoin: member or memeber id is null");
                return;
            }
            if (isTeacher(pusher.userAvatar)) {
                gRTCRoom.addRemoteView(teacherRoom.videoView, pusher, new RTCRoom.RemoteViewPlayCallback() {
                    @Override
                    public void onPlayBegin() {

                    }

                    @Override
                    public void onPlayError() {
                        onPusherQuit(pusher);

                    }
                });
            } else {
                RoomVideoView videoView = applyVideoView(pusher.userID, pusher.userName == null ? pusher.userID : pusher.userName);
                if (videoView != null) {
                    gRTCRoom.addRemoteView(videoView.videoView, pusher, new RTCRoom.RemoteViewPlayCallback() {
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

        @Override
        public void onPusherQuit(PusherInfo pusher) {
            // Removes the remote view and frees the slot. For the teacher, recycleVideoView finds
            // no match because the teacher view is not in the pool.
            gRTCRoom.deleteRemoteView(pusher);
            recycleVideoView(pusher.userID);
        }

        @Override
        public void onRoomClosed(String roomId) {
            showAlert();
        }

        @Override
        public void onDebugLog(String line) {
            Log.d("", line);
        }

        /**
         * Feeds each listed publisher through onPusherJoin, so the same null check, teacher test
         * and slot rules apply.
         */
        @Override
        public void onGetPusherList(List<PusherInfo> pusherInfoList) {
            for (PusherInfo pusherInfo : pusherInfoList) {
                onPusherJoin(pusherInfo);
            }
        }

        @Override
        public void onRecvRoomTextMsg(String roomid, String userid, String userName, String userAvatar, String msg) {
            Gson gson = new Gson();
            Log.e("onRecvRoomTextMsg", "roomid" + roomid + " - userid" + userid + " - userName" + userName + " - msg" + msg);
            try {
                // The message body is JSON for MsgObject. A body that fails to parse is caught
                // below and only printed, so it never reaches the chat.
                RTCRoom.MsgObject msgObject = gson.fromJson(msg, RTCRoom.MsgObject.class);
                if (msgObject != null) {
                    if (msgObject.type == 1) {
                        // Commands run only when the sender's avatar has the teacher prefix and
                        // the target equals this user's id. A null target fails the check, and
                        // unknown command text is ignored.
                        if (isTeacher(userAvatar) && imInfoBean.userID.equals(msgObject.to)) {
                            if ("hands_on".equals(msgObject.text)) {
                                handsOn();
                            } else if ("hands_off".equals(msgObject.text)) {
                                handsOff();
                            } else if ("camera_on".equals(msgObject.text)) {
                                cameraOn();
                            } else if ("camera_off".equals(msgObject.text)) {
                                cameraOff();
                            }
                        }
                    } else {
                        // Any type other than 1 counts as ordinary chat and is added left-aligned
                        // under the sender's name.
                        addMessageItem(userName, msgObject.text, TextChatMsg.Aligment.LEFT);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onRecvRoomCustomMsg(String roomID, String userID, String userName, String userAvatar,
                                        String cmd, String message) {
            Gson gson = new Gson();
            Log.e("onRecvRoomCustomMsg", "roomid" + roomID + " - userid" + userID + " - userName" + userName + " - msg" + message);
            try {
                // Custom messages go through the same rules as text messages, using the message
                // argument. The cmd value is not read.
                RTCRoom.MsgObject msgObject = gson.fromJson(message, RTCRoom.MsgObject.class);
                if (msgObject != null) {
                    if (msgObject.type == 1) {
                        if (isTeacher(userAvatar) && imInfoBean.userID.equals(msgObject.to)) {
                            if ("hands_on".equals(msgObject.text)) {
                                handsOn();
                            } else if ("hands_off".equals(msgObject.text)) {
                                handsOff();
                            } else if ("camera_on".equals(msgObject.text)) {
                                cameraOn();
                            } else if ("camera_off".equals(msgObject.text)) {
                                cameraOff();
                            }
                        }
                    } else {
                        addMessageItem(userName, msgObject.text, TextChatMsg.Aligment.LEFT);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Gson target for the imInfo extra. The JSON keys must match these field names for the values
     * to be filled in.
     */
    private class LoginInfoResponse {
        public int sdkAppID;        // 应用标识
        public String userID;        // 用户标识
        public String userSig;        // 鉴权票据
        public String accType;        // 账号类型
        public String userName;        // 昵称
    }
}
