package com.nortavex.example;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.react.bridge.JavaOnlyMap;
import com.google.gson.Gson;
import com.nortavex.R;
import com.nortavex.module.playerview.view.SuperVideoPlayer;
import com.nortavex.stub.RoomService;
import com.tencent.rtmp.ui.TXCloudVideoView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The module as a React Native app runs it, under Robolectric (see README.md):
 * live SCREEN_CLASS ROOM_ID TITLE USER_ID USER_NAME [PORT], or player URL.
 */
public class Example {
    private static final String END = "\u0000end";
    private static final BlockingQueue<String> input = new LinkedBlockingQueue<>();

    public static void main(String[] args) {
        System.setProperty("example.args", String.join("\n", args));
        Result result = new JUnitCore().run(Run.class);
        for (Failure failure : result.getFailures()) {
            failure.getException().printStackTrace();
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        @Test
        public void run() throws Exception {
            String[] args = System.getProperty("example.args").split("\n");
            Thread reader = new Thread(new Runnable() {
                @Override
                public void run() {
                    try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"))) {
                        for (String line; (line = in.readLine()) != null; ) {
                            input.add(line.trim());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    input.add(END);
                }
            });
            reader.setDaemon(true);
            reader.start();
            if (args[0].equals("player")) {
                player(args[1]);
            } else {
                live(args[1], args[2], args[3], args[4], args[5], args.length > 6 ? Integer.parseInt(args[6]) : 0);
            }
        }
    }

    static void live(String screen, String roomID, String title, String userID, String userName, int port) throws Exception {
        RoomService service = RoomService.start(port);
        String server = "http://127.0.0.1:" + service.getPort();
        System.setProperty("im.server", server);
        Host host = new Host();
        System.out.println("room service: " + server + "  (type open to open the class)");
        for (String line = ""; !line.equals("open"); line = input.take()) {
            if (line.equals(END)) {
                return;
            }
        }
        ActivityController<? extends Activity> controller = host.jump(screen, params(server, roomID, title, userID, userName));
        System.out.println("taps: send TEXT, hand, camera, full, back, ok, cancel");
        String shown = "";
        int toasts = 0;
        while (!controller.get().isFinishing()) {
            String line = input.poll(50, TimeUnit.MILLISECONDS);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            if (END.equals(line)) {
                break;
            } else if (line != null) {
                tap(controller, line);
            }
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
            String now = describe(controller.get());
            if (!now.equals(shown)) {
                System.out.println("--- screen ---\n" + now);
                shown = now;
            }
        }
        controller.pause().stop().destroy();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        service.stop();
    }

    /**
     * The params JS passes to NavPush.jump for a live-class screen.
     */
    public static Map<String, Object> params(String server, String roomID, String title, String userID, String userName) {
        Map<String, Object> imInfo = new LinkedHashMap<>();
        imInfo.put("sdkAppID", 1400000001);
        imInfo.put("userID", userID);
        imInfo.put("userSig", "sig-" + userID);
        imInfo.put("accType", "36862");
        imInfo.put("userName", userName);
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("serverRoot", server);
        params.put("room_id", roomID);
        params.put("title", title);
        params.put("imInfo", new Gson().toJson(imInfo));
        return params;
    }

    /**
     * The student's taps: send TEXT, hand, camera, full, back, ok and cancel (the showing dialog's
     * buttons). A change of the requested orientation turns the device.
     */
    public static void tap(ActivityController<? extends Activity> controller, String command) {
        Activity activity = controller.get();
        if (command.startsWith("send ")) {
            ((EditText) activity.findViewById(R.id.double_room_chat_input_et)).setText(command.substring(5));
            activity.findViewById(R.id.sendBtn).performClick();
        } else if (command.equals("hand")) {
            activity.findViewById(R.id.handsupImageView).performClick();
        } else if (command.equals("camera")) {
            activity.findViewById(R.id.cameraImageView).performClick();
        } else if (command.equals("full")) {
            activity.findViewById(R.id.fullImageView).performClick();
        } else if (command.equals("back")) {
            activity.onBackPressed();
        } else if (command.equals("ok") || command.equals("cancel")) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                dialog.findViewById(command.equals("ok") ? android.R.id.button1 : android.R.id.button2).performClick();
            }
        } else {
            System.out.println("unknown tap: " + command);
        }
        shadowOf(getMainLooper()).idle();
        boolean landscape = activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        if (landscape != (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)) {
            RuntimeEnvironment.setQualifiers(landscape ? "+land" : "+port");
            controller.configurationChange();
        }
    }

    /**
     * What the screen shows: each visible text, image and video view, the chat rows and the
     * showing dialog.
     */
    public static String describe(Activity activity) {
        StringBuilder screen = new StringBuilder();
        describe(activity.findViewById(android.R.id.content), screen);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            screen.append("dialog:\n");
            describe(dialog.getWindow().getDecorView(), screen);
        }
        return screen.toString();
    }

    private static void describe(View view, StringBuilder screen) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String name = view.getId() == View.NO_ID ? view.getClass().getSimpleName()
                : view.getResources().getResourceEntryName(view.getId());
        if (view instanceof TXCloudVideoView) {
            screen.append(name).append(": video\n");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            screen.append(name).append(": ").append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            int image = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
            screen.append(name).append(": ").append(view.getResources().getResourceEntryName(image)).append('\n');
        } else if (view instanceof ListView) {
            ListAdapter rows = ((ListView) view).getAdapter();
            for (int i = 0; rows != null && i < rows.getCount(); i++) {
                screen.append(name).append(" row ").append(i).append(":\n");
                describe(rows.getView(i, null, (ListView) view), screen);
            }
        }
        if (view instanceof ViewGroup && !(view instanceof ListView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), screen);
            }
        }
    }

    static void player(String url) throws Exception {
        // What a device would read from the file: 10 s long, ready after 0.5 s
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(10000, 500));
        Host host = new Host();
        SuperVideoPlayer view = host.createVideoPlayer(1);
        host.setSource(view, JavaOnlyMap.of("url", url));
        System.out.println("playing " + url + " (10 s); taps: back, full, close");
        while (!host.jsEvents.contains("receiveEvent 1 onPlayFinish {}")) {
            String line = input.poll(50, TimeUnit.MILLISECONDS);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            if (END.equals(line)) {
                break;
            } else if (line != null) {
                int button = line.equals("back") ? R.id.video_back : line.equals("full") ? R.id.video_switch_page
                        : line.equals("close") ? R.id.video_close : View.NO_ID;
                if (button == View.NO_ID) {
                    System.out.println("unknown tap: " + line);
                } else {
                    view.findViewById(button).performClick();
                }
            }
        }
        host.videoPlayerManager.onDropViewInstance(view);
    }
}
