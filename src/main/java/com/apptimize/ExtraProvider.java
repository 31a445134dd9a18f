package com.apptimize;

/** An extra config preprocessor the app's start adds to the engine. */
interface ExtraProvider extends Listener {
}
