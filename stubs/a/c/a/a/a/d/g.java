// Stand-in for the Open Measurement SDK's friendly-obstruction purpose.
package a.c.a.a.a.d;

public enum g { VIDEO_CONTROLS, CLOSE_AD, NOT_VISIBLE, OTHER }
