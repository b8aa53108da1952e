package com.solberix.tracker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.solberix.tracker.server.ReplacementServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Test host: plays the part of the phone's activity manager under Robolectric. It launches the
 * manifest's launcher activity, then starts every activity the program starts, delivers results to
 * the activity that asked for them, and tears down the ones that finish.
 */
public class Phone {
    private static class Entry {
        final ActivityController<? extends Activity> controller;
        final Entry caller;
        final int requestCode;

        Entry(ActivityController<? extends Activity> controller, Entry caller, int requestCode) {
            this.controller = controller;
            this.caller = caller;
            this.requestCode = requestCode;
        }
    }

    private final List<Entry> stack = new ArrayList<>();
    public final ReplacementServer server;

    public Phone() {
        try {
            server = ReplacementServer.start(0, 0);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        server.setSystemProperties();
        // The phone installs the content providers the manifest declares.
        try {
            android.content.pm.ProviderInfo[] providers = RuntimeEnvironment.getApplication().getPackageManager()
                    .getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), android.content.pm.PackageManager.GET_PROVIDERS).providers;
            for (android.content.pm.ProviderInfo p : providers) {
                Robolectric.buildContentProvider(Class.forName(p.name).asSubclass(android.content.ContentProvider.class)).create(p);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void shutdown() {
        server.stop();
    }

    /** Launches the launcher activity of the manifest, as the home screen of a phone does. */
    public Activity launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        main.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
        start(main, null, -1);
        return settle();
    }

    /** Another app starts this one through its launch intent, with these extras. */
    public Activity launch(android.os.Bundle extras) {
        Intent main = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        main.addCategory(Intent.CATEGORY_LAUNCHER).putExtras(extras);
        start(main, stack.isEmpty() ? null : stack.get(stack.size() - 1), -1);
        return settle();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T top(Class<T> type) {
        Activity a = settle();
        if (!type.isInstance(a)) {
            throw new AssertionError("expected " + type.getSimpleName() + " on top, found " + (a == null ? "nothing" : a.getClass().getSimpleName()));
        }
        return (T) a;
    }

    /** Runs the main looper (and waits for background work for up to a few seconds) until nothing more happens. */
    public Activity settle() {
        long end = System.currentTimeMillis() + 4000;
        boolean changed = true;
        while (changed || System.currentTimeMillis() < end && busy()) {
            changed = step();
            if (!changed) {
                sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
                changed = step();
                if (!changed && !busy()) break;
            }
        }
        return top();
    }

    /** Waits up to the given milliseconds for background threads (network, timers) before settling. */
    public Activity settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            step();
            sleep(50);
        }
        return settle();
    }

    private boolean busy() {
        return !shadowOf(Looper.getMainLooper()).isIdle();
    }

    private boolean step() {
        shadowOf(Looper.getMainLooper()).idle();
        boolean changed = false;
        // A screen started just before its starter finished comes up first, as on a phone.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next != null) {
            Entry caller = null;
            int requestCode = -1;
            for (int i = stack.size() - 1; i >= 0 && caller == null; i--) {
                ShadowActivity.IntentForResult r = shadowOf(stack.get(i).controller.get()).peekNextStartedActivityForResult();
                if (r != null && r.intent.filterEquals(next)) {
                    shadowOf(stack.get(i).controller.get()).getNextStartedActivityForResult();
                    caller = stack.get(i);
                    requestCode = r.requestCode;
                }
            }
            if (caller == null && !stack.isEmpty()) caller = stack.get(stack.size() - 1);
            start(next, caller, requestCode);
            changed = true;
        }
        // Finished activities go away; a result goes back to the activity that asked for it.
        for (int i = stack.size() - 1; i >= 0; i--) {
            Entry e = stack.get(i);
            Activity a = e.controller.get();
            if (a.isFinishing()) {
                boolean wasTop = i == stack.size() - 1;
                stack.remove(i);
                if (wasTop) e.controller.pause();
                if (e.caller != null && e.requestCode >= 0 && stack.contains(e.caller)) {
                    ShadowActivity s = shadowOf(a);
                    shadowOf(e.caller.controller.get()).callOnActivityResult(e.requestCode, s.getResultCode(), s.getResultIntent());
                }
                // As on a phone, the activity below comes back before the finished one stops.
                if (wasTop && !stack.isEmpty()) {
                    stack.get(stack.size() - 1).controller.restart().resume().postResume();
                }
                e.controller.stop().destroy();
                changed = true;
            }
        }
        return changed;
    }

    private void start(Intent intent, Entry caller, int requestCode) {
        if (intent.getComponent() == null) {
            // Implicit intents (browser, mail, share) leave the app: nothing to start here.
            started.add(intent);
            return;
        }
        Class<? extends Activity> cls;
        try {
            cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).controller.get().getClass() == cls) {
                    while (stack.size() > i + 1) {
                        Entry gone = stack.remove(stack.size() - 1);
                        gone.controller.pause().stop().destroy();
                    }
                    Entry kept = stack.get(i);
                    kept.controller.newIntent(intent).restart().resume().postResume();
                    return;
                }
            }
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 && !stack.isEmpty()
                && stack.get(stack.size() - 1).controller.get().getClass() == cls) {
            // Already on top: it gets the intent instead of a second instance starting.
            stack.get(stack.size() - 1).controller.newIntent(intent);
            return;
        }
        if (!stack.isEmpty()) {
            Entry prev = stack.get(stack.size() - 1);
            prev.controller.pause();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
        Entry entry = new Entry(controller, caller, requestCode);
        stack.add(entry);
        controller.setup();
        for (Entry e : stack) {
            if (e != entry && !e.controller.get().isFinishing()) {
                try {
                    e.controller.stop();
                } catch (RuntimeException ignored) {
                    // already stopped
                }
            }
        }
    }

    /** The phone turns: the top activity is recreated from its saved state, as the system does. */
    public Activity rotate() {
        stack.get(stack.size() - 1).controller.recreate();
        return settle();
    }

    /** Intents that left the app (browser, e-mail, share sheet), newest last. */
    public final List<Intent> started = new ArrayList<>();

    public Intent lastExternalIntent() {
        return started.isEmpty() ? null : started.get(started.size() - 1);
    }

    /** Taps a view of the top activity, then lets the program react. */
    public Activity tap(int id) {
        View v = top().findViewById(id);
        if (v == null) throw new AssertionError("no view " + id + " on " + top().getClass().getSimpleName());
        return tap(v);
    }

    public Activity tap(View v) {
        v.performClick();
        return settle();
    }

    /** Taps the first view on the top activity whose text is the given text. */
    public Activity tapText(String text) {
        View v = findText(top().getWindow().getDecorView(), text);
        if (v == null) throw new AssertionError("no text '" + text + "' on " + top().getClass().getSimpleName() + ": " + texts());
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        return tap(v);
    }

    public static View findText(View v, String text) {
        if (v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText())) && v.isShown()) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = findText(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** The texts shown on the top activity, in layout order. */
    public String texts() {
        StringBuilder b = new StringBuilder();
        collect(top().getWindow().getDecorView(), b);
        return b.toString();
    }

    private static void collect(View v, StringBuilder b) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            b.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), b);
        }
    }

    /** The text a view of the top activity shows. */
    public String text(int id) {
        return String.valueOf(((TextView) top().findViewById(id)).getText());
    }

    /** Types text into an input field of the top activity. */
    public Activity type(int id, String text) {
        ((TextView) top().findViewById(id)).setText(text);
        return settle();
    }

    /** Taps the button with this text on the dialog shown last. */
    public Activity tapDialogButton(String text) {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        View v = dialog == null ? null : findText(dialog.getWindow().getDecorView(), text);
        if (v == null) throw new AssertionError("no dialog button '" + text + "'");
        return tap(v);
    }

    /** Types text into the (first) input field of the dialog shown last. */
    public void typeInDialog(String text) {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.widget.EditText field = findEditText(dialog.getWindow().getDecorView());
        if (field == null) throw new AssertionError("no input field on the dialog");
        field.setText(text);
    }

    private static android.widget.EditText findEditText(View v) {
        if (v instanceof android.widget.EditText) return (android.widget.EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            android.widget.EditText found = findEditText(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** Taps the (first) link inside the text of a view of the top activity. */
    public Activity tapLink(int id) {
        return tapLink((TextView) top().findViewById(id));
    }

    /** Taps the (first) link inside the text of this view. */
    public Activity tapLink(TextView v) {
        android.text.Spanned text = (android.text.Spanned) v.getText();
        text.getSpans(0, text.length(), android.text.style.ClickableSpan.class)[0].onClick(v);
        return settle();
    }

    /** The user leaves the app with the home button and opens it again from the launcher. */
    public Activity pressHomeAndReturn() {
        Entry e = stack.get(stack.size() - 1);
        e.controller.pause().stop();
        settle();
        e.controller.restart().resume().postResume();
        return settle();
    }

    /** The user leaves the app with the home button (or another app comes to the front): the app goes to the background. */
    public void pressHome() {
        stack.get(stack.size() - 1).controller.pause().stop();
        settle();
    }

    /** The user comes back to the app left with pressHome (recent apps or the launcher bring its task to the front). */
    public Activity returnToApp() {
        stack.get(stack.size() - 1).controller.restart().resume().postResume();
        return settle();
    }

    /** Lets the program run (background work included) until the condition holds, for up to 20 seconds. */
    public Activity settleUntil(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            settle(200);
        }
        return settle();
    }

    /** Lets the program run (background work included) until an activity of this type is on top, for up to 20 seconds. */
    public <T extends Activity> T waitFor(Class<T> type) {
        settleUntil(() -> type.isInstance(top()));
        return top(type);
    }

    /** The browser opens a link the app handles: the activity whose intent filter in the manifest matches it starts. */
    public Activity openLink(String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0);
        if (found.isEmpty()) throw new AssertionError("no activity of the app opens " + uri);
        intent.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name).setPackage(null);
        start(intent, null, -1);
        return settle();
    }

    /** Taps the item with this title on the popup menu shown last. */
    public Activity tapPopupItem(String title) {
        android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        android.widget.ListView list = findList(popup.getContentView());
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            if (title.equals(String.valueOf(((android.view.MenuItem) list.getAdapter().getItem(i)).getTitle()))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                return settle();
            }
        }
        throw new AssertionError("no popup menu item '" + title + "'");
    }

    private static android.widget.ListView findList(View v) {
        if (v instanceof android.widget.ListView) return (android.widget.ListView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            android.widget.ListView found = findList(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** The user allows the permissions the top activity asked for last. */
    public Activity allowPermissions() {
        Activity a = top();
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
        return settle();
    }

    /** An app outside (camera, photo picker) answers the intent the top activity sent it for a result. */
    public Activity answerExternal(Intent sent, int resultCode, Intent data) {
        shadowOf(top()).receiveResult(sent, resultCode, data);
        return settle();
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
    }
}
