package com.apptimize;

/** The owner of a RenderState. */
class Renderer {
}
