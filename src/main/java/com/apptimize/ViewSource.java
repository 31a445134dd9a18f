package com.apptimize;

/** Marks a value taken from the view itself. */
class ViewSource {
}
