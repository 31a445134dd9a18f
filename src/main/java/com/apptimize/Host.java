package com.apptimize;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewTreeObserver;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.net.URI;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's side of the live editor: sends it screenshots and view hierarchies of the current
 * activity, and asks it for the images the image cache cannot download.
 */
class Host implements ImageListener, EventHandler, LifecycleListener {
    static final String TAG = Host.class.getSimpleName();

    private final ApptimizeRuntime runtime;
    private final Scheduler scheduler;
    private WeakReference<Activity> current = new WeakReference<>(null);
    private JSONObject wysiwyg;

    Host(ApptimizeRuntime runtime, Scheduler scheduler, ImageCache images) {
        this.runtime = runtime;
        this.scheduler = scheduler;
        images.setListener(this);
    }

    @Override
    public void request(URI uri) {
        TaskThread.post(new SendUriTask(this, uri));
    }

    void sendMessage(JSONObject message) {
        runtime.submit(message);
    }

    /** The editor's commands: each is answered with the current screen and view hierarchy. */
    @Override
    public void applyChanges() {
        JSONObject data;
        synchronized (this) {
            data = wysiwyg;
        }
        processAssignment(data);
    }

    @Override
    public void processAssignment(JSONObject message) {
        new WysiwygMessageHandler(this).handle(message);
    }

    @Override
    public void processUpdate(JSONObject message) {
        processAssignment(message);
    }

    @Override
    public void updateVariables(JSONObject message) {
        processAssignment(message);
    }

    @Override
    public void processCancellation(JSONObject message) {
        processAssignment(null);
    }

    @Override
    public void processReset(JSONObject message) {
        processAssignment(null);
    }

    @Override
    public void processRemoval(JSONObject message) {
        processAssignment(null);
    }

    @Override
    public void onForegrounded(Activity activity) {
        if (activity != null) {
            activityShown(activity);
        }
    }

    @Override
    public void onBackgrounded() {
    }

    @Override
    public void onPaused(Activity activity) {
    }

    /** An activity came to the front: once its pending view work has run, its screen is sent. */
    void activityShown(Activity activity) {
        MainThread.post(TAG, new ActivityInitTask(this, activity));
    }

    void onActivityInit(Activity activity) {
        current = new WeakReference<>(activity);
        TaskThread.post(new ScheduleTask(this, scheduler));
    }

    /**
     * Takes a screenshot of the current activity and sends it (from EventCallback, on the main thread);
     * a screen not yet laid out is taken after its next layout.
     */
    void captureScreen() {
        Activity activity = current.get();
        Bitmap shot = activity == null ? null : capture(activity);
        if (shot != null) {
            TaskThread.post(new SaveScreenshotTask(this, activity, shot));
        } else if (activity != null) {
            final View root = activity.getWindow().getDecorView();
            root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    captureScreen();
                }
            });
        }
    }

    /** Runs work with the current activity on the main thread. */
    void withActivity(final ActivityCallback callback) {
        MainThread.post(TAG, new TaggedRunnable() {
            @Override
            public void run() {
                Activity activity = current.get();
                if (activity != null) {
                    callback.onActivity(activity);
                }
            }
        });
    }

    /** The editor's wysiwyg request: answer with the activity's screen and view hierarchy. */
    void applyWysiwyg(Activity activity, JSONObject data) {
        synchronized (this) {
            wysiwyg = data;
        }
        ViewTarget root = Apptimize.views != null ? Apptimize.views.nodes.nodes.get(activity.getWindow().getDecorView()) : null;
        JSONArray views = root != null ? new JSONArray().put(root.toJson()) : null;
        TaskThread.post(new ScreenshotUploadTask(this, activity, capture(activity), views));
    }

    void uploadScreenshot(Activity activity, Bitmap shot, JSONArray viewHierarchy, boolean saved) {
        try {
            JSONObject message = new JSONObject();
            message.put("type", "screenshot");
            message.put("activity", activity.getClass().getName());
            message.put("saved", saved);
            if (shot != null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
                message.put("image", Base64.encode(out.toByteArray()));
            }
            message.putOpt("views", viewHierarchy);
            synchronized (this) {
                message.putOpt("request", wysiwyg);
            }
            sendMessage(message);
        } catch (JSONException e) {
            Logger.error(TAG, "screenshot message failed", e);
        }
    }

    private static Bitmap capture(Activity activity) {
        View root = activity.getWindow().getDecorView();
        if (root.getWidth() <= 0 || root.getHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }
}
