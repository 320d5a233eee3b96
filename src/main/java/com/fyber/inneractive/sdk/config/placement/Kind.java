package com.fyber.inneractive.sdk.config.placement;

// The spot list's kind; the parser names none.
public enum Kind {
}
