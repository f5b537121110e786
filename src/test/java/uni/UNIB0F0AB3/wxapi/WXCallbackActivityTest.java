/*
 * Checks that each callback screen is declared exported in the app's manifest and closes itself as
 * soon as it is shown.
 */
package uni.UNIB0F0AB3.wxapi;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WXCallbackActivityTest {
    private void opensAndCloses(Class<? extends Activity> screen) throws Exception {
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        // getActivityInfo throws if the manifest does not declare the activity under this package,
        // and exported must be true so other apps can start it.
        assertTrue(packages.getActivityInfo(new ComponentName("uni.UNIB0F0AB3", screen.getName()), 0).exported);
        // setup runs create, start and resume; isFinishing is true only if the activity called
        // finish along the way.
        assertTrue(Robolectric.buildActivity(screen).setup().get().isFinishing());
    }

    @Test
    public void signInCallbackScreenOpensAndCloses() throws Exception {
        opensAndCloses(WXEntryActivity.class);
    }

    @Test
    public void payCallbackScreenOpensAndCloses() throws Exception {
        opensAndCloses(WXPayEntryActivity.class);
    }
}
