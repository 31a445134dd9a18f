/*
 * Carries a style version and a list of styles, and when run schedules a StyleCallback wrapping
 * this task on the core's scheduler.
 */
package com.apptimize;

import java.util.List;

class StylesUpdateTask extends TaggedRunnable {
    final Integer styleVersion;
    final List styles;
    final Core core;

    StylesUpdateTask(Core core, Integer styleVersion, List styles) {
        this.core = core;
        this.styleVersion = styleVersion;
        this.styles = styles;
    }

    @Override
    public void run() {
        this.core.scheduler.schedule(new StyleCallback(this));
    }
}
