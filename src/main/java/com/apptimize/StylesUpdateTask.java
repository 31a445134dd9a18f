package com.apptimize;

import java.util.List;

class StylesUpdateTask extends TaggedRunnable {
    final Integer val$styleVersion;
    final List val$styles;
    final Core this$0;

    StylesUpdateTask(Core core, Integer num, List list) {
        this.this$0 = core;
        this.val$styleVersion = num;
        this.val$styles = list;
    }

    @Override
    public void run() {
        this.this$0.scheduler.schedule(new StyleCallback(this));
    }
}
