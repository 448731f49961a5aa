// The app's start in Robolectric: opens the launcher activity and, given -Daccount and
// -Dpassword, logs in.
package com.gardarix.vpn.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.Switch;
import android.widget.TextView;

import com.gardarix.vpn.MainActivity;
import com.gardarix.vpn.R;

import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class AppHost {
    @Test public void start() throws Exception {
        System.setProperty("gardarix.api", new AccountServer(Path.of("stubs/accounts.json")).url());
        // Makes Robolectric's VpnService.prepare report consent as given; a device's first start
        // returns a consent Intent instead.
        ShadowVpnService.setPrepareResult(null);
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        String status = System.getProperty("account") == null ? "" : logIn(activity, System.getProperty("account"), System.getProperty("password", ""));
        System.out.println(activity.getTitle() + ": leak protection " + ((Switch) activity.findViewById(R.id.leakProtection)).isChecked() + ", status: " + status
                + "\ntunnel up: " + (ShadowGoBackend.up != null) + "; started: " + shadowOf(app).getNextStartedService());
    }

    public static String logIn(Activity activity, String account, String password) throws InterruptedException {
        TextView status = activity.findViewById(R.id.status);
        ((TextView) activity.findViewById(R.id.account)).setText(account);
        ((TextView) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.login).performClick();
        for (int i = 0; i < 1000 && status.getText().toString().endsWith("…"); i++) {
            Thread.sleep(20);
            // Robolectric's main looper waits for idle() here, unlike a device's, which runs
            // posted work unaided.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return status.getText().toString();
    }
}
