/*
 * Drives GameActivity from a script on a device with Play services. Each line of the file named by
 * the system property calls is echoed after "> ". Its first word picks login, logout, exit or pay,
 * with the rest as argument, or ok or cancel to answer the last started screen with key=value
 * extras. print runs after start and after every line, showing new screens, a new toast and
 * Unity's messages; a line with any other first word is only echoed.
 */
package com.pribemex.eow.byea;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * Unity's and the device's part: starts GameActivity on a device with Google Play services, then
 * runs the calls in the file -Dcalls names and prints what the screens, toasts and Unity get.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {
    private GameActivity activity;
    private Intent screen;
    /**
     * Count of toasts already printed; when several appear between prints, only the latest is
     * shown.
     */
    private int toasts;

    @Test
    public void run() throws Exception {
        activity = GameActivityTest.start(true);
        print();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            System.out.println("> " + line);
            // At most two parts, so a pay line's JSON keeps its spaces.
            String[] words = line.split(" ", 2);
            switch (words[0]) {
                case "login": GameActivity.login(words[1]); break;
                case "logout": GameActivity.logout(); break;
                case "exit": GameActivity.exit(); break;
                case "pay": GameActivity.pay(words[1]); break;
                case "ok":
                case "cancel":
                    Intent data = new Intent();
                    for (String pair : words.length > 1 ? words[1].split(" ") : new String[0]) {
                        // Split at the first '=', so "ok id=g1 token=t1" gives extras id=g1 and
                        // token=t1; a pair without '=' throws.
                        data.putExtra(pair.split("=", 2)[0], pair.split("=", 2)[1]);
                    }
                    shadowOf(activity).receiveResult(screen,
                            words[0].equals("ok") ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
                    break;
            }
            print();
        }
    }

    private void print() {
        // Drains all screens started since the last print; the newest becomes screen.
        for (ShadowActivity.IntentForResult started; (started = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            screen = started.intent;
            System.out.println("screen " + screen.getAction() + " " + screen.getExtras());
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast " + ShadowToast.getTextOfLatestToast());
        }
        String messages = GameActivityTest.messages();
        if (!messages.isEmpty()) {
            System.out.println("unity " + messages.replace("\n", "\nunity "));
        }
    }
}
