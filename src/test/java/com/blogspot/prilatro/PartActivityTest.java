/*
 * Each test opens the part screen from an intent carrying a display name and drives it through the
 * GL view's touch handler, menu items, the toggle and the seekbar. It then checks renderer fields
 * read by reflection, toasts, dialogs, preferences and log lines. Picking and reset happen inside
 * the renderer's frame, so the tests draw a frame by hand before checking either. The @Before hook
 * reports OpenGL ES 2.0 so the activity builds a renderer; the last test lowers it.
 */
package com.blogspot.prilatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ConfigurationInfo;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * The jobs of the part screen, through PartActivity, PartGLSurfaceView and PartRenderer as the
 * app joins them. Robolectric makes no GL surface, so the tests call the renderer's GL callbacks
 * on a 400 x 400 surface: there the placeholder model's left half spans x 110..190 and its right
 * half 210..290, both y 160..240.
 */
@RunWith(RobolectricTestRunner.class)
public class PartActivityTest {
    private static final String MESSAGE = "com.blogspot.prilatro.MESSAGE";

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void deviceSupportsOpenGlEs2() {
        glEsVersion(0x20000);
    }

    private void glEsVersion(int version) {
        ConfigurationInfo info = new ConfigurationInfo();
        // reqGlEsVersion keeps the major version in the high 16 bits, so 0x20000 is 2.0 and
        // 0x10000 is 1.0.
        info.reqGlEsVersion = version;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(info);
    }

    private ActivityController<PartActivity> open(String part) {
        Intent intent = new Intent(app, PartActivity.class).putExtra(MESSAGE, part);
        // setup() runs create, start, post-create, resume and visible, so dialogs and ads started
        // in those steps are already in place.
        return Robolectric.buildActivity(PartActivity.class, intent).setup();
    }

    private static PartRenderer renderer(PartActivity activity) {
        // Read by reflection because the activity keeps the field private.
        PartRenderer renderer = ReflectionHelpers.getField(activity, "mRenderer");
        renderer.onSurfaceCreated(null, null);
        // Repeated on every call, so any frame drawn afterwards sees a 400 x 400 surface whatever
        // came before.
        renderer.onSurfaceChanged(null, 400, 400);
        return renderer;
    }

    private static PartGLSurfaceView glView(Activity activity) {
        return (PartGLSurfaceView) activity.findViewById(R.id.gl_surface_view_part);
    }

    private static MotionEvent event(int action, float... xy) {
        // One pointer for each x, y pair; a trailing odd value is ignored.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Pointer ids follow the index, so the second pair is pointer 1, matching the index
            // shifted into ACTION_POINTER_DOWN.
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
        }
        return MotionEvent.obtain(0, 0, action, count, properties, coords(xy), 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    private static MotionEvent.PointerCoords[] coords(float... xy) {
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < coords.length; i++) {
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        return coords;
    }

    /** A move of two fingers from one place to another, the first kept as its history. */
    private static MotionEvent move(float[] from, float[] to) {
        MotionEvent move = event(MotionEvent.ACTION_MOVE, from);
        move.addBatch(0, coords(to), 0);
        return move;
    }

    private static void touch(PartGLSurfaceView view, MotionEvent... events) {
        for (MotionEvent e : events) {
            view.onTouchEvent(e);
        }
    }

    /** Taps the GL view and draws a frame; returns the name shown, or null on a miss. */
    private static String tap(PartActivity activity, int x, int y) {
        // Down and up at one point make a tap; the picking itself waits for the frame drawn next.
        touch(glView(activity), event(MotionEvent.ACTION_DOWN, x, y), event(MotionEvent.ACTION_UP, x, y));
        PartRenderer renderer = renderer(activity);
        renderer.onDrawFrame(null);
        // Lets anything queued on the main looper run before the toast is read.
        ShadowLooper.idleMainLooper();
        // A miss returns null even when an older toast is still the latest one.
        return renderer.mHighlight ? ShadowToast.getTextOfLatestToast() : null;
    }

    /** Pinches two fingers from 100 px apart to the given spacings. */
    private static void pinch(PartGLSurfaceView view, float... spacings) {
        // The second finger lands 100 px right of the first, and each spacing then moves it to 100
        // + spacing.
        touch(view, event(MotionEvent.ACTION_DOWN, 100, 200),
                event(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200, 200, 200));
        for (float spacing : spacings) {
            touch(view, event(MotionEvent.ACTION_MOVE, 100, 200, 100 + spacing, 200));
        }
        // Lifts the second finger first and then the first, ending the gesture.
        touch(view, event(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200, 300, 200),
                event(MotionEvent.ACTION_UP, 100, 200));
    }

    private static List<String> logs(String tag) {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    private static boolean logged(String tag, String text) {
        for (String message : logs(tag)) {
            // A substring match, unlike the exact match of logs(tag).contains.
            if (message.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void startOpensTheChosenPartFromTheLauncher() throws Exception {
        // Finds the launcher through the package's launch intent instead of naming the class.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity list = Robolectric.buildActivity(launcher, launch).setup().get();

        ListView parts = list.findViewById(android.R.id.list);
        // Row 4 of the parts list is expected to be Disc Brakes.
        shadowOf(parts).performItemClick(4);
        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals("Disc Brakes", started.getStringExtra(MESSAGE));

        // Starts PartActivity from the very intent the list sent.
        PartActivity part = Robolectric.buildActivity(PartActivity.class, started).setup().get();
        // The title comes from the extra, and the model's first component is named after the part.
        assertEquals("Disc Brakes", part.getTitle().toString());
        assertEquals("Disc Brakes Left Half", renderer(part).mAutoComponent.components[0].component_name);
        // Printed, not asserted; x 130 falls in the left half.
        System.out.println("Showing " + part.getTitle() + ": " + tap(part, 130, 210));
    }

    @Test
    public void gesturesDialogShowsUntilItsBoxIsTicked() {
        // Preferences start empty in each test, so this first open shows the gestures dialog.
        open("Battery");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());

        ((CheckBox) dialog.findViewById(R.id.chkboxGestures)).setChecked(true);
        SharedPreferences prefs = app.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
        // The preference is written as soon as the box is ticked, before the activity stops.
        assertTrue(prefs.getBoolean("suppressGestures", false));

        int shown = ShadowDialog.getShownDialogs().size();
        open("Battery");
        // An unchanged count means the second open showed no dialog.
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void tapNamesAndHighlightsAComponentAndEmptySpaceClearsIt() {
        PartActivity activity = open("Disc Brakes").get();
        // 130 lies in the left half's 110..190 and 230 in the right half's 210..290, while 30, 30
        // is outside both.
        assertEquals("Disc Brakes Left Half", tap(activity, 130, 210));
        assertEquals("Disc Brakes Right Half", tap(activity, 230, 210));
        assertNull(tap(activity, 30, 30));
    }

    @Test
    public void dragTurnsTheModel() {
        PartActivity activity = open("Piston").get();
        // 360 dp of drag is expected to give 180 degrees, which is half a degree per dp.
        float halfTurn = 360 * activity.getResources().getDisplayMetrics().density;
        touch(glView(activity), event(MotionEvent.ACTION_DOWN, 0, 200),
                event(MotionEvent.ACTION_MOVE, halfTurn / 2, 200),
                event(MotionEvent.ACTION_MOVE, halfTurn, 200), event(MotionEvent.ACTION_UP, halfTurn, 200));
        // Both moves add up because no frame has consumed mDeltaX yet.
        assertEquals(180f, ReflectionHelpers.<PartRenderer>getField(activity, "mRenderer").mDeltaX, 0.01f);

        // Turned half about y, the left half stands on the right
        assertEquals("Piston Left Half", tap(activity, 230, 210));
    }

    @Test
    public void twoFingerDragPansTheView() {
        PartActivity activity = open("Shocks").get();
        // An eighth of the screen width, the unit mPanX counts in.
        float step = activity.getResources().getDisplayMetrics().widthPixels >> 3;
        PartGLSurfaceView view = glView(activity);
        // The first move has no history sample and the second has one midway; each counts in full
        touch(view, event(MotionEvent.ACTION_DOWN, 100, 200),
                event(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200, 200, 200),
                event(MotionEvent.ACTION_MOVE, 100 + step, 200, 200 + step, 200),
                move(new float[] {100 + 1.5f * step, 200, 200 + 1.5f * step, 200}, new float[] {100 + 2 * step, 200, 200 + 2 * step, 200}));
        PartRenderer renderer = renderer(activity);
        // Two steps give 2; y never changes, so mPanY stays 0.
        assertEquals(2f, renderer.mPanX, 0.01f);
        assertEquals(0f, renderer.mPanY, 0.01f);

        // Two steps shift the view by the model's half width: the left half moves onto the right's place
        assertEquals("Shocks Left Half", tap(activity, 230, 210));
    }

    @Test
    public void pinchZoomsWithinItsBounds() {
        PartActivity activity = open("Starter").get();
        // At zoom 1, x 50 lies left of the model's 110.
        assertNull(tap(activity, 50, 210));

        pinch(glView(activity), 110, 220);
        // The view's scale and the renderer's zoom move together.
        assertEquals(2f, glView(activity).mScaleFactor, 0.01f);
        assertEquals(2f, renderer(activity).mZoom, 0.01f);
        // Zoom 2 doubles distances from the centre at 200, so the left half's 110..190 becomes
        // 20..180, which contains 50.
        assertEquals("Starter Left Half", tap(activity, 50, 210));

        // A pinch beyond 5.5 is dropped, and the scale stays
        pinch(glView(activity), 110, 660);
        assertEquals(2f, renderer(activity).mZoom, 0.01f);
    }

    @Test
    public void explodeMenuItemFlipsTheModelAndItsLabel() {
        PartActivity activity = open("Alternator").get();
        // Collapsed, a tap at x 80 misses; exploded, the left half's shift reaches it.
        assertNull(tap(activity, 80, 210));

        shadowOf(activity).clickMenuItem(R.id.itemExplode);
        TextView label = activity.findViewById(R.id.itemExplode);
        // The menu item's label flips to the opposite action.
        assertEquals("Collapse Model", label.getText().toString());
        assertTrue(renderer(activity).mExplodeEnabled);
        assertEquals("Alternator Left Half", tap(activity, 80, 210));

        shadowOf(activity).clickMenuItem(R.id.itemExplode);
        assertEquals("Explode Model", label.getText().toString());
        assertFalse(renderer(activity).mExplodeEnabled);
    }

    @Test
    public void toggleButtonSwitchesExplode() {
        PartActivity activity = open("Crankshaft").get();
        ViewGroup controls = (ViewGroup) activity.findViewById(R.id.seekBar_Parts).getParent();
        // Found by position as the second child of the seekbar's parent, so the layout order
        // matters.
        ToggleButton toggle = (ToggleButton) controls.getChildAt(1);

        toggle.performClick();
        assertTrue(renderer(activity).mExplodeEnabled);
        toggle.performClick();
        assertFalse(renderer(activity).mExplodeEnabled);
    }

    @Test
    public void seekbarSetsTheExplodeSpread() {
        PartActivity activity = open("Brake Pads").get();
        SeekBar seekBar = activity.findViewById(R.id.seekBar_Parts);
        seekBar.setProgress(200);
        // Both points fit 0.25 + 0.0075 * progress: 200 gives 1.75, 0 gives 0.25, and the reset
        // progress of 100 gives 1.0.
        assertEquals(1.75f, renderer(activity).mSeekPosition, 0.001f);
        seekBar.setProgress(0);
        assertEquals(0.25f, renderer(activity).mSeekPosition, 0.001f);
    }

    @Test
    public void resetBringsEverythingBack() {
        PartActivity activity = open("Disc Brakes").get();
        PartGLSurfaceView view = glView(activity);
        SeekBar seekBar = activity.findViewById(R.id.seekBar_Parts);
        // A 90 px drag turns the model, so the tap at the end hits the left half only if reset
        // undoes the turn.
        touch(view, event(MotionEvent.ACTION_DOWN, 0, 200), event(MotionEvent.ACTION_MOVE, 90, 200),
                event(MotionEvent.ACTION_UP, 90, 200));
        pinch(view, 110, 220);
        shadowOf(activity).clickMenuItem(R.id.itemExplode);
        seekBar.setProgress(200);
        PartRenderer renderer = renderer(activity);
        renderer.onDrawFrame(null);
        // Set by hand so reset must also clear a highlight, a pan and a hidden component.
        renderer.mHighlight = true;
        renderer.mPanX = 1.0f;
        renderer.mNoRender[0] = 1;

        assertTrue(shadowOf(activity).clickMenuItem(R.id.itemReset));
        // Reset returns the seekbar to its middle, 100, and the spread to neutral 1.0.
        assertEquals(100, seekBar.getProgress());
        assertEquals(1.0f, renderer.mSeekPosition, 0f);
        assertEquals(1.0f, renderer.mZoom, 0f);
        assertEquals(1.0f, view.mScaleFactor, 0f);
        assertEquals(0f, renderer.mPanX, 0f);
        assertFalse(renderer.mExplodeEnabled);
        assertFalse(renderer.mHighlight);
        assertEquals(0, renderer.mNoRender[0]);
        assertEquals("Explode Model", ((TextView) activity.findViewById(R.id.itemExplode)).getText().toString());

        // The next frame undoes the turn too
        assertEquals("Disc Brakes Left Half", tap(activity, 130, 210));
        // The frame drawn by tap has consumed the reset flag.
        assertFalse(renderer.mReset);
    }

    @Test
    public void helpMenuItemShowsTheHelpDialog() {
        PartActivity activity = open("Oxygen Sensor").get();
        int shown = ShadowDialog.getShownDialogs().size();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.itemHelp));
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(help.isShowing());
        // The missing gestures checkbox tells this dialog apart from the gestures one.
        assertNull(help.findViewById(R.id.chkboxGestures));
    }

    @Test
    public void interstitialShowsOnLeavingOnlyTheAdParts() {
        ActivityController<PartActivity> battery = open("Battery");
        // Opening a part requests a banner and loads an interstitial, both seen only through log
        // lines.
        assertTrue(logged("Ads", "Banner requested"));
        assertTrue(logs("PartActivity").contains("Ad Loaded"));
        battery.pause().stop();
        // Battery's interstitial is loaded but not opened on leaving.
        assertFalse(logs("PartActivity").contains("Ad Opened"));

        open("Disc Brakes").pause().stop();
        List<String> log = logs("PartActivity");
        assertTrue(log.contains("Ad Opened"));
        // Closing it requests the next one
        assertTrue(log.lastIndexOf("Ad Loaded") > log.indexOf("Ad Opened"));
        // Closing is the last thing logged when leaving Disc Brakes.
        assertEquals("Ad Closed", log.get(log.size() - 1));
    }

    @Test
    public void analyticsReportsEventsAndActivityStartAndStop() {
        ActivityController<PartActivity> controller = open("Serpentine Belt");
        PartActivity activity = controller.get();
        assertTrue(logged("Analytics", "start PartActivity"));
        // Creating the screen reports a reset event labelled with the display name.
        assertTrue(logged("Analytics", "category=3d_model, action=reset_selected, label=Serpentine Belt"));

        ((SeekBar) activity.findViewById(R.id.seekBar_Parts)).setProgress(150);
        shadowOf(activity).clickMenuItem(R.id.itemExplode);
        shadowOf(activity).clickMenuItem(R.id.itemExplode);
        shadowOf(activity).clickMenuItem(R.id.itemReset);
        shadowOf(activity).clickMenuItem(R.id.itemHelp);
        controller.pause().stop();

        for (String category : new String[] {"seekbar", "explode_button", "collapse_button", "reset_button", "help_button"}) {
            // The trailing comma stops a category from matching as the prefix of a longer one.
            assertTrue(category, logged("Analytics", "category=" + category + ","));
        }
        // Some event carries the name in lower case, with an underscore for the space.
        assertTrue(logged("Analytics", "label=serpentine_belt"));
        assertTrue(logged("Analytics", "stop PartActivity"));
    }

    @Test
    public void leavingTheScreenReleasesTheModelAndSavesThePreference() {
        ActivityController<PartActivity> controller = open("Valve Coil Plug");
        PartActivity activity = controller.get();
        SharedPreferences prefs = app.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
        // The preference is absent until the activity stops, and is saved then even though the box
        // was never ticked.
        assertFalse(prefs.contains("suppressGestures"));

        controller.pause().stop();
        assertTrue(prefs.contains("suppressGestures"));
        // Tapping after stop misses, since stopping released the model's arrays.
        assertNull(tap(activity, 130, 210));

        // Without OpenGL ES 2.0 there is no renderer, and the controls and leaving still work
        glEsVersion(0x10000);
        // No renderer exists here, so this part calls no renderer helper and only works the
        // controls.
        controller = open("Starter");
        activity = controller.get();
        ((SeekBar) activity.findViewById(R.id.seekBar_Parts)).setProgress(150);
        shadowOf(activity).clickMenuItem(R.id.itemExplode);
        shadowOf(activity).clickMenuItem(R.id.itemReset);
        ((ViewGroup) activity.findViewById(R.id.seekBar_Parts).getParent()).getChildAt(1).performClick();
        touch(glView(activity), event(MotionEvent.ACTION_DOWN, 130, 210), event(MotionEvent.ACTION_UP, 130, 210));
        // The test passes if nothing threw, as this part asserts nothing.
        controller.pause().stop().destroy();
    }
}
