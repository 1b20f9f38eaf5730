package com.talvario.FilterEngine;

/** Handed to the native filter engine with setListeners; it declares no callbacks of its own. */
public interface DuplicateListener {
}
