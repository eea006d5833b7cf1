package com.talmetia.peacetv.exoplayer;

import android.Manifest;
import android.content.pm.PackageManager;

import com.talmetia.peacetv.R;
import com.talmetia.peacetv.bus.PermissionGrantedEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.SubscriberExceptionEvent;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The screenshot asks for the storage permission (1001); the grant reaches the capture of the video
 * surface. The player stand-in draws no frame, so there is no picture to save (see the last assertions).
 */
public class ScreenshotJobTest extends PlayerTestSupport {

    /**
     * Set when EventBus catches an exception thrown by a subscriber.
     */
    private SubscriberExceptionEvent failure;

    @Test
    public void screenshotAsksForStorageAndTheGrantReachesTheCapture() throws Exception {
        PlayerActivity activity = watchLive(1).get();
        PlayerFragment f = fragment(activity);
        ready(f);
        click(f, R.id.screenshot);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1001, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);

        // Registered after the request and before the result, so only the grant's failure is
        // recorded.
        EventBus.getDefault().register(this);
        // Grant in the shadow application so permission checks pass; the result is then delivered
        // by hand.
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(1001, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // With no video frame the TextureView has no surface: getBitmap() is null and saveScreenshot fails on it.
        assertTrue(failure.causingEvent instanceof PermissionGrantedEvent);
        assertTrue(failure.throwable instanceof NullPointerException);
        // The top stack frame shows the failure comes from saveScreenshot itself.
        assertEquals("saveScreenshot", failure.throwable.getStackTrace()[0].getMethodName());
    }

    @Subscribe
    public void onSubscriberFailure(SubscriberExceptionEvent event) {
        failure = event;
    }
}
