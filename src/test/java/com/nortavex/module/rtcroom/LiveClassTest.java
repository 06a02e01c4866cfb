/*
 * Drives the two live-class activities end to end. Each test starts a RoomService on a free port,
 * points the im.server property at it, and opens an activity through Host.jump with params from
 * Example.params. It plays the teacher's side through Teacher. Outcomes come from
 * Example.describe's text of the screen plus the latest toast, from the messages the teacher
 * receives, from host.jsEvents, and from the private gRTCRoom, its pusher and its players map,
 * read by reflection. Waiting polls that text in wall-clock time while idling the main looper,
 * since one idle does not finish the room work.
 */
package com.nortavex.module.rtcroom;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.nortavex.R;
import com.nortavex.example.Example;
import com.nortavex.example.Host;
import com.nortavex.stub.RoomService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The two live-class screens, opened by NavPush.jump with real extras, against the stand-ins of
 * stubs/; the teacher is played against the room service stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveClassTest {
    private static final String ROOM = "1001";
    /**
     * Message type of commands such as hands_up or camera_on. teacherReceives renders each message
     * as type, a number, a target id and the body.
     */
    private static final String CMD = "CustomCmdMsg";

    private RoomService service;
    private String server;
    private Host host;
    private Teacher teacher;
    private ActivityController<? extends Activity> screen;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the service choose a free port, read back by getPort. The property is set
        // before Host is made and before any activity opens.
        service = RoomService.start(0);
        server = "http://127.0.0.1:" + service.getPort();
        System.setProperty("im.server", server);
        host = new Host();
        teacher = new Teacher(server, ROOM);
    }

    @After
    public void tearDown() {
        // Some tests destroy the screen themselves, and this check skips destroying it a second
        // time.
        if (screen != null && !screen.get().isDestroyed()) {
            screen.pause().stop().destroy();
        }
        // Runs whatever destruction posted to the main looper before the service shuts down.
        shadowOf(getMainLooper()).idle();
        service.stop();
    }

    private void open(Class<? extends Activity> type, String userSig) throws Exception {
        Map<String, Object> params = Example.params(server, ROOM, "数学课", "s1", "小明");
        // Swaps the user signature inside the imInfo string so a test can log in with another
        // signature, as the refusal tests do.
        params.put("imInfo", ((String) params.get("imInfo")).replace("sig-s1", userSig));
        screen = host.jump(type.getName(), params);
    }

    // Opens the screen in the teacher's class, and waits for the teacher's video
    private void enter(Class<? extends Activity> type) throws Exception {
        open(type, "sig-s1");
        // Either wait fails the test after 10 s, printing the current screen text.
        waitFor("rtmproom_video_0: video", true);
        waitFor("正在进入", false);
    }

    private String shown() {
        // The toast text is appended so waitFor can match "toast: ...". The latest toast stays in
        // this text after it is hidden.
        return Example.describe(screen.get()) + "toast: " + ShadowToast.getTextOfLatestToast();
    }

    private void waitFor(String text, boolean present) throws Exception {
        // Polls every 20 ms for up to 10 s, idling the main looper each round so posted UI updates
        // run. On timeout it fails with what the screen shows.
        for (long end = System.currentTimeMillis() + 10000; shown().contains(text) != present; Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                fail((present ? "never shown: " : "still shown: ") + text + "\n" + shown());
            }
            shadowOf(getMainLooper()).idle();
        }
    }

    private List<String> teacherReceives() throws Exception {
        List<String> messages = new ArrayList<>();
        // Stops at the first non-empty batch or after 10 s. It returns that single batch, or an
        // empty list on timeout, so tests compare against one-message lists.
        for (long end = System.currentTimeMillis() + 10000; messages.isEmpty() && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(getMainLooper()).idle();
            messages.addAll(teacher.received());
        }
        return messages;
    }

    /**
     * getDeclaredField sees only fields declared on the object's own class. A field inherited from
     * a superclass throws NoSuchFieldException.
     */
    private static Object field(Object object, String name) throws Exception {
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    private Object room() throws Exception {
        return field(screen.get(), "gRTCRoom");
    }

    private Object pusher() throws Exception {
        return field(room(), "pusher");
    }

    private Map<?, ?> players() throws Exception {
        return (Map<?, ?>) field(room(), "players");
    }

    @Test
    public void enteringAClassPlaysTheTeacherAndPushesTheStudent() throws Exception {
        teacher.open();
        teacher.addPusher("s2", "小红", "avatar", "rtmp://127.0.0.1/live/s2");
        enter(LiveFragmentActivity.class);
        // The teacher's player is keyed by Teacher.ID and plays t1's stream.
        assertEquals("rtmp://127.0.0.1/live/t1", field(players().get(Teacher.ID), "playURL"));
        // s2 joined before the student and shows in slot 2. With a single classmate, slot 8 stays
        // empty. The pusher order shows the student registered after t1 and s2.
        assertTrue(shown(), shown().contains("rtmproom_video_2: video"));
        assertFalse(shown().contains("rtmproom_video_8"));
        assertEquals(Arrays.asList("t1", "s2", "s1"), teacher.pusherIDs());
        assertEquals(server.replace("http", "rtmp") + "/live/1001_s1", field(pusher(), "pushURL"));
        // The student starts muted until the teacher grants speech.
        assertEquals(true, field(pusher(), "muted"));
        // The camera is off: the pause image goes out
        assertEquals(true, field(pusher(), "paused"));

        // A classmate without an avatar
        teacher.addPusher("s3", "小刚", null, "rtmp://127.0.0.1/live/s3");
        waitFor("rtmproom_video_3: video", true);
        teacher.leave("s2");
        waitFor("rtmproom_video_2: video", false);
        // A stream that can't be played gives its view back
        teacher.addPusher("s4", "小李", "avatar", "");
        // Slot 2 was freed by s2 leaving. After a second, s4's empty URL must not have taken it,
        // nor left an entry in players.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor("rtmproom_video_2: video", false);
        assertFalse(players().containsKey("s4"));
    }

    @Test
    public void noClassBeforeTheTeacherOpensIt() throws Exception {
        open(LiveFragmentActivity.class, "sig-s1");
        // With no teacher, the screen toasts and leaves its loading state.
        waitFor("toast: 直播尚未开始", true);
        waitFor("正在进入", false);
    }

    @Test
    public void aLoginWithAnEmptyUserSigIsRefused() throws Exception {
        teacher.open();
        open(LiveFragmentActivity.class, "");
        waitFor("正在进入", false);
        // A refused login never registers the student as a pusher, and this screen shows no toast,
        // unlike the one-student screen.
        assertEquals(Collections.singletonList(Teacher.ID), teacher.pusherIDs());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void chatIsSentAndReceived() throws Exception {
        teacher.open();
        enter(LiveFragmentActivity.class);
        Example.tap(screen, "send 大家好");
        waitFor("chat_msg: 大家好", true);
        // The student's chat goes out as CustomTextMsg with 0 and a null target.
        assertEquals(Collections.singletonList("CustomTextMsg 0 null 大家好"), teacherReceives());

        teacher.send(Teacher.ID, "teacher", "CustomTextMsg", 0, null, "你好");
        waitFor("chat_msg: 你好", true);
        // The name displayed differs from the "teacher" sender name passed with the message.
        assertTrue(shown().contains("chat_name: 王老师"));
        ListView list = (ListView) screen.get().findViewById(R.id.chat_list_view);
        ViewGroup parent = new LinearLayout(screen.get());
        // Row 0, the student's own message, is right-aligned. Row 1, the teacher's, is
        // left-aligned. Only the horizontal gravity bits are compared.
        assertEquals(Gravity.RIGHT, ((LinearLayout) list.getAdapter().getView(0, null, parent)).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        assertEquals(Gravity.LEFT, ((LinearLayout) list.getAdapter().getView(1, null, parent)).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
    }

    @Test
    public void aRaisedHandWaitsForTheTeacher() throws Exception {
        teacher.open();
        enter(LiveFragmentActivity.class);
        Example.tap(screen, "hand");
        waitFor("handsupTextView: 申请中", true);
        // Raising the hand sends hands_up to t1, and the screen stays in its applying state until
        // the teacher answers.
        assertEquals(Collections.singletonList(CMD + " 1 t1 hands_up"), teacherReceives());

        teacher.send(Teacher.ID, "teacher", CMD, 1, "s1", "hands_on");
        waitFor("handsupTextView: 停止发言", true);
        assertTrue(shown().contains("handsupImageView: talk"));
        // hands_on unmutes the pusher, and hands_off below mutes it again.
        assertEquals(false, field(pusher(), "muted"));

        teacher.send(Teacher.ID, "teacher", CMD, 1, "s1", "hands_off");
        waitFor("handsupTextView: 举手发言", true);
        assertTrue(shown().contains("handsupImageView: handup"));
        assertEquals(true, field(pusher(), "muted"));

        // The student stops speaking
        teacher.send(Teacher.ID, "teacher", CMD, 1, "s1", "hands_on");
        waitFor("handsupTextView: 停止发言", true);
        // Tapping hand while speaking stops speech on the device and tells the teacher with
        // hands_off.
        Example.tap(screen, "hand");
        waitFor("handsupTextView: 举手发言", true);
        assertEquals(Collections.singletonList(CMD + " 1 t1 hands_off"), teacherReceives());
        assertEquals(true, field(pusher(), "muted"));
    }

    @Test
    public void theCameraIsTurnedOnAndOffByTheStudentAndByTheTeacher() throws Exception {
        teacher.open();
        enter(LiveFragmentActivity.class);
        // The student's own camera taps flip the icon, unpause the pusher, and report camera_on or
        // camera_off to the teacher.
        Example.tap(screen, "camera");
        waitFor("cameraImageView: camera_on", true);
        assertFalse(shown().contains("defaultView"));
        assertEquals(false, field(pusher(), "paused"));
        assertEquals(Collections.singletonList(CMD + " 1 t1 camera_on"), teacherReceives());
        Example.tap(screen, "camera");
        waitFor("cameraImageView: camera_off", true);
        assertEquals(Collections.singletonList(CMD + " 1 t1 camera_off"), teacherReceives());

        // Teacher commands switch the camera too. camera_off brings back the default view and
        // pauses the pusher.
        teacher.send(Teacher.ID, "teacher", CMD, 1, "s1", "camera_on");
        waitFor("cameraImageView: camera_on", true);
        teacher.send(Teacher.ID, "teacher", CMD, 1, "s1", "camera_off");
        waitFor("cameraImageView: camera_off", true);
        assertTrue(shown().contains("defaultView: live_child"));
        assertEquals(true, field(pusher(), "paused"));
    }

    @Test
    public void fullScreenOnRotation() throws Exception {
        teacher.open();
        enter(LiveFragmentActivity.class);
        // full turns the screen to landscape, hides the title, and makes the teacher view fill the
        // display.
        Example.tap(screen, "full");
        assertFalse(shown().contains("titleTV"));
        DisplayMetrics screenSize = screen.get().getResources().getDisplayMetrics();
        ViewGroup.LayoutParams teacherView = screen.get().findViewById(R.id.teacherLiveView).getLayoutParams();
        assertTrue(screenSize.widthPixels > screenSize.heightPixels);
        assertEquals(screenSize.widthPixels, teacherView.width);
        assertEquals(screenSize.heightPixels, teacherView.height);

        Example.tap(screen, "back");
        assertTrue(shown().contains("titleTV: 数学课"));
        teacherView = screen.get().findViewById(R.id.teacherLiveView).getLayoutParams();
        assertEquals(screenSize.widthPixels, teacherView.width);
        // Leaving full screen restores a 16:9 teacher view using integer division. For example, a
        // 1080-pixel width gives 1080 * 9 / 16 = 607.
        assertEquals(screenSize.widthPixels * 9 / 16, teacherView.height);
    }

    @Test
    public void leavingTheClassAsksFirst() throws Exception {
        teacher.open();
        enter(LiveFragmentActivity.class);
        // back first asks for confirmation, and cancel dismisses the dialog without leaving.
        Example.tap(screen, "back");
        assertTrue(shown().contains("message: 确定退出教室？"));
        Example.tap(screen, "cancel");
        assertFalse(shown().contains("确定退出教室？"));

        Example.tap(screen, "back");
        Example.tap(screen, "ok");
        assertTrue(shown().contains("message: 正在退出..."));
        // After ok, the leaving message shows. Within 3 s the activity finishes and the student's
        // pusher is gone from the room.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(screen.get().isFinishing());
        assertEquals(Collections.singletonList(Teacher.ID), teacher.pusherIDs());
        // onLiveDestroy reaches JS only after the activity is destroyed and the looper has run the
        // broadcast.
        screen.pause().stop().destroy();
        shadowOf(getMainLooper()).idle();
        assertEquals(Collections.singletonList("emit onLiveDestroy null"), host.jsEvents);
    }

    @Test
    public void theScreensKeepTheScreenOnOnlyInFront() throws Exception {
        teacher.open();
        for (Class<? extends Activity> type : Arrays.asList(LiveFragmentActivity.class, LiveOnlyOneFragmentActivity.class)) {
            enter(type);
            screen.pause();
            // For both screens, the wake lock is released on pause and held again on resume.
            assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
            screen.resume();
            assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
            screen.pause().stop().destroy();
        }
    }

    @Test
    public void theTeacherLeavingClosesTheRoom() throws Exception {
        teacher.open();
        enter(LiveFragmentActivity.class);
        teacher.leave(Teacher.ID);
        // The teacher leaving brings up a closing dialog. After ok, the screen finishes within 3
        // s.
        waitFor("message: 老师已经退出教室！教室将关闭", true);
        Example.tap(screen, "ok");
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void theOneStudentScreenShowsNoClassmates() throws Exception {
        teacher.open();
        teacher.addPusher("s2", "小红", "avatar", "rtmp://127.0.0.1/live/s2");
        teacher.addPusher("s3", "小刚", null, "rtmp://127.0.0.1/live/s3");
        enter(LiveOnlyOneFragmentActivity.class);
        assertTrue(shown().contains("rtmproom_video_1: video"));
        // Even with two classmates pushing, this screen makes a player only for the teacher, in
        // slot 1.
        assertEquals(Collections.singleton(Teacher.ID), players().keySet());
    }

    @Test
    public void theScreensObeyTheTeacherAlone() throws Exception {
        teacher.open();
        teacher.addPusher("s2", "小红", "avatar", "rtmp://127.0.0.1/live/s2");
        for (Class<? extends Activity> type : Arrays.asList(LiveFragmentActivity.class, LiveOnlyOneFragmentActivity.class)) {
            enter(type);
            // A command from classmate s2 is ignored. By the time the teacher's hands_on has taken
            // effect, the camera still shows off.
            teacher.send("s2", "avatar", CMD, 1, "s1", "camera_on");
            teacher.send(Teacher.ID, "teacher", CMD, 1, "s1", "hands_on");
            waitFor("handsupTextView: 停止发言", true);
            assertTrue(shown().contains("cameraImageView: camera_off"));
            screen.pause().stop().destroy();
        }
    }

    @Test
    public void theOneStudentScreenTellsOfARefusedLogin() throws Exception {
        teacher.open();
        open(LiveOnlyOneFragmentActivity.class, "");
        // Unlike LiveFragmentActivity, this screen toasts when the login is refused.
        waitFor("toast: IM初始化失败！", true);
    }

    @Test
    public void theOneStudentScreenClosesASecondAfterLeaving() throws Exception {
        teacher.open();
        enter(LiveOnlyOneFragmentActivity.class);
        Example.tap(screen, "back");
        Example.tap(screen, "ok");
        // This screen finishes within one second of ok, where the other screen is given 3 s.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(screen.get().isFinishing());
    }
}
