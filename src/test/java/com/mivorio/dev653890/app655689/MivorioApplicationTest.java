/*
 * Checks the app-wide wiring that Robolectric builds from the manifest. The tests cover the
 * application object's own setup, its count of started activities and the cache save it starts
 * when the count reaches zero, the one Glide module and its decode format, and how
 * AspectRatioImageView sizes itself from its attributes. Assertions read package-visible fields of
 * MivorioApplication directly.
 */
package com.mivorio.dev653890.app655689;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MivorioApplicationTest {

    @Test
    public void startsFromManifestAndRunsItsSetup() {
        // Robolectric creates the application class named in the manifest, so this cast holds.
        MivorioApplication app = (MivorioApplication) RuntimeEnvironment.getApplication();
        assertNotNull(MivorioApplication.getAppContext());
        assertNotNull(MivorioApplication.foregroundListener);
        // The consent stand-in never shows a form, so ads stay non-personalized.
        assertNotNull(app.consentForm);
        assertFalse(app.personalizedAds);
    }

    @Test
    public void hearsForegroundAndBackgroundAsActivitiesStartAndStop() {
        MivorioApplication app = (MivorioApplication) RuntimeEnvironment.getApplication();
        // setup() runs create, start and resume, so each of the two activities adds one to
        // activityStartCount.
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        assertEquals(2, app.activityStartCount);
        first.pause().stop();
        // With one activity still started the count is 1, so no service has been started yet.
        assertNull("still in the foreground", shadowOf(app).getNextStartedService());

        second.pause().stop();
        // When the last started activity stops, the count reaches 0 and the application starts
        // AudioCacheService.
        assertEquals(0, app.activityStartCount);
        // getNextStartedService removes the intent it returns, so each started service is seen
        // only once.
        Intent save = shadowOf(app).getNextStartedService();
        assertEquals("com.mivorio.dev653890.app655689.AudioCache.action.SAVE_CACHE", save.getAction());
        assertEquals(AudioCacheService.class.getName(), save.getComponent().getClassName());
        // ONLY_IF_CHANGED is expected to be true; the default of false makes a missing extra fail
        // the test.
        assertTrue(save.getBooleanExtra("com.mivorio.dev653890.app655689.extra.ONLY_IF_CHANGED", false));
    }

    @Test
    public void glideModuleFromManifestAppliesArgb8888() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // ManifestParser collects the GlideModule entries declared in the manifest's meta-data.
        List<GlideModule> modules = new ManifestParser(context).parse();
        assertEquals(1, modules.size());
        GlideBuilder builder = new GlideBuilder(context);
        modules.get(0).applyOptions(context, builder);
        // decodeFormat is read by reflection, since applyOptions only writes to the builder.
        Field format = GlideBuilder.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(builder));
    }

    /**
     * fit and widthRatio are always set; parentId names android.R.id.content only when
     * limitByParent is true, so the view can find that ancestor.
     */
    private static AspectRatioImageView imageView(Context context, String fit, String widthRatio, boolean limitByParent) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fit, fit)
                .addAttribute(R.attr.widthRatio, widthRatio);
        if (limitByParent) {
            attrs.addAttribute(R.attr.parentId, "@android:id/content");
        }
        AttributeSet set = attrs.build();
        AspectRatioImageView view = new AspectRatioImageView(context, set);
        // A 600x400 image
        view.setImageDrawable(new BitmapDrawable(context.getResources(),
                Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888)));
        return view;
    }

    @Test
    public void aspectRatioImageViewMeasuresByItsAttributes() {
        Context context = RuntimeEnvironment.getApplication();
        int exactly300 = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY);
        int exactly1000 = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY);

        // Fit width: the height follows the image's aspect ratio.
        AspectRatioImageView widthOnly = imageView(context, "width", "1", false);
        // A 300 px exact width with fit width gives a height of 300 × 400 / 600 = 200.
        widthOnly.measure(exactly300, exactly1000);
        assertEquals(300, widthOnly.getMeasuredWidth());
        assertEquals(200, widthOnly.getMeasuredHeight());

        // Fit both inside an ancestor 400 wide at ratio 0.5: the width is limited to 200.
        FrameLayout parent = new FrameLayout(context);
        parent.setId(android.R.id.content);
        parent.setLayoutParams(new FrameLayout.LayoutParams(400, 1000));
        AspectRatioImageView both = imageView(context, "width|height", "0.5", true);
        parent.addView(both);
        // The view is offered 1000 px exactly, yet the parent's 400 px width × 0.5 gives 200, and
        // 200 × 400 / 600 = 133.3 is truncated to 133.
        both.measure(exactly1000, exactly1000);
        assertEquals(200, both.getMeasuredWidth());
        assertEquals(133, both.getMeasuredHeight());
    }
}
