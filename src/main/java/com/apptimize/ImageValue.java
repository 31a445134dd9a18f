package com.apptimize;

/** Marks a binding value that is an image (drawn from the image cache). */
interface ImageValue {
}
