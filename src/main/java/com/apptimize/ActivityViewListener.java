/*
 * Forwards activity lifecycle and view-creation callbacks to one shared TrackingController,
 * identifying each activity or view by the tag the callback receives.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

class ActivityViewListener implements ActivityListener
{
    final TrackingController tracking;

    ActivityViewListener(TrackingController tracking)
    {
        this.tracking = tracking;
    }

    @Override
    public void onActivityCreated(Object tag, Activity activity)
    {
        tracking.trackActivityNameTag(tag, activity);
    }

    @Override
    public void onActivityResumed(Object tag)
    {
        tracking.trackObjectManualUntil(tag);
    }

    @Override
    public void onViewCreated(Object tag, View view)
    {
        // A null view is dropped here, so the controller only ever sees real views.
        if (view != null)
        {
            // Identifiers come from the controller's view registry under the same tag, so the view
            // is tracked with whatever that registry holds for it.
            tracking.trackViewIdentifier(tag, view, tracking.viewRegistry.getIdentifiers().lookup(tag));
        }
    }

    /**
     * Pausing makes no tracking call; among the later lifecycle steps, only resume and destroy
     * reach the controller.
     */
    @Override
    public void onActivityPaused(Object tag)
    {
    }

    @Override
    public void onActivityDestroyed(Object tag)
    {
        tracking.trackObjectDestroyed(tag);
    }
}
